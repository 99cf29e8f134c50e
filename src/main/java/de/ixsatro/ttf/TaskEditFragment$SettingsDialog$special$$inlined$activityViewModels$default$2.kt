package de.ixsatro.ttf

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class `TaskEditFragment$SettingsDialog$special$$inlined$activityViewModels$default$2`(private val extrasProducer: (() -> CreationExtras)?, private val fragment: Fragment) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // A supplied extras producer wins; otherwise the activity's default creation extras are
        // used.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
