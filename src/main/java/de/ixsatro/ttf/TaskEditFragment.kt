/*
 * Edits one task, or creates one, and shows from when to when it will run. onCreate reads the
 * arguments. onViewCreated binds the views and observes three values of the shared
 * ScheduleViewModel: projectLoaded, then calendarData (projects only) and
 * correctedPlannedStartTime. On each project delivery, fill takes the values once and setUpViews
 * shows them once per view. Edits go into the fields, and updateTimeRangeView redraws the range
 * after each one. OK packs the fields into a Bundle for applyTaskData, and onSaveInstanceState
 * keeps them so fill can take them back after a recreation.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.ixsatro.ttf.calendar.CalendarFragment
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.doc.ContextHelpFragment
import de.ixsatro.ttf.res.ResAssignBottomSheetFragment
import de.ixsatro.ttf.util.Utils
import de.ixsatro.ttf.views.AbstractTimeEditFragment
import de.ixsatro.ttf.views.WorkingDaysFragment
import de.ixsatro.ttf.views.WorkingTimeFragment
import java.text.NumberFormat
import kotlinx.coroutines.launch

/**
 * The task editor that ScheduleActivity.editTask opens, alone or beside the connections in
 * EditAndConnsFragment, for the task of argument "taskid" or, with -1, for a new task. It edits
 * name, calculation, milestone, start, duration (through a WorkingTimeFragment or
 * WorkingDaysFragment child), calendar, resources, progress, priority, notifications and
 * description, and OK saves them through ScheduleViewModel.applyTaskData.
 */
class TaskEditFragment : Fragment(), ITitled, View.OnClickListener {
    val scheduleViewModel: ScheduleViewModel by activityViewModels()

    /**
     * The task being edited, read from argument "taskid"; -1 means a new task.
     */
    var mTaskId = -1L

    /**
     * The calendar that durations and the shown time range are worked out in.
     */
    var mCalendar: PrjCalendar = PrjCalendar.sAlwaysWork

    /**
     * The resources to assign on OK; ResAssignBottomSheetFragment shows and changes this list.
     */
    var mAssignedResources: MutableList<Resource>? = null

    /**
     * False for a template, whose tasks are calculated. Several views and the settings menu item
     * are hidden then.
     */
    private var mIsManualProject = true
    /**
     * Read only through isWorkingTime(), which answers true for any template whatever this holds.
     */
    private var mIsWorkingTime = true
    private var mProject: Schedule? = null
    private var mTask: Task? = null
    /**
     * Set by the first fill. Later project deliveries only refresh mProject, mTask and
     * mInitialCalendarId, so they never overwrite the user's edits.
     */
    private var mIsFilled = false
    private var mDescription = ""
    /**
     * Notification setting and sound Uri, set through updateNotification and only written to the
     * task on OK.
     */
    private var mNotify = 0
    private var mUri: String? = null
    /**
     * Percent, written to the task as is on OK.
     */
    private var mProgress = 0
    private var mPriority = 0
    /**
     * Milliseconds, as DateTimeButtons uses them. The view model and the task take seconds, hence
     * the divisions by 1000.
     */
    private var mStartTimeMs = 0L
    /**
     * Long.MIN_VALUE until fill. saveTask compares it with mInitialCalendarId to tell whether the
     * calendar was changed.
     */
    private var mCalendarId = Long.MIN_VALUE
    private var mInitialCalendarId = Long.MIN_VALUE
    /**
     * Set by the calendarData observer when the task's calendar is missing from a non-empty list.
     */
    private var mSkipCalendarSelection = false
    /**
     * Only a correction asked for by this fragment's own start edit is applied. A value the
     * LiveData still holds is handed to the observer again when the view is recreated, and this
     * flag makes the fragment ignore it.
     */
    private var mAwaitsStartCheck = false

    private lateinit var mNameET: EditText
    private lateinit var mManualCB: CheckBox
    private lateinit var mMilestoneCB: CheckBox
    private lateinit var mStartDTB: DateTimeButtons
    private lateinit var mStartPlannedCB: CheckBox
    private lateinit var mTimeRangeTV: TextView
    private lateinit var mCalendarSP: Spinner
    private lateinit var mResourcesBT: Button
    private lateinit var mProgressSB: SeekBar
    private lateinit var mProgressTV: TextView
    private lateinit var mPriorityRB: RatingBar
    private lateinit var mManualStartCB: CheckBox
    private lateinit var mDescriptionBT: Button

    override fun getTitle(): String = getString(R.string.task)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
        val args = requireArguments()
        mTaskId = args.getLong("taskid", -1L)
        mIsManualProject = args.getBoolean("manual", true)
        // The choice held across a recreation wins. Otherwise the one stored for schedule "_id" is
        // used, falling back to the last one made.
        mIsWorkingTime = savedInstanceState?.getBoolean(KEY_TIME_TYPE) ?: isWorkingTime(args.getLong("_id"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.task_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mNameET = view.findViewById(R.id.task_name)
        mManualCB = view.findViewById(R.id.task_manual)
        mMilestoneCB = view.findViewById(R.id.task_milestone)
        mStartDTB = view.findViewById(R.id.task_start)
        mStartPlannedCB = view.findViewById(R.id.task_start_planned)
        mTimeRangeTV = view.findViewById(R.id.task_time_range)
        mCalendarSP = view.findViewById(R.id.task_calendar)
        mResourcesBT = view.findViewById(R.id.task_resources)
        mProgressSB = view.findViewById(R.id.task_progress)
        mProgressTV = view.findViewById(R.id.task_progress_text)
        mPriorityRB = view.findViewById(R.id.task_priority)
        mManualStartCB = view.findViewById(R.id.task_manual_start)
        mDescriptionBT = view.findViewById(R.id.task_description)
        // These six views all end up in onClick.
        for (id in intArrayOf(R.id.ok, R.id.cancel, R.id.task_notifications, R.id.task_description,
                R.id.task_resources, R.id.task_connections)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        mManualCB.setOnCheckedChangeListener { _, _ -> updateStartViews() }
        mStartPlannedCB.setOnCheckedChangeListener { _, _ -> updateStartViews() }
        mMilestoneCB.setOnCheckedChangeListener { _, _ -> updateTimeRangeView() }
        mStartDTB.setOnUpdate { _, newTime ->
            mStartTimeMs = newTime
            // A start outside the working time comes back corrected through
            // correctedPlannedStartTime.
            mAwaitsStartCheck = true
            // The view model takes whole seconds, e.g. 1,700,000,000,500 ms becomes 1,700,000,000.
            scheduleViewModel.checkDateTimeWithinWorkingTime(startTime = (newTime / 1000).toInt(), calendar = mCalendar)
            updateTimeRangeView()
        }
        // The bar has 21 steps of 5 percent each; a progress set elsewhere, e.g. 67, stays as it
        // is until the bar is moved.
        mProgressSB.max = 20
        mProgressSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Changes made by code, such as fill setting the bar to mProgress / 5, come with
                // fromUser false and leave mProgress alone. A user step to 13 sets 65.
                if (fromUser) {
                    mProgress = progress * 5
                    mProgressTV.text = progressToString(mProgress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // id is the adapter's item id, which is used as the calendar id for the project's calendar
        // cache.
        mCalendarSP.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner's own pick of the first calendar, when the task's is not listed, is
                // no choice.
                if (mSkipCalendarSelection) {
                    mSkipCalendarSelection = false
                } else scheduleViewModel.mProject?.let { project ->
                    mCalendarId = id
                    mCalendar = project.mCalendarCache.getCalendar(id)
                }
                // Runs even for a skipped selection, so the range always matches the spinner.
                updateTimeRangeView()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Local to this view. A recreated view sets itself up again, while mIsFilled keeps fill
        // from taking the values twice.
        var isViewSetUp = false
        scheduleViewModel.projectLoaded.observe(viewLifecycleOwner) { loaded ->
            fill(loaded.project, savedInstanceState)
            if (!isViewSetUp) {
                isViewSetUp = true
                setUpViews(loaded.project)
            }
        }
        // Templates have no calendar spinner. setUpViews asks for this data only for projects.
        scheduleViewModel.calendarData.observe(viewLifecycleOwner) { data ->
            if (!mIsManualProject) return@observe
            val adapter = CalendarFragment.CalendarAdapter(view.context, data)
            mCalendarSP.adapter = adapter
            // Negative when the task's calendar is not in the list. The spinner then picks its
            // first item by itself, and the flag makes onItemSelected ignore that pick so
            // mCalendarId stays.
            val pos = adapter.getPosForId(mCalendarId)
            mSkipCalendarSelection = pos < 0 && data.isNotEmpty()
            if (pos >= 0) mCalendarSP.setSelection(pos)
        }
        scheduleViewModel.correctedPlannedStartTime.observe(viewLifecycleOwner) { start ->
            if (mAwaitsStartCheck) {
                mAwaitsStartCheck = false
                // The corrected start arrives in seconds and is shown in milliseconds.
                mStartDTB.setTime(start * 1000L)
            }
        }
    }

    /**
     * Takes the task's values the first time the project is there, or those saved before a
     * recreation.
     */
    private fun fill(project: Schedule, state: Bundle?) {
        mProject = project
        // A new task (id -1) is filled from the project's defaults instead.
        val task = if (mTaskId != -1L) project[mTaskId] else null
        mTask = task
        // Refreshed on every delivery, so saveTask compares against the calendar the task has now.
        mInitialCalendarId = task?.calendarId ?: project.baseCalendar.mId
        if (!mIsFilled) {
            mIsFilled = true
            mCalendar = task?.calendar ?: project.baseCalendar
            mPriority = task?.priority ?: 0
            // KEY_START is written only once fill has run. A state holding only the time type,
            // saved before the project arrived, therefore falls back to the task's values.
            if (state != null && state.containsKey(KEY_START)) {
                mDescription = state.getString(KEY_DESCRIPTION, "")
                mNotify = state.getInt(KEY_NOTIFY)
                mUri = state.getString(KEY_URI)
                mProgress = state.getInt(KEY_PROGRESS)
                mStartTimeMs = state.getLong(KEY_START)
                mCalendarId = state.getLong(KEY_CALENDAR_ID)
                // When the id is unchanged, the calendar set from the task just above is kept
                // without a cache lookup.
                if (mCalendarId != mInitialCalendarId) mCalendar = project.mCalendarCache.getCalendar(mCalendarId)
                // Saved resources the project no longer has are dropped. Without a saved array the
                // list stays null: the button shows its default label and saveTask sends no
                // "res_id".
                mAssignedResources = state.getLongArray(KEY_RES_IDS)?.toList()?.mapNotNull { project.getResource(it) }?.toMutableList()
            } else {
                mDescription = task?.description ?: ""
                mNotify = task?.getNotify() ?: 0
                mUri = task?.uri
                mProgress = task?.progress ?: 0
                // The task's planned start is in seconds. A new task starts at the project's
                // absoluteTime.
                mStartTimeMs = (task?.plannedStartTime ?: project.absoluteTime) * 1000L
                mCalendarId = mInitialCalendarId
                // A copy, so assignment changes made in the bottom sheet stay out of the project
                // until OK.
                mAssignedResources = ArrayList(project.getResAssignment(mTaskId) ?: emptyList())
                // Views are set only on a first fill. After a recreation they keep the state
                // Android restores for views with ids.
                mNameET.setText(task?.name ?: "")
                mManualCB.isChecked = task != null && !task.isAutomatic
                mMilestoneCB.isChecked = task?.isMilestone == true
                mStartPlannedCB.isChecked = task?.starttimeType == Task.STARTTIME_TYPE_PLANNED
                // Integer division: a progress of 67 puts the bar at 13 (shown as 65) while
                // mProgress stays 67.
                mProgressSB.progress = mProgress / 5
                mPriorityRB.rating = Utils.priorityValueToStars(mPriority).toFloat()
                mManualStartCB.isChecked = task?.hasActiveManualStart() == true
            }
            // After a recreation the child manager restores the editor with its edited duration,
            // so it is not replaced.
            if (childFragmentManager.findFragmentById(R.id.time_fragment) == null) {
                showTimeEditor(task?.duration ?: DEFAULT_DURATION)
            }
        }
    }

    private fun setUpViews(project: Schedule) {
        val view = view ?: return
        // Calculation, start, calendar and progress belong to projects; a template's tasks are
        // calculated and may wait for a manual start when running.
        view.findViewById<View>(R.id.task_project_group).visibility = if (mIsManualProject) View.VISIBLE else View.GONE
        mManualStartCB.visibility = if (mIsManualProject) View.GONE else View.VISIBLE
        mResourcesBT.visibility = if (project.hasResources()) View.VISIBLE else View.GONE
        // In EditAndConnsFragment the connections are already beside the editor.
        view.findViewById<View>(R.id.task_connections).visibility =
            if (mTaskId == -1L || parentFragment is EditAndConnsFragment) View.GONE else View.VISIBLE
        // Showing the start is no edit, so it is not checked against the working time.
        mStartDTB.setAllowOnUpdate(false)
        mStartDTB.setTime(mStartTimeMs)
        mStartDTB.setAllowOnUpdate(true)
        mProgressTV.text = progressToString(mProgress)
        updateStartViews()
        updateDescriptionView()
        updateResAssignments()
        if (mIsManualProject) {
            // The result comes back through the calendarData observer in onViewCreated.
            scheduleViewModel.loadCalendarData(project.id)
        }
    }

    private fun showTimeEditor(duration: Int) {
        // A template's durations are plain time; a project's follow the time type setting.
        val editor: AbstractTimeEditFragment = if (isWorkingTime()) WorkingTimeFragment() else WorkingDaysFragment()
        editor.setDuration(duration, mCalendar)
        // commitNow makes the new editor findable at once, so getDuration in updateTimeRangeView
        // reads it and not the old one.
        childFragmentManager.beginTransaction().replace(R.id.time_fragment, editor).commitNow()
        updateTimeRangeView()
    }

    private fun updateStartViews() {
        // A manual task starts at its planned start, an automatic one only when set to do so.
        mStartPlannedCB.isEnabled = !mManualCB.isChecked
        mStartDTB.isEnabled = mManualCB.isChecked || mStartPlannedCB.isChecked
        updateTimeRangeView()
    }

    private fun updateDescriptionView() {
        mDescriptionBT.text = mDescription.ifEmpty { getString(R.string.comment) }
    }

    fun updateResAssignments() {
        // An empty list joins to "", which also falls back to the default label, as a null list
        // does.
        mResourcesBT.text = mAssignedResources?.joinToString { it.name }?.ifEmpty { null }
            ?: getString(R.string.resources)
    }

    /**
     * Stored only; the values reach the task through saveTask on OK.
     */
    fun updateNotification(notify: Int, uri: String?) {
        mNotify = notify
        mUri = uri
    }

    fun timeNeedsUpdate() {
        updateTimeRangeView()
    }

    /**
     * Shows from when to when the task runs with the edited start and duration; a template shows
     * its duration only.
     */
    fun updateTimeRangeView() {
        // Listeners fire before fill has run, e.g. when the spinner gets its first item, and after
        // the view is gone.
        if (mProject == null || view == null) return
        val duration = getDuration()
        mTimeRangeTV.text = if (mIsManualProject) {
            // An automatic task without a planned start starts where its connections put it.
            val start = mTask?.takeIf { !mManualCB.isChecked && !mStartPlannedCB.isChecked }?.calculatedStartTime
                ?: getStartTime()
            // A manual task runs for its duration as it is; an automatic one in working time.
            val range = if (mManualCB.isChecked) Pair(start, start + duration)
                else Pair(mCalendar.correctStart(start), mCalendar.correctEnd(start, duration))
            // The range is in seconds; DateUtils takes milliseconds.
            DateUtils.formatDateRange(requireContext(), range.first * 1000L, range.second * 1000L,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_ALL)
        } else Utils.getDurationString(requireContext(), duration)
    }

    fun isWorkingTime(): Boolean = mIsWorkingTime || !mIsManualProject

    /**
     * Called by SettingsDialog: keeps the choice for this project and as the default, and swaps
     * the duration editor, keeping the duration.
     */
    fun settingsChanged(isWorkingTime: Boolean) {
        // Read before the swap, because showTimeEditor replaces the editor that holds the
        // duration.
        val duration = getDuration()
        mIsWorkingTime = isWorkingTime
        // The key suffix matches the one that the companion isWorkingTime reads for this schedule.
        val projectId = requireArguments().getLong("_id")
        MyApp.getDefaultPrefs().edit()
            .putBoolean(KEY_TIME_TYPE, isWorkingTime)
            .putBoolean(KEY_TIME_TYPE + projectId, isWorkingTime)
            .apply()
        showTimeEditor(duration)
    }

    private fun getStartTime(): Int =
        if (mIsManualProject) (mStartTimeMs / 1000).toInt() else mTask?.plannedStartTime ?: mProject?.absoluteTime ?: 0

    private fun getDuration(): Int {
        val editor = childFragmentManager.findFragmentById(R.id.time_fragment) as? AbstractTimeEditFragment
        // Before fill has created an editor, the task's duration is used, or 0 for a new task.
        return editor?.getDuration(getStartTime(), mCalendar, mMilestoneCB.isChecked) ?: mTask?.duration ?: 0
    }

    private fun setDescription(description: String) {
        mDescription = description
        updateDescriptionView()
    }

    /**
     * Hands the edited values to ScheduleViewModel.applyTaskData under the keys it reads.
     */
    private fun saveTask() {
        // Nothing is saved before the project has arrived, though OK still closes the editor.
        mProject ?: return
        val task = mTask
        val stars = mPriorityRB.rating.toInt()
        val bundle = Bundle()
        bundle.putBundle("args", requireArguments())
        bundle.putString("name", mNameET.text.toString())
        bundle.putString("description", mDescription)
        // A template has no checkbox for this, so its task keeps its own setting. A new template
        // task is sent as not manual.
        bundle.putBoolean("manual", if (mIsManualProject) mManualCB.isChecked else task?.isAutomatic == false)
        bundle.putBoolean("milestone", mMilestoneCB.isChecked)
        // Only templates offer a manual start.
        bundle.putBoolean("manual_start", !mIsManualProject && mManualStartCB.isChecked)
        bundle.putInt("duration", getDuration())
        bundle.putInt("starttime_planned", getStartTime())
        bundle.putInt("starttime_type", when {
            // A template keeps the task's start type, and a new task there starts at the earliest
            // time.
            !mIsManualProject -> task?.starttimeType ?: Task.STARTTIME_TYPE_EARLIEST
            mStartPlannedCB.isChecked -> Task.STARTTIME_TYPE_PLANNED
            else -> Task.STARTTIME_TYPE_EARLIEST
        })
        bundle.putInt("progress", mProgress)
        // An unchanged star count keeps the priority as it was.
        bundle.putInt("priority",
            if (stars == Utils.priorityValueToStars(mPriority)) mPriority else Utils.starsToPriority(stars))
        // Long.MIN_VALUE keeps the calendar of a task, and gives a new one the base calendar.
        bundle.putLong("calendar_id", if (mCalendarId != mInitialCalendarId) mCalendarId else Long.MIN_VALUE)
        bundle.putInt("notify", mNotify)
        bundle.putString("uri", mUri)
        // With no list, "res_id" is left out of the bundle.
        mAssignedResources?.let { list -> bundle.putLongArray("res_id", LongArray(list.size) { list[it].id }) }
        scheduleViewModel.applyTaskData(bundle)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ok -> {
                saveTask()
                closeEditor()
            }
            // withStarted waits until the fragment is at least started, since showing a dialog
            // after the state has been saved throws.
            R.id.task_notifications -> lifecycleScope.launch {
                lifecycle.withStarted {
                    ScheduleNotificationDialog().showWithArgs(childFragmentManager, mNotify,
                        mNameET.text.toString(), mUri, false)
                }
            }
            R.id.cancel -> closeEditor()
            R.id.task_description -> showDescriptionDialog()
            R.id.task_resources -> showResAssignDialog()
            // "max_level" is passed on from this editor's arguments.
            R.id.task_connections -> (activity as? ScheduleActivity)?.editConnections(
                mTaskId, mIsManualProject, requireArguments().getInt("max_level"))
        }
    }

    private fun closeEditor() {
        (activity as? ThemedActivity)?.hideSoftInput(view?.windowToken)
        lifecycleScope.launch {
            lifecycle.withStarted {
                // Goes back as the Back key would, once the lifecycle is started.
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    private fun showDescriptionDialog() {
        lifecycleScope.launch {
            lifecycle.withStarted {
                DescriptionDialog().show(childFragmentManager, "te_description")
            }
        }
    }

    private fun showResAssignDialog() {
        lifecycleScope.launch {
            lifecycle.withStarted {
                val dialog = ResAssignBottomSheetFragment()
                val args = Bundle()
                args.putLong("taskid", mTaskId)
                dialog.arguments = args
                // The sheet reads and changes mAssignedResources of this parent.
                dialog.show(childFragmentManager, "de.ixsatro.ttf.res.ResAssignBottomSheetFragment")
            }
        }
    }

    private fun showSettingsDialog() {
        lifecycleScope.launch {
            lifecycle.withStarted {
                val args = Bundle(1)
                // The current choice, which is always true for templates, though the menu item is
                // hidden for them.
                args.putBoolean("task_edit_time_type", isWorkingTime())
                val dialog = SettingsDialog()
                dialog.arguments = args
                dialog.show(childFragmentManager, "te_settings")
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.task_edit_options, menu)
        // The duration settings concern projects only; a template edits plain time.
        menu.findItem(R.id.settings)?.isVisible = mIsManualProject
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.settings -> showSettingsDialog()
            R.id.task_context_help -> (activity as? ThemedActivity)?.showContextHelp(ContextHelpFragment.TOPIC_TASK_FRAGMENT)
            else -> return false
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Always saved, since onCreate reads it before any project has arrived.
        outState.putBoolean(KEY_TIME_TYPE, mIsWorkingTime)
        // The rest is saved only once filled, and fill uses KEY_START to tell such a state apart.
        if (mIsFilled) {
            outState.putString(KEY_DESCRIPTION, mDescription)
            outState.putInt(KEY_NOTIFY, mNotify)
            outState.putString(KEY_URI, mUri)
            outState.putInt(KEY_PROGRESS, mProgress)
            outState.putLong(KEY_START, mStartTimeMs)
            outState.putLong(KEY_CALENDAR_ID, mCalendarId)
            mAssignedResources?.let { list -> outState.putLongArray(KEY_RES_IDS, LongArray(list.size) { list[it].id }) }
        }
    }

    /**
     * Edits the task's description (its comment).
     */
    class DescriptionDialog : DialogFragment() {
        /**
         * Held so the text typed so far survives a recreation of the dialog.
         */
        private var mEditText: EditText? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val parent = parentFragment as? TaskEditFragment
            val editText = EditText(requireContext())
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // The text typed before a recreation wins over the parent's stored description.
            editText.setText(savedInstanceState?.getString(KEY_DESCRIPTION) ?: parent?.mDescription ?: "")
            mEditText = editText
            return AlertDialog.Builder(requireContext())
                .setTitle(R.string.comment)
                .setView(editText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> parent?.setDescription(editText.text.toString()) }
                .create()
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putString(KEY_DESCRIPTION, mEditText?.text?.toString())
        }
    }

    /**
     * Chooses how durations are edited (argument "task_edit_time_type": true is working time,
     * false working days) and whether the working time editor shows minutes and seconds.
     */
    class SettingsDialog : BottomSheetDialogFragment() {
        /**
         * Shares the activity's view model, so the minutes and seconds choices reach the time
         * editors.
         */
        private val scheduleViewModel: ScheduleViewModel by activityViewModels()

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.dialog_task_edit_settings, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<View>(R.id.help).setOnClickListener {
                (activity as? ThemedActivity)?.showContextHelp(ContextHelpFragment.TOPIC_TASK_FRAGMENT)
            }
            val taskCalcType = view.findViewById<ToggleButton>(R.id.task_calc_type)
            taskCalcType.isChecked = requireArguments().getBoolean("task_edit_time_type")
            // Each toggle swaps the editor at once; there is no OK step. The listener is set after
            // isChecked, so showing the current value triggers nothing.
            taskCalcType.setOnCheckedChangeListener { _, isChecked ->
                (parentFragment as? TaskEditFragment)?.settingsChanged(isChecked)
            }
            view.findViewById<CheckBox>(R.id.task_edit_minutes).apply {
                isChecked = scheduleViewModel.isTimeEditFragmentWithMinutes.value == true
                // Set after isChecked for the same reason, so only the user's taps reach the view
                // model.
                setOnCheckedChangeListener { _, isChecked -> scheduleViewModel.setIsTimeEditFragmentWithMinutes(isChecked) }
            }
            view.findViewById<CheckBox>(R.id.task_edit_seconds).apply {
                isChecked = scheduleViewModel.isTimeEditFragmentWithSeconds.value == true
                setOnCheckedChangeListener { _, isChecked -> scheduleViewModel.setIsTimeEditFragmentWithSeconds(isChecked) }
            }
        }
    }

    companion object {
        /**
         * Used as a state key, and as a preference key both on its own (the default) and with a
         * schedule id appended.
         */
        private const val KEY_TIME_TYPE = "task_edit_time_type"
        private const val KEY_DESCRIPTION = "de.ixsatro.ttf.te.description"
        private const val KEY_NOTIFY = "de.ixsatro.ttf.te.notify"
        private const val KEY_URI = "de.ixsatro.ttf.te.uri"
        private const val KEY_PROGRESS = "de.ixsatro.ttf.te.progress"
        private const val KEY_START = "de.ixsatro.ttf.te.start"
        private const val KEY_CALENDAR_ID = "de.ixsatro.ttf.te.calendar_id"
        private const val KEY_RES_IDS = "de.ixsatro.ttf.te.res_ids"

        /**
         * A new task lasts one hour until its duration is edited.
         */
        private const val DEFAULT_DURATION = 3600

        /**
         * A progress in percent, e.g. 45 as "45%", in the device's way of writing percentages.
         */
        @JvmStatic
        fun progressToString(progress: Int): String = NumberFormat.getPercentInstance().format(progress / 100.0)

        /**
         * Whether durations are edited as working time (true, the default) or working days: the
         * choice for this schedule, else the last one made. BatchAddActivity writes both.
         */
        @JvmStatic
        fun isWorkingTime(scheduleId: Long): Boolean {
            // E.g. schedule 5 reads "task_edit_time_type5". Without it the plain key is read, and
            // without that true is returned.
            val prefs = MyApp.getDefaultPrefs()
            return prefs.getBoolean(KEY_TIME_TYPE + scheduleId, prefs.getBoolean(KEY_TIME_TYPE, true))
        }
    }
}
