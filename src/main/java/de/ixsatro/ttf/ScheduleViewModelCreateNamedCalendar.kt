/*
 * Creates a calendar with the given name and meta id, then loads it.
 */
package de.ixsatro.ttf

fun ScheduleViewModel.createCalendar(calendarName: String, projectId: Long, metaId: Long) {
    val calId = DB.get().createCalendar(calendarName, projectId, -1L, -1L, metaId)
    loadCalendarData(projectId, calId)
}
