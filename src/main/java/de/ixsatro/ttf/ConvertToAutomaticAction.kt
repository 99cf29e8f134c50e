/*
 * Converts a found schedule with convert(absoluteTime, false) and reports the new id in
 * sortChanged's second slot.
 */
package de.ixsatro.ttf

internal fun convertToAutomaticAction(
    scheduleId: Long,
    model: MainViewModel
) {
    val db = DB.get()
    db.getSchedule(scheduleId)?.let { s ->
        val ns = s.convert(s.absoluteTime, false).id!!
        model.sortChanged(0, ns, 0)
    }
}
