/*
 * Returns the activity's ViewModelStore, reading it from the activity each time it is invoked.
 */
package de.ixsatro.ttf

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
