package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Deletes the started schedule [startedId] together with its view
 * preferences and reloads the list of started schedules.
 *
 * [handleDeleted] is then called on the main dispatcher with
 * [startedId].
 */
suspend fun CoroutineScope.deleteStartedSchedule(
    startedId: Long,
    model: MainViewModel,
    handleDeleted: (startedId: Long) -> Unit
) {
    DB.get().deleteStartedSchedule(startedId)
    // These view settings are keyed by started id, so none are left behind for a deleted one.
    MyApp.getDefaultPrefs().edit()
        .remove("szoom$startedId")
        .remove("stpos$startedId")
        .remove("sfirst$startedId")
        .apply()
    model.sortChanged(markRunningId = -1)
    // Runs only after the list reload has been requested.
    launch(Dispatchers.Main) {
        handleDeleted(startedId)
    }
}
