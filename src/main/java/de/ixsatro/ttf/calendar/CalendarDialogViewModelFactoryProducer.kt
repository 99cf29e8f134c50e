/*
 * Returns the hosting activity's default ViewModel factory, so ViewModels are created the way the
 * activity would create them.
 */
package de.ixsatro.ttf.calendar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class CalendarDialogViewModelFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = this.fragment.requireActivity().defaultViewModelProviderFactory
}
