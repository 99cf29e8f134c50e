/*
 * Opens a sort dialog filled in with the active schedule's primary and secondary sort keys and
 * directions, so the user starts from the current ordering.
 */
package de.ixsatro.ttf

import android.os.Bundle
import de.ixsatro.ttf.dialogs.SortScheduleDialog

class SortScheduleAction(private val activity: ShowActiveScheduleActivity) : Function0<Unit> {
    override operator fun invoke() {
        // Nothing is shown while the activity has no schedule.
        activity.mSchedule?.let {
            SortScheduleDialog().apply {
                arguments = Bundle().apply {
                    putInt("sort1", it.sortPrimary)
                    putInt("sort2", it.sortSecondary)
                    putBoolean("sort_asc1", it.isSortPrimaryAscending)
                    putBoolean("sort_asc2", it.isSortSecondaryAscending)
                }
                show(this@SortScheduleAction.activity.supportFragmentManager, fragmentTag)
            }
        }
    }
}
