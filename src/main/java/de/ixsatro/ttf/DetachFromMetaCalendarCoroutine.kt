/*
 * Detaches the calendar in the database, then posts its id with false.
 */
package de.ixsatro.ttf

internal fun ScheduleViewModel.detachFromMetaCalendarCoroutine(calendarId: Long) {
    DB.get().detachFromMetaCalendar(calendarId)
    metaConversionNewId.postValue(Pair(calendarId, false))
}
