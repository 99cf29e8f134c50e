/*
 * Backs the main screen's three lists (projects, templates and started schedules) by holding one
 * database cursor per list and a position-keyed cache of rows read from it, and runs the screen's
 * edits and imports off the main thread. sortChanged reads the sort preferences and opens three
 * new cursors. It publishes their row counts and any marked row's position through LiveData, then
 * swaps in the new cursors on a single-threaded dispatcher and caches their rows. List rows are
 * bound through fetchProject and fetchRunning, which answer from the cache or queue a read of the
 * current cursor on that same dispatcher. Each reload cancels the previous fetch scope so that
 * pending reads of replaced cursors are dropped, and the import entry points keep their Job in
 * importScope so cancelImport can stop them.
 */
package de.ixsatro.ttf

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.formats.FromIntent
import de.ixsatro.ttf.formats.FromIntentCancelled
import de.ixsatro.ttf.formats.FromIntentFailure
import de.ixsatro.ttf.sync.GTasksSupport
import de.ixsatro.ttf.sync.SyncSupport
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    /**
     * Snapshot of one project or template row; template rows fill the fields their query doesn't
     * read with fixed values: empty filename, starttime -1, progress 0, not completed, and 0 for
     * gCalStatus and calendarEntries.
     */
    class PrjEntry(val id: Long, val name: String, val filename: String,
                   val tasks: Int, val conns: Int, val duration: Int,
                   val starttime: Long, val lastChanged: Long,
                   val progress: Int, val completed: Boolean, val gCalStatus: Int,
                   val calendarEntries: Int)
    /**
     * Snapshot of one started-schedule row; isPaused is true only when the column holds exactly 1,
     * and any other value reads as not paused.
     */
    class RunEntry(val id: Long, val name: String, val description: String,
                   val startTime: Long, val finishTime: Long, val gCalStatus: Int,
                   val calendarEntries: Int, val lastChanged: Long, val isPaused: Boolean)
    interface PrjEntryCallback {
        fun setData(data: PrjEntry)
    }
    /**
     * setData runs at once on the caller's thread on a cache hit, otherwise later on the main
     * thread; it is not called if the position is past the cursor's end or the read is cancelled.
     */
    interface RunEntryCallback {
        fun setData(data: RunEntry)
    }

    companion object {
        /**
         * Means "mark no row" in sortChanged; positionOfId returns -1 for it without moving the
         * cursor.
         */
        const val NO_ID: Long = -1
    }

    val isUpdating = MutableLiveData<Boolean>()
    val hasStartedSchedules = MutableLiveData<Boolean>()
    /**
     * At most one coroutine runs on this at a time, so reloads and on-demand row reads run one
     * after another and never move a cursor concurrently.
     */
    private val cursorFetchDispatcher = Dispatchers.Default.limitedParallelism(1)
    val projectCursorCount = MutableLiveData<Int>()
    val templateCursorCount = MutableLiveData<Int>()
    val runningCursorCount = MutableLiveData<Int>()
    /**
     * Carries updateCounter, which grows on every reload, so observers get a new value even when
     * the three counts are unchanged.
     */
    val updateCursors = MutableLiveData<Int>()
    /**
     * Pair of the marked id and its position in the new cursor, or -1 if it was not found; set
     * only when sortChanged got an id for this list.
     */
    val markedProject = MutableLiveData<Pair<Long, Int>>()
    val markedTemplate = MutableLiveData<Pair<Long, Int>>()
    val markedRunning = MutableLiveData<Pair<Long, Int>>()
    val importException = MutableLiveData<Exception>()
    val unknownXmlFile = MutableLiveData<Uri>()
    /**
     * Incremented on the main thread just before it is published, so the first reload publishes 2.
     */
    internal var updateCounter = 1
    /**
     * Replaced only inside the fetch coroutine of sortChanged, which closes the old cursor right
     * before storing the new one.
     */
    internal var projectCursor: Cursor? = null
    internal var templateCursor: Cursor? = null
    internal var runningCursor: Cursor? = null
    /**
     * Job of the import last started by importFromIntent, loadMPP or cacheXmlUriAndImport.
     */
    internal var importScope: Job? = null

    /**
     * Keyed by cursor position, so an entry is valid only for the cursor it was read from. Filled
     * on the fetch dispatcher and read on the main thread, so each is used under its own lock.
     */
    internal val  projectEntries = SparseArray<PrjEntry>()
    internal val templateEntries = SparseArray<PrjEntry>()
    internal val runningEntries = SparseArray<RunEntry>()
    /**
     * Cancelled and recreated by each reload; the SupervisorJob keeps one failing row read from
     * cancelling the other reads in the same scope.
     */
    private var cursorFetchScope = newCursorFetchScope()
    private fun newCursorFetchScope() = CoroutineScope(SupervisorJob() + cursorFetchDispatcher)

    /**
     * Column indices of the project cursor, set by the reload; the template loop then reuses the
     * id, name, conns, tasks, duration and last-changed slots for its own cursor.
     */
    internal var prjIdIdx = -1
    internal var prjNameIdx = 0
    internal var prjFilenameIdx = 0
    internal var prjConnsIdx = 0
    internal var prjTasksIdx = 0
    internal var prjDurationIdx = 0
    internal var prjTimeIdx = 0
    internal var prjLastChangedIdx = 0
    internal var prjProgressIdx = -1
    internal var prjCompletedIdx = -1
    internal var prjGcalStatusIdx = 0
    internal var prjCalendarEntryIdx = 0

    /**
     * Column indices of the running cursor; runIdIdx at -1 means they have not been looked up yet,
     * which fetchRunning checks.
     */
    private var runIdIdx = -1
    private var runNameIdx = 0
    private var runDescriptionIdx = 0
    private var runStartTimeIdx = -1
    private var runFinishTimeIdx = 0
    private var runLastChangedIdx = 0
    private var runIsPausedIdx = 0
    private var runGCalStatusIdx = 0
    private var runCalendarEntryIdx = 0

    /**
     * Exceptions from cancelling or closing are swallowed so super.onCleared still runs and
     * cancels viewModelScope.
     */
    override fun onCleared() {
        try {
            cursorFetchScope.cancel()
            projectCursor?.close()
            templateCursor?.close()
            runningCursor?.close()
        } catch (_: Exception) {}
        super.onCleared()
    }

    /**
     * Posts to the main thread because LiveData.value may only be set there, so callers on any
     * dispatcher can use this.
     */
    internal fun setIsUpdating(update: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            isUpdating.value = update
        }
    }

    /**
     * Rebuilds all three lists; each id passed is looked up in its new cursor and published with
     * its position so the UI can scroll to it.
     */
    fun sortChanged(markProjectId: Long = NO_ID, markTemplateId: Long = NO_ID,
                    markRunningId: Long = NO_ID) {
        // On the fetch dispatcher, so that reloads run and publish in the order they were asked
        // for: a reload asked for after a write never shows an older one's rows.
        viewModelScope.launch(cursorFetchDispatcher) {
            // Cancelling first stops an unfinished row fetch from the previous reload and drops
            // queued reads of the cursors about to be replaced.
            cursorFetchScope.cancel()
            cursorFetchScope = newCursorFetchScope()
            val ctx = MyApp.getInstance()
            SyncSupport.init(ctx)
            GTasksSupport.init(ctx)
            val prefs = MyApp.getDefaultPrefs()
            // When unset, the defaults are sort key 0, ascending, and completed rows not moved to
            // the end.
            val sortby = prefs.getInt("sort_edit_key", 0)
            val sortASC = prefs.getBoolean("sort_edit_dir", true)
            val expiredAtEndOfList = prefs.getBoolean("sort_edit_completed_to_eol", false)
            val db = DB.get()
            // Templates are queried with both flags false, so the completed-to-end preference
            // applies only to projects and started schedules.
            val tC = db.queryScheduleGroupView(sortby, sortASC, false, false)
            val pC = db.queryScheduleGroupView(sortby, sortASC, true, expiredAtEndOfList)
            val rC = db.queryAllStartedSchedules(sortby, sortASC, expiredAtEndOfList)
            // Counts are read here, before the fetch takes over the cursors, so the main-thread
            // publish below needs no cursor access.
            val pCCount = pC.count
            val tCCount = tC.count
            val rCCount = rC.count
            // Positions are -1 when the id is NO_ID or not present. Looked up before the fetch
            // below starts, so that no two threads move a cursor at once; the fetch then caches
            // the rows after a marked one, and the others are read when they are bound.
            val scrollToProject = positionOfId(pC, markProjectId)
            val scrollToTemplate = positionOfId(tC, markTemplateId)
            val scrollToRunning = positionOfId(rC, markRunningId)
            // The rows of the old cursors are dropped before the new counts are published, so that
            // a row bound for the new counts never shows an old row.
            synchronized(projectEntries) { projectEntries.clear() }
            synchronized(templateEntries) { templateEntries.clear() }
            synchronized(runningEntries) { runningEntries.clear() }
            /* init next cursors */
            cursorFetchScope.launch(start = CoroutineStart.ATOMIC) {
                // The launch uses CoroutineStart.ATOMIC, so this body runs even when a newer
                // reload cancelled the scope before dispatch; this branch then closes the unused
                // new cursors, which would otherwise stay open.
                if (!isActive) {
                    pC.close()
                    tC.close()
                    rC.close()
                    return@launch
                }
                /* process old cursors */
                projectCursor?.close()
                // Swapped only after the isActive check, so a superseded reload leaves the current
                // cursors in place for the newer reload to replace.
                projectCursor = pC
                templateCursor?.close()
                templateCursor = tC
                runningCursor?.close()
                runningCursor = rC
                val prjCursor = pC
                prjIdIdx = prjCursor.getColumnIndex("_id")
                prjNameIdx = prjCursor.getColumnIndex("name")
                prjFilenameIdx = prjCursor.getColumnIndex("filename")
                prjConnsIdx = prjCursor.getColumnIndex("conns")
                prjTasksIdx = prjCursor.getColumnIndex("tasks")
                prjDurationIdx = prjCursor.getColumnIndex("duration")
                prjTimeIdx = prjCursor.getColumnIndex("starttime")
                prjLastChangedIdx = prjCursor.getColumnIndex("last_changed")
                prjProgressIdx = prjCursor.getColumnIndex("progress")
                prjCompletedIdx = prjCursor.getColumnIndex("completed")
                prjGcalStatusIdx = prjCursor.getColumnIndex("gcalendar_status")
                prjCalendarEntryIdx = prjCursor.getColumnIndex("calendar_entries")
                // Resumes from wherever positionOfId left the cursor. The lock is taken per row so
                // main-thread binds can read between rows, and a cancel stops the loop midway,
                // leaving later rows to be read on demand.
                while (isActive && prjCursor.moveToNext()) synchronized(projectEntries) {
                    // Keyed by cursor position, the same key fetchProject looks up, not by id.
                    projectEntries.put(prjCursor.position, PrjEntry(prjCursor.getLong(prjIdIdx),
                            prjCursor.getString(prjNameIdx) ?: "",
                            prjCursor.getString(prjFilenameIdx) ?: "",
                            prjCursor.getInt(prjTasksIdx), prjCursor.getInt(prjConnsIdx),
                            prjCursor.getInt(prjDurationIdx), prjCursor.getLong(prjTimeIdx),
                            prjCursor.getLong(prjLastChangedIdx), prjCursor.getInt(prjProgressIdx),
                            1 == prjCursor.getInt(prjCompletedIdx), prjCursor.getInt(prjGcalStatusIdx),
                            prjCursor.getInt(prjCalendarEntryIdx)))
                }
                // Only the columns a template row needs are looked up; the rest are the fixed
                // values passed to PrjEntry below.
                val tmpCursor = tC
                prjIdIdx = tmpCursor.getColumnIndex("_id")
                prjNameIdx = tmpCursor.getColumnIndex("name")
                prjConnsIdx = tmpCursor.getColumnIndex("conns")
                prjTasksIdx = tmpCursor.getColumnIndex("tasks")
                prjDurationIdx = tmpCursor.getColumnIndex("duration")
                prjLastChangedIdx = tmpCursor.getColumnIndex("last_changed")
                while (isActive && tmpCursor.moveToNext()) synchronized(templateEntries) {
                    templateEntries.put(tmpCursor.position, PrjEntry(tmpCursor.getLong(prjIdIdx),
                            tmpCursor.getString(prjNameIdx) ?: "", "", tmpCursor.getInt(prjTasksIdx),
                            tmpCursor.getInt(prjConnsIdx), tmpCursor.getInt(prjDurationIdx), -1,
                            tmpCursor.getLong(prjLastChangedIdx), 0, false, 0, 0))
                }
                val rCursor = rC
                runIdIdx = rCursor.getColumnIndex("_id")
                runNameIdx = rCursor.getColumnIndex("name")
                runDescriptionIdx = rCursor.getColumnIndex("description")
                runStartTimeIdx = rCursor.getColumnIndex("starttime")
                runFinishTimeIdx = rCursor.getColumnIndex("endtime")
                runLastChangedIdx = rCursor.getColumnIndex("last_changed")
                runIsPausedIdx = rCursor.getColumnIndex("is_paused")
                runGCalStatusIdx = rCursor.getColumnIndex("gcalendar_status")
                runCalendarEntryIdx = rCursor.getColumnIndex("calendar_entries")
                // isPaused, like completed above, is true only for the value 1.
                while (isActive && rCursor.moveToNext()) synchronized(runningEntries) {
                    runningEntries.put(rCursor.position, RunEntry(rCursor.getLong(runIdIdx),
                            rCursor.getString(runNameIdx) ?: "",
                            rCursor.getString(runDescriptionIdx) ?: "",
                            rCursor.getLong(runStartTimeIdx), rCursor.getLong(runFinishTimeIdx),
                            rCursor.getInt(runGCalStatusIdx),
                            rCursor.getInt(runCalendarEntryIdx),
                            rCursor.getLong(runLastChangedIdx),
                            1 == rCursor.getInt(runIsPausedIdx)))
                }
            }
            // A child of the reload coroutine that runs on the main thread while the fetch may
            // still be filling the caches; rows not cached yet are read when bound.
            launch(Dispatchers.Main) {
                projectCursorCount.value = pCCount
                templateCursorCount.value = tCCount
                runningCursorCount.value = rCCount
                updateCounter++
                updateCursors.value = updateCounter
                hasStartedSchedules.value = rCCount != 0
                // Marks are published only for ids that were passed, so a reload without marks
                // leaves each earlier mark value in its LiveData.
                if (markProjectId != NO_ID)
                    markedProject.value = Pair(markProjectId, scrollToProject)
                if (markTemplateId != NO_ID)
                    markedTemplate.value = Pair(markTemplateId, scrollToTemplate)
                if (markRunningId != NO_ID)
                    markedRunning.value = Pair(markRunningId, scrollToRunning)
            }
        }
    }

    /**
     * A cached row is delivered at once on the caller's thread; otherwise the read is queued on
     * the fetch dispatcher behind any reload already queued there.
     */
    fun fetchProject(position: Int, isProject: Boolean, callback: PrjEntryCallback) {
        val idx = position
        val entries = if (isProject) projectEntries else templateEntries
        // Locks the same SparseArray the fetch loop writes, since SparseArray itself has no
        // synchronization.
        val data = synchronized(entries) { entries[idx] }
        if (data != null)
            callback.setData(data)
        else {
            // Launched in the current fetch scope, so the next reload cancels it if it hasn't run
            // yet.
            cursorFetchScope.launch {
                fetchProject(isProject, this@MainViewModel, position, callback)
            }
        }
    }

    /**
     * A row read here on a cache miss is not put into runningEntries, so a later bind of the same
     * position reads the cursor again.
     */
    fun fetchRunning(position: Int, callback: RunEntryCallback) {
        val idx = position
        val data = synchronized(runningEntries) { runningEntries[idx] }
        if (data != null)
            callback.setData(data)
        else {
            cursorFetchScope.launch {
                val rC = runningCursor
                // runningCursor is read inside the coroutine, so it is the cursor the last
                // completed reload installed; a closed cursor or a position past the end (such as
                // 5 on a 5-row cursor) ends the read with no callback.
                if (rC != null && !rC.isClosed && rC.moveToPosition(position)) {
                    // Checked after the move, so a read cancelled by a newer reload stops before
                    // any column is fetched.
                    if (!isActive) return@launch
                    // column indices are looked up once, on first use
                    if (-1 == runIdIdx) {
                        runIdIdx = rC.getColumnIndex("_id")
                        runNameIdx = rC.getColumnIndex("name")
                        runDescriptionIdx = rC.getColumnIndex("description")
                        runStartTimeIdx = rC.getColumnIndex("starttime")
                        runFinishTimeIdx = rC.getColumnIndex("endtime")
                        runCalendarEntryIdx = rC.getColumnIndex("calendar_entries")
                        runGCalStatusIdx = rC.getColumnIndex("gcalendar_status")
                        runLastChangedIdx = rC.getColumnIndex("last_changed")
                        runIsPausedIdx = rC.getColumnIndex("is_paused")
                    }
                    val data = RunEntry(rC.getLong(runIdIdx),
                            rC.getString(runNameIdx) ?: "",
                            rC.getString(runDescriptionIdx) ?: "",
                            rC.getLong(runStartTimeIdx),
                            rC.getLong(runFinishTimeIdx),
                            rC.getInt(runGCalStatusIdx),
                            rC.getInt(runCalendarEntryIdx),
                            rC.getLong(runLastChangedIdx),
                            1 == rC.getInt(runIsPausedIdx))
                    // Posted as a child of this coroutine, so cancelling the fetch scope before it
                    // runs drops the callback too.
                    launch(Dispatchers.Main) {
                        callback.setData(data)
                    }
                }
            }
        }
    }

    /**
     * Scans from the first row and returns the matching position, leaving the cursor on it. For
     * ids 7, 3, 9 and id 3 it returns 1, and the reload then caches only row 2. An empty cursor or
     * an absent id returns -1 with nothing left to cache. NO_ID doesn't move the cursor, so every
     * row is cached from the first.
     */
    private fun positionOfId(c: Cursor, id: Long): Int {
        if (id == NO_ID)
            return -1
        else if (c.moveToFirst()) {
            val idx = c.getColumnIndex("_id")
            do {
                if (id == c.getLong(idx))
                    return c.position
            } while (c.moveToNext())
        }
        return -1
    }

    /**
     * Runs on a background dispatcher inside viewModelScope, so clearing the view model cancels
     * it; the same holds for the other action launchers below.
     */
    fun convertToAutomatic(scheduleId: Long) {
        viewModelScope.launch(Dispatchers.Default) {
            convertToAutomaticAction(scheduleId, this@MainViewModel)
        }
    }

    fun copyToManualSchedule(id: Long, starttime: Long, notifyMethod: (title: Long) -> Unit) {
        viewModelScope.launch(Dispatchers.Default) {
            copyToManualSchedule(id, starttime, this@MainViewModel, notifyMethod)
        }
    }

    fun compileSchedule(scheduleId: Long, now: Boolean, withOptions: Boolean,
                        startedId: Long,
                        handleCompiled: (CompiledScheduleData) -> Unit) {
        viewModelScope.launch(Dispatchers.Default) {
            // Unlike the other actions, this one receives the launching coroutine scope rather
            // than the view model.
            compileScheduleAction(this, scheduleId, handleCompiled, now, withOptions, startedId)
        }
    }

    fun markProjectComplete(projectId: Long, complete: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            // The coroutine object is built first and then invoked with the launching scope.
            MarkProjectCompleteCoroutine(projectId, complete, this@MainViewModel)(this)
        }
    }

    fun startScheduleReally(scheduleId: Long, time: Long, endTime: Long?,
                            isStartTime: Boolean, show: Boolean, overrideName: String?,
                            appearsInDashboard: Boolean, addToCalendar: Boolean,
                            handleStarted: (StartScheduleData) -> Unit) {
        viewModelScope.launch(Dispatchers.Default) {
            StartScheduleReallyCoroutine(scheduleId, time, endTime, isStartTime, overrideName,
                    appearsInDashboard, this@MainViewModel, show, handleStarted, addToCalendar)(this)
        }
    }

    fun deleteSchedule(scheduleId: Long, isSiSyAvailable: Boolean, type: Int) {
        viewModelScope.launch(Dispatchers.Default) {
            deleteSchedule(isSiSyAvailable, scheduleId, type, this@MainViewModel)
        }
    }

    fun deleteStartedSchedule(startedId: Long, handleDeleted: (startTime: Long) -> Unit) {
        viewModelScope.launch(Dispatchers.Default) {
            deleteStartedSchedule(startedId, this@MainViewModel, handleDeleted)
        }
    }

    fun copySchedule(scheduleId: Long, newName: String?, copyCalendars: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            copyScheduleAction(scheduleId, copyCalendars, newName, this@MainViewModel)
        }
    }

    fun copySharedPrefsFromFree(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            copySharedPrefsFromFreeAction(context)
        }
    }

    /**
     * The updating flag is set before the job starts and reset in finally, so it clears on
     * success, failure, cancellation or a thrown exception.
     */
    fun importFromIntent(intent: Intent) {
        setIsUpdating(true)
        importScope = viewModelScope.launch(Dispatchers.Default) {
            try {
                // A cancelled import changes nothing, and a failure is posted because this runs
                // off the main thread. A success reloads and marks the new schedule in the
                // projects list when it has an absolute time, otherwise in the templates list.
                when (val ret = FormatUtils.createFromIntent(intent)) {
                    is FromIntentCancelled -> {}
                    is FromIntentFailure -> importException.postValue(ret.exception)
                    is FromIntent -> {
                        if (ret.hasAbsoluteTime)
                            // sortChanged launches on viewModelScope, so the reload is not a child
                            // of importScope and cancelImport does not stop it.
                            sortChanged(markProjectId = ret.prjId)
                        else
                            sortChanged(markTemplateId = ret.prjId)
                    }
                }
            } finally {
                setIsUpdating(false)
                importScope = null
            }
        }
    }

    fun loadMPP(uri: Uri, contentResolver: ContentResolver) {
        setIsUpdating(true)
        // Stored in importScope so that cancelImport can stop it.
        importScope = viewModelScope.launch(Dispatchers.IO) {
            LoadMppCoroutine(uri, contentResolver, this@MainViewModel)(this)
        }
    }

    fun cacheXmlUriAndImport(uri: Uri, context: Context) {
        setIsUpdating(true)
        importScope = viewModelScope.launch(Dispatchers.IO) {
            cacheXmlUriAndImportAction(context, uri, this@MainViewModel)
        }
    }

    /**
     * Not stored in importScope, so cancelImport does not cancel it.
     */
    internal fun importNativeXmlFromStream(xmlFile: File) {
        viewModelScope.launch(Dispatchers.IO) {
            ImportNativeXmlFromStreamCoroutine(xmlFile, this@MainViewModel)(this)
        }
    }

    /**
     * Like importNativeXmlFromStream, this job is not kept in importScope.
     */
    internal fun importMSPDIFromStream(xmlFile: File) {
        viewModelScope.launch(Dispatchers.IO) {
            importMSPDIFromStream(xmlFile, this@MainViewModel)
        }
    }

    /**
     * Cancels the last stored import job; for an importFromIntent job the finally block still runs
     * and resets the updating flag.
     */
    fun cancelImport() {
        importScope?.cancel()
        importScope = null
    }

    fun clearGlideCache() {
        viewModelScope.launch(Dispatchers.IO) {
            clearGlideCacheAction()
        }
    }
}
