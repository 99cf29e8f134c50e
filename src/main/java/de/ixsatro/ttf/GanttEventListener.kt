/*
 * Opens the activity's context menu for a Gantt event's view, and ignores events that carry no
 * view.
 */
package de.ixsatro.ttf

import android.view.View
import de.ixsatro.ttf.gantt.GanttView

class GanttEventListener(private val activity: ShowActiveScheduleActivity) :
    GanttView.BasicOnGanttEvent() {

    override fun onReturnId(id: Long, v: View?) {
        if (v != null) activity.openContextMenu(v)
    }
}
