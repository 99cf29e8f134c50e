/*
 * Shows a date-and-time picker prefilled with the stored start time of the entry whose id is
 * passed under CONVERT_ID. On OK it calls copyToManualSchedule on MainActivity with that id and
 * the picked time. showConvert sets the id argument and then shows the dialog. The dialog must be
 * hosted by MainActivity, because onCreateDialog casts its activity to that type.
 */
package de.ixsatro.ttf

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import de.ixsatro.ttf.util.Utils

const val CONVERT_ID = "convert_id"

class MainConvertToManualDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity as MainActivity
        val convertId = arguments?.getLong(CONVERT_ID) ?: -1

        val starttime = savedInstanceState?.getLong("starttime") ?: DB.get().queryScheduleStarttime(convertId)

        @SuppressLint("InflateParams")
        val dbv = layoutInflater.inflate(R.layout.date_time_button_view, null) as DateTimeButtons
        dbv.setupButtons()
        // A start time of 0 counts as unset and is replaced by the default manual start time, so
        // the picker never opens at time 0.
        dbv.time = if (starttime == 0L) Utils.defaultManualStarttime() else starttime
        return AlertDialog.Builder(activity)
                .setMessage(R.string.set_starttime)
                .setView(dbv)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _-> activity.copyToManualSchedule(convertId, dbv.time) }
                .create()
    }

    fun showConvert(fm: FragmentManager, convertId: Long) {
        arguments = Bundle().apply {
            putLong(CONVERT_ID, convertId)
        }
        show(fm, "convert_to_manual")
    }
}
