/*
 * Shows a dialog for creating or editing an availability entry made of a start time, an end time
 * and a percentage of units. The arguments bundle picks the initial values. On OK, the values the
 * user has chosen go to the activity-scoped view model together with the unchanged id.
 */
package de.ixsatro.ttf.res

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import java.util.Calendar
import java.util.GregorianCalendar

class ResAvailDialog : DialogFragment() {
    /**
     * This is scoped to the activity, so the OK handler writes to the same view model instance the
     * host activity uses.
     */
    private val viewModel: ScheduleViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // An id of -1 means a new entry. Any other id expects starttime, endtime and type in the
        // arguments.
        val id = args.getLong("_id", -1L)
        val view = layoutInflater.inflate(R.layout.dialog_res_avail, null)
        val unitsView = view.findViewById<SeekBar>(R.id.units)
        unitsView.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(semCompatBar: SeekBar, progress: Int, isUser: Boolean) {
                view.findViewById<TextView>(R.id.txt_units).text = getString(R.string.percent_value, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        val startTime: Long
        val endTime: Long
        val units: Int
        if (id != -1L) {
            startTime = args.getLong("starttime")
            endTime = args.getLong("endtime")
            // The units percentage is read from the "type" key.
            units = args.getInt("type")
        } else {
            // New entry: default to today from midnight until the next midnight at full units
            val cal = GregorianCalendar()
            cal[Calendar.MILLISECOND] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.HOUR_OF_DAY] = 0
            startTime = cal.timeInMillis
            // This adds a calendar day rather than 24 hours, so on a daylight-saving day the end
            // still falls on the next midnight.
            cal.add(Calendar.DATE, 1)
            endTime = cal.timeInMillis
            units = 100
        }
        val start = view.findViewById<DateTimeButtons>(R.id.start)
        start.time = startTime
        val end = view.findViewById<DateTimeButtons>(R.id.end)
        end.time = endTime
        // This is set after the listener is attached, so a changed value also fills the percent
        // label.
        unitsView.progress = units
        return AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    viewModel.addOrUpdateAvailability(id, start.time, end.time, unitsView.progress)
                }
                .create()
    }

    companion object {
        const val TAG = "de.ixsatro.ttf.resavaildialog"
    }
}
