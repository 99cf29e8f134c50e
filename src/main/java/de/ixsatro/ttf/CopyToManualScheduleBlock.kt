package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Converts the schedule [id] into a manual schedule starting at
 * [starttime] (milliseconds), registers the notifications of its
 * tasks and reloads the schedule list.
 *
 * [notifyMethod] is then called on the main dispatcher with the
 * id of the started schedule.
 */
suspend fun CoroutineScope.copyToManualSchedule(
    id: Long,
    starttime: Long,
    model: MainViewModel,
    notifyMethod: (startedScheduleId: Long) -> Unit
) {
    // An id of -1 means no schedule; nothing is stored and notifyMethod is never called.
    if (id == -1L) return
    val db = DB.get()
    val schedule = db.getSchedule(id) ?: return
    // Milliseconds become whole seconds, e.g. 90_500 ms gives 90 s.
    val ms = schedule.convert((starttime / 1000).toInt(), true)
    val pairID = db.addStartedForManualSchedule(ms.id)
    for (i in 0 until ms.size()) {
        val t = ms.getByPosition(i)
        val ntime = t.notificationTime
        // A notification time of -1 means the task has no notification, so it gets no entry.
        if (ntime != -1) {
            db.addOrUpdateNotificationForManualSchedule(
                ms.id, t.id,
                pairID, t.name, t.notify, t.uri, ntime
            )
        }
    }
    model.sortChanged(ms.id)
    // Caller-side UI continuation on the main thread.
    launch(Dispatchers.Main) {
        // pairID is the id of the started record, not ms.id.
        notifyMethod(pairID)
    }
}
