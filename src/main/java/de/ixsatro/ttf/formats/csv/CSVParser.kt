package de.ixsatro.ttf.formats.csv

import de.ixsatro.ttf.formats.FormatUtils
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * The fallback date parser for cells that SimpleDateFormat refuses.
 */
object CSVParser {
    private val delimiters = Regex(FormatUtils.DATE_FORMAT_DELIMITERS)

    /**
     * One run of a pattern letter, e.g. "yyyy" or the "ss" and "aa" of "ssaa".
     */
    private val patternField = Regex("([a-zA-Z])\\1*")
    private val valueField = Regex("(\\d*)([a-zA-Z]*)")

    /**
     * Reads [s] field by field after the pattern FormatUtils.DATE_FORMATS[formatIdx], both split
     * at any of FormatUtils.DATE_FORMAT_DELIMITERS, so "2020/1/5 9:05" matches "yyyy-MM-dd HH:mm"
     * and "10:05PM" or "10:05 pm" match "hh:mmaa". A year of one or two digits lies within 80 years
     * before and 20 years after now, as with SimpleDateFormat. Throws ParseException when the
     * number of fields differs, a field is no number or out of its range, or am/pm is missing
     * where the pattern has "aa".
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun manuallyParseDateTime(s: String, formatIdx: Int): Date {
        val pattern = FormatUtils.DATE_FORMATS.getOrNull(formatIdx) ?: throw ParseException(s, 0)
        val patternParts = pattern.split(delimiters).filter { it.isNotEmpty() }
        val parts = s.trim().split(delimiters).filter { it.isNotEmpty() }.toMutableList()
        if (parts.size != patternParts.size) {
            // an am/pm marker set apart by a space belongs to the field before it
            for (j in parts.size - 1 downTo 1) {
                if (parts[j].all { it.isLetter() }) parts[j - 1] = parts[j - 1] + parts.removeAt(j)
            }
        }
        if (parts.size != patternParts.size) throw ParseException(s, 0)
        val calendar = GregorianCalendar()
        calendar.clear()
        calendar.isLenient = false
        var hour12 = -1
        var pm = false
        patternParts.forEachIndexed { i, patternPart ->
            val (digits, letters) = valueField.matchEntire(parts[i])?.destructured
                ?: throw ParseException(s, i)
            val fields = patternField.findAll(patternPart).map { it.value[0] }.toList()
            val numberField = fields.firstOrNull { it != 'a' }
            if ((numberField == null) != digits.isEmpty()) throw ParseException(s, i)
            if (fields.contains('a')) {
                pm = when (letters.uppercase()) {
                    "AM" -> false
                    "PM" -> true
                    else -> throw ParseException(s, i)
                }
            } else if (letters.isNotEmpty()) throw ParseException(s, i)
            if (numberField != null) {
                val number = digits.toIntOrNull() ?: throw ParseException(s, i)
                when (numberField) {
                    'y' -> calendar.set(Calendar.YEAR, if (digits.length <= 2) fullYear(number) else number)
                    'M' -> calendar.set(Calendar.MONTH, number - 1)
                    'd' -> calendar.set(Calendar.DAY_OF_MONTH, number)
                    'H' -> calendar.set(Calendar.HOUR_OF_DAY, number)
                    'h' -> hour12 = if (number in 1..12) number else throw ParseException(s, i)
                    'm' -> calendar.set(Calendar.MINUTE, number)
                    's' -> calendar.set(Calendar.SECOND, number)
                    else -> throw ParseException(s, i)
                }
            }
        }
        if (hour12 != -1) calendar.set(Calendar.HOUR_OF_DAY, hour12 % 12 + if (pm) 12 else 0)
        return try {
            calendar.time
        } catch (e: IllegalArgumentException) {
            // the non-lenient calendar refuses a field out of range, e.g. month 13 or 31 April
            throw ParseException(s, 0)
        }
    }

    private fun fullYear(twoDigits: Int): Int {
        val thisYear = GregorianCalendar().get(Calendar.YEAR)
        val year = thisYear / 100 * 100 + twoDigits
        return when {
            year > thisYear + 20 -> year - 100
            year <= thisYear - 80 -> year + 100
            else -> year
        }
    }
}
