/*
 * Shows a dialog for starting a schedule, either fresh or as a restart of an already started one,
 * where the user picks a start type, start and end times, a name and some options. showWithArgs
 * stores the arguments and then shows the fragment, and onCreateView reads those arguments to fill
 * the widgets. Preview opens ShowActiveScheduleActivity with the current values. OK checks the
 * values, removes the previously started schedule if there is one, and calls
 * MainActivity.startScheduleReally. Both buttons read the widgets through getStartData, so they
 * always see what is on screen at the moment of the click.
 */
package de.ixsatro.ttf

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.util.GregorianCalendar

/**
 * Argument key set when the dialog is reopened after a preview, so the passed-in times and
 * schedule name are used even when a started schedule id is present.
 */
const val RETURNS_FROM_PREVIEW = "returnsFromPreview"

class MainScheduleStartDialog : DialogFragment() {

    companion object {
        const val START_NOW_WITH_OPTIONS = "startNowWithOptions"
        const val START_TYPE_SPINNER_SELECTION = "startTypeSpinnerSelection"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host must be a MainActivity, or this cast throws.
        val activity = activity as MainActivity
        val view = inflater.inflate(R.layout.dialog_schedule_start, container, false)

        val prefs = (getActivity() as MainActivity).prefs

        val bundle = arguments
        // These fallbacks apply only when there are no arguments at all, because Bundle.getLong on
        // a missing key returns 0. That is why 0 as well as -1 counts as "no time given" further
        // down.
        val startedScheduleId = bundle?.getLong("started_id") ?: -1L
        val scheduleId = bundle?.getLong("scheduleid") ?: -1L
        val startNowWithOptions = bundle?.getBoolean(START_NOW_WITH_OPTIONS) ?: false
        val scheduleStartTime = bundle?.getLong("starttime") ?: -1L
        val scheduleEndTime = bundle?.getLong("endtime") ?: -1L
        val returnsFromPreview = bundle?.getBoolean(RETURNS_FROM_PREVIEW) ?: false
        val startTypeSpinnerSelection = bundle?.getInt(START_TYPE_SPINNER_SELECTION) ?: 0

        val startTypeSpinner = view.findViewById<Spinner>(R.id.dia_start_type)
        val startTime = view.findViewById<DateTimeButtons>(R.id.start_time)
        val endTime = view.findViewById<DateTimeButtons>(R.id.end_time)
        val switchTo = view.findViewById<CheckBox>(R.id.dia_start_switch_to)
        val addToCal = view.findViewById<CheckBox>(R.id.dia_start_add_to_cal)
        val appearsInDashboard = view.findViewById<CheckBox>(R.id.appears_in_dashboard)
        val startEndHint = view.findViewById<View>(R.id.start_and_end_hint)
        // When the checkbox is hidden, the OK handler checks its visibility, so a hidden box never
        // adds a calendar entry.
        addToCal.visibility = if (activity.hasCalendarPermission() && activity.hasCalendar()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // In this mode getStartData moves the times so the start is near the current moment, so
        // the start type and time pickers are hidden.
        if (startNowWithOptions) {
            startTypeSpinner.visibility = View.GONE
            startTime.visibility = View.GONE
            endTime.visibility = View.GONE
            startEndHint.visibility = View.GONE
        }

        startTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, selPos: Int, arg3: Long) {
                // Positions 0 and 1 use only a start time. Position 2 shows both pickers and keeps
                // them ordered.
                val gone = selPos < 2
                endTime.visibility = if (gone) View.GONE else View.VISIBLE
                startEndHint.visibility = if (gone) View.GONE else View.VISIBLE

                if (gone) {
                    startTime.setOnUpdate(null)
                    endTime.setOnUpdate(null)
                } else {
                    // moving the start past the end shifts the end by the same amount
                    startTime.setOnUpdate { oldValue, newValue ->
                        val end = endTime.getTime()
                        // Example: start is 10:00 and end is 11:00, and the start is moved to
                        // 11:30. Since 11:30 is at or after 11:00, the end becomes 11:30 + 11:00 −
                        // 10:00 = 12:30, which keeps the one-hour span. Updates are disallowed on
                        // the end picker only for the duration of this set.
                        if (newValue >= end) {
                            endTime.setAllowOnUpdate(false)
                            endTime.setTime(newValue + end - oldValue)
                            endTime.setAllowOnUpdate(true)
                        }
                    }
                    // moving the end before the start shifts the start by the same amount
                    endTime.setOnUpdate { oldValue, newValue ->
                        val start = startTime.getTime()
                        // Example: start is 10:00 and the end is moved from 11:00 to 9:30. The
                        // start becomes 9:30 − (11:00 − 10:00) = 8:30.
                        if (newValue <= start) {
                            startTime.setAllowOnUpdate(false)
                            startTime.setTime(newValue - (oldValue - start))
                            startTime.setAllowOnUpdate(true)
                        }
                    }
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // The listener is installed first so that the visibility and linking rules also apply to
        // the initial position.
        startTypeSpinner.setSelection(startTypeSpinnerSelection)

        appearsInDashboard.isChecked = prefs.getBoolean("appears_in_dashboard", false)
        // The preference is written on every toggle, whether or not the dialog is later confirmed.
        appearsInDashboard.setOnCheckedChangeListener { _, isChecked -> prefs.edit().putBoolean("appears_in_dashboard", isChecked).apply() }

        // Both calendars start at the current time, so any time that is not overwritten below
        // defaults to now.
        val startCalendar = GregorianCalendar()
        val endCalendar = GregorianCalendar()
        // A new start, or a return from preview, uses the times passed in. A value of 0 or -1 keeps
        // the current time.
        if (startedScheduleId == -1L || returnsFromPreview) {
            if (scheduleStartTime != 0L && scheduleStartTime != -1L) {
                startCalendar.timeInMillis = scheduleStartTime
            }
            if (scheduleEndTime != 0L && scheduleEndTime != -1L) {
                endCalendar.timeInMillis = scheduleEndTime
            }
            view.findViewById<EditText>(R.id.prj_name).setText(DB.get().queryScheduleName(scheduleId))
        } else {
            // Restarting a started schedule takes only its start time from the database, so the
            // end stays at the current time.
            startCalendar.timeInMillis = DB.get().startTimeFromStartedId(startedScheduleId)
            view.findViewById<EditText>(R.id.prj_name).setText(DB.get().queryStartedScheduleName(startedScheduleId))
        }
        startTime.setTime(startCalendar.timeInMillis)
        endTime.setTime(endCalendar.timeInMillis)

        view.findViewById<View>(R.id.preview).setOnClickListener {
            val startData = getStartData()
            val intent = Intent(
                    activity,
                    ShowActiveScheduleActivity::class.java)
                    .putExtra("scheduleid", scheduleId)
                    .putExtra("sasa_override_schedule_name", startData.name)
                    .putExtra("starttime", startData.start)
                    .putExtra("endtime", startData.end)
                    .putExtra("duration", startData.type)
            // The dialog stays open. The spinner position is sent under the "duration" key.
            startActivity(intent)
        }

        view.findViewById<View>(R.id.ok).setOnClickListener {
            val startData = getStartData()

            // Only type 2 requires the end to be at or after the start.
            if (startData.type == 2 && startData.end < startData.start) {
                Toast.makeText(activity, R.string.start_type_start_end_fail, Toast.LENGTH_LONG).show()
            } else {
                if (startedScheduleId != -1L) {
                    // A restart replaces the old started schedule by deleting it before the new
                    // one is started.
                    activity.deleteStartedSchedule(startedScheduleId)
                }
                val addCalendarEntry = addToCal.visibility == View.VISIBLE && addToCal.isChecked
                // An end time is passed only for type 2, and the fourth argument is false only for
                // type 1.
                activity.startScheduleReally(
                        scheduleId,
                        startData.start,
                        if (startData.type != 2) null else startData.end,
                        startData.type != 1,
                        switchTo.isChecked,
                        startData.name,
                        appearsInDashboard.isChecked,
                        addCalendarEntry)
            }

            dismissAllowingStateLoss()
        }

        view.findViewById<View>(R.id.cancel).setOnClickListener { dismissAllowingStateLoss() }

        return view
    }

    /**
     * Reads the widgets afresh at each call and returns an empty name with zero times and type 0
     * once the view no longer exists. With start-now-with-options, the span between the pickers is
     * kept but moved to start 2000 ms from now. Example: pickers at 10:00 and 12:00 give start =
     * now + 2000 ms and end = start + 2 h.
     */
    private fun getStartData() : StartData {
        val view = view
        val arguments = arguments

        if (view != null) {
            val startNowWithOptions = arguments?.getBoolean(START_NOW_WITH_OPTIONS) ?: false
            // Trims every character up to and including the space character, so leading and
            // trailing control characters go too.
            val name = view.findViewById<EditText>(R.id.prj_name).text.toString().trim { it <= ' ' }
            val startTypeSpinner = view.findViewById<Spinner>(R.id.dia_start_type)
            val startTime = view.findViewById<DateTimeButtons>(R.id.start_time)
            val endTime = view.findViewById<DateTimeButtons>(R.id.end_time)
            val startCalendar = startTime.getCalendar()
            val endCalendar = endTime.getCalendar()
            if (startNowWithOptions) {
                val duration = endCalendar.timeInMillis - startCalendar.timeInMillis
                startCalendar.timeInMillis = 2000 + System.currentTimeMillis()
                endCalendar.timeInMillis = startCalendar.timeInMillis + duration
            }
            val startType = startTypeSpinner.selectedItemPosition
            return StartData(name, startCalendar.timeInMillis, endCalendar.timeInMillis, startType)
        }
        return StartData("", 0L, 0L, 0)
    }

    /**
     * Must be called on an instance that has not been added yet, because it replaces the arguments
     * before showing. Times left at -1 make onCreateView use the current time.
     */
    fun showWithArgs(
            fm: FragmentManager,
            startedId: Long,
            scheduleId: Long,
            startNowWithOptions: Boolean,
            scheduleStartTime: Long = -1,
            scheduleEndTime: Long = -1,
            returnsFromPreview: Boolean = false,
            startTypeSpinnerSelection: Int = 0) {

        val bundle = Bundle()
        bundle.putLong("started_id", startedId)
        bundle.putLong("scheduleid", scheduleId)
        bundle.putBoolean(START_NOW_WITH_OPTIONS, startNowWithOptions)
        bundle.putLong("starttime", scheduleStartTime)
        bundle.putLong("endtime", scheduleEndTime)
        bundle.putBoolean(RETURNS_FROM_PREVIEW, returnsFromPreview)
        bundle.putInt(START_TYPE_SPINNER_SELECTION, startTypeSpinnerSelection)
        arguments = bundle
        show(fm, "main_schedule_dialog")
    }
}
