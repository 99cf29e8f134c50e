/*
 * Shows one of two sync dialogs, chosen by the activity's mSiSyInstalled flag.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.sync.SimpleSyncDownDialog
import de.ixsatro.ttf.sync.SimpleSyncInstall

private class MainActivityNavigationSyncAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // True picks SimpleSyncDownDialog and false picks SimpleSyncInstall; either one is shown
        // under its own dialogTag.
        when (val dialog: AbstractDialogFragment = if (activity.mSiSyInstalled)
            SimpleSyncDownDialog() else SimpleSyncInstall()) {
            else -> dialog.show(activity.supportFragmentManager, dialog.dialogTag)
        }
    }
}
