/*
 * Opens SearchTaskFragment with the tag "search_task" and sets its "manual" argument from the
 * activity's mIsProject flag. The nested Running class does the same for
 * ShowActiveScheduleActivity, with "manual" always true.
 */
package de.ixsatro.ttf

import android.os.Bundle

private class SearchTaskAction(private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        val fragment = SearchTaskFragment()
        val args = Bundle()
        // The flag is read when the action runs, not when it is built.
        args.putBoolean("manual", activity.mIsProject)
        fragment.arguments = args
        fragment.show(activity.supportFragmentManager, "search_task")
    }

    /**
     * The same action for the running schedule's screen.
     */
    class Running(private val activity: ShowActiveScheduleActivity) : Function0<Unit> {
        override operator fun invoke() {
            SearchTaskFragment().apply {
                arguments = Bundle().apply { putBoolean("manual", true) }
            }.show(activity.supportFragmentManager, "search_task")
        }
    }
}
