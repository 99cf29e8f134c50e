/*
 * Robolectric tests of the app-wide dialogs and screens. They cover the introduction, about,
 * settings, buy and paid-only dialogs, the beta opt-in and opt-out screens, the report for a
 * project that fails to load, and clearing the image cache after an update. Most tests start
 * MainActivity with the shared helpers and open dialogs from the drawer or buttons. They find each
 * dialog by its tag with dialogFragment, and read started intents with nextStarted. Several depend
 * on process-wide state, namely default preferences, the Glide singleton, AppCompat's delegate
 * registry, the default night mode and the billing client's owned products. These are reset before
 * use or in finally blocks.
 */
package de.ixsatro.ttf.doc

import de.ixsatro.ttf.await
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.AppIntroductionDialog
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.PSBaseActivity
import de.ixsatro.ttf.PluginHost
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.beta.EsOptInActivity
import de.ixsatro.ttf.beta.EsOptOutActivity
import java.io.File
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog as CompatAlertDialog

/** The introduction, about, settings, buy and paid-only dialogs, the beta screens, the broken-project report and the image cache. */
@RunWith(RobolectricTestRunner::class)
class AppDialogsTest {
    /**
     * Both getters re-read on each use, so every test sees the current preferences and
     * application.
     */
    private val prefs get() = MyApp.getDefaultPrefs()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Dialog fragments may show either the framework or the AppCompat AlertDialog, so both are
     * handled. Any other dialog type is silently ignored. Idling afterwards runs the work the
     * click posted.
     */
    private fun DialogFragment.press(which: Int) {
        when (val d = dialog) {
            is AlertDialog -> d.getButton(which).performClick()
            is CompatAlertDialog -> d.getButton(which).performClick()
        }
        idle()
    }

    /** The chooser's inner intent. */
    @Suppress("DEPRECATION")
    private fun Intent.chosen(): Intent = getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun firstStartShowsTheIntroductionAndTheDrawerShowsItAgain() {
        // With fresh preferences this counts as a first start, which stores the version and shows
        // the introduction.
        val main = startMain()
        val intro = main.dialogFragment(AppIntroductionDialog.TAG)
        assertEquals("2.10", prefs.getString("version", null))
        intro.press(DialogInterface.BUTTON_POSITIVE)
        // Once the positive button is pressed, the fragment must be removed.
        assertFalse(intro.isAdded)
        main.drawer(R.id.introduction)
        // dialogFragment awaits the dialog, so this fails if the drawer item does not show the
        // introduction again.
        main.dialogFragment(AppIntroductionDialog.TAG)
    }

    @Test
    fun anUpdateClearsTheImageCache() {
        Glide.tearDown() // one Glide a process: not the one an earlier test built on its own cache folder
        startMain()
        // A file is planted in the image disk cache folder so that clearing it can be observed.
        val cached = File(app.cacheDir, "image_manager_disk_cache/old.0").apply { parentFile!!.mkdirs(); writeText("img") }
        // commit writes synchronously, so the next start reads the older version and treats it as
        // an update.
        prefs.edit().putString("version", "2.9").commit()
        startMain()
        await("image cache cleared") { !cached.exists() }
        // After the update, the stored version is raised to the current one.
        assertEquals("2.10", prefs.getString("version", null))
    }

    @Test
    fun aboutShowsTheVersionsAndTheOpenSourceLicences() {
        val main = startMain()
        main.drawer(R.id.about)
        val about = main.dialogFragment("about").dialog!!
        assertEquals(main.getString(R.string.app_version, "2.10"), about.findViewById<TextView>(R.id.version).text.toString())
        // No plugin is installed in this test, so the plugin line reports it as not installed.
        assertEquals(main.getString(R.string.plugin_sisy, main.getString(R.string.is_not_installed)),
            about.findViewById<TextView>(R.id.sisy_version).text.toString())
        about.findViewById<View>(R.id.os_licenses).performClick()
        val list = main.dialogFragment(ContextHelpFragment.TAG).requireView().findViewById<RecyclerView>(R.id.context_help_list)
        // Child 0 of the help list is the licence title and child 1 its text, which must equal the
        // bundled asset file.
        assertEquals(main.getString(R.string.license_tableview_title), (list.getChildAt(0) as TextView).text)
        val licence = app.assets.open("license_tableview.txt").bufferedReader().use { it.readText() }
        assertEquals(licence, list.getChildAt(1).findViewById<TextView>(R.id.ctx_help_text).text.toString())
    }

    @Test
    fun settingsStoreTheThemeTheAndroidBackupAndTheExactAlarmAnswer() {
        // Exact alarms are made impossible so that the settings show the button that asks for
        // them.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val main = startMain()
        main.drawer(R.id.settings)
        val settings = main.dialogFragment("main_settings_dialog")
        val d = settings.dialog!!

        d.findViewById<CheckBox>(R.id.android_backup).performClick()
        // The preference is stored on the click itself, before the follow-up dialog is confirmed.
        assertTrue(prefs.getBoolean("android_backup_service", false))
        (ShadowDialog.getLatestDialog() as CompatAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.last_backup_group).visibility)
        // Confirming copies the database into filesDir, so the two files must be the same length.
        assertEquals(app.getDatabasePath("ScheduleDB").length(), File(app.filesDir, "ScheduleDB").length())

        d.findViewById<View>(R.id.ask_exact_alarm_perm).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        idle()
        val exact = settings.childFragmentManager.findFragmentByTag("de.ixsatro.ttf.util.exactalarm") as DialogFragment
        // The neutral button only stores that the app may ask, and starts no activity.
        exact.press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(prefs.getBoolean("app_may_request_exact_alarm_perm", false))
        d.findViewById<View>(R.id.ask_exact_alarm_perm).performClick()
        idle()
        (settings.childFragmentManager.findFragmentByTag("de.ixsatro.ttf.util.exactalarm") as DialogFragment).press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, main.nextStarted().action)

        // AppCompat still holds the delegates of earlier tests' activities, which a theme change would recreate.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).removeIf { (it as WeakReference<*>).get() !== main.delegate }
        // The default night mode is static, so the finally block restores follow-system for later
        // tests.
        try {
            // Theme spinner position 2 is stored as MODE_NIGHT_YES and applied as the default
            // night mode.
            d.findViewById<Spinner>(R.id.theme_spinner).setSelection(2)
            await("theme stored") { prefs.getInt("main_theme", 0) == AppCompatDelegate.MODE_NIGHT_YES }
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    @Test
    fun buyDialogStaysUnpaidWithTheBillingStandIn() {
        val main = startMain()
        // The buy button is shown only while the app is unpaid.
        main.findViewById<View>(R.id.buy_me_now).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val buy = main.dialogFragment("tag_full_version").requireView()
        assertEquals(main.getString(R.string.buy_project_schedule_in_app_status_ok_but_no_sku),
            buy.findViewById<TextView>(R.id.billing_status).text.toString())
        // With no product available, the unlock button stays disabled.
        assertFalse(buy.findViewById<View>(R.id.unlock).isEnabled)
        // Tab 1 shows the option of buying the separate paid app.
        buy.findViewById<TabLayout>(R.id.purchase_tabs).let { it.selectTab(it.getTabAt(1)) }
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.paid_group).visibility)
        buy.findViewById<View>(R.id.paid_app).performClick()
        // The chooser must wrap the buy intent, so its inner intent's data is compared.
        assertEquals(PSBaseActivity.buyIntent.data, main.nextStarted().chosen().data)
        assertFalse(MyApp.getInstance().isPaid)
        // No purchase has been recorded, so no purchase JSON may be stored.
        assertFalse(prefs.contains(PSBaseActivity.PREF_PURCHASE_JSON))
    }

    @Test
    fun paidOnlyDialogLeadsToTheBuyDialog() {
        PluginHost.install()
        val main = startMain()
        main.drawer(R.id.sync)
        // Opening the sync settings is a paid-only action, so the notice dialog appears first.
        main.dialogFragment("simple_sync_down").dialog!!.findViewById<View>(R.id.gtasks_settings).performClick()
        main.dialogFragment("only_for_paying_users").press(DialogInterface.BUTTON_POSITIVE)
        main.dialogFragment("tag_full_version")
    }

    @Test
    fun aPurchaseFromTheStoreIsRegisteredAndHidesTheBuyButton() {
        // The owned product is set before MainActivity starts, so the start already sees the
        // purchase. Calling again with no arguments in finally clears it.
        BillingClient.setOwnedProductsForTests("paid_feature_set")
        try {
            val main = startMain()
            assertTrue(MyApp.getInstance().isPaid)
            // The purchase is recorded as JSON that names the product.
            assertTrue(prefs.getString(PSBaseActivity.PREF_PURCHASE_JSON, "")!!.contains("paid_feature_set"))
            assertEquals(View.GONE, main.findViewById<View>(R.id.buy_me_now).visibility)
        } finally {
            BillingClient.setOwnedProductsForTests()
        }
    }

    @Test
    fun betaScreensLinkToTheStoreAndGoBack() {
        // Each beta screen is paired with the button that leads to the app's store page.
        for ((cls, button) in listOf(EsOptInActivity::class.java to R.id.beta_opt_in, EsOptOutActivity::class.java to R.id.beta_opt_out)) {
            val beta = Robolectric.buildActivity(cls).setup().get()
            beta.findViewById<View>(button).performClick()
            val store = beta.nextStarted()
            assertEquals(Intent.ACTION_VIEW, store.action)
            // The intent must open the store page for the app's own package.
            assertEquals("https://play.google.com/store/apps/details?id=de.ixsatro.ttf", store.dataString)
            val toolbar = beta.findViewById<Toolbar>(R.id.toolbar)
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
            idle()
            assertTrue(beta.isFinishing)
        }
    }

    @Test
    fun aProjectThatFailsToLoadIsSentAsDatabaseExport() {
        DB.init(app)
        DB.get().addSchedule("Kept project", "", 0, true, "", null, null)
        // The activity is asked for id 4242, for which no project is stored here.
        val intent = Intent(app, ScheduleActivity::class.java).putExtra("_id", 4242L).putExtra("manual", true)
        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
        schedule.dialogFragment("broken_project").press(DialogInterface.BUTTON_POSITIVE)
        val mail = schedule.nextStarted().chosen()
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Failed to load project with id 4242", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(app.getString(R.string.support_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The mail body must contain the kept project's name, showing the database contents travel
        // with the report.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Kept project"))
    }
}
