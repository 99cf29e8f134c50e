/*
 * Stateless singleton case of ExcelImportResult, named for an encrypted workbook.
 */
package de.ixsatro.ttf.formats.excel

data object ExcelHasEncryption : ExcelImportResult()
