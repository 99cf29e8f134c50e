package de.ixsatro.ttf

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * The activity's defaults are used only when no extras supplier is given.
 */
private class CreationExtrasProvider(private val ex: (()->CreationExtras)?, private val activity: ComponentActivity) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = ex?.invoke() ?: activity.defaultViewModelCreationExtras
}
