/*
 * Checks CSV reading and date parsing. CSVReader over UnicodeReader splits rows into fields.
 * CSVParser.manuallyParseDateTime reads a date by a pattern from FormatUtils.DATE_FORMATS.
 * CSVRawData.toWorkbook turns raw rows into sheet cells by per-column formats.
 */
package de.ixsatro.ttf.formats.csv

import de.ixsatro.ttf.formats.FormatUtils
import java.text.ParseException
import java.util.GregorianCalendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CSVReaderTest {

    @Test
    fun readsQuotedFieldsWithTheDelimiterAndSkipsTheByteOrderMark() {
        // Four text lines should give three records. A quoted field keeps its ';', a doubled quote
        // becomes one quote, and a quoted line break stays inside the field.
        val file = "\uFEFFname;start;note\n" +
            "\"Plan; review\";2020/01/05 10:05:07PM;\"say \"\"hi\"\"\"\n" +
            "Build;05.01.20 9:05;\"two\nlines\"\n"
        val lines = CSVReader(UnicodeReader(file.byteInputStream(), "UTF-8"), ';').readAll()

        assertEquals(3, lines.size)
        assertArrayEquals(arrayOf("name", "start", "note"), lines[0])
        assertArrayEquals(arrayOf("Plan; review", "2020/01/05 10:05:07PM", "say \"hi\""), lines[1])
        assertArrayEquals(arrayOf("Build", "05.01.20 9:05", "two\nlines"), lines[2])
        // a UTF-16 byte order mark switches from the default encoding
        val utf16 = "\uFEFFa;b".toByteArray(Charsets.UTF_16LE).inputStream()
        assertArrayEquals(arrayOf("a", "b"), CSVReader(UnicodeReader(utf16, "UTF-8"), ';').readNext())
    }

    @Test
    fun parsesTheAppsDateFormatsWhateverTheDelimiters() {
        // The pattern goes in by its position in FormatUtils.DATE_FORMATS, because
        // manuallyParseDateTime takes an index.
        fun parse(s: String, pattern: String) =
            CSVParser.manuallyParseDateTime(s, FormatUtils.DATE_FORMATS.indexOf(pattern))

        assertEquals(GregorianCalendar(2020, 0, 5, 9, 5).time, parse("05.01.20 9:05", "dd.MM.yy HH:mm"))
        // The string has '/' where the pattern has '-', and still parses. "10:05:07PM" under hh
        // and aa gives hour 22.
        assertEquals(GregorianCalendar(2020, 0, 5, 22, 5, 7).time, parse("2020/01/05 10:05:07PM", "yyyy-MM-dd hh:mm:ssaa"))
        // The month and day have one digit each, and "12:30 am" gives hour 0.
        assertEquals(GregorianCalendar(2020, 0, 5, 0, 30).time, parse("1-5-20 12:30 am", "MM/dd/yy hh:mm aa"))
        assertEquals(GregorianCalendar(2020, 0, 5).time, parse("2020.1.5", "yyyy-MM-dd"))

        // Month 13 and day 45 must fail and not roll over.
        assertThrows(ParseException::class.java) { parse("13/45/20", "MM/dd/yy") }
        // The pattern needs an am/pm marker that the text lacks.
        assertThrows(ParseException::class.java) { parse("01/05/20 10:05", "MM/dd/yy hh:mmaa") }
        assertThrows(ParseException::class.java) { parse("2020-01-05", "yyyy-MM-dd HH:mm") }

        // a column whose dates follow three other characters keeps a shorter field as text
        val skipping = ColumnFormat(true, false, ColumnDateFormat(FormatUtils.DATE_FORMATS.indexOf("dd.MM.yy"), 3))
        val sheet = CSVRawData(arrayListOf(arrayOf("Mo 05.01.20"), arrayOf("Mo")), 0, emptyMap(), true,
            arrayOf(skipping), ';').toWorkbook(FormatUtils.DATE_FORMATS).getSheetAt(0)
        // "Mo " takes up the three skipped characters, so "05.01.20" is read as 5 January 2020.
        assertEquals(GregorianCalendar(2020, 0, 5).time, sheet.getRow(0).getCell(0).dateCellValue)
        assertEquals("Mo", sheet.getRow(1).getCell(0).stringCellValue)
    }
}
