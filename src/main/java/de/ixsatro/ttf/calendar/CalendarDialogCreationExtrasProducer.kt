/*
 * Supplies CreationExtras for a ViewModel lookup: the given producer's result when one is passed,
 * otherwise the hosting activity's default extras.
 */
package de.ixsatro.ttf.calendar

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class CalendarDialogCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?, private val fragment: Fragment
) : () -> CreationExtras {
    /**
     * requireActivity throws if the fragment is not attached, so this must be invoked while it is
     * attached.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: this.fragment.requireActivity().defaultViewModelCreationExtras
}
