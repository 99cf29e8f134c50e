package de.ixsatro.ttf.formats.csv

import org.apache.commons.io.ByteOrderMark
import org.apache.commons.io.input.BOMInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader

/**
 * Decodes a byte stream by its byte order mark (UTF-8, UTF-16 or UTF-32), which is skipped, or
 * in [defaultEncoding] when it has none. A null stream (no content behind a Uri) throws
 * FileNotFoundException.
 */
class UnicodeReader(input: InputStream?, defaultEncoding: String) : Reader() {
    private val reader: Reader = BOMInputStream.builder()
        .setInputStream(input ?: throw FileNotFoundException())
        .setByteOrderMarks(
            ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE,
            ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE
        )
        .get()
        .let { InputStreamReader(it, it.bomCharsetName ?: defaultEncoding) }

    override fun read(cbuf: CharArray, off: Int, len: Int): Int = reader.read(cbuf, off, len)

    override fun close() = reader.close()
}
