/*
 * Asks for the name of a duplicate of a project, prefilled with the original name. On OK it calls
 * MainActivity.duplicate with the project id, the trimmed name and the copy-calendars flag.
 * showWithArgs stores these values in the arguments and shows the dialog under the class's
 * canonical name.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class MainDuplicateDialog : DialogFragment() {

    fun showWithArgs(fm: FragmentManager, prjId: Long, originalName: String, copyCalendars: Boolean) {
        arguments = Bundle().apply {
            putLong("_id", prjId)
            putString("name", originalName)
            putBoolean("calendar_id", copyCalendars)
        }
        show(fm, javaClass.canonicalName)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException()

        val adb = AlertDialog.Builder(activity).run {
            val et = EditText(context)
            arguments.let { args ->
                et.setText(args?.getString("name", "") ?: "")
            }
            et.setHint(R.string.duplicate)
            setTitle(R.string.duplicate).setView(et)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        arguments?.let { args ->
                            val prjId = args.getLong("_id", -1)
                            // A blank or whitespace-only entry becomes null; for example "  "
                            // trims to "" and is passed on as null.
                            val newName = et.text.toString().trim().takeIf { it.isNotEmpty() }
                            val copyCalendars = args.getBoolean("calendar_id")
                            (this@MainDuplicateDialog.activity as? MainActivity)?.duplicate(prjId, newName, copyCalendars)
                        }
                    }
        }

        return adb.create()
    }
}
