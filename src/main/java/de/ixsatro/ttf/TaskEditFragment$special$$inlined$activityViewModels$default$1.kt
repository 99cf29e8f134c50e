package de.ixsatro.ttf

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class `TaskEditFragment$special$$inlined$activityViewModels$default$1`(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Activity-scoped store, so the view model is shared across the activity's fragments.
        return fragment.requireActivity().viewModelStore
    }
}
