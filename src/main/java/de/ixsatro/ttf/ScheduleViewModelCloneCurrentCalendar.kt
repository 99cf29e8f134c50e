/*
 * Copies a calendar in the database, then loads that copy for the project.
 */
package de.ixsatro.ttf

fun ScheduleViewModel.cloneCurrentCalendarAction(calendarId: Long, projectId: Long) {
    val newId = DB.get().cloneCalendar(calendarId)
    loadCalendarData(projectId, newId)
}
