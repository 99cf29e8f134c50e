/*
 * Opens ProjectDialog for a running entry in the same way as onProjectClicked, suspending until
 * the activity is at least STARTED.
 */
package de.ixsatro.ttf

import android.os.Bundle
import androidx.lifecycle.withStarted
import de.ixsatro.ttf.dialogs.ProjectDialog

internal suspend fun MainActivity.onRunningClicked(id: Long, lastChanged: Long, calendarEntries: Int) {
    withStarted {
        ProjectDialog().apply {
            arguments = Bundle(4).apply {
                putLong("_id", id)
                putInt("type", 2)
                putLong("last_changed", lastChanged)
                // The count collapses to a flag: 3 gives true and 0 gives false.
                putBoolean("has_cal_entries", calendarEntries > 0)
            }
        }.show(supportFragmentManager, "project_dialog")
    }
}
