package de.ixsatro.ttf

import android.os.Bundle
import de.ixsatro.ttf.dialogs.ZoomPlusDialog

class ZoomPlusAction(private val activity: ShowActiveScheduleActivity) : Function0<Unit> {
    override operator fun invoke() {
        // Skipped when no schedule is loaded. Only the duration is passed.
        activity.mSchedule?.let {
            val bundle = Bundle().apply {
                putInt("duration", it.duration)
            }
            ZoomPlusDialog().apply {
                arguments = bundle
                // A null tag means this dialog cannot be looked up by tag later.
                show(activity.supportFragmentManager, null)
            }
        }
    }
}
