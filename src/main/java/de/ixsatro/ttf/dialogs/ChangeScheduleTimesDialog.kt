/*
 * Builds a dialog that sets a schedule's new start time, either as an absolute date and time or as
 * an offset added to or subtracted from the current start, and passes the old and new start in
 * milliseconds to the activity-scoped view model. The current start arrives in the fragment
 * arguments under "starttime" as seconds. The chosen mode is restored from and saved to the host's
 * prefs only when the host is a ThemedActivity. The OK listener reads the radio group and fields
 * at click time, so nothing is computed before OK.
 */
package de.ixsatro.ttf.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.ToggleButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ShowActiveScheduleViewModel
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.core.Schedule

class ChangeScheduleTimesDialog : DialogFragment() {

    companion object {
        /**
         * The stored value is 0 for absolute mode and 1 for relative mode.
         */
        private const val PREF_CHANGE_SCHEDULE_TIME_TYPE = "pref_change_schedule_time_type"
    }

    /**
     * Shared with the hosting activity, so the change reaches the screen that opened the dialog.
     */
    val viewModel: ShowActiveScheduleViewModel by activityViewModels()

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity as? ThemedActivity
        // Seconds become milliseconds, e.g. 90 becomes 90000; a missing key reads as 0, and
        // missing arguments throw.
        val starttime = requireArguments().getInt("starttime") * 1000L

        val inflater = layoutInflater
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.dialog_schedule_change_time, null)
        val changeTypeRG = view.findViewById<RadioGroup>(R.id.change_type)
        // Without a ThemedActivity host, the layout's default selection stays and the mode is not
        // stored.
        activity?.prefs?.let { prefs ->
            val checkedId: Int = if (prefs.getInt(PREF_CHANGE_SCHEDULE_TIME_TYPE, 0) == 0)
                R.id.absolut else R.id.relativ
            changeTypeRG.check(checkedId)

            // Each change of selection is written at once, so the next dialog opens in the same
            // mode.
            changeTypeRG.setOnCheckedChangeListener { _, i ->
                prefs.edit().putInt(
                    PREF_CHANGE_SCHEDULE_TIME_TYPE,
                    if (i == R.id.absolut) 0 else 1
                ).apply()
            }
        }
        //Absolut
        val absolutTimeDTB = view.findViewById<DateTimeButtons>(R.id.absolut_zeit)
        // Preselects the current start, so absolute mode begins from the unchanged time.
        absolutTimeDTB.setTime(starttime)

        return AlertDialog.Builder(activity)
                .setTitle(R.string.change_schedule_time)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                    // Blank or non-numeric fields count as 0, so they add nothing to the offset.
                    fun getIntFromEditText(et: EditText): Int {
                        return try {
                            et.text.toString().toInt()
                        } catch (e: NumberFormatException) {
                            0
                        }
                    }

                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Any id other than relativ, including no selection, falls back to the
                        // absolute time.
                        val newTime = when(changeTypeRG.checkedRadioButtonId) {
                            R.id.relativ -> {
                                val timeEdit = view.findViewById<View>(R.id.time_edit)
                                val months = getIntFromEditText(timeEdit.findViewById(R.id.edit_months))
                                val weeks = getIntFromEditText(timeEdit.findViewById(R.id.edit_weeks))
                                val days = getIntFromEditText(timeEdit.findViewById(R.id.edit_days))
                                val hours = getIntFromEditText(timeEdit.findViewById(R.id.edit_hours))
                                val minutes = getIntFromEditText(timeEdit.findViewById(R.id.edit_minutes))
                                val seconds = getIntFromEditText(timeEdit.findViewById(R.id.edit_seconds))
                                // An unchecked toggle adds the offset and a checked one subtracts
                                // it.
                                val plus = !view.findViewById<ToggleButton>(R.id.toggle_direction).isChecked
                                val orientation = if(plus) 1 else -1
                                // Months are counted as 30 days and weeks as 7, e.g. 1 month, 1
                                // week and 2 days give 39 days; the time parts are passed
                                // separately.
                                val dur = Schedule.toSeconds(months * 30 + weeks * 7 + days, hours, minutes, seconds)
                                // dur is in seconds and is scaled to milliseconds as a Long, e.g.
                                // 3600 with a checked toggle gives starttime minus 3600000.
                                starttime + orientation * 1000L * dur
                            }
                            else -> absolutTimeDTB.time
                        }
                        viewModel.changeScheduleStarttime(starttime, newTime)
                    }
                })
                .create()
    }
}
