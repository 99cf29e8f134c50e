/*
 * Shows the activity's QuitTaskSetFinishTime dialog for the task with the given id.
 */
package de.ixsatro.ttf

import android.os.Bundle

class QuitTaskSetFinishTimeAction(
    private val id: Long,
    private val activity: ShowActiveScheduleActivity,
) : Function0<Unit> {
    override fun invoke() {
        val fragment = ShowActiveScheduleActivity.QuitTaskSetFinishTime()
        // A capacity of 1 fits the single task id entry.
        fragment.arguments = Bundle(1).apply {
            putLong("taskid", id)
        }
        fragment.show(activity.supportFragmentManager, "qtsft")
    }
}
