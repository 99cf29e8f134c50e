/*
 * Supplies CreationExtras for a ViewModel lookup: the passed producer's result if present, else
 * the hosting activity's default extras.
 */
package de.ixsatro.ttf.calendar

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class CalendarFragmentCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?, private val fragment: Fragment
) : () -> CreationExtras {
    /**
     * requireActivity throws when the fragment is detached, so call this only while it is
     * attached.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: this.fragment.requireActivity().defaultViewModelCreationExtras
}
