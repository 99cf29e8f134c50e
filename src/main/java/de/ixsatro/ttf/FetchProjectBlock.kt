package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reads the entry at [position] from the project or template
 * cursor of [model] and hands it to [callback] on the main
 * dispatcher.
 *
 * Nothing is delivered if the cursor is missing or closed, the
 * position can't be reached, or the scope is no longer active.
 */
suspend fun CoroutineScope.fetchProject(
    isProject: Boolean,
    model: MainViewModel,
    position: Int,
    callback: MainViewModel.PrjEntryCallback
) {
    // A closed cursor is treated like a missing one, so nothing is read from it.
    val cursor = (if (isProject) model.projectCursor else model.templateCursor)
        ?.takeUnless { it.isClosed } ?: return
    // Positions outside the cursor's rows, such as 5 in a five-row cursor, deliver nothing.
    if (!cursor.moveToPosition(position)) return

    // Checked after positioning and before reading, so a cancelled scope skips the column reads.
    if (!isActive) return

    // Column indices are looked up on every call and cached on the model. getColumnIndex returns
    // -1 when a column is absent.
    model.prjIdIdx = cursor.getColumnIndex("_id")
    model.prjNameIdx = cursor.getColumnIndex("name")
    model.prjFilenameIdx = cursor.getColumnIndex("filename")
    model.prjTasksIdx = cursor.getColumnIndex("tasks")
    model.prjConnsIdx = cursor.getColumnIndex("conns")
    model.prjDurationIdx = cursor.getColumnIndex("duration")
    model.prjTimeIdx = cursor.getColumnIndex("starttime")
    model.prjLastChangedIdx = cursor.getColumnIndex("last_changed")
    model.prjProgressIdx = cursor.getColumnIndex("progress")
    model.prjCompletedIdx = cursor.getColumnIndex("completed")
    model.prjGcalStatusIdx = cursor.getColumnIndex("gcalendar_status")
    model.prjCalendarEntryIdx = cursor.getColumnIndex("calendar_entries")

    // `prjCalendarEntryIdx` is `-1` if the column is not in the
    // cursor; then `0` = no calendar entry. `getString` can return
    // null, which becomes an empty string.
    val entry = MainViewModel.PrjEntry(
        cursor.getLong(model.prjIdIdx),
        cursor.getString(model.prjNameIdx) ?: "",
        cursor.getString(model.prjFilenameIdx) ?: "",
        cursor.getInt(model.prjTasksIdx),
        cursor.getInt(model.prjConnsIdx),
        cursor.getInt(model.prjDurationIdx),
        cursor.getLong(model.prjTimeIdx),
        cursor.getLong(model.prjLastChangedIdx),
        cursor.getInt(model.prjProgressIdx),
        1 == cursor.getInt(model.prjCompletedIdx),
        cursor.getInt(model.prjGcalStatusIdx),
        if (model.prjCalendarEntryIdx >= 0) cursor.getInt(model.prjCalendarEntryIdx) else 0
    )
    // UI callback on the main thread.
    launch(Dispatchers.Main) {
        // entry is fully built before switching, so the callback never touches the cursor.
        callback.setData(entry)
    }
}
