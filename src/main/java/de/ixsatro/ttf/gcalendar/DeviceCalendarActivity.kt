/*
 * Lets the user choose how tasks are exported to a device calendar: the target calendar, naming,
 * color, reminder, availability and sync options, plus, on a second tab, which items get
 * reminders. Nearly every control writes its state straight to the default preferences as it
 * changes, and onCreate reads those preferences back into the controls. A view model loads the
 * calendar cursor asynchronously, and its LiveData observer builds the calendar spinner adapter.
 * When OK is pressed, the stored choices are copied into a result Intent alongside the launching
 * Intent's extras. Back, Cancel, or a missing calendar id end with RESULT_CANCELED.
 */
package de.ixsatro.ttf.gcalendar

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity
import kotlinx.coroutines.launch
import java.io.Serializable

class DeviceCalendarActivity : ThemedActivity(), View.OnClickListener {

    /**
     * Scoped to the activity through viewModels(), so it survives configuration changes. It
     * delivers the (cursor, manager) pair that builds the calendar spinner.
     */
    private val viewModel: DeviceCalendarActivityViewModel by viewModels()

    /**
     * Index of the visible tab: 0 is the settings group, and any other value shows the item list.
     * It is saved and restored across recreation.
     */
    private var mSelectedTab = 0
    /**
     * Mirrors the "add reminders" checkbox. It decides whether OK attaches the reminder map and
     * whether the selection menu items are shown.
     */
    private var mWithReminders = false
    /**
     * Lazily filled backing list for cycleThroughPalette. It stays null until first read.
     */
    private var mCycleThroughColors: ArrayList<Int>? = null
    private lateinit var mPrimaryCalCheckBox: CheckBox
    private lateinit var mColorTypeSpinner: Spinner
    /**
     * Created only once reminders are first switched on, so it stays null while they are off.
     * Every use goes through a null check.
     */
    var mEventsListAdapter: DeviceCalendarEventsAdapter? = null

    // Colors used in turn for the "cycle through palette" color option
    private val cycleThroughPalette: ArrayList<Int>
        get() {
            // On first access, fills the backing list with a fixed set of color ints and then
            // returns the same list instance on every later call.
            mCycleThroughColors.let {
                if (it == null) {
                    mCycleThroughColors = ArrayList()
                    intArrayOf(-5980676, -8722497, -2380289, -30596, -272549, -18312, -12134693, -1973791, -11238163, -11421879, -2350809).forEach { c ->
                        mCycleThroughColors!!.add(c)
                    }
                }
            }
            return mCycleThroughColors!!
        }

    /**
     * Looks up the calendar last chosen for this task id under a per-id key. If there is none, it
     * falls back to the global "calendar" preference, and then to -1. For example, id 42 reads the
     * prefix plus "42". A result of -1 is treated by OK as "no calendar", which cancels the
     * result.
     */
    private fun getCalendarId(initialId: Long): Long {
        val prefs = MyApp.getDefaultPrefs()
        return prefs.getLong(PREFIX_PREF_PREVIOUS_CAL_FOR_ID + initialId, prefs.getLong("calendar", -1L))
    }

    /**
     * The lint warning is suppressed because the permission is checked explicitly just below.
     */
    @SuppressLint("MissingPermission")
    private fun loadCalendarCursor() {
        // Without READ_CALENDAR it returns silently, so the spinner keeps no adapter and the
        // primary-only checkbox stays enabled.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Disabled while loading so the user cannot start overlapping reloads; the
        // calendarAdapterData observer re-enables it.
        mPrimaryCalCheckBox.isEnabled = false
        viewModel.loadCalendarCursor(contentResolver, prefs.getBoolean(PREF_PRIMARY_CALENDAR_ONLY, true))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_calendar)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close).apply {
            setToolbarNavigationClickListener {
                onBackPressedDispatcher.onBackPressed()
            }
            isDrawerIndicatorEnabled = false
        }
        drawerLayout.addDrawerListener(toggle)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.add_to_calendar)
        }

        findViewById<View>(R.id.color_selection)?.setOnClickListener(this)
        findViewById<View>(R.id.cancel)?.setOnClickListener(this)
        findViewById<View>(R.id.ok)?.setOnClickListener(this)


        // Id of the task being exported, or -1 when the extra is absent. It keys the per-task
        // calendar preference.
        val id = intent.getLongExtra("de.ixsatro.tt.gcalendar.id", -1)

        val list = findViewById<ListView>(R.id.list)
        val noList = findViewById<View>(R.id.no_list)
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            mEventsListAdapter?.toggleItemState(position)
        }

        mPrimaryCalCheckBox = findViewById(R.id.primary_calendars)
        // Set before the listener is attached, so restoring the saved state does not trigger an
        // extra reload; the single initial load happens below.
        mPrimaryCalCheckBox.isChecked = prefs.getBoolean(PREF_PRIMARY_CALENDAR_ONLY, true)
        mPrimaryCalCheckBox.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_PRIMARY_CALENDAR_ONLY, isChecked).apply()
            loadCalendarCursor()
        }

        val calSpinner = findViewById<Spinner>(R.id.calendar_spinner)
        calSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, arg2: Int, arg3: Long) {
                // Stores the spinner row id, which is the calendar id, under this task's key, so
                // getCalendarId returns it on the next launch and when OK is pressed.
                prefs.edit().putLong(PREFIX_PREF_PREVIOUS_CAL_FOR_ID + id, arg3).apply()
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) = Unit
        }

        // Runs on each cursor load, including reloads after the primary-only filter changes. Each
        // time it replaces the spinner adapter and reselects the remembered calendar.
        viewModel.calendarAdapterData.observe(this) { (cursor, manager) ->
            val calSpinAdapter = DeviceCalendarAdapter(this, android.R.layout.simple_spinner_item, cursor, manager).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            calSpinner.adapter = calSpinAdapter
            if (calSpinAdapter.count > 0) {
                // Only selects when the cursor has rows. getPosForItemId maps the stored calendar
                // id to a spinner position.
                calSpinner.setSelection(calSpinAdapter.getPosForItemId(getCalendarId(id)))
            }
            mPrimaryCalCheckBox.isEnabled = true
        }

        loadCalendarCursor()

        val completed = findViewById<CheckBox>(R.id.events_for_completed)
        completed.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            prefs.edit().putBoolean(PREF_EVENTS_FOR_COMPLETED_TASKS, isChecked).apply()
            mEventsListAdapter?.showCompletedTasks(isChecked)
        }
        // Set after the listener is attached, so a change writes the preference again and is
        // forwarded to the adapter if one exists.
        completed.isChecked = prefs.getBoolean(PREF_EVENTS_FOR_COMPLETED_TASKS, false)

        val addReminders = findViewById<CheckBox>(R.id.add_reminders)
        addReminders.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {

            // Ensures only the first exception thrown by this listener is logged; later failures
            // are swallowed without logging.
            private var mExceptionCaught = false

            override fun onCheckedChanged(arg0: CompoundButton, isChecked: Boolean) {
                try {
                    mWithReminders = isChecked
                    prefs.edit().putBoolean(PREF_USE_REMINDERS, isChecked).apply()
                    // The events adapter is built lazily the first time reminders are turned on.
                    // After that it is reused, keeping its checked items when reminders are
                    // toggled off and on again.
                    if (isChecked && mEventsListAdapter == null) {
                        val taskId = intent.getLongExtra("de.ixsatro.tt.gcalendar.id", -1)
                        // "all" is the inverse of the manual flag. When the extra is missing,
                        // manual defaults to true, so all becomes false.
                        val all = !intent.getBooleanExtra("de.ixsatro.tt.gcalendar.manual", true)
                        mEventsListAdapter = DeviceCalendarEventsAdapter(taskId, all) { checkbox: View ->
                            checkbox.tag.let {
                                if (it is Long) {
                                    showDetailsDialog(it)
                                }
                            }
                        }.also {
                            it.showCompletedTasks(prefs.getBoolean(PREF_EVENTS_FOR_COMPLETED_TASKS, false))
                            list.adapter = it
                        }
                    }
                    list.visibility = if (isChecked) View.VISIBLE else View.GONE
                    noList.visibility = if (isChecked) View.GONE else View.VISIBLE
                    // Rebuilds the menu so the select-all and invert items follow the new reminder
                    // state.
                    invalidateOptionsMenu()
                } catch (e: Exception) {
                    if (mExceptionCaught == false) {
                        MyApp.logException(e)
                    }
                    mExceptionCaught = true
                }
            }
        })
        mWithReminders = prefs.getBoolean(PREF_USE_REMINDERS, false)
        // The listener must already be attached: checking the box here creates mEventsListAdapter,
        // and the restore below depends on that adapter.
        addReminders.isChecked = mWithReminders
        if (mWithReminders) {
            // Restores the checked rows saved in onSaveInstanceState. On a fresh start the list is
            // null and is passed through as is.
            mEventsListAdapter?.setCheckedItems(savedInstanceState?.getIntegerArrayList(SAVED_INSTANCE_STATE_SELECTED_ITEMS))
        }

        val availabilitySpinner = findViewById<Spinner>(R.id.availability_spinner)
        availabilitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // For unpaid users, the first selection event is ignored; only later selections show
            // the paid-only snackbar, and nothing is stored.
            var showSnackbar = false

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (MyApp.getInstance().isPaid) {
                    prefs.edit().putInt(PREF_AVAILABILITY, position).apply()
                } else {
                    if (showSnackbar == true) {
                        parent?.let { showOnlyForPayingUsersSnackbar(it) }
                    }
                    showSnackbar = true
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit

        }
        // Only paid users get their saved availability restored; others keep the spinner's layout
        // default.
        if (MyApp.getInstance().isPaid) {
            availabilitySpinner.setSelection(prefs.getInt(PREF_AVAILABILITY, 0))
        }

        val keepSynchronizedBox = findViewById<CheckBox>(R.id.keep_synchronized)
        // Paid users have the value persisted. Unpaid users get a snackbar, and nothing is written
        // to preferences.
        keepSynchronizedBox.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            if (MyApp.getInstance().isPaid) {
                prefs.edit().putBoolean(PREF_KEEP_SYNCHRONIZED, isChecked).apply()
            } else {
                button?.let { showOnlyForPayingUsersSnackbar(it) }
            }
        }
        if (MyApp.getInstance().isPaid) {
            keepSynchronizedBox.isChecked = prefs.getBoolean(PREF_KEEP_SYNCHRONIZED, false)
        }

        val nameSpinner = findViewById<Spinner>(R.id.name_details)
        nameSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, arg2: Int, arg3: Long) {
                prefs.edit().putInt(PREF_NAME_DETAILS, arg2).apply()
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) = Unit
        }
        // The listener is attached before setSelection so the restored position is written back as
        // well.
        nameSpinner.setSelection(prefs.getInt(PREF_NAME_DETAILS, 0))

        val colorOptsDialog = findViewById<ImageButton>(R.id.color_selection)
        mColorTypeSpinner = findViewById(R.id.color_option)
        mColorTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                prefs.edit().putInt(PREF_COLOR_OPTION, position).apply()
                // The color-selection button is enabled only for the two options that have a
                // dialog, matching the cases handled in onClick.
                colorOptsDialog.isEnabled = position == COLOR_OPTION_CUSTOM_COLORS || position == COLOR_OPTION_CYCLE_THROUGH_PALETTE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Spinner positions are the COLOR_OPTION_* constants, so the stored int is used directly
        // as the position.
        mColorTypeSpinner.setSelection(prefs.getInt(PREF_COLOR_OPTION, COLOR_OPTION_DEFAULT))

        findViewById<TabLayout>(R.id.calendar_tabs)?.let {
            it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    mSelectedTab = tab.position
                    val settingsAreSelected = mSelectedTab == 0
                    findViewById<View>(R.id.settings_group).visibility = if (settingsAreSelected) View.VISIBLE else View.GONE
                    findViewById<View>(R.id.list_group).visibility = if (settingsAreSelected) View.GONE else View.VISIBLE
                }

                override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                override fun onTabReselected(tab: TabLayout.Tab) = Unit
            })

            // Restores the tab from saved state, defaulting to the settings tab (0). Selecting it
            // lets the listener above set which group is visible.
            mSelectedTab = savedInstanceState?.getInt(SAVED_INSTANCE_STATE_TAB_ID) ?: 0
            it.getTabAt(mSelectedTab)?.select()
        }

        // Back always cancels: no result Intent is built, even if options were changed.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                setResult(RESULT_CANCELED)
                finish()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVED_INSTANCE_STATE_TAB_ID, mSelectedTab)
        mEventsListAdapter?.let {
            // Only written when the events adapter exists, that is, once reminders have been
            // enabled in this instance.
            outState.putIntegerArrayList(SAVED_INSTANCE_STATE_SELECTED_ITEMS, it.getCheckedItems())
        }
    }

    /**
     * The fragment is shown inside withStarted, which suspends until the lifecycle is at least
     * STARTED. This keeps the FragmentManager transaction from running after state has been saved.
     */
    fun showDetailsDialog(taskId: Long) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                val newFragment = DetailsDialog()
                newFragment.arguments = Bundle().apply {
                    putLong("taskid", taskId)
                }
                newFragment.show(supportFragmentManager, "gcalendar_details")
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Other color options fall through and do nothing; the button is disabled for them
            // anyway.
            R.id.color_selection -> when (mColorTypeSpinner.selectedItemPosition) {
                COLOR_OPTION_CUSTOM_COLORS -> {
                    ColorSelectionDialog().show(supportFragmentManager, "color_selection")
                }
                COLOR_OPTION_CYCLE_THROUGH_PALETTE -> {
                    with(cycleThroughPalette) {
                        CycleThroughDialog().apply {
                            arguments = Bundle(2).apply {
                                // this@with is the palette list. The dialog receives it together
                                // with the current cycle index.
                                putIntegerArrayList("palette", this@with)
                                putInt("palette_idx", prefs.getInt(PREF_CYCLE_THROUGH_PALETTE_IDX, 0))
                            }
                        }.show(supportFragmentManager, "cycle_through")
                    }
                }
            }
            R.id.cancel -> {
                setResult(RESULT_CANCELED)
                finish()
            }
            R.id.ok -> {
                val intent = intent
                // Proceeds only if a calendar id resolves for this task; otherwise the result is
                // cancelled.
                if (getCalendarId(intent.getLongExtra("de.ixsatro.tt.gcalendar.id", -1)) != -1L) {
                    // Copies every extra of the launching Intent so the caller gets its own inputs
                    // back along with the chosen options.
                    val newIntent = Intent().putExtras(intent)
                    val colorOption = prefs.getInt(PREF_COLOR_OPTION, COLOR_OPTION_DEFAULT)
                    if (colorOption == COLOR_OPTION_CYCLE_THROUGH_PALETTE) {
                        val palette = cycleThroughPalette
                        // The stored index is clamped into the palette range. For example, with 11
                        // colors a stored 15 becomes min(10, 15) = 10, and the next index is (10 +
                        // 1) % 11 = 0, wrapping to the first color. The extra under this key holds
                        // the color value itself, not the index.
                        val idx = Math.max(0, Math.min(palette.size - 1, prefs.getInt(PREF_CYCLE_THROUGH_PALETTE_IDX, 0)))
                        newIntent.putExtra(PREF_CYCLE_THROUGH_PALETTE_IDX, palette[idx])
                        val newIdx = (idx + 1) % palette.size
                        prefs.edit().putInt(PREF_CYCLE_THROUGH_PALETTE_IDX, newIdx).apply()
                    }

                    newIntent
                        .putExtra(EVENTS_FOR_COMPLETED_TASKS, prefs.getBoolean(PREF_EVENTS_FOR_COMPLETED_TASKS, false))
                        .putExtra("de.ixsatro.tt.gcalendar.name", prefs.getInt(PREF_NAME_DETAILS, 0))
                        .putExtra("de.ixsatro.tt.gcalendar.COLOR", colorOption)
                        .putExtra("de.ixsatro.tt.gcalendar.default_reminder", DeviceCalendarDetailsView.getDefaultReminderTime())
                    // Sync and availability extras are added only for paid users; for others these
                    // keys are absent.
                    if (MyApp.getInstance().isPaid) {
                        newIntent
                            .putExtra("de.ixsatro.tt.gcalendar.synchronize", prefs.getBoolean(PREF_KEEP_SYNCHRONIZED, false))
                            .putExtra("de.ixsatro.tt.gcalendar.availability", prefs.getInt(PREF_AVAILABILITY, 0))
                    }

                    val adapter = mEventsListAdapter
                    if (adapter != null && mWithReminders) {
                        val markedItems = adapter.getReminderResultMap()
                        // With reminders on, an empty or null selection cancels the whole result,
                        // even though a calendar was chosen.
                        if (markedItems.isNullOrEmpty()) {
                            setResult(Activity.RESULT_CANCELED)
                        } else {
                            newIntent.putExtra(REMINDERS, markedItems as Serializable)
                            setResult(Activity.RESULT_OK, newIntent)
                        }
                    } else {
                        setResult(Activity.RESULT_OK, newIntent)
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED)
                }
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.settings -> {
                lifecycleScope.launch {
                    lifecycle.withStarted {
                        SettingsDialog().show(supportFragmentManager, "gcalendar_settings")
                    }
                }
            }
            // Passes the documentation section identifier "7" to showDocumentation.
            R.id.help -> showDocumentation("7")
            R.id.select_all -> mEventsListAdapter?.selectAll()
            R.id.invert_selection -> mEventsListAdapter?.invertSelection()
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device_calendar_options, menu)
        // Selection actions apply only to the reminder list, so they are hidden while reminders
        // are off.
        menu.findItem(R.id.select_all).isVisible = mWithReminders
        menu.findItem(R.id.invert_selection).isVisible = mWithReminders
        return true
    }

    companion object {
        /**
         * Public extra keys that the caller reads from the result Intent.
         */
        const val EVENTS_FOR_COMPLETED_TASKS = "de.ixsatro.tt.gcalendar.efct"
        const val REMINDERS = "de.ixsatro.tt.gcalendar.reminders"
        private const val PREF_NAME_DETAILS = "DeviceCalendarActivity.PREF_NAME_DETAILS"
        private const val PREF_COLOR_OPTION = "DeviceCalendarActivity.PREF_COLOR_OPTION"
        /**
         * Used both as the preference key for the next palette index and as the result extra key
         * carrying the chosen color.
         */
        const val PREF_CYCLE_THROUGH_PALETTE_IDX = "DeviceCalendarActivity.PREF_CYCLE_THROUGH_PALETTE_IDX"
        const val PREF_COLOR_OPTION_TASKS = "DeviceCalendarActivity.PREF_COLOR_OPTION_TASKS"
        const val PREF_COLOR_OPTION_GROUPS = "DeviceCalendarActivity.PREF_COLOR_OPTION_GROUPS"
        private const val PREF_KEEP_SYNCHRONIZED = "DeviceCalendarActivity.PREF_KEEP_SYNCHRONIZED"
        private const val PREF_PRIMARY_CALENDAR_ONLY = "DeviceCalendarActivity.PREF_PRIMARY_CALENDAR_ONLY"
        private const val PREF_AVAILABILITY = "DeviceCalendarActivity.PREF_AVAILABILITY"
        private const val PREF_EVENTS_FOR_COMPLETED_TASKS = "DeviceCalendarActivity.PREF_EVENTS_FOR_COMPLETED_TASKS"
        private const val PREF_USE_REMINDERS = "DeviceCalendarActivity.PREF_USE_REMINDERS"
        /**
         * These values equal positions in the color_option spinner and are compared directly with
         * selectedItemPosition.
         */
        const val COLOR_OPTION_DEFAULT = 0
        const val COLOR_OPTION_APP_COLORS = 1
        const val COLOR_OPTION_CUSTOM_COLORS = 2
        const val COLOR_OPTION_CYCLE_THROUGH_PALETTE = 3
        private const val SAVED_INSTANCE_STATE_SELECTED_ITEMS = "selected_items"
        private const val SAVED_INSTANCE_STATE_TAB_ID = "selected_tab"
        /**
         * Combined with a task id to form the per-task key for the last chosen calendar.
         */
        private const val PREFIX_PREF_PREVIOUS_CAL_FOR_ID = "de.ixsatro.tt.gcalendar.prefs.started_id"
        @JvmField
        val DEFAULT_TASKS_COLOR = Color.rgb(203, 151, 229)
        @JvmField
        val DEFAULT_GROUPS_COLOR = Color.rgb(80, 192, 233)
    }
}
