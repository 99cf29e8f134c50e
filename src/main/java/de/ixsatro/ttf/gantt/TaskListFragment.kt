/*
 * Shows a project's tasks in a scrollable TaskListView and links it to the shared view model.
 * onCreateView creates the view and onViewCreated configures it. setProject then fills it, applies
 * the zoom row layout, starts a periodic InvalidateHandler for manual projects and restores the
 * saved scroll position. The first visible row is stored per project id in the default preferences
 * and the zoom level under one global key, so saveViewState and restoreViewState pair up across
 * sessions. A long press opens a context menu whose entries depend on the pressed task and the
 * project's primary sort. Group actions then go to the view model or to dialogs.
 */
package de.ixsatro.ttf.gantt

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import de.ixsatro.ttf.InvalidateHandler
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleDeleteGroupDialog
import de.ixsatro.ttf.ScheduleUngroupDialog
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.dialogs.SortProjectDialog
import de.ixsatro.ttf.dialogs.SortScheduleDialog

import kotlin.math.roundToInt

class TaskListFragment : AbstractProjectFragment(), ICanInteract {
    /**
     * Created only in setProject for manual projects and cleared in onPause, so a setProject after
     * resuming can start a new one.
     */
    private var mInvalidater: InvalidateHandler? = null
    private lateinit var mView: TaskListView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = TaskListView(activity)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Converts 5 dp to pixels; at density 2.0 this gives 10 px of padding on the left and
        // right.
        val padding = (5 * displayDensity).roundToInt()
        mView.setPadding(padding, 0, padding, 0)
        mView.isScrollbarFadingEnabled = true
        // The list view handles its own item clicks.
        mView.onItemClickListener = mView
        // Registering is what makes a long press reach onCreateContextMenu.
        registerForContextMenu(view)
        if (activity is GanttView.OnGanttEvent) {
            mView.setOnGanttEventListener(activity as GanttView.OnGanttEvent)
        }
        // A task id requested before the project finished loading is applied once loading
        // completes, since the list has no position for it earlier.
        viewModel.projectLoaded.observe(getViewLifecycleOwner()) {
            val taskId = viewModel.zoomToTaskId.value
            if (taskId != null) {
                zoomToTaskId(taskId)
            }
        }
        viewModel.zoomToTaskId.observe(getViewLifecycleOwner()) { taskId ->
            zoomToTaskId(taskId)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Maps the task id to its list position through the project's task data and scrolls there
     * smoothly. It does nothing while no project or task data is loaded.
     */
    private fun zoomToTaskId(taskId: Long) {
        val prj = viewModel.mProject
        if (prj != null) {
            val tasks = prj.taskData
            if (tasks != null) {
                val pos = tasks.getPosForId(taskId)
                mView.smoothScrollToPosition(pos)
            }
        }
    }

    override fun onPause() {
        if (mInvalidater != null) {
            mInvalidater!!.sendEmptyMessage(0)
        }
        // Dropping the reference lets the next setProject for a manual project start a fresh
        // handler.
        mInvalidater = null
        super.onPause()
    }

    override fun saveViewState() {
        val prj = viewModel.mProject
        if (prj != null) {
            // The key is LFIRST followed by the project id, for example "lfirst42" for project 42,
            // so each project keeps its own scroll position.
            MyApp.getDefaultPrefs().edit().putInt(LFIRST + prj.id, mView.firstVisiblePosition).apply()
        }
    }

    override fun restoreViewState() {
        val prj = viewModel.mProject
        if (prj != null) {
            // When nothing has been saved for this project, the default -1 is passed to
            // setSelection.
            mView.setSelection(MyApp.getDefaultPrefs().getInt(LFIRST + prj.id, -1))
        }
    }

    /**
     * Returns true as soon as one assigned resource has a non-null lookup key; a null or empty
     * list gives false.
     */
    private fun hasResourceWithLookupKey(resAssignments: List<Resource>?): Boolean {
        if (resAssignments != null && !resAssignments.isEmpty()) {
            for (resAssignment in resAssignments) {
                if (resAssignment.lookupKey != null) {
                    return true
                }
            }
        }
        return false
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        saveViewState()
        val prj = viewModel.mProject
        if (prj == null || activity == null) {
            return
        }
        val mi = MenuInflater(v.context)
        mi.inflate(R.menu.schedule_edit_context, menu)
        menu.findItem(R.id.edit_connections).setVisible(resources.getInteger(R.integer.screen_size) != 3)
        // For a list item, info.id is the adapter row id, which prj.get resolves to a task. Any
        // other menuInfo type leaves info null.
        val info = if (menuInfo is AdapterView.AdapterContextMenuInfo) menuInfo else null
        val task: Task? = prj.get(info?.id)
        menu.findItem(R.id.edit_schedule_ctx_connections)
            .setEnabled(task != null && task.hasIncomingConnection())
        // The contact entry is hidden for non-manual projects. For manual ones it shows only when
        // an assigned resource has a lookup key, and it keeps its inflated state when no task was
        // resolved.
        if (!prj.isManual) {
            menu.findItem(R.id.view_res_contact).setVisible(false)
        } else if (task != null) {
            menu.findItem(R.id.view_res_contact)
                .setVisible(hasResourceWithLookupKey(prj.getResAssignment(task.id)))
        }
        menu.findItem(R.id.edit_schedule_ctx_insert_succ)
            .setVisible(task != null && task.hasOutgoingConnection())
        // Moving is offered only when the primary sort is 0, and even then not for a parent task.
        if (task != null && task.isParentTask && prj.sortPrimary == 0) {
            menu.findItem(R.id.edit_schedule_ctx_move).setVisible(false)
        } else {
            menu.findItem(R.id.edit_schedule_ctx_move)
                .setVisible(prj.sortPrimary == 0)
        }
        menu.findItem(R.id.add_in_group)
            .setVisible(task != null && (task.isParentTask || task.hasParentTask()))
        menu.findItem(R.id.edit_schedule_ctx_move).setVisible(false)
        menu.findItem(R.id.edit_schedule_ctx_connections).setVisible(false)
        // The group submenu needs at least two tasks and a pressed parent task. For a parent task
        // only the action opposite to its state remains, so a collapsed group shows expand but not
        // shrink.
        if (prj.size() <= 1 || task == null) {
            menu.findItem(R.id.edit_schedule_ctx_groups).setVisible(false)
        } else {
            if (task.isParentTask) {
                if (task.isCollapsed) {
                    menu.findItem(R.id.shrink).setVisible(false)
                } else {
                    menu.findItem(R.id.expand).setVisible(false)
                }
            } else {
                menu.findItem(R.id.edit_schedule_ctx_groups).setVisible(false)
            }
        }
        // Ends any mode of the hosting schedule activity once the menu is built.
        val activity = scheduleActivity
        activity?.endModes()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Items are handled here only inside a ScheduleActivity, and anything unmatched goes to
        // super. Expand and shrink both toggle the view model's current task, so which entry is
        // visible decides the direction.
        if (activity is ScheduleActivity) {
            when (item.itemId) {
                R.id.expand -> {
                    viewModel.toggleGroupCollapsed(viewModel.mTaskId)
                    return true
                }
                R.id.shrink -> {
                    viewModel.toggleGroupCollapsed(viewModel.mTaskId)
                    return true
                }
                R.id.expand_all -> {
                    viewModel.setCollapsedForAllGroups(false)
                    return true
                }
                R.id.shrink_all -> {
                    viewModel.setCollapsedForAllGroups(true)
                    return true
                }
                R.id.duplicate_group -> {
                    viewModel.duplicateGroup()
                    return true
                }
                R.id.delete_group -> {
                    // Deleting and ungrouping go through dialogs that receive the current task id.
                    val dlg = ScheduleDeleteGroupDialog()
                    dlg.showWithArgs(childFragmentManager, viewModel.mTaskId)
                    return true
                }
                R.id.ungroup -> {
                    val dlg2 = ScheduleUngroupDialog()
                    dlg2.showWithArgs(childFragmentManager, viewModel.mTaskId)
                    return true
                }
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Only pos is used, and the list jumps there without animation.
     */
    override fun zoomToTask(taskId: Long, pos: Int, rezoom: Boolean) {
        mView.setSelection(pos)
    }

    override fun setProject(prj: Schedule?, viewChanged: Boolean) {
        // Calls that arrive before onCreateView has set mView, or that carry no project, are
        // ignored.
        if (prj == null || !::mView.isInitialized) {
            return
        }
        val gantt = mView
        gantt.setSchedule(prj, false)
        if (canZoom()) {
            setZoomLayoutId()
        }
        // Only one handler exists at a time, because a new one is created only when none is held.
        if (prj.isManual && mInvalidater == null) {
            mInvalidater = InvalidateHandler(gantt)
            mInvalidater!!.start(5000)
        }
        // Restoring after setSchedule makes the saved row index refer to the new data.
        restoreViewState()
    }

    override fun update(isDiff: Boolean) {
        mView.notifyDataSetChanged()
    }

    /**
     * Clamps the stored level to 0 or 1: zoomIn at level 1 stays at 1, and zoomOut at level 0
     * stays at 0.
     */
    private fun changeZoom(change: Int) {
        val prefs = MyApp.getDefaultPrefs()
        var zoomLevel = prefs.getInt(ZOOM, 0)
        zoomLevel += change
        if (zoomLevel < 0) zoomLevel = 0
        if (zoomLevel > 1) zoomLevel = 1
        prefs.edit().putInt(ZOOM, zoomLevel).apply()
        setZoomLayoutId()
    }

    override fun canZoom(): Boolean {
        // Zooming is offered only when the screen_size resource equals 1.
        return MyApp.getInstance().resources.getInteger(R.integer.screen_size) == 1
    }

    override fun zoomOut() {
        changeZoom(-1)
        setZoomLayoutId()
    }

    override fun zoomIn() {
        changeZoom(+1)
        setZoomLayoutId()
    }

    /**
     * Level 1 selects the zoomed row layout and any other value the normal one. invalidateViews
     * redraws the visible rows with the chosen layout.
     */
    private fun setZoomLayoutId() {
        val prefs = MyApp.getDefaultPrefs()
        var layoutId = R.layout.list_item_tasklist
        val zoomLevel = prefs.getInt(ZOOM, 0)
        if (zoomLevel == 1) {
            layoutId = R.layout.list_item_tasklist_zoomed
        }
        val adapter = mView.taskListAdapter
        adapter?.setLayoutId(layoutId)
        mView.invalidateViews()
    }

    override fun getSortClassName(): String? {
        var cls: Class<*>
        // requireArguments throws when the fragment has no arguments; a missing "manual" flag
        // counts as false and selects SortScheduleDialog.
        if (requireArguments().getBoolean("manual")) {
            cls = SortProjectDialog::class.java
        } else {
            cls = SortScheduleDialog::class.java
        }
        return cls.name
    }

    override fun setConnectMode() {
        // unsupported
    }

    override fun setReturnIdMode() {
        mView.setReturnIdMode()
    }

    override fun markTask(id: Long) {
        // unsupported
    }

    override fun setHighlightEventState(highlightEvents: Boolean) {
        mView.setHighlightEventState(highlightEvents)
    }

    override fun setHighlightEventState(taskId: Long) {
        mView.setHighlightEventState(taskId)
    }

    override fun setDefaultMode() {
        mView.setDoNothingMode()
    }

    override fun canSort(): Boolean {
        return true
    }

    companion object {
        const val LFIRST: String = "lfirst"
        private const val ZOOM = "tasklist_zoom"
    }
}
