/*
 * Reads the project's calendar rows into a list, then publishes that list on the main dispatcher
 * together with an optional calendar id to select.
 */
package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ScheduleViewModel.loadCalendarDataCoroutine(scope: CoroutineScope, projectId: Long, selectCalendarId: Long?) {
    val cD = ArrayList<ScheduleViewModel.CalendarData>()
    DB.get().getCalendarsWORes(projectId, true).use { cali ->
        if (cali.moveToFirst()) {
            val col_id = cali.getColumnIndex("_id")
            val col_name = cali.getColumnIndex("name")
            val col_used = cali.getColumnIndex("used_by_tasks")
            do {
                cD.add(ScheduleViewModel.CalendarData(cali.getLong(col_id), cali.getString(col_name), cali.getInt(col_used)))
            } while (cali.moveToNext())
        }
    }
    // The cursor has already been closed by use by this point, and the list is assigned before the
    // selection id.
    scope.launch(Dispatchers.Main) {
        calendarData.value = cD
        // A null selectCalendarId leaves newCalendarId unchanged.
        selectCalendarId?.let {
            newCalendarId.value = it
        }
    }
}
