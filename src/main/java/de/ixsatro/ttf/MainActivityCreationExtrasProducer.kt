/*
 * Supplies view-model creation extras, using the caller's producer when one is given and otherwise
 * falling back to the activity's default extras.
 */
package de.ixsatro.ttf

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class MainActivityCreationExtrasProducer(private val extrasProducer: (() -> CreationExtras)?,
                                                 private val thisViewModels: ComponentActivity) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: thisViewModels.defaultViewModelCreationExtras
    }
}
