/*
 * Supplies the activity's default ViewModel factory on demand, so callers can use it as a plain
 * function.
 */
package de.ixsatro.ttf

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
