/*
 * Shows a project's current time span and a preview of the span after a shift, and on OK asks the
 * shared view model to move the project by the difference in seconds. The span comes from the view
 * model's projectLoaded data, and each emission resets both the current and the new span. Edits to
 * the start buttons arrive in dateTimeUpdate, which shifts the new start and end by the same
 * amount, so the span keeps its length. The checkbox state is saved to the default prefs when OK
 * is pressed.
 */
package de.ixsatro.ttf.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Schedule

class MoveProjectInTimeDialog : DialogFragment(), DateTimeButtons.OnUpdate {

    companion object {
        private const val KEY_KEEP_PLANNED_STARTTIMES = "de.ixsatro.ttf.move_prj_in_time"
        private const val DATE_STYLE = DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE
    }

    private lateinit var mNewTimeTV: TextView
    private lateinit var mCurrentTimeTV: TextView
    private lateinit var mStarttimeDTB: DateTimeButtons
    private lateinit var mKeepPlannedStarttimesCB : CheckBox

    /**
     * All four values are milliseconds; current is the loaded span and new is the previewed one.
     */
    private var mCurrentStart: Long = 0
    private var mCurrentEnd: Long = 0
    private var mNewStart: Long = 0
    private var mNewEnd: Long = 0

    /**
     * Backed by the default shared preferences and true until first set.
     */
    private var keepPlannedStarttimes: Boolean
        get() = MyApp.getDefaultPrefs().getBoolean(KEY_KEEP_PLANNED_STARTTIMES, true)
        set(value) {
            MyApp.getDefaultPrefs().edit().putBoolean(KEY_KEEP_PLANNED_STARTTIMES, value).apply()
        }

    private val viewModel: ScheduleViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = layoutInflater
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.dialog_move_project_in_time, null)
        mCurrentTimeTV = view.findViewById(R.id.current_times)
        mNewTimeTV = view.findViewById(R.id.new_times)
        mStarttimeDTB = view.findViewById(R.id.starttime)
        mKeepPlannedStarttimesCB = view.findViewById(R.id.keep_planned_starttimes)
        mKeepPlannedStarttimesCB.isChecked = keepPlannedStarttimes

        // Each new project value overwrites any shift previewed so far.
        viewModel.projectLoaded.observe(this, Observer { project ->
            initDialogView(view.context, project.project)
        })

        return AlertDialog.Builder(view.context)
                .setTitle(R.string.move_in_time)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val offset = ((mCurrentStart - mNewStart) / 1000).toInt()
                    // Saved before the call so the next dialog shows the same choice.
                    keepPlannedStarttimes = mKeepPlannedStarttimesCB.isChecked
                    viewModel.moveProjectInTime(offset, keepPlannedStarttimes)
                }
                .create()
    }

    private fun initDialogView(ctx: Context, prj: Schedule) {
        // Project times are seconds and become milliseconds here.
        mNewStart = 1000L * prj.minimumTime
        mCurrentStart = mNewStart
        mNewEnd = 1000L * prj.maximumTime
        mCurrentEnd = mNewEnd

        mStarttimeDTB.setTime(mCurrentStart)
        // From here on, start-time edits reach dateTimeUpdate.
        mStarttimeDTB.setOnUpdate(this)

        updateTimeViews(ctx)
    }

    private fun updateTimeViews(ctx: Context) {
        mCurrentTimeTV.text = DateUtils.formatDateRange(ctx, mCurrentStart, mCurrentEnd, DATE_STYLE)
        mNewTimeTV.text = DateUtils.formatDateRange(ctx, mNewStart, mNewEnd, DATE_STYLE)
    }

    override fun dateTimeUpdate(previousTime: Long, time: Long) {
        // Only the change is applied, e.g. moving from 9:00 to 11:30 adds 9000000 ms to both new
        // start and end.
        val diff = time - previousTime
        mNewStart += diff
        mNewEnd += diff
        // Skips the redraw when the fragment has no context.
        context?.also { updateTimeViews(it) }
    }
}
