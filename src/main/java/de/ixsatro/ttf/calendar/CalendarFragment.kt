/*
 * Shows a project's calendars in a spinner, a working-hours grid and a free-time list, and lets
 * the user create, rename, delete, share and edit them through nested dialogs. Data moves through
 * the activity-scoped ScheduleViewModel: projectLoaded leads to setProject, which requests the
 * calendar list, and choosing a spinner entry calls setCalendar. The setCalendarFinished result
 * then fills WeekAdapter and FreeAdapter and unlocks editing. The dialogs reach back into the
 * parent CalendarFragment for its current calendar and adapters, change its period collections
 * directly, persist with updateDB and call wasChanged. Working hours count minutes from Monday
 * 0:00 across the week, while free periods count minutes since the epoch. When the fragment stops
 * after any change, the project's calendar cache is rebuilt and the activity is told that the
 * schedule changed.
 */
package de.ixsatro.ttf.calendar

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.ITitled
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.fragments.AbstractFragment
import de.ixsatro.ttf.util.Utils
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Fragment for managing calendars: shows current calendar, allows editing of working hours and free times.
 */
class CalendarFragment : AbstractFragment(), ITitled {

    /**
     * Scoped to the hosting activity, so this fragment and every CalendarDialogFragment below
     * share one ScheduleViewModel instance and observe the same LiveData results.
     */
    private val viewModel: ScheduleViewModel by activityViewModels()
    private lateinit var mStatusText: TextView
    private lateinit var mUsageText: TextView
    private lateinit var mStandardText: TextView
    private lateinit var mSharedText: TextView
    private lateinit var mCalendarSpinner: Spinner
    /**
     * Set only by setProject. While it is null, base-calendar changes, new-calendar creation and
     * the cache rebuild in onStop do nothing.
     */
    private var mProject: Schedule? = null
    /**
     * Null until setProject runs. onCreateOptionsMenu and onPrepareOptionsMenu test it to decide
     * whether the calendar menu is built at all.
     */
    private var mCalendarAdapter: CalendarAdapter? = null
    private var mFreeAdapter: FreeAdapter? = null
    private var mWeekAdapter: WeekAdapter? = null
    /**
     * The calendar chosen in the spinner, delivered by setCalendarFinished or read from the cache
     * after creation. The nested dialogs read it through their parent fragment, and it is null
     * when nothing is selected.
     */
    private var mCalendar: PrjCalendar? = null
    /**
     * Task count for the chosen calendar. It is shown in the usage text and handed to Delete,
     * which asks for a replacement calendar only when the count is above zero.
     */
    private var mCalendarUsedByTasks = 0
    private val mFloatFormat = DecimalFormat("###.##")
    /**
     * Set by wasChanged. onStop reads it to decide whether to rebuild the calendar cache and
     * notify ScheduleActivity.
     */
    private var mWasChanged = false
    /**
     * Gates taps on the grid and the free-time list. It turns true only after setCalendarFinished
     * has filled both adapters, and false again when the spinner reports no selection.
     */
    private var mIsEditingAllowed = false

    /**
     * Called when calendar or any sub data changes, i.e. calendar was edited.
     */
    private fun wasChanged() {
        mWasChanged = true
        // The schedule is marked modified at once, while the cache rebuild waits for onStop.
        mProject?.setModifiedNow()
    }
    /**
     * Scratch buffer for the working-time text. updateStatusDisplay empties it after each use, so
     * text never piles up between calls.
     */
    private val mTitleSB = StringBuilder(20)

    override fun getTitle(): String {
        return getString(R.string.calendars)
    }

    // The grid has 8 columns: the hour column followed by the seven weekdays
    private fun positionToTime(pos: Int): Int {
        // The row minus one is the hour and the column minus one is the weekday. For example,
        // position 19 (row 2, column 3) gives (1 + 2 * 24) * 60 = 2940 minutes, which is Wednesday
        // 1:00. The header row and hour column give negative results, such as -1440 for position
        // 8.
        return (pos / 8 - 1 + (pos % 8 - 1) * 24) * 60
    }

    private fun positionToDay(pos: Int): Int {
        // Column 1 gives Monday as 0 and column 7 gives Sunday as 6. The hour column gives -1, for
        // which TimesDialog ticks no weekday box.
        return pos % 8 - 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // invoked.
        setHasOptionsMenu(true)
        // Fills the companion's lateinit default name, which NewCalendarDialog and AppWide pass
        // when creating calendars. A CalendarFragment must therefore have been created before
        // those dialogs create one.
        mStrCalendar = getString(R.string.calendar)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mStatusText = view.findViewById(R.id.calendar_working_time)
        mUsageText = view.findViewById(R.id.calendar_usage)
        mStandardText = view.findViewById(R.id.calendar_is_base)
        mSharedText = view.findViewById(R.id.calendar_is_shared)
        mCalendarSpinner = view.findViewById(R.id.calendar)
        mFloatFormat.maximumFractionDigits = 2
        // Each emission replaces the spinner adapter with a new CalendarAdapter over the list. An
        // empty list also raises a long Snackbar on the activity's content view.
        viewModel.calendarData.observe(viewLifecycleOwner) { data ->
            mCalendarAdapter = CalendarAdapter(view.context, data)
            mCalendarSpinner.adapter = mCalendarAdapter
            if (data.isEmpty()) {
                activity?.findViewById<View?>(android.R.id.content)?.let {
                    Snackbar.make(it, R.string.msg_cal_project_has_no_calendar, Snackbar.LENGTH_LONG).show()
                }
            }
        }
        // The triple holds the loaded calendar, its task count and a flag. When the flag is true
        // the calendar becomes the project's base calendar before the grid, the free list, the
        // menu and the status refresh.
        viewModel.setCalendarFinished.observe(viewLifecycleOwner) {
            mCalendarUsedByTasks = it.second
            mCalendar = it.first
            if (it.third) {
                setAsBaseCalendar()
            }
            mWeekAdapter?.setData(it.first.workingHours)
            mFreeAdapter?.setFreeTime(it.first.freeTimes)
            // Editing is unlocked only here, after both adapters hold the new calendar's periods.
            mIsEditingAllowed = true
            delegateInvalidateOptionsMenu()
            updateStatusDisplay()
        }
        // Receives the id of a newly created calendar, which applyCreatedCalendar looks up in the
        // cache and selects in the spinner.
        viewModel.newCalendarId.observe(viewLifecycleOwner) {
            applyCreatedCalendar(it)
        }
        // A deletion changes which menu items apply and counts as an edit for the onStop cache
        // rebuild.
        viewModel.calendarDeleted.observe(viewLifecycleOwner) {
            delegateInvalidateOptionsMenu()
            wasChanged()
        }
        // setProject returns early without a view, so it is driven from here, once the views
        // exist.
        viewModel.projectLoaded.observe(viewLifecycleOwner) {
            setProject(it.project)
        }
    }

    override fun onResume() {
        // The menu's content depends on isVisible and on the current calendar, so it is rebuilt
        // each time the fragment resumes.
        delegateInvalidateOptionsMenu()
        super.onResume()
    }

    override fun onStop() {
        // Only after an edit: the project's calendar cache is cleared and refilled from the
        // schedule, then ScheduleActivity gets its title back and is told that the schedule
        // changed.
        if (mWasChanged) {
            mProject?.apply {
                mCalendarCache.clear()
                mCalendarCache.update(this)
            }
            val activity = activity as? ScheduleActivity
            activity?.apply {
                setActionBarTitle(getString(R.string.calendars))
                scheduleChanged(true, true)
            }
        }
        super.onStop()
    }

    /**
     * Set the project for this fragment. Before calling this method views are not initialized properly!
     */
    fun setProject(p: Schedule) {
        val activity = activity
        // Return early here if views would not be initialized. Otherwise app may crash.
        val view = view
        // Both the fragment's view and its activity are needed below for findViewById and for the
        // adapters.
        if (view == null || activity == null) return
        mProject = p
        // The spinner starts with an empty adapter. The calendarData observer replaces it once
        // loadCalendarData delivers the list.
        mCalendarAdapter = CalendarAdapter(activity, emptyList())

        // The result does not return here. It arrives through the calendarData observer registered
        // in onViewCreated.
        viewModel.loadCalendarData(p.id)

        // Choosing an entry hands its calendar id and task count to the ViewModel. The loaded
        // calendar comes back through setCalendarFinished.
        mCalendarSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mCalendarAdapter?.apply {
                    val usedByTasks = getUsedByTasks(position)
                    viewModel.setCalendar(id, usedByTasks)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Skipped while the fragment is being removed or is detached. Otherwise the
                // current calendar is dropped, both adapters are emptied, editing is locked and
                // the status texts are cleared.
                if (!isRemoving && !isDetached) {
                    mCalendar = null
                    mCalendarUsedByTasks = 0
                    mWeekAdapter?.setData(null)
                    mFreeAdapter?.setFreeTime(null)
                    mIsEditingAllowed = false
                    delegateInvalidateOptionsMenu()
                    updateStatusDisplay()
                }
            }
        }
        mCalendarSpinner.adapter = mCalendarAdapter

        // With no calendar yet, this blanks all four status texts.
        updateStatusDisplay()
        // Switches between the working hours grid and the free time list
        view.findViewById<TabLayout?>(R.id.work_free_tab)?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab 0 shows the working-hours grid, and any other tab shows the free-time list.
                val showWork = tab.position == 0
                view.findViewById<View>(R.id.days).visibility = if (showWork) View.VISIBLE else View.GONE
                view.findViewById<View>(R.id.free_time_list).visibility = if (showWork) View.GONE else View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A new WeekAdapter is made on each setProject call. It holds no hours until
        // setCalendarFinished calls setData.
        mWeekAdapter = WeekAdapter(activity)
        view.findViewById<GridView>(R.id.days).apply {
            adapter = mWeekAdapter
            onItemClickListener = AdapterView.OnItemClickListener { _, clickedView, position, _ ->
                if (!mIsEditingAllowed) return@OnItemClickListener
                val startTime = positionToTime(position)
                // The periods overlapping the tapped hour decide the action. None opens
                // TimesDialog for a new period at that hour, one opens the edit/delete menu for
                // it, and several first show a chooser listing each period as a start-end range.
                val weekHours = mWeekAdapter?.hours?.findInInterval(startTime, startTime+60)
                if (weekHours.isNullOrEmpty()) {
                    showDialogTimesDialog(startTime, position)
                } else if (weekHours.size == 1) {
                    createPopupMenuForTimes(clickedView, weekHours[0].mStart, position).show()
                } else {
                    // The chooser labels follow the device's 12/24-hour setting, as formatted by
                    // hourMinutesFormat.
                    val is24hour = DateFormat.is24HourFormat(activity)
                    PopupMenu(clickedView.context, clickedView).apply {
                        menu.apply {
                            for (i in weekHours.indices) {
                                val sb = StringBuilder()
                                weekHours[i].let { whi ->
                                    hourMinutesFormat(whi.mStart, sb, is24hour)
                                    sb.append(" - ")
                                    hourMinutesFormat(whi.mEnd, sb, is24hour)
                                }
                                // The item id is the index into weekHours, which the click
                                // listener uses to find the chosen period.
                                add(0, i, 0, sb.toString())
                            }
                        }
                        setOnMenuItemClickListener { item ->
                            val start = weekHours[item.itemId].mStart
                            createPopupMenuForTimes(clickedView, start, position).show()
                            true
                        }
                        show()
                    }
                }
            }
        }
        view.findViewById<ListView>(R.id.free_time_list).let {
            // Each setProject call makes a new FreeAdapter. It stays empty apart from its trailing
            // row until setFreeTime receives the calendar's free times.
            mFreeAdapter = FreeAdapter()
            it.onItemClickListener = AdapterView.OnItemClickListener { _, clickedView, position, _ ->
                if (!mIsEditingAllowed) return@OnItemClickListener
                // Period rows carry TAG_ITEM, but the trailing header row does not. Tapping that
                // row opens FreeTimeDialog with -1, which creates a new period.
                if (TAG_ITEM == clickedView.tag) {
                    createPopupMenuForFree(clickedView, position).show()
                } else {
                    showDialogFreeTime(-1)
                }
            }
            it.adapter = mFreeAdapter
        }

        if (mCalendar == null) {
            mCalendarAdapter?.let {
                if (it.count > 0) {
                    viewModel.setCalendar(it.getItemId(0), it.getUsedByTasks(0))
                }
            }
        }

        delegateInvalidateOptionsMenu()
    }

    private fun hourMinutesFormat(time: Int, sb: StringBuilder, is24hour: Boolean) {
        // Taking the value modulo 1440 drops the weekday, so any day's minute count prints as a
        // time of day.
        val hours = time % 1440 / 60
        val minutes = time % 60
        // time is week-relative minutes, shown as the time of day. For example, 1005 gives "16:45"
        // in 24-hour form and "4:45 pm" otherwise, and 545 gives "9:05" or "9:05 am".
        if (is24hour) {
            sb.append(hours).append(':')
            if (minutes < 10) {
                sb.append('0')
            }
            sb.append(minutes)
        } else {
            val pm = hours >= 12
            // In 12-hour form, hour 12 stays 12 and hours 13 to 23 lose 12. For example, hour 23
            // prints as 11 with " pm".
            sb.append(if (hours == 12) 12 else hours - (if (pm) 12 else 0)).append(':')
            if (minutes < 10) {
                sb.append('0')
            }
            sb.append(minutes)
            sb.append(if (pm) " pm" else " am")
        }
    }

    /**
     * Both row popups share this menu: Edit at the top level, and a Delete submenu whose yes and
     * no entries act as a confirmation. The item ids are the string resources that the listeners
     * compare against.
     */
    private fun createPopupMenu(view: View): PopupMenu {
        return PopupMenu(view.context, view).apply {
            with(menu) {
                add(0, R.string.edit, 0, R.string.edit).setIcon(R.drawable.ic_edit_black_24dp)
                val delete = addSubMenu(1, R.string.delete, 1, R.string.delete).setIcon(R.drawable.ic_delete_black_24dp)
                delete.add(1, R.string.delete_yes, 0, R.string.delete_yes).setIcon(R.drawable.ic_delete_black_24dp)
                delete.add(1, R.string.delete_no, 0, R.string.delete_no)
            }
        }
    }

    /**
     * startOfPeriod names the period. TimesDialog looks it up with hours.find, and deletePeriod
     * removes what find returns.
     */
    private fun createPopupMenuForTimes(view: View, startOfPeriod: Int, position: Int): PopupMenu {
        val popup = createPopupMenu(view)
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == R.string.edit) {
                showDialogTimesDialog(startOfPeriod, position)
            } else if (item.itemId == R.string.delete_yes) {
                deletePeriod(startOfPeriod)
            }
            // Any other item, including delete_no, only closes the menu.
            true
        }
        return popup
    }

    private fun createPopupMenuForFree(view: View, position: Int): PopupMenu {
        val popup = createPopupMenu(view)
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == R.string.edit) {
                showDialogFreeTime(position)
            } else if (item.itemId == R.string.delete_yes) {
                // The period at that list position is removed by its id. Then the list is
                // refreshed, the calendar is persisted and the change is flagged.
                mFreeAdapter?.delete(position)
                mFreeAdapter?.notifyDataSetChanged()
                mCalendar?.updateDB()
                wasChanged()
            }
            true
        }
        return popup
    }

    private fun updateStatusDisplay() {
        mCalendar?.also { cal ->
            val hours = cal.totalTime / 60
            val minutes = cal.totalTime % 60
            val isSharedCal = cal.isSharedCalendar
            with(mTitleSB) {
                append(hours).append('h')
                if (minutes > 0) {
                    append(' ').append(minutes).append("min")
                }
            }
            mStatusText.text = mTitleSB.toString()
            // Cleared so the next call starts from an empty buffer.
            mTitleSB.setLength(0)
            mUsageText.text = getString(R.string.used_by_x_tasks, mCalendarUsedByTasks)
            mStandardText.text = getString(
                if (isBaseCalendar) {
                    R.string.is_base_calendar
                } else {
                    R.string.is_base_calendar_not
                }
            )
            mStandardText.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    if (isBaseCalendar) R.color.ps_text_primary else R.color.ps_text_disabled,
                    mStandardText.context.theme
                )
            )
            mSharedText.text = getString(
                if (isSharedCal) {
                    R.string.is_shared_calendar
                } else {
                    R.string.is_shared_calendar_not
                }
            )
            mSharedText.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    if (isSharedCal) R.color.ps_text_primary else R.color.ps_text_disabled,
                    mSharedText.context.theme
                )
            )
        } ?: run {
            // With no calendar chosen, all four status lines are blanked.
            mStatusText.text = ""
            mUsageText.text = ""
            mStandardText.text = ""
            mSharedText.text = ""
        }
    }

    /**
     * True when the chosen calendar's id equals the project's base calendar id.
     */
    private val isBaseCalendar: Boolean
        get() = mCalendar?.mId == mProject?.baseCalendarId

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Before setProject has run, or while the fragment is hidden, no items are added to the
        // menu.
        if (mCalendarAdapter != null && isVisible) {
            inflater.inflate(R.menu.calendar_fragment_options, menu)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) { // Called when the activity's options menu needs to be prepared.
        if (mCalendarAdapter == null || !isVisible) {
            return
        }
        val oCurCal = mCalendar
        // Offered only for a chosen calendar that has some working time and is not already the
        // base.
        menu.findItem(R.id.set_as_base_calendar)?.isVisible = oCurCal != null && oCurCal.totalTime > 0 && !isBaseCalendar
        if (menu.findItem(R.id.rename) != null && menu.findItem(R.id.delete) != null) {
            // Rename and delete need at least one calendar in the spinner's data.
            val hasCals = (mCalendarAdapter?.data?.size ?: 0) > 0
            menu.findItem(R.id.rename).isVisible = hasCals
            menu.findItem(R.id.delete).isVisible = hasCals
        }
        // Copy needs a chosen calendar.
        menu.findItem(R.id.copy)?.isVisible = oCurCal != null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // launchWhenStarted suspends the block until the fragment is at least started, so the
            // dialog's fragment transaction is not committed in a stopped state.
            R.id.add_calendar -> lifecycleScope.launchWhenStarted {
                NewCalendarDialog().show(childFragmentManager, "new_calendar")
            }
            R.id.rename -> lifecycleScope.launchWhenStarted {
                RenameDialog().show(childFragmentManager, "rename_calendar")
            }
            R.id.delete -> showDelete()
            R.id.set_as_base_calendar -> setAsBaseCalendar()
            R.id.settings -> lifecycleScope.launchWhenStarted {
                Settings().show(childFragmentManager, "calendar_settings")
            }
            R.id.help -> {
                val activityCast = getActivity() as? ThemedActivity
                activityCast?.showDocumentation("2.7")
            }
            R.id.context_help -> {
                val activityCast = getActivity() as? ThemedActivity
                activityCast?.showContextHelp(9)
            }
            else -> {}
        }
        return true
    }

    private fun setAsBaseCalendar() {
        // The cached instance for the chosen id (0 when none is chosen) becomes the project's base
        // calendar. Then the menu and the base-calendar line are refreshed.
        mProject?.setBaseCalendar(mProject?.mCalendarCache?.getCalendar(mCalendar?.mId ?: 0L))
        wasChanged()
        delegateInvalidateOptionsMenu()
        updateStatusDisplay()
    }

    private fun deletePeriod(startTime: Int) {
        // When find gives no period for startTime, nothing changes. After a removal, the total is
        // recomputed before saving, so the status line shows the new sum.
        mWeekAdapter?.hours?.run {
            find(startTime)?.let {
                remove(it.mId)
                mWeekAdapter?.notifyDataSetChanged()
                mCalendar?.resetTotalTime()
                mCalendar?.updateDB()
                updateStatusDisplay()
                wasChanged()
            }
        }
    }

    private fun showDialogTimesDialog(time: Int, clickedPosition: Int) {
        lifecycleScope.launchWhenStarted {
            val dialog = TimesDialog()
            val args = Bundle()
            // "time" is the week minute that TimesDialog passes to hours.find. "pos" is the grid
            // position it uses to work out the clicked weekday and hour.
            args.putInt("time", time)
            args.putInt("pos", clickedPosition)
            dialog.arguments = args
            dialog.show(childFragmentManager, "times_dialog")
        }
    }

    private fun showDialogFreeTime(pos: Int) {
        lifecycleScope.launchWhenStarted {
            val dialog = FreeTimeDialog()
            val args = Bundle()
            // -1 creates a new period. A list index opens that row's period for editing.
            args.putInt("pos", pos)
            dialog.arguments = args
            dialog.show(childFragmentManager, "free_time_dialog")
        }
    }

    private fun showDialogAppWide() {
        lifecycleScope.launchWhenStarted {
            // AppWide needs the schedule id to load shared calendars, so nothing opens without a
            // project.
            mProject?.let { schedule ->
                val dialog = AppWide()
                val args = Bundle()
                args.putLong("_id", schedule.id)
                dialog.arguments = args
                dialog.show(childFragmentManager, "app_wide_calendar")
            }
        }
    }

    private fun showDelete() {
        lifecycleScope.launchWhenStarted {
            mCalendar?.run {
                mProject?.let { sched ->
                    Delete().apply {
                        val arg = Bundle()
                        // default_id preselects the base calendar as the replacement. scheduleid
                        // and calendar_id let Delete list the project's other calendars, with a
                        // null schedule id passed as -1.
                        arg.putLong("default_id", sched.baseCalendarId)
                        arg.putLong("scheduleid", sched.id ?: -1L)
                        arg.putLong("calendar_id", mId)
                        arg.putInt("used_by_tasks", mCalendarUsedByTasks)
                        arguments = arg
                        show(this@CalendarFragment.childFragmentManager, "delete_calendar")
                    }
                }
            }
        }
    }

    private fun applyCreatedCalendar(newId: Long) {
        // The new calendar is taken from the project's cache, not from the spinner data.
        mCalendar = mProject?.mCalendarCache?.getCalendar(newId)
        if (mProject?.baseCalendarId == -1L) { // No default calendar
            setAsBaseCalendar()
        }
        mCalendarAdapter?.let {
            // getPosForId gives -1 when the id is not in the adapter's current data.
            val pos = it.getPosForId(newId)
            view?.findViewById<Spinner>(R.id.calendar)?.apply {
                setSelection(pos)
            }
        }
        // The menu is refreshed because rename, delete and copy depend on which calendar is
        // current.
        delegateInvalidateOptionsMenu()
        wasChanged()
    }

    private fun setValidTime(hour: Int, minute: Int, tp: TimePicker) {
        // TimePicker takes hours 0..23 in either view, with minutes held to 0..59. An end of 1440
        // minutes gives hour 24 and becomes 23:00.
        val h = max(0, min(23, hour))
        tp.hour = h
        tp.minute = max(0, min(59, minute))
    }

    private fun delegateInvalidateOptionsMenu() {
        activity?.invalidateOptionsMenu()
    }

    /**
     * Feeds the 200-cell grid. The first row holds weekday names, and each of the next 24 rows
     * starts with an hour label followed by seven DrawView cells. Each cell gets the periods
     * overlapping its hour.
     */
    private class WeekAdapter(ctx: Context?) : BaseAdapter() {
        var hours: CalendarTimePeriods? = null
            private set
        /**
         * One drawable instance is the background for every hour label and grid cell this adapter
         * inflates. mShape20 serves the header cells.
         */
        private val mShape50 = ShapeDrawable(EdgeShape())
        private val mShape20 = ShapeDrawable(EdgeShape())
        /**
         * Short weekday names, Monday first, filled in init.
         */
        private val mDays = arrayOfNulls<String>(7)

        /**Set when instance is created.*/
        private val is24hFormat: Boolean
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val type = pos % 8 // = 0 for the hour column, 1..7 for the weekdays
            val viewId: Int =
                R.id.day_head.takeIf { pos < 8 } ?: R.id.day_hour.takeIf { type == 0 } ?: R.id.day
            // A recycled view is reused only when its id equals the wanted one. Otherwise a new
            // view of the matching layout is inflated.
            val v = convertView?.takeUnless { it.id != viewId } ?: createView(parent, type, pos)
            val item = getItem(pos)
            when (viewId) {
                R.id.day_head, R.id.day_hour -> {
                    with(v as ViewGroup) {
                        with(getChildAt(0) as TextView) {
                            text = item as? String ?: ""
                        }
                    }
                }
                R.id.day -> with((v as ViewGroup).getChildAt(0) as DrawView) {
                    // Same arithmetic as positionToTime. For example, position 19 gives 2940, so
                    // the cell covers minutes 2940 to 3000.
                    val from = ((type - 1) * 24 + pos / 8 - 1) * 60
                    @Suppress("UNCHECKED_CAST")
                    setData(from, from + 60, item as? ArrayList<Period>)
                }
            }
            return v
        }

        private fun createView(parent: ViewGroup, type: Int, pos: Int): View {
            val result: View
            if (pos < 8) {
                result = LayoutInflater.from(parent.context).inflate(R.layout.day_head, parent, false)
                result.background = mShape20
            } else if (type == 0) {
                result = LayoutInflater.from(parent.context).inflate(R.layout.day_hour, parent, false)
                result.background = mShape50
            } else {
                result = LayoutInflater.from(parent.context).inflate(R.layout.day, parent, false)
                result.background = mShape50
            }
            return result
        }

        fun setData(wh: CalendarTimePeriods?) {
            hours = wh
            notifyDataSetChanged()
        }

        override fun getItemViewType(pos: Int): Int { // one type of view for the days, one for the hours, and one for each weekday hour
            val type = pos % 8 // type = 0 for the hour column
            return if (pos < 8) 0 else if (type == 0) 1 else 2
        }

        override fun getViewTypeCount(): Int {
            return 3
        }

        override fun getItem(pos: Int): Any? {
            val type = pos % 8 // type = 0 for the hour column
            val day = pos / 8 - 1
            if (pos < 8) {
                // Position 0 is the empty corner and returns null, which shows as an empty label.
                // Positions 1 to 7 map to mDays 0 to 6.
                return if (pos < 1) null else mDays[pos - 1]
            } else if (type == 0) {
                // Here day is the row's hour from 0 to 23, shown as is or through get12hStr.
                return if (is24hFormat) {
                    day.toString()
                } else {
                    get12hStr(day)
                }
            }
            // Same cell interval as in getView. For example, position 19 gives 2940 to 3000.
            val fromTime = (day + (type - 1) * 24) * 60
            return hours?.findInInterval(fromTime, fromTime + 60)
        }

        override fun getItemId(itemId: Int): Long {
            return itemId.toLong()
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun getCount(): Int {
            // 25 rows of 8 columns: the header row plus 24 hours.
            return 200
        }

        private fun get12hStr(hour: Int): String {
            // For example, 9 gives "9\nam", 12 gives "12\npm" and 13 gives "1\npm". The newline
            // puts the suffix on a second line.
            return (if (hour <= 12) hour else hour - 12).toString() + if (hour < 12) "\nam" else "\npm"
        }

        init {
            // "EEE" gives the abbreviated weekday name in the default locale.
            val wd_sdf = SimpleDateFormat("EEE", Locale.getDefault())
            val cal = Calendar.getInstance()
            mDays[0] = getDayOfWeekString(Calendar.MONDAY, cal, wd_sdf)
            mDays[1] = getDayOfWeekString(Calendar.TUESDAY, cal, wd_sdf)
            mDays[2] = getDayOfWeekString(Calendar.WEDNESDAY, cal, wd_sdf)
            mDays[3] = getDayOfWeekString(Calendar.THURSDAY, cal, wd_sdf)
            mDays[4] = getDayOfWeekString(Calendar.FRIDAY, cal, wd_sdf)
            mDays[5] = getDayOfWeekString(Calendar.SATURDAY, cal, wd_sdf)
            mDays[6] = getDayOfWeekString(Calendar.SUNDAY, cal, wd_sdf)
            // Read once, so a later change of the clock setting shows only in a new adapter.
            is24hFormat = Utils.is24HourFormat(ctx)
        }
    }

    /**
     * Shape that draws the right and bottom line of the view that uses it.
     */
    class EdgeShape : Shape() {
        private var mWidth = 0
        private var mHeight = 0
        private val mPaint: Paint = Paint().apply { color = -0xbbbbbc }
        /**
         * Draws with its own mPaint. The paint passed in by the drawable is not used.
         */
        override fun draw(canvas: Canvas, paint: Paint) {
            // Lines sit at width - 1 and height - 1 to stay inside the bounds. Because every cell
            // draws only its bottom and right edges, adjacent cells together form the grid lines.
            canvas.drawLine(0F, mHeight.dec().toFloat(), mWidth.dec().toFloat(), mHeight.dec().toFloat(), mPaint)
            canvas.drawLine(mWidth.dec().toFloat(), 0f, mWidth.dec().toFloat(), mHeight.dec().toFloat(), mPaint)
        }

        fun setSize(w: Int, h: Int) {
            mWidth = w
            mHeight = h
        }

        override fun onResize(width: Float, height: Float) {
            // The drawable reports its bounds here before drawing, and these become the line
            // positions.
            setSize(width.toInt(), height.toInt())
        }
    }

    /**
     * Lists each free period of the calendar, followed by one trailing row with no item that uses
     * the header layout and acts as the add entry. Row tags tell the two kinds apart for recycling
     * and for the fragment's click handling.
     */
    private class FreeAdapter : BaseAdapter() {
        private var mTimePeriods: CalendarTimePeriods? = null
        private var mPeriods: ArrayList<Period>? = null

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(pos)
            val v = if (item != null) {
                // A recycled view is reused for a period unless it carries the footer tag, so the
                // two layouts are never swapped.
                val type = (convertView?.takeUnless { it.tag == TAG_FOOTER }) ?: run {
                    LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
                }
                with(type) {
                    with(item as? Period) {
                        val tv1 = findViewById<TextView>(android.R.id.text1)
                        // Periods without a name show the no_name string.
                        val name = this?.name ?: parent.context.getString(R.string.no_name)
                        tv1.text = name
                        val tv2 = findViewById<TextView>(android.R.id.text2)
                        tv2.text = this?.let {
                            // Free periods store minutes since the epoch. Multiplying by 60,000
                            // turns them into the milliseconds that formatDateRange expects.
                            DateUtils.formatDateRange(
                                parent.context,
                                this.start * 60_000L,
                                this.end * 60_000L,
                                FORMAT_FLAGS
                            )
                        } ?: ""
                    }
                }
                type.tag = TAG_ITEM
                type
            } else {
                (convertView?.takeUnless { it.tag == TAG_ITEM } ?: run {
                    LayoutInflater.from(parent.context).inflate(R.layout.calendar_free_list_header, parent, false)
                }).apply {
                    tag = TAG_FOOTER
                }
            }
            return v
        }

        fun setFreeTime(free: CalendarTimePeriods?) {
            mTimePeriods = free
            // getItem reads this list, while updates and removals go through mTimePeriods.
            mPeriods = free?.timePeriods
            notifyDataSetChanged()
        }

        fun changePeriod(period: Period, start: Int, end: Int, name: String) {
            // Edits the period inside the collection. The caller persists and refreshes.
            mTimePeriods?.update(period, start, end, name)
        }

        fun delete(pos: Int) {
            (getItem(pos) as? Period)?.let { mTimePeriods?.remove(it.mId) }
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getItem(pos: Int): Any? {
            return mPeriods?.getOrNull(pos)
        }

        override fun getCount(): Int {
            // One row more than there are periods. For example, 3 periods give a count of 4, and
            // position 3 returns null, which renders the header row.
            return 1 + (mPeriods?.size ?: 0)
        }

        companion object {
            private const val TAG_FOOTER = "f"
            /**
             * Dates and times, abbreviated, for the second line of each period row.
             */
            private const val FORMAT_FLAGS = DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE
        }
    }

    class CalendarAdapter(ctx: Context, val data: List<ScheduleViewModel.CalendarData>) :
        ArrayAdapter<ScheduleViewModel.CalendarData>(ctx, android.R.layout.simple_spinner_item, data) {
        /**
         * Linear search over data. It returns -1 when the id is absent, which Delete clamps to 0.
         */
        fun getPosForId(id: Long): Int {
            for (i in data.indices) {
                if (data[i].id == id) {
                    return i
                }
            }
            return -1
        }

        fun getUsedByTasks(position: Int): Int {
            // An out-of-range position reports 0 tasks.
            return data.getOrNull(position)?.usedByTasks ?: 0
        }

        override fun getItemId(position: Int): Long {
            // The spinner passes this id to its listeners, so selections carry calendar ids. An
            // out-of-range position gives -1.
            return data.getOrNull(position)?.id ?: -1L
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return doView(android.R.layout.simple_spinner_item, position, convertView, parent)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return doView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent)
        }

        private fun doView(resId: Int, position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: run {
                LayoutInflater.from(parent.context).inflate(resId, parent, false)
            }
            val item = data.getOrNull(position)
            with(view as? TextView) {
                if (item != null && this != null) {
                    // A calendar with no tasks is shown through the format_calendar_name_unused
                    // string, which wraps its name.
                    val name = if (item.usedByTasks > 0) {
                        item.name
                    } else {
                        context.getString(R.string.format_calendar_name_unused, item.name)
                    }
                    text = name
                }
            }
            return view
        }

    }

    abstract class CalendarDialogFragment : DialogFragment() {
        /**
         * Activity-scoped, so each dialog talks to the same ViewModel as the parent fragment.
         */
        val viewModel by activityViewModels<ScheduleViewModel>()
    }

    class NewCalendarDialog : CalendarDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val b = AlertDialog.Builder(context)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_create_calendar, null)
            val radioButtons = arrayOf<RadioButton>(
                view.findViewById(R.id.radio_std),
                view.findViewById(R.id.radio_shared),
                view.findViewById(R.id.radio_247),
                view.findViewById(R.id.radio_empty),
                view.findViewById(R.id.radio_copy)
            )
            // Keeps one button checked by unchecking every other one. The tapped button's String
            // tag, if present, becomes the description text.
            val radioListener = View.OnClickListener { v ->
                for (rb in radioButtons) {
                    if (v.id != rb.id) {
                        rb.isChecked = false
                    } else {
                        val tag = rb.tag as? String
                        if (tag != null) {
                            view.findViewById<TextView>(R.id.descriptionTextView).text = tag
                        }
                    }
                }
            }
            for (rb in radioButtons) {
                rb.setOnClickListener(radioListener)
            }
            b.setTitle(R.string.calendar_new).setView(view).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    (parentFragment as? CalendarFragment)?.also { fragment ->
                        fragment.mProject?.id?.let { sched ->
                            val checked = radioButtons.find { it.isChecked }
                            // With no button checked nothing happens. radio_shared opens the
                            // AppWide chooser instead of creating directly, and radio_copy needs a
                            // chosen calendar in the fragment.
                            when (checked?.id) {
                                R.id.radio_247 ->
                                    viewModel.createAlwaysWorkCalendar(sched)
                                R.id.radio_copy ->
                                    fragment.mCalendar?.also {
                                        viewModel.cloneCurrentCalendar(it.mId, sched)
                                    }
                                R.id.radio_empty ->
                                    viewModel.createCalendar(sched, mStrCalendar)
                                R.id.radio_shared ->
                                    fragment.showDialogAppWide()
                                R.id.radio_std ->
                                    viewModel.createDefaultCalendar(sched)
                                else -> {}
                            }
                        }
                    }
                }
            return b.create()
        }
    }

    class RenameDialog : CalendarDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val b = AlertDialog.Builder(activity)
            val et = EditText(activity).apply {
                setSingleLine()
                // With this id, the EditText's content can be saved and restored with the dialog's
                // view state.
                id = android.R.id.text1
            }
            b.setTitle(R.string.rename).setView(et).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok) { _, _ ->
                (parentFragment as? CalendarFragment)?.also { fragment ->
                    fragment.mCalendar?.let {
                        viewModel.renameCalendar(it, et.text.toString())
                    }
                }
            }
            (parentFragment as? CalendarFragment)?.mCalendar?.let {
                et.setText(it.name)
            }
            return b.create()
        }
    }

    /**
     * Settings for the calendar: a button for toggling the app wide availability.
     */
    class Settings : CalendarDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val b = AlertDialog.Builder(activity)
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.dialog_calendar_settings, null)
            val appWideBtn = view.findViewById<Button>(R.id.app_wide_availability).apply {
                setOnClickListener {
                    (parentFragment as? CalendarFragment)?.mCalendar?.also { cal ->
                        val explanation = if (cal.isSharedCalendar) {
                            R.string.remove_app_wide_availability_explanation
                        } else {
                            R.string.make_app_wide_available
                        }
                        val builder = AlertDialog.Builder(this@Settings.activity)
                        builder.setTitle(R.string.app_wide_availability)
                            .setMessage(explanation)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                if (cal.isSharedCalendar) {
                                    viewModel.detachFromMetaCalendar(cal.mId)
                                } else {
                                    viewModel.convertToMetaCalendar(cal.mId)
                                }
                            }
                        builder.show()
                    }
                }
            }
            // The pair's first value is the resulting calendar id and the second tells whether it
            // is now shared. setCalendar reloads that calendar, passing along the current base
            // status, and the button label is updated to match.
            viewModel.metaConversionNewId.observe(this) { pair ->
                (parentFragment as? CalendarFragment)?.let { fragment ->
                    viewModel.setCalendar(pair.first, 0, fragment.isBaseCalendar)
                    with (appWideBtn) {
                        text = if (pair.second) {
                            getString(R.string.remove_app_wide_availability)
                        } else {
                            getString(R.string.use_app_wide_available_calendar)
                        }
                    }
                    fragment.wasChanged()
                }
            }
            b.setTitle(R.string.settings)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
            // Disabled unless the fragment has a chosen calendar. The block below enables it and
            // labels it by the shared state.
            appWideBtn.isEnabled = false
            (parentFragment as? CalendarFragment)?.mCalendar?.also { cal ->
                with(appWideBtn) {
                    isEnabled = true
                    text = getString(
                        if (cal.isSharedCalendar) {
                            R.string.remove_app_wide_availability
                        } else {
                            R.string.use_app_wide_available_calendar
                        }
                    )
                }
            }
            return b.create()
        }
    }

    class AppWide : CalendarDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The schedule id put in by showDialogAppWide.
            val id = requireArguments().getLong("_id")
            val view = ListView(context).apply {
                // The item id is the row's _id from the cursor, since SimpleCursorAdapter takes
                // ids from that column. It goes to createCalendar with the schedule id and the
                // default name.
                setOnItemClickListener { _, _, _, calId ->
                    viewModel.createCalendar(id, mStrCalendar, calId)
                }
            }
            with(viewModel.metaCalendars) {
                observe(this@AppWide) {
                    // A closed cursor is skipped, because a cursor adapter cannot read from it.
                    if (!it.isClosed) {
                        view.adapter = SimpleCursorAdapter(
                            context,
                            android.R.layout.simple_list_item_1,
                            it,
                            arrayOf("name"),
                            intArrayOf(android.R.id.text1),
                            0
                        )
                    }
                }
            }
            // The cursor arrives through the metaCalendars observer registered just above.
            viewModel.loadMetaCalendarCursor(id)
            return AlertDialog.Builder(context)
                .setNegativeButton(android.R.string.cancel, null)
                .setView(view)
                .create()
        }
    }

    class FreeTimeDialog : CalendarDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            AlertDialog.Builder(activity).run {
                (parentFragment as? CalendarFragment)?.let { fragment ->
                    fragment.mFreeAdapter?.also { adapter ->
                        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_free_time, null)
                        val i = arguments?.getInt("pos") ?: -1
                        // -1, an out-of-range index or the trailing row gives null, so the dialog
                        // creates a period rather than editing one.
                        val period = if (i >= 0 && i < adapter.count) adapter.getItem(i) as? Period else null
                        setTitle(R.string.edit_free_period).setView(view).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok) { dialog, _ ->
                            val dialogView = dialog as Dialog
                            // DateTimeButtons hold milliseconds. Dividing by 60,000 gives the
                            // epoch minutes that periods store.
                            val start = (dialogView.findViewById<DateTimeButtons>(R.id.start_time).time / 60000L).toInt()
                            val finish = (dialogView.findViewById<DateTimeButtons>(R.id.finish_time).time / 60_000L).toInt()
                            val name = dialogView.findViewById<EditText>(R.id.name).text.toString()
                            // An existing period is changed in place, and otherwise a new one is
                            // added to the calendar. Both paths are then persisted and the list
                            // refreshed.
                            period?.let {
                                adapter.changePeriod(it, start, finish, name)
                            } ?: run {
                                fragment.mCalendar?.addPeriod(start, finish, name, false)
                            }
                            fragment.mCalendar?.updateDB()
                            adapter.notifyDataSetChanged()
                            fragment.wasChanged()
                        }
                        view.apply {
                            val dtbStart = findViewById<DateTimeButtons>(R.id.start_time)
                            val dtbEnd = findViewById<DateTimeButtons>(R.id.finish_time)
                            if (period != null) {
                                // Stored minutes are turned back into milliseconds for the
                                // buttons.
                                dtbStart.time = period.start * 60_000L
                                dtbEnd.time = period.end * 60_000L
                                findViewById<EditText>(R.id.name).setText(period.name)
                            } else {
                                // A new period starts with both buttons at the current time.
                                dtbStart.setTimeToNow()
                                dtbEnd.setTimeToNow()
                            }
                        }
                    }
                }
                // Without the parent fragment or its free adapter, the dialog is built with no
                // title, view or buttons.
                return create()
            }
        }
    }

    class Delete : CalendarDialogFragment() {
        /**
         * Sent as the replacement to deleteCalendar. It stays -1 for a calendar without tasks,
         * because no spinner is shown then.
         */
        private var replacementCalendarId = -1L

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = context
            val b = AlertDialog.Builder(context)
            arguments?.run {
                if (getInt("used_by_tasks", 0) > 0) { // Calendar is assigned to tasks, so a replacement has to be chosen
                    val view = LayoutInflater.from(context).inflate(R.layout.calendar_delete_safely, null)
                    val spinner = view.findViewById<Spinner>(R.id.calendar_spinner)
                    viewModel.calendarDataWithoutId.observe(this@Delete) {
                        val calendarAdapter = CalendarAdapter(requireContext(), it)
                        spinner.adapter = calendarAdapter
                        replacementCalendarId = getLong("default_id", -1L)
                        // Preselects the base calendar. When it is missing from the list, the -1
                        // from getPosForId is clamped to the first entry.
                        spinner.setSelection(max(calendarAdapter.getPosForId(replacementCalendarId), 0))
                    }
                    // Loads the schedule's calendars without the one being deleted. The list
                    // arrives through calendarDataWithoutId.
                    viewModel.loadCalendarCursorExcludeId(getLong("scheduleid"), getLong("calendar_id"))
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // The id comes from CalendarAdapter.getItemId, which is the calendar
                            // id.
                            replacementCalendarId = id
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) { }
                    }
                    b.setView(view)
                } else {
                    b.setMessage(R.string.calendar_is_unused)
                }
            }
            b.setTitle(R.string.delete).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.delete_yes) { _, _ ->
                (parentFragment as? CalendarFragment)?.let {
                    it.mCalendar?.let { cal ->
                        viewModel.deleteCalendar(cal.mId, replacementCalendarId, cal.isSharedCalendar)
                    }
                }
            }
            return b.create()
        }
    }

    /**
     * Shows a Dialog for working times (time periods) for the currently chosen calendar.
     */
    class TimesDialog : CalendarDialogFragment() {

        /**
         * Both opening paths untick all seven boxes before ticking the single day the dialog opens
         * for.
         */
        private fun clearCheckBoxes(v: View) {
            v.findViewById<CheckBox>(R.id.monday).isChecked = false
            v.findViewById<CheckBox>(R.id.tuesday).isChecked = false
            v.findViewById<CheckBox>(R.id.wednesday).isChecked = false
            v.findViewById<CheckBox>(R.id.thursday).isChecked = false
            v.findViewById<CheckBox>(R.id.friday).isChecked = false
            v.findViewById<CheckBox>(R.id.saturday).isChecked = false
            v.findViewById<CheckBox>(R.id.sunday).isChecked = false
        }

        private fun getMinutes(timePicker: TimePicker): Int {
            // For example, 8:30 gives 510 minutes since midnight.
            return timePicker.hour * 60 + timePicker.minute
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = activity
            val b = AlertDialog.Builder(activity)
            val view = layoutInflater.inflate(R.layout.dialog_times, null)
            b.setTitle(R.string.working_hours).setView(view).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                val d = dialogInterface as AlertDialog
                val tp1 = d.findViewById<TimePicker>(R.id.start)
                val start = getMinutes(tp1)

                val tp2 = d.findViewById<TimePicker>(R.id.end)
                val end = getMinutes(tp2)

                // Reversed times are swapped. For example, 17:00 and 9:00 give 540 to 1020.
                var startMin = min(start, end)
                var endMax = max(start, end)
                (parentFragment as? CalendarFragment)?.let { fragment ->
                        fragment.mWeekAdapter?.hours?.let { wh ->
                            if (d.findViewById<CheckBox>(R.id.monday).isChecked) {
                                // Each ticked day adds the same times shifted by 1440 per day from
                                // Monday. For example, Tuesday 8:00 to 12:00 becomes 1920 to 2160.
                                wh.add(startMin, endMax)
                            }
                            if (d.findViewById<CheckBox>(R.id.tuesday).isChecked) {
                                wh.add(startMin + 1440, endMax + 1440)
                            }
                            if (d.findViewById<CheckBox>(R.id.wednesday).isChecked) {
                                wh.add(startMin + 2 * 1440, endMax + 2 * 1440)
                            }
                            if (d.findViewById<CheckBox>(R.id.thursday).isChecked) {
                                wh.add(startMin + 3 * 1440, endMax + 3 * 1440)
                            }
                            if (d.findViewById<CheckBox>(R.id.friday).isChecked) {
                                wh.add(startMin + 4 * 1440, endMax + 4 * 1440)
                            }
                            if (d.findViewById<CheckBox>(R.id.saturday).isChecked) {
                                wh.add(startMin + 5 * 1440, endMax + 5 * 1440)
                            }
                            if (d.findViewById<CheckBox>(R.id.sunday).isChecked) {
                                // Sunday comes last, so changing startMin and endMax in place does
                                // not affect the other days.
                                startMin += 6 * 1440
                                endMax += 6 * 1440
                                wh.add(startMin, endMax)
                            }
                        }
                        // The total is recomputed before saving so that the status line shows the
                        // new sum.
                        fragment.mCalendar?.resetTotalTime()
                        fragment.mCalendar?.updateDB()
                        fragment.mWeekAdapter?.notifyDataSetChanged()
                        fragment.updateStatusDisplay()
                        fragment.wasChanged()
                    }
            }
            val sdf = SimpleDateFormat("EEE", Locale.getDefault())
            val now = Calendar.getInstance()
            view.findViewById<CheckBox>(R.id.monday).text = getDayOfWeekString(Calendar.MONDAY, now, sdf)
            view.findViewById<CheckBox>(R.id.tuesday).text = getDayOfWeekString(Calendar.TUESDAY, now, sdf)
            view.findViewById<CheckBox>(R.id.wednesday).text = getDayOfWeekString(Calendar.WEDNESDAY, now, sdf)
            view.findViewById<CheckBox>(R.id.thursday).text = getDayOfWeekString(Calendar.THURSDAY, now, sdf)
            view.findViewById<CheckBox>(R.id.friday).text = getDayOfWeekString(Calendar.FRIDAY, now, sdf)
            view.findViewById<CheckBox>(R.id.saturday).text = getDayOfWeekString(Calendar.SATURDAY, now, sdf)
            view.findViewById<CheckBox>(R.id.sunday).text = getDayOfWeekString(Calendar.SUNDAY, now, sdf)
            val start = view.findViewById<TimePicker>(R.id.start)
            start.setIs24HourView(Utils.is24HourFormat(activity))
            val end = view.findViewById<TimePicker>(R.id.end)
            end.setIs24HourView(Utils.is24HourFormat(activity))
            (parentFragment as? CalendarFragment)?.let { fragment ->
                arguments?.run {
                    val time = getInt("time")
                    val clickedPosition = getInt("pos")
                    // Looks up the period at the minute passed in by the grid tap or the popup.
                    // Null means the tapped hour had no period.
                    val hour = fragment.mWeekAdapter?.hours?.find(time)

                    val startSinceMidnight: Int
                    val endSinceMidnight: Int
                    val day: Int
                    if (hour == null) { // If null: The Hour was not yet added (added by this dialog).
                        day = fragment.positionToDay(clickedPosition)
                        // For example, position 19 gives day 2 and 2940 - 2880 = 60. The pickers
                        // then open at 1:00 to 2:00 with Wednesday ticked.
                        startSinceMidnight = fragment.positionToTime(clickedPosition) - day * 1440
                        endSinceMidnight = startSinceMidnight + 60
                        clearCheckBoxes(view)
                        // everything else remains unchecked.
                    } else {
                        val currentDay = fragment.positionToDay(clickedPosition)

                        // Get the days the period starts and ends on.
                        val startDay = hour.startDay
                        val endDay = hour.endDay

                        // Clip the period to the clicked day.
                        startSinceMidnight = if (currentDay == startDay) hour.startSinceMidnight else 0
                        endSinceMidnight = if (currentDay == endDay) hour.endSinceMidnight else 1440
                        day = startDay
                        clearCheckBoxes(view)
                    }
                    val lCheckBoxes = intArrayOf(R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday)
                    // A day outside 0 to 6, such as -1 from the hour column, ticks no box.
                    if (day in lCheckBoxes.indices) {
                        view.findViewById<CheckBox>(lCheckBoxes[day]).isChecked = true
                    }

                    /* startSinceMidnight is relative to the day.
                     * We'll use hours and minutes relative to midnight. */
                    var comp = startSinceMidnight / 60
                    var start = view.findViewById<TimePicker>(R.id.start)
                    fragment.setValidTime(
                        comp,
                        startSinceMidnight - comp * 60,
                        start
                    )
                    comp = endSinceMidnight / 60
                    start = view.findViewById(R.id.end)
                    // An end of 1440 gives comp 24 and minute 0.
                    fragment.setValidTime(
                        comp,
                        (endSinceMidnight - comp * 60) % 60,
                        start
                    )
                }
            }
            return b.create()
        }
    }

    companion object {
        const val FRAGMENT_TAG = "calendar"
        /**
         * Tag on free-list period rows. The trailing row carries FreeAdapter's own footer tag.
         */
        private const val TAG_ITEM = "i"
        private lateinit var mStrCalendar: String
        private fun getDayOfWeekString(dayOfWeek: Int, calendar: Calendar, format: SimpleDateFormat): String {
            // Moves the shared Calendar to that weekday, so formatting its time yields that
            // weekday's short name.
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
            return format.format(calendar.time)
        }
    }
}
