package de.ixsatro.ttf

import android.os.Bundle

class SearchTaskAction(private val activity: ShowActiveScheduleActivity) : Function0<Unit> {
    override operator fun invoke() {
        SearchTaskFragment().apply {
            // This action always sets "manual" to true.
            arguments = Bundle().apply { putBoolean("manual", true) }
        }.show(activity.supportFragmentManager, "search_task")
    }
}
