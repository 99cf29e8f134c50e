package de.ixsatro.ttf

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Coroutine-launched handlers that apply edited task data, remove a task, change a task's
// progress and duplicate a task.
// Members used here but declared elsewhere in this class:
//   val taskNotificationAdded: MutableLiveData<Long>
//   val zoomToTaskId: MutableLiveData<Long>
//   val newTaskId: MutableLiveData<Long>
//   private fun passProjectToActivity(lp: LoadedProject)
//   fun recalculateProject(recalc: Boolean, updateDB: Boolean)
//   fun addTaskNotification(task: Task, noti: Int)
//   private fun putNotification(task: Task)
//   private fun hasNotification(taskId: Long): Boolean
//   fun deleteNotification(taskId: Long)
//   class LoadedProject
class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {

    companion object {
        const val DEFAULT_CONN_TYPE = 2
    }

    var mProject: Schedule? = null
    /**
     * A single worker thread runs every handler below in order, so two edits never change mProject
     * at the same time. Because this is off the main thread, LiveData is updated with postValue.
     */
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    fun applyTaskData(bundle: Bundle) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { sched ->
                newTaskId.postValue(-1L)
                bundle.getBundle("args")?.let { args ->
                    var isTaskRenamed = false
                    val name = bundle.getString("name", "")
                    val desc = bundle.getString("description", "")
                    val manual = bundle.getBoolean("manual")
                    val milestone = bundle.getBoolean("milestone")
                    val manualStarttime = bundle.getBoolean("manual_start")
                    val duration = bundle.getInt("duration")
                    val startPlanned = bundle.getInt("starttime_planned")
                    val starttimeType = bundle.getInt("starttime_type")
                    // The progress value is kept within -1 to 100.
                    val progress = bundle.getInt("progress").coerceIn(-1..100)
                    val priority = bundle.getInt("priority")
                    val calendarId = bundle.getLong("calendar_id")
                    val notify = bundle.getInt("notify")
                    val uri = bundle.getString("uri", "")
                    // Long.MIN_VALUE selects the project's base calendar
                    val calendar = when {
                        calendarId != Long.MIN_VALUE -> sched.mCalendarCache.getCalendar(calendarId)
                        else -> sched.baseCalendar
                    }
                    // Multiplying as Long avoids Int overflow. For example, duration 10 at
                    // progress 45 gives 450 / 100 = 4, because integer division truncates.
                    val completion = (duration.toLong() * progress / 100).toInt()
                    val progressTime = calendar.correctEnd(startPlanned, completion)
                    // A taskid of -1 means a new task is being created. In that branch, taskId is
                    // reassigned to the new task's id.
                    var taskId = args.getLong("taskid", -1L)
                    val task: Task
                    var updated = false
                    var notificationChanged = false
                    if (taskId != -1L) {
                        task = sched.get(taskId)
                        task.let {
                            // The old values are captured before any setter runs, so the change
                            // checks below compare against the state before the edit.
                            val oldStart = task.plannedStartTime
                            val oldStartType = task.starttimeType
                            val oldDuration = task.duration
                            val oldMilestone = task.isMilestone
                            val oldNotify = task.getNotify()
                            val oldUri = task.getUri()
                            isTaskRenamed = name != task.name
                            updated = isTaskRenamed
                            updated = updated || desc != task.description
                            updated = updated || progress != task.progress
                            // A manual flag equal to isAutomatic means the automatic mode is being
                            // flipped.
                            updated = updated || manual == task.isAutomatic
                            updated = updated || priority != task.priority
                            task.setName(name)
                            task.setDescription(desc)
                            task.priority = priority
                            task.setProgressTime(progressTime)
                            task.progress = progress
                            task.setAutomatic(!manual)
                            if (oldMilestone != milestone) {
                                task.setMilestone(milestone)
                                updated = true
                            }
                            // Start and duration are stored together, and the planned end is start
                            // + duration. For example, start 100 and duration 8 give end 108.
                            if (oldStart != startPlanned || oldDuration != duration) {
                                task.setDuration(duration)
                                task.setPlannedStartTime(startPlanned)
                                task.setPlannedEndTime(startPlanned + duration)
                                // For manual tasks, the calculated start also takes the new
                                // planned start.
                                if (manual) {
                                    task.setCalculatedStartTime(startPlanned)
                                }
                                updated = true
                            }
                            if (oldStartType != starttimeType) {
                                task.setStarttimeType(starttimeType)
                                updated = true
                            }
                            // A URI change counts on its own only when the task already had a URI.
                            if (oldNotify != notify || (oldUri != null && oldUri != uri)) {
                                task.setNotify(notify, uri)
                                updated = true
                                notificationChanged = true
                            }
                            // When the base calendar is chosen (Long.MIN_VALUE), an existing
                            // task's calendar is never reassigned.
                            if (calendarId != Long.MIN_VALUE) {
                                if (calendarId != it.calendarId) {
                                    it.setCalendar(calendar)
                                    updated = true
                                }
                            }

                            // Manual start settings are applied only when the schedule is not
                            // manual.
                            if (!sched.isManual() && task.hasActiveManualStart() != manualStarttime) {
                                if (manualStarttime) {
                                    sched.setTaskHasManualStart(taskId, 0)
                                } else {
                                    sched.removeTaskManualStart(taskId)
                                }
                                updated = true

                            }
                        }
                        if (updated) {
                            sched.updateTask(taskId)
                        }
                    } else {
                        // For a new task, any non-zero notify value counts as a notification
                        // change.
                        notificationChanged = notify != 0
                        val connAfter = args.getLong("conns", -1L)
                        val parentId = args.getLong("parent_id", -1L)
                        val insert = args.getBoolean("insert", false)
                        task = sched.addTask(
                            sched.nextExternalUID, name, desc, duration,
                            notify, uri, startPlanned, startPlanned,
                            starttimeType, progressTime,
                            progress, !manual, milestone, calendar
                        )
                        taskId = task.id
                        zoomToTaskId.postValue(taskId)
                        if (!sched.isManual() && manualStarttime) {
                            sched.setTaskHasManualStart(taskId, 0)
                        }
                        var updateQueued = false
                        if (priority > 0) {
                            task.priority = priority
                            updateQueued = true
                        }
                        // Visible tasks are refreshed before the position lookups below use the
                        // new task.
                        sched.updateVisibleTasks()
                        if (connAfter != -1L) {
                            val conTo = sched.get(connAfter)
                            // If the target is a parent, the new task goes to the end of that
                            // group. Otherwise it goes directly after the target.
                            val conToPosition = when {
                                conTo.isParentTask -> sched.getLastGroupPosition(connAfter)
                                else -> sched.getTaskPosition(conTo) + 1
                            }
                            sched.moveNoCheck(sched.getTaskPosition(task), conToPosition)
                            if (insert) {
                                sched.insertTask(task, conTo)
                            } else {
                                val newDependency = args.getInt(
                                    "connection_type",
                                    DEFAULT_CONN_TYPE
                                )
                                // By default the new task becomes conTo's successor.
                                if (args.getBoolean("connect_as_successor", true)) {
                                    sched.addConnection(conTo, task, newDependency, 0)
                                } else {
                                    sched.addConnection(task, conTo, newDependency, 0)
                                }
                            }
                            // The new task joins the group that conTo belongs to.
                            val parentTaskId = conTo.parentTaskId
                            if (parentTaskId != -1L) {
                                sched.setParentTaskId(taskId, parentTaskId, true)
                            }
                            updateQueued = true
                        } else if (parentId != -1L) {
                            sched.moveNoCheck(
                                sched.getTaskPosition(task),
                                sched.getLastGroupPosition(parentId)
                            )
                            sched.setParentTaskId(taskId, parentId, true)
                            updateQueued = true
                        }
                        if (updateQueued) {
                            sched.updateTask(taskId)
                            sched.updateDBTaskPos()
                        }
                        // A new task always counts as updated and renamed, so the notification
                        // step below considers it.
                        updated = true
                        isTaskRenamed = true
                    }
                    if (sched.isManual() &&
                        (isTaskRenamed && (task.isNotifyStart || task.isNotifyEnd)) || notificationChanged
                    ) {
                        val notificationTime = task.getNotificationTime()
                        // A notification time of -1 means there is no time to schedule.
                        if (notificationTime != -1) {
                            val projectId = sched.id
                            val startedId = DB.get().startedIdForManualSchedule(projectId)
                            DB.get().addOrUpdateNotificationForManualSchedule(
                                projectId,
                                task.id, startedId, task.name, task.getNotify(), task.getUri(), notificationTime
                            )
                            putNotification(task)
                            taskNotificationAdded.postValue(startedId)
                        }
                    }

                    // Assignments are synced to the given list: missing ones are added and
                    // unlisted ones are removed. An empty array therefore removes every
                    // assignment. This happens only when the schedule has resources.
                    bundle.getLongArray("res_id")?.let { ids ->
                        val resIds = ArrayList<Long>()
                        ids.forEach { resIds.add(it) }
                        if (sched.hasResources()) {
                            val resources = sched.getResAssignment(taskId)
                            resources?.forEach {
                                if (!resIds.contains(it.id)) {
                                    sched.removeResAssignment(taskId, it.id)
                                    updated = true
                                }
                            }
                            resIds.forEach { id ->
                                val res = sched.getResource(id)
                                if (resources == null || !resources.contains(res)) {
                                    sched.addResAssignement(taskId, id)
                                    updated = true
                                }
                            }
                        }
                    }

                    // Without changes, the project is still passed back so the activity refreshes.
                    if (updated) {
                        sched.setModifiedNow()
                        recalculateProject(true, true)
                    } else {
                        passProjectToActivity(LoadedProject(sched, true, false))
                    }
                    // This reads the original argument, because taskId was overwritten with the
                    // created task's id.
                    if (args.getLong("taskid", -1L) == -1L) {
                        newTaskId.postValue(taskId)
                    }
                }
            }
        }
    }

    fun removeTask(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                // The task is fetched before removal so that its notify flags can still be read
                // afterwards.
                val task = it.get(taskId)
                it.removeTask(taskId)
                it.setModifiedNow()
                if (hasNotification(taskId) && (task.isNotifyStart || task.isNotifyEnd)) {
                    val projectId = it.id
                    val startedId = DB.get().startedIdForManualSchedule(projectId)
                    deleteNotification(task.id)
                    taskNotificationAdded.postValue(startedId)
                }
                recalculateProject(true, true)
            }
        }
    }

    fun changeTaskProgress(taskId: Long, progress: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                val task = it.get(taskId)
                task?.progress = progress
                it.updateTask(taskId)
                it.setModifiedNow()
                // This recalculation passes false for updateDB, unlike the edit and remove paths.
                recalculateProject(true, false)
            }
        }
    }

    fun duplicateTask(taskId: Long, duplicates: Int, connect: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                val dups = it.duplicate(taskId, duplicates, connect)
                dups?.let {
                    // Duplicates get notifications only in a manual schedule, and only when the
                    // source task notifies at start or end.
                    if (mProject?.isManual == true) {
                        mProject?.get(taskId)?.let {
                            if (it.isNotifyStart || it.isNotifyEnd) {
                                dups.forEach { dup ->
                                    addTaskNotification(dup, dup.getNotify())
                                }
                            }
                        }
                    }
                }
                it.setModifiedNow()
                recalculateProject(true, false)
            }
        }
    }


}
