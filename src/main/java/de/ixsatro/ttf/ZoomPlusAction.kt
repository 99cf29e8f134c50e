/*
 * Shows ZoomPlusDialog without a tag, passing a schedule's duration as "duration". The outer class
 * uses the schedule it was built with. Running reads the screen's mSchedule when invoked and shows
 * nothing if it is null.
 */
package de.ixsatro.ttf

import android.os.Bundle

import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.dialogs.ZoomPlusDialog

private class ZoomPlusAction(private val schedule: Schedule, private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        val args = Bundle()
        args.putInt("duration", schedule.duration)
        val zpd = ZoomPlusDialog()
        zpd.arguments = args
        zpd.show(activity.supportFragmentManager, null)
    }

    /**
     * The same action for the running schedule's screen.
     */
    class Running(private val activity: ShowActiveScheduleActivity) : Function0<Unit> {
        override operator fun invoke() {
            activity.mSchedule?.let {
                val bundle = Bundle().apply {
                    putInt("duration", it.duration)
                }
                ZoomPlusDialog().apply {
                    arguments = bundle
                    // The qualifier is needed because inside apply, a bare activity would resolve
                    // to the dialog's own activity property, which is not yet attached.
                    show(this@Running.activity.supportFragmentManager, null)
                }
            }
        }
    }
}
