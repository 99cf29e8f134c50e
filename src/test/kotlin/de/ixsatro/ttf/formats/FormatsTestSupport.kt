package de.ixsatro.ttf.formats

import de.ixsatro.ttf.await
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.ixsatro.ttf.AttachmentProvider
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.core.Schedule
import java.io.File
import java.util.GregorianCalendar
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

// What the import, export and backup tests share: the device, files, screens, dialogs and waiting.

internal val app get() = RuntimeEnvironment.getApplication()
internal val db: DB get() = DB.get()

/**
 * A phone as the app finds it after installation: no settings yet (MyApp keeps one preferences object for
 * all tests), the external storage that exports and the local backup go to mounted, and the attachment
 * provider created with the app's process, so that its start doesn't clean files written later.
 */
internal fun freshDevice() {
    MyApp.getDefaultPrefs().edit().clear().commit()
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    Robolectric.setupContentProvider(AttachmentProvider::class.java, AttachmentProvider.getContentUri().authority)
}

/** Seconds since the epoch of a local time in January 2024 (the 8th is a Monday). */
internal fun jan2024(day: Int, hour: Int) = (GregorianCalendar(2024, 0, day, hour, 0).timeInMillis / 1000).toInt()

internal fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

/** Runs what is due on the main thread, such as a dialog button's listener. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()


internal fun mainScreen(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** The next activity the app started that [matches]; earlier ones are passed over. */
internal fun nextStarted(matches: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    await("started activity") {
        found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(matches)
        found != null
    }
    return found!!
}

/** The next screen of class [cls] the app started, created from its intent as Android does, and that intent. */
internal fun <T : Activity> nextScreen(cls: Class<T>): Pair<T, Intent> {
    val intent = nextStarted { it.component?.className == cls.name }
    return Robolectric.buildActivity(cls, intent).setup().get() to intent
}

/** The user picks [file] in the chooser that [screen] opened. */
internal fun pick(screen: Activity, file: File) {
    val chooser = nextStarted { it.action == Intent.ACTION_CHOOSER }
    shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Hands the result that [from] finished with to [to], which started it with [request]. */
internal fun returnResult(from: Activity, to: Activity, request: Intent) {
    await("result") { from.isFinishing }
    shadowOf(to).receiveResult(request, shadowOf(from).resultCode, shadowOf(from).resultIntent)
}

/** The dialog that shows after [action]. */
internal fun dialogAfter(action: () -> Unit): AlertDialog {
    val before = ShadowAlertDialog.getLatestAlertDialog()
    action()
    await("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { it !== before && it.isShowing } == true }
    return ShadowAlertDialog.getLatestAlertDialog()
}

internal val AlertDialog.message get() = shadowOf(this).message.toString()

internal fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

internal fun View.texts() = all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/** The projects and templates, by name. */
internal fun schedules(): Map<String, List<Schedule>> = listOf(true, false).flatMap { manual ->
    db.queryScheduleGroupView(0, true, manual, false).use { c ->
        generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList()
    }.map { db.getSchedule(it)!! }
}.groupBy { it.name }

internal fun schedulesNamed(name: String) = schedules()[name] ?: emptyList()

internal fun Schedule.taskNames() = (0 until size()).map { getByPosition(it).name }

/** A project that starts on Monday 8 January 2024 at 8:00: "Design" (4 h, a quoted note), then "Build" (8 h). */
internal fun storeProject(name: String = "Plan"): Long {
    val id = db.addSchedule(name, "", jan2024(8, 8) * 1000L, true, "", "EUR", "€")
    db.addStartedForManualSchedule(id)
    val project = db.getSchedule(id)!!
    val design = project.addTask("Design", "say \"hi\"", 4 * 3600)
    project.addConnection(design, project.addTask("Build", "", 8 * 3600), 2, 0)
    return id
}
