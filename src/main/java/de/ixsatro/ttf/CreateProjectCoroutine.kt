/*
 * Inserts a blank schedule, records a start entry when it is a project, then loads the new
 * schedule by its returned id.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.util.Utils

internal fun ScheduleViewModel.createProjectCoroutine(isProject: Boolean) {
    // entry of new schedule -> create and load.
    val time = if (isProject) Utils.defaultManualStarttime() else 0L
    val pId = DB.get().addSchedule("", "", time, isProject, "", null, null)
    if (isProject)
        DB.get().addStartedForManualSchedule(pId)
    loadOrCreateProject(pId, true)
}
