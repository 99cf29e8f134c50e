/*
 * Gives the app's screens a shared base activity with helpers for dialogs, help, documentation,
 * calendar checks, widget refresh and export, plus the dialog fragments those helpers show. Each
 * helper that shows a fragment launches a coroutine on lifecycleScope and waits in withStarted, so
 * the fragment transaction runs only while the activity is at least started, not after its state
 * was saved. Dialog inputs travel as Bundle arguments under keys kept in the companion objects.
 * The export dialog turns a button tap into an activity start that carries the schedule id and the
 * project flag.
 */
package de.ixsatro.ttf

import android.app.AlertDialog
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.CalendarContract
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import de.ixsatro.ttf.current.OverdueWidgetProvider
import de.ixsatro.ttf.doc.ContextHelpFragment
import de.ixsatro.ttf.doc.DocumentationActivity
import de.ixsatro.ttf.doc.TutorialActivity
import de.ixsatro.ttf.formats.MSPDIExportActivity
import de.ixsatro.ttf.formats.ToPNGActivity
import de.ixsatro.ttf.formats.csv.ToCSVActivity
import de.ixsatro.ttf.formats.excel.ExcelExportActivity
import de.ixsatro.ttf.formats.pdf.PDFExportActivity

import kotlinx.coroutines.launch

abstract class ThemedActivity : PSBaseActivity() {
    /**
     * True from onStart until onSaveInstanceState; callers can read it but only this class writes
     * it.
     */
    var isFragmentOpAllowed: Boolean = false
        private set

    override fun onStart() {
        super.onStart()
        isFragmentOpAllowed = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Cleared before the super call, so the flag is already false while the state is being
        // saved.
        isFragmentOpAllowed = false
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns true only when READ_CALENDAR is granted and at least one calendar with visible=1
     * exists.
     */
    fun hasCalendar(): Boolean {
        var ret = false
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
            try {
                // use closes the cursor; a null cursor leaves ret false.
                contentResolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf("_id"), "visible=1", null, null)?.use {
                    if (it.moveToFirst()) {
                        ret = true
                    }
                }
            } catch (e: RuntimeException) {}
        }
        return ret
    }

    /**
     * Falls back to 3F if reading the display metrics throws.
     */
    val displayDensity: Float
        get() {
            try {
                return resources.displayMetrics.density
            } catch (e: Exception) { return 3F }
            }


    open fun showLegacyHelpDialog(stringId: Int) {
        // Waits until the activity is started, so show() is not run after state saving, where a
        // fragment commit would throw.
        lifecycleScope.launch {
            lifecycle.withStarted {
                val dialog = HelpDialog()
                val args = Bundle()
                args.putInt(HelpDialog.KEY_STRING_ID, stringId)
                dialog.arguments = args
                dialog.show(supportFragmentManager, HelpDialog.TAG)
            }
        }
    }

    /**
     * Read from prefs under KEY_TASK_SIZE; with nothing stored the result is 40.
     */
    val taskHeight: Int
        get() = prefs.getInt(KEY_TASK_SIZE, 40)

    fun showContextHelp(topic: Int) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                val frag = ContextHelpFragment()
                // The topic number is passed on unchanged to ContextHelpFragment.showWithArgs.
                frag.showWithArgs(supportFragmentManager, topic)
            }
        }
    }

    fun showIntroduction() {
        lifecycleScope.launch {
            lifecycle.withStarted {
                AppIntroductionDialog().show(supportFragmentManager, "de.ixsatro.ttfAppIntroductionDialog")
            }
        }
    }

    fun showTutorial() {
        startActivity(Intent(this, TutorialActivity::class.java))
    }

    /**
     * A null token is passed through to InputMethodManager as is; if the service lookup is not an
     * InputMethodManager, nothing happens.
     */
    fun hideSoftInput(windowToken: IBinder?) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
    }

    fun showDocumentation(outline: String? = null) {
        DocumentationActivity.showDocumentation(this, outline)
    }

    fun showAboutDialog() {
        lifecycleScope.launch {
            lifecycle.withStarted {
                AboutDialog().show(supportFragmentManager, "about")
            }
        }
    }

    fun showExportDialog(scheduleId: Long, isProject: Boolean) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                val arguments = Bundle()
                // These keys must match the ones ExportFragment reads: "scheduleid" and "ip".
                arguments.putLong("scheduleid", scheduleId)
                arguments.putBoolean("ip", isProject)
                val dialog = ExportFragment()
                dialog.arguments = arguments
                dialog.show(supportFragmentManager, "export")
            }
        }
    }

    /**
     * Builds a new intent on every access; CATEGORY_OPENABLE restricts the picker to documents
     * that can be opened as a stream.
     */
    protected val intentGetXMLFile: Intent
        get() = Intent(Intent.ACTION_GET_CONTENT).setType("text/xml").addCategory(Intent.CATEGORY_OPENABLE)

    protected fun updateWidget() {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            // Finds every placed instance of OverdueWidgetProvider so their list views reload.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(this, OverdueWidgetProvider::class.java))
            if (ids != null) {
                // Invalidates the collection bound to R.id.list in each widget; any exception from
                // the widget service is ignored.
                appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.list)
            }
        } catch (e: Exception) {
        }
    }

    protected fun handleException(@StringRes titleResId: Int, @StringRes messageResId: Int, exception: Exception?) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                // The stack trace is printed only once the activity is started, together with
                // showing the dialog.
                exception?.printStackTrace()
                ErrorDialog.showWithArgs(supportFragmentManager, titleResId, messageResId, exception)
            }
        }
    }

    class ExportFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val ctx = activity
            val layout = layoutInflater.inflate(R.layout.dialog_export_formats, null)
            val b = AlertDialog.Builder(ctx)
            b.setTitle(R.string.choose_export_format).setView(layout).setNegativeButton(android.R.string.cancel, null)
            // Without arguments no button gets a listener, and the dialog offers only its title,
            // layout and Cancel.
            arguments?.also {
                val projectRootid = it.getLong("scheduleid")
                val isProjectRoot = it.getBoolean("ip")
                // One listener serves all six buttons and picks the target by view id.
                val ocl = View.OnClickListener {
                    val view = it
                    val ctx = view.context

                    when (view.id) {
                        // CSV, MSPDI, PDF and PNG exports get the schedule id as "_id" and the
                        // project flag as "manual"; the Excel export gets only "_id". For example,
                        // scheduleId 7 with isProject true starts ToCSVActivity with _id=7 and
                        // manual=true.
                        R.id.csv -> ctx.startActivity(Intent(ctx, ToCSVActivity::class.java).putExtra("_id", projectRootid).putExtra("manual", isProjectRoot))
                        R.id.office -> ctx.startActivity(Intent(ctx, ExcelExportActivity::class.java).putExtra("_id", projectRootid))
                        R.id.mspdi -> ctx.startActivity(Intent(ctx, MSPDIExportActivity::class.java).putExtra("_id", projectRootid).putExtra("manual", isProjectRoot))
                        R.id.pdf -> {
                            // PDF export runs only when isPaid is true; otherwise the host, if it
                            // is a PSBaseActivity, shows its paying-users dialog.
                            if (MyApp.getInstance().isPaid) {
                                ctx.startActivity(Intent(ctx, PDFExportActivity::class.java).putExtra("_id", projectRootid).putExtra("manual", isProjectRoot))
                            } else {
                                (activity as? PSBaseActivity)?.showOnlyForPayingUsersDialog()
                            }
                        }
                        R.id.png -> ctx.startActivity(Intent(ctx, ToPNGActivity::class.java).putExtra("_id", projectRootid).putExtra("manual", isProjectRoot))
                        R.id.help -> {
                            // Opens a second, plain AlertDialog on top of the export dialog, with
                            // the export-format help text.
                            val view_ = layoutInflater.inflate(R.layout.dialog_help, null)
                            val tv = view_.findViewById<TextView>(android.R.id.text1)
                            tv.setText(R.string.help_export_formats)
                            AlertDialog.Builder(ctx)
                                    .setTitle(R.string.help)
                                    .setView(view_)
                                    .show()
                        }
                    }
                }
                layout.findViewById<View>(R.id.mspdi).setOnClickListener(ocl)
                layout.findViewById<View>(R.id.csv).setOnClickListener(ocl)
                layout.findViewById<View>(R.id.pdf).setOnClickListener(ocl)
                layout.findViewById<View>(R.id.office).setOnClickListener(ocl)
                layout.findViewById<View>(R.id.png).setOnClickListener(ocl)
                layout.findViewById<View>(R.id.help).setOnClickListener(ocl)
            }
            return b.create()
        }
    }

    class ErrorDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val b = AlertDialog.Builder(activity)
            val args = arguments
            if (args != null) {
                // A missing key makes getInt return 0 for both resource ids.
                val titleId = args.getInt(KEY_TITLE_ID)
                val msgId = args.getInt(KEY_MESSAGE_ID)
                // The exception arrives through the Bundle as a Serializable, which Throwable
                // implements.
                val ex = args.getSerializable(KEY_EXCEPTION_ID) as? Exception
                b.setTitle(titleId).setMessage(msgId).setNegativeButton(android.R.string.cancel, null)
                // The Report button is added only when an exception was supplied; showWithArgs(fm,
                // t, m, null) gives a dialog with Cancel only.
                if (ex != null) {
                    b.setPositiveButton(R.string.report) { _, _ -> MyApp.logExceptionSilently(ex) }
                }
            }
            return b.create()
        }

        companion object {

            fun showWithArgs(fm: FragmentManager?, @StringRes titleResId: Int, @StringRes messageResId: Int, exception: Exception?) {
                // A null FragmentManager makes this a no-op.
                fm?.also {
                    val args = Bundle()
                    args.putInt(KEY_TITLE_ID, titleResId)
                    args.putInt(KEY_MESSAGE_ID, messageResId)
                    args.putSerializable(KEY_EXCEPTION_ID, exception)

                    val dlg = ErrorDialog()
                    dlg.arguments = args
                    dlg.show(it, "de.ixsatro.tt.ThemedActivity.ErrorDialog")
                }
            }
        }

    }

    class AboutDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val ctx = activity
            val b = AlertDialog.Builder(ctx)
            val l = layoutInflater.inflate(R.layout.dialog_about, null)
            // Fills the version line from MyApp's appVersion through the app_version format
            // string.
            l.findViewById<TextView>(R.id.version).text = getString(R.string.app_version, MyApp.getInstance().appVersion)
            l.findViewById<Button>(R.id.os_licenses).setOnClickListener {
                // help topic with the open source licenses
                (activity as? ThemedActivity)?.showContextHelp(14)
            }
            // Stays null when there is no context, the package is not installed, or it has no
            // versionName.
            var sisyVersion: String? = null
            if (ctx != null) {
                val pkg = ctx.packageManager
                try {
                    // Looks up the plugin package named here; NameNotFoundException means it is
                    // not installed.
                    val sisyPkg = pkg?.getPackageInfo("de.ixsatro.tt.plugin.simplesync", 0)
                    sisyVersion = sisyPkg?.versionName
                } catch (e: PackageManager.NameNotFoundException) { }
            }
            // A null version shows the is_not_installed text in place of a version.
            l.findViewById<TextView>(R.id.sisy_version).text = getString(R.string.plugin_sisy, sisyVersion ?: getString(R.string.is_not_installed))
            b.setView(l).setPositiveButton(android.R.string.ok, null)
            return b.create()
        }
    }

    class HelpDialog : DialogFragment() {

        /**
         * The text comes from the KEY_STRING_ID argument, or R.string.help_connections without one.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val ctx = activity
            val layout = layoutInflater.inflate(R.layout.dialog_help, null)
            val tv = layout.findViewById<TextView>(android.R.id.text1)
            // getInt with a default covers a missing key, and the elvis covers missing arguments.
            tv.setText(arguments?.getInt(KEY_STRING_ID, R.string.help_connections) ?: R.string.help_connections)
            val b = AlertDialog.Builder(ctx)
                    .setTitle(R.string.help)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
            return b
        }

        companion object {
            /**
             * TAG is the fragment tag used by showLegacyHelpDialog; KEY_STRING_ID carries the
             * string resource id.
             */
            const val TAG = "de.ixsatro.ttf.helpdialog"
            const val KEY_STRING_ID = "de.ixsatro.ttf.string_id"
        }
    }


    companion object {
        const val KEY_TASK_SIZE = "task_size"
        /**
         * These three keys are shared between ErrorDialog.showWithArgs, which writes them, and
         * onCreateDialog, which reads them.
         */
        private const val KEY_TITLE_ID = "de.ixsatro.ttf.themed.title"
        private const val KEY_MESSAGE_ID = "de.ixsatro.ttf.themed.msg"
        private const val KEY_EXCEPTION_ID = "de.ixsatro.ttf.themed.ex"
        /**
         * A single ACTION_VIEW intent, created once with the companion object, for the app's
         * market details URI.
         */
        val rateIntent: Intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=de.ixsatro.ttf"))
    }
}
