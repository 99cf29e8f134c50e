/*
 * Tells the user that a feature needs the paid version; cancel just closes, and the buy button
 * opens BuyFullVersionDialog.
 */
package de.ixsatro.ttf.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import de.ixsatro.ttf.R

class OnlyForPayingUsersDialog : DialogFragment() {

    companion object {
        const val DIALOG_TAG = "only_for_paying_users"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.only_for_paying_users_title)
                .setMessage(R.string.only_for_paying_users_msg)
                .setNegativeButton(android.R.string.cancel, null)
        // The purchase dialog is shown on the parent fragment manager, because the button click
        // dismisses this dialog.
        builder.setPositiveButton(R.string.buy) { _, _ ->
            BuyFullVersionDialog().show(parentFragmentManager, "tag_full_version")
        }
        return builder.create()
    }
}
