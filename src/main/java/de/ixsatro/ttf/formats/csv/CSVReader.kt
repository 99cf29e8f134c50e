package de.ixsatro.ttf.formats.csv

import com.opencsv.CSVReaderBuilder
import com.opencsv.RFC4180ParserBuilder
import java.io.Reader

/**
 * Reads CSV records through opencsv's RFC 4180 parser: fields are split at [separator], and a
 * quoted field may hold the separator, line breaks and doubled quotes ("" for ").
 */
class CSVReader(reader: Reader, separator: Char) {
    private val reader = CSVReaderBuilder(reader)
        .withCSVParser(RFC4180ParserBuilder().withSeparator(separator).build())
        .build()

    /**
     * The next record, or null at the end of the input.
     */
    fun readNext(): Array<String>? = reader.readNext()

    fun readAll(): ArrayList<Array<String>> = ArrayList(reader.readAll())
}
