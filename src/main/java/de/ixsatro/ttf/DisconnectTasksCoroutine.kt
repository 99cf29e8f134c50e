/*
 * Passes a connection change on to the given Gantt view values.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.gantt.GanttView

internal fun disconnectTasksCoroutine(vv: GanttView.ViewValues) {
    vv.onConnectionChange()
}
