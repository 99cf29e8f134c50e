/*
 * Opens ProjectDialog for a clicked project once the activity is at least STARTED, suspending
 * until then so the fragment transaction is allowed.
 */
package de.ixsatro.ttf

import android.os.Bundle
import androidx.lifecycle.withStarted
import de.ixsatro.ttf.dialogs.ProjectDialog

internal suspend fun MainActivity.onProjectClicked(id: Long, lastChanged: Long, calendarEntries: Int) {
    withStarted {
        ProjectDialog().apply {
            arguments = Bundle(4).apply {
                putLong("_id", id)
                // Type 0 here, whereas onRunningClicked passes 2.
                putInt("type", 0)
                putLong("last_changed", lastChanged)
                putBoolean("has_cal_entries", calendarEntries > 0)
            }
            show(supportFragmentManager, "project_dialog")
        }
    }
}
