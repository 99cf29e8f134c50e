/*
 * Edits a working-time duration through six text fields backed by a WorkingTimeCalc. setDuration
 * splits incoming seconds into the calculator and refreshes the fields. Each edit reported to
 * onTimeEdited writes one unit back and calls timeNeedsUpdate, and getDuration recombines the
 * units into seconds. The minute and second rows are shown or hidden by observing flags on the
 * activity-scoped ScheduleViewModel.
 */
package de.ixsatro.ttf.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.calendar.PrjCalendar

class WorkingTimeFragment : AbstractTimeEditFragment() {
    /**
     * Scoped to the activity, so the visibility flags observed here come from the activity-wide
     * instance.
     */
    private val scheduleViewModel: ScheduleViewModel by activityViewModels()
    /**
     * Lives as long as the fragment rather than its view, so onViewCreated can refill the fields
     * from it.
     */
    private val timeCalc = WorkingTimeCalc()

    private lateinit var mMonthsET: EditText
    private lateinit var mWeeksET: EditText
    private lateinit var mDaysET: EditText
    private lateinit var mHoursET: EditText
    private lateinit var mMinutesET: EditText
    private lateinit var mSecondsET: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.working_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Zero values are shown as empty text rather than "0".
        mMonthsET = TimeEditTextWatcher.init(this, view, R.id.edit_months, if (timeCalc.months > 0) timeCalc.months.toString() else "")
        mWeeksET = TimeEditTextWatcher.init(this, view, R.id.edit_weeks, if (timeCalc.weeks > 0) timeCalc.weeks.toString() else "")
        mDaysET = TimeEditTextWatcher.init(this, view, R.id.edit_days, if (timeCalc.days > 0) timeCalc.days.toString() else "")
        mHoursET = TimeEditTextWatcher.init(this, view, R.id.edit_hours, if (timeCalc.hours > 0) timeCalc.hours.toString() else "")
        mMinutesET = TimeEditTextWatcher.init(this, view, R.id.edit_minutes, if (timeCalc.minutes > 0) timeCalc.minutes.toString() else "")
        mSecondsET =
            TimeEditTextWatcher.init(this, view, R.id.edit_seconds, if (timeCalc.seconds > 0) timeCalc.seconds.toString() else "")
        // If the row view is absent, the observer returns without changing anything.
        scheduleViewModel.isTimeEditFragmentWithMinutes.observe(viewLifecycleOwner) { show: Boolean ->
            (view.findViewById<View>(R.id.minutes)
                ?: return@observe).visibility = if (show) View.VISIBLE else View.GONE
        }
        scheduleViewModel.isTimeEditFragmentWithSeconds.observe(viewLifecycleOwner) { show: Boolean ->
            (view.findViewById<View>(R.id.seconds)
                ?: return@observe).visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onTimeEdited(viewId: Int, time: Int) {
        when (viewId) {
            // Only the edited unit is stored and nothing is renormalised, so 40 days stays 40 days
            // until setDuration runs again.
            R.id.edit_months -> timeCalc.months = time
            R.id.edit_weeks -> timeCalc.weeks = time
            R.id.edit_days -> timeCalc.days = time
            R.id.edit_hours -> timeCalc.hours = time
            R.id.edit_minutes -> timeCalc.minutes = time
            R.id.edit_seconds -> timeCalc.seconds = time
        }
        timeNeedsUpdate()
    }

    override fun setDuration(seconds: Int, calendar: PrjCalendar) {
        timeCalc.setDuration(seconds)
        // setDuration can arrive before the view exists; in that case only the calculator is
        // updated, and onViewCreated fills the fields later.
        if (view != null) {
            mMonthsET.setText(if (timeCalc.months > 0) timeCalc.months.toString() else "")
            mWeeksET.setText(if (timeCalc.weeks > 0) timeCalc.weeks.toString() else "")
            mDaysET.setText(if (timeCalc.days > 0) timeCalc.days.toString() else "")
            mHoursET.setText(if (timeCalc.hours > 0) timeCalc.hours.toString() else "")
            mMinutesET.setText(if (timeCalc.minutes > 0) timeCalc.minutes.toString() else "")
            mSecondsET.setText(if (timeCalc.seconds > 0) timeCalc.seconds.toString() else "")
        }
    }

    /**
     * startTime and calendar are ignored, so the result does not depend on the calendar, and a
     * month always counts as 30 days.
     */
    override fun getDuration(startTime: Int, calendar: PrjCalendar, isMilestone: Boolean): Int {
        return timeCalc.getDuration(isMilestone)
    }
}
