package de.ixsatro.ttf

internal fun ScheduleViewModel.deleteCalendarCoroutine(calendarId: Long,
                                                       newCalendarId: Long, isLastCalendar: Boolean) {
    DB.get().deleteCalendar(calendarId, newCalendarId)
    // Unused meta calendars are pruned only when the deleted calendar was the last one.
    if (isLastCalendar) DB.get().removeUnusedMetaCalendars()
    calendarDeleted.postValue(true)
    loadCalendarData(mProjectId, calendarId)
}
