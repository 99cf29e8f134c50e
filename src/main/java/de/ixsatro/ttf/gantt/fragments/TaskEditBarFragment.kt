/*
 * Shows a per-task action bar over the schedule that closes itself after a period without
 * interaction. A main-looper Handler holds one delayed hide message. Each click, focus change,
 * text edit or touch of the button strip reschedules it through resetHideMsg. When it fires, or on
 * pause or the keyboard's Done action, performHide saves the trimmed name through the view model,
 * clears the Gantt list listener and removes the fragment. Two atomic flags make the hide run once
 * and let the removal happen only after the view was set up.
 */
package de.ixsatro.ttf.gantt.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.devmil.common.ui.color.ColorSelectorDialog
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.core.Task
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

class TaskEditBarFragment : Fragment(), View.OnClickListener,
  Handler.Callback, TBHorizontalScrollView.OnContentTouchedListener {
  private val viewModel: ScheduleViewModel by activityViewModels()

  private var mProjectId: Long = 0
  private var mTask: Task? = null

  private var mNameEdit: EditText? = null
  private var mGroupExpandCollapse: ImageButton? = null

  private var mHandler: Handler? = null
  private var mDelayArray: IntArray? = null

  /**
   * Makes performHide run its save and removal once, even if the timer, onPause and Done all reach
   * it.
   */
  private val mWasHidden = AtomicBoolean(false)
  /**
   * Set true at the end of onViewCreated and cleared by getAndSet in performHide, so at most one
   * removal transaction is committed, and none before the view exists.
   */
  val CAN_BE_REMOVED = AtomicBoolean(false)

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val prj = viewModel.mProject
    if (prj != null) {
      mProjectId = prj.id
      // The bar shows only if the task is found in the loaded project; otherwise onCreateView
      // returns null.
      arguments?.getLong("taskid")?.let {
        mTask = prj[it]
      }
    }
    if (mTask != null) {
      // The delay table is read only when a task exists; resetHideMsg falls back to 4000 ms when
      // it is null.
      mDelayArray = resources.getIntArray(R.array.task_edit_bar_hide_times_int)
      val ret = inflater.inflate(
        if (mTask?.isParentTask == true) R.layout.task_edit_bar_group else R.layout.task_edit_bar,
        container, false
      )
      mGroupExpandCollapse = ret.findViewById(R.id.group_expand_collapse)
      ret.findViewById<View>(R.id.add).setOnClickListener(this)
      ret.findViewById<View>(R.id.edit).setOnClickListener(this)
      ret.findViewById<View>(R.id.connect).setOnClickListener(this)
      // The group and plain layouts differ, so the expand/collapse and colors buttons may be
      // absent and are registered only when found.
      addOnClickIfNotNull(mGroupExpandCollapse)
      ret.findViewById<View>(R.id.actions).setOnClickListener(this)
      ret.findViewById<View>(R.id.settings).setOnClickListener(this)
      addOnClickIfNotNull(ret.findViewById(R.id.colors))
      mHandler = Handler(Looper.getMainLooper(),
        this)
      ret.findViewById<EditText?>(R.id.name).also { mNameEdit = it }?.setOnFocusChangeListener { _, _ -> resetHideMsg() }
      ret.findViewById<View?>(R.id.buttons)?.let {
        if (it is TBHorizontalScrollView) {
          it.setContentTouchedListener(this)
        }
      }
      return ret
    }
    return null
  }

  override fun onStop() {
    cleanup()
    super.onStop()
  }

  private fun cleanup() {
    (activity as? ThemedActivity)?.hideSoftInput(view?.windowToken)
  }

  private fun addOnClickIfNotNull(view: View?) {
    view?.setOnClickListener(this)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    if (viewModel.mProject != null) {
      this.resetHideMsg()
      mNameEdit?.let { nameEdit ->
        nameEdit.setText(mTask?.name)
        nameEdit.addTextChangedListener(object : TextWatcher {
          override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
          override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
          override fun afterTextChanged(s: Editable) {
            this@TaskEditBarFragment.resetHideMsg()
          }
        })
        // On screen size 1, the first touch of the name field hides the teb_buttons row. The
        // listener then removes itself, and returning false lets the EditText still handle the
        // touch.
        if (resources.getInteger(R.integer.screen_size) == 1) {
          nameEdit.setOnTouchListener { v, _ ->
            this@TaskEditBarFragment.view?.findViewById<View?>(R.id.teb_buttons)?.let { it.visibility = View.GONE }
            v.setOnTouchListener(null)
            false
          }
        }
        nameEdit.setOnEditorActionListener { _, actionId, _ ->
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            performHide()
            true
          } else {
            false
          }
        }
      }
      if (mTask?.isParentTask == true) {
        updateGroupToggleButton()
      }
    }
    CAN_BE_REMOVED.set(true)
  }

  /**
   * The pending hide is dropped first so it cannot fire after pause; performHide then saves and
   * removes directly.
   */
  override fun onPause() {
    mHandler?.removeMessages(MSG_HIDE)
    performHide()
    super.onPause()
  }

  private fun resetHideMsg() {
    val h = mHandler
    if (h != null) {
      h.removeMessages(MSG_HIDE)
      val hideTime = if (mDelayArray != null) {
        val selectionIndex = MyApp.getDefaultPrefs().getInt("task_edit_bar_delay", 3)
        // The preference index is clamped to the table. A stored 7 with five entries uses index 4,
        // and -1 uses index 0; the default is 3.
        mDelayArray!![max(0, min(mDelayArray!!.size - 1, selectionIndex))]
      } else {
        4000
      }
      // The delay is never under 2000 ms, so a table entry of 1000 becomes 2000.
      h.sendEmptyMessageDelayed(MSG_HIDE, max(2000, hideTime).toLong())
    }
  }

  /**
   * Posts the hide without delay, so it runs on the main thread after the current click handler
   * returns.
   */
  fun requestHide() {
    val h = mHandler
    if (h != null) {
      h.removeMessages(MSG_HIDE)
      h.sendEmptyMessage(MSG_HIDE)
    }
  }

  private fun performHide() {
    if (!mWasHidden.getAndSet(true)) {
      (activity as? ScheduleActivity)?.also {
        it.clearGanttListViewListener()
        mTask?.also { task ->
          mNameEdit?.text?.toString()?.trim { it <= ' ' }?.also {
            viewModel.changeTaskName(task.id, it)
          }
        }
      }
      if (CAN_BE_REMOVED.getAndSet(false)) {
        // Drops the handler so no pending message reaches the removed fragment; resetHideMsg and
        // requestHide do nothing afterwards.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        try {
          // A commit after the state was saved throws IllegalStateException, which is swallowed,
          // leaving the fragment attached.
          parentFragmentManager.beginTransaction().remove(this).commit()
        } catch (ex: IllegalStateException) {
        }
      }
    }
  }

  private fun updateGroupToggleButton() {
    mGroupExpandCollapse?.also {
      it.setImageResource(
        if (mTask?.isCollapsed == true)
          R.drawable.ic_expand_more_black_24dp
        else
          R.drawable.ic_expand_less_black_24dp
      )
    }
  }

  /**
   * Every click restarts the countdown before dispatch. Actions, add, connect and edit then
   * request an immediate hide, while colors, expand/collapse and settings leave the bar open.
   */
  override fun onClick(v: View) {
    this.resetHideMsg()
    (activity as? ScheduleActivity)?.also { activity ->
      mTask?.also { task ->
        when (v.id) {
          R.id.actions -> {
            this.requestHide()
            activity.showGanttContextMenu(task.id)
          }
          R.id.add -> {
            this.requestHide()
            val args = Bundle(2)
            args.putLong("taskid", task.id)
            args.putLong(
              "parent_id",
              if (task.isParentTask) task.id else task.parentTaskId
            )
            args.putBoolean("can_insert_task", task.hasOutgoingConnection())
            val add = AddTaskDialog()
            add.arguments = args
            try {
              add.show(parentFragmentManager, null)
            } catch (ise: IllegalStateException) {
            }
          }
          R.id.colors -> {
            val projectid = mProjectId
            val taskid = task.id
            // The starting color comes from the "color" argument, or 0 when it is absent.
            val currentColor = arguments?.getInt("color") ?: 0
            ColorSelectorDialog(
              activity,
              { newColor ->
                (this@TaskEditBarFragment.activity as? ScheduleActivity)?.changeTaskColor(
                  projectid,
                  taskid,
                  newColor
                )
                // The chosen color is applied both to the activity's display and to the database.
                DB.get().changeTaskColor(projectid, taskid, newColor)
              }, currentColor
            ).show()
          }
          R.id.connect -> {
            this.requestHide()
            activity.setInteractionMode(7, task.id)
          }
          R.id.edit -> {
            this.requestHide()
            activity.editTask(task.id, -1, -1, false)
          }
          R.id.group_expand_collapse -> {
            // After toggling, the icon is re-read from mTask's collapsed state.
            viewModel.toggleGroupCollapsed(task.id)
            this.updateGroupToggleButton()
          }
          R.id.settings -> {
            try {
              TaskEditBarSettingsDialog().show(parentFragmentManager, null)
            } catch (ise: IllegalStateException) {
            }
          }
          else -> {
          }
        }
      }
    }
  }

  /**
   * Other message codes return false so the Handler treats them as unhandled.
   */
  override fun handleMessage(msg: Message): Boolean {
    when (msg.what) {
      MSG_HIDE -> performHide()
      else -> return false
    }
    return true
  }

  /**
   * Touches in the button strip restart the countdown, so scrolling the buttons keeps the bar
   * visible.
   */
  override fun onContentTouched() {
    this.resetHideMsg()
  }

  companion object {
    private const val MSG_HIDE = 1
  }
}
