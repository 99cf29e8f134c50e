/*
 * Adapts a Kotlin lambda to a lifecycle Observer and forwards each changed value to it.
 */
package de.ixsatro.ttf

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverWrapper<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * Exposes the wrapped lambda so that equality can compare wrappers by the function they
     * delegate to.
     */
    override fun getFunctionDelegate(): Function<*> = function

    // Two wrappers are equal when they delegate to the same function
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    /**
     * Hashes the delegate, so equal wrappers, which share a delegate, get equal hash codes.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
