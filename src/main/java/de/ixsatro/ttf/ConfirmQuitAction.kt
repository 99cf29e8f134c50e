/*
 * Shows a confirmation dialog for quitting the task with the given id.
 */
package de.ixsatro.ttf

class ConfirmQuitAction(
    private val id: Long,
    private val activity: ShowActiveScheduleActivity,
) : Function0<Unit> {
    override fun invoke() {
        val fragment = ShowActiveScheduleActivity.ConfirmQuitTask()
        // The arguments carry a key string, title and message resources, and the task id.
        fragment.arguments = fragment.createArgs(
            "sasa_confirm_quit_task",
            R.string.quit_task,
            R.string.quit_task_confirmation,
            id
        )
        fragment.show(activity.supportFragmentManager, "cqt")
    }
}
