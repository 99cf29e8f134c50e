/*
 * Sealed root of the Excel import outcomes, such as ExcelHasEncryption.
 */
package de.ixsatro.ttf.formats.excel

sealed class ExcelImportResult
