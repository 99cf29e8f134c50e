/*
 * Shows a dialog for changing the delay of one schedule connection, whose id comes from the
 * "conns" argument, with a Gantt preview of the result. onCreateDialog builds the views, asks the
 * shared view model to prepare the change, and observes two LiveData streams. Each emission stores
 * the latest data, loads its delay into mTimeCalc, and refreshes the preview and the fields. Delay
 * edits come from the successor start-time picker or from the duration fields plus the update
 * button, and both reach the view model through delayChanged. OK commits the current delay and
 * Cancel restores the first one, each via finishConnectionDelayChange.
 */
package de.ixsatro.ttf.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.gantt.GanttView
import de.ixsatro.ttf.gantt.TaskView
import de.ixsatro.ttf.views.TimeEditTextWatcher
import de.ixsatro.ttf.views.WorkingTimeCalc
import kotlin.math.abs

class EditConnectionDialog : DialogFragment(), DateTimeButtons.OnUpdate, TimeEditTextWatcher.OnTimeEditedListener {
    private val viewModel: ScheduleViewModel by activityViewModels()

    /**
     * Null until the first prepared emission; every handler checks it, so edits made before then
     * do nothing.
     */
    private var mDelayData: ScheduleViewModel.ConnectionDelayData? = null
    /**
     * Set only by the prepared emission, never by later changes, so Cancel restores the delay the
     * dialog opened with.
     */
    private var originalDelay = 0
    /**
     * Holds the delay split into months to seconds; onTimeEdited writes single parts into it and
     * each emission overwrites it all with setDuration.
     */
    private val mTimeCalc = WorkingTimeCalc()
    private var mSuccStartTimeDTB: DateTimeButtons? = null
    private var mDirectDelayTV: TextView? = null
    private var mTimeViewRoot: View? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val myActivity = requireActivity() as ScheduleActivity
        val conns = requireArguments().getLong("conns")
        val manual = requireArguments().getBoolean("manual", true)
        val view = layoutInflater.inflate(R.layout.conns_edit, null)
        mSuccStartTimeDTB = view.findViewById(R.id.start_time)
        mDirectDelayTV = view.findViewById(R.id.direct_delay)
        // Sends the duration built from the fields; delayChanged drops it when it equals the
        // current delay.
        view.findViewById<View>(R.id.direct_delay_update).setOnClickListener { delayChanged(mTimeCalc.getDuration(true)) }
        // In manual mode the picker stays visible but disabled until the prepared observer enables
        // it; otherwise the picker and its label are hidden.
        if (manual) mSuccStartTimeDTB?.isEnabled = false else {
            view.findViewById<View>(R.id.text).visibility = View.GONE
            mSuccStartTimeDTB?.visibility = View.GONE
        }

        TaskView.changeViewHeight(myActivity.taskHeight, resources.displayMetrics.density)
         val dlg: Dialog = AlertDialog.Builder(myActivity)
                .setTitle(R.string.change_delay)
                .setView(view)
                .setNegativeButton(android.R.string.cancel) { dlg, whichButton ->
                    mDelayData?.let { data ->
                        viewModel.finishConnectionDelayChange(data.project, data.connectionId, originalDelay)
                    }
                }
                .setPositiveButton(android.R.string.ok) { dlg, whichButton ->
                    mDelayData?.let { data ->
                        viewModel.finishConnectionDelayChange(data.project, data.connectionId, data.delay)
                    }
                }
                .create()
        // Back and outside taps cannot dismiss the dialog, so it closes only through a button, and
        // each button ends the change in the view model.
        setCancelable(false)
        mTimeViewRoot = view.findViewById(R.id.time_edit)
        // A zero part is shown as an empty field rather than "0"; the same rule is applied again
        // in updateViews.
        TimeEditTextWatcher.init(
            this, view.findViewById(R.id.months), R.id.edit_months,
            if (mTimeCalc.months > 0) mTimeCalc.months.toString() else ""
        )
        TimeEditTextWatcher.init(
            this, view.findViewById(R.id.weeks), R.id.edit_weeks,
            if (mTimeCalc.weeks > 0) mTimeCalc.weeks.toString() else ""
        )
        TimeEditTextWatcher.init(
            this, view.findViewById(R.id.days), R.id.edit_days,
            if (mTimeCalc.days > 0) mTimeCalc.days.toString() else ""
        )
        TimeEditTextWatcher.init(
            this, view.findViewById(R.id.hours), R.id.edit_hours,
            if (mTimeCalc.hours > 0) mTimeCalc.hours.toString() else ""
        )
        TimeEditTextWatcher.init(
            this, view.findViewById(R.id.minutes), R.id.edit_minutes,
            if (mTimeCalc.minutes > 0) mTimeCalc.minutes.toString() else ""
        )
        TimeEditTextWatcher.init(
            this, view.findViewById(R.id.seconds), R.id.edit_seconds,
            if (mTimeCalc.seconds > 0) mTimeCalc.seconds.toString() else ""
        )
        updateViews()
        // Prepare only on first creation; after recreation the activity-scoped view model is kept
        // and LiveData redelivers its last value to the new observers.
        if (savedInstanceState == null)
            viewModel.prepareConnectionDelayChange(conns)
        val mPreview = view.findViewById<GanttView>(R.id.gantt)
        // Both observers hang on the preview, so a layout without it never fills mDelayData and
        // the dialog cannot edit anything.
        if (mPreview != null) {
            viewModel.connectionDelayPrepared.observe(this) { connectionDelayData ->
                mDelayData = connectionDelayData
                originalDelay = connectionDelayData.delay
                mTimeCalc.setDuration(connectionDelayData.delay)
                mSuccStartTimeDTB?.isEnabled = true
                mPreview.setSchedule(connectionDelayData.project)
                mPreview.setPathInfo(connectionDelayData.project.pathInfos)
                mPreview.setZoomFactorAndStarttime(1f, 0)
                mPreview.setDisplayDensity(myActivity.resources.displayMetrics.density)
                mPreview.setEyeGuideMainEnabled(MyApp.getDefaultPrefs().getBoolean("eye_guide_main", true))
                mPreview.setEyeGuideSubEnabled(MyApp.getDefaultPrefs().getBoolean("eye_guide_sub", false))
                mPreview.showNonWorkingTime(true)
                // Posted so auto zoom runs after the preview has its new data and layout pass.
                mPreview.post { mPreview.setAutoZoom(true) }
                view.findViewById<View>(R.id.direct_delay_update).isEnabled = true
                updateViews()
            }
            viewModel.connectionDelayChanged.observe(this) { connectionDelayData ->
                mDelayData = connectionDelayData
                mTimeCalc.setDuration(connectionDelayData.delay)
                mPreview.setTaskData(connectionDelayData.project.taskData, connectionDelayData.project.id)
                mPreview.setPathInfo(connectionDelayData.project.pathInfos)
                mPreview.post { mPreview.setAutoZoom(true) }
                updateViews()
            }
        }
        return dlg
    }

    /**
     * Shifting the successor start shifts the delay by the same amount, in seconds: moving it 2
     * hours later gives 7,200,000 ms / 1000 = 7200, so a delay of 3600 becomes 10800.
     */
    override fun dateTimeUpdate(previousTime: Long, time: Long) {
        mDelayData?.let { data ->
            val delay = ((time - previousTime) / 1000).toInt()
            delayChanged(data.delay + delay)
        }
    }

    /**
     * A changed delay goes to the view model, whose connectionDelayChanged emission updates
     * mDelayData, mTimeCalc and the views.
     */
    private fun delayChanged(delay: Int) {
        mDelayData?.takeIf { it.delay != delay }?.let { data ->
            viewModel.changeConnectionDelay(data.project, data.connectionId, delay)
        }
    }

    private fun updateViews() {
        // Deferred until the fragment is resumed, so UI writes never happen while it is stopped.
        lifecycleScope.launchWhenResumed {
            mDelayData?.let { data ->
                mSuccStartTimeDTB?.setOnUpdate(null)
                // startTime is held in seconds and the picker takes milliseconds.
                mSuccStartTimeDTB?.setTime(data.startTime * 1000L)
                val delay = data.delay
                // A sign followed by the absolute value, so a delay of -90 gives "-" and then
                // SplitTime(90); a zero delay gives just "-".
                val delayText = StringBuilder()
                    .append(if (delay >= 0) "" else "-")
                    .append(if (delay != 0) Schedule.SplitTime(abs(delay)).toString() else "-")
                    .toString()
                mDirectDelayTV?.text = getString(R.string.change_delay_directly, delayText)
                mSuccStartTimeDTB?.setOnUpdate(this@EditConnectionDialog)
                mTimeViewRoot?.apply {
                    findViewById<TextView>(R.id.edit_months).text =
                            if (mTimeCalc.months > 0) mTimeCalc.months.toString() else ""
                    findViewById<TextView>(R.id.edit_weeks).text =
                            if (mTimeCalc.weeks > 0) mTimeCalc.weeks.toString() else ""
                    findViewById<TextView>(R.id.edit_days).text =
                            if (mTimeCalc.days > 0) mTimeCalc.days.toString() else ""
                    findViewById<TextView>(R.id.edit_hours).text =
                            if (mTimeCalc.hours > 0) mTimeCalc.hours.toString() else ""
                    findViewById<TextView>(R.id.edit_minutes).text =
                            if (mTimeCalc.minutes > 0) mTimeCalc.minutes.toString() else ""
                    findViewById<TextView>(R.id.edit_seconds).text =
                            if (mTimeCalc.seconds > 0) mTimeCalc.seconds.toString() else ""
                }
            }
        }
    }

    /**
     * Only stores the edited part; the delay is not sent until the update button is pressed.
     * Unknown ids are ignored.
     */
    override fun onTimeEdited(viewId: Int, time: Int) {
        when (viewId) {
            R.id.edit_seconds -> mTimeCalc.seconds = time
            R.id.edit_minutes -> mTimeCalc.minutes = time
            R.id.edit_hours -> mTimeCalc.hours = time
            R.id.edit_days -> mTimeCalc.days = time
            R.id.edit_weeks -> mTimeCalc.weeks = time
            R.id.edit_months -> mTimeCalc.months = time
        }
    }
}
