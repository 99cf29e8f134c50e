package de.ixsatro.ttf

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.gantt.WBSView
import java.util.ArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {

    var mProject: Schedule? = null

    /**
     * Starts from the saved preference and is false when it has never been set.
     */
    private val isTimeEditFragmentWithMinutes =
        MutableLiveData(MyApp.defaultPrefs.getBoolean("task_edit_minutes", false))

    private val isTimeEditFragmentWithSeconds =
        MutableLiveData(MyApp.defaultPrefs.getBoolean("task_edit_seconds", false))

    // runs the schedule modifications one after another
    private val singleThreadDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Does nothing when no resource is selected or no project is loaded.
     */
    fun deleteAvailability(availId: Long) {
        val func = { // Serial Execution
            selectedResource.value?.let {
                mProject?.let { project ->
                    project.deleteResourceAvailability(it.id, availId)
                    project.setModifiedNow()
                    // Runs off the main thread, so only postValue works here. Posting the same
                    // resource again makes observers reload its availabilities.
                    selectedResource.postValue(it)
                }
            }
        }
        // Runs on the one-at-a-time dispatcher, so this never overlaps another schedule change and
        // changes apply in the order they were requested.
        viewModelScope.launch(singleThreadDispatcher) {
            func()
        }
    }

    fun detachResourceFromContact() {
        val func = { // Serial Execution
            selectedResource.value?.let {
                // The database is cleared before the in-memory key, so a failing database call
                // leaves the resource unchanged.
                DB.get().changeResourceLookupKey(it.id, null)
                it.lookupKey = null
                mProject?.setModifiedNow()
                selectResource(it)
            }
        }
        viewModelScope.launch(singleThreadDispatcher) {
            func()
        }
    }

    fun setIsTimeEditFragmentWithMinutes(isIt: Boolean) {
        MyApp.defaultPrefs.edit().putBoolean("task_edit_minutes", isIt).apply()
        // Must be called on the main thread because setting value directly throws elsewhere.
        // apply() saves the preference in the background.
        isTimeEditFragmentWithMinutes.value = isIt
    }

    fun setIsTimeEditFragmentWithSeconds(isIt: Boolean) {
        MyApp.defaultPrefs.edit().putBoolean("task_edit_seconds", isIt).apply()
        isTimeEditFragmentWithSeconds.value = isIt
    }

    data class PPData(
        val prjId: Long,
        val isManual: Boolean,
        val name: String,
        val description: String,
        val curCode: String,
        val curSymbol: String,
        val starttime: Long,
        val isInOverdueList: Boolean
    )

    data class WbsData(
        val data: ArrayList<WBSView.WBSViewItem>,
        val hasResources: Boolean,
        val rowListOfItems: ArrayList<ArrayList<WBSView.WBSViewItem>>,
        val columnsWithChildren: ArrayList<Int>
    )

    data class LoadedProject(
        val project: Schedule,
        val isRecalcOnly: Boolean,
        val isJustCreated: Boolean
    )

    data class CalendarData(val id: Long, val name: String, val usedByTasks: Int)
    data class ConnectionDelayData(val project: Schedule, val connectionId: Long, val delay: Int, val startTime: Int)

    companion object
}
