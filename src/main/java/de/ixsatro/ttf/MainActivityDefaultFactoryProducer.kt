/*
 * Returns the activity's default view-model factory on each call, reading it when invoked instead
 * of capturing it at construction.
 */
package de.ixsatro.ttf

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class MainActivityDefaultFactoryProducer(private val thisViewModels: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return thisViewModels.defaultViewModelProviderFactory
    }
}
