package de.ixsatro.ttf

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class `TaskEditFragment$SettingsDialog$special$$inlined$activityViewModels$default$3`(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Throws if called before the fragment is attached to an activity.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
