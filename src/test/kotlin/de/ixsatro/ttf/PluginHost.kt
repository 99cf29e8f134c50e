package de.ixsatro.ttf

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.ContactsContract
import com.android.providers.calendar.CalendarProvider
import com.android.providers.contacts.ContactsProvider
import de.ixsatro.tt.plugin.gtasks.GTasksActivity
import de.ixsatro.tt.plugin.gtasks.GTasksProvider
import de.ixsatro.tt.plugin.gtasks.GTasksService
import de.ixsatro.tt.plugin.simplesync.HelpActivity
import de.ixsatro.tt.plugin.simplesync.ManualSyncActivity
import de.ixsatro.tt.plugin.simplesync.SelectFolderActivity
import de.ixsatro.tt.plugin.simplesync.SimpleSyncProvider
import de.ixsatro.tt.plugin.simplesync.SimpleSyncService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import de.ixsatro.tt.plugin.simplesync.MainActivity as PluginSettingsActivity

/**
 * For Robolectric runs: makes the device look as Android would with the cloud-sync plug-in app installed, and with
 * the system's calendar and contacts providers; all of them are the stand-ins in stubs/. Robolectric neither runs
 * another package's services nor starts its screens by itself: [runStartedServices] and [startActivity] do.
 */
object PluginHost {
    private const val PACKAGE = "de.ixsatro.tt.plugin.simplesync"

    /** The plug-in's version; Google Tasks needs 3 or more (ProjectDialog). */
    private const val VERSION_CODE = 3

    private const val APP = BuildConfig.APPLICATION_ID

    private val activities = mapOf(
        PluginSettingsActivity::class.java to ".plugin.simplesync.SYNC",
        ManualSyncActivity::class.java to ".plugin.simplesync.SYNC_DOWN",
        HelpActivity::class.java to ".plugin.simplesync.HELP",
        SelectFolderActivity::class.java to ".plugin.simplesync.SELECT_FOLDER",
        GTasksActivity::class.java to ".plugin.gtasks.ACCOUNT",
    )

    private val services = mapOf(
        SimpleSyncService::class.java to listOf(".plugin.simplesync.SYNC_UP", ".plugin.simplesync.DELETE"),
        GTasksService::class.java to listOf(".plugin.gtasks.ADD", ".plugin.gtasks.DELETE"),
    )

    /**
     * Installs the plug-in's package (with [VERSION_CODE], its screens and services under their actions) and
     * registers its providers and the device's calendar provider (with one local calendar, as a phone keeps) and
     * contacts provider under their authorities.
     */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            versionName = "$VERSION_CODE.0"
            longVersionCode = VERSION_CODE.toLong()
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        for ((cls, action) in activities) {
            val component = ComponentName(PACKAGE, cls.name)
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component, filter(listOf(action)))
        }
        for ((cls, actions) in services) {
            val component = ComponentName(PACKAGE, cls.name)
            packageManager.addServiceIfNotPresent(component)
            packageManager.addIntentFilterForService(component, filter(actions))
        }
        Robolectric.setupContentProvider(SimpleSyncProvider::class.java, "$APP.plugin.simplesync.SimpleSyncProvider")
        Robolectric.setupContentProvider(GTasksProvider::class.java, "$APP.plugin.gtasks.GTasksProvider")
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.NAME, "Calendar")
            put(CalendarContract.Calendars.ACCOUNT_NAME, "local")
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "local")
            put(CalendarContract.Calendars.IS_PRIMARY, 1)
        })
    }

    private fun filter(actions: List<String>) = IntentFilter().apply {
        actions.forEach { addAction(APP + it) }
        addCategory(Intent.CATEGORY_DEFAULT)
    }

    /**
     * Runs the plug-in services that the app has started so far (and those that they start), in order, as Android
     * would run the installed app's services; the app's own started services stay queued. Returns how many ran.
     */
    fun runStartedServices(): Int {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var ran = 0
        while (true) {
            val (plugin, own) = app.allStartedServices.partition { it.component?.packageName == PACKAGE }
            if (plugin.isEmpty()) return ran
            app.clearStartedServices()
            own.forEach { RuntimeEnvironment.getApplication().startService(it) }
            for (intent in plugin) {
                val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                Robolectric.buildService(cls, intent).create().startCommand(0, ++ran).destroy()
            }
        }
    }

    /**
     * Starts the plug-in screen that [intent] names (by component, or by action as the installed app's filters
     * take it), as Android would; a screen that answers at once has finished when this returns.
     */
    fun startActivity(intent: Intent): Activity {
        val component = intent.component ?: RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.let {
                ComponentName(it.packageName, it.name)
            }
        require(component.packageName == PACKAGE) { "not a plug-in screen: $intent" }
        val cls = Class.forName(component.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, Intent(intent).setComponent(component)).setup().get()
    }

    /** Hands the answer of the finished plug-in [screen], started by [intent], back to [caller]. */
    fun returnResult(caller: Activity, intent: Intent, screen: Activity) {
        shadowOf(caller).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }
}
