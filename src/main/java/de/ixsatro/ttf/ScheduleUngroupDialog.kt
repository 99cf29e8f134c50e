/*
 * Asks the user to confirm ungrouping a task. showWithArgs stores the task id in the arguments,
 * and the OK button passes it to ungroup on the activity-scoped ScheduleViewModel, while Cancel
 * only dismisses.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels

class ScheduleUngroupDialog : DialogFragment() {
    /**
     * Scoped to the hosting activity, so ungroup acts on the same view model instance the activity
     * uses.
     */
    private val viewModel: ScheduleViewModel by activityViewModels()

    fun showWithArgs(fm: FragmentManager, taskId: Long) {
        val bundle = Bundle()
        bundle.putLong("taskid", taskId)
        arguments = bundle
        show(fm, this.javaClass.canonicalName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        val activity = activity ?: throw IllegalStateException()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.ungroup_really)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val bundle = arguments
                if (bundle != null) {
                    // -1 marks a missing id, and in that case OK does nothing.
                    val taskId = bundle.getLong("taskid", -1L)
                    if (taskId != -1L) {
                        viewModel.ungroup(taskId)
                    }
                }
            }
        return builder.create()
    }
}
