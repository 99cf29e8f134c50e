/*
 * Reads the project's calendar rows and posts all of them except the one whose _id equals
 * calendarId to calendarDataWithoutId.
 */
package de.ixsatro.ttf

internal fun ScheduleViewModel.loadCalendarCursorExcludeIdCoroutine( projectId: Long, calendarId: Long) {
    val cDW = ArrayList<ScheduleViewModel.CalendarData>()
    DB.get().getCalendarsWORes(projectId, true).use { cali ->
        if (cali.moveToFirst()) {
            val col_id = cali.getColumnIndex("_id")
            val col_name = cali.getColumnIndex("name")
            val col_used = cali.getColumnIndex("used_by_tasks")
            do {
                val id = cali.getLong(col_id)
                // If calendarId matches no row, every row is posted, and an empty cursor posts an
                // empty list.
                if (id != calendarId) {
                    cDW.add(
                        ScheduleViewModel.CalendarData(id,
                            cali.getString(col_name), cali.getInt(col_used)))
                }
            } while (cali.moveToNext())
        }
    }
    calendarDataWithoutId.postValue(cDW)
}
