/*
 * Success result of createFromIntent: the new schedule id and its absolute-time flag.
 */
package de.ixsatro.ttf.formats

data class FromIntent(val prjId: Long, val hasAbsoluteTime: Boolean) : FromIntentResult()
