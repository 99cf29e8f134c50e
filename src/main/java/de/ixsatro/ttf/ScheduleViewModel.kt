package de.ixsatro.ttf

import android.database.Cursor
import androidx.annotation.WorkerThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.formats.MSPDISupport
import de.ixsatro.ttf.gantt.colors.PaletteAdapter
import de.ixsatro.ttf.gcalendar.DeviceCalendarSyncService
import de.ixsatro.ttf.res.ResourceComparator
import de.ixsatro.ttf.sync.SyncSupport
import java.io.File
import java.io.FileInputStream
import java.text.NumberFormat
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {
    var mProject: Schedule? = null
        private set
    private var mSyncFile: File? = null
    var mCanSync = false
        private set
    private var mOnSaveInstanceStateCalled = false

    var maySyncDeviceCalendar = false

    var mProjectId = -1L
        private set
    var mTaskId = -1L

    private var mNotiMap: HashMap<Long, Task.Notification> = HashMap()

    // Runs all project work one job at a time
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * "== true" turns a missing project or id into false.
     */
    fun isCloudSynced(): Boolean = mProject?.id?.let { SyncSupport.isSynced(it, false) } == true
    private val isGCalendarSynchronized: Boolean
        get() = mProject?.gCalendarStatus == 2 && MyApp.getInstance().isPaid
    val isDbNewer: Boolean
        get() = (mProject?.lastModified ?: 0L) > (mSyncFile?.lastModified() ?: 0L)
    var mMode = -1

    // LOADING STATUS >>
    private val isLoadingProjectInternal = AtomicBoolean(false)

    val isLoadingProject: Boolean
        get() = isLoadingProjectInternal.get()

    override fun onCleared() {
        if(isGCalendarSynchronized && maySyncDeviceCalendar) {
            DeviceCalendarSyncService.requestCancelableSync(mProjectId, false)
        }

        // The ViewModel owns this cursor and closes it once it is no longer used.
        metaCalendars.value?.apply {
            if(!isClosed) close()
        }
        super.onCleared()
    }

    fun createProject(isProject : Boolean){
        // getAndSet makes a second call a no-op while a load is still in progress; the flag is
        // cleared at the end of loadOrCreateProject.
        if(!isLoadingProjectInternal.getAndSet(true))
            viewModelScope.launch(singleThreadDispatcher){
                createProjectTask(isProject, this@ScheduleViewModel)
            }
    }

    fun loadProject(id: Long, isProject : Boolean ){
        // Same guard as createProject, so a load never starts while another is still in progress.
        if(!isLoadingProjectInternal.getAndSet(true))
            viewModelScope.launch(singleThreadDispatcher){
                loadOrCreateProject(id, false)
            }
    }

    val wasChanged: Boolean
        get() {
            val p = mProject
            if (p != null) {
                // The timestamp looked up depends on isManual(): 1 for non-manual projects and 0
                // for manual ones.
                val appTimestamp = SyncSupport.getAppTimestamp(MyApp.getInstance(), p.id, if (!p.isManual()) 1 else 0)
                if (p.lastModified > appTimestamp)
                    return true
            }
            return false
        }

    fun onPause() {
        mOnSaveInstanceStateCalled = true
        // onPause queues a cancelable calendar sync and onResume cancels it, so coming straight
        // back does not trigger it.
        if(isGCalendarSynchronized && maySyncDeviceCalendar) {
            DeviceCalendarSyncService.requestCancelableSync(mProjectId, false)
        }
    }

    fun onResume() {
        mOnSaveInstanceStateCalled = false
        if (isGCalendarSynchronized) {
            DeviceCalendarSyncService.cancelSync()
        }
    }

    // LOADING STATUS <<

    @WorkerThread
    fun loadOrCreateProject(id: Long, isNew: Boolean) {
        val p = DB.get().getSchedule(id)
        this.mProject = p
        mProjectId = id

        if(p != null) {
            p.showCompletedTasks(
                MyApp.getDefaultPrefs().getBoolean(
                    "show_completed_tasks", true))

            var startTime = DB.get().queryScheduleStarttime(id)
            if (startTime != 0L)
                // The stored start time is in milliseconds and absoluteTime is in seconds, so
                // 90_000 becomes 90. A stored 0 means there is no start time, and calc() derives
                // it instead.
                p.absoluteTime = (startTime / 1000).toInt()
            else
                p.calc()

            if(p.size()>0){
                DB.get().ensurefinishTimesInDB(p)
            }

            if (!isNew) {
                p.filename?.takeIf { it.isNotEmpty() }?.let {
                    // Make sure file still exists
                    File(it).takeIf { file -> file.exists() && file.canRead() }
                }?.let { file ->
                    val lastModified = file.lastModified()
                    // Only synchronize when the file is newer than the project
                    if (lastModified > p.lastModified) {
                        // The finally block clears the static MSPDISupport color and reminder
                        // state even when the sync throws, so it never carries over to another
                        // project.
                        try {
                            MSPDISupport.scheduleIdToTaskColorData(p.id)
                            MSPDISupport.synchronizeFile(FileInputStream(file), null, null, p)
                            // Stamping the project with the file's time keeps the check above from
                            // syncing the same file again on the next load.
                            p.setModified(lastModified)
                        } finally {
                            MSPDISupport.setTaskColorData(null)
                            MSPDISupport.clearReminderMap()
                        }
                    }
                }
            }

            // Runs after the optional file sync, so the derived WBS, path and task data reflect
            // the merged tasks.
            p.calcWBS()
            p.calcPathInfos()
            p.calcTaskData()

            // mSyncFile is kept even when the file is missing; mCanSync is false then.
            p.filename?.takeIf { it.isNotEmpty() }?.let {
                File(it).let { file ->
                    mSyncFile = file
                    // Make sure file still exists
                    mCanSync = file.exists() && file.canRead()
                }
            }

            passProjectToActivity(LoadedProject(p, false, isNew))
        }else
            projectIsBroken.postValue(id)

        // Reached for both a loaded and a broken project, so a missing schedule does not block
        // later loads.
        isLoadingProjectInternal.set(false)
    }

    private fun passProjectToActivity(lp: LoadedProject) {
        // pass the schedule to the activity!
        mNotiMap = currentNotis
        // postValue is needed because this runs on the worker dispatcher. If several posts land
        // before the main thread runs, observers get only the last one.
        projectLoaded.postValue(lp)
    }

    fun recalculateProject(recalc: Boolean, updateDB : Boolean) {
        // Shares the single-thread dispatcher with loading, so a recalculation never runs at the
        // same time as a load.
        viewModelScope.launch(singleThreadDispatcher){
            mProject?.let { project ->
                if(recalc) {
                    project.calc()
                    project.calcWBS()
                    project.calcPathInfos()
                    project.calcTaskData()
                    // absoluteTime is converted back to milliseconds for the DB, so 90 is stored
                    // as 90_000.
                    DB.get().changeSchedule(
                        project.id,
                        project.name,
                        project.description,
                        project.absoluteTime * 1000L
                    )
                    project.setModifiedNow()
                }
                if (project.isManual) {
                    processNotiChanges()
                }
                if(updateDB) {
                    project.updateDB()
                }
                passProjectToActivity(LoadedProject(project, true, false))
            }
        }
    }

    // LiveData

    val projectLoaded = MutableLiveData<LoadedProject>()

    val changeBaseCalendar = MutableLiveData<Long>()

    val taskNotificationAdded = MutableLiveData<Long>()

    val doesntHaveCalendars = MutableLiveData<Long>()

    val zoomToTaskId = MutableLiveData<Long>()
    val newTaskId = MutableLiveData<Long>()
    val toastTaskName = MutableLiveData<String>()

    val notifyGanttUpdate = MutableLiveData<Boolean>()

    val setHighlightEventState = MutableLiveData<Long>()

    val connectionDelayPrepared = MutableLiveData<ConnectionDelayData>()
    val connectionDelayChanged = MutableLiveData<ConnectionDelayData>()

    val projectIsBroken = MutableLiveData<Long>()
    val taskConnections = MutableLiveData<ConnectionFragment.ConnectionTaskSource>()

    val sortedFilteredTaskSource = MutableLiveData<ArrayList<Task>>()
    val correctedPlannedStartTime = MutableLiveData<Int>()

    val sortedResourceList = MutableLiveData<List<Resource>>()
    val selectedResource = MutableLiveData<Resource>()
    val selectedResourceCalendar = MutableLiveData<PrjCalendar>()

    val currency = MutableLiveData<Pair<String, String>>()

    val isTimeEditFragmentWithMinutes = MutableLiveData<Boolean>(MyApp.getDefaultPrefs().getBoolean("task_edit_minutes", false));
    val isTimeEditFragmentWithSeconds = MutableLiveData<Boolean>(MyApp.getDefaultPrefs().getBoolean("task_edit_seconds", false));

    val resourceComparator = ResourceComparator()

    val ppData = MutableLiveData<PPData>()
    val palettes = MutableLiveData<PaletteAdapter>()
    val costWorkCalculated = MutableLiveData<Triple<Schedule, NumberFormat, NumberFormat>>()
    val wbsItemList = MutableLiveData<WbsData>()
    val setCalendarFinished = MutableLiveData<Triple<PrjCalendar, Int, Boolean>>()
    val calendarData = MutableLiveData<List<CalendarData>>()
    val calendarDataWithoutId = MutableLiveData<List<CalendarData>>()
    val newCalendarId = MutableLiveData<Long>()
    val calendarDeleted = MutableLiveData<Boolean>()
    val metaCalendars = MutableLiveData<Cursor>()
    val metaConversionNewId = MutableLiveData<Pair<Long, Boolean>>()

    companion object {
        const val CALENDAR_STD = 0
        const val CALENDAR_24_7 = 1

        private const val MSG_SYNC_BIND_ACTIVITY = 1
        private const val MSG_SYNC_BEFORE_DOWNLOAD = 5
        const val MSG_SYNC_PERFORM_DOWNLOAD_TRUE = 6
        private const val MSG_SYNC_ENTRY_ENTRY_PROCESSED = 14
        private const val MSG_SYNC_ENTRY_ENTRY_IS_INVALID = 15
        private const val MSG_SYNC_ENTRY_WRONG_PASSWORD = 16
        private const val MSG_SYNC_CURRENT_PRJ_CHANGED_IN_CLOUD = 20
        private const val MSG_SYNC_PERFORM_DOWNLOAD_SUCCESS = 21
        private const val MSG_SYNC_PERFORM_DOWNLOAD_FAILURE = 22
        private const val MSG_SYNC_REMOVE_FORBIDDEN_ID = 27
        private const val MSG_SYNC_SET_FORBIDDEN_ID = 28
        private const val MSG_SYNC_AUTO_UP_PERFORMED = 29
        private const val MSG_SYNC_AUTO_DOWN_FINISHED = 30
    }
}
