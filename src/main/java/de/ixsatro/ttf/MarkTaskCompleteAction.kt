/*
 * Shows a confirmation dialog that asks whether to mark the task with the given id complete.
 */
package de.ixsatro.ttf

class MarkTaskCompleteAction(
    private val id: Long,
    private val activity: ShowActiveScheduleActivity,
) : Function0<Unit> {
    override fun invoke() {
        val fragment = ShowActiveScheduleActivity.MarkTaskComplete()
        // The arguments carry a key string, title and message resources, and the task id.
        fragment.arguments = fragment.createArgs(
            "sasa_mark_task_complete",
            R.string.mark_task_complete,
            R.string.mark_task_complete_confirmation,
            id
        )
        fragment.show(activity.supportFragmentManager, "mtc")
    }
}
