/*
 * Result used when the resolver gives no input stream for the file.
 */
package de.ixsatro.ttf.formats.excel

data object ExcelUnknownFailureResult : ExcelImportResult()
