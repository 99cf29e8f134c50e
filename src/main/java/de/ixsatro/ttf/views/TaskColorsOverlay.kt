/*
 * Colors tasks, or clears their color, in the Gantt chart and the database when the overlay
 * reports a new task event. Three settings in shared preferences drive this: fill versus clear,
 * single task versus its whole group, and the fill color. onCreateView binds two toggle buttons
 * and a color picker button to those same preference keys, so the event handler always reads what
 * the controls last wrote. Each change goes to the Gantt view when one is available and to the
 * database in every case, and the activity is then told the schedule changed.
 */
package de.ixsatro.ttf.views

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ToggleButton
import de.devmil.common.ui.color.ColorSelectorDialog
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.R
import de.ixsatro.ttf.gantt.GanttFragment
import de.ixsatro.ttf.gantt.GanttView

class TaskColorsOverlay : AbstractOverlay() {

    override fun setTaskIdEvent(id: Long, newEvent: Boolean) {
        super.setTaskIdEvent(id, newEvent)
        if (newEvent) {
            // Null when the project fragment is not a GanttFragment; the database updates below
            // still run.
            val gv: GanttView? = (mActivity?.prjFragment as? GanttFragment)?.gantt
            val taskNotGroup = mPrefs.getBoolean("color_mode_task", true)
            val color = mPrefs.getInt("color_mode_color", -0xffff01)
            // Filling needs the loaded project for its id, so with no project nothing is colored,
            // yet the activity is still notified below.
            if (mPrefs.getBoolean("color_mode_fill", true)) {
                val mProject = viewModel.mProject
                if (mProject != null) {
                    if (taskNotGroup) {
                        gv?.changeTaskColor(id, color)
                        DB.get().changeTaskColor(mProject.id, id, color)
                    } else {
                        // A parent task forms its own group and a child uses its parent; a
                        // parentTaskId of -1 means the task has no parent, so it is treated as its
                        // own group.
                        var groupId = if (mProject[id].isParentTask) id else mProject[id].parentTaskId
                        if (groupId == -1L) {
                            groupId = id
                        }
                        val ids = mProject.getTaskIdsInGroup(groupId)
                        for (tid in ids) {
                            gv?.changeTaskColor(tid, color)
                            DB.get().changeTaskColor(mProject.id, tid, color)
                        }
                    }
                }
            } else {
                if (taskNotGroup) {
                    gv?.removeTaskColor(id)
                    // Clearing a single task needs no project, unlike every other branch.
                    DB.get().removeTaskColor(id)
                } else {
                    val mProject = viewModel.mProject
                    if (mProject != null) {
                        var groupId = if (mProject[id].isParentTask) id else mProject[id].parentTaskId
                        if (groupId == -1L) {
                            groupId = id
                        }
                        val ids = mProject.getTaskIdsInGroup(groupId)
                        for (tid in ids) {
                            gv?.removeTaskColor(tid)
                            DB.get().removeTaskColor(tid)
                        }
                    }
                }
            }
            mActivity?.scheduleChanged(false, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.task_colors_overlay, container, false)
        val actionTypeTGB = view.findViewById<ToggleButton>(R.id.color_or_clear)
        val colorOrGroupTGB = view.findViewById<ToggleButton>(R.id.color_group_or_task)
        val selectedColorIB = view.findViewById<ImageButton>(R.id.color_selection)
        // The button shows the stored color, or the built-in default when none was saved.
        selectedColorIB.setImageDrawable(ColorDrawable(mPrefs.getInt("color_mode_color", -0xffff01)))
        actionTypeTGB.isChecked = mPrefs.getBoolean("color_mode_fill", true)
        // Unchecked means clear mode, where the color choice is hidden because it is not used.
        actionTypeTGB.setOnCheckedChangeListener { _, b: Boolean ->
            mPrefs.edit().putBoolean("color_mode_fill", b).apply()
            selectedColorIB.visibility = if (b) View.VISIBLE else View.INVISIBLE
        }
        colorOrGroupTGB.isChecked = mPrefs.getBoolean("color_mode_task", true)
        colorOrGroupTGB.setOnCheckedChangeListener { _, b: Boolean -> mPrefs.edit().putBoolean("color_mode_task", b).apply() }
        selectedColorIB.setOnClickListener {
            // The picker opens on the stored color and writes the new one straight to preferences,
            // so the next task event uses it.
            ColorSelectorDialog(mActivity, { newColor: Int ->
                mPrefs.edit().putInt("color_mode_color", newColor).apply()
                selectedColorIB.setImageDrawable(ColorDrawable(newColor))
            }, mPrefs.getInt("color_mode_color", -0xffff01)).show()
        }
        view.findViewById<View>(R.id.help).setOnClickListener { mActivity?.showContextHelp(5) }
        return view
    }

}
