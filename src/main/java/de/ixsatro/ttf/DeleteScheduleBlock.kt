package de.ixsatro.ttf

import de.ixsatro.ttf.sync.SyncSupport

/**
 * Deletes the schedule [scheduleId] (removing its synchronization
 * first if it is synced) and reloads the list of the given [type]
 * (0 = projects, 1 = templates).
 */
suspend fun deleteSchedule(
    isSiSyAvailable: Boolean,
    scheduleId: Long,
    type: Int,
    model: MainViewModel
) {
    // Synchronization is removed first, while the schedule still exists.
    if (isSiSyAvailable && SyncSupport.isSynced(scheduleId, false)) {
        SyncSupport.removeSynchronization(scheduleId, type)
    }
    DB.get().deleteSchedule(scheduleId)
    // Other type values reload no list.
    when (type) {
        0 -> model.sortChanged(markProjectId = -1)
        1 -> model.sortChanged(markTemplateId = -1)
    }
}
