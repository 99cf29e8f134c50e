package de.ixsatro.ttf

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.TaskConnectivity
import de.ixsatro.ttf.gantt.GanttView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All work on mProject is queued on one serial dispatcher, so operations run in call order and
 * never overlap; every public call returns before its work is done.
 */
class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {

    var mProject: Schedule? = null
        private set
    // Serial dispatcher for any reads/writes of mProject.
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    fun dontSortTasks() {
        viewModelScope.launch(singleThreadDispatcher) {
            // With no project loaded, this does nothing.
            mProject?.let { prj ->
                prj.clearSort()
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    internal fun updateVisibleTasks(prj: Schedule) {
        // Launched from a serial job, this update runs after the caller's block finishes.
        viewModelScope.launch(singleThreadDispatcher) {
            runVisibleTaskUpdate(prj, this@ScheduleViewModel)
        }
    }

    fun toggleTaskCalculation(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val task = prj[taskId] ?: return@launch
                // Parent tasks are never toggled.
                if (task.isParentTask) return@launch
                var dur = task.duration
                val oldMode = task.isAutomatic
                val taskCalendar = task.calendar
                // Without a valid calendar the stored duration is kept unchanged across the mode
                // switch.
                if (PrjCalendar.isValidCalendar(taskCalendar)) {
                    val taskStart = task.calculatedStartTime
                    val taskEnd = task.calculatedEndTime
                    // Leaving automatic mode keeps the plain span end minus start; entering it
                    // converts the span to calendar working duration, scaled by 60 (for example,
                    // calcDuration 8 gives 480).
                    dur = if (oldMode) taskEnd - taskStart else taskCalendar.calcDuration(taskStart, taskEnd) * 60
                }
                task.isAutomatic = !oldMode
                task.duration = dur
                prj.updateTask(taskId)
                recalculateProject(recalc = true, updateDB = false)
            }
        }
    }

    fun changeTaskName(taskId: Long, newName: String) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val task = prj[taskId] ?: return@launch
                // An unchanged name neither marks the project modified nor refreshes the visible
                // tasks.
                if (task.name != newName) {
                    task.name = newName
                    prj.updateTask(task.id)
                    prj.setModifiedNow()
                    updateVisibleTasks(prj)
                }
            }
        }
    }

    fun toggleGroupCollapsed(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.toggleGroupCollapsed(taskId)
                updateVisibleTasks(prj)
            }
        }
    }

    fun setCollapsedForAllGroups(doCollapse: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.setCollapsedForAllGroups(doCollapse)
                updateVisibleTasks(prj)
            }
        }
    }

    fun duplicateGroup() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.duplicateGroup(mTaskId)
                prj.setModifiedNow()
                recalculateProject(recalc = true, updateDB = false)
            }
        }
    }

    fun recalcTaskConnections(taskId: Long, vv: GanttView.ViewValues, isPreConnect: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.calcPathInfos(prj.mMarkedTaskId, prj.mIsMarkedTaskOutgoing)
                prj.calcTaskData()
                val connectivity = TaskConnectivity(prj[taskId])
                // The snapshot is taken on the serial dispatcher; only the notification runs on
                // the main thread.
                viewModelScope.launch(Dispatchers.Main) {
                    notifyConnectivityRecalculated(vv, connectivity, isPreConnect)
                }
            }
        }
    }

    fun connectTasks(fromTaskId: Long, toTaskId: Long, type: Int, vv: GanttView.ViewValues?) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { pr ->
                val conId = pr.addConnection(pr[fromTaskId], pr[toTaskId], type, 0)
                try {
                    pr.calc()
                } catch (e: Throwable) {// Calculation failed: remove the new connection again
                    // -1 means no connection was added, so there is nothing to roll back.
                    if (-1L != conId) {
                        pr.removeConnection(conId)
                        pr.calc()
                    }
                }
                // The project is marked modified even when the new connection was rolled back.
                pr.setModifiedNow()
                viewModelScope.launch(Dispatchers.Main) {
                    notifyTasksConnected(vv)
                }
            }
        }
    }

    fun disconnectTasks(connectionId: Long, vv: GanttView.ViewValues) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { pr ->
                pr.removeConnection(connectionId)
                pr.calc()
                pr.setModifiedNow()
                viewModelScope.launch(Dispatchers.Main) {
                    notifyTasksDisconnected(vv)
                }
            }
        }
    }
}
