/*
 * Renames a calendar, saves it to the database, then reloads that schedule's calendar data into
 * the model.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.calendar.PrjCalendar

fun renameCalendar(calendar: PrjCalendar, newName: String, model: ScheduleViewModel) {
    calendar.name = newName
    calendar.updateDB()
    model.loadCalendarData(calendar.mScheduleId, calendar.mId)
}
