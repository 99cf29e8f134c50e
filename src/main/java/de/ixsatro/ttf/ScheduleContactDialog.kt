/*
 * Shows the resources assigned to one task as a single-choice list and opens the chosen entry in
 * the contacts app. The task id travels in the fragment arguments under "taskid", which
 * showWithArgs sets before showing. onCreateDialog reads it back to fill the list from the project
 * held by the activity-scoped view model.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.core.Resource

class ScheduleContactDialog : DialogFragment() {
    private val viewModel: ScheduleViewModel by activityViewModels()

    fun showWithArgs(fm: FragmentManager, taskId: Long) {
        val args = Bundle()
        args.putLong("taskid", taskId)
        arguments = args
        show(fm, this::class.java.canonicalName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity ?: throw IllegalStateException()
        val builder = AlertDialog.Builder(context)
        val adapter = ArrayAdapter<Resource>(
            context,
            android.R.layout.select_dialog_singlechoice,
            ArrayList(1)
        )
        builder.setTitle(R.string.view_res_contact)
            .setNegativeButton(android.R.string.cancel, null)
            .setSingleChoiceItems(adapter, 0) { arg0, arg1 ->
                val lw = (arg0 as AlertDialog).listView
                // Appending the resource's lookup key to the contacts lookup URI gives the URI
                // that ACTION_VIEW opens.
                val contactUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI
                val resource = lw.getItemAtPosition(arg1) as Resource
                val selectedContactUri =
                    Uri.withAppendedPath(contactUri, resource.lookupKey)
                val intent = Intent(Intent.ACTION_VIEW, selectedContactUri)
                startActivity(intent)
            }
        val args = arguments
        // Without arguments, or with no project loaded, the adapter stays empty and the dialog
        // shows only its title and cancel button.
        if (args != null) {
            val taskId = args.getLong("taskid", -1L)
            val schedule = viewModel.mProject
            val contacts = schedule?.getResAssignment(taskId)
            contacts?.forEach { adapter.add(it) }
        }
        return builder.create()
    }
}
