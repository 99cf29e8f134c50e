/*
 * Reads a CSV document from a content URI and guesses which columns hold the task name, start,
 * finish, progress and comment. load first settles the delimiter, detecting it by trial reads when
 * index 0 is selected. It then reads every record on the IO dispatcher and classifies each cell of
 * one sample row as number and/or date. From those formats it picks a text column and a
 * start/finish pair, preferring dates over numbers, and optionally progress and comment columns
 * after them. Cancellation of the calling coroutine is checked between stages.
 */
package de.ixsatro.ttf.formats.csv

import android.content.ContentResolver
import android.net.Uri

import de.ixsatro.ttf.formats.ColumnTypes
import de.ixsatro.ttf.formats.FormatUtils

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.coroutines.coroutineContext
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * dateFormatPatterns is tried in order when classifying sample cells, so an earlier pattern wins
 * when several match.
 */
class CSVRawDataLoader(
        private val contentUri: Uri,
        private val contentResolver: ContentResolver,
        private val settings: CSVRawDataSettings,
        private val dateFormatPatterns: Array<String>
) {

    /**
     * Returns the records with the guessed column map, whether start and finish are dates, the
     * per-column formats and the delimiter actually used; an empty file yields an empty column map
     * and formats array.
     */
    suspend fun load(): CSVRawData {
        // reconciling inputs
        val delimiterIdx = if (settings.delimiterIdx in settings.delimiterArray.indices) settings.delimiterIdx else 0
        // An out-of-range index falls back to 0, whose character then serves as the default when
        // detection finds no better candidate.
        var delimiter = settings.delimiterArray[delimiterIdx]

        // auto-detecting delimiter, if necessary
        if (delimiterIdx == 0) {
            delimiter = autoDetectDelimiter(contentUri, settings.delimiterArray, delimiter)
        }
        val lines = withContext(Dispatchers.IO) {
            // The whole stream is read into memory at once, and the chosen delimiter applies to
            // every record.
            contentResolver.openInputStream(contentUri).use { CSVReader(UnicodeReader(it, "UTF-8"), delimiter).readAll() }
        }

        // columns and column formats that will be returned
        // hard-coded initial values
        val columns = mutableMapOf<ColumnTypes, Int>()
        var formats: Array<ColumnFormat> = arrayOf()
        var byDate = false

        // When cancelled, this block is skipped and the records are still returned, just with no
        // mapped columns and an empty formats array.
        if (coroutineContext.isActive && lines.isNotEmpty()) {
            // Row right after the title lines, clamped to the last row; e.g. titleLines 1 with 10
            // rows samples row 1, while a single-row file samples row 0.
            val sampleRowIdx = min(lines.size - 1, settings.titleLines)
            // Records can differ in length, so formats is sized to the longest one; columns past
            // the sample row's length keep a default ColumnFormat.
            val maxLength = lines.maxOf { it.size }
            // filling the formats array matching max length
            formats = Array(maxLength) { ColumnFormat() }
            // figuring out the column formats from the first line after the title lines
            for (stringIdx in lines[sampleRowIdx].indices) {
                if (stringIdx >= maxLength) break
                formats[stringIdx] = getPossibleColTypes(lines[sampleRowIdx][stringIdx])
            }

            // look for the first column which is neither a number, nor a date => text column
            var firstTextIdx = -1
            iterateCols@
            for (colIdx in 0 until maxLength) {
                if (firstTextIdx != -1) break@iterateCols // already found
                // A cell that parses as a number or a date is not text, so the task-name column is
                // the first sample cell that is neither.
                if (formats[colIdx].dateFormat == null && !formats[colIdx].number) {
                    firstTextIdx = colIdx
                }
            }
            // With no text cell in the sample row, column 0 is used for the task name even if it
            // holds a number or date.
            if (firstTextIdx == -1) firstTextIdx = 0
            // look for the following two number or date columns
            var firstDateColumn = -1
            var secondDateColumn = -1
            var thirdDateColumn = -1
            var blueprintLastDateColumn = -1

            var firstNumberColumn = -1
            var secondNumberColumn = -1
            var blueprintLastNumberColumn = -1
            var thirdNumberColumn = -1
            var done = false

            iterateCols@
            for (colIdx in 0 until maxLength) {
                // The scan stops once done is set, which only the date branch does, or the
                // coroutine is cancelled; either way number columns stop being collected too.
                if (!done && coroutineContext.isActive) {
                    if (colIdx != firstTextIdx) {
                        if (formats[colIdx].dateFormat != null) {
                            if (!done) {
                                if (firstDateColumn == -1) {
                                    firstDateColumn = colIdx
                                } else if (secondDateColumn == -1) {
                                    secondDateColumn = colIdx
                                } else if (thirdDateColumn == -1) {
                                    thirdDateColumn = colIdx
                                } else if (blueprintLastDateColumn == -1) {
                                    // A fourth date column triggers the choice of start and finish
                                    // among the first three, and every comparison uses this fourth
                                    // column's pattern. isDateColIdentical tells whether a column
                                    // keeps the same date in every row from the sample row down.
                                    val format = SimpleDateFormat(FormatUtils.DATE_FORMATS[formats[colIdx].dateFormat!!.formatIdx], Locale.ROOT)
                                    when {
                                        // A constant first candidate is dropped: if the second is
                                        // constant too, the third becomes start and the fourth
                                        // finish; otherwise the second becomes start and finish is
                                        // the third if it varies, else the fourth.
                                        isDateColIdentical(format, lines, sampleRowIdx, firstDateColumn) -> if (isDateColIdentical(format, lines, sampleRowIdx, secondDateColumn)) {
                                            firstDateColumn = thirdDateColumn
                                            thirdDateColumn = firstDateColumn
                                            secondDateColumn = colIdx
                                            blueprintLastDateColumn = secondDateColumn
                                            done = true
                                        } else {
                                            firstDateColumn = secondDateColumn
                                            secondDateColumn = if (isDateColIdentical(format, lines, sampleRowIdx, thirdDateColumn)) {
                                                colIdx
                                            } else {
                                                thirdDateColumn
                                            }
                                            blueprintLastDateColumn = colIdx
                                            done = true
                                        }
                                        // First and second both vary, so they stay as start and
                                        // finish.
                                        !isDateColIdentical(format, lines, sampleRowIdx, secondDateColumn) -> {
                                            blueprintLastDateColumn = colIdx
                                            done = true
                                        }
                                        else -> {
                                            // First varies but second is constant, so finish
                                            // becomes the third if it varies, else the fourth.
                                            secondDateColumn = if (isDateColIdentical(format, lines, sampleRowIdx, thirdDateColumn)) {
                                                colIdx
                                            } else {
                                                thirdDateColumn
                                            }
                                            blueprintLastDateColumn = colIdx
                                            done = true
                                        }
                                    }
                                }
                            }
                        } else if (formats[colIdx].number && !done) {
                            if (firstNumberColumn == -1) {
                                firstNumberColumn = colIdx
                            } else if (secondNumberColumn == -1) {
                                secondNumberColumn = colIdx
                            } else if (thirdNumberColumn == -1) {
                                thirdNumberColumn = colIdx
                            } else if (blueprintLastNumberColumn == -1) {
                                // Same choice as the date branch, comparing values as floats; this
                                // branch never sets done, so it decides once at the fourth number
                                // column and later number columns are ignored.
                                when {
                                    isNumColIdentical(lines, sampleRowIdx, firstNumberColumn) -> if (isNumColIdentical(lines, sampleRowIdx, secondNumberColumn)) {
                                        firstNumberColumn = thirdNumberColumn
                                        thirdNumberColumn = firstNumberColumn
                                        secondNumberColumn = colIdx
                                        blueprintLastNumberColumn = secondNumberColumn
                                    } else {
                                        firstNumberColumn = secondNumberColumn
                                        secondNumberColumn = if (isNumColIdentical(lines, sampleRowIdx, thirdNumberColumn)) {
                                            colIdx
                                        } else {
                                            thirdNumberColumn
                                        }
                                        blueprintLastNumberColumn = colIdx
                                    }
                                    !isNumColIdentical(lines, sampleRowIdx, secondNumberColumn) -> {
                                        blueprintLastNumberColumn = colIdx
                                    }
                                    else -> {
                                        secondNumberColumn = if (isNumColIdentical(lines, sampleRowIdx, thirdNumberColumn)) {
                                            colIdx
                                        } else {
                                            thirdNumberColumn
                                        }
                                        blueprintLastNumberColumn = colIdx
                                    }
                                }
                            }
                        }
                    }
                } else {
                    break@iterateCols
                }
            }

            columns[ColumnTypes.TASK_NAME] = firstTextIdx
            var firstRequiredColumn = -1
            var lastRequiredColumn = -1
            var progressStart = false
            // Dates win over numbers when both pairs exist; with neither pair, START and FINISH
            // stay unmapped, byDate stays false and no progress or comment column is sought.
            if (firstDateColumn != -1 && secondDateColumn != -1) {
                columns[ColumnTypes.START] = firstDateColumn
                columns[ColumnTypes.FINISH] = secondDateColumn
                progressStart = true
                byDate = true
                firstRequiredColumn = firstDateColumn
                lastRequiredColumn = secondDateColumn
            } else if (firstNumberColumn != -1 && secondNumberColumn != -1) {
                columns[ColumnTypes.START] = firstNumberColumn
                columns[ColumnTypes.FINISH] = secondNumberColumn
                progressStart = true
                byDate = false
                firstRequiredColumn = firstNumberColumn
                lastRequiredColumn = secondNumberColumn
            }
            if (progressStart && (settings.useProgress || settings.useComment)) {
                // Only columns right of the task, start and finish columns are searched; e.g. task
                // 0, start 2, finish 3 and maxLength 6 scan 4 and 5, where a number at 4 becomes
                // PROGRESS and 5 becomes COMMENT. After progress is taken, later number columns
                // can become the comment.
                for (i in maxOf(firstTextIdx, firstRequiredColumn, lastRequiredColumn) + 1 until maxLength) {
                    if (settings.useProgress && formats[i].number && !columns.containsKey(ColumnTypes.PROGRESS)) {
                        columns[ColumnTypes.PROGRESS] = i
                    } else {
                        if (settings.useComment && !columns.containsKey(ColumnTypes.COMMENT)) {
                            columns[ColumnTypes.COMMENT] = i
                        }
                    }
                }
            }
        }

        return CSVRawData(lines, settings.titleLines, columns, byDate, formats, delimiter)
    }

    /**
     * Tries each candidate in array order, opening the URI anew each time, and returns the first
     * whose first record splits into more than one field; an IOException moves on to the next
     * candidate, and the passed delimiter is returned if none qualifies or the coroutine is
     * cancelled.
     */
    private suspend fun autoDetectDelimiter(stream: Uri, delimiterArray: CharArray, delimiter: Char): Char {
        for (delimiterToTest in delimiterArray) {
            if (coroutineContext.isActive) {
                try {
                    val lineOfArrays = contentResolver.openInputStream(stream).use { CSVReader(UnicodeReader(it, "UTF-8"), delimiterToTest).readNext() }
                    if (lineOfArrays != null && lineOfArrays.size > 1) {
                        return delimiterToTest
                    }
                } catch (e: IOException) {
                }
            }
        }
        return delimiter
    }

    /**
     * True only when the cell in every row from startIndex to the end parses to the same date as
     * in the startIndex row; a short row, an unparseable cell or colIndex -1 gives false.
     */
    private fun isDateColIdentical(sdf: SimpleDateFormat, list: ArrayList<Array<String>>, startIndex: Int, colIndex: Int): Boolean {
        return try {
            val rows = list.size
            val date = sdf.parse(list[startIndex][colIndex])
                    ?: return false
            (startIndex until rows).all { date == sdf.parse(list[it][colIndex]) }
        } catch (e: IndexOutOfBoundsException) {
            false
        } catch (e: ParseException) {
            false
        }
    }

    /**
     * Values compare as floats, so "2" and "2.0" match; a short row, a non-numeric cell or
     * colIndex -1 gives false.
     */
    private fun isNumColIdentical(list: ArrayList<Array<String>>, startIndex: Int, colIndex: Int): Boolean {
        return try {
            val rows = list.size
            val value = list[startIndex][colIndex].toFloat()
            (startIndex until rows).all { value == list[it][colIndex].toFloat() }
        } catch (e: IndexOutOfBoundsException) {
            false
        } catch (e: NumberFormatException) {
            false
        }
    }

    /**
     * Returns the index of the first fitting pattern, trying in turn the whole string, then the
     * part from the first space onward with that offset recorded, then
     * CSVParser.manuallyParseDateTime, marked by the third constructor argument. Null or empty
     * input gives null.
     */
    private fun canParse(string: String?, patterns: Array<String>): ColumnDateFormat? {
        if (string == null || string.isEmpty()) return null

        for (dateFormatIdx in patterns.indices) {
            val dateFormat = SimpleDateFormat(patterns[dateFormatIdx], Locale.ROOT)
            try {
                // parse(String) may stop before the end of the text, so a pattern matching only a
                // leading part still counts.
                dateFormat.parse(string)
                return ColumnDateFormat(dateFormatIdx)
            } catch (e: ParseException) {
            }
        }
        val offset = string.indexOf(' ')
        if (offset != -1) {
            // The substring keeps the leading space.
            val timeString = string.substring(offset)
            for (timeFormatIdx in patterns.indices) {
                val dateFormat = SimpleDateFormat(patterns[timeFormatIdx], Locale.ROOT)
                try {
                    dateFormat.parse(timeString)
                    return ColumnDateFormat(timeFormatIdx, offset)
                } catch (e: ParseException) {
                }
            }
        }
        for (dateFormatIdx in patterns.indices) {
            try {
                CSVParser.manuallyParseDateTime(string, dateFormatIdx)
                return ColumnDateFormat(dateFormatIdx, 0, true)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /**
     * A cell is a number only if it parses as a Long, so "3.5" or "1,000" are not; the date check
     * runs independently, so one cell may count as both.
     */
    private fun getPossibleColTypes(cell: String): ColumnFormat {
        val number = try {
            cell.toLong()
            true
        } catch (e: NumberFormatException) {
            false
        }
        val date = canParse(cell, dateFormatPatterns)
        return ColumnFormat(true, number, date)
    }
}
