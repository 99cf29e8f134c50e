/*
 * Handles a background intent for an overdue task. With a schedule id, it marks the task 100% done
 * and stamps the schedule's last_changed. Otherwise, with a started id, it removes that started
 * schedule's notification and marks it modified. Both paths run in one database transaction, and a
 * broadcast then tells listeners to refresh.
 */
package de.ixsatro.ttf.current

import android.app.IntentService
import android.content.ContentValues
import android.content.Intent

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.ShowActiveScheduleActivity

class OverdueHelpService : IntentService("") {

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val taskid = intent.getLongExtra("taskid", -1)
        // Without a task id nothing is done, not even the broadcast.
        if (taskid == -1L) return
        val startedId = intent.getLongExtra("started_id", -1L)
        val scheduleId = intent.getLongExtra("scheduleid", -1L)
        DB.get().run {
            beginTransaction()
            try {
                if (scheduleId != -1L) {
                    val values = ContentValues(1)
                    values.put("progress", 100)
                    updateTask(taskid, values)
                    // Cleared so the schedule update carries only last_changed and not the task's
                    // progress.
                    values.clear()
                    values.put("last_changed", System.currentTimeMillis())
                    updateSchedule(scheduleId, values)
                } else if (startedId != -1L) {
                getStartedSchedule(startedId)?.let { startedSchedule ->
                    ShowActiveScheduleActivity.staticRemoveNotification(this@OverdueHelpService, startedSchedule,
                            taskid, false, 0)
                    startedSchedule.setModifiedNow()
                }
                }
                // Reached only if nothing above threw; endTransaction in finally then commits, or
                // rolls back if this line was skipped.
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        // Sent whenever a task id was present, even when neither id matched anything.
        sendBroadcast(Intent("de.ixsatro.tt.current.UPDATE"))
    }
}
