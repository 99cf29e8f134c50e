/*
 * Opens the show-modes dialog as a callable action, passing activity.mIsProject and whether the
 * activity's project fragment is a GanttFragment as boolean arguments.
 */
package de.ixsatro.ttf

import android.os.Bundle
import de.ixsatro.ttf.dialogs.ShowModesDialog
import de.ixsatro.ttf.gantt.GanttFragment

class ShowModesAction(val activity: ScheduleActivity) : () -> Unit {
    override fun invoke() {
        val dialog = ShowModesDialog()
        val args = Bundle()
        args.putBoolean("de.ixsatro.ttfmanual", activity.mIsProject)
        args.putBoolean("de.ixsatro.ttfis_gantt", activity.prjFragment is GanttFragment)
        dialog.arguments = args
        dialog.show(activity.supportFragmentManager, "show_modes")
    }
}
