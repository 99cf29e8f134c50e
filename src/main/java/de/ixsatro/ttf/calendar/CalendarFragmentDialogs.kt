/*
 * Opens CalendarFragment's dialogs as child fragments. The clicked position, plus the time for the
 * times dialog, is passed through the argument bundle so it survives re-creation.
 */
package de.ixsatro.ttf.calendar

import android.os.Bundle

internal fun CalendarFragment.showFreeTimeDialog(pos: Int) {
    val ft = CalendarFragment.FreeTimeDialog()
    val b = Bundle()
    b.putInt("pos", pos)
    ft.arguments = b
    // Showing it through childFragmentManager ties the dialog to this fragment rather than to the
    // activity.
    ft.show(childFragmentManager, "dialog_free_time")
}

internal fun CalendarFragment.showTimesDialog(time: Int, clickedPosition: Int) {
    val tD = CalendarFragment.TimesDialog()
    val b2 = Bundle()
    b2.putInt("time", time)
    b2.putInt("pos", clickedPosition)
    tD.arguments = b2
    tD.show(childFragmentManager, "dialog_times")
}
