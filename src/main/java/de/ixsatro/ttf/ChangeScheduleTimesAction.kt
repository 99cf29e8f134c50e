/*
 * Opens a dialog for changing the schedule's times, seeded with the active schedule's absolute
 * time, and runs when invoked as a plain function.
 */
package de.ixsatro.ttf

import android.os.Bundle
import de.ixsatro.ttf.dialogs.ChangeScheduleTimesDialog

class ChangeScheduleTimesAction(private val activity: ShowActiveScheduleActivity) :
    Function0<Unit> {
    override operator fun invoke() {
        // Does nothing when the activity has no schedule loaded.
        activity.mSchedule?.let {
            ChangeScheduleTimesDialog().apply {
                arguments = Bundle().apply {
                    putInt("starttime", it.absoluteTime)
                }
                show(this@ChangeScheduleTimesAction.activity.supportFragmentManager, "change_schedule_time")
            }
        }
    }
}
