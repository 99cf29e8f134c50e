package de.ixsatro.ttf

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.core.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {

    private var mProject: Schedule? = null
    private val newTaskId = MutableLiveData<Long>()
    // runs all schedule changes one after another
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Names and durations are paired by index, so durations must hold at least as many entries as
     * names. An empty list adds no tasks, but the project is still marked modified and
     * recalculated.
     */
    public fun batchAdd(names: ArrayList<String>, durations: ArrayList<Int>, isWorkingTime: Boolean, groupName: String?) {
        // Every change goes through the single-parallelism dispatcher, so schedule mutations never
        // run at the same time.
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                val absoluteTime = prj.absoluteTime
                val newCal = prj.baseCalendar
                var parentTaskId = -1L
                if (groupName != null) {
                    // The optional group task is added first with zero duration, so every new task
                    // below can be attached to it as a child.
                    val t = prj.addTask(-1L, groupName, "", 0, 0, "", absoluteTime, absoluteTime, 0, 0, 0, true, false, newCal)
                    parentTaskId = t.id
                }
                // Only the last added task is zoomed to. -1L means nothing was added, so no zoom
                // is posted.
                var newTaskId = -1L
                for (i in names.indices) {
                    var t = prj.addTask(-1L, names[i], "", durations[i], 0, "", absoluteTime, absoluteTime, 0, 0, 0, true, false, newCal)
                    newTaskId = t.id
                    if (parentTaskId != -1L)
                        prj.setParentTaskId(newTaskId, parentTaskId)
                }
                if (newTaskId != -1L)
                    zoomToTaskId.postValue(newTaskId)
                prj.setModifiedNow()
                recalculateProject(true, false)
            }
        }
    }

    fun resetNewTaskId() {
        // Setting value directly must happen on the main thread. The coroutines here use postValue
        // because they run on the background dispatcher.
        newTaskId.value = -1L
    }

    public fun doGroupAndMove(taskId: Long, move: Boolean, upOrLeft: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                prj.setModifiedNow()
                // Moving only reorders tasks, so the visible list is refreshed without a
                // recalculation. Changing a level recalculates the whole project.
                if (move) {
                    if (upOrLeft) prj.moveUp(taskId)
                    else prj.moveDown(taskId)
                    setHighlightEventState.postValue(taskId)
                    updateVisibleTasks(prj)
                } else {
                    val grpId = prj.changeLevel(taskId, upOrLeft)
                    if (grpId != -1L) {
                        val t = prj.get(grpId)
                        if (t != null)
                            toastTaskName.postValue(t.name)
                    }
                    recalculateProject(true, false)
                }
            }
        }
    }

    public fun ungroup(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                prj.ungroup(taskId)
                prj.setModifiedNow()
                recalculateProject(true, false)
            }
        }
    }

    public fun deleteGroup(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                prj.removeGroup(taskId)
                prj.setModifiedNow()
                recalculateProject(true, false)
            }
        }
    }

    public fun deleteConnection(id: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                prj.removeConnection(id)
                prj.setModifiedNow()
                recalculateProject(true, true)
            }
        }
    }

    public fun setSort(primary: Int, secondary: Int, primaryAscending: Boolean, secondaryAscending: Boolean, showCompletedTasks: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                prj.showCompletedTasks(showCompletedTasks)
                prj.setSort(primary, secondary, primaryAscending, secondaryAscending)
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    public fun clearSort() {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                prj.clearSort()
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    public fun setConnectionSort(predFirst: Boolean, predSort: Int, predAscending: Boolean, succSort: Int, succAscending: Boolean, filterTaskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                prj.setConnectionSort(predFirst, predSort, predAscending, succSort, succAscending)
                prj.setConnectionFilter(filterTaskId)
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    public fun prepareConnectionDelayChange(connectionId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            getMProject()?.let { prj ->
                val con = prj.getConnection(connectionId)
                // The filter is narrowed to the two connected tasks and recalculated before the
                // successor's start time is read, so the posted data reflects current values.
                prj.setFilter(listOf(con.fromTask.id, con.toTask.id))
                prj.calc()
                prj.calcPathInfos()
                prj.calcTaskData()
                connectionDelayPrepared.postValue(ConnectionDelayData(prj, connectionId, con.delay, con.toTask.calculatedStartTime))
            }
        }
    }
}
