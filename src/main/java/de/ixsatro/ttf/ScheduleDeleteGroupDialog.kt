/*
 * Asks the user to confirm deleting a task group. On OK, it passes the task id stored under
 * "taskid" in the fragment arguments to deleteGroup on the activity-scoped view model.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels

class ScheduleDeleteGroupDialog : DialogFragment() {
    private val viewModel: ScheduleViewModel by activityViewModels()
    fun showWithArgs(fm: FragmentManager, taskId: Long) {
        val args = Bundle()
        args.putLong("taskid", taskId)
        arguments = args
        show(fm, this::class.java.canonicalName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity ?: throw IllegalStateException()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.delete_group)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val args = arguments
                // -1 is the default for a missing key, so it counts as no id and nothing is
                // deleted; cancel only closes the dialog.
                val taskId = args?.getLong("taskid", -1L)?.takeIf { it != -1L }
                if (taskId != null) {
                    viewModel.deleteGroup(taskId)
                }
            }
        return builder.create()
    }
}
