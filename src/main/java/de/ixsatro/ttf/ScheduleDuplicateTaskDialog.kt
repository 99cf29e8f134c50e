/*
 * Asks how many copies of a task to make and whether to connect them. When OK is pressed, it calls
 * duplicateTask on the hosting ScheduleActivity with those choices. The task id comes from the
 * fragment arguments under "taskid", which showWithArgs fills before showing.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import de.ixsatro.ttf.util.Utils

class ScheduleDuplicateTaskDialog : DialogFragment() {
    fun showWithArgs(fm: FragmentManager, taskId: Long) {
        val args = Bundle()
        args.putLong("taskid", taskId)
        arguments = args
        show(fm, this::class.java.canonicalName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // The OK handler later reads the count field and the connect checkbox from this inflated
        // view.
        val view = layoutInflater.inflate(R.layout.dialog_duplicate_task, null)
        builder.setView(view)
            .setTitle(R.string.duplicate)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val activity = activity as? ScheduleActivity
                // If the host is not a ScheduleActivity, or the id is missing and so reads as -1,
                // OK does nothing.
                activity?.run {
                    val args = arguments
                    val taskId = args?.getLong("taskid", -1L)
                    if (taskId != null && taskId != -1L) {
                        duplicateTask(
                            taskId,
                            Utils.editTextToInt(view.findViewById(R.id.duplicate_count), 1),
                            view.findViewById<CheckBox>(R.id.duplicate_connect).isChecked
                        )
                    }
                }
            }
        return builder.create()
    }
}
