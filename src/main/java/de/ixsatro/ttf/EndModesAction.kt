/*
 * Ends any active interaction mode by clearing the overlay reference. While a mode is set, it also
 * removes the overlay fragment, turns off event highlighting and resets the toggle icon.
 */
package de.ixsatro.ttf

import android.widget.ImageButton

import de.ixsatro.ttf.gantt.ICanInteract

private class EndModesAction(private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        activity.mOverlayFragment = null
        if (activity.viewModel.mMode != -1) {
            val fragmentManager = activity.supportFragmentManager
            val frag = fragmentManager.findFragmentByTag("overlay")
            if (frag != null)
                fragmentManager.beginTransaction().remove(frag).commit()
            (activity.prjFragment as? ICanInteract)?.setHighlightEventState(false)
            activity.findViewById<ImageButton>(R.id.toggle_interaction_mode)
                .setImageResource(R.drawable.ic_format_list_bulleted_black_24dp)
            activity.setDefaultMode()
        }
        // This reset comes after the check, so a second call finds -1 and skips the cleanup.
        activity.viewModel.mMode = -1
    }
}
