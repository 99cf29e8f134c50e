/*
 * Holds a date pattern index, a count of leading characters to drop, and a manual-parse flag.
 */
package de.ixsatro.ttf.formats.csv

data class ColumnDateFormat(val formatIdx: Int, val mspHack: Int = 0, val manualParsing: Boolean = false)
