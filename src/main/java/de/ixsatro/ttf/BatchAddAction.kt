package de.ixsatro.ttf

import androidx.lifecycle.lifecycleScope

import java.util.ArrayList

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hands the names and durations to the view model as one batch under the group name.
 */
private class BatchAddAction(
    private val activity: ScheduleActivity, private val names: ArrayList<String>,
    private val durations: ArrayList<Int>, private val isWorkingTime: Boolean, private val groupName: String
) : Function0<Unit> {
    override fun invoke()  {
        // Tied to the activity's lifecycle; polls every 500 ms and adds the batch once the
        // project is set.
        activity.lifecycleScope.launch {
            // Wait for the prj to be initialized
            while (activity.viewModel.mProject == null)
                delay(500)
            activity.viewModel.batchAdd(names, durations, isWorkingTime, groupName)
        }
    }
}
