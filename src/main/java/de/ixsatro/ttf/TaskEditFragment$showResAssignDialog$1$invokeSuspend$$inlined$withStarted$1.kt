package de.ixsatro.ttf

import android.os.Bundle
import de.ixsatro.ttf.res.ResAssignBottomSheetFragment

class `TaskEditFragment$showResAssignDialog$1$invokeSuspend$$inlined$withStarted$1`(private val fragment: TaskEditFragment) : () -> Unit {
    override fun invoke() {
        val dialog = ResAssignBottomSheetFragment()
        val args = Bundle()
        // Arguments survive fragment recreation, unlike constructor parameters, so the id travels
        // in the bundle.
        args.putLong("taskid", fragment.mTaskId)
        dialog.arguments = args
        dialog.show(fragment.childFragmentManager, "de.ixsatro.ttf.res.ResAssignBottomSheetFragment")
    }
}
