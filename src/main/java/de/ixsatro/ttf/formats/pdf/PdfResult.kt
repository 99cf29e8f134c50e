/*
 * Sealed base whose subclasses must share this package and module, so `when` over it can be
 * exhaustive.
 */
package de.ixsatro.ttf.formats.pdf

sealed class PdfResult
