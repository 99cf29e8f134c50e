/*
 * Records a started schedule in the database and, when the task needs a manual start, stores that
 * schedule's manual-start notifications under the new started id. It then re-sorts with the new
 * running entry marked. The database work runs in the caller's context, and only handleStarted is
 * switched to Dispatchers.Main.
 */
package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class StartScheduleReallyCoroutine(
    private val scheduleId: Long,
    private val time: Long,
    private val endTime: Long?,
    private val isStartTime: Boolean,
    private val overrideName: String?,
    private val appearsInDashboard: Boolean,
    private val viewModel: MainViewModel,
    private val show: Boolean,
    private val handleStarted: (StartScheduleData) -> Unit,
    private val addToCalendar: Boolean
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val db = DB.get()
        val hasTaskManualStart = db.hasTaskManualStart(scheduleId)
        // The flag passed is the inverse of hasTaskManualStart, so a schedule needing a manual
        // start is stored with it false.
        val startedId = db.addStartedSchedule(
            scheduleId,
            time,
            endTime,
            isStartTime,
            !hasTaskManualStart,
            overrideName,
            appearsInDashboard
        )
        // absoluteTime is the chosen time divided by 1000 and truncated to Int, so 90500 becomes
        // 90.
        if (hasTaskManualStart) {
            // Schedule has to be started manually: add its manual start notifications
            val s = db.getStartedSchedule(startedId)
            // Absolute start time in seconds
            s.absoluteTime = ((if (isStartTime) time else db.startTimeFromStartedId(startedId)) / 1000).toInt()
            for (notification in s.manualStartNotifications) {
                db.addNotification(
                    startedId,
                    notification.text,
                    notification.notifications,
                    notification.uri,
                    notification.time
                )
            }
        }
        // The re-sort is requested before the callback, passing the new started id as the running
        // entry to mark.
        viewModel.sortChanged(markRunningId = startedId)
        // show takes precedence: it yields 0 whatever isStartTime is, and otherwise the given time
        // or the stored start time is used.
        val handleTime: Long = when {
            show -> {
                0
            }
            isStartTime -> {
                // The given start time
                time
            }
            else -> {
                // The start time stored for the started schedule
                db.startTimeFromStartedId(startedId)
            }
        }
        // launch returns at once, so invoke can finish before handleStarted runs.
        scope.launch(Dispatchers.Main) {
            handleStarted(
                StartScheduleData(
                    startedId,
                    show,
                    addToCalendar,
                    handleTime
                )
            )
        }
    }
}
