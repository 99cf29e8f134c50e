package de.ixsatro.ttf.running

import de.ixsatro.ttf.await
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.view.MenuItem
import android.widget.ListView
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MainViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared by the running-schedule tests: templates stored and started as the app does it, and waits for its coroutines. */
object Running {
    val db: DB get() = DB.get()
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A template of tasks that follow each other (finish to start): name, duration (s), notify bits; manual start for [manual]. */
    fun template(name: String, vararg tasks: Triple<String, Int, Int>, manual: String? = null): Long {
        val id = db.addSchedule(name, "", 0, false, "", null, null)
        val s = db.getSchedule(id)!!
        var previous: de.ixsatro.ttf.core.Task? = null
        for ((taskName, duration, notify) in tasks) {
            val t = s.addTask(taskName, "", duration)
            t.setNotify(notify, null)
            s.updateTask(t.id)
            if (taskName == manual) s.setTaskHasManualStart(t.id, 0)
            previous?.let { s.addConnection(it, t, 2, 0) }
            previous = t
        }
        return id
    }

    /** Starts the template at [startMs] through MainViewModel, as MainActivity does; the started id. */
    fun start(templateId: Long, startMs: Long, inDashboard: Boolean = true): Long {
        var started: Long? = null
        MainViewModel().startScheduleReally(templateId, startMs, null, true, false, null, inDashboard, false) {
            started = it.startedId
        }
        return await { started }
    }

    private val open = mutableListOf<ActivityController<*>>()

    /** Starts [cls] as Android does; [closeAll] ends it after the test, so that none of its timers runs on. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { open += it }

    fun closeAll() {
        open.forEach { it.close() }
        open.clear()
    }



    /** The latest start of the service [cls] that the app asked for. */
    fun startedService(cls: Class<*>): Intent =
        generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == cls.name }

    /** Long-presses the row at [pos] and picks [item] from the context menu that opens; the item ids it offered. */
    fun contextMenu(list: ListView, pos: Int, item: Int): List<Int> {
        list.showContextMenuForChild(list.getChildAt(pos - list.firstVisiblePosition))
        val menu = (await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog).listView
        val items = (0 until menu.adapter.count).map { (menu.adapter.getItem(it) as MenuItem).itemId }
        menu.performItemClick(null, items.indexOf(item), 0)
        await { true }
        return items
    }

    /** The stored notifications: time (ms), text, notify bits. */
    fun notifications(): List<Triple<Long, String, Int>> = db.queryNotifications().use {
        generateSequence { if (it.moveToNext()) Triple(it.getLong(3), it.getString(4), it.getInt(5)) else null }.toList()
    }

    /** The started schedule's tasks as stored: name to (start, end, progress). */
    fun tasks(startedId: Long): Map<String, Triple<Int, Int, Int>> {
        val s = db.getStartedSchedule(startedId)!!
        return (0 until s.size()).map { s.getByPosition(it) }
            .associate { it.name to Triple(it.calculatedStartTime, it.calculatedEndTime, it.progress) }
    }
}
