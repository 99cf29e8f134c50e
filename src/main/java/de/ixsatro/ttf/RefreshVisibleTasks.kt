/*
 * Recomputes visible tasks, path infos and task data in that order, then posts a Gantt update.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.Schedule

fun refreshVisibleTasks(prj: Schedule, model: ScheduleViewModel) {
    prj.updateVisibleTasks()
    prj.calcPathInfos()
    prj.calcTaskData()
    model.notifyGanttUpdate.postValue(true)
}
