/*
 * Adapts a Kotlin function to a lifecycle Observer, forwarding each changed value to it.
 */
package de.ixsatro.ttf

import androidx.lifecycle.Observer

private class MainActivitySamObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    // Observers wrapping the same function are considered equal
    override fun equals(other: Any?): Boolean {
        return other is MainActivitySamObserver && function == other.function
    }

    /**
     * Matches equals, so equal wrappers hash alike.
     */
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
