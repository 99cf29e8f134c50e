/*
 * Closed set of outcomes of createFromIntent: success, failure or cancellation.
 */
package de.ixsatro.ttf.formats

sealed class FromIntentResult
