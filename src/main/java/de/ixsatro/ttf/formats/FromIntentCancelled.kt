/*
 * Result of createFromIntent when the import coroutine was cancelled.
 */
package de.ixsatro.ttf.formats

data object FromIntentCancelled : FromIntentResult()
