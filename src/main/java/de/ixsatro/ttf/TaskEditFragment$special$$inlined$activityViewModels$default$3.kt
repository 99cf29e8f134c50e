package de.ixsatro.ttf

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class `TaskEditFragment$special$$inlined$activityViewModels$default$3`(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Default factory of the host activity; requires the fragment to be attached.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
