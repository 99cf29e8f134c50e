/*
 * Success result carrying the workbook that Apache POI opened.
 */
package de.ixsatro.ttf.formats.excel

import org.apache.poi.ss.usermodel.Workbook

data class ExcelWorkbookResult(val workbook: Workbook) : ExcelImportResult()
