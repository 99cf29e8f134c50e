/*
 * Queries meta calendars on the caller's thread, then passes the cursor to the model on the main
 * dispatcher.
 */
package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.loadMetaCalendarCursor(projectId: Long, model: ScheduleViewModel) {
    val cur = DB.get().getMetaCalendarsWOReferenced(projectId)
    launch(Dispatchers.Main) {
        model.loadMetaCalendarCursorCoroutine(cur)
    }
}
