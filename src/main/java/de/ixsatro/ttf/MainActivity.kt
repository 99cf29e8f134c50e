package de.ixsatro.ttf

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withStarted
import de.ixsatro.ttf.dialogs.BuyFullVersionDialog
import de.ixsatro.ttf.dialogs.ProjectDialog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class MainActivity : AppCompatActivity() {

    private suspend fun cloudSyncSettings() {
        // withStarted suspends until the activity is at least STARTED, so the dialog transaction
        // never runs after the activity's state has been saved.
        lifecycle.withStarted {
            BuyFullVersionDialog().show(supportFragmentManager, "tag_full_version")
        }
    }

    private suspend fun loadFromIntent(intent: Intent) {
        lifecycle.withStarted {
            mMainViewModel.importFromIntent(intent)
        }
    }

    private suspend fun mainViewChanged() {
        // The loop ends for good once the activity drops below RESUMED, and nothing here restarts
        // it.
        coroutineScope {
            // Refresh the running list once a second while the activity is resumed
            while (this.isActive && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                mRunningAdapter.notifyDataSetChanged()
                delay(1000)
            }
        }
    }

    private suspend fun onClick() {
        lifecycle.withStarted {
            BuyFullVersionDialog().show(supportFragmentManager, "tag_full_version")
        }
    }

    private suspend fun onContextItemSelected(finId: Long) {
        lifecycle.withStarted {
            MainConvertToManualDialog().showConvert(supportFragmentManager, finId)
        }
    }

    private suspend fun onProjectClicked(id: Long, tasks: Int, lastChanged: Long) {
        lifecycle.withStarted {
            val dialog = ProjectDialog()
            dialog.arguments = Bundle(4).apply {
                putLong("_id", id)
                // Type 1 marks the overload that passes a task count; type 0 below passes calendar
                // data instead.
                putInt("type", 1)
                putInt("tasks", tasks)
                putLong("last_changed", lastChanged)
            }
            dialog.show(supportFragmentManager, "project_dialog")
        }
    }

    private suspend fun onProjectClicked(id: Long, lastChanged: Long, calendarEntries: Int) {
        lifecycle.withStarted {
            val dialog = ProjectDialog()
            dialog.arguments = Bundle(4).apply {
                putLong("_id", id)
                putInt("type", 0)
                putLong("last_changed", lastChanged)
                // Only whether calendar entries exist is passed, not how many.
                putBoolean("has_cal_entries", calendarEntries > 0)
            }
            dialog.show(supportFragmentManager, "project_dialog")
        }
    }
}
