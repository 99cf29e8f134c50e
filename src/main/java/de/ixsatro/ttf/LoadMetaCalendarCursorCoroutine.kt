/*
 * Hands the held metaCalendars cursor to closeLDCursor, then stores the new cursor.
 */
package de.ixsatro.ttf

import android.database.Cursor

internal fun ScheduleViewModel.loadMetaCalendarCursorCoroutine(newCursor: Cursor) {
    closeLDCursor(metaCalendars)
    metaCalendars.value = newCursor
}
