/*
 * Bottom sheet that asks for an Excel import password and hands it to the hosting
 * ExcelImportActivity. The import button passes the entered text to loadWithPassword and then
 * dismisses the sheet, while cancelling finishes the activity instead.
 */
package de.ixsatro.ttf.formats.excel

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.ixsatro.ttf.R

class ExcelImportPwdBottomSheetDialog : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.excel_import_pwd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Names the fragment so that the click lambda can dismiss it.
        val dialog = this

        val importBtn = view.findViewById<Button>(R.id.import_excel)
        importBtn.setOnClickListener { _ ->
            val pwdInput = view.findViewById<EditText>(R.id.pwd)
            val pwd = pwdInput.text.toString()
            (activity as? ExcelImportActivity)?.loadWithPassword(pwd)
            dialog.dismiss()
        }
    }

    /**
     * This runs on back press or an outside touch, not on dismiss(), so only abandoning the prompt
     * ends the import.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity as? ExcelImportActivity)?.finish()
    }
}
