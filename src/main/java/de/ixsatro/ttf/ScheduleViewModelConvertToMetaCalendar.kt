/*
 * Converts a calendar into a meta calendar and posts the new id paired with true.
 */
package de.ixsatro.ttf

fun ScheduleViewModel.convertToMetaCalendarAction(calendarId: Long) {
    val newId = DB.get().convertToMetaCalendar(calendarId)
    metaConversionNewId.postValue(Pair(newId, true))
}
