/*
 * Shows AskToCreateCalendarDialog for the given id, passing the id as "_id" in its arguments and
 * using the tag "default_calendar".
 */
package de.ixsatro.ttf

import android.os.Bundle

private class CalendarAction(private val id: Long, private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        val args = Bundle()
        args.putLong("_id", id)
        val fragment = AskToCreateCalendarDialog()
        fragment.arguments = args
        fragment.show(activity.supportFragmentManager, "default_calendar")
    }
}
