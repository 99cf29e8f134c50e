/*
 * Singleton PdfResult case that carries no request code and no file.
 */
package de.ixsatro.ttf.formats.pdf

data object PdfEmpty : PdfResult()
