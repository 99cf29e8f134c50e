/*
 * Offers choices for a calendar identified by the long "_id" fragment argument. One shared click
 * listener dispatches on the clicked view. Two buttons ask the activity-scoped ScheduleViewModel
 * to create a calendar, the third opens the host's calendar editor, and every click then closes
 * the dialog.
 */
package de.ixsatro.ttf

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels

class AskToCreateCalendarDialog : DialogFragment() {

    /**
     * Scoped to the host activity, so createCalendar runs on the activity's instance rather than a
     * dialog-local one.
     */
    private val viewModel: ScheduleViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        @SuppressLint("InflateParams") val view = layoutInflater.inflate(R.layout.dialog_default_calendar, null)
        val listener = View.OnClickListener { view1 ->
            arguments?.let {
                val identifier = it.getLong("_id")
                // calendar type: 1 = around the clock, 0 = standard
                when (view1.id) {
                    R.id.create_24_7 -> viewModel.createCalendar(1, identifier)
                    R.id.create_std -> viewModel.createCalendar(0, identifier)
                    // Any other host activity gets only the dismissal.
                    R.id.start_activity -> if (activity is ScheduleActivity) (activity as ScheduleActivity).editCalendars()
                }
            }
            dismiss()
        }
        view.findViewById<View>(R.id.create_std).setOnClickListener(listener)
        view.findViewById<View>(R.id.create_24_7).setOnClickListener(listener)
        view.findViewById<View>(R.id.start_activity).setOnClickListener(listener)
        builder.setTitle(R.string.calendars)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }
}
