package de.ixsatro.ttf

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class `TaskEditFragment$special$$inlined$activityViewModels$default$2`(private val extrasProducer: (() -> CreationExtras)?, private val fragment: Fragment) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Extras from the given producer take precedence over the activity's defaults.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
