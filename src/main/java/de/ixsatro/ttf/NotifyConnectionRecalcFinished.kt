/*
 * Passes a finished connection recalculation's connectivity, which may be null, and its
 * pre-connect flag on to the Gantt view values.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.TaskConnectivity
import de.ixsatro.ttf.gantt.GanttView

fun notifyConnectionRecalcFinished(
    values: GanttView.ViewValues,
    connectivity: TaskConnectivity?,
    isPreConnect: Boolean
) {
    values.onConnectionRecalcFinished(connectivity, isPreConnect)
}
