package de.ixsatro.ttf

import android.view.View
import android.widget.AdapterView

class `TaskEditFragment$onViewCreated$1$1$1`(private val fragment: TaskEditFragment) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        fragment.scheduleViewModel.mProject?.let { project ->
            val calendar = project.mCalendarCache?.getCalendar(id)
            // An unknown id or missing project leaves the current calendar unchanged.
            if(calendar != null) fragment.mCalendar = calendar
        }
        // Refreshes on every selection, even when the calendar did not change.
        fragment.updateTimeRangeView()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
