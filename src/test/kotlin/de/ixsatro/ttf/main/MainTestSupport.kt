package de.ixsatro.ttf.main

import de.ixsatro.ttf.await
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.R
import de.ixsatro.ttf.calendar.PrjCalendar
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared steps of the main-screen tests: start MainActivity, wait, read its lists, drive its menus. */
internal val db: DB get() = DB.get()


internal fun startMain(intent: Intent? = null): MainActivity {
    val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    return a
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** A project (with a working-time calendar) or a template with tasks of the given minutes. */
internal fun schedule(name: String, manual: Boolean, vararg minutes: Int): Long {
    val id = db.addSchedule(name, "", if (manual) 1_700_000_000_000 else 0, manual, "", null, null)
    if (manual) db.addStartedForManualSchedule(id)
    val s = db.getSchedule(id)!!
    if (manual) s.setBaseCalendar(PrjCalendar(db.createDefaultCalendar(id), s.mCalendarCache))
    minutes.forEachIndexed { i, m -> s.addTask("$name$i", "", m * 60) }
    s.absoluteTime = (db.queryScheduleStarttime(id) / 1000).toInt()
    s.calc()
    return id
}

/** Shows list [pos] of the spinner (0 projects, 1 templates, 2 running, 3 current tasks). */
internal fun MainActivity.showList(pos: Int) {
    findViewById<Spinner>(R.id.toolbar_spinner).setSelection(pos)
    idle()
}

/** Each row of the list: its visible texts joined by " | ". Waits until [count] rows are bound. */
internal fun MainActivity.rows(listId: Int, count: Int): List<String> {
    val rv = findViewById<RecyclerView>(listId)
    var rows = listOf<String>()
    await("$count rows, have $rows") {
        rows = (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" | ") }
        rv.adapter!!.itemCount == count && rows.size == count && rows.none { it.isEmpty() }
    }
    return rows
}

internal fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> listOf()
    v is TextView -> listOfNotNull(v.text.toString().takeIf { it.isNotBlank() })
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> listOf()
}

/** Taps row [row] of a list. */
internal fun MainActivity.tap(listId: Int, row: Int = 0) {
    findViewById<RecyclerView>(listId).getChildAt(row).performClick()
    idle()
}

/** Long-presses row [row] once it is bound (the menu acts on its id); returns the visible items of the menu. */
internal fun MainActivity.contextMenu(listId: Int, row: Int = 0): List<String> {
    val rv = findViewById<RecyclerView>(listId)
    await("row $row bound") { rv.adapter!!.getItemId(row) != -1L }
    rv.getChildAt(row).performLongClick()
    idle()
    val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    return (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
}

/** Picks [title] in the context menu that is open. */
internal fun pick(title: String) {
    val lv: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    val pos = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == title }
    lv.performItemClick(null, pos, lv.adapter.getItemId(pos))
    idle()
}

@Suppress("UNCHECKED_CAST")
internal fun <T : DialogFragment> MainActivity.dialog(tag: String): T =
    supportFragmentManager.findFragmentByTag(tag) as T? ?: throw AssertionError("no dialog $tag")

/** Presses a button of the latest AlertDialog (e.g. AlertDialog.BUTTON_POSITIVE). */
internal fun press(which: Int) {
    when (val d = ShadowDialog.getLatestDialog()) {
        is AlertDialog -> d.getButton(which)
        is androidx.appcompat.app.AlertDialog -> d.getButton(which)
        else -> throw AssertionError("no alert dialog: $d")
    }.performClick()
    idle()
}

/** The activity that MainActivity started last (for a result or not), or null. */
internal fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity

/** The services the app started so far. */
internal fun startedServices(): List<Intent> = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices

/** Names of the schedules in the projects (manual) or templates list, in the list's order. */
internal fun names(manual: Boolean): List<String> = db.queryScheduleGroupView(0, true, manual, false).use {
    val out = mutableListOf<String>()
    while (it.moveToNext()) out.add(it.getString(1))
    out
}

/** The running schedules: id to name and start (ms). */
internal fun runs(): List<Triple<Long, String, Long>> = db.queryAllStartedSchedules(2, true, false).use {
    val out = mutableListOf<Triple<Long, String, Long>>()
    while (it.moveToNext()) out.add(Triple(it.getLong(0), it.getString(1), it.getLong(3)))
    out
}

internal inline fun <reified T : View> View.findViewsOf(): List<T> = allViews(this).filterIsInstance<T>()

internal fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else listOf()
