/*
 * Clears the filter, stores the new connection delay, recalculates schedule and task data, marks
 * it modified, then refreshes the visible tasks.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.Schedule

internal fun ScheduleViewModel.finishConnectionDelayChangeCoroutine(mProject: Schedule,
                                                                    connectionId: Long, duration_days: Int) {
    mProject.setFilter(null)
    mProject.updateConnectionDelay(connectionId, duration_days)
    mProject.calc()
    mProject.calcTaskData()
    mProject.setModifiedNow()
    updateVisibleTasks(mProject)
}
