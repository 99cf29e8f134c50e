/*
 * Converts between a duration in seconds and a split into months, weeks, working days and hours.
 * It uses the calendar's average working-day length and its working days per week, with a month
 * fixed at four weeks. setDuration fills the four public fields and getDuration reads them back,
 * so those fields are the state shared by both directions.
 */
package de.ixsatro.ttf.views

import de.ixsatro.ttf.calendar.PrjCalendar
import kotlin.math.ceil
import kotlin.math.roundToInt

class WorkingDaysTimeCalc {
    var months = 0
    var weeks = 0
    var days = 0
    var hours = 0

    fun setDuration(seconds: Int, cal: PrjCalendar) {
        val minutesPerDay = ceil((cal.avgMinutesPerWorkingDay * 60).toDouble()).toFloat()
        val secondsPerDay = minutesPerDay.toFloat()
        // An unusable day length leaves all four fields as they were.
        if (secondsPerDay > 0 && !secondsPerDay.isInfinite() && !secondsPerDay.isNaN()) {
            if (seconds.toFloat() >= secondsPerDay) {
                // A calendar reporting no working days falls back to 5, giving 20-day months.
                val daysPerWeek = cal.workingDays.let { if (it > 0) it else 5 }
                val daysPerMonth = daysPerWeek * 4
                // Partial days round up: with 480-minute days (28800 s) and 5-day weeks, 100800 s
                // is 3.5 days, which becomes 4 and splits into 0 m 0 w 4 d; 27 days would give 1 m
                // 1 w 2 d.
                val days = ceil((seconds / secondsPerDay).toDouble()).toFloat().roundToInt()
                months = days / daysPerMonth
                val thisMonth = days % daysPerMonth
                weeks = thisMonth / daysPerWeek
                this.days = thisMonth % daysPerWeek
                hours = 0
            } else {
                months = 0
                weeks = 0
                days = 0
                // Below one day only whole hours are kept, e.g. 5400 s gives 1 h.
                hours = seconds / 3600
            }
        }
    }

    fun getDuration(start: Int, cal: PrjCalendar, isMilestone: Boolean): Int {
        val secondsPerDay = ceil((cal.avgMinutesPerWorkingDay * 60).toDouble()).toFloat()
        return if (secondsPerDay > 0 && !secondsPerDay.isInfinite() && !secondsPerDay.isNaN()) {
            val dayLengthInSeconds = secondsPerDay.toInt()
            val daysPerWeek = cal.workingDays.let { if (it > 0) it else 5 }
            val daysPerMonth = daysPerWeek * 4
            val totalWorkingDays = daysPerMonth * months + daysPerWeek * weeks + days
            val totalDays = ceil((totalWorkingDays * dayLengthInSeconds.toFloat() / dayLengthInSeconds.toFloat()).toDouble()).toFloat()

            // without full days, only the hours count
            val end = cal.correctEnd(start, when {
                // Hours are used only when months, weeks and days are all zero.
                totalWorkingDays > 0 -> totalDays.roundToInt() * dayLengthInSeconds
                else -> hours * 3600 })

            val dur = cal.calcDuration(start, end)
            // A zero or negative span yields 0 for a milestone and one full day otherwise.
            if (dur > 0) dur * 60 else if (isMilestone) 0 else dayLengthInSeconds
        } else 0
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (months > 0) builder.append(months).append(" m ")
        if (weeks > 0) builder.append(weeks).append(" w ")
        if (days > 0) builder.append(days).append(" d ")
        if (hours > 0) builder.append(hours).append(" h ")
        // Drops the trailing space, e.g. "1 m 2 d"; all-zero fields print "0".
        if (builder.isNotEmpty()) {
            builder.setLength(builder.length - 1)
        } else {
            builder.append('0')
        }
        return builder.toString()
    }
}
