/*
 * Tests cloud sync between the app and the SimpleSync plug-in, which PluginHost installs and runs
 * in the same process. The plug-in's SimpleSyncStore tables stand for the cloud and for its Google
 * Tasks lists. Tests open the sync menu or the project dialog in MainActivity. Screens that the
 * app starts for a result are run through plugInScreen, which hands their answer back to the
 * activity. Work the app sends to the plug-in runs when PluginHost.runStartedServices is called,
 * which returns how many services ran. Owned products are cleared after each test, so a paid test
 * does not carry over.
 */
package de.ixsatro.ttf.sync

import de.ixsatro.ttf.await
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import de.ixsatro.tt.plugin.simplesync.SimpleSyncStore
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.PluginHost
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.TaskNotificationService
import java.io.File
import java.util.zip.InflaterInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    /**
     * Lazy, so the plug-in's store is opened only when a test first reads it.
     */
    private val store by lazy { SimpleSyncStore(app) }

    @After
    fun unpaid() = BillingClient.setOwnedProductsForTests()

    /** type, app id and name of each schedule kept in the cloud. */
    private fun cloud() = store.readableDatabase.rawQuery("SELECT type, app_id, name FROM items WHERE deleted=0", null)
        .rows { listOf(it.getString(0), it.getLong(1), it.getString(2)) }

    private fun syncMenu(main: MainActivity): SimpleSyncDownDialog {
        main.onNavigationItemSelected(RoboMenuItem(R.id.sync))
        // Picking sync in the navigation menu shows the SimpleSyncDownDialog, which is returned so
        // callers can click in it.
        return main.supportFragmentManager.shown(SimpleSyncDownDialog.TAG)
    }

    /** The user includes the schedule of the open ProjectDialog in cloud sync; the plug-in uploads it. */
    private fun include(main: MainActivity) {
        val dialog = main.openProjectDialog()
        dialog.click(R.id.synchronize)
        // Confirming the upload dialog sends one upload, which runStartedServices then runs.
        dialog.childFragmentManager.shown<DialogFragment>(SimpleSyncUploadDialog.TAG).requireDialog().press(BUTTON_POSITIVE)
        assertEquals(1, PluginHost.runStartedServices())
        dialog.dismiss()
    }

    /** The plug-in screen that [main] started for a result: [drive] works it, its answer goes back to [main]. */
    private fun plugInScreen(main: MainActivity, drive: (Activity) -> Unit = {}): Activity {
        val started = shadowOf(main).nextStartedActivityForResult.intent
        // Launches the plug-in activity named by main's last start-for-result intent, lets drive
        // work it, then returns its result to main.
        val screen = PluginHost.startActivity(started)
        drive(screen)
        PluginHost.returnResult(main, started, screen)
        await { true }
        return screen
    }

    /** Sync in the sync menu: the plug-in's manual sync downloads every kept schedule into the app. */
    private fun syncDown(main: MainActivity) {
        syncMenu(main).click(R.id.sync)
        plugInScreen(main)
    }

    @Test
    fun syncMenuTurnsCloudSyncOnInThePlugInAndSyncs() {
        PluginHost.install()
        MyApp.getDefaultPrefs().edit().putString("cloudsync_selected_upload_path", "[\"SimpleSync\"]").apply()
        val controller = startMain()
        val main = controller.get()
        val menu = syncMenu(main)
        // Until cloud sync is switched on in the plug-in, the menu's sync entry is disabled.
        assertFalse(menu.view(R.id.sync).isEnabled)

        menu.click(R.id.sync_settings)
        val settings = plugInScreen(main) {
            it.tap("Cloud sync on")
            it.tap("OK")
        }
        // No product is owned, so the plug-in is told that the app is not paid.
        assertFalse(settings.intent.getBooleanExtra(SyncSupport.EXTRA_IS_PAID, true))
        // the account changed: the upload folder chosen before is dropped
        assertFalse(MyApp.getDefaultPrefs().contains("cloudsync_selected_upload_path"))
        // Cycles main through stop and restart. Afterwards the same menu shows sync enabled.
        controller.pause().stop().restart().start().resume()
        await { true }
        assertTrue(menu.view(R.id.sync).isEnabled)

        menu.click(R.id.sync_help)
        assertEquals("de.ixsatro.tt.plugin.simplesync.HelpActivity", shadowOf(main).nextStartedActivity.component!!.className)
        menu.click(R.id.sync)
        // Sync now opens the plug-in's manual sync screen.
        assertEquals("de.ixsatro.tt.plugin.simplesync.ManualSyncActivity", plugInScreen(main).javaClass.name)
    }

    @Test
    fun gTasksInfoLeadsToThePlugInsAccountScreen() {
        PluginHost.install()
        val main = startMain().get()
        val menu = syncMenu(main)
        menu.click(R.id.gtasks_info)
        // Confirming the info dialog starts the plug-in's account screen. Tapping Signed in and
        // then OK marks Google Tasks as signed in.
        menu.childFragmentManager.shown<DialogFragment>(GTasksInfoDialog.DIALOG_TAG).requireDialog().press(BUTTON_POSITIVE)
        val account = PluginHost.startActivity(shadowOf(main).nextStartedActivity)
        account.tap("Signed in")
        account.tap("OK")
        assertTrue(SimpleSyncStore.isGTasksSignedIn(app))
    }

    @Test
    fun syncMenuWithoutThePlugInOffersItsInstall() {
        val main = startMain().get()
        main.onNavigationItemSelected(RoboMenuItem(R.id.sync))
        // Without the plug-in, the sync entry offers to install it. Confirming starts a chooser
        // whose inner intent points at the plug-in's store listing.
        main.supportFragmentManager.shown<DialogFragment>(SimpleSyncInstall.TAG).requireDialog().press(BUTTON_POSITIVE)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The getParcelableExtra form without a class argument is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        assertEquals("market://details?id=de.ixsatro.tt.plugin.simplesync",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun includedProjectIsUploadedAndSyncBringsItsTasksBack() {
        PluginHost.install()
        SimpleSyncStore.setSyncEnabled(app, true)
        val id = schedule("Alpha", true, "Design", "Build")
        val main = startMain().get()
        include(main)
        // A project is kept with type p. The template and started-schedule tests below see types s
        // and r.
        assertEquals(listOf(listOf("p", id, "Alpha")), cloud())
        // The upload is stored as deflate-compressed XML under simplesync/p/<id> in the app's
        // files dir, and is read back through InflaterInputStream.
        val xml = InflaterInputStream(File(app.filesDir, "simplesync/p/$id").inputStream()).reader().readText()
        assertTrue(xml, xml.contains("<Name>Design</Name>") && xml.contains("<Name>Build</Name>"))

        // Build is removed locally. Syncing down then brings both tasks back, in their original
        // order.
        DB.get().getSchedule(id)!!.let { it.removeTask(it.getByPosition(1).id) }
        syncDown(main)
        assertEquals(listOf("Design", "Build"), taskNames(id))
    }

    @Test
    fun projectChangedSinceItsUploadIsUploadedAgainFromItsEditor() {
        PluginHost.install()
        SimpleSyncStore.setSyncEnabled(app, true)
        val id = schedule("Alpha", true, "Design")
        val main = startMain().get()
        include(main)
        DB.get().getSchedule(id)!!.let { s ->
            s.getByPosition(0).also { it.name = "Plan"; s.updateTask(it.id) }
            // Raising lastModified by 1000 makes the renamed project count as changed since its
            // upload.
            s.setModified(s.lastModified + 1000)
        }
        main.openProjectDialog().requireDialog().press(BUTTON_POSITIVE)
        // Confirming the project dialog starts ScheduleActivity for a result. The editor is built
        // from that intent so its upload button can be pressed.
        val editor = Robolectric.buildActivity(ScheduleActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val upload = editor.findViewById<View>(R.id.sync_cloud)
        // The click waits until the upload button is both visible and enabled.
        await { upload.visibility == View.VISIBLE && upload.isEnabled }
        upload.performClick()
        assertEquals(1, PluginHost.runStartedServices())
        val xml = InflaterInputStream(File(app.filesDir, "simplesync/p/$id").inputStream()).reader().readText()
        assertTrue(xml, xml.contains("<Name>Plan</Name>"))
    }

    @Test
    fun excludedProjectLeavesTheCloud() {
        PluginHost.install()
        SimpleSyncStore.setSyncEnabled(app, true)
        schedule("Alpha", true, "Design")
        val main = startMain().get()
        include(main)
        val dialog = main.openProjectDialog()
        // Once the project is included, the dialog's synchronize button reads as exclude.
        // Confirming removes the project from the cloud with one service run.
        assertEquals(main.getString(R.string.simple_sync_exclude), (dialog.view(R.id.synchronize) as Button).text)
        dialog.click(R.id.synchronize)
        ShadowAlertDialog.getLatestAlertDialog().press(BUTTON_POSITIVE)
        assertEquals(1, PluginHost.runStartedServices())
        assertEquals(emptyList<Any>(), cloud())
    }

    @Test
    fun templateMissingInTheAppIsImportedOnSync() {
        PluginHost.install()
        SimpleSyncStore.setSyncEnabled(app, true)
        val id = schedule("Routine", false, "Wake", "Run")
        val main = startMain(1).get()
        include(main)
        assertEquals(listOf(listOf("s", id, "Routine")), cloud())

        DB.get().deleteSchedule(id)
        syncDown(main)
        // The deleted template comes back from the cloud under the id found by its name, and the
        // cloud row then refers to that id.
        val back = DB.get().idForName("Routine", false)
        assertEquals(listOf("Wake", "Run"), taskNames(back))
        assertEquals(listOf(listOf("s", back, "Routine")), cloud())
    }

    @Test
    fun runningScheduleIsUploadedRestoredAndDeletedFromTheCloud() {
        PluginHost.install()
        SimpleSyncStore.setSyncEnabled(app, true)
        val template = schedule("Routine", false, "Wake", "Run")
        // A started run of the template is kept as type r, under the started schedule's id.
        val startedId = DB.get().addStartedSchedule(template, System.currentTimeMillis(), null, true, true, null, true)
        val main = startMain(2).get()
        include(main)
        assertEquals(listOf(listOf("r", startedId, "Routine")), cloud())

        DB.get().deleteStartedSchedule(startedId)
        syncDown(main)
        val back = DB.get().idForStarted("Routine")
        assertEquals(listOf("Wake", "Run"), DB.get().getStartedSchedule(back)!!.let { s -> (0 until s.size()).map { s.getByPosition(it).name } })

        // Waits until the restored run is first in the active list, since the delete below targets
        // position 0 with its id.
        await { main.findViewById<RecyclerView>(R.id.list_active).adapter!!.getItemId(0) == back }
        // the app binds its notification service to cancel the schedule's notification
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TaskNotificationService::class.java), Binder())
        main.onContextItemSelected(object : RoboMenuItem(R.id.menu_active_ctx_delete) {
            // The menu info names the restored run's id and row 0, as a long press on the active
            // list would.
            override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(View(app), 0, back)
        })
        ShadowAlertDialog.getLatestAlertDialog().press(BUTTON_POSITIVE)
        // done when the app has cancelled the run's notification through its service
        await { shadowOf(app).unboundServiceConnections.isNotEmpty() }
        // Runs the deletion the app sent to the plug-in, after which no cloud row is left.
        PluginHost.runStartedServices()
        assertEquals(emptyList<Any>(), cloud())
    }

    @Test
    fun uploadFolderIsChosenInThePlugInWhichAsksWhetherTheAppIsPaid() {
        BillingClient.setOwnedProductsForTests("paid_feature_set")
        PluginHost.install()
        SimpleSyncStore.setSyncEnabled(app, true)
        schedule("Alpha", true, "Design")
        val main = startMain().get()
        val dialog = main.openProjectDialog()
        dialog.click(R.id.synchronize)
        val upload = dialog.childFragmentManager.shown<DialogFragment>(SimpleSyncUploadDialog.TAG)
        upload.click(R.id.select_upload_folder)
        // Tapping SimpleSync in the plug-in's folder screen stores it in the prefs as a JSON
        // array, and the upload dialog shows the folder path.
        plugInScreen(main) { it.tap("SimpleSync") }
        assertEquals("[\"SimpleSync\"]", MyApp.getDefaultPrefs().getString("cloudsync_selected_upload_path", null))
        assertEquals(View.VISIBLE, upload.view(R.id.selected_folder_path).visibility)
    }

    @Test
    fun googleTasksButtonHandsTheProjectsTasksToThePlugIn() {
        BillingClient.setOwnedProductsForTests("paid_feature_set")
        PluginHost.install()
        SimpleSyncStore.setGTasksSignedIn(app, true)
        schedule("Alpha", true, "Design", "Build")
        val main = startMain().get()
        main.openProjectDialog().apply {
            click(R.id.add_to_google_tasks)
            // the first time, the dialog tells about Google Tasks
            childFragmentManager.shown<DialogFragment>(GTasksInfoDialog.DIALOG_TAG)
            dismiss()
        }
        val dialog = main.openProjectDialog()
        dialog.click(R.id.add_to_google_tasks)
        // The second click hands the tasks over as one service run. The plug-in's task list named
        // Alpha then holds Design and Build in order, and the button offers to delete them.
        assertEquals(1, PluginHost.runStartedServices())
        await { true }
        assertEquals(listOf("Design", "Build"), store.readableDatabase.rawQuery("SELECT t.name FROM tasks t "
            + "JOIN task_lists l ON l.app_id=t.list_id WHERE l.name='Alpha' ORDER BY t.rowid", null).rows { it.getString(0) })
        assertEquals(main.getString(R.string.gtasks_delete), (dialog.view(R.id.add_to_google_tasks) as Button).text)
    }

    @Test
    fun paidPartsStopAtTheirGateForUnpaidUsers() {
        PluginHost.install()
        SimpleSyncStore.setSyncEnabled(app, true)
        SimpleSyncStore.setGTasksSignedIn(app, true)
        schedule("Alpha", true, "Design")
        val main = startMain().get()
        syncMenu(main).click(R.id.gtasks_settings)
        // Without the paid product, the Google Tasks settings stop at the only_for_paying_users
        // dialog and start no activity.
        main.supportFragmentManager.shown<DialogFragment>("only_for_paying_users").dismiss()
        assertEquals(null, shadowOf(main).nextStartedActivity)

        val dialog = main.openProjectDialog()
        dialog.click(R.id.add_to_google_tasks)
        // The project's Google Tasks button meets the same gate.
        dialog.childFragmentManager.shown<DialogFragment>("only_for_paying_users").dismiss()
        dialog.click(R.id.synchronize)
        val upload = dialog.childFragmentManager.shown<DialogFragment>(SimpleSyncUploadDialog.TAG)
        // The upload dialog hides the folder choice, and no service has run.
        assertEquals(View.GONE, upload.view(R.id.select_upload_folder).visibility)
        assertEquals(0, PluginHost.runStartedServices())
        // the plug-in's own check
        app.contentResolver.query(Uri.parse("content://de.ixsatro.tt.provider.simplesync.VERSION"), null, null, null, null)!!
            .use { assertTrue(it.moveToFirst() && it.getString(0) == "false") }
    }
}
