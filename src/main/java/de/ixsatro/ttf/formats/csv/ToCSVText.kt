package de.ixsatro.ttf.formats.csv

/**
 * CSV output as string.
 */
data class ToCSVText(val text: String) : ToCSV()
