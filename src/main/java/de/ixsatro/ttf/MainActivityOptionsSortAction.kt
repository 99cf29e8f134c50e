/*
 * Shows SortMainListDialog, passing the activity's isProject value as its manual argument.
 */
package de.ixsatro.ttf

import android.os.Bundle
import de.ixsatro.ttf.dialogs.SortMainListDialog

private class MainActivityOptionsSortAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        SortMainListDialog().apply {
            arguments = Bundle(1).apply {
                // Qualified because inside the outer apply an unqualified activity would resolve
                // to the dialog fragment's own, still unattached, activity.
                putBoolean("manual", this@MainActivityOptionsSortAction.activity.isProject)
            }
        }.show(activity.supportFragmentManager, "main_list_sort")
    }
}
