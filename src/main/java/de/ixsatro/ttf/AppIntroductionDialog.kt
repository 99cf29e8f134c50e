/*
 * Shows the introduction layout in an alert dialog with a single OK button.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class AppIntroductionDialog : DialogFragment() {
    companion object {
        const val TAG = "de.ixsatro.ttf" + "AppIntroductionDialog"
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setView(R.layout.dialog_introduction)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
