/*
 * Opens ProjectProperties for the view model's current project id and the isManual flag, attaching
 * it through the activity's attachFragment with the tag "prj_props".
 */
package de.ixsatro.ttf

import android.os.Bundle

private class ProjectPropertiesAction(private val activity: ScheduleActivity, private val isManual: Boolean) : Function0<Unit> {
    override fun invoke() {
        val bundle = Bundle()
        bundle.putLong("_id", activity.viewModel.mProjectId)
        bundle.putBoolean("is_manual", isManual)
        val fragment = ProjectProperties()
        fragment.arguments = bundle
        activity.attachFragment(fragment, "prj_props")
    }
}
