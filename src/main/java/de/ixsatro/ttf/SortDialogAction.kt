/*
 * Shows the sort dialog named by the current project fragment. Nothing happens when there is no
 * fragment, when it cannot sort or when it names no class.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.dialogs.AbstractSortDialog

private class SortDialogAction(private val activity: ScheduleActivity, private val schedule: Schedule) : Function0<Unit> {
    override fun invoke() {
        val prjFragment = activity.prjFragment
        if ((prjFragment != null) && prjFragment.canSort()) {
            val className = prjFragment.getSortClassName()
            if (className != null) {
                // The dialog is built by class name through the fragment factory. A class that is
                // not an AbstractSortDialog makes the cast throw ClassCastException.
                val fragment = activity.supportFragmentManager.fragmentFactory
                    .instantiate(activity.classLoader, className)
                        as AbstractSortDialog
                fragment.arguments = fragment.getSortArguments(schedule)
                fragment.show(activity.supportFragmentManager, fragment.fragmentTag)
            }
        }
    }
}
