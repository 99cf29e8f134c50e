package de.ixsatro.ttf

import android.database.Cursor
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.gantt.WBSView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {

    /** The currently opened project */
    var mProject: Schedule? = null
        private set

    // Work launched on this dispatcher runs one coroutine at a time.
    private val singleThreadDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    private var mNotiMap = HashMap<Long, Task.Notification>()

    private fun putNotification(task: Task) {
        // Replaces any notification already stored for this task id.
        mNotiMap.put(task.id, task.notification)
    }

    private fun hasNotification(taskId: Long): Boolean {
        return mNotiMap.containsKey(taskId);
    }

    /**
     * Lays out a task subtree depth-first, one row per task, and returns the next free row. For a
     * parent with two leaf children starting at row 0, the parent takes row 0, the children take
     * rows 1 and 2, and the call returns 3.
     */
    private fun iterateChild(
        prj: Schedule,
        thisTask: Task,
        thisItem: WBSView.WBSViewItem,
        data: ArrayList<WBSView.WBSViewItem>,
        startRow: Int,
        color: Int,
        costFmt: java.text.NumberFormat,
        workFmt: java.text.NumberFormat,
        currentColumn: Int,
        rowListOfItems: ArrayList<ArrayList<WBSView.WBSViewItem>>,
        columnsWithChildren: ArrayList<Int>
    ): Int {
        thisItem.mLastColumn = currentColumn
        // A subtree starts as one column wide, so its first and last column are the same.
        thisItem.mFirstColumn = thisItem.mLastColumn
        // Each column is recorded once, however many subtrees land in it.
        if (!columnsWithChildren.contains(currentColumn)) {
            columnsWithChildren.add(currentColumn)
        }
        var row = startRow
        addItemToRow(row++, thisItem, rowListOfItems)
        data.add(thisItem)
        for (i in 0..<thisTask.childSize) {
            // Every index below childSize is expected to hold a child, because the result is
            // force-unwrapped.
            val currentChild = thisTask.getChild(i)!!
            val pos = prj.getTaskPosition(currentChild)
            val hasChilds = currentChild.childSize > 0
            // Children stay in the parent's column. Passing the returned row on places each
            // sibling below the last row of the previous sibling's subtree.
            row = iterateChild(
                prj,
                currentChild,
                WBSView.WBSViewItem(prj, currentChild, pos, hasChilds, costFmt, workFmt, color),
                data,
                row,
                color,
                costFmt,
                workFmt,
                currentColumn,
                rowListOfItems,
                columnsWithChildren
            )
        }
        return row
    }

    private fun addItemToRow(
        row: Int,
        item: WBSView.WBSViewItem,
        rowListOfItems: ArrayList<ArrayList<WBSView.WBSViewItem>>
    ) {
        // Pads the list with empty rows so that get(row) is valid. With a size of 2 and a row of
        // 4, three lists are added.
        while (rowListOfItems.size <= row.toLong()) {
            rowListOfItems.add(ArrayList<WBSView.WBSViewItem>())
        }
        item.mRow = row
        rowListOfItems.get(row).add(item)
    }

    // ═══════════════════════════════════════════════════════════════════
    // CURSOR HELPERS
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Close a cursor held in a MutableLiveData, if present and not already closed.
     */
    internal fun closeLDCursor(cursorLiveData: MutableLiveData<Cursor>) {
        // A null value and an already closed cursor are skipped. The LiveData still holds the
        // closed cursor afterwards.
        cursorLiveData.value?.let { if (!it.isClosed) it.close() }
    }

    // ═══════════════════════════════════════════════════════════════════
    // CALENDAR LDs
    // ═══════════════════════════════════════════════════════════════════

    val setCalendarFinished = MutableLiveData<Triple<PrjCalendar, Int, Boolean>?>()
    val calendarData = MutableLiveData<List<CalendarData>>()
    val calendarDataWithoutId = MutableLiveData<List<CalendarData>>()
    val newCalendarId = MutableLiveData<Long?>()
    val calendarDeleted = MutableLiveData<Boolean?>()
    val metaCalendars = MutableLiveData<Cursor?>()

    val metaConversionNewId = MutableLiveData<Pair<Long, Boolean>?>()

    // ═══════════════════════════════════════════════════════════════════
    // CALENDAR ACTIONS
    // ═══════════════════════════════════════════════════════════════════

    fun loadCalendarData(projectId: Long, selectCalendarId: Long? = null) {
        viewModelScope.launch(singleThreadDispatcher) {
            loadCalendarDataAction(projectId, this@ScheduleViewModel, calendarData, selectCalendarId)
        }
    }

    fun loadCalendarCursorExcludeId(projectId: Long, excludeId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            loadCalendarCursorExcludeIdAction(projectId, this@ScheduleViewModel, calendarDataWithoutId, excludeId)
        }
    }

    fun setCalendar(calendarId: Long, usedByTasks: Int, setAsBaseCalendar: Boolean = false) {
        viewModelScope.launch(singleThreadDispatcher) {
            try {
                // If building the PrjCalendar throws IllegalArgumentException, nothing is posted,
                // so observers see no result for this call.
                setCalendarFinished.postValue(Triple(PrjCalendar(calendarId, null), usedByTasks, setAsBaseCalendar))
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    fun renameCalendar(calendar: PrjCalendar, newName: String) {
        viewModelScope.launch(singleThreadDispatcher) {
            renameCalendarAction(calendar, newName, this@ScheduleViewModel)
        }
    }

    fun cloneCurrentCalendar(calendarId: Long, projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            cloneCurrentCalendarAction(calendarId, this@ScheduleViewModel, projectId)
        }
    }

    fun createDefaultCalendar(projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            createDefaultCalendarAction(projectId, this@ScheduleViewModel, newCalendarId)
        }
    }

    fun createAlwaysWorkCalendar(projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            createAlwaysWorkCalendarAction(projectId, this@ScheduleViewModel, newCalendarId)
        }
    }

    fun createCalendar(projectId: Long, calendarName: String, metaId: Long = -1L) {
        viewModelScope.launch(singleThreadDispatcher) {
            createCalendarAction(projectId, calendarName, metaId, this@ScheduleViewModel, newCalendarId)
        }
    }

    fun deleteCalendar(calendarId: Long, replacementId: Long, removeUnusedMetaCalendars: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            deleteCalendarAction(calendarId, replacementId, removeUnusedMetaCalendars, this@ScheduleViewModel, calendarDeleted)
        }
    }

    fun loadMetaCalendarCursor(projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            loadMetaCalendarCursorAction(projectId, this@ScheduleViewModel)
        }
    }

    fun convertToMetaCalendar(calendarId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            convertToMetaCalendarAction(calendarId, this@ScheduleViewModel, metaConversionNewId)
        }
    }

    fun detachFromMetaCalendar(calendarId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            detachFromMetaCalendarAction(calendarId, this@ScheduleViewModel)
        }
    }

    /**
     * Marks the connections of the given task and triggers a Gantt update.
     */
    fun markTaskConnections(taskId: Long, outgoing: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                it.setMarkConnections(taskId, outgoing)
                it.calcPathInfos()
            }
            // The update is posted even when no project is open.
            notifyGanttUpdate.postValue(true)
        }
    }

    fun moveTaskToPosition(from: Int, to: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                it.move(from, to)
                it.setModifiedNow()
                recalculateProject(true, true)
            }
        }
    }

    fun changeNotification(notifications: Int, uriString: String?, applyToAll: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            fun updateTaskInfos(prj: Schedule, thisTask: Task): Boolean {
                var rv = false
                // A change is a different notify value, or a URI that differs from uriString,
                // treating null as a value of its own.
                if (thisTask.notify != notifications || (if (thisTask.uri != null) thisTask.uri != uriString else uriString != null)) {
                    thisTask.setNotify(notifications, uriString)
                    rv = true
                    prj.updateTask(thisTask.id)
                }
                // Stored notifications are synced only for manual schedules, and only when this
                // task actually changed.
                if (rv && prj.isManual) {
                    // A notificationTime of -1 means there is no pending time, so any stored
                    // notification is removed instead.
                    if (thisTask.notificationTime != -1)
                        addTaskNotification(thisTask, notifications)
                    else {

                        // This launches on the same one-at-a-time dispatcher, so it runs after the
                        // current coroutine, not inside it.
                        deleteNotification(thisTask.id)
                    }
                }
                return rv
            }
            var thisUpdate = false
            mProject?.let {
                if (!applyToAll)
                    // The task for mTaskId must exist, because a missing task throws here.
                    thisUpdate = updateTaskInfos(it, it.get(mTaskId)!!)
                else
                    for (i in 0..<it.size()) {
                        val thisTask = it.getByPosition(i)!!
                        thisUpdate = updateTaskInfos(it, thisTask) || thisUpdate // update call first so every task is processed
                    }
                // The project is marked modified and recalculated once, after all tasks are
                // processed, and only if at least one task changed.
                if (thisUpdate) {
                    it.setModifiedNow()
                    recalculateProject(true, true)
                }
            }
        }
    }

    public fun deleteNotification(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                mNotiMap.remove(taskId)
                DB.get().deleteNotificationForManualSchedule(prj.id, taskId)
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

}
