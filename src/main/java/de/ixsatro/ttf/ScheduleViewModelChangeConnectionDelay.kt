/*
 * Sets one connection's delay, reruns the schedule calculations, then posts the delay and the
 * target task's start time to observers.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.Schedule

fun ScheduleViewModel.changeConnectionDelayTask(
    project: Schedule,
    connectionId: Long,
    delay: Int,
) {
    project.updateConnectionDelay(connectionId, delay)

    // update
    project.calc()
    project.calcPathInfos()
    project.calcTaskData()
    // Fetched after the recalculation, so the posted start time includes the new delay.
    val connection = project.getConnection(connectionId)
    connectionDelayChanged.postValue(
        ScheduleViewModel.ConnectionDelayData(
            project,
            connectionId,
            delay,
            connection.toTask.calculatedStartTime
        )
    )
}
