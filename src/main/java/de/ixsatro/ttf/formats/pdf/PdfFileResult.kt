/*
 * PdfResult case that pairs a request code with the produced File; data-class equality compares
 * both.
 */
package de.ixsatro.ttf.formats.pdf

import java.io.File

data class PdfFileResult(val requestCode: Int, val file: File) : PdfResult()
