/*
 * Flags a column's kind as string or number, or gives date settings for it.
 */
package de.ixsatro.ttf.formats.csv

data class ColumnFormat(val string: Boolean = false, val number: Boolean = false, val dateFormat: ColumnDateFormat? = null)
