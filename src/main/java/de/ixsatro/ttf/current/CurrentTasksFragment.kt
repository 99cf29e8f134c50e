/*
 * Shows the user's unfinished or overdue tasks in one of three list forms and keeps that list
 * loaded. The form is picked from a spinner and stored in the default preferences.
 * updateCurrentTaskListType builds the matching adapter and list view. update() asks the view
 * model to load data for whichever adapter exists, and the LiveData observers set up in
 * onViewCreated then refill that adapter. A timer, a broadcast receiver and the context menu all
 * lead back to update(). The nested dialogs edit the adapters' options and the red and yellow
 * overdue rules, passing values through argument bundles and parentFragment.
 */
package de.ixsatro.ttf.current

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ShowActiveScheduleActivity
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.gantt.TimeUnits

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

/**
 * Only one of currentTasksAdapter and overdueAdapter is non-null at a time.
 * updateCurrentTaskListType clears both through closeCursors and then sets the one for the chosen
 * type.
 */
class CurrentTasksFragment : Fragment(), View.OnClickListener {

	companion object {

		/**
		 * Broadcast that UpdateReceiver waits for after a task is marked complete from the overdue
		 * context menu.
		 */
		const val ACTION_UPDATE = "de.ixsatro.tt.current.UPDATE"
		const val PREF_CURRENT_TASKS_LIST_TYPE = "current_tasks_list_type"

		/**
		 * Stored preference values, and also positions in the list-type spinner.
		 */
		private const val TYPE_TREE = 0
		private const val TYPE_FLAT = 1
		private const val TYPE_OVERDUE = 2

		/**
		 * Milliseconds: the overdue list reloads once a minute while it is shown.
		 */
		private const val OVERDUE_UPDATE_INTERVAL = 60_000
	}

	val viewModel: CurrentTasksViewModel by viewModels()

	/**
	 * Non-null only while the overdue list is shown and the fragment is resumed.
	 */
	private var mOverdueTimer: Timer? = null
	private lateinit var mListGroup: FrameLayout
	private lateinit var mSortType: Spinner

	/**
	 * Registered only while a mark-complete request is pending. It is unregistered by onReceive,
	 * onPause, or a newer request.
	 */
	private var mUpdateReceiver: UpdateReceiver? = null

	inner class UpdateReceiver : BroadcastReceiver() {
		/**
		 * Unregisters itself first so one request gets one reload. It then reloads the list and
		 * sends the cloud-sync broadcast.
		 */
		override fun onReceive(context: Context, intent: Intent) {
			if (mUpdateReceiver != null) {
				context.unregisterReceiver(mUpdateReceiver)
				mUpdateReceiver = null
			}
			update()
			context.sendBroadcast(Intent("de.ixsatro.tt.CLOUDSYNC_UPDATE"))
		}
	}

	/**
	 * Set for the tree and flat forms only. Sort and option changes go through this adapter and
	 * are followed by update().
	 */
	var currentTasksAdapter: ICurrentTasksAdapter? = null
		private set

	/**
	 * Set for the overdue form only. Its presence also decides whether the timer runs.
	 */
	var overdueAdapter: OverdueAdapter? = null
		private set

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.current_options, container, false)
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Both buttons are handled by onClick, keyed on view id.
		view.findViewById<View>(R.id.sort_dir).setOnClickListener(this)
		view.findViewById<View>(R.id.show_options).setOnClickListener(this)
		mListGroup = view.findViewById(R.id.list_group)

		val defaultPrefs = MyApp.getDefaultPrefs()
		val changeTypeSpin: Spinner = view.findViewById(R.id.change_list_type)
		// The stored type is clamped to the spinner's range. An unknown value falls back to
		// position 0.
		var ltp = defaultPrefs.getInt(PREF_CURRENT_TASKS_LIST_TYPE, TYPE_OVERDUE)
		if (ltp<0 || ltp>=changeTypeSpin.count) ltp = 0
		// The selection is set before the listener is attached, so this call does not write the
		// preference back.
		changeTypeSpin.setSelection(ltp)
		changeTypeSpin.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, v: View?, newType: Int,
										id: Long) {
				// Stores the new type first, because updateCurrentTaskListType reads the list type
				// from the preferences, not from the spinner.
				defaultPrefs.edit().putInt(PREF_CURRENT_TASKS_LIST_TYPE, newType).apply()
				updateCurrentTaskListType()
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		})

		mSortType = view.findViewById(R.id.sort_type)
		mSortType.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
				// Sort types are spinner positions. The overdue list has no currentTasksAdapter,
				// so only the reload happens there.
				currentTasksAdapter?.sortType = pos
				update()
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		})
		val prjWithUnfinishedTasksData = viewModel.prjWithUnfinishedTasksData
		// Each observer fills only the adapter of its own type. Results for a form that is no
		// longer shown are dropped. Observing viewLifecycleOwner ties the observers to the view,
		// not the fragment.
		prjWithUnfinishedTasksData.observe(viewLifecycleOwner) {
			(currentTasksAdapter as? CurrentTasksTreeAdapter)?.let { adapter ->
				adapter.clear()
				adapter.addAll(it)
			}
		}
		val unfinishedTasksData = viewModel.unfinishedTasksData
		unfinishedTasksData.observe(viewLifecycleOwner) {
			(currentTasksAdapter as? CurrentTasksAdapter)?.let { adapter ->
				adapter.clear()
				adapter.addAll(it)
			}
		}
		val overdueTasksData = viewModel.overdueTasksData
		overdueTasksData.observe(viewLifecycleOwner) {
			overdueAdapter?.let { adapter ->
				adapter.clear()
				adapter.addAll(it)
			}
		}
	}

	override fun onDestroy() {
		// Drops the adapter references so no later update() call loads data for a destroyed
		// fragment.
		closeCursors()
		super.onDestroy()
	}

	private fun startOverdueTimer() {
		// Starting twice is a no-op, so onResume and updateCurrentTaskListType can both call this.
		if (mOverdueTimer == null) {
			mOverdueTimer =
				Timer().also { timer ->
					timer.scheduleAtFixedRate(
						object : TimerTask() {
							override fun run() {
								// TimerTask runs on a background thread. The reload is posted to
								// the UI thread, and it is skipped when the fragment is detached
								// and activity is null.
								val act = activity
								if (act != null) {
									act.runOnUiThread { update() }
								}
							}
						},
						OVERDUE_UPDATE_INTERVAL.toLong(),
						OVERDUE_UPDATE_INTERVAL.toLong()
					)
				}
		}
	}

	private fun cancelOverdueTimer() {
		mOverdueTimer?.cancel()
		mOverdueTimer = null
	}

	override fun onPause() {
		// Stops the timer and any pending receiver while paused. onResume restarts the timer only
		// for the overdue form.
		cancelOverdueTimer()
		if (mUpdateReceiver != null) {
			activity?.unregisterReceiver(mUpdateReceiver)
			mUpdateReceiver = null
		}
		super.onPause()
	}

	override fun onResume() {
		// Both adapters are null on first resume, so the list is built. Later resumes just reload
		// the existing adapter.
		if (currentTasksAdapter == null && overdueAdapter == null) {
			updateCurrentTaskListType()
		} else {
			update()
		}
		super.onResume()
		// Runs after super.onResume so the timer starts only once the fragment is resumed.
		if (overdueAdapter != null) {
			startOverdueTimer()
		}
	}

	/**
	 * Replaces the list view with one for the stored list type, resets the adapters and sort
	 * controls, then loads data. It needs mListGroup, so it must run after onViewCreated.
	 */
	fun updateCurrentTaskListType() {
		mListGroup.removeAllViews()

		val defaultPrefs = MyApp.getDefaultPrefs()

		val context = requireContext()
		// Clearing both adapters here means that, after the when block, only the adapter for the
		// chosen type is set.
		closeCursors()

		var v: View?
		var enableSorting: Boolean

		// Any value other than flat or overdue, including out-of-range ones, gives the tree form.
		when (defaultPrefs.getInt(PREF_CURRENT_TASKS_LIST_TYPE, TYPE_TREE)) {
			TYPE_FLAT -> {
				val listAdapter = CurrentTasksAdapter(context, defaultPrefs)
				this.currentTasksAdapter = listAdapter
				val lv = ListView(context)
				lv.setAdapter(listAdapter)
				// Opens the task's schedule. The row's id is passed as the task id, and the
				// schedule id comes from the row's ContentValues.
				lv.setOnItemClickListener { parent, v, position, id ->
					val c = listAdapter.getItem(position) as ContentValues
					val sid = c.getAsLong("scheduleid")
					val i = Intent(context, ScheduleActivity::class.java)
						.putExtra("_id", sid)
						.putExtra("taskid", id)
					startActivity(i)
				}
				v = lv
				enableSorting = true
			}

			TYPE_OVERDUE -> {
				val listAdapter = OverdueAdapter(context)
				this.overdueAdapter = listAdapter
				val lv = ListView(context)
				lv.setAdapter(listAdapter)
				lv.setOnItemClickListener { parent, v, position, id ->
					val c = listAdapter.getItem(position) as ContentValues
					// Manual tasks open the schedule editor through MainActivity's launcher, so
					// the result goes back to it. Other rows open the running schedule view, which
					// takes only the schedule id.
					val isManual = (c.getAsInteger("manual") == 1)
					val sid = c.getAsLong("scheduleid")
					if (isManual) {
						val main = activity as? MainActivity
						if (main != null) {
							val tid = c.getAsLong("_id")
							val i = Intent(context, ScheduleActivity::class.java)
								.putExtra("_id", sid)
								.putExtra("manual", true)
								.putExtra("taskid", tid)
							main.startScheduleActivity.launch(i)
						}
					} else {
						val i = Intent(context, ShowActiveScheduleActivity::class.java)
							.putExtra("_id", sid)
						startActivity(i)
					}
				}
				// Only the overdue list gets a context menu. getContentValuesForMenuInfo reads
				// rows from overdueAdapter for that reason.
				registerForContextMenu(lv)
				v = lv
				// The overdue list has no sort options, so the sort spinner and direction button
				// are disabled.
				enableSorting = false
				startOverdueTimer()
			}

			else -> {
				v =
					ExpandableListView(context).apply {
						val listAdapter = CurrentTasksTreeAdapter(defaultPrefs)
						currentTasksAdapter = listAdapter
						setAdapter(listAdapter)
						// The group id is the schedule id and the child id is the task id.
						// Returning true marks the click as handled.
						setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
							val c = parent.expandableListAdapter
							val sid = c.getGroupId(groupPosition)
							val i = Intent(context, ScheduleActivity::class.java)
								.putExtra("_id", sid)
								.putExtra("taskid", id)
							startActivity(i)
							true
						}
					}
				enableSorting = true
			}
		}
		// Leaving the overdue form stops its timer.
		if (overdueAdapter == null) {
			cancelOverdueTimer()
		}

		val updateButtonState = this.view != null
		if (updateButtonState) {
			mSortType.isEnabled = enableSorting
			view?.apply {
				findViewById<View>(R.id.sort_dir).isEnabled = enableSorting
				currentTasksAdapter?.let { adapter ->
					val st = adapter.sortType
					// Syncs the sort spinner with the new adapter. Out-of-range values fall back
					// to 0. This may fire the sort listener, which writes the same value back and
					// reloads.
					mSortType.setSelection(
						if (st < 0 || st >= mSortType.count) {
							0
						} else {
							st
						}
					)
				}
			}
		}
		mListGroup.addView(v)
		// The list starts empty. It is filled when the view model's LiveData delivers the data
		// that update() requests.
		update()
	}

	override fun onClick(v: View) {
		when (v.id) {
			R.id.sort_dir -> {
				val adapter = currentTasksAdapter
				adapter?.let {
					// Flips the direction and reloads. The icon then shows a down arrow when the
					// list is now ascending and an up arrow when it is now descending.
					val asc = it.isSortAscending
					it.isSortAscending = !asc
					update()
					(v as ImageButton).setImageResource(
							if (!asc)  {
								R.drawable.ic_keyboard_arrow_down_black_24dp
							} else {
								R.drawable.ic_keyboard_arrow_up_black_24dp
							}
					)

				}
			}
			R.id.show_options -> {
				// The dialog is picked by the stored list type. With an unknown type, neither
				// adapter may match and no dialog opens.
				if (MyApp.getDefaultPrefs().getInt(PREF_CURRENT_TASKS_LIST_TYPE, TYPE_TREE) != TYPE_OVERDUE) {
					currentTasksAdapter?.let { adapter ->
						val dialog = OptionsDialog()
						// Keys must match those read in OptionsDialog.onCreateDialog.
						val args = Bundle(2)
						args.putBoolean("pref_show_prio_tasks", adapter.isShowPriorityTasks)
						args.putBoolean("pref_group_by_project", adapter.isGroupByProject)
						dialog.arguments = args
						dialog.show(childFragmentManager, "current_tasks_options")
					}
				} else {
					overdueAdapter?.let { adapter ->
						val dialog = OverdueOptionsDialog()
						// Keys must match those OverdueOptionsDialog reads from its arguments and
						// saved state.
						val args = Bundle()
						args.putBoolean("overdue_show_groups", adapter.isShowGroupTasks)
						args.putBoolean("overdue_show_unstarted", adapter.isShowUnstartedTasks)
						args.putInt("overdue_red_type", adapter.redLightType)
						args.putInt("overdue_red_mod_type", adapter.redLightModifierType)
						args.putInt("overdue_red_mod_value", adapter.redLightModifierTimeValue)
						args.putInt("overdue_red_mod_perc_value", adapter.redLightModifierPercentageValue)
						args.putInt("overdue_yellow_type", adapter.yellowLightType)
						args.putInt("overdue_yellow_mod_type", adapter.yellowLightModifierType)
						args.putInt("overdue_yellow_mod_value", adapter.yellowLightModifierTimeValue)
						args.putInt("overdue_yellow_mod_perc_value", adapter.yellowLightModifierPercentageValue)
						dialog.arguments = args
						dialog.show(childFragmentManager, "overdue_options")
					}
				}
			}
		}
	}

	override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
		// Item id 1 is mark complete and id 2 is start now. onContextItemSelected switches on
		// these ids.
		menu.add(0, 1, 0, R.string.mark_task_complete)
		val values = getContentValuesForMenuInfo(menuInfo)
		if (values != null) {
			// Start now is offered only when the row has a manual_starttime of 0.
			if (values.get("manual_starttime") != null) {
				val manualStartTime = values.getAsInteger("manual_starttime")
				if (manualStartTime != null && manualStartTime == 0) {
					menu.add(0, 2, 0, R.string.start_now)
				}
			}
		}
	}

	/**
	 * Maps the long-pressed position to the overdue row's ContentValues. Any other menu info gives
	 * null.
	 */
	private fun getContentValuesForMenuInfo(menuInfo: ContextMenu.ContextMenuInfo?): ContentValues? {
		if (menuInfo is AdapterView.AdapterContextMenuInfo) {
			val pos = menuInfo.position
			return overdueAdapter?.getItem(pos) as ContentValues
		}
		return null
	}

	override fun onContextItemSelected(item: MenuItem): Boolean {
		return when(item.itemId) {
			1 -> {
				val values = getContentValuesForMenuInfo(item.menuInfo)
				if (values != null) {
					val isManual = (values.getAsInteger("manual") == 1)
					val sid = values.getAsLong("scheduleid")
					val tid = values.getAsLong("_id")
					// The schedule id goes under a different extra name for manual and non-manual
					// tasks.
					val startFieldID = if (isManual) "scheduleid" else "started_id"
					// Any earlier receiver is dropped before a new one is registered, so at most
					// one is pending. It is registered before the service starts so the
					// ACTION_UPDATE broadcast is not missed.
					context?.also { ctx ->
						mUpdateReceiver?.let { ctx.unregisterReceiver(it) }
						mUpdateReceiver = UpdateReceiver()
						ContextCompat.registerReceiver(ctx, mUpdateReceiver, IntentFilter(ACTION_UPDATE), ContextCompat.RECEIVER_EXPORTED)
						ctx.startService(Intent(ctx, OverdueHelpService::class.java)
								.putExtra(startFieldID, sid)
								.putExtra("taskid", tid))
					}
				}
				true
			}
			2 -> {
				val values = getContentValuesForMenuInfo(item.menuInfo)
				if (values != null) {
					val sid = values.getAsLong("scheduleid")
					val tid = values.getAsLong("_id")
					// Start time is Unix seconds, cut to Int like the time passed in update().
					DB.get().startManualTask(sid, tid, (System.currentTimeMillis() / 1000).toInt())
					update()
				}
				true
			}
			else -> false
		}
	}

	/**
	 * Sends a load request for each adapter that is set, using its current sort and filter
	 * settings. Results arrive through the observers in onViewCreated, not as a return value.
	 */
	fun update() {
		// Seconds since the epoch; the tree and flat loaders use it.
		val currentTime = (System.currentTimeMillis() / 1000).toInt()
		(currentTasksAdapter as? CurrentTasksTreeAdapter)?.let { adapter ->
			viewModel.loadPrjsWithUnfinishedTasksData(currentTime, adapter.sortType,
					adapter.isSortAscending, adapter.isShowPriorityTasks)
		}
		(currentTasksAdapter as? CurrentTasksAdapter)?.let { adapter ->
			viewModel.loadUnfinishedTasksData(currentTime, adapter.sortType,
					adapter.isSortAscending, adapter.isShowPriorityTasks, adapter.isGroupByProject)
		}
		overdueAdapter?.let { adapter ->
			viewModel.loadOverdueData(false, adapter.isShowGroupTasks,
					adapter.isShowUnstartedTasks)
		}
	}

	/**
	 * Option changes apply to the parent's adapter as soon as a box is toggled. OK only closes the
	 * dialog, so there is nothing to undo.
	 */
	class OptionsDialog : DialogFragment() {
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val v = layoutInflater.inflate(R.layout.dialog_current_options, null, false)
			val args = requireArguments()

			val showPrioTasks: CheckBox =  v.findViewById(R.id.show_prio_tasks)
			// The checkbox is checked before its listener is attached, so the first state does not
			// trigger a reload.
			showPrioTasks.setChecked(args.getBoolean("pref_show_prio_tasks"))
			showPrioTasks.setOnCheckedChangeListener { buttonView, isChecked ->
				val parent = parentFragment as? CurrentTasksFragment
				if (parent != null) {
					parent.currentTasksAdapter?.isShowPriorityTasks = isChecked
					parent.update()
				}
			}
			val groupByProject: CheckBox =  v.findViewById(R.id.group_by_project)
			groupByProject.setChecked(args.getBoolean("pref_group_by_project"))
			groupByProject.setOnCheckedChangeListener { buttonView, isChecked ->
				val parent = parentFragment as? CurrentTasksFragment
				if (parent != null) {
					parent.currentTasksAdapter?.isGroupByProject = isChecked
					parent.update()
				}
			}
			return AlertDialog.Builder(activity)
					.setTitle(R.string.tab_tasks)
					.setView(v)
					.setPositiveButton(android.R.string.ok, null)
					.create()
		}
	}

	/**
	 * Edits one overdue rule: red at level 0, yellow at level 1. It is opened from
	 * OverdueOptionsDialog, which receives the result through valuesChanged.
	 */
	class OverdueDetailDialog : DialogFragment() {

		private lateinit var offsetET: EditText
		private lateinit var percentageET: EditText
		private lateinit var typeSpin: Spinner
		private lateinit var unitSpin: Spinner
		private lateinit var modSpin: Spinner
		private lateinit var mPreviewTV: TextView

		companion object {
			/**
			 * Argument keys written by toBundle and read in onCreateDialog.
			 */
			const val LEVEL = "level"
			const val TYPE = "type"
			const val MOD_TYPE = "mod_type"
			const val MOD_TIME_VALUE = "mod_value"
			const val MOD_PERCENTAGE_VALUE = "mod_perc_value"
		}

        /**
         * Trims characters up to and including space from both ends and parses what is left. Empty
         * or non-numeric text gives 0. The number is then multiplied by the selected unit's
         * factor. For example, "  3 " with a factor of 60 gives 180.
         */
        private val modTimeValue: Int
			get() {
				var v: Int
				try {
					val s = offsetET.text.toString()
					var i = 0
					var didStartTrim = false
					var end = s.length - 1
					while (i <= end) {
						// The loop first moves i past leading blanks, then moves end back past
						// trailing blanks, and stops at the first non-blank from each side.
						val c = s[if (didStartTrim) end else i]
						val ignore = c <= ' '
						if (!didStartTrim) {
							if (!ignore) {
								didStartTrim = true
							} else {
								i++
							}
						} else {
							if (!ignore) {
								break
							} else {
								end--
							}
						}
					}
					v = s.subSequence(i, end + 1).toString().toInt()
				} catch (nfe: NumberFormatException) {
					v = 0
				}
                return v * TimeUnits.getUnit(unitSpin.selectedItemPosition)
			}

        /**
         * Same trimming and parsing as modTimeValue, but with no unit factor: "20" gives 20, and
         * bad input gives 0.
         */
        private val modPercentageValue: Int
			get() {
				var v: Int
				try {
					val s = percentageET.text.toString()
					var i = 0
					var didStartTrim = false
					var end = s.length - 1
					while (i <= end) {
						val c = s[if (didStartTrim) end else i]
						val ignore = c <= ' '
						if (!didStartTrim) {
							if (!ignore) {
								didStartTrim = true
							} else {
								i++
							}
						} else {
							if (!ignore) {
								break
							} else {
								end--
							}
						}
					}
					v = s.subSequence(i, end + 1).toString().toInt()
				} catch (nfe: NumberFormatException) {
					v = 0
				}
                return v
			}

		/**
		 * Packs the values into the arguments that onCreateDialog reads. ampelLevel picks both the
		 * traffic-light image level and which rule the result updates.
		 */
		fun toBundle(ampelLevel: Int, type: Int, modType: Int, modTimeValue: Int, modPercentageValue: Int): Bundle {
			return Bundle().apply {
				putInt(LEVEL, ampelLevel)
				putInt(TYPE, type)
				putInt(MOD_TYPE, modType)
				putInt(MOD_TIME_VALUE, modTimeValue)
				putInt(MOD_PERCENTAGE_VALUE, modPercentageValue)
			}
		}

		/**
		 * Out-of-range spinner positions fall back to 0. The offset field shows the time value
		 * divided by its unit factor using integer division, so any part smaller than one unit is
		 * dropped.
		 */
		fun setValues(type: Int, modType: Int, modTimeValue: Int, modPercentageValue: Int) {
			typeSpin.setSelection(
				if (type<0 || type>=typeSpin.count) {
					0
				} else {
					type
				} )
			modSpin.setSelection(
				if (modType<0 || modType>=modSpin.count) {
					0
				} else {
					modType
				} )
			val unitIdx = TimeUnits.findUnitPos(modTimeValue)
			val unit = TimeUnits.getUnit(unitIdx)
			unitSpin.setSelection(
				if (unitIdx<0 || unitIdx>=unitSpin.count) {
					0
				} else {
					unitIdx
				} )
			offsetET.setText((modTimeValue / unit).toString())
			percentageET.setText(modPercentageValue.toString())
		}

		private fun updatePreview() {
			// getRulesText exists only on OverdueOptionsDialog. When the parent is another type
			// the preview is set to null.
			val text =(parentFragment as? OverdueOptionsDialog)?.getRulesText(typeSpin.selectedItemPosition,
				modSpin.selectedItemPosition, modTimeValue, modPercentageValue)
			mPreviewTV.text = text
		}

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val v = layoutInflater.inflate(R.layout.dialog_overdue_options_details, null, false)
			offsetET = v.findViewById(R.id.time_offset)
			percentageET = v.findViewById(R.id.percentage_offset)
			typeSpin = v.findViewById(R.id.type)
			unitSpin = v.findViewById(R.id.unit)
			modSpin = v.findViewById(R.id.overdue_modifier)
			mPreviewTV = v.findViewById(R.id.preview)
			val args = requireArguments()
			val level = args.getInt(LEVEL)
			val ampel: ImageView = v.findViewById(R.id.ampel)
			ampel.setImageLevel(level)

			// Text changes in either field redraw the preview.
			val onV = object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				}

				override fun afterTextChanged(s: Editable?) {
					updatePreview()
				}
			}
			// Listeners are attached before setValues, so filling in the initial values also draws
			// the first preview.
			offsetET.addTextChangedListener(onV)
			percentageET.addTextChangedListener(onV)

			val onS = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(parent: AdapterView<*>, arg1: View?, position: Int, id: Long) {
					updatePreview()
				}

				override fun onNothingSelected(parent: AdapterView<*>) {
				}
			}
			typeSpin.onItemSelectedListener = onS
			unitSpin.onItemSelectedListener = onS

			val onMod = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(parent: AdapterView<*>, arg1: View?, position: Int, id: Long) {
					// Modifier position 1 is a time offset and position 2 is a percentage. Only
					// the inputs for the chosen modifier are enabled, and any other position
					// disables all of them.
					val isTimeMod = position == 1
					offsetET.isEnabled = isTimeMod
					unitSpin.isEnabled = isTimeMod
					percentageET.isEnabled = (position == 2)
					updatePreview()
				}

				override fun onNothingSelected(parent: AdapterView<*>) {
				}
			}
			modSpin.onItemSelectedListener = onMod

			val dialog = this
			// Restores the rule from the arguments on each creation. Unsaved edits in the fields
			// are not kept across recreation.
			setValues(args.getInt(TYPE), args.getInt(MOD_TYPE),
				args.getInt(MOD_TIME_VALUE), args.getInt(MOD_PERCENTAGE_VALUE))

			v.findViewById<View>(R.id.default_settings).setOnClickListener {
				// Level 1 is the yellow rule.
				val isYellow = (level == 1)
				// yellow: no modifier; red: 48 hours or 20 percent
				dialog.setValues(0, if (isYellow) 0 else 1,
						if (isYellow) 0 else 48 * 3600,
						if (isYellow) 0 else 20)
			}

			v.findViewById<View>(R.id.help).setOnClickListener {
				val activity = dialog.activity as? ThemedActivity
				activity?.showContextHelp(16)
			}

			return AlertDialog.Builder(activity)
					.setView(v)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok) { _, _ ->
						val type = dialog.typeSpin.selectedItemPosition
						val modType = dialog.modSpin.selectedItemPosition
						val parent = dialog.parentFragment as? OverdueOptionsDialog
						parent?.valuesChanged(level, type, modType,
								dialog.modTimeValue, dialog.modPercentageValue)
					}.create()
		}
	}

	/**
	 * Holds working copies of both rules and both filter flags. Changes reach the overdue adapter
	 * only when OK is pressed. The red and yellow buttons show each rule's summary and open
	 * OverdueDetailDialog for it.
	 */
	class OverdueOptionsDialog : DialogFragment() {
		private lateinit var mRotButt: Button
		private lateinit var mGelbButt: Button
		private lateinit var mUnstartedCB: CheckBox
		private lateinit var mGroupCB: CheckBox

		private var mRedType: Int = 0
		private var mRedModType: Int = 0
		private var mRedModTimeValue: Int = 0
		private var mRedModPercentageValue: Int = 0
		private var mYellowType: Int = 0
		private var mYellowModType: Int = 0
		private var mYellowModTimeValue: Int = 0
		private var mYellowModPercentageValue: Int = 0

		/**
		 * Text pieces for getRulesText. They are set in onCreateDialog, so getRulesText must not
		 * run before that.
		 */
		private lateinit var mTNow: String
		private lateinit var mTProgress: String
		private lateinit var mTFinish: String

		/**
		 * Saves the working copies under the same keys as the arguments, so onCreateDialog can
		 * restore from either bundle.
		 */
		override fun onSaveInstanceState(outState: Bundle) {
			super.onSaveInstanceState(outState)
			outState.putInt("overdue_red_type", mRedType)
			outState.putInt("overdue_red_mod_type", mRedModType)
			outState.putInt("overdue_red_mod_value", mRedModTimeValue)
			outState.putInt("overdue_red_mod_perc_value", mRedModPercentageValue)

			outState.putInt("overdue_yellow_type", mYellowType)
			outState.putInt("overdue_yellow_mod_type", mYellowModType)
			outState.putInt("overdue_yellow_mod_value", mYellowModTimeValue)
			outState.putInt("overdue_yellow_mod_perc_value", mYellowModPercentageValue)

			outState.putBoolean("overdue_show_unstarted", mUnstartedCB.isChecked)
			outState.putBoolean("overdue_show_groups", mGroupCB.isChecked)
		}

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val v = layoutInflater.inflate(R.layout.dialog_overdue_options, null, false)
			mTNow = getString(R.string.t_now)
			mTProgress = getString(R.string.t_progress)
			mTFinish = getString(R.string.t_end)
			// A saved state holds the user's unapplied edits and takes precedence over the
			// original arguments.
			val args = (savedInstanceState ?: requireArguments())
			mRedType = args.getInt("overdue_red_type")
			mRedModType = args.getInt("overdue_red_mod_type")
			mRedModTimeValue = args.getInt("overdue_red_mod_value")
			mRedModPercentageValue = args.getInt("overdue_red_mod_perc_value")
			mYellowType = args.getInt("overdue_yellow_type")
			mYellowModType = args.getInt("overdue_yellow_mod_type")
			mYellowModTimeValue = args.getInt("overdue_yellow_mod_value")
			mYellowModPercentageValue = args.getInt("overdue_yellow_mod_perc_value")
			val showUnstarted = args.getBoolean("overdue_show_unstarted")
			val showGroups = args.getBoolean("overdue_show_groups")

			val dialog = this

			// The clicked button's id picks the rule. The yellow button opens level 1 and any
			// other view opens level 0, the red rule.
			val onClickData = View.OnClickListener { v ->
				val oddDialog = OverdueDetailDialog()
				val id = v.id
				val b =
					if (id == R.id.gelb_butt) {
						oddDialog.toBundle(1,
								dialog.mYellowType, dialog.mYellowModType,
								dialog.mYellowModTimeValue, dialog.mYellowModPercentageValue)
					} else {
						oddDialog.toBundle(0, dialog.mRedType, dialog.mRedModType,
								dialog.mRedModTimeValue, dialog.mRedModPercentageValue)
					}

				oddDialog.arguments = b

				// Shown on this dialog's childFragmentManager so the detail dialog's
				// parentFragment is this dialog.
				oddDialog.show(dialog.childFragmentManager, "odd")
			}
			mRotButt = v.findViewById(R.id.rot_butt)
			mRotButt.setOnClickListener(onClickData)
			mGelbButt = v.findViewById(R.id.gelb_butt)
			mGelbButt.setOnClickListener(onClickData)

			mUnstartedCB = v.findViewById(R.id.show_before_started)
			mUnstartedCB.setChecked(showUnstarted)

			mGroupCB = v.findViewById(R.id.show_groups)
			mGroupCB.setChecked(showGroups)

			// Labels both buttons with their current rule text.
			updateModifier(0)
			updateModifier(1)

			return AlertDialog.Builder(activity)
					.setView(v)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok) { _, _ ->
						val parent = dialog.parentFragment as? CurrentTasksFragment
						if (parent != null) {
							val adapter = parent.overdueAdapter
							adapter?.let { it ->
								it.changeUnstartedTasks(
									v.findViewById<CheckBox>(R.id.show_before_started).isChecked)
								it.changeShowGroupTasks(v.findViewById<CheckBox>(R.id.show_groups).isChecked)
								it.changeRedLightData(
									mRedType, mRedModType,
									mRedModTimeValue, mRedModPercentageValue
								)
								it.changeYellowLightData(
									mYellowType, mYellowModType,
									mYellowModTimeValue, mYellowModPercentageValue
								)
								parent.viewModel.loadOverdueData(false, it.isShowGroupTasks,
										it.isShowUnstartedTasks)
							}
						}
					}.create()

		}

		/**
		 * Builds a rule line as now-text, then " > ", then the progress text for type 0 or the
		 * finish text otherwise, then an optional modifier. A time modifier of 0 adds nothing. The
		 * percentage form uses a string resource and is empty when the dialog has no context.
		 */
		fun getRulesText(type: Int, modType: Int, timeValue: Int, percentValue: Int): String {
			val t = if (type == 0) {
				mTProgress
			} else {
				mTFinish
			}
			var t2 = ""
			if (modType == 1 && timeValue != 0) {
				val modIdx = TimeUnits.findUnitPos(timeValue)
				val factor = TimeUnits.getUnit(modIdx)
				val modStr = TimeUnits.getUnitString(modIdx)
				// The sign is shown separately, and the absolute value is divided by the unit
				// factor from TimeUnits.findUnitPos. This matches the offset field in setValues.
				t2 = "${if (timeValue > 0) {
					" + " 
				} else {
					" - "
				}}${ (abs(timeValue) / factor)}$modStr"
			} else if (modType == 2) {
				val prefix = if (percentValue > 0) {
					" + " 
				} else {
					" - " 
				}
				t2 = context?.getString(R.string.overdue_percentage_duration, prefix,
					abs(percentValue).toString()) ?: ""
			}
			return "$mTNow > $t$t2"
		}

		/**
		 * Refreshes the red button (level 0) or the yellow button (any other level) from the
		 * stored values of that rule.
		 */
		private fun updateModifier(level: Int) {
			val type: Int
			val modType: Int
			val modTimeValue: Int
			val modPercentageValue: Int
			if (level == 0) {
				type = mRedType
				modType = mRedModType
				modTimeValue = mRedModTimeValue
				modPercentageValue = mRedModPercentageValue
			} else {
				type = mYellowType
				modType = mYellowModType
				modTimeValue = mYellowModTimeValue
				modPercentageValue = mYellowModPercentageValue
			}
			val text = getRulesText(type, modType, modTimeValue, modPercentageValue)
			val v = if (level == 0) {
				mRotButt
			} else {
				mGelbButt
			}
			v.text = text
		}

		/**
		 * Called by OverdueDetailDialog's OK button. Levels other than 0 or 1 change no values but
		 * still refresh the yellow button.
		 */
		fun valuesChanged(level: Int, type: Int, modType: Int, modTimeValue: Int,
						  modPercentageValue: Int) {
			when (level) {
				0 -> {
					mRedType = type
					mRedModType = modType
					mRedModTimeValue = modTimeValue
					mRedModPercentageValue = modPercentageValue
				}
				1 -> {
					mYellowType = type
					mYellowModType = modType
					mYellowModTimeValue = modTimeValue
					mYellowModPercentageValue = modPercentageValue
				}
			}
			updateModifier(level)
		}
	}

	/**
	 * Only drops the adapter references. Anything the adapters hold is left to them.
	 */
	private fun closeCursors() {
		currentTasksAdapter = null
		overdueAdapter = null
	}
}
