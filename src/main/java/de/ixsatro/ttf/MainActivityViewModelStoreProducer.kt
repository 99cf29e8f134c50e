/*
 * Returns the activity's ViewModelStore on each call, reading it when invoked rather than at
 * construction.
 */
package de.ixsatro.ttf

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class MainActivityViewModelStoreProducer(private val thisViewModels: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return thisViewModels.viewModelStore
    }
}
