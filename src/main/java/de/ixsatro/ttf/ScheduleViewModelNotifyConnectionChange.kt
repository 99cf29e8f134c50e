/*
 * Passes a connection change on to the given view values, and does nothing when they are null.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.gantt.GanttView

fun ScheduleViewModel.notifyConnectionChange(vv: GanttView.ViewValues?) {
    vv?.onConnectionChange()
}
