/*
 * Runs the main screen, which shows up to four views: manual projects, templates, running
 * schedules and, on non-xlarge layouts, the current tasks. An xlarge layout picks the view with a
 * tab bar, and other layouts use a toolbar spinner. User actions are forwarded to mMainViewModel,
 * and the results come back either through the LiveData observers set up in onCreate or through
 * callbacks, such as compileSchedule leading to startCompiledSchedule and then
 * startScheduleReally. Dialogs are shown inside lifecycle.withStarted, so fragment transactions
 * only run while the activity is at least STARTED. All activity-result launchers are property
 * initializers, so they are registered before the activity starts, as the Activity Result API
 * requires.
 */
package de.ixsatro.ttf

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.format.DateUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.review.ReviewManagerFactory
import de.ixsatro.ttf.beta.EsOptInActivity
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.current.CurrentTasksFragment
import de.ixsatro.ttf.current.OverdueWidgetSettingsActivity
import de.ixsatro.ttf.dialogs.BuyFullVersionDialog
import de.ixsatro.ttf.dialogs.ProjectDialog
import de.ixsatro.ttf.dialogs.SortMainListDialog
import de.ixsatro.ttf.formats.ImportActivity
import de.ixsatro.ttf.formats.csv.CSVActivity
import de.ixsatro.ttf.formats.excel.ExcelImportActivity
import de.ixsatro.ttf.gcalendar.DeviceCalendarActivity
import de.ixsatro.ttf.gcalendar.DeviceCalendarSyncService
import de.ixsatro.ttf.sync.SimpleSyncDownDialog
import de.ixsatro.ttf.sync.SimpleSyncInstall
import de.ixsatro.ttf.sync.SimpleSyncUploadDialog
import de.ixsatro.ttf.sync.SyncSupport
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ImportActivity(), ServiceConnection, NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Assigned in onCreate, but only when the database opened. onResume therefore checks
     * isInitialized before using it.
     */
    internal lateinit var mRunningAdapter: RunningRecyclerViewAdapter
    private lateinit var mProjectAdapter: ProjectsRecyclerViewAdapter
    private lateinit var mTemplateAdapter: ProjectsRecyclerViewAdapter
    /**
     * True only while position 2 (running schedules) is shown. It decides whether mainViewChanged
     * starts the once-a-second refresh loop.
     */
    private var mIsRunningSchedulesViewSelected = false
    /**
     * Read by onPrepareOptionsMenu. mainViewChanged sets it and then calls invalidateOptionsMenu
     * so the sort item follows the selected view.
     */
    private var mShowSortInOptionsMenu = false
    private var mCloudSyncUpdateReceiver: BroadcastReceiver? = null
    /**
     * Coroutine that refreshes the running list. Each view change cancels it and replaces it, so
     * at most one loop runs at a time.
     */
    private var startedListUpdater: Job? = null
    /**
     * Refreshed in each onResume from SyncSupport.isInstalled. Deletion reads it to decide whether
     * sync entries are removed, and the sync drawer item reads it to pick which dialog to show.
     */
    internal var mSiSyInstalled = false
    /**
     * True while position 0 (manual projects) is selected. It is passed as the "manual" flag to
     * new schedules and to the sort dialog.
     */
    var isProject = true
        private set

    internal val mMainViewModel: MainViewModel by viewModels()

    /**
     * Asks for confirmation before migrating data. OK calls performImportFreeVersionData only when
     * the host is a MainActivity; Cancel does nothing.
     */
    class ImportFreeVersionDataDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.migration_title)
                    .setMessage(R.string.migration_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ -> (activity as? MainActivity)?.performImportFreeVersionData() }
                    .create()
        }
    }

    /**
     * OK opens the navigation drawer from the start edge with animation. The safe calls make it a
     * no-op when the host is not a MainActivity or has no drawer layout.
     */
    class BetaDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireContext())
                    .setMessage(R.string.es_beta_introduction)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        (activity as? MainActivity)
                                ?.findViewById<DrawerLayout?>(R.id.drawer_layout)
                                ?.openDrawer(GravityCompat.START, true)
                    }
                    .create()
        }
    }

    /**
     * The getter builds a new Intent on each access. The wildcard type is narrowed by
     * EXTRA_MIME_TYPES to the legacy and OOXML spreadsheet MIME types.
     */
    private val intentGetExcelFile: Intent
        get() {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
            return intent
        }

    private val intentGetCSVFile: Intent
        get() {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/csv", "text/comma-separated-values"))
            return intent
        }

    /**
     * Only one MIME type is needed here, so it is set directly and no EXTRA_MIME_TYPES list is
     * added.
     */
    private val intentGetMPPFile: Intent
        get() = Intent(Intent.ACTION_GET_CONTENT).setType("application/vnd.ms-project")

    /**
     * The MSPDI picker and the free-version migration also reach the view model's import through
     * this method.
     */
    override fun startImport(uri: Uri) {
        mMainViewModel.cacheXmlUriAndImport(uri, this)
    }
    /**
     * Positions are: 0 manual projects, 1 templates (list_inactive), 2 running (list_active), 3
     * current tasks. Only the non-xlarge layout has position 3, and the position is saved so the
     * next onCreate restores it. Example: pos 2 on a phone shows list_active, hides the FAB and
     * the sort item, and starts the refresh loop. On xlarge there are only three tabs, so the FAB
     * shows for every position except 2.
     */
    private fun mainViewChanged(pos: Int, isXLarge: Boolean, root: ViewGroup?) {
        prefs.edit { putInt(PREF_NAVIGATION_INDEX, pos) }
        isProject = pos == 0
        mShowSortInOptionsMenu = pos == 0 || pos == 1
        mIsRunningSchedulesViewSelected = pos == 2
        invalidateOptionsMenu()
        // Without a root only the preference and the menu flags change. View visibility and the
        // refresh job are left as they were.
        if (root == null) return
        if (isXLarge) {
            root.findViewById<View>(R.id.list_manual).setVisibility(if (pos == 0) View.VISIBLE else View.GONE)
            root.findViewById<View>(R.id.list_inactive).setVisibility(if (pos == 1) View.VISIBLE else View.GONE)
            root.findViewById<View>(R.id.list_active).setVisibility(if (pos == 2) View.VISIBLE else View.GONE)
            findViewById<View>(R.id.fab_main).setVisibility(if ((pos != 2)) View.VISIBLE else View.GONE)
        } else {
            root.findViewById<View>(R.id.list_manual).setVisibility(if (pos == 0) View.VISIBLE else View.GONE)
            root.findViewById<View>(R.id.list_inactive).setVisibility(if (pos == 1) View.VISIBLE else View.GONE)
            root.findViewById<View>(R.id.list_active).setVisibility(if (pos == 2) View.VISIBLE else View.GONE)
            root.findViewById<View>(R.id.list_tasks).setVisibility(if (pos == 3) View.VISIBLE else View.GONE)
            findViewById<View>(R.id.fab_main).setVisibility(if ((pos == 0 || pos == 1)) View.VISIBLE else View.GONE)
        }
        startedListUpdater?.cancel()
        // repeatOnLifecycle(RESUMED) starts the loop each time the activity resumes and cancels it
        // when the activity pauses.
        startedListUpdater = if (mIsRunningSchedulesViewSelected) lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                mainViewChanged()
            }
        } else {
            null.also { startedListUpdater?.cancel() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the database is initialised before saved fragments are
        // recreated.
        DB.init(MyApp.getInstance())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        toolbar?.title = ""
        setSupportActionBar(toolbar)

        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        val toggle: ActionBarDrawerToggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.menu.setGroupVisible(R.id.beta_opt_in_group, false)

        // The FAB, the import-cancel button and the buy button all go through onClick(View), which
        // dispatches on the view id.
        findViewById<FloatingActionButton>(R.id.fab_main).setOnClickListener{onClick(it)}
        findViewById<View>(R.id.import_cancel_button).setOnClickListener(this)

        // The dialog cannot be cancelled, and OK finishes the activity. The return skips all
        // adapter and observer setup.
        if (DB.sErrorOpeningDb) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.msg_couldnt_open_db)
                    .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                    .setCancelable(false)
                    .show()
            return
        }

        val myApp: MyApp = MyApp.getInstance()
        val pay_me_now: View = findViewById(R.id.buy_me_now)
        pay_me_now.visibility = if (myApp.isPaid) View.GONE else View.VISIBLE
        if (!myApp.isPaid) {
            pay_me_now.setOnClickListener(this::onClick)
        }
        // Only a fresh launch counts toward the rate hint; recreation after a configuration change
        // does not.
        if (savedInstanceState == null) {
            showRateHint()
        }

        val viewsFrame: FrameLayout? = findViewById(R.id.views_frame)
        val viewsFrameXlarge: FrameLayout? = findViewById(R.id.views_frame_xlarge)
        val startPosition = prefs.getInt(PREF_NAVIGATION_INDEX, 0)

        // The layout variant is detected by whether the xlarge frame exists in the inflated
        // layout.
        if (viewsFrameXlarge != null) {
            /*
             * special functionality just for xlarge - use tabLayout for Navigation
             */
            val tabLayout: TabLayout = findViewById(R.id.toolbar_tabs)
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_manual))
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_inactive))
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_active))
            // Adding the first tab selects it before this listener is attached. Selecting the
            // stored position 0 later therefore reports a reselection, which is why
            // onTabReselected also applies the view.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    mainViewChanged(tab!!.position, true, viewsFrameXlarge)
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                    mainViewChanged(tab!!.position, true, viewsFrameXlarge)
                }

                override fun onTabUnselected(p0: TabLayout.Tab?) {}
            })
            // getTabAt returns null for an index the tabs lack, such as 3 saved from the phone
            // layout. In that case no tab callback fires for the restored position.
            tabLayout.getTabAt(startPosition)?.select()
        } else {
            val spinner: Spinner? = findViewById(R.id.toolbar_spinner)
            spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                    mainViewChanged(pos, false, viewsFrame)
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
            // A stored index outside the spinner's entries is ignored, and the spinner keeps its
            // default selection.
            if (startPosition in 0..<spinner.count) {
                    spinner.setSelection(startPosition)
                }
        }

        // After recreation the FragmentManager has already restored this fragment. Adding another
        // would put a duplicate into list_tasks, so the existing one is only updated.
        val tasks: CurrentTasksFragment? =
            supportFragmentManager.findFragmentById(R.id.list_tasks) as? CurrentTasksFragment
        if (null != tasks) {
            tasks.update()
        } else {
            supportFragmentManager.beginTransaction()
                    .add(R.id.list_tasks, CurrentTasksFragment())
                    .commit()
        }

        val templateLv: RecyclerView = findViewById(R.id.list_inactive)
        // Template clicks use the overload that takes the task count, and calendarNum is ignored.
        // The launch is needed because onProjectClicked suspends until the activity is STARTED.
        val templateLis: ProjectsRecyclerViewAdapter.OnProjectClicked = object:ProjectsRecyclerViewAdapter.OnProjectClicked {
            override fun onProjectClicked(id: Long, tasks: Int, lastchange: Long, calendarNum: Int) {
                lifecycleScope.launch {
                    this@MainActivity.onProjectClicked(id, tasks, lastchange)
                }
            }
        }
        templateLv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        mTemplateAdapter = ProjectsRecyclerViewAdapter(this, false, templateLis, mMainViewModel)
        templateLv.adapter = mTemplateAdapter
        templateLv.layoutManager = LinearLayoutManager(this)
        // Long-presses build their menu in onCreateContextMenu. The menuInfo is checked there
        // against the adapters' own ContextMenuInfo types.
        registerForContextMenu(templateLv)

        val projectLv: RecyclerView = findViewById(R.id.list_manual)
        // Project clicks use the overload that takes calendarNum, and the task count is ignored.
        val projectLis: ProjectsRecyclerViewAdapter.OnProjectClicked = object:ProjectsRecyclerViewAdapter.OnProjectClicked {
            override fun onProjectClicked(id: Long, tasks: Int, lastchange: Long, calendarNum: Int) {
                lifecycleScope.launch {
                this@MainActivity.onProjectClicked(id, lastchange, calendarNum) }
            }
        }
        projectLv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        mProjectAdapter = ProjectsRecyclerViewAdapter(this, true, projectLis, mMainViewModel)
        projectLv.adapter = mProjectAdapter
        projectLv.layoutManager = LinearLayoutManager(this)
        registerForContextMenu(projectLv)

        val runningLv: RecyclerView = findViewById(R.id.list_active)
        val runningLis: RunningRecyclerViewAdapter.OnRunningClicked = object: RunningRecyclerViewAdapter.OnRunningClicked{
            override fun onRunningClicked(running: Long, startedId: Long, calendarNum: Int) {
            lifecycleScope.launch {
            this@MainActivity.onRunningClicked(running, startedId, calendarNum) }
            }
        }
        runningLv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        mRunningAdapter = RunningRecyclerViewAdapter(this, runningLis, mMainViewModel)
        runningLv.adapter = mRunningAdapter
        runningLv.layoutManager = LinearLayoutManager(this)
        registerForContextMenu(runningLv)

        // import_group contains the cancel button that calls cancelImport. It is visible only
        // while the view model reports an update in progress.
        mMainViewModel.isUpdating.observe(this) { isUpdating ->
            findViewById<View>(R.id.import_group).visibility = if (isUpdating) View.VISIBLE else View.GONE
        }
        mMainViewModel.hasStartedSchedules.observe(this) { hasStartedSchedules ->
            if (hasStartedSchedules) {
                startService(Intent(this, TaskNotificationService::class.java))
            }
        }
        // The view model reports new row counts, and each adapter rebinds through updateCursor.
        mMainViewModel.projectCursorCount.observe(this) { count -> mProjectAdapter.updateCursor(count)}
        mMainViewModel.templateCursorCount.observe(this) { count -> mTemplateAdapter.updateCursor(count)}
        mMainViewModel.runningCursorCount.observe(this) { count -> mRunningAdapter.updateCursor(count)}
        mMainViewModel.updateCursors.observe(this) { updateCursors() }
        // The pair is (id to highlight, position to scroll to). A position of -1 highlights the
        // item without scrolling.
        mMainViewModel.markedProject.observe(this) { projectAndPosition ->
            mProjectAdapter.markedId = projectAndPosition.first
            if (projectAndPosition.second != -1) {
                findViewById<RecyclerView>(R.id.list_manual).scrollToPosition(projectAndPosition.second)
            }
        }
        mMainViewModel.markedTemplate.observe(this) { templateAndPosition ->
            mTemplateAdapter.markedId = templateAndPosition.first
            if (templateAndPosition.second != -1) {
                findViewById<RecyclerView>(R.id.list_inactive).scrollToPosition(templateAndPosition.second)
            }
        }
        mMainViewModel.markedRunning.observe(this) { runningAndPosition ->
            mRunningAdapter.markedId = runningAndPosition.first
            if (runningAndPosition.second != -1) {
                findViewById<RecyclerView>(R.id.list_active).scrollToPosition(runningAndPosition.second)
            }
        }
        mMainViewModel.importException.observe(this) { e ->
            handleException(R.string.import_failure, R.string.import_failure_exception, e)
        }
        mMainViewModel.unknownXmlFile.observe(this) {
            handleException(R.string.import_failure, R.string.import_failure_unknown_file_type, null)
        }

        // Called with all mark ids left at -1, so the first load highlights nothing.
        sortChanged()
        onCreateHandleVersions()
        val intent: Intent? = getIntent()
        // Clears the intent so later getIntent calls in this instance return null.
        setIntent(null)
        // Launches from a widget carry "appWidgetId". A manual schedule opens in the editor
        // through startScheduleActivity, so the list is refreshed on return. Any other schedule
        // opens the active-schedule view. Both ids default to -1 when missing.
        if (intent != null && intent.hasExtra("appWidgetId")) {
            val id: Long = intent.getLongExtra("scheduleid", -1L)
            val taskId: Long = intent.getLongExtra("taskid", -1L)
            if (intent.getBooleanExtra("manual", true)) {
                startScheduleActivity.launch(
                        Intent(this, ScheduleActivity::class.java)
                                .putExtra("_id", id).putExtra("manual", true).putExtra("taskid", taskId))
            } else {
                startActivity(
                        Intent(this, ShowActiveScheduleActivity::class.java)
                                .putExtra("_id", id))
            }
        } else if (intent != null && Intent.ACTION_VIEW == intent.action) {
            // XML and plain-text files go through importOrRequestFilePermission. Other files are
            // routed by file extension or MIME type.
            val type = intent.type
            if ("text/xml" == type || "application/xml" == type || "text/plain" == type) {
                val data: Uri? = intent.data
                if (data != null) {
                    importOrRequestFilePermission(data)
                }
            } else {
                val scheme: String? = intent.scheme
                val uri: Uri? = intent.data
                if (uri != null) {
                    // Lower-casing with Locale.ROOT keeps the extension match independent of the
                    // device language. Example: ".../Plan.XLSX" becomes "plan.xlsx" and goes to
                    // the Excel import.
                    val name: String = uri.lastPathSegment?.lowercase(Locale.ROOT) ?: ""
                    if (name.endsWith(".csv") || "text/csv" == type) {
                        // The CSV import uses the scheme as the extra key, so a URI without a
                        // scheme is not imported.
                        if (scheme != null) {
                            importCSVFile(scheme, uri)
                        }
                    } else if (name.endsWith(".mpp") || "application/vnd.ms-project" == type) {
                        importMPPFile(uri)
                    } else if (name.endsWith(".xls") || name.endsWith(".xlsx") || "application/vnd.ms-excel" == type) {
                        importXLSFile(uri)
                    }
                }
            }
        }
        setupBilling()
    }

    /**
     * On the first run it shows the introduction. On a version change it restarts the notification
     * service and clears the Glide cache. In every case the current version is stored afterwards,
     * so the next start compares against it.
     */
    private fun onCreateHandleVersions() {
        val curVersion = MyApp.getInstance().appVersion
        if (DB.sIsFirstRun) {
            DB.sIsFirstRun = false
            showIntroduction()
        } else if (curVersion != prefs.getString("version", "")) {
            try {
                // startService can throw IllegalStateException when the app may not start services
                // from its current state. This start is optional, so the exception is ignored.
                startService(Intent(this, TaskNotificationService::class.java))
            } catch (e: IllegalStateException) {
                // ignore
            }
            mMainViewModel.clearGlideCache()
        }
        prefs.edit { putString("version", curVersion) }
    }

    /**
     * withStarted suspends until the activity is at least STARTED, so show never runs after the
     * instance state has been saved.
     */
    private fun showImportFreeVersionDataDialog() {
        lifecycleScope.launch {
            this@MainActivity.lifecycle.withStarted {
                ImportFreeVersionDataDialog().show(
                    supportFragmentManager, "de.ixsatro.ttfImportFreeVersionDataDialog")
            }
        }
    }

    /**
     * The shared preferences are copied before the database import begins from the migration
     * content URI.
     */
    private fun performImportFreeVersionData() {
        mMainViewModel.copySharedPrefsFromFree(this)
        val uri = Uri.parse("content://de.ixsatro.ttf.provider.MIGRATION_DB")
        startImport(uri)
    }

    /**
     * The start counter begins at 1 and is stored already incremented. Example: with the default
     * threshold of 30, the banner first shows on the start that reads 30, because 30 < 30 is
     * false.
     */
    private fun showRateHint() {
        var numberOfStarts: Int = prefs.getInt(PREF_NUMBER_OF_STARTS, 1)
        val nextRate: Int = prefs.getInt(PREF_NEXT_RATE_REQUEST_AT_START, RATE_AT_START_NUMBER)
        prefs.edit { putInt(PREF_NUMBER_OF_STARTS, numberOfStarts + 1) }
        if (numberOfStarts < nextRate) return
        val wrapper: FrameLayout = findViewById(R.id.please_rate)
        val rating_listener: View.OnClickListener =
            View.OnClickListener { v: View ->
                when (v.getId()) {
                    R.id.cancel -> {
                        // Storing Int.MAX_VALUE as the next request start keeps the banner from
                        // showing again.
                        numberOfStarts = Int.MAX_VALUE
                    }

                    R.id.rate -> {
                        rateApp()
                        numberOfStarts = Int.MAX_VALUE
                    }

                    // The next request is set to one more than the current start, so the banner
                    // returns on the next launch. Example: remind on start 30 stores 31.
                    R.id.remind -> numberOfStarts++
                }
                prefs.edit { putInt(PREF_NEXT_RATE_REQUEST_AT_START, numberOfStarts) }
                // Removing the inflated banner hides it for this session.
                wrapper.removeAllViews()
            }
        val inflater = LayoutInflater.from(this)
        inflater.inflate(R.layout.please_rate_notification, wrapper, true)
        wrapper.findViewById<View>(R.id.rate).setOnClickListener(rating_listener)
        wrapper.findViewById<View>(R.id.cancel).setOnClickListener(rating_listener)
        wrapper.findViewById<View>(R.id.remind).setOnClickListener(rating_listener)
    }

    private fun rateApp() {
        val manager = ReviewManagerFactory.create(this)
        // Uses the Play in-app review flow when a review request succeeds. Otherwise it falls back
        // to a chooser for rateIntent.
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val reviewInfo = request.result
                val flow = manager.launchReviewFlow(this, reviewInfo)
                // The review API does not say whether the user left a review, so the completion is
                // only acknowledged.
                flow.addOnCompleteListener { _ ->
                }
            } else {
                startActivity(Intent.createChooser(ThemedActivity.rateIntent, null))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.opts_main, menu)
        return true
    }

    /**
     * invalidateOptionsMenu in mainViewChanged makes this run again, so the sort item follows the
     * selected view.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val sort = menu.findItem(R.id.sort_mi_main)
        sort?.isVisible = mShowSortInOptionsMenu
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // Each picker is wrapped in a chooser, and its result is handled by the matching
            // launcher below. intentGetXMLFile is inherited from the base class.
            R.id.import_csv_mi_main -> loadCSV.launch(Intent.createChooser(intentGetCSVFile, null))
            R.id.import_excel_mi_main -> loadExcel.launch(Intent.createChooser(intentGetExcelFile, null))
            R.id.import_mpp_mi_main -> loadMPP.launch(Intent.createChooser(intentGetMPPFile, null))
            R.id.import_mspdi_mi_main -> loadMSPDI.launch(Intent.createChooser(intentGetXMLFile, null))
            R.id.help_mi_main -> showContextHelp(0)
            // The sort dialog receives isProject as "manual" so it sorts the list that is
            // currently shown.
            R.id.sort_mi_main -> {
                lifecycleScope.launch {
                    this@MainActivity.lifecycle.withStarted {
                        val dialog = SortMainListDialog()
                        val args = Bundle(1)
                        args.putBoolean("manual", this@MainActivity.isProject)
                        dialog.arguments = args
                        dialog.show(supportFragmentManager, "main_list_sort")
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onClick(view: View) {
        when (view.id) {
            // A new schedule starts with an empty name. Its type follows the selected view, and
            // the list refreshes when the editor returns.
            R.id.fab_main -> startScheduleActivity.launch(
                Intent(this, ScheduleActivity::class.java)
                    .putExtra("name", "")
                    .putExtra("manual", this.isProject)
            )

            // The button is hidden in onCreate for paid users, but a purchase can complete while
            // it is still visible. That case is finished through makePaid instead of opening the
            // dialog again.
            R.id.buy_me_now -> if (MyApp.getInstance().isPaid) {
                makePaid(null)
            } else {
                lifecycleScope.launch {
                    this@MainActivity.lifecycle.withStarted {
                        val dialog = BuyFullVersionDialog()
                        dialog.show(supportFragmentManager, "tag_full_version")
                    }
                }
            }

            R.id.import_cancel_button -> mMainViewModel.cancelImport()
        }
    }

    override fun onPurchaseRegistered() {
        findViewById<View>(R.id.buy_me_now).visibility = View.GONE
    }

    /**
     * Both the read and the write calendar permissions must be granted.
     */
    fun hasCalendarPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * The import runs only when the picker returns RESULT_OK with a data intent that holds a URI.
     * A cancelled pick is ignored.
     */
    private val loadExcel = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let {
            if (result.resultCode == Activity.RESULT_OK) it else null
        }?.let {
            it.data?.let { uri -> importXLSFile(uri) }
        }
    }

    private val loadCSV = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let {
            if (result.resultCode == Activity.RESULT_OK) it else null
        }?.let {
            // Only content and file schemes are passed on, because importCSVFile uses the scheme
            // as the extra key.
            it.scheme?.let { scheme ->
                if ("content" == scheme || "file" == scheme) {
                    it.data?.let { uri -> importCSVFile(scheme, uri) }
                }
            }
        }
    }

    private val loadMPP = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let {
            if (result.resultCode == Activity.RESULT_OK) it else null
        }?.let {
            it.data?.let { uri -> importMPPFile(uri) }
        }
    }

    private fun importCSVFile(scheme: String, uri: Uri) {
        // The extra's key is the URI scheme and its value the URI. CSVActivity's result comes back
        // through loadFromIntent.
        loadFromIntent.launch(Intent(this, CSVActivity::class.java).putExtra(scheme, uri))
    }

    private fun importXLSFile(uri: Uri) {
        // The spreadsheet URI is set as the intent data. The import screen's result comes back
        // through loadFromIntent.
        loadFromIntent.launch(Intent(this, ExcelImportActivity::class.java).setData(uri))
    }

    private fun importMPPFile(uri: Uri) {
        val cr: ContentResolver = this.getContentResolver()
        // The view model reads the MPP file through the content resolver, and errors surface
        // through the importException observer.
        mMainViewModel.loadMPP(uri, cr)
    }

    /**
     * Picks a menu resource by list id, and views not listed get no menu. "Change start time"
     * shows only for a running item with a real id whose start is more than 60 s away. Example: a
     * start 90 s ahead shows it, but 30 s ahead hides it.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        val inflater: MenuInflater = menuInflater
        val inflateWhat: Int
        when (v.getId()) {
            R.id.list_manual -> inflateWhat = R.menu.manual_list_context
            R.id.list_inactive -> inflateWhat = R.menu.main_list_context
            R.id.list_active -> inflateWhat = R.menu.main_active_context

            else             -> {
                inflateWhat = 0
            }
        }
        if (inflateWhat != 0) {
            inflater.inflate(inflateWhat, menu)
            menu.findItem(R.id.change_start_time)?.isVisible = menuInfo is RunningRecyclerViewAdapter.RunningContextMenuInfo
                    && menuInfo.id != -1L
                    && System.currentTimeMillis() < menuInfo.starttime - CHANGE_STARTTIME_THRESHOLD
            // The complete and undo items toggle on completion state only while progress is below
            // 100. Otherwise both are hidden. If either item is missing, assigning null to the
            // non-null MenuItem throws, and the catch leaves the menu as inflated.
            if (v.getId() == R.id.list_manual) {
                try {
                    val completedMenu: MenuItem = menu.findItem(R.id.mark_project_complete)
                    val undoCompletedMenu: MenuItem = menu.findItem(R.id.undo_mark_project_complete)
                    if (menuInfo is ProjectsRecyclerViewAdapter.ProjectContextMenuInfo
                        && menuInfo.progress < 100) {
                        completedMenu.isVisible = !menuInfo.completed
                        undoCompletedMenu.isVisible = menuInfo.completed
                    } else {
                        completedMenu.isVisible = false
                        undoCompletedMenu.isVisible = false
                    }
                } catch (_: Exception) {}
            }
        }
    }

    fun duplicate(prjId: Long, duplicateName: String?, copyCalendars: Boolean) {
        mMainViewModel.copySchedule(prjId, duplicateName, copyCalendars)
    }

    /**
     * The cast takes the row's id as the schedule id and the row's position for name lookups.
     * groupId tells manual items from automatic items.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val menuInfo = item.menuInfo
        val groupId = item.groupId
        val id = item.itemId
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        val schedId = info.id
        when (id) {
            R.id.change_start_time -> {
                // The list row holds a started id, so the schedule id is looked up first. The
                // start dialog then opens with options for that started entry.
                startSchedule(DB.get().scheduleIdFromStartedId(schedId), false, true, schedId)
                return true
            }

            R.id.convert_to_automatic -> {
                // -1 means the row had no id.
                if (-1L != schedId) {
                    mMainViewModel.convertToAutomatic(schedId)
                }
            }

            R.id.convert_to_manual -> {
                if (-1L != schedId) {
                    lifecycleScope.launch {
                        this@MainActivity.withStarted {
                            val frag = MainConvertToManualDialog()
                            frag.showConvert(supportFragmentManager, schedId)
                        }
                    }
                }
            }
            R.id.mark_project_complete -> mMainViewModel.markProjectComplete(schedId, true)
            R.id.menu_active_ctx_delete -> {
                // The synchronization is removed before the started schedule is deleted, and
                // sortChanged then refreshes the lists.
                AlertDialog.Builder(this)
                    .setTitle(R.string.delete)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (mSiSyInstalled && SyncSupport.isSynced(schedId, true)) {
                            SyncSupport.removeSynchronization(schedId, 2)
                        }
                        deleteStartedSchedule(schedId)
                        sortChanged()
                    }
                    .show()
                return true
            }

            R.id.menu_main_ctx_delete -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.delete)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        val project = groupId == R.id.manual
                        // Removes all per-schedule preferences keyed with this id before the
                        // schedule itself is deleted.
                        prefs.edit {
                            remove("zoom$schedId")
                                .remove("tpos$schedId")
                                .remove("first$schedId")
                                .remove("lfirst$schedId")
                                .remove("show_res_assign$schedId")
                                .remove("task_edit_time_type$schedId")
                        }
                        // The last argument is 0 for items in the manual group and 1 for all
                        // others.
                        mMainViewModel.deleteSchedule(schedId, mSiSyInstalled, if (project) 0 else 1)
                    }
                    .show()
                return true
            }

            R.id.menu_main_ctx_duplicate -> {
                // The name comes from the adapter of the list the item belongs to, using the row
                // position. Other groups open no dialog but still return true.
                when (groupId) {
                    R.id.automatic -> {
                        val dlg = MainDuplicateDialog()
                        dlg.showWithArgs(
                            supportFragmentManager,
                            schedId,
                            mTemplateAdapter.getProjectName(info.position),
                            false
                        )
                    }

                    R.id.manual -> {
                        val dlg = MainDuplicateDialog()
                        dlg.showWithArgs(
                            supportFragmentManager,
                            schedId,
                            mProjectAdapter.getProjectName(info.position),
                            true
                        )
                    }
                }
                return true
            }

            R.id.undo_mark_project_complete -> mMainViewModel.markProjectComplete(schedId, false)
        }
        // Cases without their own return, such as the conversions and the completion marks, also
        // reach this line and return false.
        return false
    }

    fun updateAdapters() {
        mTemplateAdapter.notifyDataSetChanged()
        mProjectAdapter.notifyDataSetChanged()
    }

    /**
     * Kotlin calls with three arguments resolve to this overload rather than the defaulted one. It
     * passes -1 to mean there is no started entry.
     */
    fun startSchedule(scheduleId: Long, now: Boolean, withoptions: Boolean) {
        startSchedule(scheduleId, now, withoptions, -1L)
    }

    fun copyToManualSchedule(id: Long, starttime: Long) {
        // After the copy, the notification service is started for the new id with "ignore" set.
        mMainViewModel.copyToManualSchedule(id, starttime) { id -> startService(Intent(this, TaskNotificationService::class.java).putExtra("_id", id).putExtra("ignore", true))
        }
    }

    fun deleteStartedSchedule(id: Long) {
        // After deletion the notification service is bound with the deleted id and at once
        // unbound. The notification for the id, converted to Int, is then cancelled.
        mMainViewModel.deleteStartedSchedule(id) {id ->
            val i = Intent(this, TaskNotificationService::class.java).putExtra("_id", id)
            if (bindService(i, this, Context.BIND_AUTO_CREATE)) {
                unbindService(this)
            }
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancel(id.toInt())
        }
    }

    /**
     * The sync app can be installed or removed while this screen is in the background, so the flag
     * is read again on every resume. The adapter check covers the early return in onCreate.
     */
    override fun onResume() {
        super.onResume()
        mSiSyInstalled = SyncSupport.isInstalled(this)
        if (::mRunningAdapter.isInitialized) {
            mRunningAdapter.isSiSyInstalled = mSiSyInstalled
        }
    }

    override fun onStart() {
        // Every cloud-sync update broadcast reloads the lists. Only senders holding the given
        // permission are delivered, and failures to register are ignored.
        mCloudSyncUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                sortChanged()
            }
        }
        try {
            ContextCompat.registerReceiver(this, mCloudSyncUpdateReceiver,
                    IntentFilter("de.ixsatro.tt.CLOUDSYNC_UPDATE"), "de.ixsatro.tt.CLOUDSYNC",
                    null, ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Exception) {
        }
        super.onStart()
    }

    override fun onStop() {
        // The field is cleared only after unregistering succeeds. The receiver is registered again
        // in the next onStart.
        if (mCloudSyncUpdateReceiver != null) {
            try {
                unregisterReceiver(mCloudSyncUpdateReceiver)
                mCloudSyncUpdateReceiver = null
            } catch (e: Exception) {
            }
        }
        super.onStop()
        // When Android backup is enabled, each stop reports a data change so a backup can be
        // scheduled.
        if (prefs.getBoolean(MainActivity.PREF_ANDROID_BACKUP_ACTIVE, false)) {
            Backup.dataChanged(this)
        }
    }

    fun startSchedule(scheduleId: Long, now: Boolean, withoptions: Boolean, startedId: Long = -1L) {
        // The view model compiles the schedule and calls back with the data that
        // startCompiledSchedule needs.
        mMainViewModel.compileSchedule(scheduleId, now, withoptions, startedId) {data ->
            startCompiledSchedule(data)
        }
    }

    private fun startCompiledSchedule(data: CompiledScheduleData) {
        startCompiledSchedule(data.schedule, data.now, data.withOptions, data.startedId, data.startTime, data.endTime)
    }

    private fun startCompiledSchedule(sched: Schedule, now:Boolean, withoptions:Boolean, startedId: Long, scheduleStarttime: Long, scheduleEndtime: Long) {
        // Starting now without options begins immediately, with the start time set 2 s in the
        // future and no dialog shown. Every other case opens the start dialog with the schedule's
        // time window.
        if (now && !withoptions) {
            startScheduleReally(sched.id, 2000 + System.currentTimeMillis(),
                null, true, false, null, false, false)
        } else {
            val dialog = MainScheduleStartDialog()
            dialog.showWithArgs(supportFragmentManager, startedId, sched.id, now,
                scheduleStarttime, scheduleEndtime, false, 0)
        }
    }

    /**
     * Each id, when not -1, is highlighted after the view model reloads, through the marked
     * LiveData observers.
     */
    fun sortChanged(markProjectId: Long = -1L, markTemplateId:Long = -1L, markRunningId:Long = -1L) {
        mMainViewModel.sortChanged(markProjectId, markTemplateId, markRunningId)
    }

    /**
     * Refreshes the cloud-sync message of an open project dialog, the current-tasks fragment and
     * the widget.
     */
    private fun updateCursors() {
        val pDlgObj = supportFragmentManager.findFragmentByTag("project_dialog")
        val pDlg = pDlgObj as? ProjectDialog
        pDlg?.updateMsgFromCloudSync()

        updateCurrentTasks()
        updateWidget()
    }

    private fun updateCurrentTasks() {
        val tasks: CurrentTasksFragment? =
            supportFragmentManager.findFragmentById(R.id.list_tasks) as? CurrentTasksFragment
        tasks?.update()
    }

    fun startScheduleReally(scheduleId: Long, time: Long, endTime:Long?, isStartTime: Boolean,
                            show: Boolean, overrideName: String?,
                            appearsInDashboard: Boolean, addToCalendar: Boolean) {
        // The callback gets (started id, whether to open the active view, whether to add to the
        // calendar, start time). The calendar screen opens first, then the notification service
        // starts, then either the active view or a snackbar is shown.
        mMainViewModel.startScheduleReally(scheduleId, time, endTime, isStartTime,
            show, overrideName, appearsInDashboard, addToCalendar) {
            (sStartedScheduleIdTmp, showActiveActivity, addCal, starttime) ->
            if (addCal) {
                startAddToCalendar.launch(
                    Intent(this, DeviceCalendarActivity::class.java)
                        .putExtra("de.ixsatro.tt.gcalendar.id", sStartedScheduleIdTmp)
                        .putExtra("de.ixsatro.tt.gcalendar.manual", false)
                )
            }

            startService(
                Intent(this, TaskNotificationService::class.java)
                    .putExtra("_id", sStartedScheduleIdTmp)
            )

            if (showActiveActivity) {
                startActivity(
                    Intent(this, ShowActiveScheduleActivity::class.java)
                        .putExtra("_id", sStartedScheduleIdTmp)
                )
            } else {
                val root = findViewById<Toolbar>(R.id.toolbar)
                // the toolbar may be missing
                if (null != root) {
                    // The snackbar shows the start with abbreviated date and time.
                    Snackbar.make(
                        root,
                        getString(R.string.msg_schedule_starting) + " " + DateUtils.formatDateTime(
                            this, starttime, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE
                        ),
                        Snackbar.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The drawer closes first. Returning false keeps the tapped item from showing as selected.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        when (item.getItemId()) {
            R.id.settings -> {
                lifecycleScope.launch {
                    this@MainActivity.lifecycle.withStarted {
                    MainSettingsDialog().show(supportFragmentManager, "main_settings_dialog")
                }
            }}

            R.id.introduction -> showIntroduction()
            R.id.tutorial -> showTutorial()
            R.id.documentation -> showDocumentation()
            R.id.about -> showAboutDialog()
            R.id.backup -> startActivity(Intent(this, BackupAndRestoreActivity::class.java))
            R.id.sync -> {
                lifecycleScope.launch {
                    this@MainActivity.lifecycle.withStarted {
                        // With the sync app installed the download dialog opens; otherwise an
                        // install prompt does. Both are cast to AbstractDialogFragment to get
                        // their tag.
                        val dlg =
                            (if (mSiSyInstalled) SimpleSyncDownDialog() else SimpleSyncInstall())
                            as AbstractDialogFragment
                        dlg.show(supportFragmentManager, dlg.dialogTag)
                    }
                }
            }

            R.id.beta_opt_in -> startActivity(Intent(this, EsOptInActivity::class.java))
            R.id.widget_settings -> startActivity(Intent(this, OverdueWidgetSettingsActivity::class.java)
                .putExtra("de.ixsatro.tt.current.without_hint", true))
        }
        return false
    }

    /**
     * The activity is a ServiceConnection only for the bind and unbind in deleteStartedSchedule,
     * so these callbacks are empty.
     */
    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {}
    override fun onServiceDisconnected(componentName: ComponentName) {}

    /**
     * Runs when the cloud-sync settings screen returns RESULT_FIRST_USER.
     */
    private suspend fun cloudSyncSettings() {
        lifecycle.withStarted {
            BuyFullVersionDialog().show(supportFragmentManager, "tag_full_version")
        }
    }

    /**
     * Waits for STARTED before passing the import screen's result intent to the view model.
     */
    private suspend fun loadFromIntent(intent: Intent) {
        lifecycle.withStarted {
            mMainViewModel.importFromIntent(intent)
        }
    }

    /**
     * Also exits once the activity drops below RESUMED, besides the cancellation from
     * repeatOnLifecycle or from a view change.
     */
    private suspend fun mainViewChanged() {
        coroutineScope {
            // Refresh the running list once a second while the activity is resumed
            while (this.isActive && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                mRunningAdapter.notifyDataSetChanged()
                delay(1000)
            }
        }
    }

    private suspend fun onClick() {
        lifecycle.withStarted {
            BuyFullVersionDialog().show(supportFragmentManager, "tag_full_version")
        }
    }

    private suspend fun onContextItemSelected(finId: Long) {
        lifecycle.withStarted {
            MainConvertToManualDialog().showConvert(supportFragmentManager, finId)
        }
    }

    /**
     * Template dialog: type 1, with the task count.
     */
    private suspend fun onProjectClicked(id: Long, tasks: Int, lastChanged: Long) {
        lifecycle.withStarted {
            val dialog = ProjectDialog()
            dialog.arguments = Bundle(4).apply {
                putLong("_id", id)
                putInt("type", 1)
                putInt("tasks", tasks)
                putLong("last_changed", lastChanged)
            }
            dialog.show(supportFragmentManager, "project_dialog")
        }
    }

    /**
     * Project dialog: type 0, where has_cal_entries is true when calendarEntries > 0. Both
     * overloads use the tag "project_dialog", which updateCursors and startAddToCalendar look up.
     */
    private suspend fun onProjectClicked(id: Long, lastChanged: Long, calendarEntries: Int) {
        lifecycle.withStarted {
            val dialog = ProjectDialog()
            dialog.arguments = Bundle(4).apply {
                putLong("_id", id)
                putInt("type", 0)
                putLong("last_changed", lastChanged)
                putBoolean("has_cal_entries", calendarEntries > 0)
            }
            dialog.show(supportFragmentManager, "project_dialog")
        }
    }

    companion object {
        /**
         * In milliseconds (60 s). A start must lie beyond this before its start time can be
         * changed.
         */
        private const val CHANGE_STARTTIME_THRESHOLD = 60000
        private const val PREF_NUMBER_OF_STARTS = "number_of_starts"
        private const val PREF_NEXT_RATE_REQUEST_AT_START = "next_rate_request"
        /**
         * Start count at which the rate hint first shows when no later request was stored.
         */
        private const val RATE_AT_START_NUMBER = 30
        private const val RESULT_PURCHASE = 1
        const val REQUEST_PERMISSION_CALENDAR: Int = 15

        const val PREF_GTASKS_RUNS: String = "gtasks_runs"
        const val PREF_ANDROID_BACKUP_ACTIVE: String = "android_backup_service"
        const val PREF_SORT_EDIT_KEY: String = "sort_edit_key"
        const val PREF_SORT_EDIT_DIR: String = "sort_edit_dir"
        const val PREF_SORT_EDIT_COMPLETED_TO_EOL: String = "sort_edit_completed_to_eol"
        const val PREF_APPEARS_IN_DASHBOARD: String = "appears_in_dashboard"
        const val PREF_THEME: String = "main_theme"

        private const val PREF_ES_OPT_IN_WAS_OFFERED = "es_opt_in_was_offered"
        /**
         * Saves the selected main view across launches.
         */
        private const val PREF_NAVIGATION_INDEX = "main_navigation_index"
        private const val APPLICATION_ID_FREE: String = "de.ixsatro.ttf"
    }
    /**
     * Whenever the calendar screen returns data, its extras go to the calendar sync service with
     * the add action. Without data, RESULT_CANCELED refreshes the calendar button of an open
     * project dialog.
     */
    val startAddToCalendar = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let {intent ->
            val i = Intent(this, DeviceCalendarSyncService::class.java)
                .setAction("de.ixsatro.tt.gcalendar.add")
                .putExtras(intent)
            DeviceCalendarSyncService.enqueueWork(this, DeviceCalendarSyncService::class.java,
                657, i)
        } ?: run {
            if (result.resultCode == Activity.RESULT_CANCELED) {
                (supportFragmentManager.findFragmentByTag("project_dialog") as ProjectDialog?)?.updateCalendarButton()
            }
        }
    }

    @JvmField
    val startScheduleActivity = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        sortChanged()
    }

    /**
     * Results of the CSV and Excel import screens arrive here. Only RESULT_OK with data continues,
     * and the whole result intent is passed on.
     */
    private val loadFromIntent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let {
            if (result.resultCode == Activity.RESULT_OK) it else null
        }?.let {
            lifecycleScope.launch { loadFromIntent(it) }
        }
    }

    /**
     * The chosen file's URI goes through the same import as the free-version migration.
     */
    private val loadMSPDI = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let {
            if (result.resultCode == Activity.RESULT_OK) it else null
        }?.let {
            it.data?.let { uri -> this.startImport(uri) }
        }
    }

    val startManualCloudSync = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        sortChanged()
    }

    /**
     * An OK result with "account_changed" clears the stored folder paths. RESULT_FIRST_USER opens
     * the full-version dialog. In every case the lists are refreshed.
     */
    val cloudSyncSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.let {
                if (it.getBooleanExtra("account_changed", false)) {
                    SimpleSyncUploadDialog.clearFolderPaths()
                }
            }
        } else if (result.resultCode == RESULT_FIRST_USER) {
            lifecycleScope.launch { cloudSyncSettings() }
        }
        sortChanged()
    }
}
