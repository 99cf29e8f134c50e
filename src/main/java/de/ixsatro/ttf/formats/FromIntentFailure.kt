/*
 * Result of createFromIntent carrying the exception that stopped the import.
 */
package de.ixsatro.ttf.formats

data class FromIntentFailure(val exception: Exception) : FromIntentResult()
