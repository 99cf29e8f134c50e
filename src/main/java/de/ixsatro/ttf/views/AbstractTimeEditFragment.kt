package de.ixsatro.ttf.views

import androidx.fragment.app.Fragment
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.calendar.PrjCalendar

/**
 * Fragments which extend this class are responsible for representing/editing
 * a duration value.
 */
abstract class AbstractTimeEditFragment : Fragment(), TimeEditTextWatcher.OnTimeEditedListener {

    /**
     * Get the currently given value in seconds.
     * Will parse the input fields.
     *
     * @return the duration in seconds
     */
    abstract fun getDuration(startTime: Int, calendar: PrjCalendar, isMilestone: Boolean): Int

    /**
     * Sets the given duration in the input fields of the fragment.
     *
     * @param seconds the duration in seconds
     */
    abstract fun setDuration(seconds: Int, calendar: PrjCalendar)

    /**
     * Calls [TaskEditFragment.timeNeedsUpdate] in its
     * parent fragment.
     */
    fun timeNeedsUpdate() {
        (parentFragment as? TaskEditFragment)?.timeNeedsUpdate()
    }
}
