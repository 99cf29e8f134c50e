/*
 * Creates an always-working calendar for the project, then loads it.
 */
package de.ixsatro.ttf

fun ScheduleViewModel.createAlwaysWorkCalendarAction(projectId: Long) {
    val calId = DB.get().createAlwaysWorkCalendar(projectId)
    loadCalendarData(projectId, calId)
}
