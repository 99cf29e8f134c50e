/*
 * Holds the open schedule for the screens that share this model and carries out edits to it on one
 * serial background dispatcher. UI calls such as applyTaskData, removeTask or connectTasks launch
 * a coroutine that changes mProject, stamps it modified and then calls recalculateProject or
 * updateVisibleTasks; these queue further coroutines that run afterwards on the same dispatcher
 * and publish results through the MutableLiveData fields with postValue. Loading goes through
 * loadOrCreateProject, which reads the schedule from DB, can merge a newer linked file, computes
 * derived data and posts projectLoaded. mNotiMap keeps a snapshot of task notifications so a later
 * recalculation can tell which notification times moved. onPause, onResume and onCleared decide
 * when a device calendar sync is requested or cancelled.
 */
package de.ixsatro.ttf

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.annotation.WorkerThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.core.TaskConnectivity
import de.ixsatro.ttf.core.TaskData
import de.ixsatro.ttf.formats.MSPDISupport
import de.ixsatro.ttf.gantt.GanttView
import de.ixsatro.ttf.gantt.WBSView
import de.ixsatro.ttf.gantt.colors.Palette
import de.ixsatro.ttf.gantt.colors.PaletteAdapter
import de.ixsatro.ttf.gcalendar.DeviceCalendarSyncService
import de.ixsatro.ttf.res.ResourceComparator
import de.ixsatro.ttf.sync.SyncSupport
import de.ixsatro.ttf.util.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch

/**
 * onPause and onResume below take no LifecycleOwner, so they do not override the
 * DefaultLifecycleObserver callbacks; they run only when a caller invokes them directly, and the
 * observer callbacks keep their default behaviour.
 */
class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {
    /**
     * The schedule that the handlers edit, written from the serial dispatcher by
     * loadOrCreateProject and from the main thread by showRunningSchedule. It is null until a load
     * succeeds, and the handlers that go through mProject?.let do nothing while it is null.
     */
    var mProject: Schedule? = null
        private set
    /**
     * Linked file named by the schedule's filename. isDbNewer compares its modification time with
     * the schedule's.
     */
    private var mSyncFile: File? = null
    /**
     * True when the linked file existed and was readable at the last load. removeSyncFilename sets
     * it back to false.
     */
    var mCanSync = false
        private set
    /**
     * Set to true by onPause and to false by onResume, so it tells whether the screen is between
     * those two calls.
     */
    private var mOnSaveInstanceStateCalled = false

    /**
     * onPause and onCleared request a device calendar sync only when this flag is true and
     * isGCalendarSynchronized also holds.
     */
    var maySyncDeviceCalendar = false

    /**
     * Id given to the last loadOrCreateProject, kept even when that load finds no schedule; it is
     * -1 before any load. The sync requests, doesntProjectHaveCalendars and newResourceFromContact
     * read it instead of mProject.
     */
    var mProjectId = -1L
        private set
    /**
     * Task that changeNotification (without applyToAll) and duplicateGroup act on. Callers set it
     * before invoking them; -1 means none is chosen.
     */
    var mTaskId = -1L

    /**
     * Snapshot mapping task id to notification, refreshed whenever the schedule is handed to
     * observers. processNotiChanges compares a fresh snapshot with it, and removeTask consults it
     * before deleting stored notifications.
     */
    private var mNotiMap: HashMap<Long, Task.Notification> = HashMap()

    /**
     * A single worker thread runs every handler below in order, so two edits never change mProject
     * at the same time. Because this is off the main thread, LiveData is updated with postValue.
     */
    // Runs all project work one job at a time
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Comparing with true turns a missing schedule or a null id into false instead of null.
     */
    fun isCloudSynced(): Boolean = mProject?.id?.let { SyncSupport.isSynced(it, false) } == true
    /**
     * True only when gCalendarStatus equals 2 and the app is paid; a missing schedule gives false.
     */
    private val isGCalendarSynchronized: Boolean
        get() = mProject?.gCalendarStatus == 2 && MyApp.getInstance().isPaid
    /**
     * A missing schedule or file counts as 0 on its side. For example, a schedule stamped 5000
     * with no linked file reports true, and no schedule reports false.
     */
    val isDbNewer: Boolean
        get() = (mProject?.lastModified ?: 0L) > (mSyncFile?.lastModified() ?: 0L)
    var mMode = -1

    // LOADING STATUS >>
    private val isLoadingProjectInternal = AtomicBoolean(false)

    /**
     * Read-only view of the guard that createProject and loadProject set with getAndSet.
     * loadOrCreateProject clears it at the end, and while it is set, further load requests are
     * dropped rather than queued.
     */
    val isLoadingProject: Boolean
        get() = isLoadingProjectInternal.get()

    /**
     * Before the model goes away, requests a cancelable sync for the last loaded id when calendar
     * sync is active and allowed. It also closes the meta-calendar cursor held in LiveData, which
     * is still open at this point.
     */
    override fun onCleared() {
        if(isGCalendarSynchronized && maySyncDeviceCalendar) {
            DeviceCalendarSyncService.requestCancelableSync(mProjectId, false)
        }

        metaCalendars.value?.apply {
            if(!isClosed) close()
        }
        super.onCleared()
    }

    /**
     * getAndSet(true) returns the previous value, so only a call made while no load is running
     * launches work. A second call during a load is ignored, and the launched work must clear the
     * flag, as loadOrCreateProject does at its end.
     */
    fun createProject(isProject : Boolean){
        if(!isLoadingProjectInternal.getAndSet(true))
            viewModelScope.launch(singleThreadDispatcher){
                createProjectCoroutine(isProject)
            }
    }

    /**
     * Uses the same guard as createProject. It runs loadOrCreateProject with isNew false, so the
     * step that merges a newer linked file takes place.
     */
    fun loadProject(id: Long, isProject : Boolean ){
        if(!isLoadingProjectInternal.getAndSet(true))
            viewModelScope.launch(singleThreadDispatcher){
                loadOrCreateProject(id, false)
            }
    }

    /**
     * True when the schedule's last-modified stamp is later than the app timestamp SyncSupport
     * keeps for it. The third argument is 1 for schedules that are not manual and 0 for manual
     * ones; with no schedule the result is false.
     */
    val wasChanged: Boolean
        get() {
            val p = mProject
            if (p != null) {
                val appTimestamp = SyncSupport.getAppTimestamp(MyApp.getInstance(), p.id, if (!p.isManual()) 1 else 0)
                if (p.lastModified > appTimestamp)
                    return true
            }
            return false
        }

    /**
     * Marks the screen as paused and, when calendar sync is active and maySyncDeviceCalendar
     * allows it, requests a cancelable sync for mProjectId. onResume calls it off again.
     */
    fun onPause() {
        mOnSaveInstanceStateCalled = true
        if(isGCalendarSynchronized && maySyncDeviceCalendar) {
            DeviceCalendarSyncService.requestCancelableSync(mProjectId, false)
        }
    }

    /**
     * Cancels pending device calendar sync whenever calendar sync is active. This does not check
     * maySyncDeviceCalendar, so a sync requested from onPause is called off once the screen comes
     * back.
     */
    fun onResume() {
        mOnSaveInstanceStateCalled = false
        if (isGCalendarSynchronized) {
            DeviceCalendarSyncService.cancelSync()
        }
    }

    // LOADING STATUS <<

    @WorkerThread
    fun loadOrCreateProject(id: Long, isNew: Boolean) {
        // Must run off the main thread, because it does blocking DB and file work; the load
        // handlers run it on the serial dispatcher. A null schedule from DB is reported through
        // projectIsBroken instead of projectLoaded, and the loading flag is cleared in both cases.
        val p = DB.get().getSchedule(id)
        this.mProject = p
        // mProjectId is set even when the lookup fails, so sync requests and calendar checks still
        // refer to the requested id.
        mProjectId = id

        if(p != null) {
            // Applies the show_completed_tasks preference (default true) before any derived data
            // is computed from the task list.
            p.showCompletedTasks(
                MyApp.getDefaultPrefs().getBoolean(
                    "show_completed_tasks", true))

            // The DB keeps the start in milliseconds while the schedule uses seconds; 90000 ms,
            // for example, becomes 90, and integer division drops any remainder. A stored 0 leaves
            // absoluteTime untouched and runs calc() instead.
            var startTime = DB.get().queryScheduleStarttime(id)
            if (startTime != 0L)
                p.absoluteTime = (startTime / 1000).toInt()
            else
                p.calc()

            // Skipped for an empty schedule, since there are no finish times to write.
            if(p.size()>0){
                DB.get().ensurefinishTimesInDB(p)
            }

            // The file merge runs only when an existing schedule is reopened. A blank filename, or
            // a file that is gone or unreadable, skips it.
            if (!isNew) {
                p.filename?.takeIf { it.isNotEmpty() }?.let {
                    // Make sure file still exists
                    File(it).takeIf { file -> file.exists() && file.canRead() }
                }?.let { file ->
                    val lastModified = file.lastModified()
                    // Only synchronize when the file is newer than the project
                    if (lastModified > p.lastModified) {
                        // scheduleIdToTaskColorData loads MSPDISupport's static color data for
                        // this schedule before synchronizeFile reads it. The finally block resets
                        // that data and the reminder map even when the merge throws, so nothing
                        // carries over to the next import. After a successful merge the schedule
                        // takes the file's timestamp, so the same file is no longer newer on the
                        // next load and is not merged again.
                        try {
                            MSPDISupport.scheduleIdToTaskColorData(p.id)
                            MSPDISupport.synchronizeFile(FileInputStream(file), null, null, p)
                            p.setModified(lastModified)
                        } finally {
                            MSPDISupport.setTaskColorData(null)
                            MSPDISupport.clearReminderMap()
                        }
                    }
                }
            }

            // Computed after the possible merge, so the WBS, path infos and task data include any
            // tasks the file changed.
            p.calcWBS()
            p.calcPathInfos()
            p.calcTaskData()

            // mSyncFile and mCanSync are assigned only when a filename exists; with no filename
            // they keep whatever an earlier load left in them.
            p.filename?.takeIf { it.isNotEmpty() }?.let {
                File(it).let { file ->
                    mSyncFile = file
                    // Make sure file still exists
                    mCanSync = file.exists() && file.canRead()
                }
            }

            // isRecalcOnly is false to mark a full load, and isJustCreated passes isNew through.
            passProjectToActivity(LoadedProject(p, false, isNew))
        }else
            projectIsBroken.postValue(id)

        isLoadingProjectInternal.set(false)
    }

    /** Hands the schedule that ShowActiveScheduleActivity runs to SearchTaskFragment. */
    fun showRunningSchedule(schedule: Schedule) {
        // Sets value directly rather than posting it, so it must be called on the main thread.
        // Unlike passProjectToActivity, it does not refresh the notification snapshot.
        mProject = schedule
        projectLoaded.value = LoadedProject(schedule, false, false)
    }

    /**
     * Takes a new notification snapshot before publishing, so the next processNotiChanges compares
     * against exactly what observers were just given. Uses postValue, so it can be called from the
     * worker thread.
     */
    private fun passProjectToActivity(lp: LoadedProject) {
        // pass the schedule to the activity!
        mNotiMap = getCurrentNotis()
        projectLoaded.postValue(lp)
    }

    /**
     * Queues a new coroutine on the serial dispatcher, so when a handler calls it, it runs after
     * that handler has returned. With recalc the order is calc, WBS, path infos, task data, then
     * the schedule header is saved with the start converted back to milliseconds (90 s becomes
     * 90000) and the schedule is stamped modified. updateDB also persists the tasks, and observers
     * then receive a recalc-only LoadedProject.
     */
    fun recalculateProject(recalc: Boolean, updateDB : Boolean) {
        viewModelScope.launch(singleThreadDispatcher){
            mProject?.let { project ->
                if(recalc) {
                    project.calc()
                    project.calcWBS()
                    project.calcPathInfos()
                    project.calcTaskData()
                    DB.get().changeSchedule(
                        project.id,
                        project.name,
                        project.description,
                        project.absoluteTime * 1000L
                    )
                    project.setModifiedNow()
                }
                // Must come before passProjectToActivity, which replaces the snapshot that
                // processNotiChanges needs for its comparison.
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

    /**
     * Carries the id from startedIdForManualSchedule each time a manual schedule's stored
     * notifications are added, rewritten or deleted by these handlers.
     */
    val taskNotificationAdded = MutableLiveData<Long>()

    /**
     * Posted with mProjectId when getCalendarsWORes returns no rows for the project.
     */
    val doesntHaveCalendars = MutableLiveData<Long>()

    /**
     * Latest task added by applyTaskData or batchAdd, for the view to bring into sight.
     */
    val zoomToTaskId = MutableLiveData<Long>()
    /**
     * applyTaskData first posts -1 and then the new id, but only when it created a task.
     * resetNewTaskId sets -1 from the main thread.
     */
    val newTaskId = MutableLiveData<Long>()
    /**
     * Name of the group task that doGroupAndMove reports after a level change.
     */
    val toastTaskName = MutableLiveData<String>()

    val notifyGanttUpdate = MutableLiveData<Boolean>()

    /**
     * Id of the task that doGroupAndMove has just moved up or down.
     */
    val setHighlightEventState = MutableLiveData<Long>()

    val connectionDelayPrepared = MutableLiveData<ConnectionDelayData>()
    val connectionDelayChanged = MutableLiveData<ConnectionDelayData>()

    /**
     * Id of a schedule that loadOrCreateProject could not read from DB.
     */
    val projectIsBroken = MutableLiveData<Long>()
    val taskConnections = MutableLiveData<ConnectionFragment.ConnectionTaskSource>()

    /**
     * Result of getSortedAndFilteredTaskSource: exact-case matches first, then case-insensitive
     * ones.
     */
    val sortedFilteredTaskSource = MutableLiveData<ArrayList<Task>>()
    val correctedPlannedStartTime = MutableLiveData<Int>()

    val sortedResourceList = MutableLiveData<List<Resource>>()
    val selectedResource = MutableLiveData<Resource?>()
    val selectedResourceCalendar = MutableLiveData<PrjCalendar?>()

    /**
     * Currency code and symbol of the schedule, in that order, as loadResources reads them from
     * DB.
     */
    val currency = MutableLiveData<Pair<String, String>>()

    /**
     * The initial values come from preferences. The setters write the preference and then the
     * value, so both stay in step.
     */
    val isTimeEditFragmentWithMinutes = MutableLiveData<Boolean>(MyApp.getDefaultPrefs().getBoolean("task_edit_minutes", false));
    val isTimeEditFragmentWithSeconds = MutableLiveData<Boolean>(MyApp.getDefaultPrefs().getBoolean("task_edit_seconds", false));

    /**
     * loadResources calls update() on it before each sort, so its settings are re-read every time.
     */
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
    /**
     * Holds an open Cursor. onCleared closes it; closeLDCursor closes it but leaves it stored as
     * the value.
     */
    val metaCalendars = MutableLiveData<Cursor>()
    val metaConversionNewId = MutableLiveData<Pair<Long, Boolean>>()


    /**
     * Compares each current notification with the snapshot by task id and rewrites in DB only
     * those that existed before and whose time moved; notifications new to the snapshot are not
     * written here. An empty snapshot skips the comparison but is still replaced. Example:
     * snapshot {7: time 100} and current {7: time 160, 9: time 50} rewrite task 7 only, stamp the
     * schedule modified and post the started id.
     */
    private fun processNotiChanges() {
        val prj = mProject ?: return
        val res = getCurrentNotis()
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
        mNotiMap = res
    }

    /**
     * Walks the tasks by position and keeps only those with a notification; a missing schedule
     * gives an empty map. Each call builds a new map, so replacing mNotiMap with it does not alter
     * the previous snapshot object.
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

    /**
     * Clears the link both in memory and in the DB's filename column, so the next load skips the
     * file merge. mCanSync drops at once, while mSyncFile keeps the old file.
     */
    fun removeSyncFilename() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.apply {
                filename = null
                val values = ContentValues(1)
                values.put("filename", null as String?)
                DB.get().updateSchedule(id!!, values)
                mCanSync = false
            }
        }
    }

    /**
     * Passes type and project id on to createCalendarOfType on the serial dispatcher.
     */
    fun createCalendar(type: Int, prjId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            createCalendarOfType(type, prjId)
        }
    }

    /**
     * Wraps the id in a PrjCalendar that shares the schedule's calendar cache. No recalculation is
     * queued here.
     */
    fun setBaseCalendar(calendarId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { it.setBaseCalendar(PrjCalendar(calendarId, it.mCalendarCache)) }
        }
    }

    /**
     * Stores the task's notification for the manual schedule in DB under the current started id,
     * with noti as the flags and text, URI and time taken from the task. It then records the task
     * in the snapshot, so processNotiChanges does not count it as moved, and queues a refresh of
     * the visible tasks.
     */
    fun addTaskNotification(task: Task, noti: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val startedId = DB.get().startedIdForManualSchedule(prj.id!!)
                DB.get().addOrUpdateNotificationForManualSchedule(prj.id!!, task.id, startedId, task.name, noti, task.uri, task.notificationTime)
                putNotification(task)
                updateVisibleTasks(prj)
                prj.setModifiedNow()
                taskNotificationAdded.postValue(startedId)
            }
        }
    }

    /**
     * Works from mProjectId rather than mProject, so it also runs after a failed load; use closes
     * the cursor when the block ends.
     */
    fun doesntProjectHaveCalendars() {
        viewModelScope.launch(singleThreadDispatcher) {
            DB.get().getCalendarsWORes(mProjectId, false).use {
                if (it.count == 0) {
                    doesntHaveCalendars.postValue(mProjectId)
                }
            }
        }
    }

    /**
     * The recalculation with DB update is queued behind the split and runs once this coroutine
     * finishes.
     */
    fun splitTask(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                it.splitTask(taskId)
                recalculateProject(recalc = true, updateDB = true)
            }
        }
    }

    /**
     * deltaT and keepPlannedStarttimes are passed straight to the schedule. The queued
     * recalculation stamps the schedule modified again once it runs.
     */
    fun moveProjectInTime(deltaT: Int, keepPlannedStarttimes: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.moveProjectInTime(deltaT, keepPlannedStarttimes)
            mProject?.setModifiedNow()
            recalculateProject(recalc = true, updateDB = true)
        }
    }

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

    fun applyTaskData(bundle: Bundle) {
        // Reads the edit dialog's result: field values sit at the top level of bundle, while the
        // nested args bundle gives the context (taskid, conns, parent_id, insert, connection
        // settings). Without args nothing happens. A taskid of -1 creates a new task; any other id
        // edits that task.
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
                    // Clamped to -1..100, so 150 becomes 100 and -5 becomes -1.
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
                    // Computed in Long before narrowing, so duration times progress cannot
                    // overflow Int. For example, duration 3600 at 50 percent gives 1800.
                    // correctEnd then turns startPlanned and that completion into the progress
                    // time on the chosen calendar.
                    val completion = (duration.toLong() * progress / 100).toInt()
                    val progressTime = calendar.correctEnd(startPlanned, completion)
                    var taskId = args.getLong("taskid", -1L)
                    val task: Task
                    var updated = false
                    var notificationChanged = false
                    // The old values are captured before any setter runs, so each change can be
                    // detected. The updated flag decides whether updateTask and a full
                    // recalculation follow.
                    if (taskId != -1L) {
                        task = sched.get(taskId)
                        task.let {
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
                            // manual equal to isAutomatic means the mode is flipping; for example,
                            // manual true on a task that is still automatic.
                            updated = updated || manual == task.isAutomatic
                            updated = updated || priority != task.priority
                            // Name, description, priority, progress time, progress and mode are
                            // written whether or not they changed; only the comparisons decide
                            // whether anything counts as updated.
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
                            // A start or duration change rewrites planned start and end together,
                            // with end equal to start plus duration; start 1000 with duration 3600
                            // gives end 4600. Manual tasks also get the start as their calculated
                            // start.
                            if (oldStart != startPlanned || oldDuration != duration) {
                                task.setDuration(duration)
                                task.setPlannedStartTime(startPlanned)
                                task.setPlannedEndTime(startPlanned + duration)
                                if (manual) {
                                    task.setCalculatedStartTime(startPlanned)
                                }
                                updated = true
                            }
                            if (oldStartType != starttimeType) {
                                task.setStarttimeType(starttimeType)
                                updated = true
                            }
                            // A notify flag change always counts. A URI change counts only when
                            // the task already had a URI, so giving a URI to a task without one
                            // does not mark a change on its own.
                            if (oldNotify != notify || (oldUri != null && oldUri != uri)) {
                                task.setNotify(notify, uri)
                                updated = true
                                notificationChanged = true
                            }
                            // For an existing task, Long.MIN_VALUE keeps its current calendar
                            // rather than putting the base calendar on it.
                            if (calendarId != Long.MIN_VALUE) {
                                if (calendarId != it.calendarId) {
                                    it.setCalendar(calendar)
                                    updated = true
                                }
                            }

                            // Manual start flags are toggled only on schedules that are not
                            // manual, and only when the requested state differs from the task's
                            // active state.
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
                        // A new task counts as a notification change whenever any notify flag is
                        // set, so the manual-schedule block below stores its notification.
                        notificationChanged = notify != 0
                        val connAfter = args.getLong("conns", -1L)
                        val parentId = args.getLong("parent_id", -1L)
                        val insert = args.getBoolean("insert", false)
                        // The task receives startPlanned as both planned and calculated start and
                        // is moved into place afterwards.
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
                        // Records whether the task row and the stored positions need rewriting
                        // after the placement steps below.
                        var updateQueued = false
                        if (priority > 0) {
                            task.priority = priority
                            updateQueued = true
                        }
                        // Refreshes the visible tasks before the position lookups below.
                        sched.updateVisibleTasks()
                        if (connAfter != -1L) {
                            val conTo = sched.get(connAfter)
                            // Target position: after the last task of the group when conTo is a
                            // parent, otherwise right after conTo. For example, a childless conTo
                            // at position 4 puts the new task at 5.
                            val conToPosition = when {
                                conTo.isParentTask -> sched.getLastGroupPosition(connAfter)
                                else -> sched.getTaskPosition(conTo) + 1
                            }
                            sched.moveNoCheck(sched.getTaskPosition(task), conToPosition)
                            // With insert, Schedule.insertTask places the task relative to conTo.
                            // Otherwise a connection of connection_type (default
                            // DEFAULT_CONN_TYPE) is added, running from conTo to the new task when
                            // connect_as_successor is true or missing, and the other way when it
                            // is false.
                            if (insert) {
                                sched.insertTask(task, conTo)
                            } else {
                                val newDependency = args.getInt(
                                    "connection_type",
                                    DEFAULT_CONN_TYPE
                                )
                                if (args.getBoolean("connect_as_successor", true)) {
                                    sched.addConnection(conTo, task, newDependency, 0)
                                } else {
                                    sched.addConnection(task, conTo, newDependency, 0)
                                }
                            }
                            // The new task joins conTo's group, so it stays among the siblings it
                            // was placed next to.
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
                        // A new task always leads to recalculation. isTaskRenamed is set so that
                        // its start or end notification is stored below.
                        updated = true
                        isTaskRenamed = true
                    }
                    // Only manual schedules store notifications here. A rename matters when the
                    // task notifies on start or end, because the stored text is the task name. A
                    // notificationTime of -1 skips storing.
                    if (sched.isManual() &&
                        (isTaskRenamed && (task.isNotifyStart || task.isNotifyEnd) || notificationChanged)
                    ) {
                        val notificationTime = task.getNotificationTime()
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

                    // res_id lists the wanted resource ids. Assignments missing from it are
                    // removed and new ones added, but only when the schedule has resources, and a
                    // missing array leaves assignments alone. Example: current {1, 2} and wanted
                    // [2, 3] remove 1 and add 3.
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

                    // Recalculation is queued only after a real change; otherwise the unchanged
                    // schedule is still republished as recalc-only.
                    if (updated) {
                        sched.setModifiedNow()
                        recalculateProject(true, true)
                    } else {
                        passProjectToActivity(LoadedProject(sched, true, false))
                    }
                    // Checks the original args value, because taskId was overwritten with the new
                    // task's id in the create branch.
                    if (args.getLong("taskid", -1L) == -1L) {
                        newTaskId.postValue(taskId)
                    }
                }
            }
        }
    }

    /**
     * The task is fetched before removal so its notify flags can still be read. Its stored
     * notification is deleted only if the snapshot holds an entry for it and it notified on start
     * or end. deleteNotification queues its own coroutine, which runs after this one.
     */
    fun removeTask(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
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

    /**
     * Only progress is set; progress time is not recomputed here, unlike in applyTaskData. The
     * recalculation does not persist tasks to DB.
     */
    fun changeTaskProgress(taskId: Long, progress: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                val task = it.get(taskId)
                task?.progress = progress
                it.updateTask(taskId)
                it.setModifiedNow()
                recalculateProject(true, false)
            }
        }
    }

    /**
     * For a manual schedule whose source task notifies on start or end, each copy gets its own
     * stored notification through addTaskNotification, using the copy's notify flags. Those calls
     * queue coroutines that run after this handler.
     */
    fun duplicateTask(taskId: Long, duplicates: Int, connect: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                val dups = it.duplicate(taskId, duplicates, connect)
                dups?.let {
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

    /**
     * Adds one task per name with the matching duration, each starting at the schedule's start on
     * the base calendar with external uid -1; durations needs at least as many entries as names.
     * With groupName, a zero-duration group task is added first and each new task becomes its
     * child. The zoom targets the last task added, and with no names nothing is posted.
     */
    public fun batchAdd(names: ArrayList<String>, durations: ArrayList<Int>, isWorkingTime: Boolean, groupName: String?) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val absoluteTime = prj.absoluteTime
                val newCal = prj.baseCalendar
                var parentTaskId = -1L
                if (groupName != null) {
                    val t = prj.addTask(-1L, groupName, "", 0, 0, "", absoluteTime, absoluteTime, 0, 0, 0, true, false, newCal)
                    parentTaskId = t.id
                }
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

    /**
     * Sets value directly, so it must be called on the main thread.
     */
    fun resetNewTaskId() {
        newTaskId.value = -1L
    }

    /**
     * With move, upOrLeft chooses up over down; only the visible tasks are refreshed and the moved
     * task is highlighted. Without move, upOrLeft goes to changeLevel; a returned group id other
     * than -1 has that group's name posted as a toast, and the schedule is recalculated.
     */
    public fun doGroupAndMove(taskId: Long, move: Boolean, upOrLeft: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.setModifiedNow()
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

    /**
     * Recalculates afterwards without persisting tasks to DB.
     */
    public fun ungroup(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.ungroup(taskId)
                prj.setModifiedNow()
                recalculateProject(true, false)
            }
        }
    }

    /**
     * Removes the group through the schedule, then recalculates without persisting tasks to DB.
     */
    public fun deleteGroup(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.removeGroup(taskId)
                prj.setModifiedNow()
                recalculateProject(true, false)
            }
        }
    }

    /**
     * Unlike ungroup and deleteGroup, it persists the tasks as well, because its recalculation
     * runs with updateDB true.
     */
    public fun deleteConnection(id: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.removeConnection(id)
                prj.setModifiedNow()
                recalculateProject(true, true)
            }
        }
    }

    /**
     * Sorting changes only the display order, so it refreshes the visible tasks without
     * recalculating, yet still stamps the schedule modified.
     */
    public fun setSort(primary: Int, secondary: Int, primaryAscending: Boolean, secondaryAscending: Boolean, showCompletedTasks: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.showCompletedTasks(showCompletedTasks)
                prj.setSort(primary, secondary, primaryAscending, secondaryAscending)
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    /**
     * Same steps as dontSortTasks.
     */
    public fun clearSort() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.clearSort()
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    /**
     * Applies the predecessor and successor order and the task filter together, then refreshes
     * without recalculating.
     */
    public fun setConnectionSort(predFirst: Boolean, predSort: Int, predAscending: Boolean, succSort: Int, succAscending: Boolean, filterTaskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.setConnectionSort(predFirst, predSort, predAscending, succSort, succAscending)
                prj.setConnectionFilter(filterTaskId)
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    /**
     * Filters the schedule to the connection's two tasks and recalculates, so the dialog gets the
     * current delay and the successor's calculated start. This method does not clear the filter
     * again.
     */
    public fun prepareConnectionDelayChange(connectionId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val con = prj.getConnection(connectionId)
                prj.setFilter(listOf(con.fromTask.id, con.toTask.id))
                prj.calc()
                prj.calcPathInfos()
                prj.calcTaskData()
                connectionDelayPrepared.postValue(ConnectionDelayData(prj, connectionId, con.delay, con.toTask.calculatedStartTime))
            }
        }
    }

    /**
     * Takes the schedule as an argument instead of reading mProject, so it acts on the instance
     * the delay dialog was given.
     */
    fun changeConnectionDelay(project: Schedule, connectionId: Long, delay: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            changeConnectionDelayTask(project, connectionId, delay)
        }
    }

    fun finishConnectionDelayChange(project: Schedule, connectionId: Long, delay: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            finishConnectionDelayChangeCoroutine(project, connectionId, delay)
        }
    }

    /**
     * Delegates to the three-argument loadProjectPropertyData, which takes isManual before the
     * project id.
     */
    fun loadProjectPropertyData(prjId: Long, isManual: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            loadProjectPropertyData(isManual, prjId, this@ScheduleViewModel)
        }
    }

    fun loadPaletteAdapter() {
        viewModelScope.launch(singleThreadDispatcher) { palettes.postValue(PaletteAdapter()) }
    }

    /**
     * Compares each field with the stored one and writes only what changed; starttime arrives in
     * milliseconds and becomes seconds, so 90000 becomes 90, and clearDate stores 0. Currency is
     * written when the code differs, and the overdue-list flag is always written. A paletteId of
     * -1 leaves the palette alone, while a palette that is missing or has no sets registers
     * palette 1 instead. Recalculation runs only after a header change or clearDate.
     */
    fun persistProjectPropertyData(
            name: String,
            description: String,
            currencyCode: String,
            currencySymbol: String,
            starttime: Long,
            clearDate: Boolean,
            isInOverdueList: Boolean,
            paletteId: Long
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            val prj = mProject
            if (prj != null) {
                val oName = prj.name
                val oDescription = prj.description
                val db = DB.get()
                val currencyData: Array<String> = db.getCurrencyCodeAndSymbol(prj.id)
                var isModified = name != oName || description != oDescription
                val oStarttime = prj.absoluteTime
                val newTime = if (clearDate) 0 else (starttime / 1000).toInt()
                if (oStarttime != newTime) {
                    prj.absoluteTime = newTime
                    isModified = true
                }
                if (name != oName) {
                    prj.name = name
                    isModified = true
                }
                if (description != oDescription) {
                    prj.description = description
                    isModified = true
                }
                if (currencyCode != currencyData[0]) {
                    db.updateCurrencyCodeAndSymbol(prj.id, currencyCode, currencySymbol)
                    isModified = true
                }
                if (isModified || clearDate) {
                    db.changeSchedule(prj.id, name, description, if (clearDate) 0L else starttime)
                    prj.setModifiedNow()
                }
                db.updateIsInOverdueList(prj.id, isInOverdueList)
                if (paletteId != -1L) {
                    val palette: Palette? = Palette.get(paletteId, db)
                    val theProjectPaletteId = if (palette == null || palette.sets <= 0) 1L else paletteId
                    Palette.registerPalette(prj.id, Palette.get(theProjectPaletteId))
                    val cv = ContentValues(1)
                    cv.put("palette_id", paletteId)
                    db.updateSchedule(prj.id, cv)
                }
                if (isModified || clearDate) {
                    recalculateProject(true, true)
                }
            }
        }
    }

    /**
     * Computes resource costs, then posts the schedule with a currency format built from the
     * stored symbol (index 1) and the work format.
     */
    fun calcResCostWork() {
        viewModelScope.launch(singleThreadDispatcher) {
            val mProject = mProject
            if (mProject != null) {
                mProject.calcResCosts()
                val currencyData = DB.get().getCurrencyCodeAndSymbol(mProject.id)
                costWorkCalculated.postValue(
                    Triple(
                        mProject,
                        Utils.getCurrencyFormat(currencyData[1]),
                        Utils.getWorkFormat(),
                    ),
                )
            }
        }
    }

    /**
     * Captures mProject on the calling thread, so the coroutine works on that schedule even if
     * another one is loaded before it runs.
     */
    fun updateTaskVisibility(isOnlyParentTasks: Boolean) {
        val mProject = mProject
        if (mProject != null) {
            viewModelScope.launch(singleThreadDispatcher) { updateTaskVisibility(mProject, isOnlyParentTasks, this@ScheduleViewModel) }
        }
    }

    /**
     * Builds the work breakdown layout: each top-level task starts a subtree that iterateParent
     * lays out into columns. Every item is collected in visiting order, along with the items of
     * each outline row and the columns that hold stacked deeper levels. Positions run up to
     * taskData.size(), and a position that fails with IndexOutOfBoundsException is skipped.
     */
    fun initWBSData() {
        viewModelScope.launch(singleThreadDispatcher) {
            val mProject = mProject
            if (mProject != null) {
                mProject.calcWBS()
                val currencyData = DB.get().getCurrencyCodeAndSymbol(mProject.id)
                val currencyFormat = Utils.getCurrencyFormat(currencyData[1])
                val workFormat = Utils.getWorkFormat()
                val sizeTI = mProject.size()
                val dataTI: ArrayList<WBSView.WBSViewItem> = ArrayList(sizeTI)
                var wbsWidth = 0
                val taskData: TaskData = mProject.taskData
                var task: Task
                val palette: Palette? = Palette.getRegistered(mProject.id)
                // Build Rows and finding first item with children
                val rowWithItems: ArrayList<ArrayList<WBSView.WBSViewItem>> = ArrayList()
                val columnWithChildren: ArrayList<Int> = ArrayList()
                val sizeTD = taskData.size() /* task data */
                for (idx in 0 until sizeTD) {
                    try {
                        task = mProject.getByPosition(idx)
                        if (task.hasParentTask()) continue  // process tasks on branch 0 only
                        // Default item color, used when no palette is registered for the schedule.
                        var color = -0x333334
                        if (palette != null) {
                            // With a palette, the color comes from the task's root group, and
                            // iterateParent passes it down, so a whole subtree shares one color.
                            val rootGroup: Int = getRootGroup(taskData, idx)
                            color = palette.getColorOrNightColor(rootGroup)
                        }
                        val opt = task.childSize
                        val isOpt: Boolean = opt > 0
                        val item =
                            WBSView.WBSViewItem(
                                mProject,
                                task,
                                idx,
                                isOpt,
                                currencyFormat,
                                workFormat,
                                color,
                            )
                        // wbsWidth carries the next free column from one subtree to the next. For
                        // example, two childless top-level tasks take columns 0 and 1 and leave it
                        // at 2.
                        wbsWidth =
                            iterateParent(
                                mProject,
                                task,
                                item,
                                dataTI,
                                color,
                                currencyFormat,
                                workFormat,
                                wbsWidth,
                                rowWithItems,
                                columnWithChildren,
                            )
                    } catch (ignored: IndexOutOfBoundsException) {
                    }
                }
                wbsItemList.postValue(
                    WbsData(
                        dataTI,
                        mProject.hasResources(),
                        rowWithItems,
                        columnWithChildren,
                    ),
                )
            }
        }
    }

    /**
     * Any exception from TaskData.getRootGroup falls back to group 0.
     */
    private fun getRootGroup(taskData: TaskData, idx: Int): Int {
        var rootGroup = 0
        try {
            rootGroup = taskData.getRootGroup(idx)
        } catch (ignored: Exception) {
        }
        return rootGroup
    }

    /**
     * Lays out one task and its subtree starting at column colPar and returns the next free
     * column; a leaf takes one column. Below outline level 5, children are placed side by side,
     * each starting where the previous one ended, and the parent spans to the last child's last
     * column. At level 5 and deeper, iterateChild stacks the children in the parent's column,
     * which then takes one column. Example: a level-1 task with two leaf children at colPar 0
     * spans columns 0 to 1 and returns 2.
     */
    private fun iterateParent(
        prj: Schedule,
        parentTask: Task,
        parentItem: WBSView.WBSViewItem,
        data: ArrayList<WBSView.WBSViewItem>,
        color: Int,
        costFormat: NumberFormat,
        workFormat: NumberFormat,
        colPar: Int,
        rowWithItems: ArrayList<ArrayList<WBSView.WBSViewItem>>,
        columnWithChildren: ArrayList<Int>,
    ): Int {
        var iCol = colPar
        parentItem.mLastColumn = iCol
        parentItem.mFirstColumn = parentItem.mLastColumn
        var level = parentTask.outlineLevel
        // Outline level 1 maps to row 0, so an item's row is its level minus one.
        addItemToRow(level - 1, parentItem, rowWithItems)
        data.add(parentItem)
        val childSize = parentTask.childSize
        val hasChild = childSize > 0
        if (!hasChild) {
            iCol++
            return iCol
        }
        if (level < 5) {
            for (i in 0 until childSize) {
                val taskC: Task? = /* Task */ parentTask.getChild(i)
                val idxC: Int = /* index */ prj.getTaskPosition(
                    (taskC)!!
                )
                val optC: Int = /* number of child */ taskC.childSize
                val isOptC: Boolean = optC > 0
                /* create child */
                val childItem =
                    WBSView.WBSViewItem(prj, taskC, idxC, isOptC, costFormat, workFormat, color)
                iCol =
                    iterateParent(
                        prj,
                        taskC,
                        childItem,
                        data,
                        color,
                        costFormat,
                        workFormat,
                        iCol,
                        rowWithItems,
                        columnWithChildren,
                    )
                /* Add last subtask column to parent */
                parentItem.mLastColumn = childItem.mLastColumn
            }
            return iCol
        } else {
            for (i in 0 until childSize) {
                val taskC: Task = /* Task */ parentTask.getChild(i)
                val idxC: Int = /* index */ prj.getTaskPosition(
                    (taskC)!!
                )
                val optC: Int = /* number of child */ taskC.childSize
                val isOptC: Boolean = optC > 0
                /* create child */
                val childItem =
                    WBSView.WBSViewItem(prj, taskC, idxC, isOptC, costFormat, workFormat, color)
                // level doubles as the next free row: each stacked subtree starts right below the
                // previous one. For example, the children of a level-5 task start at row 5, and a
                // first child with one grandchild pushes the second child to row 7.
                level =
                    iterateChild(
                        prj,
                        taskC,
                        childItem,
                        data,
                        level,
                        color,
                        costFormat,
                        workFormat,
                        iCol,
                        rowWithItems,
                        columnWithChildren,
                    )
            }
        }
        iCol++
        return iCol
    }

    /**
     * The stored notification may be null; hasNotification still reports true for that id
     * afterwards, because it checks for the key.
     */
    private fun putNotification(task: Task) {
        mNotiMap.put(task.id, task.notification)
    }

    private fun hasNotification(taskId: Long): Boolean {
        return mNotiMap.containsKey(taskId);
    }

    /**
     * Places this item at startRow in currentColumn, then its children depth-first in the rows
     * below in the same column, and returns the first row after the subtree. The column is added
     * to columnsWithChildren only once.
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
        thisItem.mFirstColumn = thisItem.mLastColumn
        if (!columnsWithChildren.contains(currentColumn)) {
            columnsWithChildren.add(currentColumn)
        }
        var row = startRow
        addItemToRow(row++, thisItem, rowListOfItems)
        data.add(thisItem)
        for (i in 0..<thisTask.childSize) {
            val currentChild = thisTask.getChild(i)!!
            val pos = prj.getTaskPosition(currentChild)
            val hasChilds = currentChild.childSize > 0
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

    /**
     * Grows the row list with empty rows until index row exists, then stores the row on the item.
     * For example, adding at row 3 to a list of one row appends rows 1 to 3.
     */
    private fun addItemToRow(
        row: Int,
        item: WBSView.WBSViewItem,
        rowListOfItems: ArrayList<ArrayList<WBSView.WBSViewItem>>
    ) {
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
        // The closed cursor stays in the LiveData as its value; nothing is reset here.
        cursorLiveData.value?.let { if (!it.isClosed) it.close() }
    }

    // ═══════════════════════════════════════════════════════════════════
    // CALENDAR ACTIONS
    // ═══════════════════════════════════════════════════════════════════

    fun loadCalendarData(projectId: Long, selectCalendarId: Long? = null) {
        // Passes the coroutine's own scope, not the model, as the first argument.
        viewModelScope.launch(singleThreadDispatcher) {
            loadCalendarDataCoroutine(this, projectId, selectCalendarId)
        }
    }

    fun loadCalendarCursorExcludeId(projectId: Long, excludeId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            loadCalendarCursorExcludeIdCoroutine(projectId, excludeId)
        }
    }

    /**
     * If building the PrjCalendar throws IllegalArgumentException, nothing is posted.
     */
    fun setCalendar(calendarId: Long, usedByTasks: Int, setAsBaseCalendar: Boolean = false) {
        viewModelScope.launch(singleThreadDispatcher) {
            try {
                setCalendarFinished.postValue(Triple(PrjCalendar(calendarId, null), usedByTasks, setAsBaseCalendar))
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    /**
     * Delegates to the three-argument renameCalendar, passing this model last.
     */
    fun renameCalendar(calendar: PrjCalendar, newName: String) {
        viewModelScope.launch(singleThreadDispatcher) {
            renameCalendar(calendar, newName, this@ScheduleViewModel)
        }
    }

    fun cloneCurrentCalendar(calendarId: Long, projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            cloneCurrentCalendarAction(calendarId, projectId)
        }
    }

    fun createDefaultCalendar(projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            createDefaultCalendarAction(projectId)
        }
    }

    fun createAlwaysWorkCalendar(projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            createAlwaysWorkCalendarAction(projectId)
        }
    }

    /**
     * Passes the name first and the project id second, the reverse of this method's parameter
     * order.
     */
    fun createCalendar(projectId: Long, calendarName: String, metaId: Long = -1L) {
        viewModelScope.launch(singleThreadDispatcher) {
            createCalendar(calendarName, projectId, metaId)
        }
    }

    fun deleteCalendar(calendarId: Long, replacementId: Long, removeUnusedMetaCalendars: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            deleteCalendarCoroutine(calendarId, replacementId, removeUnusedMetaCalendars)
        }
    }

    fun loadMetaCalendarCursor(projectId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            loadMetaCalendarCursor(projectId, this@ScheduleViewModel)
        }
    }

    fun convertToMetaCalendar(calendarId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            convertToMetaCalendarAction(calendarId)
        }
    }

    fun detachFromMetaCalendar(calendarId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            detachFromMetaCalendarCoroutine(calendarId)
        }
    }

    /**
     * Marks the connections of the given task and triggers a Gantt update.
     */
    fun markTaskConnections(taskId: Long, outgoing: Boolean) {
        // The Gantt update is posted even when no schedule is loaded.
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                it.setMarkConnections(taskId, outgoing)
                it.calcPathInfos()
            }
            notifyGanttUpdate.postValue(true)
        }
    }

    /**
     * from and to are list positions, not task ids; the recalculation persists the tasks.
     */
    fun moveTaskToPosition(from: Int, to: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let {
                it.move(from, to)
                it.setModifiedNow()
                recalculateProject(true, true)
            }
        }
    }

    /**
     * Sets the notify flags and URI on mTaskId's task, or on every task when applyToAll is true,
     * and recalculates once if any task changed. For manual schedules, each changed task's stored
     * notification is rewritten, or deleted when its notificationTime is -1.
     */
    fun changeNotification(notifications: Int, uriString: String?, applyToAll: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            fun updateTaskInfos(prj: Schedule, thisTask: Task): Boolean {
                var rv = false
                // The URI counts as changed when the task has one that differs from uriString, or
                // has none while uriString is not null; null against null is no change.
                if (thisTask.notify != notifications || (if (thisTask.uri != null) thisTask.uri != uriString else uriString != null)) {
                    thisTask.setNotify(notifications, uriString)
                    rv = true
                    prj.updateTask(thisTask.id)
                }
                if (rv && prj.isManual) {
                    if (thisTask.notificationTime != -1)
                        addTaskNotification(thisTask, notifications)
                    else {

                        deleteNotification(thisTask.id)
                    }
                }
                return rv
            }
            var thisUpdate = false
            mProject?.let {
                if (!applyToAll)
                    thisUpdate = updateTaskInfos(it, it.get(mTaskId)!!)
                else
                    for (i in 0..<it.size()) {
                        val thisTask = it.getByPosition(i)!!
                        thisUpdate = updateTaskInfos(it, thisTask) || thisUpdate // update call first so every task is processed
                    }
                if (thisUpdate) {
                    it.setModifiedNow()
                    recalculateProject(true, true)
                }
            }
        }
    }

    /**
     * Removes the snapshot entry and the stored DB row together, so processNotiChanges no longer
     * compares that task.
     */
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

    fun dontSortTasks() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.clearSort()
                prj.setModifiedNow()
                updateVisibleTasks(prj)
            }
        }
    }

    /**
     * Always queued as its own coroutine, so a call from inside another handler runs after that
     * handler returns.
     */
    internal fun updateVisibleTasks(prj: Schedule) {
        viewModelScope.launch(singleThreadDispatcher) {
            refreshVisibleTasks(prj, this@ScheduleViewModel)
        }
    }

    /**
     * Switches a task that is not a group between automatic and manual while keeping its span.
     * Leaving automatic mode, the duration becomes calculated end minus start; entering it, the
     * calendar's duration between them times 60. Example: an automatic task from 0 to 7200 becomes
     * manual with duration 7200. Without a valid calendar the old duration is kept.
     */
    fun toggleTaskCalculation(taskId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val task = prj[taskId] ?: return@launch
                if (task.isParentTask) return@launch
                var dur = task.duration
                val oldMode = task.isAutomatic
                val taskCalendar = task.calendar
                if (PrjCalendar.isValidCalendar(taskCalendar)) {
                    val taskStart = task.calculatedStartTime
                    val taskEnd = task.calculatedEndTime
                    dur = if (oldMode) taskEnd - taskStart else taskCalendar.calcDuration(taskStart, taskEnd) * 60
                }
                task.isAutomatic = !oldMode
                task.duration = dur
                prj.updateTask(taskId)
                recalculateProject(recalc = true, updateDB = false)
            }
        }
    }

    /**
     * Does nothing when the name is unchanged, so the schedule is not stamped modified.
     */
    fun changeTaskName(taskId: Long, newName: String) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val task = prj[taskId] ?: return@launch
                if (task.name != newName) {
                    task.name = newName
                    prj.updateTask(task.id)
                    prj.setModifiedNow()
                    updateVisibleTasks(prj)
                }
            }
        }
    }

    /**
     * Collapsing only refreshes the visible tasks and does not stamp the schedule modified.
     */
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

    /**
     * Duplicates the group chosen in mTaskId and recalculates without persisting tasks to DB.
     */
    fun duplicateGroup() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.duplicateGroup(mTaskId)
                prj.setModifiedNow()
                recalculateProject(recalc = true, updateDB = false)
            }
        }
    }

    /**
     * Recomputes path infos with the schedule's current marked task and direction. The
     * connectivity for the task is built on the worker thread, then handed to the main thread for
     * notifyConnectionRecalcFinished.
     */
    fun recalcTaskConnections(taskId: Long, vv: GanttView.ViewValues, isPreConnect: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                prj.calcPathInfos(prj.mMarkedTaskId, prj.mIsMarkedTaskOutgoing)
                prj.calcTaskData()
                val connectivity = TaskConnectivity(prj[taskId])
                viewModelScope.launch(Dispatchers.Main) {
                    notifyConnectionRecalcFinished(vv, connectivity, isPreConnect)
                }
            }
        }
    }

    /**
     * Adds the connection, then recalculates. If calc throws, a connection that got an id other
     * than -1 is removed and calc runs again, so the schedule is left without it. Either way the
     * view is notified on the main thread.
     */
    fun connectTasks(fromTaskId: Long, toTaskId: Long, type: Int, vv: GanttView.ViewValues?) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { pr ->
                val conId = pr.addConnection(pr[fromTaskId], pr[toTaskId], type, 0)
                try {
                    pr.calc()
                } catch (e: Throwable) {// Calculation failed: remove the new connection again
                    if (-1L != conId) {
                        pr.removeConnection(conId)
                        pr.calc()
                    }
                }
                pr.setModifiedNow()
                viewModelScope.launch(Dispatchers.Main) {
                    notifyConnectionChange(vv)
                }
            }
        }
    }

    /**
     * Removes the connection and recalculates at once, then notifies the view on the main thread.
     */
    fun disconnectTasks(connectionId: Long, vv: GanttView.ViewValues) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { pr ->
                pr.removeConnection(connectionId)
                pr.calc()
                pr.setModifiedNow()
                viewModelScope.launch(Dispatchers.Main) {
                    disconnectTasksCoroutine(vv)
                }
            }
        }
    }

    private class ContactData(val name: String?, val uid: String?,
        val phone: String?, val email: String?) {
    }

    enum class State { Idle, Error, Busy }

    val mainActivity = MutableLiveData<MainActivity>()

    val undoRedoWrapper = DB.UndoRedoWrapper()
    val errorText = MutableLiveData("")

    val editTask = MutableLiveData<Task>()

    /**
     * Lists the tasks that may be connected to task: outline level at most outlineLevelThreshold,
     * optionally only tasks with the same parent, and never the task itself or one that
     * TaskConnectivity forbids. For example, threshold 1 with ownGroupOnly false keeps only tasks
     * of level 1 or lower.
     */
    fun recalcConnectionTaskSource(task: Task, recalc: Boolean, outlineLevelThreshold: Int, ownGroupOnly: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { mProject ->
                val list = ArrayList<Task>()
                if (recalc) {
                    mProject.calc()
                    mProject.calcPathInfos()
                }
                val connectivity = TaskConnectivity(task)
                val parentTaskId = task.parentTaskId
                for (i in 0 until mProject.size()) {
                    val tk = mProject.getByPosition(i)
                    if (tk.outlineLevel <= outlineLevelThreshold) {
                        if (!ownGroupOnly || tk.parentTaskId == parentTaskId) {
                            if (tk !== task && !connectivity.isForbidden(tk))
                                list.add(tk)
                        }
                    }
                }
                taskConnections.postValue(ConnectionFragment.ConnectionTaskSource(list, connectivity))
            }
        }
    }

    /**
     * Writes the merged result to a sibling file named with __ appended, replaces the original by
     * delete and rename, and then stamps the schedule with the new file time so the next load does
     * not merge it back. A FileNotFoundException ends the job with no changes.
     */
    fun syncToFile() {
        viewModelScope.launch(singleThreadDispatcher) {
            val mProject = mProject
            if (mProject != null) {
                try {
                    val f = File(mProject.filename)
                    val g = File(f.absolutePath + "__")
                    MSPDISupport.synchronizeFile(FileInputStream(f), FileOutputStream(g), null, mProject)
                    f.delete()
                    g.renameTo(f)
                    mProject.setModified(f.lastModified())
                } catch (fnfx: FileNotFoundException) {
                    // missing file: nothing to synchronize
                }
            }
        }
    }

    /**
     * Runs on the calling thread, not on the serial dispatcher.
     */
    fun cloudSync() {
        mProject?.let { SyncSupport.syncProjectManual(MyApp.getInstance(), it) }
    }

    /**
     * sortMode 1 sorts by name, 3 by calculated start, and any other value by list position. The
     * filter is trimmed of spaces and control characters and matched case-insensitively; matches
     * that also contain it in exact case come first, each group sorted on its own. Example: the
     * filter Plan puts Plan A before replan. An empty filter keeps every task.
     */
    fun getSortedAndFilteredTaskSource(nameFilter: String, sortMode: Int) {
        fun sort(sortMode: Int, project: Schedule, list: ArrayList<Task>) {
            val sortCriterion: Comparator<Task> = when (sortMode) {
                1 ->
                    Comparator { t1, t2 ->
                        t1.name.compareTo(t2.name)
                    }
                3 ->
                    Comparator { t1, t2 ->
                        compareValues(t1.calculatedStartTime, t2.calculatedStartTime)
                    }
                else ->
                    Comparator { t1, t2 ->
                        compareValues(project.getTaskPosition(t1), project.getTaskPosition(t2))
                    }
            }
            list.sortWith(sortCriterion)
        }

        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { mProject ->
                val filterText = nameFilter.trim { it <= ' ' }
                val filterTextLength = filterText.length
                val lcFilterText = filterText.lowercase(Locale.getDefault())
                val sortedStartsWithMatch = ArrayList<Task>(mProject.size())
                val sorted = ArrayList<Task>(mProject.size())
                for (i in 0 until mProject.size()) {
                    val tk = mProject.getByPosition(i)
                    val taskName = tk.name
                    if (filterTextLength == 0) {
                        sortedStartsWithMatch.add(tk)
                    } else {
                        val lcTaskName = taskName.lowercase(Locale.getDefault())
                        if (lcTaskName.contains(lcFilterText)) {
                            // exact-case matches come first, case-insensitive ones after
                            if (taskName.contains(filterText)) {
                                sortedStartsWithMatch.add(tk)
                            } else {
                                sorted.add(tk)
                            }
                        }
                    }
                }
                sort(sortMode, mProject, sortedStartsWithMatch)
                sort(sortMode, mProject, sorted)
                sortedStartsWithMatch.addAll(sorted)
                sortedFilteredTaskSource.postValue(sortedStartsWithMatch)
            }
        }
    }

    /**
     * Delegates with the calendar first and the start time second.
     */
    fun checkDateTimeWithinWorkingTime(startTime: Int, calendar: PrjCalendar) {
        viewModelScope.launch(singleThreadDispatcher) {
            checkDateTimeWithinWorkingTime(calendar, startTime)
        }
    }

    /**
     * Posts the stored currency code and symbol, then the schedule's resources sorted by
     * resourceComparator after its update.
     */
    fun loadResources() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val codeAndSymbol = DB.get().getCurrencyCodeAndSymbol(prj.id)
                currency.postValue(Pair(codeAndSymbol[0], codeAndSymbol[1]))
                resourceComparator.update()
                sortedResourceList.postValue(prj.getResourceList(false).sortedWith(resourceComparator))
            }
        }
    }

    /**
     * Posts the resource together with a new PrjCalendar for its calendar id, built without a
     * cache.
     */
    fun selectResource(res: Resource) {
        viewModelScope.launch(singleThreadDispatcher) {
            selectedResource.postValue(res)
            selectedResourceCalendar.postValue(PrjCalendar(res.calendarId, null))
        }
    }

    /**
     * Creates the DB row first and then adds it to the schedule. With a lookup key, filling in the
     * contact data is queued ahead of selectResource on the same serial dispatcher.
     */
    fun newResource(lookupKey: String?, contentResolver: ContentResolver, hasContactsPermission: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val res = DB.get().addResource(prj.id, lookupKey)
                prj.addResourceFromData(res)
                prj.setModifiedNow()
                lookupKey?.let { contactDataToResource(res, contentResolver, it, hasContactsPermission) }
                selectResource(res)
            }
        }
    }

    /**
     * Joins the picked contact's lookup key and id as key/id; for example, key abc and id 42 give
     * abc/42. Nothing happens without a loaded project id, a first row, or either column.
     */
    fun newResourceFromContact(
        contentResolver: ContentResolver,
        uri: Uri,
        hasContactsPermission: Boolean
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            if (mProjectId != -1L) {
                contentResolver.query(uri, null, null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                            val lkupIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                            if (idIdx != -1 && lkupIdx != -1)
                                newResource(
                                    cursor.getString(lkupIdx) + '/' + cursor.getString(idIdx),
                                    contentResolver,
                                    hasContactsPermission
                                )
                        }
                    }
            }
        }
    }

    /**
     * Clears the selection before reloading the resource list.
     */
    fun deleteResource(resId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            val proj = mProject
            if (proj != null) {
                proj.deleteResource(resId)
                proj.setModifiedNow()
                selectedResource.postValue(null)
                loadResources()
            }
        }
    }

    /**
     * Links the selected resource to the picked contact, using the same key/id form as
     * newResourceFromContact, in DB and in memory, then refills its contact data and reselects it.
     */
    fun assignContact(contentResolver: ContentResolver, uri: Uri, hasContactsPermission: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            val resource = selectedResource.value
            if (resource != null) {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                        val lkupIdx =
                            cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                        if (idIdx != -1 && lkupIdx != -1) {
                            val newKey =
                                cursor.getString(lkupIdx) + '/' + cursor.getString(idIdx)
                            DB.get().changeResourceLookupKey(resource.id, newKey)
                            resource.lookupKey = newKey
                            mProject?.setModifiedNow()
                            contactDataToResource(
                                resource,
                                contentResolver,
                                newKey,
                                hasContactsPermission
                            )
                            selectResource(resource)
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the overload that takes the permission flag first, with the same arguments.
     */
    private fun contactDataToResource(
        res: Resource,
        contentResolver: ContentResolver,
        newKey: String?,
        hasContactsPermission: Boolean
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            contactDataToResource(
                hasContactsPermission,
                contentResolver,
                newKey,
                res
            )
        }
    }

    /**
     * A null string or a type of -1 leaves that field unchanged in memory, while all values, nulls
     * included, go to DB.changeResource. A new name also renames the resource's calendar row.
     */
    @Suppress("KotlinConstantConditions")
    fun changeResource(
        name: String?,
        type: Int,
        email: String?,
        initials: String?,
        group: String?,
        code: String?
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            val res = selectedResource.value
            if (res != null) {
                DB.get().changeResource(
                    res.id,
                    name,
                    type,
                    email,
                    null,
                    initials,
                    group,
                    code,
                    -1L
                )
                if (name != null)
                    res.name = name
                if (type != -1)
                    res.type = type
                if (email != null)
                    res.eMail = email
                if (initials != null)
                    res.initials = initials
                if (group != null)
                    res.group = group
                if (code != null)
                    res.code = code
                if (name != null) {
                    ContentValues().let { values: ContentValues ->
                        values.put(CalendarContract.Calendars.NAME, name)
                        DB.get().updateCalendar(res.calendarId, values)
                    }
                }
                mProject?.setModifiedNow()
                selectedResource.postValue(res)
                loadResources()
            }
        }
    }

    /**
     * Posts the same resource again so that observers of selectedResource see the change.
     */
    fun addOrUpdateResourceCost(
        id: Long,
        from: Long,
        stdRate: Float,
        stdRateFmt: Int,
        ovrRate: Float,
        ovrRateFmt: Int,
        costPerUse: Int
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            val res = selectedResource.value
            if (res != null) {
                val activeProject = mProject
                if (activeProject != null) {
                    activeProject.addOrUpdateResourceCost(res.id, id, from, stdRate, stdRateFmt, ovrRate, ovrRateFmt, costPerUse)
                    activeProject.setModifiedNow()
                    selectedResource.postValue(res)
                }
            }
        }
    }

    fun deleteResourceCost(costId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            val activeProject = mProject
            if (activeProject != null) {
                val res = selectedResource.value
                if (res != null) {
                    activeProject.deleteResourceCost(res.id, costId)
                    activeProject.setModifiedNow()
                    selectedResource.postValue(res)
                }
            }
        }
    }

    fun addOrUpdateAvailability(availId: Long, start: Long, end: Long, units: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            val res = selectedResource.value
            if (res != null) {
                val activeProject = mProject
                if (activeProject != null) {
                    activeProject.addOrUpdateResourceAvailability(availId, res.id, start, end, units)
                    activeProject.setModifiedNow()
                    selectedResource.postValue(res)
                }
            }
        }
    }

    fun deleteAvailability(availId: Long) {
        // Reads selectedResource inside the coroutine, so it uses the resource that is selected
        // when the job runs.
        val func = { // Serial Execution
            selectedResource.value?.let {
                mProject?.let { project ->
                    project.deleteResourceAvailability(it.id, availId)
                    project.setModifiedNow()
                    selectedResource.postValue(it)
                }
            }
        }
        viewModelScope.launch(singleThreadDispatcher) {
            func()
        }
    }

    fun detachResourceFromContact() {
        // Removes the contact link in DB and in memory, then reselects the resource so observers
        // are notified.
        val func = { // Serial Execution
            selectedResource.value?.let {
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

    /**
     * The preference is written with apply, and the LiveData is set directly, so this must be
     * called on the main thread.
     */
    fun setIsTimeEditFragmentWithMinutes(isIt: Boolean) {
        MyApp.getDefaultPrefs().edit().putBoolean("task_edit_minutes", isIt).apply()
        isTimeEditFragmentWithMinutes.value = isIt
    }

    fun setIsTimeEditFragmentWithSeconds(isIt: Boolean) {
        MyApp.getDefaultPrefs().edit().putBoolean("task_edit_seconds", isIt).apply()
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

    /**
     * Output of initWBSData: the items in visiting order, whether the schedule has resources, the
     * items of each outline row, and the columns that hold stacked items.
     */
    data class WbsData(
        val data: ArrayList<WBSView.WBSViewItem>,
        val hasResources: Boolean,
        val rowListOfItems: ArrayList<ArrayList<WBSView.WBSViewItem>>,
        val columnsWithChildren: ArrayList<Int>
    )

    /**
     * isRecalcOnly is true when published after recalculateProject or after an edit that changed
     * nothing, and false on a load; isJustCreated comes from loadOrCreateProject's isNew.
     */
    data class LoadedProject(
        val project: Schedule,
        val isRecalcOnly: Boolean,
        val isJustCreated: Boolean
    )

    data class CalendarData(val id: Long, val name: String, val usedByTasks: Int)
    /**
     * Posted by prepareConnectionDelayChange with the connection's current delay and the
     * successor's calculated start.
     */
    data class ConnectionDelayData(val project: Schedule, val connectionId: Long, val delay: Int, val startTime: Int)

    companion object {
        const val CALENDAR_STD = 0
        const val CALENDAR_24_7 = 1

        /**
         * Connection type that applyTaskData uses when the bundle has no connection_type.
         */
        const val DEFAULT_CONN_TYPE = 2

        private const val RES_NAME = 0
        private const val RES_ID = 1
        private const val RES_LOOKUP_KEY = 2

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
