/*
 * Checks what MainActivity starts or shows from its entry points. These include the options menu,
 * views opened by other apps, the drawer, the buy button, the rate hint, a widget row and a
 * cloud-sync broadcast. Imports are followed up to the importer intent or the error dialog.
 * Screens opened by the drawer are checked through the intent that was started, and dialogs
 * through their fragment tag. Settings such as the start counter are seeded through MyApp's shared
 * preferences before MainActivity starts.
 */
package de.ixsatro.ttf.main

import de.ixsatro.ttf.await
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.google.android.material.navigation.NavigationView
import de.ixsatro.ttf.BackupAndRestoreActivity
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.PluginHost
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ShowActiveScheduleActivity
import de.ixsatro.ttf.current.OverdueWidgetSettingsActivity
import de.ixsatro.ttf.doc.ContextHelpFragment
import de.ixsatro.ttf.doc.DocumentationActivity
import de.ixsatro.ttf.doc.TutorialActivity
import de.ixsatro.ttf.formats.csv.CSVActivity
import de.ixsatro.ttf.formats.excel.ExcelImportActivity
import de.ixsatro.ttf.sync.SimpleSyncDownDialog
import de.ixsatro.ttf.sync.SimpleSyncInstall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** Options menu, files from other apps, drawer, buy button, rate hint, widget launch, sync refresh. */
@RunWith(RobolectricTestRunner::class)
class MainMenusTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The dialog is dismissed and the queue idled before returning. The next call then waits for a
     * new error dialog, not this one.
     */
    private fun MainActivity.errorMessage(): List<String> {
        await("error dialog") { supportFragmentManager.findFragmentByTag("de.ixsatro.tt.ThemedActivity.ErrorDialog") != null }
        val d = dialog<DialogFragment>("de.ixsatro.tt.ThemedActivity.ErrorDialog")
        return texts(d.dialog!!.window!!.decorView).also { d.dismiss(); idle() }
    }

    /** Picks [item] in the options menu, answers the file chooser with [file]; returns what was asked for. */
    private fun MainActivity.importWith(item: Int, file: Uri): Intent {
        onOptionsItemSelected(RoboMenuItem(item))
        val chooser = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(this).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        idle()
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun importMenuPicksAFileAndHandsItToTheImporter() {
        val a = startMain()
        val csv = Uri.parse("content://files/plan.csv")
        // The CSV importer receives the file as the "content" extra, while the Excel importer
        // below receives it as the intent's data.
        val get = a.importWith(R.id.import_csv_mi_main, csv)
        assertEquals(listOf("text/csv", "text/comma-separated-values"), get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        var importer = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CSVActivity::class.java.name, importer.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(csv, importer.getParcelableExtra<Uri>("content"))

        val xlsx = Uri.parse("content://files/plan.xlsx")
        a.importWith(R.id.import_excel_mi_main, xlsx)
        importer = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ExcelImportActivity::class.java.name, importer.component!!.className)
        assertEquals(xlsx, importer.data)

        val mpp = File(app.cacheDir, "plan.mpp").apply { writeText("no project") }
        // A text file given as MPP fails to parse and ends in the general import-failure message.
        assertEquals("application/vnd.ms-project", a.importWith(R.id.import_mpp_mi_main, Uri.fromFile(mpp)).type)
        assertTrue(a.errorMessage().contains(a.getString(R.string.import_failure)))

        val text = File(app.cacheDir, "notes.xml").apply { writeText("no schedule") }
        assertEquals("text/xml", a.importWith(R.id.import_mspdi_mi_main, Uri.fromFile(text)).type)
        assertTrue(a.errorMessage().contains(a.getString(R.string.import_failure_unknown_file_type)))
        // After a failed import, the import group stays hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.import_group).visibility)

        a.onOptionsItemSelected(RoboMenuItem(R.id.help_mi_main))
        idle()
        // The options-menu help opens context help on topic 0.
        assertEquals(0, a.dialog<DialogFragment>(ContextHelpFragment.TAG).requireArguments().getInt(ContextHelpFragment.ARGS_TOPIC, -1))
    }

    @Test
    fun filesOpenedFromOtherAppsGoToTheirImporter() {
        val csv = Uri.parse("content://files/plan.csv")
        // The CSV file is sent with no MIME type. It still reaches CSVActivity.
        var a = startMain(Intent(Intent.ACTION_VIEW, csv))
        var importer = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CSVActivity::class.java.name, importer.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(csv, importer.getParcelableExtra<Uri>("content"))

        val sheet = Uri.parse("content://files/sheet")
        // This Uri has no extension, so only the Excel MIME type can route it.
        a = startMain(Intent(Intent.ACTION_VIEW).setDataAndType(sheet, "application/vnd.ms-excel"))
        importer = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ExcelImportActivity::class.java.name, importer.component!!.className)
        assertEquals(sheet, importer.data)

        val text = File(app.cacheDir, "notes.txt").apply { writeText("no schedule") }
        a = startMain(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain"))
        // Plain text has no importer and ends in the unknown-type error.
        assertTrue(a.errorMessage().contains(a.getString(R.string.import_failure_unknown_file_type)))
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        // The controller is kept so the screen can be paused and resumed after the plugin host is
        // installed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        idle()
        val nav = a.findViewById<NavigationView>(R.id.nav_view).menu
        fun select(id: Int) {
            nav.performIdentifierAction(id, 0)
            idle()
        }
        for ((id, tag) in listOf(R.id.settings to "main_settings_dialog", R.id.about to "about",
                R.id.introduction to "de.ixsatro.ttfAppIntroductionDialog", R.id.sync to SimpleSyncInstall().dialogTag)) {
            // Any earlier dialog under the same tag is dismissed first, so the check sees the
            // dialog this selection opened.
            a.supportFragmentManager.findFragmentByTag(tag)?.let { (it as DialogFragment).dismiss(); idle() }
            select(id)
            assertTrue(tag, a.dialog<DialogFragment>(tag).isAdded)
        }
        PluginHost.install()
        controller.pause().resume()
        select(R.id.sync)
        // Once the plugin host is installed, the sync item opens the download dialog instead of
        // the install dialog.
        assertTrue(a.dialog<DialogFragment>(SimpleSyncDownDialog().dialogTag).isAdded)

        for ((id, screen) in listOf(R.id.tutorial to TutorialActivity::class.java, R.id.documentation to DocumentationActivity::class.java,
                R.id.backup to BackupAndRestoreActivity::class.java, R.id.widget_settings to OverdueWidgetSettingsActivity::class.java)) {
            select(id)
            val started = a.started()!!
            assertEquals(screen.name, started.component!!.className)
            if (id == R.id.widget_settings) {
                // Only the widget settings screen is started with its hint turned off.
                assertTrue(started.getBooleanExtra(OverdueWidgetSettingsActivity.EXTRA_WITHOUT_HINT, false))
            }
        }
    }

    @Test
    fun buyButtonOffersTheFullVersionAndTheAppStaysUnpaid() {
        val a = startMain()
        val buy = a.findViewById<View>(R.id.buy_me_now)
        assertEquals(View.VISIBLE, buy.visibility)
        buy.performClick()
        idle()
        // In this setup, billing answers with no product, so the sheet shows that status and the
        // unlock button is disabled.
        val sheet = a.dialog<DialogFragment>("tag_full_version").requireView()
        assertEquals(a.getString(R.string.buy_project_schedule_in_app_status_ok_but_no_sku),
                sheet.findViewById<TextView>(R.id.billing_status).text.toString())
        assertFalse(sheet.findViewById<Button>(R.id.unlock).isEnabled)
        assertFalse(MyApp.getInstance().isPaid)
        assertEquals(View.VISIBLE, buy.visibility)
    }

    @Test
    fun rateHintComesOnTheThirtiethStartUntilRated() {
        MyApp.getDefaultPrefs().edit { putInt("number_of_starts", 30) }
        val hint = startMain().findViewById<FrameLayout>(R.id.please_rate)
        hint.findViewById<View>(R.id.remind).performClick()
        assertEquals(0, hint.childCount)
        // Reminding later moves the next request to start 31 and removes the hint at once.
        assertEquals(31, MyApp.getDefaultPrefs().getInt("next_rate_request", 0))
        val a = startMain()
        a.findViewById<FrameLayout>(R.id.please_rate).findViewById<View>(R.id.rate).performClick()
        // without the Play Store's review service, a chooser offers the store page
        await("store page") { shadowOf(a).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val store = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("market://details?id=de.ixsatro.ttf"), store.data)
        assertEquals(0, startMain().findViewById<FrameLayout>(R.id.please_rate).childCount)
        // After rating, the request moves to Int.MAX_VALUE, so the hint no longer appears on later
        // starts.
        assertEquals(Int.MAX_VALUE, MyApp.getDefaultPrefs().getInt("next_rate_request", 0))
    }

    @Test
    fun widgetRowOpensTheProjectTaskOrTheRun() {
        // A widget row carries its widget id and schedule 5. A task id together with manual = true
        // opens that project at task 9, and manual = false opens schedule 5 in
        // ShowActiveScheduleActivity.
        val widget = Intent(app, MainActivity::class.java).putExtra("appWidgetId", 7).putExtra("scheduleid", 5L)
        var opened = startMain(Intent(widget).putExtra("taskid", 9L).putExtra("manual", true)).started()!!
        assertEquals(ScheduleActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf(5L, true, 9L), listOf(opened.getLongExtra("_id", -1), opened.getBooleanExtra("manual", false),
                opened.getLongExtra("taskid", -1)))
        opened = startMain(Intent(widget).putExtra("manual", false)).started()!!
        assertEquals(ShowActiveScheduleActivity::class.java.name, opened.component!!.className)
        assertEquals(5L, opened.getLongExtra("_id", -1))
    }

    @Test
    fun cloudSyncUpdateRefreshesTheLists() {
        val a = startMain()
        // The project list is empty when the schedule is written straight to the database. The
        // broadcast must make the list load it.
        a.rows(R.id.list_manual, 0)
        schedule("Synced", true, 60)
        a.sendBroadcast(Intent("de.ixsatro.tt.CLOUDSYNC_UPDATE"))
        assertEquals("Synced", a.rows(R.id.list_manual, 1)[0].substringBefore(" |"))
    }
}
