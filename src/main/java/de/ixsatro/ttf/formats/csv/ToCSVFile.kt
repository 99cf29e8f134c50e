package de.ixsatro.ttf.formats.csv

import java.io.File

/**
 * CSV output to a file.
 *
 * @property file The CSV file.
 */
data class ToCSVFile(val file: File) : ToCSV()
