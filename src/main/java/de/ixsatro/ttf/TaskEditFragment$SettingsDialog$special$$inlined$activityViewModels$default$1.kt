package de.ixsatro.ttf

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class `TaskEditFragment$SettingsDialog$special$$inlined$activityViewModels$default$1`(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Throws if the fragment is not attached to an activity.
        return fragment.requireActivity().viewModelStore
    }
}
