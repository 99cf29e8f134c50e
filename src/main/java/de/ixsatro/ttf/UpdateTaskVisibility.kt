/*
 * Recomputes visible tasks, optionally only parent tasks, then re-posts the unchanged
 * costWorkCalculated value so its observers run again.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.Schedule

fun updateTaskVisibility(prj: Schedule, isOnlyParentTasks: Boolean, model: ScheduleViewModel) {
    prj.updateVisibleTasks(true, true, isOnlyParentTasks, -1, -1)
    model.costWorkCalculated.postValue(model.costWorkCalculated.value)
}
