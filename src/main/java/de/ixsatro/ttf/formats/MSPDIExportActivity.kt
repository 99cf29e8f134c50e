/*
 * Runs the MSPDI (XML) export screen: a filename field, an OpenProj compatibility checkbox and two
 * task-data checkboxes, each saved to shared preferences. Sending by mail and saving to a file
 * both go through startSyncTask. It reads the saved preferences, opens the bundled template asset
 * and hands everything to MSPDIExportViewModel.export. The LiveData observers registered in
 * onOnCreate then hide the progress view and either show a result dialog or start the send intent.
 * Those observers must exist before any export is triggered.
 */
package de.ixsatro.ttf.formats

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.Observer
import de.ixsatro.ttf.AttachmentProvider
import de.ixsatro.ttf.R
import java.io.File
import java.io.IOException

class MSPDIExportActivity : ExportActivity() {
    private var mFilenameET: EditText? = null

    private val viewModel: MSPDIExportViewModel by viewModels()

    override fun onOnCreate(savedInstanceState: Bundle?, actionbar: ActionBar?) {
        actionbar?.setTitle(R.string.export_mspdi)
        val root = setMainLayout(R.layout.mspdi_export)
        mFilenameET = root.findViewById<EditText>(R.id.filename)
        // The suggested filename is the schedule name looked up by the "_id" intent extra, with -1
        // passed when the extra is missing.
        setFilename(R.id.filename, getScheduleNameFromDB(intent.getLongExtra("_id", -1)))
        root.findViewById<View>(R.id.del_filename).setOnClickListener(this)

        val prefs = prefs
        val cb = root.findViewById<CheckBox>(R.id.openproj_compatible)
        // The listener is attached before isChecked is restored on the next lines, so restoring
        // true writes the value back and shows the warning link. Restoring false changes nothing,
        // so the listener does not fire and show_warning keeps its layout visibility.
        cb.setOnCheckedChangeListener { _, v ->
            prefs.edit()
                    .putBoolean(KEY_OPENPROJ_COMPATIBLE, v)
                    .apply()
            findViewById<View>(R.id.show_warning).visibility = if (v) View.VISIBLE else View.GONE
        }
        cb.isChecked = prefs.getBoolean(KEY_OPENPROJ_COMPATIBLE, false)

        val cbIncludeTaskColors = root.findViewById<CheckBox>(R.id.include_task_colors)
        // Both task-data checkboxes refresh the same hint, so it stays visible while at least one
        // of them is on.
        cbIncludeTaskColors.setOnCheckedChangeListener { _, v ->
            prefs.edit().putBoolean(PREF_INCLUDE_TASK_COLORS, v).apply()
            updateIncludeTaskDataHint()
        }
        cbIncludeTaskColors.isChecked = prefs.getBoolean(PREF_INCLUDE_TASK_COLORS, false)
        val cbIncludeTaskReminders = root.findViewById<CheckBox>(R.id.include_task_reminders)
        cbIncludeTaskReminders.setOnCheckedChangeListener { _, v ->
            prefs.edit().putBoolean(PREF_INCLUDE_TASK_REMINDERS, v).apply()
            updateIncludeTaskDataHint()
        }
        cbIncludeTaskReminders.isChecked = prefs.getBoolean(PREF_INCLUDE_TASK_REMINDERS, false)

        findViewById<View>(R.id.show_warning).setOnClickListener(this)


        // On failure the progress view is hidden and the error is shown to the user.
        viewModel.exportException.observe(this, Observer {
            hideExportView()
            showMsgDialog(getString(R.string.export_mspdi), it.toString())
        })

        viewModel.savedFile.observe(this, Observer<File> { savedFile: File ->
            hideExportView()
            showMsgDialog(getString(R.string.file_saved), savedFile.absolutePath)
        })

        // The attachment URI is built from the content URI plus the bare file name, so the file
        // must sit in AttachmentProvider.getDir, the directory toMail exports into. The activity
        // closes once the send intent is started.
        viewModel.sendFile.observe(this, Observer { attachmentFile: File ->
            hideExportView()
            val attachment = Uri.withAppendedPath(AttachmentProvider.getContentUri(), attachmentFile.name)
            startActivity(
                sendIntent
                    .putExtra(Intent.EXTRA_SUBJECT, attachmentFile.name)
                    .putExtra(Intent.EXTRA_STREAM, attachment))
            finish()
        })
    }

    /**
     * This reads the preferences, not the checkboxes, which works because each listener writes its
     * preference before calling here.
     */
    private fun updateIncludeTaskDataHint() {
        val include = prefs.getBoolean(PREF_INCLUDE_TASK_COLORS, false)
                || prefs.getBoolean(PREF_INCLUDE_TASK_REMINDERS, false)
        findViewById<View>(R.id.include_in_mspdi_notes_hint).visibility = if (include) View.VISIBLE else View.GONE
    }

    override fun getMimeType(): String = "text/xml"

    override fun canHandleSchedules(): Boolean = false

    /**
     * Any view id not handled here falls through to ExportActivity.onClick.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.del_filename) {
            if (mFilenameET != null) {
                mFilenameET!!.setText("")
            }
        } else if (id == R.id.show_warning) {
            AlertDialog.Builder(this)
                .setMessage(R.string.msg_openproj_warning)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.open_website) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.projectlibre.org/")))
                }
                .show()
        } else {
            super.onClick(v)
        }
    }

    override fun toMail() {
        showExportView(R.string.send)
        startSyncTask(AttachmentProvider.getDir(this), false)
    }

    /**
     * When exportDir is null, nothing is shown and no export starts. An IOException from it is
     * only printed.
     */
    override fun performToFile() {
        try {
            val dir = exportDir
            if (dir != null) {
                showExportView(R.string.export_to_file)
                startSyncTask(File(dir), true)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

    }

    /**
     * All options come from preferences at call time, not from the checkboxes. The last export
     * argument is the inverse of the OpenProj compatibility setting.
     */
    private fun startSyncTask(path: File, toFile: Boolean) {
        val prefs = prefs
        val openproj_compat = prefs.getBoolean(KEY_OPENPROJ_COMPATIBLE, false)
        val includeTaskColors = prefs.getBoolean(PREF_INCLUDE_TASK_COLORS, false)
        val includeTaskReminders = prefs.getBoolean(PREF_INCLUDE_TASK_REMINDERS, false)

        if (mFilenameET != null) {
            val id = intent.getLongExtra("_id", -1)
            val f = File(path, getFilenameFromEditText(mFilenameET!!, ".xml"))

            // The template asset is opened again on each export, so every call gets a fresh stream
            // from the start.
            val writer = assets.open(MSPDI_TEMPLATE_FILE)

            viewModel.export(id, f, writer, toFile, includeTaskColors, includeTaskReminders, !openproj_compat)
        }
    }

    companion object {

        private const val KEY_OPENPROJ_COMPATIBLE = "mspdi_openproj_comp"

        private const val PREF_INCLUDE_TASK_COLORS = "mspdi_include_task_colors"
        private const val PREF_INCLUDE_TASK_REMINDERS = "mspdi_include_task_reminders"

        /**
         * Name of the asset that supplies the MSPDI template for every export.
         */
        const val MSPDI_TEMPLATE_FILE = "template.xml_"

    }
}
