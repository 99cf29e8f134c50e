/*
 * Copies a schedule and reports the new id to sortChanged, in the first slot when calendars were
 * copied and in the second otherwise.
 */
package de.ixsatro.ttf

internal fun copyScheduleAction(
    scheduleId: Long,
    copyCalendars: Boolean,
    newName: String?,
    model: MainViewModel
) {
    val db = DB.get()
    val id = db.copySchedule(scheduleId, copyCalendars, newName)
    if (copyCalendars)
        model.sortChanged(id, 0, 0)
    else
        model.sortChanged(0, id, 0)
}
