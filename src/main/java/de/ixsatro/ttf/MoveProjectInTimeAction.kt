/*
 * Shows MoveProjectInTimeDialog on the activity's fragment manager under the tag
 * "move_project_in_time", with no arguments.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.dialogs.MoveProjectInTimeDialog

private class MoveProjectInTimeAction(private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        MoveProjectInTimeDialog().show(
            activity.supportFragmentManager, "move_project_in_time"
        )
    }
}
