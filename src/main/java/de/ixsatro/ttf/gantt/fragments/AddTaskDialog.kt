/*
 * Shows a menu of ways to add a task relative to the task in the "taskid" argument, and forwards
 * each choice to a method on the hosting ScheduleActivity. The arguments "taskid", "parent_id" and
 * KEY_CAN_INSERT_TASK decide which buttons are enabled. The two "with options" buttons first open
 * ConnectionTypeDialog. That dialog reuses this dialog's argument Bundle, adds the
 * successor/predecessor direction, and maps a spinner choice to a connection type before calling
 * the activity.
 */
package de.ixsatro.ttf.gantt.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Spinner

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity

class AddTaskDialog : DialogFragment(), View.OnClickListener {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = requireArguments()
        // getLong returns 0 for a missing key, so both ids are expected in the arguments.
        val taskId = b.getLong("taskid")
        val parentId = b.getLong("parent_id")

        val view = layoutInflater.inflate(R.layout.dialog_add_task, null)

        view.findViewById<View>(R.id.add_successor).setOnClickListener(this)
        view.findViewById<View>(R.id.add_successor_with_options).setOnClickListener(this)
        view.findViewById<View>(R.id.add_predecessor).setOnClickListener(this)
        view.findViewById<View>(R.id.add_predecessor_with_options).setOnClickListener(this)
        val incSuc = view.findViewById<View>(R.id.include_successor)
        // Inserting a successor is offered only when the caller passes KEY_CAN_INSERT_TASK as
        // true; it is false when absent.
        if(b.getBoolean(KEY_CAN_INSERT_TASK, false))
            incSuc.setOnClickListener(this)
        else
            incSuc.isEnabled = false
        val splitTask = view.findViewById<View>(R.id.split_task)
        val addAsChild = view.findViewById<View>(R.id.add_as_child)
        // A task whose id equals its parent id cannot be split or given a child.
        if(taskId != parentId) {
            splitTask.setOnClickListener(this)
            addAsChild.setOnClickListener(this)
        } else {
            splitTask.isEnabled = false
            addAsChild.isEnabled = false
        }
        val addToGroup = view.findViewById<View>(R.id.add_to_group)
        // The group button is disabled only when the task is not its own parent and has no parent.
        // For example, taskId 5 with parentId -1 is disabled, while taskId 5 with parentId 5 is
        // enabled.
        if(taskId != parentId && parentId == -1L) {
            addToGroup.isEnabled = false
        }
        else {
            addToGroup.setOnClickListener(this)
        }

        view.findViewById<View>(R.id.help).setOnClickListener(this)

        return AlertDialog.Builder(context).setView(view).setNegativeButton(android.R.string.cancel, null).create()
    }

    override fun onClick(v: View) {
        // Clicks do nothing unless the host activity is a ScheduleActivity.
        val activity = activity as? ScheduleActivity ?: return
        val taskId = requireArguments().getLong("taskid")
        when(v.id) {
            R.id.add_as_child -> {
                activity.addTaskAsChild(taskId)
                dismiss()
            }
            R.id.add_predecessor -> {
                activity.addSuccessorOrPredecessor(taskId, connectAsSuccessor = false)
                dismiss()
            }
            // Waits until this fragment is at least STARTED, then shows the follow-up dialog
            // through the parent fragment manager, so it stays up after this dialog is dismissed.
            R.id.add_predecessor_with_options -> lifecycleScope.launchWhenStarted {
                ConnectionTypeDialog().showWith(parentFragmentManager, false, requireArguments())
                dismiss()
            }
            R.id.add_successor -> {
                activity.addSuccessorOrPredecessor(taskId)
                dismiss()
            }
            R.id.add_successor_with_options -> lifecycleScope.launchWhenStarted {
                ConnectionTypeDialog().showWith(parentFragmentManager, true, requireArguments())
                dismiss()
            }
            R.id.include_successor -> {
                activity.insertSuccessor(taskId)
                dismiss()
            }
            R.id.split_task -> {
                activity.splitTask(taskId)
                dismiss()
            }
            R.id.add_to_group -> {
                activity.addTaskInGroup(taskId)
                dismiss()
            }
            // The help dialog leaves this menu open.
            R.id.help -> AlertDialog.Builder(activity)
                .setTitle(R.string.help)
                .setMessage(R.string.help_add_task_dialog)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    class ConnectionTypeDialog : DialogFragment() {
        /**
         * Puts the direction into the given Bundle itself, which here is AddTaskDialog's own
         * arguments object. The arguments must be set before show(), as done here.
         */
        fun showWith(fm: FragmentManager, connectAsSuccessor : Boolean, passThroughArgs: Bundle) {
            passThroughArgs.putBoolean("connect_as_successor", connectAsSuccessor)
            arguments = passThroughArgs
            show(fm, TAG)
        }
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val spinner = layoutInflater.inflate(R.layout.connection_type_spinner, null) as Spinner
            return AlertDialog.Builder(context)
                .setTitle(R.string.connection_type)
                .setView(spinner)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val activity = activity as? ScheduleActivity ?: return@setPositiveButton

                    // Spinner position -> connection type
                    val mapping = intArrayOf(2, 0, 1)
                    // Any position outside 0..2, such as a spinner with no selection, falls back
                    // to position 0. That gives connection type 2, while position 1 gives 0 and
                    // position 2 gives 1.
                    val connectionType = spinner.selectedItemPosition.takeIf {
                        it in mapping.indices
                    } ?: 0
                    val mapId = mapping[connectionType]

                    val refId = requireArguments().getLong("taskid")
                    // Connects as a successor if the direction key is missing.
                    val conAsSuccessor = requireArguments().getBoolean("connect_as_successor", true)

                    activity.addSuccessorOrPredecessor(refId, mapId, conAsSuccessor)

                }
                .create()
        }

        companion object {
            /**
             * Fragment tag under which showWith adds this dialog.
             */
            const val TAG = "de.ixsatro.ttf.add_task_dialog"
        }
    }

    companion object {
        /**
         * Argument flag read in onCreateDialog to enable the include-successor button.
         */
        const val KEY_CAN_INSERT_TASK = "can_insert_task"
    }
}
