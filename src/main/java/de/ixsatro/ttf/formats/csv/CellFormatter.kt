/*
 * Base for cell writers: subclasses implement format, and setCellString stores text through
 * FormatUtils with the maxTextLength given at construction.
 */
package de.ixsatro.ttf.formats.csv

import de.ixsatro.ttf.formats.FormatUtils

import org.apache.poi.ss.usermodel.Cell

abstract class CellFormatter(private val maxTextLength: Int) {
    abstract fun format(cell: Cell, s: String)

    fun setCellString(cell: Cell, s: String) {
        FormatUtils.setCellStringValue(cell, s, maxTextLength)
    }
}
