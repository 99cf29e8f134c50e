/*
 * Puts the given fragment into the activity's fragment container under the given tag, replacing
 * what is there and adding the swap to the back stack so Back returns to the previous screen.
 */
package de.ixsatro.ttf

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

private class AttachFragmentAction(private val activity: ScheduleActivity, private val fragment: Fragment, private val tag: String) : Function0<Unit> {
    override fun invoke() {
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .addToBackStack(null)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()
    }
}
