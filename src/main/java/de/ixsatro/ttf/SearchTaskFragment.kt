/*
 * Shows a bottom sheet for searching and sorting a schedule's tasks, and centers the Gantt chart
 * on the task the user taps. Each time the project loads, a fresh ZTTTaskSource and adapter are
 * built. Typing or a new sort mode asks the shared ScheduleViewModel for a new list and shows the
 * updating indicator. The result comes back through the sortedFilteredTaskSource observer, which
 * replaces the source's list, refreshes the adapter and hides the indicator.
 */
package de.ixsatro.ttf

import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.gantt.GanttView
import de.ixsatro.ttf.gantt.TaskListAdapter
import java.util.Collections

class SearchTaskFragment : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "search_task"
    }

    /**
     * Assigned in init once the project is loaded; the item click, text watcher and sort dialog
     * all go through it.
     */
    internal lateinit var mSource: ZTTTaskSource
    private lateinit var mList: ListView
    private lateinit var mAdapter: TaskListAdapter
    private lateinit var mUpdateIndicator: View

    private val viewModel: ScheduleViewModel by activityViewModels()

    /**
     * Every projectLoaded emission replaces both the source and the adapter. Building the source
     * at once requests an unfiltered list.
     */
    private fun init(schedule: Schedule) {
        mSource = ZTTTaskSource(schedule)
        mAdapter = TaskListAdapter(mSource, requireArguments().getBoolean("manual"),
                false, false, false, true)
        mList.adapter = mAdapter
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.search_task, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        mUpdateIndicator = view.findViewById(R.id.updating)
        mList = view.findViewById(R.id.list)
        // The empty listener makes the indicator clickable, so it swallows taps instead of letting
        // them reach the list below.
        mUpdateIndicator.setOnClickListener { }
        viewModel.projectLoaded.observe(this) { loaded ->
            init(loaded.project)
            mList.setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, id: Long ->
                viewModel.mProject?.also {
                    // Turns the tapped row into its task, then into that task's visible position
                    // in the loaded project.
                    val pos = it.getVisiblePos(mSource.get(position))
                    (activity as? ScheduleActivity)?.zoomToTask(id, pos, true)
                        ?: activity?.findViewById<GanttView>(R.id.schedule_active_gantt)?.zoomToTask(id, pos, true)
                }
                dismiss()
            }
            view.findViewById<EditText>(R.id.search).addTextChangedListener(object :
                    TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                               after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    mSource.updateList(s.toString())
                }
            })

            view.findViewById<View>(R.id.sort_search_frag).setOnClickListener {
                val sortOptions = arrayOf(R.string.manual_sort, R.string.name, R.string.start_time)
                // sort modes: 0 = manual, 1 = name, 3 = start time
                val mode = intArrayOf(0, 1, 3)
                AlertDialog.Builder(requireContext()).setTitle(R.string.sort)
                        .setPositiveButton(android.R.string.ok, null)
                        .setSingleChoiceItems(Array(sortOptions.size) { i -> getString(sortOptions[i]) },
                                0
                        ) { _, which ->
                            if (which in mode.indices) {
                                // Sorts the list already held locally at once, without asking the
                                // view model again.
                                mSource.setSortMode(mode[which])
                                mAdapter.notifyDataSetChanged()
                            }
                        }
                        .show()
            }
        }

        viewModel.sortedFilteredTaskSource.observe(this) {
            mSource.mList = it
            mAdapter.notifyDataSetChanged()
            mUpdateIndicator.visibility = View.INVISIBLE
            mList.requestLayout()
        }
    }

    override fun onResume() {
        super.onResume()
        val defaultWidth = resources.getDimension(R.dimen.bottom_sheet_max_width_default)
        // Applies the width only when the resource gives more than one pixel; otherwise the dialog
        // keeps its default layout.
        if (defaultWidth > 1f) {
            dialog?.window?.setLayout(defaultWidth.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Feeds the adapter from mList, which the fragment's observer replaces with each result from
     * the view model.
     */
    inner class ZTTTaskSource(private val mProject: Schedule) : TaskListAdapter.TaskSource {
        var mList: List<Task> = emptyList()
        private var mSortMode = 0

        init {
            updateList("")
        }

        fun updateList(searchString: String) {
            mUpdateIndicator.visibility = View.VISIBLE
            // Nothing is returned here; the list arrives later through the
            // sortedFilteredTaskSource observer.
            viewModel.getSortedAndFilteredTaskSource(searchString, mSortMode)
        }

        private fun sort(list: List<Task>) {
            // Mode 1 compares names with String.compareTo, which is case-sensitive. Mode 3
            // compares calculated start times. Mode 0 and any other value fall back to the task's
            // position in the schedule.
            val c: Comparator<Task> = when (mSortMode) {
                1 -> Comparator { task1, task2 -> task1.name.compareTo(task2.name) }
                3 -> Comparator { task1, task2 ->
                    task1.calculatedStartTime.compareTo(task2.calculatedStartTime)
                }
                else -> Comparator { task1, task2 ->
                    mProject.getTaskPosition(task1).compareTo(mProject.getTaskPosition(task2))
                }
            }
            // Sorts in place, so the object mList points to is reordered rather than replaced.
            Collections.sort(list, c)
        }

        fun setSortMode(mode: Int) {
            mSortMode = mode
            sort(mList)
        }

        override fun size(): Int {
            return mList.size
        }

        override fun getId(pos: Int): Long {
            return mList[pos].id
        }

        override fun get(pos: Int): Task {
            return mList[pos]
        }

        /**
         * Resource lookup goes to the schedule by task id, not to the filtered list.
         */
        override fun getResAssignment(id: Long): List<Resource>? {
            return mProject.getResAssignment(id)
        }
    }
}
