package de.ixsatro.ttf.sync

import de.ixsatro.ttf.await
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.R
import de.ixsatro.ttf.dialogs.ProjectDialog
import de.ixsatro.ttf.gcalendar.DeviceCalendarSyncService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

internal val app: Application get() = RuntimeEnvironment.getApplication()


/** A project (manual) or template with one-hour tasks of those names, as the app stores them. */
internal fun schedule(name: String, manual: Boolean, vararg tasks: String): Long {
    val id = DB.get().addSchedule(name, "", System.currentTimeMillis(), manual, "", "EUR", "€")
    val s = DB.get().getSchedule(id)!!
    tasks.forEach { s.addTask(it, "", 3600) }
    return id
}

/** Each row, as [row] reads it; closes the cursor. */
internal fun <T> Cursor.rows(row: (Cursor) -> T): List<T> = use { generateSequence { if (moveToNext()) row(this) else null }.toList() }

internal fun taskNames(scheduleId: Long) = DB.get().queryTasks(scheduleId).rows { it.getString(1) }

/** Starts the app at MainActivity, showing list [list] (0 projects, 1 templates, 2 running schedules). */
internal fun startMain(list: Int = 0): ActivityController<MainActivity> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    main.get().findViewById<Spinner>(R.id.toolbar_spinner).setSelection(list)
    await { true }
    return main
}

/** Taps the first row of the shown list, which opens its ProjectDialog. */
internal fun MainActivity.openProjectDialog(): ProjectDialog {
    val rows = listOf(R.id.list_manual, R.id.list_inactive, R.id.list_active)
        .map { findViewById<RecyclerView>(it) }.first { it.visibility == View.VISIBLE }
    await { rows.childCount > 0 && rows.adapter!!.getItemId(0) != -1L }
    rows.getChildAt(0).performClick()
    return supportFragmentManager.shown("project_dialog")
}

@Suppress("UNCHECKED_CAST")
internal fun <T : DialogFragment> FragmentManager.shown(tag: String): T {
    await { (findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
    return findFragmentByTag(tag) as T
}

internal fun DialogFragment.view(id: Int): View = requireDialog().findViewById(id)

internal fun DialogFragment.click(id: Int) {
    view(id).performClick()
    await { true }
}

internal fun Dialog.press(which: Int) {
    (this as AlertDialog).getButton(which).performClick()
    await { true }
}

/** The views in this tree that [match]. */
internal fun View.all(match: (View) -> Boolean): List<View> = (if (match(this)) listOf(this) else emptyList()) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(match) } } ?: emptyList())

internal fun View.showing(text: String) = all { it is TextView && it.text == text }

/** Clicks the view that shows [text] (the plug-in's plain screens have no ids). */
internal fun Activity.tap(text: String) = window.decorView.showing(text).first().performClick()

/** The app's screen [caller] started for a result: started as Android would, its answer handed back. */
internal fun <T : Activity> answer(caller: Activity, cls: Class<T>, drive: (T) -> Unit) {
    val started = shadowOf(caller).nextStartedActivityForResult.intent
    val screen = Robolectric.buildActivity(cls, started).setup().get()
    await { true }
    drive(screen)
    await { true }
    shadowOf(caller).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    await { true }
}

/**
 * JobScheduler as Robolectric has it, keeping the work that the app enqueues; [runJobs] then runs it through
 * its JobIntentService, as Android's JobScheduler would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class JobWorkShadow : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        queued += work.intent
        return super.enqueue(job, work)
    }

    companion object {
        val queued = mutableListOf<Intent>()
    }
}

/** Runs the DeviceCalendarSyncService work that was enqueued; returns how much ran. */
internal fun runJobs(): Int {
    val work = JobWorkShadow.queued.toList().also { JobWorkShadow.queued.clear() }
    for (intent in work) {
        val service = Robolectric.buildService(DeviceCalendarSyncService::class.java, intent).create().get()
        DeviceCalendarSyncService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
    }
    await { true }
    return work.size
}
