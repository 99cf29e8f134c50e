/*
 * Shows the SendBrokenProject dialog for the given project id, passing the id as "_id" and using
 * the tag "broken_project".
 */
package de.ixsatro.ttf

import android.os.Bundle

import de.ixsatro.ttf.dialogs.SendBrokenProject

private class ProjectBrokenAction(private val id: Long?, private val activity: ScheduleActivity) : Function0<Unit> {
    override fun invoke() {
        // Send project broken
        val args = Bundle()
        // A null id makes this throw NullPointerException before any dialog is built.
        args.putLong("_id", id!!)
        val sbf = SendBrokenProject()
        sbf.arguments = args
        sbf.show(activity.supportFragmentManager, "broken_project")
    }
}
