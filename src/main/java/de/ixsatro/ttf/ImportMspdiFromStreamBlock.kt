package de.ixsatro.ttf

import android.util.Xml
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.formats.MSPDISupport
import java.io.File
import java.io.FileInputStream

/**
 * Imports the MSPDI [file] into a schedule, deletes the file,
 * posts a failure to [MainViewModel.importException], prepares
 * the imported schedule and reloads the schedule list.
 *
 * Finally clears the updating flag of [model].
 */
suspend fun importMSPDIFromStream(file: File, model: MainViewModel) {
    var s: Schedule? = null
    var ex: Exception? = null
    // Try the encodings in turn. The stream is a fresh
    // FileInputStream per attempt — the old one would be at EOF
    // after a failed parser.
    for (enc in arrayOf(Xml.Encoding.UTF_8, Xml.Encoding.ISO_8859_1, Xml.Encoding.US_ASCII)) {
        try {
            FileInputStream(file).use {
                // A success leaves the loop, so later encodings are not tried.
                s = MSPDISupport.load(it, null, true, enc)
            }
            break
        } catch (e: Exception) {
            // Only the most recent failure is kept.
            ex = e
        }
    }
    // The file is deleted whether or not any encoding succeeded.
    file.delete()
    if (s == null) ex?.let { model.importException.postValue(it) }

    s?.let {
        val completed = MyApp.getDefaultPrefs().getBoolean("show_completed_tasks", true)
        it.showCompletedTasks(completed)

        val db = DB.get()
        val absolute = db.queryScheduleStarttime(it.id)
        // Zero means no stored start time, so the schedule is calculated instead. A stored value
        // is converted from milliseconds to seconds.
        if (absolute != 0L) {
            it.setAbsoluteTime((absolute / 1000).toInt())
        } else {
            it.calc()
        }

        // Create entries for new (unknown) finish times.
        if (it.size() > 0) db.ensurefinishTimesInDB(it)

        it.calcWBS()
        // Reload the schedule list.
        model.sortChanged(it.id)
    }
    // Cleared on every path, including a failed import.
    model.setIsUpdating(false)
}
