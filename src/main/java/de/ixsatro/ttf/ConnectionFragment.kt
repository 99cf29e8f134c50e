/*
 * Shows one task's predecessors and successors in two tabbed lists, plus a list of candidate tasks
 * it can be connected to. When the view model's projectLoaded emits, the task named by the
 * "taskid" argument is looked up and the two neighbour adapters are built over its connection
 * lists. recalcTaskConnections then disables all lists and asks the view model for a new
 * ConnectionTaskSource; the taskConnections observer turns the lists back on and installs the
 * candidate adapter. Taps open AddEntryDialog or RemoveEntryDialog, which call back into addConn
 * or removeConn. OptionsDialog changes the outline threshold and the own-group flag on this
 * fragment and triggers a new calculation.
 */
package de.ixsatro.ttf

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout

import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.core.TaskConnectivity
import de.ixsatro.ttf.fragments.AbstractFragment
import de.ixsatro.ttf.gantt.TaskListAdapter

import java.util.Collections

import kotlinx.coroutines.launch

/**
 * One click listener serves all three lists; onItemClick tells them apart by view id.
 */
class ConnectionFragment : AbstractFragment(), AdapterView.OnItemClickListener, ITitled {
    /**
     * Read from the "manual" argument and passed as isManual to every adapter this fragment
     * creates.
     */
    private var mIsProject: Boolean = false

    private lateinit var mPredList: ListView
    private lateinit var mSuccList: ListView

    private var mPredAdapter: CTaskListAdapter? = null
    private var mSuccAdapter: CTaskListAdapter? = null

    /**
     * Starts at the saved value or at the "max_level" argument; OptionsDialog edits it and keeps
     * it between 1 and mOutlineLevelThresholdMax by disabling its buttons.
     */
    private var mOutlineLevelThreshold = 0
    private var mOutlineLevelThresholdMax = 0

    private var mOwnGroupOnly: Boolean = false

    /**
     * Null from the moment a recalculation is requested until the view model delivers the result;
     * taps on candidates are ignored and candidate rows render disabled during that time.
     */
    private var mTaskSource: ConnectionTaskSource? = null
    private var mTask: Task? = null

    private val viewModel: ScheduleViewModel by activityViewModels()
    private lateinit var mTasksList: ListView

    /**
     * Candidate tasks together with a TaskConnectivity that decides which connection kinds each
     * candidate permits; built by the view model and delivered through taskConnections.
     */
    class ConnectionTaskSource(
        private val tasks: ArrayList<Task>,
        private val conns: TaskConnectivity
    ) : TaskListAdapter.TaskSource {
        override fun size(): Int {
            return tasks.size
        }

        override fun getId(pos: Int): Long {
            return tasks[pos].id
        }

        override operator fun get(pos: Int): Task {
            return tasks[pos]
        }

        /**
         * Linear search; returns null for an unknown id, in which case onItemClick passes an empty
         * name to the dialog.
         */
        fun getById(id: Long): Task? {
            return tasks.firstOrNull { it.id == id }
        }

        /**
         * Becomes "can_es_pred", which enables the E-S option in AddEntryDialog while the
         * direction is not swapped.
         */
        fun isInAllowed(pos: Int): Boolean {
            val t = get(pos)
            return conns.isToStart(t) || conns.isNotConnected(t)
        }

        /**
         * Becomes "can_es_succ", which enables the E-S option once the direction is swapped.
         */
        fun isOutAllowed(pos: Int): Boolean {
            val t = get(pos)
            return conns.isToEnd(t) || conns.isNotConnected(t)
        }

        /**
         * Becomes "can_ee_ss", which controls whether the E-E and S-S options are visible at all.
         */
        fun isSSOrEEAllowed(pos: Int): Boolean {
            val t = get(pos)
            return conns.isIsland(t) || conns.isNotConnected(t)
        }

        /**
         * Connection lists show no resource assignments, so every id yields an empty list.
         */
        override fun getResAssignment(id: Long): List<Resource> {
            return Collections.emptyList()
        }

        /**
         * A candidate for which all three checks are false is drawn disabled by TTaskListAdapter,
         * and onItemClick ignores taps on it.
         */
        fun canConnect(pos: Int): Boolean {
            return isInAllowed(pos) || isOutAllowed(pos) || isSSOrEEAllowed(pos)
        }
    }

    /**
     * Writes straight into the parent's fields and only works when shown through a
     * ConnectionFragment's childFragmentManager; otherwise onViewCreated returns before any
     * listener is attached.
     */
    class OptionsDialog : BottomSheetDialogFragment() {
        private lateinit var mOutlineDec: View
        private lateinit var mOutlineInc: View
        private lateinit var mOutlineLevel: TextView

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.connections_options, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val parent = parentFragment as? ConnectionFragment ?: return

            mOutlineLevel = view.findViewById(R.id.outline_level)
            mOutlineDec = view.findViewById(R.id.outline_dec)
            // There is no lower bound here; the limit comes from update disabling this button once
            // the threshold reaches 1.
            mOutlineDec.setOnClickListener {
                --parent.mOutlineLevelThreshold
                update(parent)
            }
            mOutlineInc = view.findViewById(R.id.outline_inc)
            mOutlineInc.setOnClickListener {
                ++parent.mOutlineLevelThreshold
                update(parent)
            }

            val checkBox: CheckBox = view.findViewById(R.id.own_group)
            checkBox.isChecked = parent.mOwnGroupOnly
            // Changing the own-group filter only recomputes the candidates (recalcProject false).
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                parent.mOwnGroupOnly = isChecked
                parent.recalcTaskConnections(false)
            }

            // Runs each time the sheet's view is created, so opening the sheet also starts a
            // recalculation.
            update(parent)
        }

        override fun onResume() {
            super.onResume()
            // A width of 1 px or less leaves the default sheet layout in place; a larger value
            // caps the sheet at that width.
            val w = resources.getDimension(R.dimen.bottom_sheet_max_width_default)
            if (w > 1) {
                dialog?.window?.setLayout(w.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }

        /**
         * Refreshes the label and buttons, then recomputes candidates. Example: with max 5,
         * threshold 3 enables both buttons, threshold 1 disables decrement, and threshold 5
         * disables increment.
         */
        private fun update(parent: ConnectionFragment) {
            mOutlineLevel.text = parent.mOutlineLevelThreshold.toString()
            mOutlineDec.isEnabled = parent.mOutlineLevelThreshold > 1
            mOutlineInc.isEnabled = parent.mOutlineLevelThreshold < parent.mOutlineLevelThresholdMax
            parent.recalcTaskConnections(false)
        }
    }

    override fun getTitle(): String {
        return getString(R.string.connections)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the help and options items never
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.connections, container, false)
    }

    /**
     * Lists are disabled so that no tap acts on stale candidates before the taskConnections
     * observer turns them back on. If mTask is still null, no request is sent and the lists stay
     * disabled. recalcProject is true only when called from notifyConnectionsChanged.
     */
    private fun recalcTaskConnections(recalcProject: Boolean) {
        mTasksList.isEnabled = false
        mPredList.isEnabled = false
        mSuccList.isEnabled = false
        mTaskSource = null
        mTask?.let {
            viewModel.recalcConnectionTaskSource(
                it,
                recalcProject,
                mOutlineLevelThreshold,
                mOwnGroupOnly
            )
        }
    }

    /**
     * Called after addConn so that the whole project is recalculated, not only the candidate list.
     */
    private fun notifyConnectionsChanged() {
        recalcTaskConnections(true)
        updateTextViewVisibility()
    }

    /**
     * A missing adapter counts as zero entries, so its "no entries" label is shown; does nothing
     * when the view is gone.
     */
    private fun updateTextViewVisibility() {
        val view = view ?: return
        view.findViewById<View>(R.id.pred_no_entries).visibility =
            if ((mPredAdapter?.count ?: 0) > 0) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.succ_no_entries).visibility =
            if ((mSuccAdapter?.count ?: 0) > 0) View.GONE else View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        mIsProject = args.getBoolean("manual")

        mPredList = view.findViewById(R.id.pred_list)
        mSuccList = view.findViewById(R.id.succ_list)
        mTasksList = view.findViewById(R.id.tasklist)

        val tabs: TabLayout = view.findViewById(R.id.tab_pred_succ)
        val switcherPred: View = view.findViewById(R.id.pred_switcher)
        val switcherSucc: View = view.findViewById(R.id.succ_switcher)

        // Tab position 0 shows the predecessor panel and position 1 the successor panel.
        // Reselecting applies the choice again; unselecting needs no handling because the next
        // selection sets both panels.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            private fun selectTab(tab: TabLayout.Tab) {
                switcherPred.visibility = if (tab.position == 0) View.VISIBLE else View.GONE
                switcherSucc.visibility = if (tab.position == 1) View.VISIBLE else View.GONE
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                selectTab(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                selectTab(tab)
            }
        })

        // If the project has no task with this id, the observer returns without changing any state
        // or adapter.
        viewModel.projectLoaded.observe(viewLifecycleOwner) {
            val id = args.getLong("taskid")
            val t = it.project[id] ?: return@observe
            mTask = t

            // Each predecessor row is the fromTask of the incoming connection at that position,
            // and its id is that task's id. removeConn later resolves that id with
            // connectionFromTask.
            mPredAdapter = CTaskListAdapter(object : TaskListAdapter.TaskSource {
                override fun size(): Int {
                    return t.incomingConnection.size
                }

                override fun getId(pos: Int): Long {
                    return this[pos].id
                }

                override operator fun get(pos: Int): Task {
                    return t.incomingConnection[pos].fromTask
                }

                override fun getResAssignment(id: Long): List<Resource> {
                    return Collections.emptyList()
                }
            }, mIsProject)
            mPredList.adapter = mPredAdapter

            // Each successor row is the toTask of the outgoing connection at that position;
            // removeConn resolves its id with connectionToTask.
            mSuccAdapter = CTaskListAdapter(object : TaskListAdapter.TaskSource {
                override fun size(): Int {
                    return t.outgoingConnection.size
                }

                override fun getId(pos: Int): Long {
                    return this[pos].id
                }

                override operator fun get(pos: Int): Task {
                    return t.outgoingConnection[pos].toTask
                }

                override fun getResAssignment(id: Long): List<Resource> {
                    return Collections.emptyList()
                }
            }, mIsProject)
            mSuccList.adapter = mSuccAdapter

            mPredList.onItemClickListener = this
            mSuccList.onItemClickListener = this
            mTasksList.onItemClickListener = this
            mTasksList.emptyView = view.findViewById(R.id.empty)

            // The threshold comes from the saved state under KEY_OUTLINE_LEVEL_THRESHOLD,
            // otherwise from the maximum. Example: with max_level 4 and no saved state, it becomes
            // 4.
            mOutlineLevelThresholdMax = args.getInt("max_level")
            mOutlineLevelThreshold =
                savedInstanceState?.getInt(
                    KEY_OUTLINE_LEVEL_THRESHOLD,
                    mOutlineLevelThresholdMax
                ) ?: mOutlineLevelThresholdMax

            updateTextViewVisibility()
            // Called after both neighbour adapters exist, so the taskConnections observer can
            // notify them.
            recalcTaskConnections(false)
        }

        // Counterpart of recalcTaskConnections. The predecessor and successor adapters read the
        // task's connection lists live, so notifying them and the "no entries" labels is enough.
        viewModel.taskConnections.observe(viewLifecycleOwner) {
            mTaskSource = it
            mTasksList.isEnabled = true
            mPredList.isEnabled = true
            mSuccList.isEnabled = true
            // A new candidate adapter is built for each delivered source; its rows are enabled
            // according to canConnect.
            mTasksList.adapter = TTaskListAdapter(it!!, mIsProject)
            mPredAdapter?.notifyDataSetChanged()
            mSuccAdapter?.notifyDataSetChanged()
            updateTextViewVisibility()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in the projectLoaded observer when the view is recreated.
        outState.putInt(KEY_OUTLINE_LEVEL_THRESHOLD, mOutlineLevelThreshold)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.connection_options, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Does nothing unless the activity is a ThemedActivity.
            R.id.help_connections -> showHelpDialog(activity)
            // Shown through childFragmentManager so that OptionsDialog's parentFragment resolves
            // to this fragment; it reuses TAG_ADD as its tag.
            R.id.opts_connections -> OptionsDialog().show(childFragmentManager, TAG_ADD)
            else -> return false
        }
        return true
    }

    /**
     * For the neighbour lists, id is the neighbour task's id. For the candidate list, it becomes
     * id2 of the new connection and is also used to look up the candidate's name.
     */
    override fun onItemClick(view: AdapterView<*>, itemView: View, pos: Int, id: Long) {
        when (view.id) {
            R.id.pred_list -> {
                val t = mPredAdapter?.getItem(pos) as Task
                showRemoveEntryDialog(R.string.delete_pred, R.id.pred_list, id, t.name)
            }

            R.id.succ_list -> {
                val t = mSuccAdapter?.getItem(pos) as Task
                showRemoveEntryDialog(R.string.delete_succ, R.id.succ_list, id, t.name)
            }

            R.id.tasklist -> {
                val src = mTaskSource
                val task = mTask
                // Ignores taps while a recalculation is pending, before the task is loaded, or on
                // a candidate that permits no connection kind.
                if (src == null || task == null || !src.canConnect(pos)) return
                val args = Bundle()
                args.putLong("id1", task.id)
                args.putLong("id2", id)
                args.putBoolean("can_es_pred", src.isInAllowed(pos))
                args.putBoolean("can_es_succ", src.isOutAllowed(pos))
                args.putBoolean("can_ee_ss", src.isSSOrEEAllowed(pos))
                args.putString("taskname1", task.name)
                args.putString("taskname2", src.getById(id)?.name ?: "")
                val dlg = AddEntryDialog()
                dlg.arguments = args
                // withStarted suspends until the lifecycle is at least STARTED, so the dialog is
                // never shown on a stopped fragment; lifecycleScope cancels the wait if the
                // fragment is destroyed.
                lifecycleScope.launch {
                    lifecycle.withStarted {
                        dlg.show(childFragmentManager, TAG_ADD)
                    }
                }
            }

            else -> throw IllegalStateException()
        }
    }

    /**
     * "view_id" is passed on so that removeConn knows whether to search incoming or outgoing
     * connections.
     */
    private fun showRemoveEntryDialog(titleId: Int, listId: Int, id: Long, msg: String) {
        val args = Bundle()
        args.putInt("title", titleId)
        args.putInt("view_id", listId)
        args.putLong("id", id)
        args.putString("msg", msg)
        val dlg = RemoveEntryDialog()
        dlg.arguments = args
        lifecycleScope.launch {
            lifecycle.withStarted {
                dlg.show(childFragmentManager, TAG_DELETE)
            }
        }
    }

    /**
     * Task 1 is the fragment's task (id1) and task 2 is the tapped candidate (id2). The swap
     * button reverses the direction, and OK builds fromId and toId from the two ids.
     */
    class AddEntryDialog : DialogFragment() {
        private var canESPred: Boolean = false
        private var canESSucc: Boolean = false
        private lateinit var name1: String
        private lateinit var name2: String
        /**
         * False means the fragment's task is the "from" side. The value survives recreation
         * through onSaveInstanceState.
         */
        private var isSwapped: Boolean = false
        private lateinit var radioGroup: RadioGroup
        private lateinit var taskName1View: TextView
        private lateinit var taskName2View: TextView
        private lateinit var radioES: RadioButton


        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putBoolean("swapped", isSwapped)
            // Stored so the chosen radio survives recreation; when nothing is selected, RadioGroup
            // reports -1 and restoring -1 clears the selection.
            outState.putInt("type_id", radioGroup.checkedRadioButtonId)
        }

        private fun updateTaskNames() {
            taskName1View.text = if (isSwapped) name2 else name1
            taskName2View.text = if (isSwapped) name1 else name2
        }

        /**
         * The current direction selects which E-S permission applies. When E-S is not permitted,
         * the whole selection is cleared, even E-E or S-S. Example: with can_es_pred false and no
         * swap, nothing is checked, so OK adds nothing until the user picks another type.
         */
        private fun updateSwappedState() {
            val isOutAllowed: Boolean
            if (isSwapped) {
                isOutAllowed = canESSucc
                if (!isOutAllowed) {
                    radioGroup.clearCheck()
                }
            } else {
                isOutAllowed = canESPred
                if (!isOutAllowed) {
                    radioGroup.clearCheck()
                }
            }
            radioES.isEnabled = isOutAllowed
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Restores the direction before the views are set up, so updateSwappedState and
            // updateTaskNames reflect it.
            isSwapped = savedInstanceState?.getBoolean("swapped") ?: false
            val args = requireArguments()

            canESPred = args.getBoolean("can_es_pred")
            canESSucc = args.getBoolean("can_es_succ")

            val view = layoutInflater.inflate(R.layout.connections_add, null)
            this.taskName1View = view.findViewById(R.id.task1_name)
            this.taskName2View = view.findViewById(R.id.task2_name)
            val rg = view.findViewById<RadioGroup>(R.id.type_radio)
            rg.clearCheck()
            val canEEorSS = args.getBoolean("can_ee_ss")
            rg.findViewById<View>(R.id.type_ee).visibility =
                if (canEEorSS) View.VISIBLE else View.GONE
            rg.findViewById<View>(R.id.type_ss).visibility =
                if (canEEorSS) View.VISIBLE else View.GONE
            this.radioES = rg.findViewById(R.id.type_es)

            this.radioGroup = rg
            this.name1 = args.getString("taskname1") ?: ""
            this.name2 = args.getString("taskname2") ?: ""
            val d = AlertDialog.Builder(context)
                .setTitle(R.string.connect_to)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                    android.R.string.ok
                ) { _, _ ->
                    val id1 = args.getLong("id1")
                    val id2 = args.getLong("id2")
                    val fromId: Long
                    val toId: Long
                    // A swapped direction makes the candidate the source of the connection.
                    if (isSwapped) {
                        fromId = id2; toId = id1
                    } else {
                        fromId = id1; toId = id2
                    }
                    // connection types: 0 = start-to-start, 1 = end-to-end, 2 = end-to-start
                    val type: Int? = when (rg.checkedRadioButtonId) {
                        R.id.type_ee -> 1
                        R.id.type_es -> 2
                        R.id.type_ss -> 0
                        else -> null
                    }
                    // With no option checked, OK just closes the dialog without adding a
                    // connection.
                    if (type != null) {
                        (parentFragment as? ConnectionFragment)?.addConn(fromId, toId, type)
                    }
                }
                .create()
            // E-S is checked by default or the saved choice is restored; updateSwappedState runs
            // afterwards, so a default that is not permitted gets cleared.
            rg.check(savedInstanceState?.getInt("type_id", R.id.type_es) ?: R.id.type_es)
            updateSwappedState()
            updateTaskNames()
            // Each tap flips the direction and then reapplies both the E-S permission and the
            // order of the two task names.
            view.findViewById<View>(R.id.swap).setOnClickListener {
                isSwapped = !isSwapped
                updateSwappedState()
                updateTaskNames()
            }
            return d
        }
    }

    /**
     * An inner class so it can read mTask and label each neighbour row with its connection type.
     */
    inner class CTaskListAdapter(
        source: TaskListAdapter.TaskSource,
        isManual: Boolean
    ) : TaskListAdapter(
        source,
        isManual,
        false,
        false,
        R.layout.list_item_tasklist_small_connections,
        false
    ) {

        override fun getViewReduced(pos: Int, vi: View?, parent: ViewGroup): View? {
            val view = super.getViewReduced(pos, vi, parent)
            val that = this@ConnectionFragment
            val id = mSource.getId(pos)
            // Tries the connection from the neighbour first, then the connection to it, so the
            // same adapter works for both lists. The codes 0, 1 and 2 match those written by
            // AddEntryDialog; anything else shows an empty label.
            val type = that.mTask?.connectionFromTask(id)?.type
                ?: that.mTask?.connectionToTask(id)?.type
            val desc = when (type) {
                0 -> "S-S"
                2 -> "E-S"
                1 -> "E-E"
                else -> ""
            }
            view!!.findViewById<TextView>(R.id.type).text = desc
            return view
        }
    }

    inner class TTaskListAdapter(
        source: TaskListAdapter.TaskSource,
        isManual: Boolean
    ) : TaskListAdapter(
        source,
        isManual,
        false,
        false,
        false,
        true
    ) {

        /**
         * Candidate rows are drawn dimmed rather than hidden when no connection is possible.
         */
        override fun getViewReduced(position: Int, view: View?, parent: ViewGroup): View? {
            val v = super.getViewReduced(position, view, parent)!!
            // While mTaskSource is null during a recalculation, every row renders disabled.
            val enabled = mTaskSource?.canConnect(position) ?: false
            v.findViewById<View>(R.id.text1).isEnabled = enabled
            v.findViewById<View>(R.id.text2).isEnabled = enabled
            return v
        }
    }

    /**
     * Confirms removal of one neighbour; the row's list id and task id travel in its arguments to
     * removeConn.
     */
    class RemoveEntryDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            return AlertDialog.Builder(activity as Context)
                .setTitle(args.getInt("title"))
                .setMessage(args.getString("msg"))
                .setPositiveButton(R.string.delete_yes) { _, _ ->
                    val viewId = args.getInt("view_id")
                    val id = args.getLong("id")
                    (parentFragment as? ConnectionFragment)?.removeConn(viewId, id)
                }
                .setNegativeButton(R.string.delete_no, null)
                .create()
        }
    }

    /**
     * id1 is the source and id2 the target, already ordered by AddEntryDialog; the list and
     * project are then recalculated through notifyConnectionsChanged.
     */
    private fun addConn(id1: Long, id2: Long, type: Int) {
        viewModel.connectTasks(id1, id2, type, null)
        notifyConnectionsChanged()
    }

    /**
     * Returns without action when no project or task is loaded. The list id selects the connection
     * direction; an unknown list id or a missing connection changes nothing.
     */
    private fun removeConn(viewId: Int, id: Long) {
        if (viewModel.mProject == null) return
        val task = mTask ?: return
        when (viewId) {
            R.id.pred_list -> task.connectionFromTask(id)?.let { viewModel.deleteConnection(it.id) }
            R.id.succ_list -> task.connectionToTask(id)?.let { viewModel.deleteConnection(it.id) }
        }
    }

    companion object {
        /**
         * Bundle key for the outline threshold across instance-state saves.
         */
        const val KEY_OUTLINE_LEVEL_THRESHOLD = "conns_level_threshold"

        const val FRAGMENT_TAG = "de.ixsatro.ttf.connections"
        const val TAG_ADD = "de.ixsatro.ttf.conns.add"
        const val TAG_DELETE = "de.ixsatro.ttf.conns.delete"

        /**
         * Also does nothing when the activity is null, because the type check fails.
         */
        @JvmStatic
        fun showHelpDialog(activity: FragmentActivity?) {
            if (activity is ThemedActivity) {
                activity.showLegacyHelpDialog(R.string.help_connections)
            }
        }
    }
}
