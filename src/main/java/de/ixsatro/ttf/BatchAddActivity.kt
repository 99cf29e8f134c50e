/*
 * Lets the user build a list of tasks, each a name plus a duration in seconds, and returns them to
 * the caller as two parallel lists. BatchAddAdapter holds the NewTask rows and tracks one current
 * item, mItem. Name edits reach mItem through a shared text watcher. A tap on a row's length opens
 * DurationDialog, which writes its result back through updateItemDuration. SettingsDialog switches
 * between working-time and working-days display, and the list and current position survive
 * recreation through the saved-state bundle.
 */
package de.ixsatro.ttf

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.views.AbstractTimeEditFragment
import de.ixsatro.ttf.views.WorkingDaysTimeCalc
import de.ixsatro.ttf.views.WorkingTimeCalc
import java.io.Serializable
import kotlin.math.roundToInt

class BatchAddActivity : ThemedActivity(), AdapterView.OnItemClickListener, View.OnClickListener {
	private lateinit var mAdapter: BatchAddAdapter
	/**
	 * Set by onFocusChange to the name field that just gained focus and cleared on every focus
	 * change.
	 */
	private var mFocusedView: EditText? = null
  /**
   * Default duration in seconds for each NewTask; it is read when a NewTask is constructed, so it
   * must be set before the first NewTask() call in onCreate.
   */
  private var mNewTaskDuration: Int = 0
  private val viewModel: BatchAddViewModel by viewModels()

  private var mIsManual = false
  private var mIsWorkingTime = false
  private var mScheduleId: Long = 0
  private var mAvgSecondsPerWorkingDay: Float = 0f

	/**
	 * The footer was added as selectable and the header as not selectable, so only the footer
	 * reaches here with id -1, which the list's header/footer wrapper reports for non-adapter
	 * rows.
	 */
	override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
		// last element - at the end of the list there is an add task button
		if (id == -1L) {
			mAdapter.add(NewTask())
			mAdapter.notifyDataSetChanged()
		}
	}

	override fun onClick(view: View) {
		when (view.id) {
			R.id.ok -> {
				// Both lists are filled in the same order, so index i in "name" and "duration"
				// describes the same task.
				val names = ArrayList<String>()
				val durations = ArrayList<Int>()
				(0..<mAdapter.count).forEach { pos ->
					mAdapter.getItem(pos)?.let { item ->
						names.add(item.mName)
						durations.add(item.mDuration)
					}
				}

				val intent = Intent()
					.putExtra("name", names)
					.putExtra("duration", durations)
					.putExtra("task_edit_time_type", mIsWorkingTime)

				// The group name is sent only when the box is checked and may be an empty string.
				if (findViewById<CheckBox>(R.id.add_as_group).isChecked) {
					intent.putExtra(
						"res_group",
						findViewById<EditText>(R.id.group_name).text.toString()
					)
				}

				setResult(RESULT_OK, intent)
				finish()
			}
			R.id.cancel -> {
				setResult(RESULT_CANCELED)
				finish()
			}

			R.id.help -> showContextHelp(15)
		}
	}

  /**
   * Falls back to the always-work calendar while the view model has no calendar value yet.
   */
  private val calendar get() = viewModel.calendar.value ?: PrjCalendar.sAlwaysWork

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.batch_add)

		val toolbar = findViewById<Toolbar?>(R.id.toolbar)
		setSupportActionBar(toolbar)
		val drawerLayout = findViewById<DrawerLayout?>(R.id.drawer_layout)
		val toggle = ActionBarDrawerToggle(
			this,
			drawerLayout,
			toolbar,
			R.string.navigation_drawer_open,
			R.string.navigation_drawer_close,
		)
		drawerLayout.addDrawerListener(toggle)
    // With the drawer indicator disabled, the navigation icon acts as a back button.
    toggle.setToolbarNavigationClickListener { onBackPressedDispatcher.onBackPressed() }
		toggle.isDrawerIndicatorEnabled = false
		supportActionBar?.run {
			setDisplayHomeAsUpEnabled(true)
			setTitle(R.string.batch_add)
		}

    // Manual mode defaults to true when the extra is missing.
    mIsManual = intent.getBooleanExtra("manual", true)
    // The "time" extra is in minutes per working day; when it is absent, 480 minutes times 60
    // gives 28800 seconds.
    mAvgSecondsPerWorkingDay = intent.getFloatExtra("time", 8f * 60f) * 60f
    // Manual mode starts a new task at one working day (e.g. 28800 s), otherwise at 3600 s.
    mNewTaskDuration = if (mIsManual) mAvgSecondsPerWorkingDay.roundToInt() else 3600
    mScheduleId = intent.getLongExtra("scheduleid", -1L)
    mIsWorkingTime = TaskEditFragment.isWorkingTime(mScheduleId)

		val addView = ImageView(this)
		addView.setImageResource(R.drawable.ic_add_black_24dp)

		val listView = findViewById<ListView>(R.id.list)
		val header = LayoutInflater.from(this).inflate(R.layout.batch_add_header, listView, false)
		listView.addHeaderView(header, null, false)
		listView.addFooterView(addView, null, true)
		listView.onItemClickListener = this

		mAdapter = BatchAddAdapter(this)
		if (savedInstanceState == null) {
			mAdapter.add(NewTask())
		} else {
			val names = savedInstanceState.getStringArrayList("name")
			val durations = savedInstanceState.getIntegerArrayList("duration")
			// The lists are restored only when both exist with equal length; otherwise the list
			// starts empty.
			if (names != null && durations != null && names.size == durations.size) {
				names.indices.forEach { pos ->
					mAdapter.add(NewTask(names[pos], durations[pos]))
				}
			}
			val pos = savedInstanceState.getInt("pos")
			// assignItem turns an out-of-range saved position such as -1 into a null current item.
			mAdapter.assignItem(pos)
		}

		listView.adapter = mAdapter
		findViewById<View>(R.id.ok).setOnClickListener(this)
		findViewById<View>(R.id.cancel).setOnClickListener(this)

    viewModel.loadCalendar(intent.getLongExtra("calendar_id", -1))
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		val names = ArrayList<String>()
    val durations = ArrayList<Int>()
		(0..<mAdapter.count).forEach { pos ->
			mAdapter.getItem(pos)?.let { item ->
				names.add(item.mName)
				durations.add(item.mDuration)
			}
		}
		outState.putStringArrayList("name", names)
    outState.putIntegerArrayList("duration", durations)
		// itemPos is -1 when no item is current.
		outState.putInt("pos", mAdapter.itemPos)
	}

	/**
	 * Applies the duration to whichever task was last made current, normally the row whose length
	 * was tapped; with no current task, only the redraw happens.
	 */
	fun updateItemDuration(newDuration: Int) {
		mAdapter.mItem?.run {
      mDuration = newDuration
    }
		mAdapter.notifyDataSetChanged()
	}

  /**
   * Redraws rows so length texts switch calculators, then stores the choice under a general key
   * and a per-schedule key, e.g. schedule 7 gives "task_edit_time_type7".
   */
  fun settingsChanged(isWorkingTime: Boolean) {
    mIsWorkingTime = isWorkingTime
    mAdapter.notifyDataSetChanged()
    MyApp.getDefaultPrefs().edit()
      .putBoolean("task_edit_time_type", isWorkingTime)
      .putBoolean("task_edit_time_type" + mScheduleId, isWorkingTime)
      .apply()
  }

	/**
	 * The options menu exists only in manual mode; returning false keeps it hidden.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		if (mIsManual) {
			menuInflater.inflate(R.menu.batch_add_options, menu)
		}
		return mIsManual
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		return mIsManual
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.settings -> {
				val bundle = Bundle()
        bundle.putBoolean("working", mIsWorkingTime)
        val dialog = SettingsDialog()
		    dialog.arguments = bundle
				dialog.show(supportFragmentManager, SettingsDialog.TAG)
				true
			}
			R.id.help -> {
				showContextHelp(15)
				true
			}
			else -> false
		}
	}

	class DurationDialog : DialogFragment() {
    private val viewModel: BatchAddViewModel by activityViewModels()

    /**
     * The working-days editor is used unless both "manual" and "working" are true.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      val bundle = requireArguments()
      val useWorkingDaysFragment =
        !bundle.getBoolean("manual") || !bundle.getBoolean("working")
      val layout =
        if (useWorkingDaysFragment) R.layout.time_edit_working_days else R.layout.time_edit_working_time
      val view = layoutInflater.inflate(layout, null)
      // The editor is seeded only when the calendar is loaded; otherwise it keeps its own initial
      // value.
      viewModel.calendar.value?.let { calendar ->
        (getFragment())?.setDuration(requireArguments().getInt("duration"), calendar)
      }
      return AlertDialog.Builder(activity)
        .setTitle(R.string.duration)
        .setView(view)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok) { _, _: Int ->
          viewModel.calendar.value?.let { calendar ->
            getFragment()?.let {
              // The duration is measured from the caller's start time, and the result goes to the
              // activity's current task; nothing happens without a loaded calendar or a found
              // editor fragment.
              val duration =
                it.getDuration(bundle.getInt("starttime"), calendar, false)
              (activity as? BatchAddActivity)?.updateItemDuration(duration)
            }
          }
        }
        .create()
    }

    /**
     * The time editor is declared in the inflated layout, so it is searched in the child manager
     * first, then in the parent manager.
     */
    private fun getFragment(): AbstractTimeEditFragment? {
      return (childFragmentManager.findFragmentById(R.id.time_fragment)
        ?: parentFragmentManager.findFragmentById(R.id.time_fragment)) as? AbstractTimeEditFragment
    }

    companion object {
		  const val TAG = "de.ixsatro.ttf.duration_dialog"
    }
	}

	inner class BatchAddAdapter(context: Context) :
		ArrayAdapter<NewTask>(context, R.layout.batch_add_listitem), View.OnFocusChangeListener,
		View.OnClickListener {
		/**
		 * Target of both name edits and duration results; every change of row focus or length tap
		 * reassigns it.
		 */
		var mItem: NewTask? = null
    private val mWorkingDaysCalc = WorkingDaysTimeCalc()
    private val mWorkingTimeCalc = WorkingTimeCalc()
		/**
		 * One watcher serves all rows; it is attached only to the focused name field, so typing
		 * updates mItem alone.
		 */
		private val nameTextWatcher = NameTextWatcher()

		override fun onClick(view: View) {
			// The tag holds the row position set in getView.
			assignItem(view.tag as Int)
			mItem?.let { item ->
				val bundle = Bundle()
        bundle.putBoolean("manual", mIsManual)
        bundle.putBoolean("working", mIsWorkingTime)
				bundle.putInt("duration", item.mDuration)
				bundle.putLong("calendar_id", intent.getLongExtra("calendar_id", -1L))
        bundle.putInt("starttime", intent.getIntExtra("starttime", 0))
				val dialog = DurationDialog()
				dialog.arguments = bundle
				dialog.show(supportFragmentManager, DurationDialog.TAG)
			}
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val context = parent.context
			val view: View
			val nameView: EditText
			val lengthView: TextView
			// Listeners are attached only when a row is inflated; recycled rows keep theirs.
			if (convertView == null) {
				view = LayoutInflater.from(context)
					.inflate(R.layout.batch_add_listitem, parent, false)

				nameView = view.findViewById(R.id.name)
				nameView.onFocusChangeListener = this

				lengthView = view.findViewById(R.id.length)
				lengthView.setOnClickListener(this)
			} else {
				view = convertView

				nameView = view.findViewById(R.id.name)
				lengthView = view.findViewById(R.id.length)
			}

			val viewHolder = this@BatchAddActivity.mAdapter.getItem(position)

			// The watcher must be detached before setText; otherwise the programmatic text would
			// fire afterTextChanged and overwrite mItem's name with this row's name.
			nameView.removeTextChangedListener(nameTextWatcher)
			nameView.setText(viewHolder?.mName?: "")
			nameView.tag = position
			// A recycled field that still has focus now shows another position, so mItem and the
			// watcher are reattached to match it.
			if (nameView.hasFocus()) {
				assignItem(position)
				nameView.addTextChangedListener(nameTextWatcher)
			}

      // Working time formats the raw seconds, while working days divides them according to the
      // current calendar.
      val lengthText = viewHolder?.run {
        if (mIsWorkingTime) {
          mWorkingTimeCalc.setDuration(mDuration)
          mWorkingTimeCalc.toString()
        } else {
          mWorkingDaysCalc.setDuration(mDuration, calendar)
          mWorkingDaysCalc.toString()
        }
      } ?: ""
      lengthView.text = lengthText
			lengthView.tag = position

			view.tag = position

			return view
		}

		val itemPos: Int
			get() = this@BatchAddActivity.mAdapter.getPosition(mItem)

		fun assignItem(pos: Int) {
			// Positions outside 0 until count, e.g. -1 or count itself, clear the current item.
			mItem = if (pos in 0..<count) getItem(pos) else null
		}

		override fun onFocusChange(v: View, hasFocus: Boolean) {
			val view = v as EditText
			mFocusedView = null
			if (hasFocus) {
				view.addTextChangedListener(nameTextWatcher)
				mFocusedView = view
			} else {
				view.removeTextChangedListener(nameTextWatcher)
			}
			// This runs after the watcher change, so mItem follows the field's tag on both gain
			// and loss of focus.
			assignItem(view.tag as Int)
		}

		private inner class NameTextWatcher : TextWatcher {
			override fun afterTextChanged(editable: Editable) {
				// Writes into whichever task is current, not necessarily the row being edited if
				// mItem was reassigned meanwhile.
				mItem?.mName = editable.toString()
			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
		}
	}

	class SettingsDialog : BottomSheetDialogFragment() {
		override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?,
		): View? {
			return inflater.inflate(R.layout.dialog_batch_add_settings, container, false)
		}

		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			super.onViewCreated(view, savedInstanceState)
			view.findViewById<View>(R.id.help).setOnClickListener {
				(activity as? BatchAddActivity)?.showContextHelp(15)
			}
			val taskCalcType = view.findViewById<ToggleButton>(R.id.task_calc_type)
			// The toggle starts from the "working" argument, and every change is pushed to the
			// activity, which persists it.
			taskCalcType.isChecked = requireArguments().getBoolean("working")
			taskCalcType.setOnCheckedChangeListener { _, isChecked ->
        (activity as? BatchAddActivity)?.settingsChanged(isChecked)
			}
		}

		companion object {
			const val TAG = "de.ixsatro.ttf.settings_dialog"
		}
	}

	/**
	 * @param mDuration duration in seconds
	 */
	inner class NewTask(var mName: String = "", var mDuration: Int = mNewTaskDuration ):
		Serializable
}
