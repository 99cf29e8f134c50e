package de.ixsatro.ttf

internal fun ScheduleViewModel.deleteCalendarCoroutine(calendarId: Long,
                                                       newCalendarId: Long, isLastCalendar: Boolean) {
    DB.get().deleteCalendar(calendarId, newCalendarId)
    // The project in memory follows the database, so that its next save keeps the replacement.
    mProject?.let { p ->
        val replacement = p.mCalendarCache.getCalendar(newCalendarId)
        if (p.baseCalendarId == calendarId) p.setBaseCalendar(replacement)
        for (i in 0 until p.size()) p.getByPosition(i).takeIf { it.calendarId == calendarId }?.calendar = replacement
    }
    // Unused meta calendars are pruned only when the deleted calendar was the last one.
    if (isLastCalendar) DB.get().removeUnusedMetaCalendars()
    calendarDeleted.postValue(true)
    loadCalendarData(mProjectId, calendarId)
}
