/*
 * Edits a task duration as months, weeks, working days and hours, with a WorkingDaysTimeCalc
 * holding the numbers and converting them against a project calendar. Text watchers report each
 * field edit through onTimeEdited, which stores the value in the calculator and asks the base
 * class to update the time. setDuration fills the calculator and the fields from seconds, and
 * getDuration turns the current values back into seconds.
 */
package de.ixsatro.ttf.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import de.ixsatro.ttf.R
import de.ixsatro.ttf.calendar.PrjCalendar

class WorkingDaysFragment : AbstractTimeEditFragment() {
    private lateinit var mMonthsET: EditText
    private lateinit var mWeeksET: EditText
    private lateinit var mDaysET: EditText
    private lateinit var mHoursET: EditText

    /**
     * Outlives the view, so values set before onViewCreated are shown when the fields are built.
     */
    private val mTimeCalc = WorkingDaysTimeCalc()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.working_days, container,
                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val months = mTimeCalc.months
        val weeks = mTimeCalc.weeks
        val days = mTimeCalc.days
        val hours = mTimeCalc.hours
        val wdView = view.findViewById<View>(R.id.working_days_group)
        // Zero is shown as an empty field rather than 0, here and in setDuration.
        mMonthsET = TimeEditTextWatcher.init(this, wdView, R.id.edit_months, if (months > 0) months.toString() else "")
        mWeeksET = TimeEditTextWatcher.init(this, wdView, R.id.edit_weeks, if (weeks > 0) weeks.toString() else "")
        mDaysET = TimeEditTextWatcher.init(this, wdView, R.id.edit_days, if (days >0) days.toString() else "")
        mHoursET = TimeEditTextWatcher.init(this, wdView, R.id.edit_hours, if (hours > 0) hours.toString() else "")
    }

    val months: Int
        get() = mTimeCalc.months
    val weeks: Int
        get() = mTimeCalc.weeks
    val days: Int
        get() = mTimeCalc.days
    val hours: Int
        get() = mTimeCalc.hours

    /**
     * Ids other than the four fields change nothing but still trigger the update.
     */
    override fun onTimeEdited(viewId: Int, time: Int) {
        when (viewId) {
            R.id.edit_months -> mTimeCalc.months = time
            R.id.edit_weeks -> mTimeCalc.weeks = time
            R.id.edit_days -> mTimeCalc.days = time
            R.id.edit_hours -> mTimeCalc.hours = time
        }
        timeNeedsUpdate()
    }

    override fun setDuration(seconds: Int, calendar: PrjCalendar) {
        mTimeCalc.setDuration(seconds, calendar)
        // The edit texts are lateinit and assigned only in onViewCreated, so without this check a
        // call before the view exists would throw; the calculator is updated either way.
        if (view != null) {
            val months = mTimeCalc.months
            val weeks = mTimeCalc.weeks
            val days = mTimeCalc.days
            val hours = mTimeCalc.hours
            mMonthsET.setText(if (months > 0) months.toString() else "")
            mWeeksET.setText(if (weeks > 0) weeks.toString() else "")
            mDaysET.setText(if (days > 0) days.toString() else "")
            mHoursET.setText(if (hours > 0) hours.toString() else "")
        }
    }

    override fun getDuration(startTime: Int, calendar: PrjCalendar, isMilestone: Boolean): Int {
        return mTimeCalc.getDuration(startTime, calendar, isMilestone)
    }
}
