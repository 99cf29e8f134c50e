package de.ixsatro.ttf

import android.os.Bundle

import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.dialogs.ZoomPlusDialog

/**
 * Opens the zoom dialog, passing the schedule's duration.
 */
private class ZoomPlusAction(private val schedule: Schedule, private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        val args = Bundle()
        // Read when invoked, so the dialog gets the current duration.
        args.putInt("duration", schedule.duration)
        val zpd = ZoomPlusDialog()
        zpd.arguments = args
        zpd.show(activity.supportFragmentManager, null)
    }
}
