/*
 * Backs up and restores data as an XML file, kept either at a shared export location or in a
 * private app directory from which it is handed to a share target. Button clicks call the view
 * model's export or import. Results come back as LiveData to observers registered in onCreate,
 * which toggle a progress frame, show snackbars and, when asked, start the share flow. The share
 * result is stored in preferences as the last remote backup time. That time is shown next to the
 * local file's size and modification time.
 */
package de.ixsatro.ttf

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils.FORMAT_ABBREV_ALL
import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_TIME
import android.text.format.DateUtils.formatDateTime
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import com.google.android.material.snackbar.Snackbar

import de.ixsatro.ttf.util.Utils

import java.io.File

import kotlinx.coroutines.launch

class BackupAndRestoreActivity : ThemedActivity(), View.OnClickListener {
    /**
     * Receives the file chosen for a remote restore; a result without an intent or without a data
     * URI is ignored. Registering as a property initializer happens during construction, which is
     * before the activity reaches STARTED, as registerForActivityResult requires.
     */
    private val getBackup: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val intent: Intent = result.data ?: return@registerForActivityResult
            val uri = intent.data ?: return@registerForActivityResult
            lifecycleScope.launch {
                // withStarted suspends until the lifecycle is at least STARTED, so the import does
                // not begin while the activity is stopped.
                withStarted {
                    mBARViewModel.`import`(uri, contentResolver)
                }
            }
        }

    /**
     * Assigned in onCreate, before any observer or button click can reach it.
     */
    lateinit var mBARViewModel: BackupAndRestoreViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.backup_and_restore)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.setToolbarNavigationClickListener { onBackPressedDispatcher.onBackPressed() }
        // With the drawer indicator off the toolbar shows the up arrow, and its clicks go to the
        // back dispatcher instead of opening the drawer.
        toggle.isDrawerIndicatorEnabled = false
        val actionBar = supportActionBar
        actionBar?.apply {
            setTitle(R.string.backup)
            setDisplayHomeAsUpEnabled(true)
        }


        findViewById<View>(R.id.local_backup).setOnClickListener(this)
        findViewById<View>(R.id.local_restore).setOnClickListener(this)
        findViewById<View>(R.id.remote_backup).setOnClickListener(this)
        findViewById<View>(R.id.remote_restore).setOnClickListener(this)

        mBARViewModel = ViewModelProvider(this).get(BackupAndRestoreViewModel::class.java)
        mBARViewModel.isUpdating.observe(this) { updating ->
            findViewById<View>(R.id.import_frame).visibility =
                if (updating) View.VISIBLE else View.GONE
        }
        // The Boolean decides whether TaskNotificationService is started after a successful
        // import.
        mBARViewModel.importSuccess.observe(this) { triggerSync ->
            showSnackbar(R.string.backup_successful, Snackbar.LENGTH_LONG)
            if (triggerSync) {
                startService(Intent(this, TaskNotificationService::class.java))
            }
        }
        mBARViewModel.importFailure.observe(this) {
            showSnackbar(getString(R.string.couldnt_open_file), Snackbar.LENGTH_LONG)
        }
        // The pair's flag picks the next step: true shares the private file, false only refreshes
        // the file info, which also re-enables the backup buttons.
        mBARViewModel.sendExportFile.observe(this) { fileWithAlarms: Pair<File, Boolean> ->
            if (fileWithAlarms.second) {
                sendPrivateFile()
            } else {
                updateLocalFileInfo()
            }
            showSnackbar(R.string.msg_export_db_finished, Snackbar.LENGTH_LONG)
        }
        mBARViewModel.exportFailure.observe(this) {
            showSnackbar(getString(R.string.msg_export_db_failed), Snackbar.LENGTH_LONG)
        }

        updateLocalFileInfo()
    }

    private fun showSnackbar(msg: String, len: Int) {
        Snackbar.make(findViewById(R.id.coordinatorLayout), msg, len).show()
    }

    private fun showSnackbar(@StringRes msgId: Int, len: Int) {
        showSnackbar(getString(msgId), len)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.local_backup -> export(false)
            // Local restore reads the export file directly, with no picker.
            R.id.local_restore -> mBARViewModel.`import`(getLocalBackupFile(), contentResolver)
            R.id.remote_backup -> export(true)
            // Remote restore lets the user pick a file through a chooser that wraps
            // intentGetXMLFile; the pick arrives in getBackup.
            R.id.remote_restore -> getBackup.launch(Intent.createChooser(intentGetXMLFile, null))
        }
    }

    private val privateBackupFile: File
        get() = File(privateBackupDir, BACKUP_LOCAL_FILE_NAME)

    /**
     * With stayPrivate true the backup goes into the backup subdirectory of filesDir, created on
     * demand, ready to be shared. With false it goes to the file from Utils.getExportFile. Both
     * backup buttons stay disabled until a later step re-enables them.
     */
    fun export(stayPrivate: Boolean) {
        enableButtons(false)
        if (stayPrivate) {
            val publicFile: File = privateBackupDir
            if (!publicFile.exists()) {
                publicFile.mkdirs()
            }
        }
        val file = if (stayPrivate) privateBackupFile else getLocalBackupFile()
        mBARViewModel.export(file, stayPrivate)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.backup_opts, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.help) {
            AlertDialog.Builder(this).setTitle(R.string.help).setMessage(R.string.help_backup)
                .setPositiveButton(android.R.string.ok, null).show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun enableButtons(status: Boolean) {
        findViewById<View>(R.id.local_backup)?.setEnabled(status)
        findViewById<View>(R.id.remote_backup)?.setEnabled(status)
    }

    /**
     * Re-enables the backup buttons and refreshes both info lines. For a missing local file,
     * java.io.File reports a length of 0 and a time of 0. A stored remote time of 0 means no send
     * has been recorded, so it is shown as a dash.
     */
    private fun updateLocalFileInfo() {
        enableButtons(true)
        findViewById<TextView>(R.id.local_file)?.apply {
            val localBackupFile = getLocalBackupFile()
            val time = formatDateTime(
                this@BackupAndRestoreActivity, localBackupFile.lastModified(),
                FORMAT_SHOW_TIME or FORMAT_SHOW_DATE or FORMAT_ABBREV_ALL
            )
            text = getString(R.string.backup_local_file_info, localBackupFile.length(), time)
        }
        findViewById<TextView>(R.id.last_remote_backup)?.apply {
            val time = prefs.getLong(PREF_REMOTE_BACKUP_TIME, 0)
            text = getString(
                R.string.backup_remote_time,
                if (time == 0L) "-" else formatDateTime(
                    this@BackupAndRestoreActivity, time,
                    FORMAT_SHOW_TIME or FORMAT_SHOW_DATE or FORMAT_ABBREV_ALL
                )
            )
        }
    }

    private fun getLocalBackupFile(): File {
        return Utils.getExportFile(BACKUP_LOCAL_FILE_NAME)
    }

    private val privateBackupDir: File get() = File(filesDir, BACKUP_REMOTE_PATH)

    private fun sendPrivateFile() {
        // FileProvider.getUriForFile throws IllegalArgumentException unless the provider for this
        // authority covers the private backup directory.
        val authority = MyApp.getInstance().makeAuthority(".backup")
        val uriForFile = FileProvider.getUriForFile(this, authority, privateBackupFile)
        val fileName = getString(R.string.backup_filename)
        val target: Intent = Intent(Intent.ACTION_SEND).setType("text/xml")
            .putExtra(Intent.EXTRA_STREAM, uriForFile)
            .putExtra(Intent.EXTRA_SUBJECT, fileName)
        sendBackup.launch(target)
    }

    /**
     * Registered as a property initializer, like getBackup, so it exists before sendPrivateFile
     * can launch it.
     */
    private val sendBackup: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // ACTION_SEND defines no result, so most share targets return RESULT_CANCELED.
            if (result.resultCode == Activity.RESULT_OK || result.resultCode == Activity.RESULT_CANCELED) {
                // Records the send time in epoch milliseconds; updateLocalFileInfo then shows it
                // and re-enables the buttons.
                prefs.edit().putLong(PREF_REMOTE_BACKUP_TIME, System.currentTimeMillis()).apply()
                updateLocalFileInfo()
            } else {
                // Any other result code counts as a failed send: no time is stored, and the
                // indefinite snackbar stays until dismissed.
                enableButtons(true)
                showSnackbar(R.string.backup_remote_send_error, Snackbar.LENGTH_INDEFINITE)
            }
        }

    companion object {
        /**
         * The local name is used both for the shared export file and for the private copy.
         * BACKUP_REMOTE_PATH names the subdirectory of filesDir, and PREF_REMOTE_BACKUP_TIME keys
         * the last successful share time.
         */
        private const val BACKUP_LOCAL_FILE_NAME = "backup.xml"
        private const val BACKUP_REMOTE_PATH = "backup"
        private const val PREF_REMOTE_BACKUP_TIME = "de.ixsatro.ttf.backup_remote_time"
    }
}
