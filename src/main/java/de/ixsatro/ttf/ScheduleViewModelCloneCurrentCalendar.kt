package de.ixsatro.ttf

fun ScheduleViewModel.cloneCurrentCalendar(calendarId: Long, projectId: Long) {
    val newId = DB.get().cloneCalendar(calendarId)
    // Loads data for the clone's id, not the source calendar's.
    loadCalendarData(projectId, newId)
}
