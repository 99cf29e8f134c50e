/*
 * Shows a bottom sheet that switches the task resource cost view to parent tasks only and
 * refreshes data when the sort changes. On creation it expands the sheet and binds a checkbox to
 * the flag held in TaskResCostFragment's companion, passing each real change on to the shared
 * ScheduleViewModel. sortChanged recalculates resource cost and work first, then reloads
 * resources.
 */
package de.ixsatro.ttf.gantt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.fragment.app.activityViewModels

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.dialogs.AbstractSortDialog
import de.ixsatro.ttf.res.SortResourcesFragment

class TaskResCostSortDialog : AbstractSortDialog(), SortResourcesFragment.ChangeListener {
    /**
     * Scoped to the hosting activity, so updates reach every screen of that activity sharing this
     * view model.
     */
    private val viewModel: ScheduleViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_sort_task_res_cost, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Expanding at once shows the whole layout without dragging.
        val dialog = getDialog() as? BottomSheetDialog
        if (dialog != null) {
            val behavior = dialog.behavior
            behavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
        run {
            val tb = view.findViewById<CheckBox>(R.id.only_parents_checkbox)
            tb.setOnCheckedChangeListener { _, isChecked ->
                if (TaskResCostFragment.Companion.isOnlyParentTasks() != isChecked) {
                    TaskResCostFragment.Companion.setOnlyParentTasks(isChecked)
                    viewModel.updateTaskVisibility(
                        TaskResCostFragment.Companion.isOnlyParentTasks()
                    )
                }
            }
            // Synced after the listener is attached; if this changes the box, the listener finds
            // the flag already equal and does nothing.
            tb.setChecked(TaskResCostFragment.Companion.isOnlyParentTasks())
        }
    }

    override fun getSortArguments(prj: Schedule): Bundle {
        // This dialog passes no sort arguments, so the bundle is empty.
        return Bundle()
    }

    override val fragmentTag: String
        get() {
            return "de.ixsatro.ttf.TaskResCostSortDialog"
        }

    override fun sortChanged() {
        viewModel.calcResCostWork()
        viewModel.loadResources()
    }
}
