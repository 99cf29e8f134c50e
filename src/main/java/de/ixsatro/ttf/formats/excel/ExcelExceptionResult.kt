/*
 * Wraps an exception as one possible outcome of an Excel import.
 */
package de.ixsatro.ttf.formats.excel

data class ExcelExceptionResult(val exception: Exception) : ExcelImportResult()
