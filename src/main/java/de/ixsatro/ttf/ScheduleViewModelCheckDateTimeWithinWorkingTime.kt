/*
 * Posts a corrected start time only when the calendar moves the requested start; otherwise nothing
 * is posted.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.calendar.PrjCalendar

fun ScheduleViewModel.checkDateTimeWithinWorkingTime(
    calendar: PrjCalendar,
    startTime: Int
) {
    val correctedStartTime = calendar.correctStart(startTime)
    if (correctedStartTime != startTime)
        correctedPlannedStartTime.postValue(correctedStartTime)
}
