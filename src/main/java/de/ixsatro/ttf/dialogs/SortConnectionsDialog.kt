/*
 * Builds an alert dialog for choosing how a schedule's connections are sorted and which task
 * filters them, and reports the choice to the host activity when OK is pressed. getSortArguments
 * packs the schedule's current settings into a Bundle, which the dialog reads at creation.
 * onSaveInstanceState writes the same keys from the live widgets, and after recreation that saved
 * state is read instead. Sort types are stored as values of Schedule.SORT_FOR_CONNECTIONS but
 * shown as spinner positions, and each read or write converts between the two. The filter task id
 * and its label change together through setFilterTaskId.
 */
package de.ixsatro.ttf.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.Button
import android.widget.Spinner
import android.widget.ToggleButton
import de.ixsatro.ttf.R
import de.ixsatro.ttf.SearchTaskFragment
import de.ixsatro.ttf.core.Schedule

class SortConnectionsDialog : AbstractSortDialog(),
    OnClickListener {
    /**
     * A host activity implements this to receive the result. The arguments are the
     * predecessor-first flag, then each side's sort value and ascending flag, then the filter task
     * id.
     */
    interface ConnectionSortable {
        @Suppress("unused")
        fun setConnectionSort(
            predFirst: Boolean,
            predSort: Int,
            predAscending: Boolean,
            succSort: Int,
            succAscending: Boolean,
            filterTaskId: Long
        )
    }

    private lateinit var mPrimaryTB: ToggleButton
    private lateinit var mPredecessorTB: ToggleButton
    private lateinit var mPredecessorSP: Spinner
    private lateinit var mSuccessorTB: ToggleButton
    private lateinit var mSuccessorSP: Spinner
    private lateinit var mFilterButt: Button
    /**
     * -1 when no filter task is set, as after clearing. It always changes together with the button
     * label.
     */
    private var mFilterTaskId: Long = -1
    override val fragmentTag: String
        get() = TAG


    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        @SuppressLint("InflateParams") val v =
            LayoutInflater.from(
                context
            ).inflate(
                R.layout.dialog_sort_connections,
                null
            )
        mPrimaryTB = v.findViewById<View>(R.id.primary_toggle) as ToggleButton
        mPredecessorTB = v.findViewById<View>(R.id.predecessor_toggle) as ToggleButton
        mSuccessorTB = v.findViewById<View>(R.id.successor_toggle) as ToggleButton
        mPredecessorSP = v.findViewById<View>(R.id.predecessor_sort_type) as Spinner
        mSuccessorSP = v.findViewById<View>(R.id.successor_sort_type) as Spinner
        // Saved state takes priority over arguments. Both use the same keys, so a recreated dialog
        // keeps the user's unconfirmed edits instead of reverting to the schedule's settings.
        var args: Bundle? = savedInstanceState
        if(args == null) args = requireArguments()
        mPrimaryTB.isChecked = args.getBoolean(PRIMARY)
        mPredecessorTB.isChecked = args.getBoolean(
            PREDECESSOR_ASC
        )
        mSuccessorTB.isChecked = args.getBoolean(
            SUCCESSOR_ASC
        )
        // A stored value not found in SORT_FOR_CONNECTIONS gives indexOf -1, which coerceIn lifts
        // to 0, the first entry. Each spinner needs at least one item, or coerceIn gets the empty
        // range 0..-1 and throws.
        val predIndex = Schedule.SORT_FOR_CONNECTIONS
            .indexOf(args.getInt(PREDECESSOR)).coerceIn(0, mPredecessorSP.count - 1)
        val succIndex = Schedule.SORT_FOR_CONNECTIONS
            .indexOf(args.getInt(SUCCESSOR)).coerceIn(0, mSuccessorSP.count - 1)
        mPredecessorSP.setSelection(predIndex)
        mSuccessorSP.setSelection(succIndex)
        mFilterButt = v.findViewById(R.id.select_filter_task)
        // Label and id arrive as a pair from getSortArguments or saved state. A missing id
        // defaults to -1.
        mFilterButt.text = args.getString("name")
        mFilterTaskId = args.getLong("taskid", -1)
        mFilterButt.setOnClickListener(this)
        v.findViewById<View>(R.id.clear_filter)
            .setOnClickListener(this)
        // Cancel has no listener, so dismissing drops every edit. Only OK reports the widget
        // values.
        val dlg = AlertDialog.Builder(context)
            .setTitle(R.string.sort_and_filter)
            .setView(v)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok
            ) { _, _ ->
                val p1 = mPrimaryTB.isChecked
                val p2 = mPredecessorTB.isChecked
                val p3 = mSuccessorTB.isChecked
                val i1 = mPredecessorSP.selectedItemPosition
                val i2 = mSuccessorSP.selectedItemPosition
                // Positions are mapped back to sort values by index, which relies on the spinner
                // entries lining up one-to-one with SORT_FOR_CONNECTIONS.
                val s1 =
                    Schedule.SORT_FOR_CONNECTIONS[i1]
                val s2 =
                    Schedule.SORT_FOR_CONNECTIONS[i2]
                val act = activity
                // If the host activity does not implement ConnectionSortable, nothing is reported
                // and the choice is lost.
                if(act is ConnectionSortable) {
                    (act as ConnectionSortable).setConnectionSort(
                        p1, s1, p2, s2, p3, mFilterTaskId
                    )
                }
            }
            .create()
        return dlg
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The manual flag is copied unchanged from the arguments. No widget here edits it.
        outState.putBoolean(
            "manual",
            requireArguments().getBoolean("manual")
        )
        outState.putLong("taskid", mFilterTaskId)
        outState.putString("name", mFilterButt.text.toString())
        outState.putBoolean(PRIMARY, mPrimaryTB.isChecked)
        outState.putBoolean(
            PREDECESSOR_ASC,
            mPredecessorTB.isChecked
        )
        outState.putBoolean(
            SUCCESSOR_ASC,
            mSuccessorTB.isChecked
        )
        // Converting positions back to sort values keeps saved state in the same form as
        // getSortArguments, so the reading code in onCreateDialog serves both.
        val i1 = mPredecessorSP.selectedItemPosition
        val i2 = mSuccessorSP.selectedItemPosition
        val s1 =
            Schedule.SORT_FOR_CONNECTIONS[i1]
        val s2 =
            Schedule.SORT_FOR_CONNECTIONS[i2]
        outState.putInt(PREDECESSOR, s1)
        outState.putInt(SUCCESSOR, s2)
    }

    /**
     * The filter label is looked up from the schedule's connection filter id. If no task matches
     * that id, the label is an empty string.
     */
    override fun getSortArguments(prj: Schedule): Bundle {

        val taskId = prj.connectionFilter
        val name = prj[taskId]?.name ?: ""
        // The capacity of 8 matches the eight entries put below.
        return Bundle(8).apply {
            putBoolean("manual", prj.isManual)
            putLong("taskid", taskId)
            putString("name", name)
            putBoolean(
                PRIMARY,
                prj.isConnectionSortPredecessorFirst
            )
            putBoolean(
                PREDECESSOR_ASC,
                prj.isPredecessorSortAscending
            )
            putBoolean(
                SUCCESSOR_ASC,
                prj.isSuccessorSortAscending
            )
            putInt(
                PREDECESSOR,
                prj.predecessorSort
            )
            putInt(
                SUCCESSOR,
                prj.successorSort
            )
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            // Opens the task search with the same manual flag this dialog was given.
            R.id.select_filter_task -> {
                val frag =
                    SearchTaskFragment()
                frag.arguments = Bundle().apply {
                    putBoolean(
                        "manual",
                        requireArguments().getBoolean("manual")
                    )
                }
                frag.show(
                    parentFragmentManager,
                    "search_task"
                )
            }
            // Clearing resets the id to -1 and empties the button label.
            R.id.clear_filter ->
                setFilterTaskId(-1, "")
        }
    }

    /**
     * Changes only the pending choice. The host hears of it only when OK is pressed.
     */
    fun setFilterTaskId(taskId: Long, taskName: String?) {
        mFilterButt.text = taskName
        mFilterTaskId = taskId
    }

    companion object {
        /**
         * TAG is also returned as fragmentTag. The other constants are Bundle keys shared by the
         * arguments and the saved state.
         */
        const val TAG = "de.ixsatro.ttf.sort.conns"
        const val PRIMARY = "sort_conns_primary"
        const val PREDECESSOR = "sort_conns_predecessor"
        const val PREDECESSOR_ASC = "sort_conns_predecessor_asc"
        const val SUCCESSOR = "sort_conns_successor"
        const val SUCCESSOR_ASC = "sort_conns_successor_asc"
    }
}
