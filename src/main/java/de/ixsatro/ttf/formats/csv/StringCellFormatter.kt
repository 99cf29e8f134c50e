/*
 * Stores every field as text, passing the workbook's maximum text length to CellFormatter.
 */
package de.ixsatro.ttf.formats.csv

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Workbook

class StringCellFormatter(wb: Workbook) : CellFormatter(wb.spreadsheetVersion.maxTextLength) {
	override fun format(cell: Cell, s: String) = setCellString(cell, s)
}
