/*
 * Turns parsed delimited-text lines into an Apache POI XSSF workbook with one sheet and one row
 * per line, and can later re-render one date column in that workbook. toWorkbook picks one cell
 * formatter per column from possibleColTypes, then writes title rows as plain text and every later
 * row through its column's formatter. reformatDateColumn stores a changed date format back into
 * possibleColTypes and re-renders that column's existing cells.
 */
package de.ixsatro.ttf.formats.csv

import de.ixsatro.ttf.formats.ColumnTypes
import de.ixsatro.ttf.formats.FormatUtils
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook

data class CSVRawData(
        val lines: ArrayList<Array<String>>,
        val titleLines: Int,
        val assignedColumnMap: Map<ColumnTypes, Int>,
        val absoluteTime: Boolean,
        val possibleColTypes: Array<ColumnFormat>,
        val delimiter: Char
) {

    fun toWorkbook(dateFormatPatterns: Array<String>): Workbook {
        val workbook = XSSFWorkbook()
        // Yields -1 when no column is assigned to PROGRESS, and no column index equals -1.
        val progressIndex by lazy { assignedColumnMap[ColumnTypes.PROGRESS] ?: -1 }

        val formatters = ArrayList<CellFormatter>(possibleColTypes.size)
        // Formatters are looked up by column position, so column n of every data row uses
        // formatters[n].
        possibleColTypes.forEachIndexed { index, format ->
            formatters.add(when {
                format.dateFormat != null -> DateCellFormatter(workbook, dateFormatPatterns, format.dateFormat!!)
                format.number -> {
                    if (index == progressIndex) {
                        // Only the column assigned to PROGRESS gets a number formatter built with
                        // 0.0 and 100.0.
                        NumberCellFormatter(workbook, 0.0, 100.0)
                    } else {
                        NumberCellFormatter(workbook)
                    }
                }
                else -> StringCellFormatter(workbook)
            })
        }

        val sheet = workbook.createSheet()
        lines.forEachIndexed { rowIndex, lineParts ->
            val row = sheet.createRow(rowIndex)
            // Rows before titleLines skip type-based formatting and keep their raw text.
            if (rowIndex >= titleLines) {
                lineParts.forEachIndexed { colIndex, value ->
                    val cell = row.createCell(colIndex)
                    formatters[colIndex].format(cell, value)
                }
            } else {
                lineParts.forEachIndexed { colIndex, value ->
                    val cell = row.createCell(colIndex)
                    // The text passes through with the maximum text length of this workbook's
                    // spreadsheet version.
                    FormatUtils.setCellStringValue(cell, value, workbook.spreadsheetVersion.maxTextLength)
                }
            }
        }

        return workbook
    }

    fun reformatDateColumn(workbook: Workbook, sheetIndex: Int, columnIndex: Int, dateFormatPatterns: Array<String>, formatIndex: Int) {
        val sheet = workbook.getSheetAt(sheetIndex)

        // If the column index is out of range or the column has no date format, the chain gives
        // null and nothing changes.
        possibleColTypes.getOrNull(columnIndex)?.dateFormat?.copy(formatIndex)?.let { pattern ->
            // Kept, so that the reload shows the column with its new format.
            possibleColTypes[columnIndex] = possibleColTypes[columnIndex].copy(dateFormat = pattern)
            // One formatter is built for the new pattern and reused for every row.
            val formatter = DateCellFormatter(workbook, dateFormatPatterns, pattern)
            lines.forEachIndexed { rowIndex, lineParts ->
                val row = sheet.getRow(rowIndex) ?: return@forEachIndexed
                if (rowIndex < titleLines) return@forEachIndexed

                val cell = row.getCell(columnIndex) ?: return@forEachIndexed

                formatter.format(cell,
                        if (columnIndex in lineParts.indices) {
                            lineParts[columnIndex]
                        } else {
                            ""
                        })
            }
        }

    }
}
