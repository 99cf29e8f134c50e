package de.ixsatro.ttf

import android.content.ContentValues
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {
    var mProject: Schedule? = null
        private set
    val taskNotificationAdded = MutableLiveData<Long>()
    private val calendarAdded = MutableLiveData<Long>()
    private var mCanSync = false

    // All background work on the schedule runs one job at a time
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    private var mNotiMap: HashMap<Long, Task.Notification> = HashMap()

    /**
     * Writes notification changes to the database by comparing each task's notification with the
     * snapshot from the previous call. The new snapshot is always stored.
     */
    private fun processNotiChanges() {
        val prj = mProject ?: return
        val res = getCurrentNotis()
        // An empty snapshot means there is nothing to compare against, so that call only records
        // the current state.
        val oldNotis = mNotiMap.takeIf { it.isNotEmpty() }
        if (oldNotis != null) {
            val id = prj.id!!
            val startedId = DB.get().startedIdForManualSchedule(id)
            val addedAny = with(DB.get()) {
                var updateForAdded = false
                res.forEach {
                    val t = it.value
                    val old = oldNotis[it.key]
                    // Only notifications that already existed and whose time changed are rewritten
                    if (old != null && old.time != t.time) {
                        addOrUpdateNotificationForManualSchedule(id, it.key, startedId, t.text, t.notifications, t.uri, t.time)
                        updateForAdded = true
                    }
                }
                updateForAdded
            }
            if (addedAny) {
                prj.setModifiedNow()
                taskNotificationAdded.postValue(startedId)
            }
        }
        // Replaced even when nothing was written, so the next call compares against this state.
        mNotiMap = res
    }

    /**
     * Keyed by task id. Tasks without a notification are skipped, and an empty map is returned
     * when no project is loaded.
     */
    private fun getCurrentNotis(): HashMap<Long, Task.Notification> {
        return HashMap<Long, Task.Notification>().apply {
            val prj = mProject
            if (prj != null) {
                for (i in 0..<prj.size()) {
                    val task = prj.getByPosition(i)
                    val noti = task.notification
                    if (noti != null) {
                        put(task.id, noti)
                    }
                }
            }
        }
    }

    fun removeSyncFilename() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.apply {
                filename = null
                val values = ContentValues(1)
                // An explicit null so the column is cleared in the database, not left out of the
                // update.
                values.put("filename", null as String?)
                DB.get().updateSchedule(id!!, values)
                mCanSync = false
            }
        }
    }

    fun createCalendar(type: Int, prjId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            createCalendarSuspend(type, prjId)
        }
    }

    private suspend fun createCalendarSuspend(type: Int, coverId: Long) {
        val reason = CalendarReason.from(type)
        with(DB.get()) {
            val startedId = startedIdForManualSchedule(mProjectId)
            addOrUpdateCalendarForManualSchedule(mProjectId, startedId, coverId, type)
            // Only a calendar created for the base reason also becomes the base calendar.
            if (reason == CalendarReason.BASE) {
                setBaseCalendar(coverId)
            }
            mProject?.setModifiedNow()
            calendarAdded.postValue(startedId)
        }
    }

    fun setBaseCalendar(calendarId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { it.setBaseCalendar(PrjCalendar(calendarId, it.mCalendarCache)) }
        }
    }

    fun addTaskNotification(task: Task, noti: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val startedId = DB.get().startedIdForManualSchedule(prj.id!!)
                DB.get().addOrUpdateNotificationForManualSchedule(prj.id!!, task.id, startedId, task.name, noti, task.uri, task.notificationTime)
                // The database is written before the in-memory task, and observers are notified
                // last.
                putNotification(task)
                updateVisibleTasks(prj)
                prj.setModifiedNow()
                taskNotificationAdded.postValue(startedId)
            }
        }
    }

    fun doesntProjectHaveCalendars() {
        viewModelScope.launch(singleThreadDispatcher) {
            // `use` closes the cursor, and an event is posted only when the project has no
            // calendars.
            DB.get().getCalendarsWORes(mProjectId, false).use {
                if (it.count == 0) {
                    doesntHaveCalendars.postValue(mProjectId)
                }
            }
        }
    }

    fun splitTask(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                it.splitTask(taskId)
                recalculateProject(recalc = true, updateDB = true)
            }
        }
    }

    fun moveProjectInTime(deltaT: Int, keepPlannedStarttimes: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.moveProjectInTime(deltaT, keepPlannedStarttimes)
            mProject?.setModifiedNow()
            recalculateProject(recalc = true, updateDB = true)
        }
    }
}
