/*
 * Shows a started schedule as a Gantt chart or task list and lets the user pause or resume it,
 * zoom, sort, shift its times, sync it and end or complete single tasks. onCreate wires the views,
 * registers observers on ShowActiveScheduleViewModel and only then calls loadSchedule, so every
 * result reaches a listener; the scheduleLoaded observer fills mSchedule and mGantt, which nearly
 * every other method checks for null. Ending a task runs markTaskComplete, then
 * staticRemoveNotification, which rewrites task times and notifications in one database
 * transaction and restarts TaskNotificationService. Zoom, start time and first visible row are
 * saved per schedule id in onPause and restored by setZoomAndStart. The static Task.sCurrentTime
 * is set before recalculations and reset to 0 on pause.
 */
package de.ixsatro.ttf

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import com.google.android.material.navigation.NavigationView

import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.dialogs.AbstractTaskSortDialog
import de.ixsatro.ttf.dialogs.ChangeScheduleTimesDialog
import de.ixsatro.ttf.dialogs.SortScheduleDialog
import de.ixsatro.ttf.dialogs.ZoomPlusDialog
import de.ixsatro.ttf.fragments.ConfirmationDialog
import de.ixsatro.ttf.gantt.GanttView
import de.ixsatro.ttf.gantt.TaskListView
import de.ixsatro.ttf.gantt.TaskView
import de.ixsatro.ttf.gantt.VisualizationActivity
import de.ixsatro.ttf.gcalendar.DeviceCalendarSyncService
import de.ixsatro.ttf.sync.SyncSupport

import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ShowActiveScheduleActivity : ThemedActivity(), View.OnClickListener, View.OnLongClickListener
        , ServiceConnection, ZoomPlusDialog.ZoomPlusCallback, AbstractTaskSortDialog.TaskSortable, NavigationView.OnNavigationItemSelectedListener {

    companion object {

        /**
         * Preference key for the index of the shown ViewSwitcher child; switchView writes it and
         * the scheduleLoaded observer restores it through the spinner.
         */
        const val KEY_RUNNING_SCHEDULE_VIEW = "de.ixsatro.ttf.running.schedule.view"
        /**
         * Preference key that decides whether ending a task now asks for confirmation first; it
         * defaults to true and is also passed to createArgs of the dialog.
         */
        private const val KEY_CONFIRM_QUIT_TASK = "sasa_confirm_quit_task"
        /**
         * Preference key that decides whether marking a task complete asks for confirmation first;
         * it defaults to true.
         */
        private const val KEY_MARK_TASK_COMPLETE = "sasa_mark_task_complete"
        /**
         * Request code for the calendar permission request; onRequestPermissionsResult handles
         * only this code and hands any other code to super.
         */
        const val REQUEST_PERMISSION_CALENDAR = 1
        /**
         * Preference key for the task row height multiplier, read in onCreate with a default of 40
         * and passed to TaskView.changeViewHeight together with the display density.
         */
        const val KEY_TASK_SIZE_SASA = "sasa_task_size"
        /**
         * Intent extra that, when present, replaces the schedule's own name in the header.
         */
        const val KEY_OVERRIDE_SCHEDULE_NAME = "sasa_override_schedule_name"

        /**
         * One buffer shared by all callers of updateProgressBar, so each use locks it and empties
         * it before and after.
         */
        val sb = StringBuilder()

        /**
         * Fills a progress bar and its label from a duration and a start time, both in
         * milliseconds. The bar counts whole seconds. Example: duration 3,600,000 and start
         * 900,000 ms ago give max 3600, progress 900 and the split time of 900 seconds followed by
         * " / 25%". With a non-null manualText the bar drops to 0 and only that text is shown.
         */
        fun updateProgressBar(
            pb: ProgressBar,
            tv: TextView,
            duration: Long,
            start: Long,
            manualText: String?
        ) {
            synchronized(sb) {
                sb.setLength(0)
                if (manualText == null) {
                    val now = System.currentTimeMillis()
                    // Caps elapsed time at the duration so the bar stays at 100% after the end.
                    // Before the start the value is negative.
                    val done = min(duration, now - start)
                    // Clamps a negative elapsed time to 0 for the bar and the percentage. The
                    // label still uses the signed value.
                    val doneInt = max(0L, done)
                    pb.max = (duration / 1000).toInt()
                    pb.progress = (doneInt / 1000).toInt()
                    // SplitTime gets the absolute number of seconds, and the sign is added by hand
                    // below. Example: a start 30 s in the future shows "-" and then 30 seconds.
                    val st = Schedule.SplitTime((abs(done) / 1000).toInt())
                    if (done < 0) {
                        sb.append('-')
                    }
                    sb.append(st.toShortString()).append("  ")
                    // A zero duration skips the percentage, which would otherwise divide by zero.
                    if (duration > 0) {
                        sb.append(" / ").append(doneInt * 100 / duration).append('%')
                    }
                } else {
                    pb.progress = 0
                    sb.append(manualText)
                }
                tv.text = sb.toString()
                sb.setLength(0)
            }
        }

        @JvmStatic
        fun staticRemoveNotification(context: Context, schedule: Schedule?, taskId: Long,
                                     endTaskNow: Boolean, endCompletelyInSeconds: Int) {
            schedule?.let {
                val sid = it.id
                val db = DB.get()
                val task = it.get(taskId) ?: return
                // Completion time in epoch seconds. A value of 0 means now; any other value is
                // used but never earlier than the task's calculated start. Example: calculated
                // start 1000 and a requested 900 give 1000, so the duration becomes 0.
                var now = if (endCompletelyInSeconds == 0) {
                    (System.currentTimeMillis() / 1000).toInt()
                } else {
                    max(task.calculatedStartTime, endCompletelyInSeconds)
                }
                // The in-memory task is set to complete before the database work. The finally
                // block below ends the transaction even if a step throws, and the transaction is
                // marked successful only after every step has run.
                task.progress = 100
                try {
                    db.beginTransaction()
                    db.markStartedTaskComplete(taskId)
                    // A task completed at or after its calculated end is only marked complete in
                    // the database. Times and notifications stay as they are.
                    if (now < task.calculatedEndTime) {
                        if (endTaskNow) {
                            // Shortens the task to the time that has already passed. Example:
                            // calculated start 1000 and now 1600 give a duration of 600 seconds.
                            // The max keeps it from going negative.
                            val duration = max(0, now - task.calculatedStartTime)
                            task.duration = duration
                        }
                        // Drops every future notification of the schedule. The loop below adds
                        // them back only for tasks that are still unfinished.
                        db.deleteNotificationsInFuture(sid!!)
                        if (endTaskNow) {
                            // Sets the shared current time to the wall clock, not to the chosen
                            // completion time, before the schedule is recalculated.
                            Task.sCurrentTime = (System.currentTimeMillis() / 1000).toInt()
                            it.calc()
                        }
                        val size = it.size()
                        // Visits each task by position. When the task was ended now, each one's
                        // recalculated start, end and duration are stored, because shortening one
                        // task can move the ones after it.
                        for (i in 0 until size) {
                            val t = it.getByPosition(i)
                            if (endTaskNow) {
                                db.updateStartedTask(t.id, t.calculatedStartTime, t.calculatedEndTime, t.duration)
                            }
                            if (t.progress < 100) {
                                if (t.isNotifyStart || t.isNotifyEnd) {
                                    // A notification is added back if the task's end is still
                                    // ahead and it notifies at the end, or if its start is still
                                    // ahead. Example: with now 2000, a task from 1500 to 2500 that
                                    // notifies only at the start gets none.
                                    if (t.calculatedEndTime > now && t.isNotifyEnd || t.calculatedStartTime > now) {
                                        db.addNotification(sid, t)
                                    }
                                }
                            }
                        }
                        it.setModifiedNow()
                        // The schedule's minimum and maximum times are kept in seconds, and the
                        // database gets milliseconds.
                        db.updateStartedSchedule(sid, it.minimumTime * 1000L, it.maximumTime * 1000L, it.lastModified)
                        // Starts TaskNotificationService with the schedule id as "_id" after the
                        // notification rows were rewritten.
                        val startIntent = Intent(context, TaskNotificationService::class.java)
                              .putExtra("_id", sid)
                        context.startService(startIntent)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

    }

    // The view model is created lazily the first time it is read, and it is shared by all
    // observers registered in onCreate.
    private val simpleTask = viewModels<ShowActiveScheduleViewModel>()
    private val viewModel: ShowActiveScheduleViewModel
        get() = simpleTask.value

    // Null until the scheduleLoaded observer has set up the chart, so zoom actions before that do
    // nothing.
    private var mGantt: GanttView? = null
    // The loaded running schedule. It is set by the scheduleLoaded observer and is also the object
    // that staticRemoveNotification changes.
    internal var mSchedule: Schedule? = null
    // Local pause state. togglePause flips it at once, and while it is true the invalidate
    // observer recalculates and shows the pause text.
    private var mIsPaused: Boolean = false
    // While true, every invalidate tick recalculates the schedule.
    private var mHasManualStartTask: Boolean = false
    // Progress text shown while the schedule is paused. It is filled with the is_paused string the
    // first time it is needed.
    private var mManualText: String? = null
    // Set after a recreation so onResume applies the keep-screen-on flag again without a toast. It
    // is reset after that one use.
    private var mNoWakeLockToast: Boolean = false

    // Binder of TaskNotificationService, stored by onServiceConnected and cleared on disconnect or
    // on a failed unbind. The schedulePaused observer sends transaction code 1 through it.
    private var mTaskDeletionBinder: IBinder? = null

    // True only when the app is paid and the calendar permissions were granted.
    // onSaveInstanceState checks it before it asks for a calendar sync.
    private var mayCanSyncCalendar: Boolean = false

    // Confirmation dialog for ending a task now. OK passes endTaskNow true, so the task is
    // shortened and the schedule is recalculated. A task id of -1, or a host that is not this
    // activity, does nothing.
    class ConfirmQuitTask : ConfirmationDialog() {
        override fun okPressed() {
            getTaskId().takeIf { it != -1L }?.let { taskId ->
                val activity = activity
                when (activity) {
                    is ShowActiveScheduleActivity -> {
                        activity
                    }
                    else -> {
                        null
                    }
                }?.markTaskComplete(taskId, true)
            }
        }
    }

    // Confirmation dialog for marking a task complete. It passes endTaskNow false, so the task's
    // duration and the other tasks' times are not changed.
    class MarkTaskComplete : ConfirmationDialog() {
        override fun okPressed() {
            getTaskId().takeIf { it != -1L }?.let { taskId ->
                val activity = activity
                when (activity) {
                    is ShowActiveScheduleActivity -> {
                        activity
                    }
                    else -> {
                        null
                    }
                }?.markTaskComplete(taskId, false)
            }
        }
    }

    // Dialog for ending a task at a time the user picks. The picker starts at now. The "taskid"
    // argument is set by onContextItemSelected.
    class QuitTaskSetFinishTime : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = activity
            val scheduleActivity: ShowActiveScheduleActivity?
            when (activity) {
                is ShowActiveScheduleActivity -> {
                    scheduleActivity = activity
                }
                else -> {
                    scheduleActivity = null
                }
            }

            val view = layoutInflater.inflate(R.layout.date_time_button_view, null) as DateTimeButtons
            view.setNowMode()
            view.setTimeToNow()

            return AlertDialog.Builder(scheduleActivity)
                .setTitle(R.string.quit_task_set_time)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val taskId = arguments?.getLong("taskid", -1L) ?: -1L
                    if (taskId != -1L) {
                        // The picker time is in milliseconds and is turned into epoch seconds.
                        // staticRemoveNotification then clamps it to the task's calculated start.
                        scheduleActivity?.markTaskComplete(taskId, true, (view.time / 1000).toInt())
                    }
                }
                .create()
        }
    }

    /* (non-Javadoc)
     * Activity-override for onPause. Used to save zoom factor.
     */
    override fun onPause() {
        // Unbinds from TaskNotificationService if a binder was received. An exception during
        // unbind clears the stored binder.
        if (mTaskDeletionBinder != null) {
            try {
                unbindService(this)
            } catch (e: Exception) {
                mTaskDeletionBinder = null
            }
        }
        // Resets the shared current time that recalcSchedule and staticRemoveNotification set.
        Task.sCurrentTime = 0
        super.onPause()
        // Keys carry the schedule id, so each schedule keeps its own zoom factor, start position
        // and first visible row.
        mGantt?.let { gantt ->
            mSchedule?.let { schedule ->
                val sid = schedule.id
                prefs.edit().putFloat("szoom$sid", gantt.zoomFactor)
                    .putInt("stpos$sid", gantt.starttime)
                    .putInt("sfirst$sid", gantt.listView.firstVisiblePosition)
                    .apply()
            }
        }
    }

    override fun onStart() {
        // For paid users, any pending device calendar sync is cancelled while the screen is shown.
        // onSaveInstanceState asks for one again.
        if (MyApp.getInstance()!!.isPaid()) {
            DeviceCalendarSyncService.cancelSync()
        }
        super.onStart()
        // On the first start mGantt is still null, so there the scheduleLoaded observer restores
        // zoom and start instead.
        mGantt?.let { gantt ->
            mSchedule?.let { schedule ->
                setZoomAndStart(gantt, schedule)
            }
        }
    }

    /**
     * Sets the zoom factor and the start time of the scheduler diagram both taken from
     * the shared preferences.
     */
    private fun setZoomAndStart(gantt: GanttView, schedule: Schedule) {
        // With nothing saved, the defaults are zoom 1, start -1 and first row 0. Zoom 1 and start
        // -1 are the same values a long press on zoom minus sets.
        val sid = schedule.id
        val zoom = prefs.getFloat("szoom$sid", 1f)
        val start = prefs.getInt("stpos$sid", -1)
        val first = prefs.getInt("sfirst$sid", 0)
        gantt.setZoomFactorAndStarttime(zoom, start)
        gantt.setFirstVisibleItem(first)
    }

    override fun onResume() {
        super.onResume()
        // The keep-screen-on state lives in this activity's private preferences. It is applied
        // again on each resume, with a toast unless the activity was just recreated.
        setFlagKeepScreenOn(getPreferences(Context.MODE_PRIVATE).getBoolean("wakelock", false), !mNoWakeLockToast)
        mNoWakeLockToast = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_active)
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)?.also { it.setTitle("") }
        setSupportActionBar(toolbar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // The spinner position chooses the ViewSwitcher child. Its saved value is selected only
        // after the schedule has loaded.
        val spinner = findViewById<Spinner>(R.id.toolbar_spinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                switchView(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // A non-null saved state means recreation, which suppresses the next wake-lock toast.
        savedInstanceState?.let {
            mNoWakeLockToast = true
        }

        findViewById<View>(R.id.schedule_active_zoom_plus).setOnClickListener(this)
        findViewById<View>(R.id.schedule_active_zoom_minus).setOnClickListener(this)
        findViewById<View>(R.id.schedule_active_zoom_plus).setOnLongClickListener(this)
        findViewById<View>(R.id.schedule_active_zoom_minus).setOnLongClickListener(this)
        findViewById<View>(R.id.schedule_active_play_pause).setOnClickListener(this)
        findViewById<View>(R.id.change_time).setOnClickListener(this)
        findViewById<View>(R.id.auto_zoom).setOnClickListener(this)
        findViewById<View>(R.id.sort).setOnClickListener(this)
        findViewById<View>(R.id.sync_cloud).setOnClickListener(this)

        // Row height is set statically on TaskView before any view gets the schedule.
        val heightMultiplier = prefs.getInt(KEY_TASK_SIZE_SASA, 40)
        val displayDensity = displayDensity
        TaskView.changeViewHeight(heightMultiplier, displayDensity)

        // Reapplies the stored auto-zoom state. Old and new values match here, so no toast
        // appears.
        setAutoZoom(prefs.getBoolean("autozoom_active", false))

        // The database is initialised before loadSchedule and before any completion can reach
        // DB.get().
        DB.init(this)

        // Receives a pair of the schedule and a flag. A null schedule closes the activity. If the
        // flag is true, the result is set to OK and the play/pause button is hidden; otherwise the
        // pause state comes from the schedule.
        viewModel.scheduleLoaded.observe(this) {
            mSchedule = it.first
            if (it.first != null) {
                val toggleButton = findViewById<ImageButton>(R.id.schedule_active_play_pause)
                if (it.second) {
                    setResult(Activity.RESULT_OK, intent)
                    toggleButton.visibility = View.GONE
                } else {
                    mIsPaused = it.first?.isPaused() ?: false
                    updatePauseButton(mIsPaused)
                }
                mHasManualStartTask = it.first?.hasManualStartTask() ?: false
                val gantt = findViewById<GanttView>(R.id.schedule_active_gantt)
                gantt.setDisplayDensity(displayDensity)
                gantt.enableTimeline()
                gantt.setSchedule(it.first)
                gantt.setEyeGuideMainEnabled(prefs.getBoolean("eye_guide_main", true))
                gantt.setEyeGuideSubEnabled(prefs.getBoolean("eye_guide_sub", false))
                val listView = gantt.listView
                gantt.setOnGanttEventListener(GanttEventListener(this))
                // Long pressing a chart row opens the context menu, whose adapter row id is used
                // as the task id.
                registerForContextMenu(listView)
                listView.isScrollbarFadingEnabled = true
                // The first zoom restore happens here, because onStart ran before mGantt existed.
                setZoomAndStart(gantt, it.first!!)
                mGantt = gantt

                val overrideScheduleName = intent.getStringExtra(KEY_OVERRIDE_SCHEDULE_NAME)

                val taskList = findViewById<TaskListView>(R.id.schedule_active_task_list)
                taskList.setSchedule(it.first!!, true)

                findViewById<TextView>(R.id.schedule_name).text = overrideScheduleName
                    ?: it.first!!.name
                val description = it.first!!.description
                // An empty or missing description hides the description view instead of showing a
                // blank line.
                if (description != null && description.isNotEmpty()) {
                    findViewById<TextView>(R.id.schedule_description).text = description
                } else {
                    findViewById<View>(R.id.schedule_description).visibility = View.GONE
                }
                findViewById<View>(R.id.schedule_times).visibility = View.GONE
                // Selecting the saved position fires the spinner listener, which calls switchView.
                spinner.setSelection(prefs.getInt(KEY_RUNNING_SCHEDULE_VIEW, 0))
                taskList.isScrollbarFadingEnabled = true

                updateSyncButton()

                val app = MyApp.getInstance()!!
                // For paid users, a gCalendarStatus of 2 needs both calendar permissions. If
                // either is missing, they are requested, and onRequestPermissionsResult sets the
                // sync flag.
                if (app.isPaid() && it.first!!.gCalendarStatus == 2) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        mayCanSyncCalendar = true
                    } else {
                        ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),
                            REQUEST_PERMISSION_CALENDAR)
                    }
                }
            } else {
                finish()
            }
        }

        val viewSwitcher = findViewById<ViewSwitcher>(R.id.schedule_active_switcher)
        val progressBar = findViewById<ProgressBar>(R.id.schedule_started_progress)
        val progressBarText = findViewById<TextView>(R.id.schedule_started_progress_text)
        // Ticks are ignored unless the activity is at least STARTED. Paused or manual-start
        // schedules are recalculated on every tick before the current view is redrawn.
        viewModel.invalidate.observe(this) {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@observe
            if (mIsPaused) {
                recalcSchedule()
                if (mManualText == null) {
                    mManualText = getString(R.string.is_paused)
                }
            }
            if (mHasManualStartTask) {
                recalcSchedule()
            }
            val view = viewSwitcher.currentView
            // A ListView needs invalidateViews so its rows are bound again. Other children only
            // need a redraw.
            if (view is ListView) {
                view.invalidateViews()
            } else {
                view.invalidate()
            }
            // The tick's duration and absolute time are in seconds and are scaled to milliseconds.
            // The pause text replaces the live progress only while paused.
            updateProgressBar(progressBar, progressBarText,
                it.duration * 1000L, it.absoluteTime * 1000L, if (mIsPaused) mManualText else null)
        }

        // After a manual start, the flag, the sync button and the notification service are updated
        // for the same schedule.
        viewModel.manualTaskStarted.observe(this) {
            mHasManualStartTask = it.hasManualStartTask()
            updateSyncButton()
            startService(Intent(this, TaskNotificationService::class.java)
                .putExtra("_id", it.id))
        }

        viewModel.schedulePaused.observe(this) {
            mGantt?.setTaskData(it.taskData, it.id!!)
            updatePauseButton(true)
            Toast.makeText(this, getString(R.string.schedule_paused), Toast.LENGTH_SHORT).show()

            // Tells a bound notification service about the pause through transaction code 1 with
            // the schedule id. Without a binder, or after a RemoteException, it binds with
            // BIND_AUTO_CREATE and the "_id" extra, and onServiceConnected keeps the binder for
            // later.
            var flag = false
            mTaskDeletionBinder?.let { binder ->
                val data = Parcel.obtain()
                try {
                    data.writeLong(it.id!!)
                    binder.transact(1, data, null, 0)
                    flag = true
                } catch (e: RemoteException) {
                    // go on without binder
                } finally {
                    data.recycle()
                }
            }
            if (!flag) {
                bindService(Intent(this, TaskNotificationService::class.java)
                    .putExtra("_id", it.id), this, Context.BIND_AUTO_CREATE)
            }
        }

        viewModel.scheduleResumed.observe(this) {
            mGantt?.setTaskData(it.taskData, it.id!!)
            updatePauseButton(false)
            Toast.makeText(this, getString(R.string.schedule_resumed), Toast.LENGTH_SHORT).show()

            updateSyncButton()

            // Resuming starts the notification service again so it works from the resumed times.
            startService(Intent(this, TaskNotificationService::class.java)
                .putExtra("_id", it.id))
        }

        // After a time change the chart is rebuilt, and its start is moved by the same amount so
        // the visible window follows the tasks.
        viewModel.timeChange.observe(this) {
            updateGantt()
            rezoom(it)
        }

        viewModel.updateGantt.observe(this) { updateGantt() }

        // Called last, so all observers above are registered before any result is posted.
        viewModel.loadSchedule(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("dummy", 0)
        mSchedule?.let { schedule ->
            val app = MyApp.getInstance()!!
            // Asks for a cancelable device calendar sync of this schedule when the activity saves
            // its state. onStart cancels it again if the user comes back.
            if (app.isPaid() && mayCanSyncCalendar
                && schedule.gCalendarStatus == 2) {
                val sid = schedule.id!!
                DeviceCalendarSyncService.requestCancelableSync(sid, true)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION_CALENDAR -> {
                // Only the first result is checked, which is WRITE_CALENDAR in the requested
                // order. The flag also needs a paid app.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val app = MyApp.getInstance()!!
                    mayCanSyncCalendar = app.isPaid()
                }
            }

            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun updateSyncButton() {
        mSchedule?.let { schedule ->
            if (SyncSupport.isSynced(schedule.id!!, true)) {
                findViewById<View>(R.id.sync_cloud).also {
                    it.visibility = View.VISIBLE
                    if (schedule.lastModified <= SyncSupport.getAppTimestamp(
                            this, schedule.id!!, 2
                        )
                    ) {
                        it.isEnabled = false
                    } else {
                        it.isEnabled = true
                    }
                }
                findViewById<View>(R.id.simple_sync).visibility = View.VISIBLE
                findViewById<View>(R.id.simple_sync_unsaved).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.simple_sync).visibility = View.GONE
                findViewById<View>(R.id.simple_sync_unsaved).visibility = View.GONE
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // A manual zoom step first turns auto zoom off, with its toast.
            R.id.schedule_active_zoom_plus -> {
                mGantt?.let { gantt ->
                    if (gantt.isAutoZoom) {
                        setAutoZoom(false)
                    }
                    gantt.zoomIn()
                }
            }

            R.id.schedule_active_zoom_minus -> {
                mGantt?.let { gantt ->
                    if (gantt.isAutoZoom) {
                        setAutoZoom(false)
                    }
                    gantt.zoomOut()
                }
            }

            R.id.schedule_active_play_pause -> {
                togglePause()
            }

            R.id.change_time -> {
                // withStarted waits until the activity is at least STARTED, so the dialog is not
                // shown after the state was saved.
                lifecycleScope.launch {
                    withStarted {
                        mSchedule?.let {
                            val fmt = ChangeScheduleTimesDialog()
                            val a = Bundle()
                            a.putInt("starttime", it.absoluteTime)
                            fmt.arguments = a
                            fmt.show(supportFragmentManager, "change_schedule_time")
                        }
                    }
                }
            }

            R.id.auto_zoom -> {
                // Flips the stored auto-zoom flag; setAutoZoom updates the button, the chart and
                // the preference.
                val old = prefs.getBoolean("autozoom_active", false)
                setAutoZoom(!old)
            }

            R.id.sort -> {
                lifecycleScope.launch {
                    withStarted {
                        mSchedule?.let {
                            // The dialog gets the current sort settings. The chosen ones come back
                            // through sortChange.
                            val b = Bundle().apply {
                                putInt("sort1", it.sortPrimary)
                                putInt("sort2", it.sortSecondary)
                                putBoolean("sort_asc1", it.isSortPrimaryAscending)
                                putBoolean("sort_asc2", it.isSortSecondaryAscending)
                            }
                            val fragment = SortScheduleDialog().apply {
                                arguments = b
                            }
                            fragment.show(supportFragmentManager, fragment.fragmentTag)
                        }
                    }
                }
            }

            R.id.sync_cloud -> {
                mSchedule?.let {
                    // The button is disabled at once. updateSyncButton enables it again only when
                    // the schedule is newer than the stored timestamp.
                    findViewById<View>(R.id.sync_cloud).isEnabled = false
                    SyncSupport.syncStartedSchedule(it.id!!, it.lastModified)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sas_options, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val keepScreenOn = getPreferences(Context.MODE_PRIVATE).getBoolean("wakelock", false)
        // The title names the action that the item will perform, which is the opposite of the
        // current state.
        menu.findItem(R.id.screen_lock).setTitle(if (keepScreenOn) R.string.screen_lock_off else R.string.screen_lock_on)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.context_help -> {
                showContextHelp(8)
            }

            R.id.screen_lock -> {
                val keepScreenOn = getPreferences(Context.MODE_PRIVATE).getBoolean("wakelock", false)
                // Flips the keep-screen-on state and always shows a toast.
                setFlagKeepScreenOn(!keepScreenOn, true)
            }

            R.id.search -> {
                // SearchTaskFragment searches the schedule of the activity's ScheduleViewModel.
                mSchedule?.let { ViewModelProvider(this)[ScheduleViewModel::class.java].showRunningSchedule(it) }
                lifecycleScope.launch {
                    withStarted {
                        SearchTaskFragment().apply {
                            arguments = Bundle().apply {
                                putBoolean("manual", true)
                            }
                        }.show(supportFragmentManager, "search_task")
                    }
                }
            }
        }
        // Every item, including unknown ones, is reported as handled.
        return true
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        mSchedule?.let { schedule ->
            (menuInfo as? AdapterView.AdapterContextMenuInfo)?.let {
                // The adapter row id is taken to be the task id.
                val taskId = it.id
                menuInflater.inflate(R.menu.schedule_active_context, menu)
                val task = schedule.get(taskId)
                // A task with an active manual start offers only the manual start entry. Ending it
                // now needs an end still in the future, and marking it complete needs progress
                // below 100 and not -1; a progress of -1 hides that entry.
                val manual = task.hasActiveManualStart()
                val now = (System.currentTimeMillis() / 1000).toInt()

                menu.findItem(R.id.task_manual_start).isVisible = manual
                menu.findItem(R.id.quit_task_now).isVisible = !manual && task.calculatedEndTime > now
                menu.findItem(R.id.quit_task_set_time).isVisible = !manual
                menu.findItem(R.id.mark_task_complete).isVisible = !manual && task.progress < 100 && task.progress != -1
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        (item.menuInfo as? AdapterView.AdapterContextMenuInfo)?.let {
            val taskId = it.id
            when (item.itemId) {
                R.id.quit_task_set_time -> {
                    lifecycleScope.launch {
                        withStarted {
                            val d = QuitTaskSetFinishTime()
                            d.arguments = Bundle(1).apply {
                                putLong("taskid", taskId)
                            }
                            d.show(supportFragmentManager, "qtsft")
                        }
                    }
                }

                R.id.quit_task_now -> {
                    // Without confirmation the task is ended at once, unless the id is -1.
                    val confirm = prefs.getBoolean(KEY_CONFIRM_QUIT_TASK, true)
                    if (confirm) {
                        lifecycleScope.launch {
                            withStarted {
                                val frag = ConfirmQuitTask().apply {
                                    arguments = createArgs(KEY_CONFIRM_QUIT_TASK, R.string.quit_task,
                                        R.string.quit_task_confirmation, taskId)
                                }
                                frag.show(supportFragmentManager, "cqt")
                            }
                        }
                    } else {
                        if (taskId != -1L) {
                            markTaskComplete(taskId, true)
                        }
                    }
                }

                R.id.mark_task_complete -> {
                    if (prefs.getBoolean(KEY_MARK_TASK_COMPLETE, true)) {
                        lifecycleScope.launch {
                            withStarted {
                                MarkTaskComplete().also { f ->
                                    f.arguments = f.createArgs(KEY_MARK_TASK_COMPLETE,
                                        R.string.mark_task_complete,
                                        R.string.mark_task_complete_confirmation,
                                        taskId)
                                }.show(supportFragmentManager, "mtc")
                            }
                        }
                    } else {
                        if (taskId != -1L) {
                            markTaskComplete(taskId, false)
                        }
                    }
                }

                R.id.task_manual_start -> {
                    // The view model starts the task, and the manualTaskStarted observer handles
                    // the result.
                    viewModel.startManualStartTask(taskId)
                }
            }
        }
        // Returns false even for handled items.
        return false
    }

    override fun onLongClick(view: View): Boolean {
        when (view.id) {
            R.id.schedule_active_zoom_plus -> {
                lifecycleScope.launch {
                    withStarted {
                        mSchedule?.let { schedule ->
                            ZoomPlusDialog().apply {
                                arguments = Bundle().apply {
                                    // The dialog gets the schedule's duration, and the chosen
                                    // interval comes back through zoom.
                                    putInt("duration", schedule.duration)
                                }
                            }.show(supportFragmentManager, null)
                        }
                    }
                }
            }

            R.id.schedule_active_zoom_minus -> {
                // Resets to zoom 1 and start -1, the same defaults used when nothing was saved.
                // The auto-zoom state is not changed.
                findViewById<GanttView>(R.id.schedule_active_gantt).setZoomFactorAndStarttime(1f, -1)
            }
        }
        return true
    }

    private fun setAutoZoom(set: Boolean) {
        // The previous value decides whether a toast appears. Setting the same state again stays
        // silent.
        val old = prefs.getBoolean("autozoom_active", false)
        findViewById<ImageButton>(R.id.auto_zoom).setImageLevel(if (set) 1 else 0)
        findViewById<GanttView>(R.id.schedule_active_gantt).setAutoZoom(set)
        prefs.edit().putBoolean("autozoom_active", set).apply()
        if (old != set) {
            Toast.makeText(this,
                    if (set) R.string.zoom_auto_on else R.string.zoom_auto_off,
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Marks the task as complete, removes its notification and refreshes the gantt view
     * and the task list.
     */
    fun markTaskComplete(taskId: Long, endTaskNow: Boolean, endCompletelyInSeconds: Int = 0) {
        // The database and notification work runs first. Then the same schedule object is given to
        // both views again so they redraw with the task complete.
        removeNotification(taskId, endTaskNow, endCompletelyInSeconds)
        mSchedule?.let { schedule ->
            val t = schedule.get(taskId)
            t.progress = 100
        }
        mGantt?.setSchedule(mSchedule)
        findViewById<TaskListView>(R.id.schedule_active_task_list).setSchedule(mSchedule, true)
    }

    // The new sort settings go to the view model with the current schedule. A null schedule
    // ignores them.
    override fun sortChange(primary: Int, secondary: Int, primaryAsc: Boolean, secondaryAsc: Boolean,
                            showCompletedTasks: Boolean) {
        mSchedule?.let { schedule ->
            viewModel.setSort(schedule, primary, secondary, primaryAsc, secondaryAsc,
                showCompletedTasks)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                onBackPressedDispatcher.onBackPressed()
            }

            R.id.tutorial -> {
                showTutorial()
            }

            R.id.documentation -> {
                showDocumentation("3.2")
            }

            R.id.visualization -> {
                val intent = Intent(this, VisualizationActivity::class.java)
                    .putExtra("source", 1)
                startActivity(intent)
            }
        }
        return true
    }

    // @JvmOverloads also creates a Java overload without the completion time, which then defaults
    // to 0, meaning now.
    @JvmOverloads
    fun removeNotification(taskId: Long, endTaskNow: Boolean, endCompletelyInSeconds: Int = 0) {
        staticRemoveNotification(this, mSchedule, taskId, endTaskNow, endCompletelyInSeconds)
    }

    override fun zoom(seconds: Int) {
        // The chosen interval in seconds replaces the zoom, and auto zoom is turned off.
        mGantt?.zoomInterval = seconds
        setAutoZoom(false)
    }

    private fun switchView(pos: Int) {
        findViewById<ViewSwitcher>(R.id.schedule_active_switcher).displayedChild = pos
        // Zoom buttons are enabled only for the first child of the switcher.
        val idx0 = pos == 0
        findViewById<View>(R.id.schedule_active_zoom_minus).isEnabled = idx0
        findViewById<View>(R.id.schedule_active_zoom_plus).isEnabled = idx0
        prefs.edit().putInt(KEY_RUNNING_SCHEDULE_VIEW, pos).apply()
    }

    private fun updatePauseButton(isPaused: Boolean) {
        findViewById<ImageButton>(R.id.schedule_active_play_pause).setImageResource(if (isPaused) R.drawable.ic_play_arrow_black_24dp else
            R.drawable.ic_pause_black_24dp)
    }

    private fun togglePause() {
        // The timestamp is taken before the state check and goes to the view model in
        // milliseconds.
        val ts = System.currentTimeMillis()
        mSchedule?.let { schedule ->
            val isPaused = schedule.isPaused
            // The local flag flips at once, before the view model reports the change. Without a
            // schedule a cannot_pause toast is shown.
            mIsPaused = !isPaused
            if (!isPaused) {
                viewModel.pauseSchedule(ts)
            } else {
                viewModel.resumeSchedule(ts)
            }
        } ?: run {
            Toast.makeText(this, R.string.cannot_pause, Toast.LENGTH_SHORT).show()
        }
    }

    private fun recalcSchedule() {
        // Sets the shared current time to now, in epoch seconds, and asks the chart to recompute.
        Task.sCurrentTime = (System.currentTimeMillis() / 1000).toInt()
        updateGantt()
    }

    private fun updateGantt() {
        mGantt?.scheduleChanged()
    }

    private fun rezoom(timeChange: Int) {
        mGantt?.let {
            // Keeps the zoom factor and moves the start by the shift. Example: start 3600 with a
            // shift of 600 gives 4200.
            it.setZoomFactorAndStarttime(it.zoomFactor, it.starttime + timeChange)
        }
    }

    /**
     * Whether the device will not go to sleep. Immediately sets the flag.
     *
     * @param on
     * The new status.
     * @param toast
     * If set to true a toast with the new status will be displayed.
     */
    private fun setFlagKeepScreenOn(on: Boolean, toast: Boolean) {
        // Stored in this activity's private preferences, not in prefs, which is also where
        // onResume and the options menu read it.
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("wakelock", on).apply()
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (toast) {
            Toast.makeText(this, if (on) R.string.msg_screen_lock_on
            else R.string.msg_screen_lock_off, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // Stored for the pause path. onPause uses it to decide whether to unbind.
        mTaskDeletionBinder = service
    }

    override fun onServiceDisconnected(name: ComponentName) {
        mTaskDeletionBinder = null
    }

}
