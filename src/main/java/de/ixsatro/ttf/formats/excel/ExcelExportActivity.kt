/*
 * Lets the user export a project to an Excel workbook, either saved to the export directory or
 * sent as an attachment through a share chooser. onOnCreate reads the project id from the
 * launching intent, fills the filename field and subscribes to the view model's write and
 * exception results. toMail and performToFile show the export view, disable the buttons, build the
 * target file from the chosen format and start the write with a destination code of 1 or 0. Either
 * observer later re-enables the buttons, and the code passed to write decides whether the result
 * is shared or reported in a dialog.
 */
package de.ixsatro.ttf.formats.excel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import de.ixsatro.ttf.AttachmentProvider
import de.ixsatro.ttf.R
import de.ixsatro.ttf.formats.ExportActivity
import java.io.File
import kotlin.ranges.coerceIn

class ExcelExportActivity : ExportActivity() {

    private val viewModel: ExcelExportViewModel by viewModels()
    private var mProjectId: Long = 0

    override fun onOnCreate(savedInstanceState: Bundle?, actionbar: ActionBar?) {
        actionbar?.setTitle(R.string.office_document)

        setMainLayout(R.layout.export_xls)
            .findViewById<View>(R.id.del_filename).setOnClickListener(this)
        // The id is -1 when the intent carries no _id extra, and that value is passed unchanged to
        // the name lookup and to every write.
        mProjectId = intent.getLongExtra("_id", -1L)
        setFilename(R.id.filename, getScheduleNameFromDB(mProjectId))

        viewModel.writeResult.observe(this, { result ->
            hideExportView()
            exportButtonsEnabled = true
            val (file, type) = result
            // 0: written to a file, 1: written as attachment to be sent
            when (type) {
                // In the attachment case, the file's last path segment is appended to the
                // attachment provider's content URI, and the activity finishes even when no file
                // came back.
                1 -> {
                    if (file != null) {
                        val filename = file.lastPathSegment
                        val uri = Uri.withAppendedPath(AttachmentProvider.getContentUri(), filename)
                        startActivity(Intent.createChooser(sendIntent
                            .putExtra(Intent.EXTRA_SUBJECT, filename)
                            .putExtra(Intent.EXTRA_STREAM, uri), null))
                    }
                    finish()
                }
                0 -> {
                    if (file != null) {
                        showMsgDialog(getString(R.string.file_saved), file.path ?: "")
                    }
                }
            }
        })
        viewModel.exceptionResult.observe(this, { exception ->
            hideExportView()
            exportButtonsEnabled = true
            handleException(R.string.error, R.string.export_failed_bug_report, exception)
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.del_filename -> (findViewById<View>(R.id.filename) as EditText).setText("")
            else -> super.onClick(v)
        }
    }

    /**
     * The selected spinner position is clamped to 0..1, so it always indexes FILE_TYPE and
     * FILE_EXT, and it is 0 when the view is missing or not a Spinner; for example, position 1
     * gives ".xls" and "hssf".
     */
    private val fileType
        get() = findViewById<View>(R.id.file_type)?.let {
            when (it) {
                is Spinner -> it.selectedItemPosition
                else -> null
            }
        }?.coerceIn(0, 1) ?: 0

    /**
     * Same clamping as fileType, applied to the time inclusion choice.
     */
    private val timeType
        get() = findViewById<View>(R.id.time_inclusion_choice)?.let {
            when (it) {
                is Spinner -> it.selectedItemPosition
                else -> null
            }
        }?.coerceIn(0, 1) ?: 0

    override fun toMail() {
        showExportView(R.string.send)
        exportButtonsEnabled = false
        val filename = getFilenameFromEditText(findViewById<View>(R.id.filename) as EditText, FILE_EXT[fileType])
        val file = AttachmentProvider.getAttachmentFile(this, filename)
        val fileType = FILE_TYPE[fileType]
        val timeType = timeType
        // Destination code 1 makes the write observer share the file instead of showing the saved
        // dialog.
        viewModel.write(mProjectId, fileType, timeType, file!!, 1)
    }

    override fun performToFile() {
        showExportView(R.string.export_to_file)
        exportButtonsEnabled = false
        val filename = getFilenameFromEditText(findViewById<View>(R.id.filename) as EditText, FILE_EXT[fileType])
        val file = File(exportDir, filename)
        val fileType = FILE_TYPE[fileType]
        viewModel.write(mProjectId, fileType, timeType, file, 0)
    }

    override fun getMimeType(): String {
        return "application/vnd.ms-excel"
    }

    override fun canHandleSchedules(): Boolean {
        return false
    }

    companion object {
        const val TYPE_XSSF = "xssf"
        const val TYPE_HSSF = "hssf"
        /**
         * FILE_TYPE and FILE_EXT are paired by index: 0 is xssf with .xlsx, 1 is hssf with .xls.
         */
        private val FILE_TYPE = arrayOf(TYPE_XSSF, TYPE_HSSF)
        private val FILE_EXT = arrayOf(".xlsx", ".xls")
    }
}
