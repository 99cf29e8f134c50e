package de.ixsatro.ttf

import android.os.Bundle

class `TaskEditFragment$showSettingsDialog$1$invokeSuspend$$inlined$withStarted$1`(private val fragment: TaskEditFragment) : () -> Unit {
    override fun invoke() {
        val args = Bundle(1)
        // Snapshot taken when shown; later working-time changes don't reach the open dialog.
        args.putBoolean("task_edit_time_type", fragment.isWorkingTime())
        val dialog = TaskEditFragment.SettingsDialog()
        dialog.arguments = args
        dialog.show(fragment.childFragmentManager, "te_settings")
    }
}
