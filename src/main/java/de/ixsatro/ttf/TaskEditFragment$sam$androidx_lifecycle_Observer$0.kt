package de.ixsatro.ttf

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class `TaskEditFragment$sam$androidx_lifecycle_Observer$0`<T>(private val function: Function1<T, Unit>) : Observer<T>, FunctionAdapter {
    // Two SAM wrappers are equal when they wrap the same function
    override fun equals(other: Any?): Boolean {
        if((other is Observer<*>) && (other is FunctionAdapter) && (getFunctionDelegate() == other.getFunctionDelegate())) return true
        else return false
    }

    /**
     * Exposed so other adapters can compare against the same function.
     */
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Hash follows the wrapped function so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: T) {
        function(value)
    }
}
