/*
 * Writes a CSV field into a POI cell as a date. The field loses its first mspHack characters and
 * its outer whitespace and control characters, then is parsed with the pattern at formatIdx. If
 * that parse fails, or manualParsing is set, it falls back to CSVParser.manuallyParseDateTime on
 * the raw field. On success the cell gets the date and a style whose data format uses that same
 * pattern. On failure the cell gets the raw text and a red-filled style. Both styles are built
 * lazily, once per formatter, and shared by every cell it formats.
 */
package de.ixsatro.ttf.formats.csv

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Workbook

class DateCellFormatter(private val wb: Workbook, dateFormatPatterns: Array<String>, private val columnDateFormat: ColumnDateFormat) : CellFormatter(wb.spreadsheetVersion.maxTextLength) {

	override fun format(cell: Cell, s: String) {
		// Drops the first mspHack characters, e.g. mspHack 2 turns "xx12.05.2020" into
		// "12.05.2020"; a shorter field leaves nothing.
		val msp =
			if (columnDateFormat.mspHack == 0) s
			else s.drop(columnDateFormat.mspHack)

		// strips all chars <= space from both ends
		fun CharSequence.trim(): CharSequence {
			var startIdx = 0
			var endIdx = length - 1
			var startParsed = false
			while (startIdx <= endIdx) {
				// After the first non-blank start, the scan moves to the end, e.g. " \t12.05 "
				// gives startIdx 2 and endIdx 6, so "12.05".
				val c = this[if (startParsed) endIdx else startIdx]
				val isPunct = c.toInt() <= 0x20
				if (!startParsed) {
					if (!isPunct) startParsed = true
					else startIdx++
				} else if (!isPunct) {
					break
				} else endIdx--
			}
			// An all-blank field leaves startIdx at length, so this yields an empty sequence.
			return subSequence(startIdx, endIdx + 1)
		}

		val trimmed = msp.trim().toString()
		try {
			val date =
				if (columnDateFormat.manualParsing) CSVParser.manuallyParseDateTime(s, columnDateFormat.formatIdx)
				else {
					try {
						// A null result becomes a ParseException so that it also reaches the
						// manual fallback.
						sdf.parse(trimmed) ?: throw ParseException(trimmed, 0)
					} catch (ignored: ParseException) {
						CSVParser.manuallyParseDateTime(s, columnDateFormat.formatIdx)
					}
				}
			cell.setCellValue(date)
			cell.cellStyle = dateCellStyle
		} catch (e: ParseException) {
			// This is reached only when the manual parser throws as well.
			setCellString(cell, s)
			cell.cellStyle = redCellStyle
		}
	}

	private val redCellStyle by lazy { wb.createCellStyle().apply { fillForegroundColor = IndexedColors.RED.index } }
	private val sdf = SimpleDateFormat(dateFormatPatterns[columnDateFormat.formatIdx], Locale.ROOT)
	private val dateCellStyle by lazy {
		wb.createCellStyle().apply {
			dataFormat = wb.creationHelper.createDataFormat().getFormat(dateFormatPatterns[columnDateFormat.formatIdx])
		}
	}
}
