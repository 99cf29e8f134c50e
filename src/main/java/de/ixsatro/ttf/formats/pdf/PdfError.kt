/*
 * PdfResult case that pairs a request code with the thrown failure it reports.
 */
package de.ixsatro.ttf.formats.pdf

data class PdfError(val requestCode: Int, val throwable: Throwable) : PdfResult()
