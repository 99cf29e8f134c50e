/*
 * Shows TaskEditBarSettingsDialog on the activity's fragment manager, with no arguments and no
 * tag.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.gantt.fragments.TaskEditBarSettingsDialog

private class TaskEditBarSettingsAction(private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        val fragment = TaskEditBarSettingsDialog()
        fragment.show(activity.supportFragmentManager, null)
    }
}
