/*
 * Returns the activity's ViewModelStore, so ViewModels obtained through it are shared with the
 * activity.
 */
package de.ixsatro.ttf.calendar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class CalendarFragmentViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = this.fragment.requireActivity().viewModelStore
}
