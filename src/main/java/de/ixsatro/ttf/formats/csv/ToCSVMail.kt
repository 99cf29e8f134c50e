package de.ixsatro.ttf.formats.csv

import java.io.File

/**
 * CSV output to be sent as mail.
 *
 * @property file The CSV file.
 */
data class ToCSVMail(val file: File) : ToCSV()
