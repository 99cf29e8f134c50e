/*
 * Keeps a ViewSwitcher in step with the selected tab. A ViewSwitcher holds at most two children,
 * so showNext toggles to the other one. It toggles only when the shown child differs from the
 * tab's position; reselecting or unselecting does nothing.
 */
package de.ixsatro.ttf.calendar

import android.view.View
import android.widget.ViewSwitcher
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.R

internal class ProjectTabListener(private val rootView: View) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // The switcher is looked up again on each selection rather than kept in a field.
        val view = rootView.findViewById<ViewSwitcher>(R.id.switch_view)
        if (view.displayedChild != tab.position) {
            view.showNext()
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}
    override fun onTabUnselected(tab: TabLayout.Tab) {}
}
