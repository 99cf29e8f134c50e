/*
 * Creates a default calendar for the project, then loads it.
 */
package de.ixsatro.ttf

fun ScheduleViewModel.createDefaultCalendarAction(projectId: Long) {
    val calId = DB.get().createDefaultCalendar(projectId)
    loadCalendarData(projectId, calId)
}
