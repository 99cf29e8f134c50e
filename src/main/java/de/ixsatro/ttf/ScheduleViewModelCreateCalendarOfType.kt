/*
 * Type 0 creates a default calendar and type 1 an always-working one, and the new id is posted;
 * any other type posts nothing.
 */
package de.ixsatro.ttf

fun ScheduleViewModel.createCalendarOfType(type: Int, prjId: Long) {
    var baseCalendarId = -1L
    when (type) {
        0 -> baseCalendarId = DB.get().createDefaultCalendar(prjId)
        1 -> baseCalendarId = DB.get().createAlwaysWorkCalendar(prjId)
    }
    if (baseCalendarId != -1L)
        changeBaseCalendar.postValue(baseCalendarId)
}
