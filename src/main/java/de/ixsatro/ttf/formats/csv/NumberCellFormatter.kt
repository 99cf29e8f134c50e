/*
 * Stores each field as a Double clamped to [minValue, maxValue]. Text that is not a number stays a
 * string with its own lazily built style.
 */
package de.ixsatro.ttf.formats.csv

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Workbook

import kotlin.ranges.coerceIn

class NumberCellFormatter(private val wb: Workbook, private val minValue: Double = -Double.MAX_VALUE, private val maxValue: Double = Double.MAX_VALUE) : CellFormatter(wb.spreadsheetVersion.maxTextLength) {
	override fun format(cell: Cell, s: String) {
		try {
			// For example, "1e400" parses to Infinity and is clamped to Double.MAX_VALUE by
			// default.
			cell.setCellValue(s.toDouble().coerceIn(minValue, maxValue))
		} catch (e: NumberFormatException) {
			setCellString(cell, s)
			cell.cellStyle = redCellStyle
		}
	}

	private val redCellStyle by lazy { wb.createCellStyle() }
}
