/*
 * Hosts the editor for one project or schedule: a drawer and toolbar around a ProjectFragment
 * whose content view is picked with the toolbar spinner, plus toolbar buttons for zooming,
 * sorting, syncing, adding tasks and interaction modes. User actions are mostly forwarded to the
 * activity-scoped ScheduleViewModel, and its LiveData events come back through observers
 * registered in onCreate. The numeric mode in viewModel.mMode decides which overlay fragment,
 * stored under TAG_OVERLAY, sits above the chart, and endModes resets it to -1. Sub-screens such
 * as task edit, properties, calendars and resources replace the container on the back stack
 * through attachFragment. SABackStackListener restores the toolbar and re-marks the edited task
 * when that stack empties again. Loading starts in projectFragmentViewCreated, and projectLoaded
 * then fills the spinner, menu and sync buttons.
 */
package de.ixsatro.ttf

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.AdapterContextMenuInfo
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import com.google.android.material.navigation.NavigationView

import de.ixsatro.ttf.calendar.CalendarFragment
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.dialogs.AbstractSortDialog
import de.ixsatro.ttf.dialogs.AbstractTaskSortDialog
import de.ixsatro.ttf.dialogs.MoveProjectInTimeDialog
import de.ixsatro.ttf.dialogs.SendBrokenProject
import de.ixsatro.ttf.dialogs.ShowModesDialog
import de.ixsatro.ttf.dialogs.SortConnectionsDialog
import de.ixsatro.ttf.dialogs.ZoomPlusDialog
import de.ixsatro.ttf.gantt.AbstractProjectFragment
import de.ixsatro.ttf.gantt.GanttFragment
import de.ixsatro.ttf.gantt.GanttView
import de.ixsatro.ttf.gantt.ICanInteract
import de.ixsatro.ttf.gantt.ResAssignFragment
import de.ixsatro.ttf.gantt.TaskView
import de.ixsatro.ttf.gantt.VisualizationActivity
import de.ixsatro.ttf.gantt.fragments.TaskEditBarFragment
import de.ixsatro.ttf.gantt.fragments.TaskEditBarSettingsDialog
import de.ixsatro.ttf.res.ResourceFragment
import de.ixsatro.ttf.util.ApiLevel31
import de.ixsatro.ttf.util.Utils
import de.ixsatro.ttf.views.AbstractOverlay
import de.ixsatro.ttf.views.ConnectTaskDirectOverlay
import de.ixsatro.ttf.views.ConnectTaskOverlay
import de.ixsatro.ttf.views.DelayOverlay
import de.ixsatro.ttf.views.GroupAndMoveOverlay
import de.ixsatro.ttf.views.NotificationsOverlay
import de.ixsatro.ttf.views.ProgressOverlay
import de.ixsatro.ttf.views.TaskColorsOverlay

import kotlinx.coroutines.launch

/**
 * Implements the callbacks of the gantt view, the sort and zoom dialogs, the navigation drawer and
 * the mode interface, so the fragments and dialogs reach the view model through this activity.
 */
class ScheduleActivity :
    ThemedActivity(),
    View.OnClickListener,
    View.OnLongClickListener,
    GanttView.OnGanttEvent,
    GanttView.GanttListViewListener,
    IModes,
    ZoomPlusDialog.ZoomPlusCallback,
    AbstractTaskSortDialog.TaskSortable,
    SortConnectionsDialog.ConnectionSortable,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate, so it is null before that; it switches between the drawer icon and the
     * up arrow in setToolbarContents.
     */
    private var mActionBarDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Starts empty in onCreate and is filled only once, by initActionBarNavigation when the
     * project is known; later calls see it non-empty and skip the refill.
     */
    private lateinit var mActionBarNaviAdapter: ArrayAdapter<String>
    /**
     * Stays null when the layout has no toolbar_spinner, and every use is null-safe for that case.
     */
    private var mToolbarSpinner: Spinner? = null
    /**
     * Read from the intent extra "manual", defaulting to true. It picks the preference key for the
     * stored view, is passed as "manual" to dialogs and fragments, and gates the calendar dialog
     * for new projects.
     */
    internal var mIsProject = false
    /**
     * Set by onReturnId and used once by showGanttContextMenu, which clears it again, so a context
     * menu opens only after a fresh tap.
     */
    private var mReturnIdView: View? = null

    /**
     * The overlay of the current interaction mode. setInteractionMode sets it, onCreate finds it
     * again by tag after recreation, and endModes nulls it.
     */
    internal var mOverlayFragment: Fragment? = null
    /**
     * Created in onCreate before it is registered; onSaveInstanceState and editTask use it
     * directly.
     */
    private lateinit var mBackStackListener: SABackStackListener

    /**
     * The view fragment currently shown. Only changePrjFragment sets it, and while it is null most
     * toolbar actions do nothing because their calls are null-safe.
     */
    var prjFragment: AbstractProjectFragment? = null
        private set

    /**
     * Scoped to the activity, so the loaded project, the mode and the selected task id survive
     * configuration changes.
     */
    internal val viewModel: ScheduleViewModel by viewModels()

    /**
     * Registered while the activity is constructed, as the result API requires. Any result,
     * including a cancel, makes the view fragment redraw its visualization.
     */
    private val changeVisualization: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            prjFragment?.updateVisualization()
        }

    /**
     * Receives the result of BatchAddActivity: parallel lists of task names and durations plus
     * options for how they are added.
     */
    private val startBatchAdd: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res != null) {
                // Only a RESULT_OK result that carries data goes on; a cancel or an empty result
                // adds nothing.
                res.data?.takeIf { res.resultCode == RESULT_OK }?.let { data ->
                    val newTaskNames = data.getStringArrayListExtra("name")
                    val newTaskDurations = data.getIntegerArrayListExtra("duration")
                    // A missing "task_edit_time_type" extra counts as true.
                    val time = data.getBooleanExtra("task_edit_time_type", true)
                    val resGroup = data.getStringExtra("res_group")

                    // Both lists must be present. If either is null nothing is added, and their
                    // lengths are not compared here.
                    if (newTaskNames != null && newTaskDurations != null) {
                        // Runs in lifecycleScope, so the batch add is cancelled if the activity is
                        // destroyed while it runs.
                        lifecycleScope.launch {
                            ScheduleBatchAdd(this@ScheduleActivity, newTaskNames, newTaskDurations, time, resGroup).run()
                        }
                    }
                }
            }
        }

    /**
     * Looks the container fragment up by tag. It is null until the transaction committed in
     * onCreate has run.
     */
    private val projectFragment: ProjectFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAG_PROJECT) as? ProjectFragment

    /**
     * Checks by container id, so it turns false as soon as attachFragment has replaced the
     * ProjectFragment with a sub-screen.
     */
    private val isProjectFragmentAttached: Boolean
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) is ProjectFragment

    /**
     * Both views are looked up again on each call instead of being cached.
     */
    private fun getSyncDiscView(): View = findViewById(R.id.edit_schedule_save)
    private fun getSyncCloudView(): View = findViewById(R.id.sync_cloud)

    /**
     * Pass-through to the view model, which owns all changes to the task data.
     */
    fun splitTask(taskId: Long) {
        viewModel.splitTask(taskId)
    }

    /**
     * Closes the drawer before acting on the item and returns true for every item, including
     * unknown ones, so the drawer treats each as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        when (item.itemId) {
            // Goes through the dispatcher, so a sub-screen on the back stack is popped before the
            // activity finishes.
            R.id.back -> onBackPressedDispatcher.onBackPressed()
            R.id.documentation -> showDocumentation("2.5")
            // Export is offered only once a project is loaded; before that the item is ignored.
            R.id.export -> viewModel.mProject?.let { p ->
                showExportDialog(p.id, mIsProject)
            }
            R.id.prj_properties -> showProjectProperties(mIsProject)
            // The dialog waits in withStarted until the lifecycle is at least STARTED, so its
            // fragment transaction is not committed while the activity is stopped.
            R.id.settings -> lifecycleScope.launch {
                lifecycle.withStarted {
                    TaskEditBarSettingsDialog().show(supportFragmentManager, null)
                }
            }
            R.id.tutorial -> showTutorial()
            // Opens the visualization settings with source 0. When it returns, changeVisualization
            // refreshes the chart.
            R.id.visualization -> Intent(this, VisualizationActivity::class.java)
                .putExtra("source", 0).let {
                    changeVisualization.launch(it)
                }
        }
        return true
    }

    /**
     * The S and W keys go straight to the gantt view, but only while a gantt fragment is shown and
     * its view has focus; that view's result is returned. Every other key, and S or W without a
     * focused gantt, takes the normal dispatch path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode: Int = event.keyCode
        // S and W are handled by the focused gantt view
        if (keyCode == KeyEvent.KEYCODE_S || keyCode == KeyEvent.KEYCODE_W) {
            val frag = prjFragment as? GanttFragment
            if (frag != null) {
                val gv = frag.gantt
                if (gv != null && gv.hasFocus()) {
                    return gv.dispatchKeyEvent(event)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Stores the listener's two flags next to the normal state, so marking a task and the pending
     * calendar dialog survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mBackStackListener.onSaveInstanceState(outState)
    }

    /**
     * Switches the toolbar between two states. On the primary screen it shows the drawer icon, the
     * spinner and the button bars, with no title. On a sub-screen it shows the up arrow, hides the
     * spinner and bars, and takes the title from the fragment in the container if it implements
     * ITitled.
     */
    fun setToolbarContents(isPrimaryFragment: Boolean) {
        val ab = supportActionBar
        ab?.let {
            var toolbarSpinnerDisplayMode = View.GONE
            var actionBarText: String? = null
            if (isPrimaryFragment) {
                // Home-as-up is turned off so the drawer toggle draws its own indicator instead.
                it.setDisplayHomeAsUpEnabled(false)
                mActionBarDrawerToggle?.isDrawerIndicatorEnabled = true
                toolbarSpinnerDisplayMode = View.VISIBLE
            } else {
                // A fragment that is not ITitled leaves actionBarText null, and setActionBarTitle
                // then hides the title.
                supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
                    if (it is ITitled) {
                        actionBarText = it.getTitle()
                    }
                }
                // With the indicator off, taps on the navigation icon reach the
                // toolbarNavigationClickListener set in onCreate, which acts as back.
                mActionBarDrawerToggle?.isDrawerIndicatorEnabled = false
                it.setDisplayHomeAsUpEnabled(true)
            }
            setActionBarTitle(actionBarText)
            mToolbarSpinner?.visibility = toolbarSpinnerDisplayMode
            // The button containers are optional in the layout, so a missing one is skipped, and
            // all of them follow the spinner's visibility.
            findViewById<View?>(R.id.toolbar_buttons)?.visibility = toolbarSpinnerDisplayMode
            findViewById<View?>(R.id.horizontal_divider)?.visibility = toolbarSpinnerDisplayMode
            findViewById<View?>(R.id.buttons_horizontal_large)?.visibility = toolbarSpinnerDisplayMode
        }
    }

    /**
     * The view model's pause hook runs after the framework pause.
     */
    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    /**
     * Refreshes the toolbar before super.onResume, choosing the primary or the sub-screen state by
     * what the container holds right now, which covers a back stack restored by recreation.
     */
    override fun onResume() {
        setToolbarContents(isProjectFragmentAttached)
        viewModel.onResume()
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
        // updateWidget runs on every stop, after super.onStop.
        updateWidget()
    }

    /**
     * Called once the project fragment's view exists. It applies display preferences to TaskView,
     * wires the long clicks and then either starts loading or creating the project, or, if the
     * view model already holds one, only restores the spinner and view.
     */
    fun projectFragmentViewCreated() {
        // Resets the static Task.sCurrentTime to 0 before anything is drawn.
        Task.sCurrentTime = 0

        val prefs = this.prefs

        // These are static TaskView settings, so they affect every task view. Defaults: collapsed
        // marker on, group surround off, absolute progress on, parent progress on.
        TaskView.setShowCollapsedMarker(prefs.getBoolean(KEY_MARK_COLLAPSED_GROUPS, true))
        TaskView.setShowGroupMarker(prefs.getBoolean(KEY_SURROUND_GROUPS, false))
        TaskView.setProgressCalculationAbsolute(prefs.getBoolean(KEY_PROGRESS_CALCULATION_ABSOLUTE, true))
        TaskView.setShowParentProgress(prefs.getBoolean(KEY_SHOW_PARENT_PROGRESS, true))

        // Long clicks on these four buttons all go to onLongClick, which keys on the view id.
        findViewById<View>(R.id.add_task).setOnLongClickListener(this)
        findViewById<View>(R.id.zoom_plus).setOnLongClickListener(this)
        findViewById<View>(R.id.zoom_minus).setOnLongClickListener(this)
        findViewById<View>(R.id.sort).setOnLongClickListener(this)

        // Level 1 is the auto-zoom-on image and 0 is off, the same mapping setAutoZoom uses.
        findViewById<ImageButton>(R.id.auto_zoom).setImageLevel(
            if (prefs.getBoolean(AUTOZOOM, false)) 1 else 0
        )

        // The sync buttons are refreshed right away; if no project is loaded yet, the cloud button
        // is left as it is.
        updateSyncButton()
        updateModeButtons()

        // Nothing is loaded twice. A project already in the view model, for example after
        // rotation, skips straight to initActionBarNavigation, and a load that is still running is
        // left alone.
        if (viewModel.mProject == null) {
            if (!viewModel.isLoadingProject) {
                val intent = intent
                // The id known to the view model wins over the intent. With mProjectId 42 the
                // project 42 is loaded; with -1 and an intent "_id" of 7, project 7 is loaded;
                // with both -1 and a "filename" extra nothing starts here; with both -1 and no
                // file a new project is created.
                var id = viewModel.mProjectId
                if (id == -1L) {
                    id = intent.getLongExtra("_id", -1)
                }
                if (id == -1L && intent.hasExtra("filename")) {
                    // a file is being opened, nothing to show yet
                } else {
                    // The empty-chart text matches the action, "no tasks" for a new project and
                    // "is loading" for a load. projectLoaded sets it back to "no tasks" when the
                    // load finishes.
                    val emptyStringId: Int
                    if (id == -1L) {
                        viewModel.createProject(intent.getBooleanExtra("manual", true))
                        emptyStringId = R.string.gantt_no_tasks
                    } else {
                        viewModel.loadProject(id, intent.getBooleanExtra("manual", true))
                        emptyStringId = R.string.gantt_is_loading
                    }
                    if (prjFragment is GanttFragment) {
                        (prjFragment as GanttFragment).setGanttEmptyString(emptyStringId)
                    }
                }
            }
        } else {
            // The project is already there, so only the spinner and the chosen view need
            // restoring.
            initActionBarNavigation()
        }
    }

    /**
     * Restores the view chosen last time. Projects and schedules keep separate stored indices,
     * picked by mIsProject.
     */
    private fun initActionBarNavigation() {
        val key: String = if (mIsProject) KEY_VIEW_SWITCHED_PRJ else KEY_VIEW_SWITCHED_SCHEDULE
        val defaultView = prefs.getInt(key, 0)

        val project = viewModel.mProject
        // The adapter is filled only on the first call that has a project. The list is chosen by
        // isManual: one array for manual projects and a second array used for all others.
        if (mActionBarNaviAdapter.isEmpty && project != null) {

            val views: Array<String> =
                resources.getStringArray(
                    if (project.isManual) R.array.schedule_switch_view
                    else R.array.schedule_switch_view_wo_res
                )

            mActionBarNaviAdapter.addAll(* views)

            // A stored index out of range falls back to 0; for example a stored 7 with 5 entries
            // gives 0.
            val viewType = if (defaultView < 0 || defaultView >= views.size) 0 else defaultView

            mToolbarSpinner?.setSelection(viewType)

            // The container fragment switches to the same index the spinner now shows.
            projectFragment?.switchView(viewType)

        } else {
            // adapter already filled: just switch to the stored view
            projectFragment?.switchView(defaultView)
        }
    }

    /**
     * Passes the new configuration to the drawer toggle so its indicator matches.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mActionBarDrawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * Syncs the toggle after the drawer has restored its open or closed state.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mActionBarDrawerToggle?.syncState()
    }

    /**
     * Builds the toolbar and drawer, wires all buttons, adds the ProjectFragment on first creation
     * and registers the view model observers. The order matters because the back stack listener
     * and mIsProject must be set before the observers and fragments use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.project)

        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        // The title stays blank here; setActionBarTitle controls it later.
        toolbar?.title = ""
        setSupportActionBar(toolbar)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        mActionBarDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(mActionBarDrawerToggle as ActionBarDrawerToggle)

        // Only reached while the drawer indicator is off, meaning a sub-screen is shown, and then
        // the navigation icon acts as back.
        mActionBarDrawerToggle?.toolbarNavigationClickListener = View.OnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // Starts empty; the view names are added in initActionBarNavigation once the project type
        // is known.
        mActionBarNaviAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item)
        mActionBarNaviAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<Spinner?>(R.id.toolbar_spinner)?.let { spinner ->
            mToolbarSpinner = spinner
            spinner.adapter = mActionBarNaviAdapter
            // On each selection the active mode is ended first so no overlay from the old view
            // remains, then the view is switched, the stored auto-zoom setting is applied to the
            // new fragment, and the menu and mode button are rebuilt.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    endModes()
                    projectFragment?.switchView(position)
                    setAutoZoom(prefs.getBoolean(AUTOZOOM, false))
                    invalidateOptionsMenu()
                    updateModeButtons()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // do nothing
                }
            }
        }
        // All these buttons go to onClick, which does nothing while no project is loaded.
        findViewById<View>(R.id.add_task).setOnClickListener(this)
        findViewById<View>(R.id.zoom_plus).setOnClickListener(this)
        findViewById<View>(R.id.zoom_minus).setOnClickListener(this)
        findViewById<View>(R.id.auto_zoom).setOnClickListener(this)
        findViewById<View>(R.id.toggle_interaction_mode).setOnClickListener(this)
        findViewById<View>(R.id.sort).setOnClickListener(this)
        findViewById<View>(R.id.sync_cloud).setOnClickListener(this)
        findViewById<View>(R.id.edit_schedule_save).setOnClickListener(this)

        // The listener is built from the saved state before it is registered, so its flags are in
        // place before the first back stack change arrives.
        mBackStackListener = SABackStackListener(savedInstanceState)
        supportFragmentManager.addOnBackStackChangedListener(mBackStackListener)
        // Read here for the toolbar and fragments; projectFragmentViewCreated reads the same extra
        // again for the load.
        mIsProject = intent.getBooleanExtra("manual", true)

        // Only on first creation. After recreation the FragmentManager brings the fragment back
        // under FRAG_PROJECT, so adding it again would give two.
        if (projectFragment == null) {
            val args = Bundle()
            args.putBoolean("manual", mIsProject)
            val pf = ProjectFragment()
            pf.arguments = args
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, pf, FRAG_PROJECT)
                .commit()
        }

        // Restores the overlay reference after recreation; it is null when no mode was active.
        mOverlayFragment = supportFragmentManager.findFragmentByTag(TAG_OVERLAY)

        // Each observer is tied to this activity's lifecycle, so events arrive only while it is at
        // least started.
        viewModel.projectLoaded.observe(this) { res ->
            projectLoaded(res.project, res.isJustCreated)
        }

        // On Android 13 and later, a missing notification permission is requested first, and the
        // exact-alarm request then follows from onRequestPermissionsResult. Otherwise the
        // exact-alarm request comes straight away. The notification service is started in both
        // cases with "ignore" set to true.
        viewModel.taskNotificationAdded.observe(this) { taskId ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_PERMISSION_NOTIFICATION)
            } else {
                requestExactAlarmPermission()
            }
            startService(Intent(this, TaskNotificationService::class.java).putExtra("_id", taskId).putExtra("ignore", true))
        }

        // Shows the dialog asking to create a calendar, with the id from the event.
        viewModel.doesntHaveCalendars.observe(this) { calId ->
            requestShowNewDefaultCalendarDialog(calId)
        }

        // The event's calendar id goes straight back to the view model.
        viewModel.changeBaseCalendar.observe(this) { calId ->
            viewModel.setBaseCalendar(calId)
        }

        viewModel.toastTaskName.observe(this) { name ->
            Toast.makeText(this, name, Toast.LENGTH_SHORT).show()
        }

        viewModel.notifyGanttUpdate.observe(this) {
            notifyGanttUpdate()
        }

        // Only an interactive view fragment receives the highlight state.
        viewModel.setHighlightEventState.observe(this) { highlightEvent ->
            (prjFragment as? ICanInteract)?.setHighlightEventState(highlightEvent)
        }

        // An id passed to projectIsBroken shows the broken-project dialog unless it is -1.
        viewModel.projectIsBroken.observe(this) { id ->
            projectIsBroken(id)
        }

        // The view model also observes the lifecycle itself, on top of the explicit onPause and
        // onResume calls.
        lifecycle.addObserver(viewModel)
    }

    /**
     * Dispatches by request code. After the notification request the exact-alarm request follows
     * whether or not it was granted. For the calendar request only the first result,
     * WRITE_CALENDAR in the request made by projectLoaded, is checked, and only on a paid install.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSION_NOTIFICATION -> {
                requestExactAlarmPermission()
            }
            REQUEST_PERMISSION_CALENDAR -> {
                if (MyApp.getInstance().isPaid) {
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        viewModel.maySyncDeviceCalendar = true
                    }
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Only on Android 12 and later, and only while the preference, true by default, still allows
     * asking.
     */
    private fun requestExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mayRequest = prefs.getBoolean(PREF_APP_MAY_REQUEST_EXACT_ALARM_PERMISSION, true)
            if (mayRequest) {
                ApiLevel31().requestExactAlarmPermission(supportFragmentManager)
            }
        }
    }

    /**
     * A plain tap edits the existing task, with no connection, no parent and no insert.
     */
    override fun onItemClick(taskId: Long) {
        editTask(taskId, -1, -1, false)
    }

    /**
     * An id of -1 is ignored. Any other id becomes the selected task and is passed to the overlay,
     * if one extending AbstractOverlay is shown.
     */
    override fun onHighlightedTaskChanged(taskId: Long, newEvent: Boolean) {
        if (taskId != -1L) {
            viewModel.mTaskId = taskId
            supportFragmentManager.findFragmentByTag(TAG_OVERLAY)?.let {
                if (it is AbstractOverlay) {
                    it.setTaskIdEvent(taskId, newEvent)
                }
            }
        }
    }

    /**
     * Keeps the tapped view for showGanttContextMenu. In mode 0 the tap only toggles the task's
     * calculation; in every other mode the task edit bar is shown if the preference allows it.
     */
    override fun onReturnId(taskId: Long, view: View) {
        mReturnIdView = view

        // mode 0 (return id): a tap toggles the task calculation, otherwise the task edit bar is shown if enabled
        if (viewModel.mMode == 0) {
            viewModel.toggleTaskCalculation(taskId)
        } else if (prefs.getBoolean(KEY_TASK_EDIT_BAR_SHOW, true)) {
            // The bar appears only if, once started, the task still exists, the layout has a
            // task_edit_bar container and a gantt fragment with a gantt view is shown; if any
            // check fails nothing happens.
            lifecycleScope.launch {
                lifecycle.withStarted {
                    viewModel.mProject?.let { p ->
                        p.get(taskId)?.let {
                            findViewById<View?>(R.id.task_edit_bar)?.let { taskEditBar ->
                                (prjFragment as? GanttFragment)?.let { ganttFrag ->
                                    ganttFrag.gantt?.let { gantt ->

                                        ganttFrag.markTask(taskId)

                                        val fm = supportFragmentManager
                                        val args = Bundle(2)
                                        args.putLong("taskid", taskId)
                                        // The bar gets the task's id and its current gantt color.
                                        args.putInt("color", gantt.getTaskColor(taskId))

                                        // The first bar is added and the gantt list gets this
                                        // activity as listener, so scrolling hides it. An existing
                                        // bar is replaced only if its CAN_BE_REMOVED flag was
                                        // true; getAndSet clears that flag in one step, so two
                                        // quick taps cannot both replace it, and a tap while the
                                        // flag is false is ignored.
                                        val currentTaskEditBar: TaskEditBarFragment? = fm.findFragmentById(R.id.task_edit_bar) as? TaskEditBarFragment
                                        val newFrag = TaskEditBarFragment()
                                        newFrag.arguments = args
                                        if (currentTaskEditBar == null) {
                                            // commitNow makes the bar findable by id at once, for
                                            // hideTaskEditBar and the next tap.
                                            fm.beginTransaction().add(R.id.task_edit_bar, newFrag).commitNow()
                                            gantt.listView.setGanttListViewListener(this@ScheduleActivity)
                                        } else if (currentTaskEditBar.CAN_BE_REMOVED.getAndSet(false)) {
                                            fm.beginTransaction().replace(R.id.task_edit_bar, newFrag).commitNow()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only in mode 3 does the connect overlay's hint follow the gantt's connect step: 0, 1 and 2
     * map to the three messages, and any other value keeps the current text.
     */
    override fun onModeChanged(ganttMode: Int) {
        // mode 3: connect tasks directly
        if (viewModel.mMode == 3) {
            (mOverlayFragment as? ConnectTaskDirectOverlay)?.apply {
                val text = when (ganttMode) {
                    0 -> R.string.msg_connect_1
                    1 -> R.string.msg_connect_2
                    2 -> R.string.msg_connect_3
                    else -> null
                }
                text?.let { updateText(it) }
            }
        }
    }

    /**
     * Needs a view from an earlier onReturnId; without one it only stores the task id. The view is
     * cleared afterwards, so a second call without a new tap opens nothing.
     */
    fun showGanttContextMenu(taskId: Long) {
        viewModel.mTaskId = taskId
        mReturnIdView?.let {
            try {
                // A NullPointerException thrown while the menu opens is caught and ignored, and
                // the stored view is cleared either way.
                openContextMenu(it)
            } catch (e: NullPointerException) {
                // ignored
            }
            mReturnIdView = null
        }
    }

    /**
     * Scrolling the gantt list asks the task edit bar to hide.
     */
    override fun scrollStarted() {
        hideTaskEditBar()
    }

    private fun hideTaskEditBar() {
        (supportFragmentManager.findFragmentById(R.id.task_edit_bar) as? TaskEditBarFragment)?.requestHide()
    }

    /**
     * Removes the listener that onReturnId registered with the gantt list.
     */
    fun clearGanttListViewListener() {
        (prjFragment as? GanttFragment)?.gantt?.listView?.setGanttListViewListener(null)
    }

    /**
     * After the view model moves the task, highlighting is turned back on and a paste in the
     * group-and-move overlay, if it is the current overlay, is ended.
     */
    override fun onGanntMoveToPosition(from: Int, to: Int) {
        viewModel.moveTaskToPosition(from, to)
        (prjFragment as? GanttFragment)?.setHighlightEventState(true)
        (mOverlayFragment as? GroupAndMoveOverlay)?.endPaste()
    }

    /**
     * Connection changes carry the gantt's ViewValues through to the view model unchanged.
     */
    override fun recalcTaskConnections(taskId: Long, vv: GanttView.ViewValues, isPreConnect: Boolean) {
        viewModel.recalcTaskConnections(taskId, vv, isPreConnect)
    }

    override fun connectTasks(fromTaskId: Long, toTaskId: Long, type: Int, vv: GanttView.ViewValues) {
        viewModel.connectTasks(fromTaskId, toTaskId, type, vv)
    }

    override fun disconnectTasks(connectionId: Long, vv: GanttView.ViewValues) {
        viewModel.disconnectTasks(connectionId, vv)
    }

    /**
     * Forwarded to the current view fragment; does nothing while none is set.
     */
    fun zoomToTask(taskId: Long, pos: Int, klo: Boolean) {
        prjFragment?.zoomToTask(taskId, pos, klo)
    }

    /**
     * Opens the properties screen for the view model's project id on the back stack, once the
     * activity is started.
     */
    private fun showProjectProperties(isManual: Boolean) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                val args2 = Bundle()
                args2.putLong("_id", viewModel.mProjectId)
                args2.putBoolean("is_manual", isManual)
                val prj = ProjectProperties()
                prj.arguments = args2
                attachFragment(prj, FRAG_PRJ_PROPERTIES)
            }
        }
    }

    fun editCalendars() {
        // Each sub-screen has its own tag, so it can be found in the container.
        attachFragment(CalendarFragment(), "calendar")
    }

    fun editResources() {
        attachFragment(ResourceFragment(), "de.ixsatro.ttf.res.list")
    }

    /**
     * Replaces the container content and records a back stack entry, so back returns to the
     * ProjectFragment. The listener then sees a count of 0 and restores the primary toolbar. The
     * transaction waits until the activity is started.
     */
    fun attachFragment(f: Fragment, tag: String) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, f, tag)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit()
            }
        }
    }

    /**
     * Opens the connection editor for one task, passing the project type and the deepest outline
     * level.
     */
    fun editConnections(taskId: Long, isManual: Boolean, maxOutlineLevel: Int) {
        val f = ConnectionFragment()
        val args = Bundle()
        args.putLong("taskid", taskId)
        args.putBoolean("manual", isManual)
        args.putInt("max_level", maxOutlineLevel)
        f.arguments = args
        attachFragment(f, "de.ixsatro.ttf.connections")
    }

    /**
     * Opens the task editor for a new or existing task. It does nothing without a loaded project.
     * A taskId of -1 with connectToId, parentId and insert describes where the new task goes, and
     * connectionType with connectAsSuccessor describes how it is linked.
     */
    private fun editTask(
        taskId: Long,
        connectToId: Long,
        connectAsSuccessor: Boolean,
        parentId: Long,
        insert: Boolean,
        connectionType: Int
    ) {
        val project = viewModel.mProject
        if (project != null) {
            // The edit bar is hidden so it does not stay over the editor.
            hideTaskEditBar()

            // screen size 3 shows task edit and connections together
            val withConnections: Boolean = resources.getInteger(R.integer.screen_size) == 3

            // The selected task is stored and the new-task id reset before the editor opens, so
            // the task to mark on return is known.
            viewModel.mTaskId = taskId
            viewModel.resetNewTaskId()

            // The combined editor is chosen only when the screen_size resource is 3.
            val f: Fragment = if (withConnections) EditAndConnsFragment() else TaskEditFragment()
            val args = Bundle()
            args.putLong("_id", project.id)
            args.putLong("taskid", taskId)
            args.putLong("conns", connectToId)
            args.putBoolean("connect_as_successor", connectAsSuccessor)
            args.putLong("parent_id", parentId)
            args.putBoolean("insert", insert)
            args.putBoolean("manual", project.isManual)
            args.putInt("max_level", project.maxOutlineLevel)
            args.putInt("connection_type", connectionType)

            f.arguments = args
            attachFragment(f, if (withConnections) "edit_and_conns" else "task_edit")
            // When the back stack empties again, the listener marks viewModel.mTaskId in the
            // chart.
            mBackStackListener.activateMarkTask()
        }
    }

    /**
     * Public form: any connection is made as a successor with connection type 2.
     */
    fun editTask(taskId: Long, connectToId: Long, parentId: Long, insert: Boolean) {
        editTask(taskId, connectToId, true, parentId, insert, 2)
    }

    /**
     * Runs when the view model reports a loaded or newly created project. It restores navigation,
     * opens the properties of a new project, refreshes the menu and buttons, handles a pending
     * zoom to a task and checks calendar permissions.
     */
    private fun projectLoaded(s: Schedule, justCreated: Boolean) {
        initActionBarNavigation()
        if (justCreated) {
            // For a new project, properties open at once. For a project, as opposed to a schedule,
            // the missing-calendar check is delayed until back returns to the chart.
            mBackStackListener.showCalendarDialogOnReturn = mIsProject
            showProjectProperties(mIsProject)
        }

        (prjFragment as? GanttFragment)?.setGanttEmptyString(R.string.gantt_no_tasks)

        // The options menu depends on the project, so it is rebuilt now that one exists.
        invalidateOptionsMenu()

        // mode 1: group and move
        if (viewModel.mMode == 1) {
            (supportFragmentManager.findFragmentByTag(TAG_OVERLAY) as? AbstractOverlay)?.setTaskIdEvent(viewModel.mTaskId, false)
        }

        // The sync buttons now have a project to evaluate.
        updateSyncButton()

        val projectFragment = prjFragment

        if (projectFragment != null) {
            val intent = intent
            // The "taskid" extra is used once and then removed, so a later projectLoaded call does
            // not zoom again.
            if (intent.hasExtra("taskid")) {
                val id = intent.getLongExtra("taskid", -1)
                // The view gets the project only after this observer, so the zoom waits for it.
                window.decorView.post { projectFragment.zoomToTask(id, s.getVisiblePos(s[id]), false) }
                intent.removeExtra("taskid")
            }
        }

        // Only on a paid install and when the project's gCalendarStatus is 2. If both calendar
        // permissions are granted, device sync is allowed now; otherwise they are requested and
        // onRequestPermissionsResult decides.
        if (MyApp.getInstance().isPaid && s.gCalendarStatus == 2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.maySyncDeviceCalendar = true
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR), REQUEST_PERMISSION_CALENDAR)
            }
        }
    }

    /**
     * Deferred until started so the dialog is not shown while the activity is stopped.
     */
    private fun requestShowNewDefaultCalendarDialog(id: Long) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                val args = Bundle()
                args.putLong("_id", id)
                val newCalDialog = AskToCreateCalendarDialog()
                newCalDialog.arguments = args
                newCalDialog.show(supportFragmentManager, "default_calendar")
            }
        }
    }

    /**
     * A null or -1 id shows nothing.
     */
    private fun projectIsBroken(id: Long?) {
        if (id != null && id != -1L) {
            lifecycleScope.launch {
                lifecycle.withStarted {
                    val args = Bundle()
                    args.putLong("_id", id!!)
                    val broken = SendBrokenProject()
                    broken.arguments = args
                    broken.show(supportFragmentManager, "broken_project")
                }
            }
        }
    }

    /**
     * Only an interactive view fragment is reset.
     */
    internal fun setDefaultMode() {
        (prjFragment as? ICanInteract)?.setDefaultMode()
    }

    /**
     * Applies auto zoom only when a gantt fragment is shown. It updates the button image and the
     * fragment flag, and writes the preference and shows a toast only when the stored value
     * changes. With the preference false, a call with true stores it and shows "on"; a second call
     * with true shows nothing.
     */
    fun setAutoZoom(autoZoom: Boolean) {
        (prjFragment as? GanttFragment)?.let {
            val before = prefs.getBoolean(AUTOZOOM, false)
            findViewById<ImageButton?>(R.id.auto_zoom)?.setImageLevel(if (autoZoom) 1 else 0)
            if (it.isAutoZoom != autoZoom) {
                it.isAutoZoom = autoZoom
            }
            if (before != autoZoom) {
                prefs.edit().putBoolean(AUTOZOOM, autoZoom).apply()

                Toast.makeText(this, if (autoZoom) R.string.zoom_auto_on else R.string.zoom_auto_off, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Every button is ignored until a project is loaded.
     */
    override fun onClick(view: View) {
        viewModel.mProject?.let { project ->
            when (view.id) {
                // Manual zoom first turns off auto zoom, so the stored setting matches what the
                // user sees.
                R.id.zoom_plus -> {
                    prjFragment?.let {
                        if (it.isAutoZoom) {
                            setAutoZoom(false)
                        }
                        it.zoomIn()
                    }
                }
                R.id.zoom_minus -> {
                    prjFragment?.let {
                        if (it.isAutoZoom) {
                            setAutoZoom(false)
                        }
                        it.zoomOut()
                    }
                }
                R.id.auto_zoom -> {
                    // Toggles against the stored preference, not against the fragment's flag.
                    setAutoZoom(!prefs.getBoolean(AUTOZOOM, false))
                }
                R.id.toggle_interaction_mode -> {
                    toggleInteractionMode()
                }
                // Saving to a file needs writable storage. The button stays disabled until
                // updateSyncButton enables it again from isDbNewer.
                R.id.edit_schedule_save -> if (Utils.canWriteToSd()) {
                    getSyncDiscView().isEnabled = false
                    viewModel.syncToFile()
                }
                // Any active mode is ended first. The sort dialog class comes from the view
                // fragment by name and is created through the fragment factory; the cast requires
                // that class to extend AbstractSortDialog.
                R.id.sort -> {
                    endModes()
                    lifecycleScope.launch {
                        lifecycle.withStarted {
                            prjFragment?.let { p ->
                                if (p.canSort()) {
                                    p.getSortClassName()?.let { className ->
                                        val f = supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
                                        (f as AbstractSortDialog).let {
                                            it.arguments = it.getSortArguments(project)
                                            it.show(supportFragmentManager, it.fragmentTag)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A failed cloud sync shows an error dialog. The button is disabled in both cases
                // until updateSyncButton runs again.
                R.id.sync_cloud -> {
                    try {
                        viewModel.cloudSync()
                    } catch (e: Exception) {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.msg_simple_sync_error)
                            .setPositiveButton(android.R.string.ok, null).show()
                    }

                    getSyncCloudView().isEnabled = false
                }
                // In the resource assignment view the add button opens the resource list; in every
                // other view it adds a new top-level task and leaves any mode.
                R.id.add_task -> {
                    if (prjFragment !is ResAssignFragment) {
                        editTask(-1, -1, -1, false)
                        setDefaultMode()
                    } else {
                        editResources()
                    }
                }
            }
        }
    }

    /**
     * The button opens the mode chooser when no mode is active, and ends the current mode
     * otherwise.
     */
    private fun toggleInteractionMode() {
        // mode -1: no interaction mode active
        if (viewModel.mMode == -1) {
            lifecycleScope.launch {
                lifecycle.withStarted {
                    val d = ShowModesDialog()
                    val args = Bundle()
                    // Tells the chooser whether this is a project and whether the gantt view is
                    // shown, so it can limit the modes offered.
                    args.putBoolean("de.ixsatro.ttfmanual", mIsProject)
                    args.putBoolean("de.ixsatro.ttfis_gantt", prjFragment is GanttFragment)
                    d.arguments = args
                    d.show(supportFragmentManager, "show_modes")
                }
            }
        } else {
            endModes()
        }
    }

    /**
     * Deferred until started. It always clears the overlay reference and sets the mode to -1. Only
     * when a mode was active does it also remove the overlay, turn highlighting off, reset the
     * button image and put the fragment back in default mode.
     */
    fun endModes() {
        lifecycleScope.launch {
            lifecycle.withStarted {
                mOverlayFragment = null
                if (viewModel.mMode != -1) {
                    val fm: FragmentManager = supportFragmentManager
                    val f = fm.findFragmentByTag(TAG_OVERLAY)
                    if (f != null) {
                        fm.beginTransaction().remove(f).commit()
                    }

                    (prjFragment as? ICanInteract)?.setHighlightEventState(false)

                    findViewById<ImageButton>(R.id.toggle_interaction_mode)
                        .setImageResource(R.drawable.ic_format_list_bulleted_black_24dp)
                    setDefaultMode()
                }
                viewModel.mMode = -1
            }
        }
    }

    /**
     * Switches to a numbered mode for a task. The task id is stored even without a project, but
     * the mode only with one. Modes -1 and 0 change the fragment's interaction only. Modes 1, 2
     * and 4 to 7 add an overlay and highlight the task. Mode 3 adds the direct-connect overlay and
     * puts the fragment into connect mode without highlighting.
     */
    fun setInteractionMode(mode: Int, taskId: Long) {
        viewModel.mTaskId = taskId
        viewModel.mProject?.let { project ->
            viewModel.mMode = mode

            var f: Fragment? = null
            var setHighlightEventState = false
            when (mode) {
                -1 -> {
                    (prjFragment as? ICanInteract)?.setDefaultMode()
                }
                0 -> {
                    (prjFragment as? ICanInteract)?.setReturnIdMode()
                }
                1 -> {
                    f = GroupAndMoveOverlay()
                    setHighlightEventState = true
                    // Group-and-move clears the sort, as cutTaskAndWaitForPaste also does before
                    // moving.
                    viewModel.clearSort()
                }
                2 -> {
                    f = NotificationsOverlay()
                    setHighlightEventState = true
                }
                3 -> {
                    f = ConnectTaskDirectOverlay()
                    (prjFragment as? ICanInteract)?.setConnectMode()
                }
                4 -> {
                    f = ProgressOverlay()
                    setHighlightEventState = true
                }
                5 -> {
                    f = DelayOverlay()
                    setHighlightEventState = true
                    val args = Bundle(1)
                    args.putBoolean("manual", project.isManual)
                    // The delay overlay is told whether the project is manual.
                    f.arguments = args
                }
                6 -> {
                    f = TaskColorsOverlay()
                    setHighlightEventState = true
                }
                7 -> {
                    f = ConnectTaskOverlay()
                    setHighlightEventState = true
                    val args = Bundle(1)
                    args.putLong("taskid", taskId)
                    // The connect overlay starts from the given task.
                    f.arguments = args
                }
            }

            // Any marked task is cleared whichever mode is chosen.
            prjFragment?.markTask(-1L)

            updateModeButtons()
            // Only when an overlay was created. It is committed and run at once so that
            // onHighlightedTaskChanged, which finds the overlay by TAG_OVERLAY, already sees it.
            if (f != null) {
                mOverlayFragment = f
                hideTaskEditBar()
                supportFragmentManager.beginTransaction()
                    .add(R.id.overlay_container, f, TAG_OVERLAY)
                    .commit()
                supportFragmentManager.executePendingTransactions()
                if (setHighlightEventState) {
                    (prjFragment as? ICanInteract)?.let {
                        it.setHighlightEventState(taskId)
                        onHighlightedTaskChanged(taskId, false)
                    }
                }
                // Redraws the view fragment with false after the overlay is in place.
                prjFragment?.update(false)
            }
        }
    }

    /**
     * Shows the crossed icon while a mode is active. The button works only for interactive view
     * fragments.
     */
    fun updateModeButtons() {
        findViewById<ImageButton>(R.id.toggle_interaction_mode).apply {
            setImageResource(
                if (viewModel.mMode != -1)
                    R.drawable.ic_format_list_bulleted_black_crossed_24dp
                else
                    R.drawable.ic_format_list_bulleted_black_24dp
            )
            isEnabled = prjFragment is ICanInteract
        }
    }

    /**
     * The file button is shown only when mCanSync is set and enabled only when the database is
     * newer. The cloud button is evaluated only with a project, shown only when it is cloud synced
     * and then enabled only after changes.
     */
    fun updateSyncButton() {

        getSyncDiscView().apply {
            val p = viewModel.mCanSync
            visibility = if (p) View.VISIBLE else View.GONE
            isEnabled = viewModel.isDbNewer
        }


        viewModel.mProject?.let {
            getSyncCloudView().apply {
                visibility = if (!viewModel.isCloudSynced()) View.GONE else View.VISIBLE
                if (viewModel.isCloudSynced()) {
                    isEnabled = viewModel.wasChanged
                }
            }
        }
    }

    /**
     * By default the new task is linked as a successor with connection type 2.
     */
    fun addSuccessorOrPredecessor(taskId: Long, connectionType: Int = 2, connectAsSuccessor: Boolean = true) {
        editTask(-1, taskId, connectAsSuccessor, -1, false, connectionType)
    }

    /**
     * The new task is inserted after the given task and connected to it.
     */
    fun insertSuccessor(taskId: Long) {
        editTask(-1, taskId, -1, true)
    }

    /**
     * The new task becomes a child of the given task.
     */
    fun addTaskAsChild(taskId: Long) {
        editTask(-1, -1, taskId, false)
    }

    /**
     * A group task gets the new task as its child; any other task passes it to its own parent. For
     * example, selecting group 5 adds under 5, and selecting a plain task whose parent is 10 adds
     * under 10.
     */
    fun addTaskInGroup(taskId: Long) {
        viewModel.mProject?.let { project ->
            project.get(taskId)?.let { selTask ->
                // a group task gets the new task as child, otherwise the task's parent does
                val addTo = if (!selTask.isParentTask) selTask.parentTaskId else taskId
                editTask(-1, -1, addTo, false)
            }
        }
    }

    /**
     * Context menu actions for the task under the menu. A menu without AdapterContextMenuInfo
     * returns false. Every handled item still returns super's result, and nothing happens without
     * a project.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        viewModel.mProject?.let { project ->
            val info = item.menuInfo
            if (info !is AdapterContextMenuInfo) {
                return false
            }
            val adapterInfo = info as AdapterContextMenuInfo?
            val taskId = adapterInfo!!.id
            when (item.itemId) {
                R.id.view_res_contact -> {
                    viewModel.mTaskId = taskId
                    val res = project.getResAssignment(taskId)
                    if (res != null && res.isNotEmpty()) {

                        // One assigned resource opens its contact directly by lookup key; several
                        // open a chooser dialog. No assignment does nothing.
                        when (res.size) {
                            1 -> startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.withAppendedPath(
                                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                        res[0].lookupKey
                                    )
                                )
                            )
                            else -> {
                                val f = ScheduleContactDialog()
                                f.showWithArgs(supportFragmentManager, taskId)
                            }
                        }
                    }
                }
                // This item only stores the task id.
                R.id.edit_schedule_ctx_groups -> viewModel.mTaskId = taskId
                R.id.edit_schedule_move_group_mode -> setInteractionMode(
                    1,
                    taskId
                )
                R.id.edit_schedule_ctx_connections -> {
                    switchToConnectionViewWithTaskId(taskId)
                }
                R.id.edit_schedule_ctx_edit -> editTask(taskId, -1, -1, false)
                R.id.edit_schedule_ctx_insert_succ -> insertSuccessor(taskId)
                // Deleting asks for confirmation with the task's name, and the task is removed
                // only on OK.
                R.id.edit_schedule_ctx_delete -> AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(project.get(taskId).name)
                    .setNegativeButton(android.R.string.cancel, null).setPositiveButton(
                        android.R.string.ok
                    ) { _, _ ->
                        viewModel.removeTask(taskId)
                    }.show()
                // Moving works on the list position from the adapter, not on the task id.
                R.id.edit_schedule_ctx_move -> cutTaskAndWaitForPaste(adapterInfo.position)
                R.id.edit_schedule_ctx_duplicate -> {
                    viewModel.mTaskId = taskId
                    val d = ScheduleDuplicateTaskDialog()
                    d.showWithArgs(supportFragmentManager, taskId)
                }
                R.id.edit_schedule_ctx_notify -> {
                    viewModel.mTaskId = taskId
                    val task = project.get(taskId)
                    val g = ScheduleNotificationDialog()
                    g.showWithArgs(
                        supportFragmentManager,
                        task.notify,
                        task.name,
                        task.uri,
                        true
                    )
                }
                R.id.edit_schedule_ctx_add_pred -> addSuccessorOrPredecessor(taskId)
                R.id.add_in_group -> addTaskInGroup(taskId)
                R.id.add_child -> addTaskAsChild(taskId)
                R.id.edit_connections -> {
                    viewModel.mTaskId = taskId
                    editConnections(taskId, project.isManual, project.maxOutlineLevel)
                }
            }
        }
        return super.onContextItemSelected(item)

    }

    /**
     * Jumps to the connection view (view type 5) filtered to one task. If the view fragment does
     * not offer that view, the index is -1 and nothing changes.
     */
    fun switchToConnectionViewWithTaskId(taskId: Long) {
        projectFragment?.let { p ->
            // view type 5: connection view
            val idx = p.getIdxForViewType(5)
            if (idx != -1) {
                mToolbarSpinner?.setSelection(idx)
                viewModel.mProject?.setConnectionFilter(taskId)
                p.switchView(idx)
            }
        }
    }

    /**
     * Clears the sort and puts the gantt view into move mode at the given list position; without a
     * gantt fragment and view it does nothing.
     */
    fun cutTaskAndWaitForPaste(position: Int) {
        viewModel.clearSort()
        (prjFragment as? GanttFragment)?.let {
            it.gantt?.let { gantt ->
                gantt.requestMoveMode(position)
                Toast.makeText(this, R.string.msg_move_task, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun endWaitForPaste() {
        (prjFragment as? GanttFragment)?.gantt?.setHighlightEventState(true)
    }

    /**
     * Long clicks always return true, so they count as consumed even when no project is loaded and
     * nothing happens.
     */
    override fun onLongClick(view: View): Boolean {
        viewModel.mProject?.let { project ->
            when (view.id) {
                // A long click on sort turns off task sorting.
                R.id.sort -> viewModel.dontSortTasks()
                R.id.add_task -> {
                    // Batch add gets the project type, id, base calendar, average working minutes
                    // per day and start time. Its result arrives in startBatchAdd.
                    val intent = Intent(this, BatchAddActivity::class.java)
                        .putExtra("manual", mIsProject)
                        .putExtra("scheduleid", project.id)
                        .putExtra("calendar_id", project.baseCalendarId)
                        .putExtra("time", project.baseCalendar.avgMinutesPerWorkingDay)
                        .putExtra("starttime", project.absoluteTime)
                    startBatchAdd.launch(intent)
                }
                R.id.zoom_minus -> {
                    (prjFragment as? GanttFragment)?.let {
                        // Calls setZoomFactorAndStarttime with 1f and -1 and turns off auto zoom.
                        it.setZoomFactorAndStarttime(1f, -1)
                        if (it.isAutoZoom) {
                            setAutoZoom(false)
                        }
                    }
                }
                R.id.zoom_plus -> {
                    if (prjFragment is GanttFragment) {
                        lifecycleScope.launch {
                            lifecycle.withStarted {
                                // The zoom dialog gets the project duration; its choice comes back
                                // through zoom.
                                ZoomPlusDialog().run {
                                    arguments = Bundle().apply {
                                        putInt("duration", project.duration)
                                    }
                                    this
                                }.show(supportFragmentManager, null)
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    // called by NotificationsOverlay
    fun notiDialogOk(notifications: Int, uriString: String?, applyToAll: Boolean) {
        // Passes the notification settings from the overlay to the view model; applyToAll is
        // handed on unchanged.
        viewModel.changeNotification(notifications, uriString, applyToAll)
    }

    // called by NotificationsOverlay
    fun notiDialogCancelled() {
        // Removes the test notification, which always uses NOTIFICATION_TEST_ID.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_TEST_ID)
    }

    // called by NotificationsOverlay
    fun notificationTest(notiData: Int, taskName: String, uriString: String?) {
        val ringtone: Uri? = uriString?.let { Uri.parse(it) }
        val vibrate = notiData and 0x8 != 0
        val lights = notiData and 0x4 != 0
        val ringtoneUri = if (notiData and 0x40 != 0 && ringtone != null) ringtone else null

        // The channel id depends on the vibrate, lights and ringtone choice.
        val builder = NotificationCompat.Builder(this, NotificationChannelHelper.getCurrentNotificationChannelId(this, vibrate, lights, ringtoneUri))
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(taskName)
            .setSmallIcon(R.drawable.noti_icon)
            .setColor(0xFF000000.toInt())
            .setAutoCancel(true)

        // The notification is built first, but it is only posted when the permission is granted;
        // otherwise the permission is requested and nothing is shown or spoken.
        val n = builder.build()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_PERMISSION_NOTIFICATION)
        } else {
            // speak the task name
            if (notiData and 0x20 != 0) {
                val ttsWrapper = MyApp.getTTSWrapper()
                // Text-to-speech that is not ready yet is initialized first and speaks from its
                // callback.
                if (!(ttsWrapper.isInitialized)) {
                    ttsWrapper.initialize(applicationContext) { ttsWrapper.speak(taskName) }
                } else {
                    ttsWrapper.speak(taskName)
                }
            }
            NotificationManagerCompat.from(this).notify(NOTIFICATION_TEST_ID, n)
        }
    }

    fun duplicateTask(taskId: Long, duplicates: Int, connect: Boolean) {
        // Forwarded with the count and the connect flag unchanged.
        viewModel.duplicateTask(taskId, duplicates, connect)
    }

    /**
     * Called by the zoom dialog. It sets the gantt's zoom interval in seconds and turns off auto
     * zoom; without a gantt view nothing happens.
     */
    override fun zoom(seconds: Int) {
        (prjFragment as? GanttFragment)?.let {
            it.gantt?.let { g ->
                g.setZoomInterval(seconds)
                if (it.isAutoZoom) {
                    setAutoZoom(false)
                }
            }
        }
    }

    /**
     * The menu is inflated only with a loaded project and an added ProjectFragment; projectLoaded
     * invalidates the menu so this runs again. It returns true even when nothing was inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (viewModel.mProject != null) {

            projectFragment?.let { frag ->

                if (frag.isVisible || frag.isAdded) {
                    menuInflater.inflate(R.menu.schedule_options, menu)
                }
            }
        }
        return true
    }

    /**
     * "Zoom to task" works only once the project has tasks, and "move in time" is visible only for
     * manual projects.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        menu.findItem(R.id.zoom_to_task_mi_schedule)?.let {
            it.isEnabled = viewModel.mProject?.let { p -> p.size() > 0 } ?: false
        }

        menu.findItem(R.id.move_project_in_time_mi_schedule)?.let {
            it.isVisible = viewModel.mProject?.isManual ?: false
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.move_project_in_time_mi_schedule -> {
                // Both dialogs wait until the activity is started before they are shown.
                lifecycleScope.launch {
                    lifecycle.withStarted {
                        MoveProjectInTimeDialog().show(supportFragmentManager, "move_project_in_time")
                    }
                }
                return true
            }
            R.id.zoom_to_task_mi_schedule -> {
                lifecycleScope.launch {
                    lifecycle.withStarted {
                        SearchTaskFragment().run {
                            arguments = Bundle().apply {
                                // The search dialog is told whether this is a project.
                                putBoolean("manual", mIsProject)
                            }
                            this
                        }.show(supportFragmentManager, "search_task")
                    }
                }
                return true
            }
            R.id.schedule_help -> {
                showContextHelp(1)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Records the new view fragment and enables the zoom, auto-zoom and sort buttons by what it
     * supports.
     */
    fun changePrjFragment(f: AbstractProjectFragment) {
        prjFragment = f
        val canZoom = f.canZoom()
        findViewById<View>(R.id.zoom_minus).isEnabled = canZoom
        findViewById<View>(R.id.zoom_plus).isEnabled = canZoom
        findViewById<View>(R.id.auto_zoom).isEnabled = f.canAutoZoom()
        findViewById<View>(R.id.sort).isEnabled = f.canSort()
    }

    fun scheduleChanged(recalc: Boolean, updateDB: Boolean) {
        // Passes the recalc and database flags on unchanged.
        viewModel.recalculateProject(recalc, updateDB)
    }

    /**
     * Observer target for notifyGanttUpdate: a full redraw (true) followed by the sync button
     * state.
     */
    private fun notifyGanttUpdate() {
        prjFragment?.update(true)
        updateSyncButton()
    }

    fun savePrjViewState() {
        // Asks the view fragment to save its view state; does nothing while none is set.
        prjFragment?.saveViewState()
    }

    /**
     * A color change for another project is ignored; only the gantt view of the current project is
     * recolored.
     */
    fun changeTaskColor(prjId: Long, taskId: Long, color: Int) {
        if (prjId == viewModel.mProjectId) {
            (prjFragment as? GanttFragment)?.gantt?.changeTaskColor(taskId, color)
        }
    }

    override fun sortChange(
        primary: Int,
        secondary: Int,
        primaryAscending: Boolean,
        secondaryAscending: Boolean,
        showCompletedTasks: Boolean
    ) {
        // The sort chosen in the dialog goes to the view model unchanged.
        viewModel.setSort(primary, secondary, primaryAscending, secondaryAscending, showCompletedTasks)
    }

    override fun setConnectionSort(
        predFirst: Boolean,
        predSort: Int,
        predAscending: Boolean,
        succSort: Int,
        succAscending: Boolean,
        filterTaskId: Long
    ) {
        // Connection sorting and the filter task id go to the view model unchanged.
        viewModel.setConnectionSort(predFirst, predSort, predAscending, succSort, succAscending, filterTaskId)
    }

    /**
     * A null title hides the title area; otherwise it is shown with the text.
     */
    fun setActionBarTitle(title: String?) {
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(title != null)
            it.title = title ?: ""
        }
    }

    companion object {
        /**
         * The two request codes are distinct so onRequestPermissionsResult can tell the requests
         * apart.
         */
        const val REQUEST_PERMISSION_CALENDAR = 11
        const val REQUEST_PERMISSION_NOTIFICATION = 12

        /**
         * Shared by notificationTest and notiDialogCancelled, so a new test replaces the last one
         * and a cancel removes it.
         */
        const val NOTIFICATION_TEST_ID = 0

        const val SHOW_NON_WORKING_TIME: String = "show_non_working_time"
        const val SHOW_COMPLETED_TASKS: String = "show_completed_tasks"
        const val SHOW_RES_ASSIGN: String = "show_res_assign"
        const val KEY_CONNECTION_TYPE: String = "connection_type"

        /**
         * Fragment tags used with findFragmentByTag; FRAG_PROJECT identifies the container
         * fragment.
         */
        const val FRAG_PROJECT: String = "prj_project"
        const val FRAG_PRJ_PROPERTIES: String = "prj_props"
        const val FRAG_PRJ_VIEW: String = "prf_view"

        const val KEY_MARK_COLLAPSED_GROUPS : String = "mark_collapsed_groups"
        const val KEY_SURROUND_GROUPS : String = "surround_groups"
        const val KEY_PROGRESS_CALCULATION_ABSOLUTE : String = "prog_calc_abs"
        const val KEY_SHOW_PARENT_PROGRESS : String = "show_parent_progress"

        const val KEY_EYE_GUIDE_MAIN = "eye_guide_main"
        const val KEY_EYE_GUIDE_SUB = "eye_guide_sub"

        const val KEY_COLOR_MODE_COLOR = "color_mode_color"
        const val KEY_COLOR_MODE_TASK = "color_mode_task"
        const val KEY_COLOR_MODE_FILL = "color_mode_fill"

        const val KEY_TASK_EDIT_BAR_SHOW = "task_edit_bar_show"
        const val KEY_TASK_EDIT_BAR_DELAY = "task_edit_bar_delay"

        /**
         * Separate stored view indices for projects and schedules, chosen by mIsProject.
         */
        const val KEY_VIEW_SWITCHED_PRJ = "view_switched"
        const val KEY_VIEW_SWITCHED_SCHEDULE = "view_switched_schedule"

        /**
         * Preference for auto zoom, read when a view is selected or clicked and written only by
         * setAutoZoom.
         */
        const val AUTOZOOM : String = "autozoom"

        const val PREF_APP_MAY_REQUEST_EXACT_ALARM_PERMISSION = "app_may_request_exact_alarm_perm"

        const val PREF_RESTRICT_SCROLLING_TO_PROJECT_BOUNDS = "restrict_scrolling_to_project_bounds"

        /**
         * Only one overlay exists at a time, found by this tag.
         */
        private const val TAG_OVERLAY = "overlay"
    }

    /**
     * Watches the back stack. When it empties it re-marks the edited task and, for new projects,
     * runs the calendar check; after every change it resets the toolbar. Its two flags are saved
     * and restored with the instance state.
     */
    inner class SABackStackListener(savedInstanceState: Bundle?) : FragmentManager.OnBackStackChangedListener {
        private val keyActive = "de.ixsatro.tt.sa.sab.a"
        private val keyShowCalendar = "de.ixsatro.tt.sa.sab.b"
        /**
         * Set by editTask through activateMarkTask and cleared once the task has been marked.
         */
        var active = false
        /**
         * Set by projectLoaded for newly created projects and cleared after the calendar check
         * runs once.
         */
        var showCalendarDialogOnReturn: Boolean = false

        init {
            if (savedInstanceState != null) {
                active = savedInstanceState.getBoolean(keyActive)
                showCalendarDialogOnReturn = savedInstanceState.getBoolean(keyShowCalendar)
            }
        }

        fun activateMarkTask() {
            active = true
        }

        override fun onBackStackChanged() {
            val fragmentCount = supportFragmentManager.backStackEntryCount
            // Only the return to an empty stack, meaning the chart is back, triggers marking and
            // the calendar check.
            if (fragmentCount == 0) {
                if (active) {
                    active = false
                    prjFragment?.markTask(viewModel.mTaskId)
                }
                if (showCalendarDialogOnReturn) {
                    showCalendarDialogOnReturn = false
                    viewModel.doesntProjectHaveCalendars()
                }
            }
            // Runs on every change, so the toolbar switches between the primary and sub-screen
            // states.
            setToolbarContents(fragmentCount == 0)
        }

        fun onSaveInstanceState(bundle: Bundle) {
            bundle.putBoolean(keyActive, active)
            bundle.putBoolean(keyShowCalendar, showCalendarDialogOnReturn)
        }
    }
}
