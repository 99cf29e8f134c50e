package de.ixsatro.ttf.formats.csv

/**
 * Indicates which output type should be used for CSV output.
 */
sealed class ToCSV
