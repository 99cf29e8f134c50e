/*
 * Holds a duration as month, week, day, hour, minute and second fields and converts it to and from
 * a total second count, using 30-day months and 7-day weeks.
 */
package de.ixsatro.ttf.views

import de.ixsatro.ttf.core.Schedule

class WorkingTimeCalc {
    var months = 0
    var weeks = 0
    var days = 0
    var hours = 0
    var minutes = 0
    var seconds = 0
    fun setDuration(seconds: Int) {
        val t = Schedule.SplitTime(seconds)
        // Days are split into 30-day months, then 7-day weeks; for example, 45 days gives 1 month,
        // 2 weeks and 1 day.
        months = t.days / 30
        weeks = t.days % 30 / 7
        days = t.days % 30 % 7
        hours = t.hours
        minutes = t.minutes
        this.seconds = t.seconds
    }

    fun getDuration(isMilestone: Boolean): Int {
        return Math.max(
            0, Schedule.toSeconds(months * 30 + weeks * 7 + days, hours, minutes, seconds)
        ).let { duration ->
            when {
                duration > 0 -> duration
                // A zero or negative total becomes one day (86400 seconds) unless it is a
                // milestone, which keeps 0.
                !isMilestone -> 24 * 3600
                else -> 0
            }
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if (months > 0) sb.append(months).append(" m ")
        if (weeks > 0) sb.append(weeks).append(" w ")
        if (days > 0) sb.append(days).append(" d ")
        if (hours > 0) sb.append(hours).append(" h ")
        if (minutes > 0) sb.append(minutes).append(" min ")
        if (seconds > 0) sb.append(seconds).append(" s ")
        // Drops the trailing space, or yields "0" when every field is zero.
        if (sb.isNotEmpty()) sb.setLength(sb.length - 1) else sb.append('0')
        return sb.toString()
    }
}
