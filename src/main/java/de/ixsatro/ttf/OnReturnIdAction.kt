/*
 * Opens the task edit bar for a task id. It does so only when the task is in the project, the
 * activity has a task_edit_bar frame, and its project fragment is a GanttFragment with a Gantt
 * view. The task is marked, and a TaskEditBarFragment gets the id and the task's Gantt color as
 * arguments. The first bar is added and makes the activity the Gantt list listener; later bars
 * replace it.
 */
package de.ixsatro.ttf

import android.os.Bundle
import android.view.View

import de.ixsatro.ttf.gantt.GanttFragment
import de.ixsatro.ttf.gantt.fragments.TaskEditBarFragment

private class OnReturnIdAction(private val activity: ScheduleActivity, private val taskId: Long) : Function0<Unit> {
    override fun invoke() {
        val task = activity.viewModel.mProject?.get(taskId)
        if (task != null) {
            val frame = activity.findViewById<View>(R.id.task_edit_bar)
            val prjFragment = activity.prjFragment
            if (frame != null && prjFragment is GanttFragment) {
                val gf = prjFragment
                val gantt = gf.gantt ?: return
                gf.markTask(taskId)
                val fm = activity.supportFragmentManager
                val args = Bundle(2)
                args.putLong("taskid", taskId)
                args.putInt("color", gantt.getTaskColor(taskId))
                val old = fm.findFragmentById(R.id.task_edit_bar) as? TaskEditBarFragment
                val fragment = TaskEditBarFragment()
                fragment.arguments = args
                if (old == null) {
                    fm.beginTransaction()
                        .add(R.id.task_edit_bar, fragment)
                        .commitNow()
                    gantt.listView.setGanttListViewListener(activity)
                } else
                    // only replace the bar if it may be removed, and block further replacing
                    if (old.CAN_BE_REMOVED.getAndSet(false))
                        fm.beginTransaction().replace(R.id.task_edit_bar, fragment).commitNow()
            }
        }
    }
}
