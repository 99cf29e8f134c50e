/*
 * Hosts a GanttView: it inflates the layout, configures the view from the activity's preferences
 * and listeners, and restores connect or return-id mode from saved state. It observes the view
 * model's loaded project and requested task id and scrolls to that task. Zoom, start time and
 * first visible row are stored per project in the default preferences. saveViewState re-arms a
 * flag so that the next restoreViewState applies them once. setProject accepts only newer task
 * data and, for manual schedules, starts an InvalidateHandler that onPause messages and drops.
 * Most overrides forward to gantt and do nothing before the view exists.
 */
package de.ixsatro.ttf.gantt

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.lifecycle.Observer
import de.ixsatro.ttf.InvalidateHandler
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleDeleteGroupDialog
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleUngroupDialog
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.dialogs.SortProjectDialog
import de.ixsatro.ttf.dialogs.SortScheduleDialog

class GanttFragment : AbstractProjectFragment(), ICanInteract {
    /**
     * Stays null until onViewCreated finds the view while scheduleActivity is non-null, so every
     * forwarding call made earlier is a no-op.
     */
    var gantt: GanttView? = null
        private set
    /**
     * Holds a string id set before the view existed so onViewCreated can apply it; 0 means none
     * was set.
     */
    private var mGanttEmptyStringId = 0
    /**
     * Created only by setProject for manual schedules and cleared in onPause, so a later newer
     * manual schedule starts a fresh one.
     */
    private var mInvalidater: InvalidateHandler? = null
    /**
     * True means the next restoreViewState applies the saved preferences; it is cleared after
     * applying and set again by saveViewState.
     */
    private var mRestoreViewStateNeeded = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.gantt_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val v = view.findViewById<GanttView>(R.id.gantt_view)
        if (v != null) {
            val activity = scheduleActivity
            if (activity != null) {
                // Row height is set from the activity before the view is configured.
                TaskView.changeViewHeight(activity.taskHeight, displayDensity)
                val prefs = activity.prefs
                gantt = v
                if (mGanttEmptyStringId != 0) {
                    v.setGanttEmptyString(mGanttEmptyStringId)
                }
                v.setDisplayDensity(displayDensity)
                v.setEyeGuideMainEnabled(prefs.getBoolean("eye_guide_main", true))
                v.setEyeGuideSubEnabled(prefs.getBoolean("eye_guide_sub", false))
                v.setOnGanttEventListener(activity)
                v.showNonWorkingTime(prefs.getBoolean("show_non_working_time", true))
                v.setRestrictScrollToProjectBounds(prefs.getBoolean("restrict_scrolling_to_project_bounds", true))
                // Hands the tapped task id to the activity's editor, with -1, -1 and false as the
                // other arguments.
                v.setGLLitener { _, id -> activity.editTask(id, -1, -1, false) }
                // Connect mode is applied before return-id mode, so if both flags were saved,
                // return-id mode is set last.
                if (savedInstanceState != null) {
                    if (savedInstanceState.getBoolean(KEY_IS_CONNECT, false)) {
                        v.setConnectMode()
                    }
                    if (savedInstanceState.getBoolean(KEY_IS_RETURN_ID_MODE, false)) {
                        v.setReturnIdMode()
                    }
                }
                // Registering the list view makes onCreateContextMenu receive an
                // AdapterContextMenuInfo whose id is a task id.
                registerForContextMenu(v.listView)
            }
        }
        super.onViewCreated(view, savedInstanceState)
        // The loaded project value is ignored; a pending zoomToTaskId is re-applied so a zoom
        // requested before the data arrived still takes effect.
        viewModel.projectLoaded.observe(getViewLifecycleOwner(), Observer { project: ScheduleViewModel.LoadedProject? ->
            val taskId = viewModel.zoomToTaskId.value
            if (taskId != null) zoomToTaskId(taskId)
        })
        // Expects the LiveData never to carry null, because the value is force-unwrapped.
        viewModel.zoomToTaskId.observe(getViewLifecycleOwner(), Observer { taskId: Long? -> zoomToTaskId(taskId!!) })
    }

    private fun zoomToTaskId(taskId: Long) {
        // pos stays -1 when there is no view or task data; the task id argument is always -1, so
        // the position alone picks the target.
        var pos = -1
        if (gantt != null && gantt!!.taskData != null) {
            pos = gantt!!.taskData!!.getPosForId(taskId)
        }
        if (gantt != null) gantt!!.zoomToTask(-1, pos, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val g = gantt
        if (g != null) {
            // These two flags are read back in onViewCreated.
            outState.putBoolean(KEY_IS_CONNECT, g.isConnectMode)
            outState.putBoolean(KEY_IS_RETURN_ID_MODE, g.isReturnIdMode)
        }
    }

    override fun onPause() {
        // The handler gets message 0 before the reference is dropped.
        if (mInvalidater != null) {
            mInvalidater!!.sendEmptyMessage(0)
        }
        mInvalidater = null
        super.onPause()
    }

    fun setGanttEmptyString(strId: Int) {
        // Stored even without a view, so onViewCreated applies it later.
        mGanttEmptyStringId = strId
        val g = gantt
        g?.setGanttEmptyString(strId)
    }

    override fun restoreViewState() {
        // Returning early leaves mRestoreViewStateNeeded untouched, so a later call retries.
        val project = viewModel.mProject ?: return
        val g = gantt ?: return
        if (mRestoreViewStateNeeded) {
            val prefs = MyApp.getDefaultPrefs()
            // Keys are a constant plus the project id, e.g. ZOOM with project 12 gives "zoom12";
            // the defaults are 1.0 zoom and -1 start time.
            var zoom = prefs.getFloat(ZOOM + viewModel.mProjectId, 1.0f)
            var tpos = prefs.getInt(TPOS + viewModel.mProjectId, -1)
            val showResourceAssigned = prefs.getBoolean("show_res_assign" + viewModel.mProjectId, true)
            // The ZOOM argument holds a task id. Example: argument 42 with the task at position 7
            // calls zoomToTask(-1, 7, true) and removes the argument, so later restores do not
            // jump again. If the position is -1, the argument is kept. In this branch, saved zoom,
            // start, first row and autozoom are not applied.
            val taskId = arguments?.getLong(ZOOM, -1L) ?: -1L
            if (-1L != taskId) {
                val task = project[taskId]
                val pos = project.getTaskPosition(task)
                if (pos != -1) {
                    g.zoomToTask(-1, pos, true)
                    arguments?.remove(ZOOM)
                }
            } else {
                g.setFirstVisibleItem(prefs.getInt(FIRST + viewModel.mProjectId, 0))
                g.setZoomFactorAndStarttime(zoom, tpos)
                g.isAutoZoom = prefs.getBoolean("autozoom", false)
            }
            // Applied in both branches.
            g.showResourceAssignment(showResourceAssigned)
            mRestoreViewStateNeeded = false
        }
    }

    override fun saveViewState() {
        val g = gantt
        g?.let {
            // apply() writes asynchronously; the flag makes the next restoreViewState re-apply
            // these values.
            MyApp.getDefaultPrefs().edit().putFloat(ZOOM + viewModel.mProjectId, it.zoomFactor)
                    .putInt(TPOS + viewModel.mProjectId, it.starttime)
                    .putInt(FIRST + viewModel.mProjectId, it.listView.firstVisiblePosition)
                    .apply()
            mRestoreViewStateNeeded = true
        }
    }

    /**
     * True if any resource has a non-null lookupKey; a null or empty list gives false.
     */
    private fun hasResourceWithLookupKey(ids: MutableList<Resource?>?): Boolean {
        if (ids != null && !ids.isEmpty()) {
            for (r in ids) {
                if (r!!.lookupKey != null) {
                    return true
                }
            }
        }
        return false
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // No menu is built when there is no project or the row's id matches no task.
        val mProject = viewModel.mProject ?: return
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        val task = mProject[info.id] ?: return

        // Persists the current zoom and scroll and re-arms the restore before the menu action
        // runs.
        saveViewState()

        val act = activity
        if (act != null && act.menuInflater != null) {
            act.menuInflater.inflate(R.menu.schedule_edit_context, menu)
            // A screen_size value of 3 hides the connection editor.
            menu.findItem(R.id.edit_connections).setVisible(resources.getInteger(R.integer.screen_size) != 3)
            menu.findItem(R.id.edit_schedule_ctx_connections).setEnabled(task.hasIncomingConnection() || task.hasOutgoingConnection())
            // The contact item shows only for manual projects where an assigned resource has a
            // lookup key.
            if (!mProject.isManual) menu.findItem(R.id.view_res_contact).setVisible(false) else menu.findItem(R.id.view_res_contact).setVisible(hasResourceWithLookupKey(mProject.getResAssignment(task.id)))
            menu.findItem(R.id.edit_schedule_ctx_insert_succ).setVisible(task.hasOutgoingConnection())
            val isParent = task.isParentTask
            // True when the project holds fewer than two tasks.
            val isempty = mProject.size() < 2
            menu.findItem(R.id.edit_schedule_move_group_mode).setVisible(!isempty)
            // Parses as (isParent && sortPrimary == 0) || isempty. A parent with sortPrimary 0
            // hides Move, and so does any task under another sort. Move therefore shows only for a
            // non-parent task with sortPrimary 0 in a project of at least two tasks.
            if (isParent && mProject.sortPrimary == 0 || isempty) {
                menu.findItem(R.id.edit_schedule_ctx_move).setVisible(false)
            } else {
                menu.findItem(R.id.edit_schedule_ctx_move).setVisible(mProject.sortPrimary == 0)
            }
            menu.findItem(R.id.add_in_group).setVisible(task.isParentTask || task.hasParentTask())
            menu.findItem(R.id.add_child).setVisible(!task.isParentTask)
            menu.findItem(R.id.duplicate_group).setVisible(task.isParentTask)
            if (mProject.size() > 1) {
                // A parent task hides whichever of shrink or expand does not apply; non-parent
                // tasks and one-task projects hide the groups entry.
                if (task.isParentTask) {
                    if (task.isCollapsed) {
                        menu.findItem(R.id.shrink).setVisible(false)
                    } else {
                        menu.findItem(R.id.expand).setVisible(false)
                    }
                } else {
                    menu.findItem(R.id.edit_schedule_ctx_groups).setVisible(false)
                }
            } else {
                menu.findItem(R.id.edit_schedule_ctx_groups).setVisible(false)
            }
        }
        val sa = scheduleActivity
        // Active modes end even if the menu was not inflated.
        sa?.endModes()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        var ret = true
        val activity = activity
        if (activity is ScheduleActivity) {
            // Group actions use viewModel.mTaskId rather than the menu's row; other ids go to
            // super.
            when (item.itemId) {
                R.id.duplicate_group -> viewModel.duplicateGroup()
                R.id.shrink, R.id.expand -> viewModel.toggleGroupCollapsed(viewModel.mTaskId)
                // shrink_all passes true to collapse every group; expand_all passes false.
                R.id.expand_all, R.id.shrink_all -> viewModel.setCollapsedForAllGroups(item.itemId == R.id.shrink_all)
                R.id.delete_group -> ScheduleDeleteGroupDialog().showWithArgs(childFragmentManager, viewModel.mTaskId)
                R.id.ungroup -> ScheduleUngroupDialog().showWithArgs(childFragmentManager, viewModel.mTaskId)
                else -> ret = super.onContextItemSelected(item)
            }
        } else {
            ret = super.onContextItemSelected(item)
        }
        return ret
    }

    fun setZoomFactorAndStarttime(zoom: Float, start: Int) {
        gantt?.setZoomFactorAndStarttime(zoom, start)
    }

    override fun zoomIn() {
        gantt?.zoomIn()
    }

    override fun zoomOut() {
        gantt?.zoomOut()
    }

    override var isAutoZoom: Boolean
        get() {
            // Reads false when there is no view.
            return gantt?.isAutoZoom ?: false
        }
        set(value) {
            gantt?.isAutoZoom = value
        }

    override fun setConnectMode() {
        gantt?.setConnectMode()
    }

    override fun setReturnIdMode() {
        gantt?.setReturnIdMode()
    }

    override fun setHighlightEventState(state: Boolean) {
        gantt?.setHighlightEventState(state)
    }

    override fun setHighlightEventState(taskId: Long) {
        gantt?.setHighlightEventState(taskId)
    }

    override fun setDefaultMode() {
        gantt?.setDoNothingMode()
    }

    override fun zoomToTask(taskId: Long, pos: Int, rezoom: Boolean) {
        gantt?.zoomToTask(taskId, pos, rezoom)
    }

    override fun setProject(schedule: Schedule?, recalcOnly: Boolean) {
        val g = gantt ?: return
        if (schedule != null) {
            // For non-manual schedules, non-working time is hidden regardless of the preference.
            if (!schedule.isManual) g.showNonWorkingTime(false)
            val data = g.taskData
            // only accept task data that is newer than the one already shown
            if (data == null || data.timestamp < schedule.taskData.timestamp) {
                g.setSchedule(schedule)
                if (schedule.isManual) {
                    g.enableTimeline()
                    // A handler is created only when none is held, so repeated newer schedules do
                    // not start several.
                    if (mInvalidater == null) {
                        mInvalidater = InvalidateHandler(g)
                        mInvalidater!!.start(5000)
                    }
                }
                restoreViewState()
            }
        }
    }

    override fun update(recalc: Boolean) {
        gantt?.scheduleChanged()
        // restoreViewState re-applies the saved state only when saveViewState has re-armed it.
        if (recalc) restoreViewState()
    }

    override fun updateVisualization() {
        // Uses the same defaults as onViewCreated; the scroll restriction preference is not
        // re-applied here.
        val prefs = MyApp.getDefaultPrefs()
        gantt?.setEyeGuideMainEnabled(prefs.getBoolean("eye_guide_main", true))
        gantt?.setEyeGuideSubEnabled(prefs.getBoolean("eye_guide_sub", false))
        gantt?.showNonWorkingTime(prefs.getBoolean("show_non_working_time", true))
    }

    override fun canZoom(): Boolean {
        return true
    }

    override fun canAutoZoom(): Boolean {
        return true
    }

    override fun canSort(): Boolean {
        return true
    }

    override fun getSortClassName(): String? {
        // Null when no project is loaded; otherwise the dialog class depends on whether the
        // project is manual.
        val mProject = viewModel.mProject ?: return null
        return if (mProject.isManual) SortProjectDialog::class.java.name else SortScheduleDialog::class.java.name
    }

    override fun markTask(taskId: Long) {
        gantt?.markTask(taskId)
    }

    companion object {
        /**
         * ZOOM, FIRST and TPOS prefix the per-project preference keys; ZOOM is also the argument
         * key for a task id.
         */
        const val ZOOM = "zoom"
        const val FIRST = "first"
        const val TPOS = "tpos"
        private const val KEY_IS_CONNECT = "is_connect"
        private const val KEY_IS_RETURN_ID_MODE = "is_rid"
    }
}
