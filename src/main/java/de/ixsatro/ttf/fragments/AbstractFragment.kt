/*
 * Tracks whether fragment transactions may run: the flag turns on in onStart and off just before
 * instance state is saved.
 */
package de.ixsatro.ttf.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class AbstractFragment : Fragment() {

    protected var isFragmentOpAllowed = false
        private set

    override fun onStart() {
        super.onStart()
        isFragmentOpAllowed = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        isFragmentOpAllowed = false
        super.onSaveInstanceState(outState)
    }
}
