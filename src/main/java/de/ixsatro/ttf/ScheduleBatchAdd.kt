package de.ixsatro.ttf

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import kotlinx.coroutines.launch

class ScheduleBatchAdd(
    private val activity: ScheduleActivity,
    private val names: ArrayList<String>,
    private val durations: ArrayList<Int>,
    private val isWorkingTime: Boolean,
    private val groupName: String?
) {

    /**
     * Runs [ScheduleViewModel.batchAdd] with the passed arguments as soon as [activity] has reached
     * the [Lifecycle.State.STARTED] state, or immediately if already at least started.
     */
    suspend fun run() {
        activity.withStarted {
            // The withStarted block cannot suspend, so the notice is launched separately in
            // lifecycleScope and is not awaited before batchAdd starts.
            activity.lifecycleScope.launch { startBatchAddNotice(activity) }
            activity.viewModel.batchAdd(names, durations, isWorkingTime, groupName)
        }
    }
}
