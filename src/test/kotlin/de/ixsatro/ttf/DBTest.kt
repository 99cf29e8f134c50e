/*
 * Checks under Robolectric that a project, a started template and a full backup come back from the
 * database as they went in. Each test builds data through DB and Schedule calls, reloads it with
 * db.getSchedule or db.getStartedSchedule, and compares flattened snapshots made by times, conns
 * and everything. Before any comparison of times, a reloaded schedule gets its absoluteTime set in
 * seconds from the stored start in milliseconds. compileScheduleAction and the backup model
 * deliver results asynchronously, so the tests idle the main looper or await the value before
 * reading it.
 */
package de.ixsatro.ttf

import android.os.Looper
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DBTest {
    /**
     * A getter rather than a stored field, so each use asks DB.get() again.
     */
    private val db get() = DB.get()
    /**
     * Midnight of a Monday in local time, in milliseconds; the tests divide by 1000 wherever a
     * schedule works in seconds.
     */
    private val monday = GregorianCalendar(2024, Calendar.JANUARY, 8).timeInMillis

    /** A project with a working-time calendar, a collapsed group of two linked tasks and a task after it. */
    private fun storeProject(): Schedule {
        val id = db.addSchedule("Project", "notes", monday, true, "", "EUR", "€")
        db.addStartedForManualSchedule(id)
        val p = db.getSchedule(id)!!
        // The default calendar is created for this project, wrapped with the schedule's calendar
        // cache, and made the base calendar; tasks A, B and C then receive the same object.
        val cal = PrjCalendar(db.createDefaultCalendar(id), p.mCalendarCache)
        p.setBaseCalendar(cal)
        // G has duration 0 and becomes the parent of A and B; the tests read A at position 1 and C
        // at position 3.
        val g = p.addTask("G", "", 0)
        val a = p.addTask("A", "", 8 * 3600)
        val b = p.addTask("B", "", 4 * 3600)
        val c = p.addTask("C", "", 3600)
        p.setParentTaskId(a.id, g.id)
        p.setParentTaskId(b.id, g.id)
        // Each calendar change is followed by updateTask, so the reload in the tests sees it.
        for (t in listOf(a, b, c)) {
            t.calendar = cal
            p.updateTask(t.id)
        }
        p.addConnection(a, b, 2, 0)
        // The second connection starts at the group and has an 1800-second delay, which conns must
        // report as Group, C, 2, 1800 after the rename below.
        p.addConnection(g, c, 2, 1800)
        p.toggleGroupCollapsed(g.id)
        // The rename comes after the connection is added, so the stored connection has to report
        // the new name.
        g.name = "Group"
        p.updateTask(g.id)
        p.absoluteTime = (monday / 1000).toInt()
        return p
    }

    /**
     * Flattens each task, in position order, into the fields the round trip must keep; the parent
     * is looked up with s.get, giving null when it returns no task.
     */
    private fun times(s: Schedule) = (0 until s.size()).map {
        val t = s.getByPosition(it)
        listOf(t.name, t.calculatedStartTime, t.calculatedEndTime, s.get(t.parentTaskId)?.name,
                t.calendar.name, t.isCollapsed, t.notify, t.manualStartTime)
    }

    /**
     * Lists each outgoing connection as from, to, type and delay, grouped by the position of its
     * source task, so task order decides list order: G's connection comes before A's.
     */
    private fun conns(s: Schedule) = (0 until s.size()).flatMap {
        s.getByPosition(it).outgoingConnection.map { c -> listOf(c.fromTask.name, c.toTask.name, c.type, c.delay) }
    }

    @Test
    fun projectComesBackWithItsCalculatedTimes() {
        val p = storeProject()
        val a = p.getByPosition(1)
        // the calendar's lunch break stretches the 8 working hours
        assertTrue(a.calculatedEndTime - a.calculatedStartTime > 8 * 3600)

        // A fresh load, compared field by field with the in-memory project.
        val stored = db.getSchedule(p.id)!!
        assertEquals(times(p), times(stored))
        assertEquals(listOf(listOf("Group", "C", 2, 1800), listOf("A", "B", 2, 0)), conns(stored))
        // This time absoluteTime comes from the stored start (milliseconds to seconds), so the
        // stored start must also give the same times.
        stored.absoluteTime = (db.queryScheduleStarttime(p.id) / 1000).toInt()
        assertEquals(times(p), times(stored))
    }

    @Test
    fun startedTemplateHasItsTasksAndNotifications() {
        val id = db.addSchedule("Template", "", 0, false, "", null, null)
        val t = db.getSchedule(id)!!
        val a = t.addTask("A", "", 600)
        val b = t.addTask("B", "", 1200)
        a.setNotify(Task.NOTIFY_START, null)
        b.setNotify(Task.NOTIFY_END or Task.NOTIFY_VIBRATE, null)
        t.updateTask(a.id)
        t.updateTask(b.id)
        t.addConnection(a, b, 2, 300)
        var compiled: CompiledScheduleData? = null
        // The callback only stores the result; idling the main looper below lets the coroutine on
        // Dispatchers.Main finish before compiled is read.
        compileScheduleAction(CoroutineScope(Dispatchers.Main), id, { compiled = it }, true, false, -1)
        shadowOf(Looper.getMainLooper()).idle()
        // 600 s for A, a 300 s delay, then 1200 s for B: 2100 s.
        assertEquals(2100, compiled!!.schedule.duration)

        val start = monday + 3_600_000
        val startedId = db.addStartedSchedule(id, start, null, true, !db.hasTaskManualStart(id), null, true)
        val s = db.getStartedSchedule(startedId)!!
        s.absoluteTime = (db.startTimeFromStartedId(startedId) / 1000).toInt()
        val sec = (start / 1000).toInt()
        // In seconds: A runs from sec to sec + 600, B from sec + 900 (600 plus the 300 s delay) to
        // sec + 2100.
        assertEquals(listOf(listOf("A", sec, sec + 600), listOf("B", sec + 900, sec + 2100)),
                times(s).map { it.subList(0, 3) })
        val notifications = mutableListOf<List<Any>>()
        db.queryNotifications().use {
            // Columns 1, 3, 4 and 5 are read in the order the assertion expects: started id, time
            // in milliseconds, task name, notify flags.
            while (it.moveToNext()) notifications += listOf(it.getLong(1), it.getLong(3), it.getString(4), it.getInt(5))
        }
        // B's end notification falls 2100 s after the start, written here in milliseconds.
        assertEquals(listOf(listOf(startedId, start, "A", Task.NOTIFY_START),
                listOf(startedId, start + 2_100_000, "B", Task.NOTIFY_END or Task.NOTIFY_VIBRATE)), notifications)
    }

    /** Every schedule, started schedule and notification, by name, with everything the export carries. */
    private fun everything(): List<Any?> {
        val out = mutableListOf<Any?>()
        // Runs the group view once with manual true and once with false, so schedules of both
        // kinds are gathered.
        for (manual in listOf(true, false)) db.queryScheduleGroupView(0, true, manual, false).use { c ->
            while (c.moveToNext()) {
                val s = db.getSchedule(c.getLong(0))!!
                s.absoluteTime = (db.queryScheduleStarttime(s.id) / 1000).toInt()
                out.add(listOf(s.name, s.description, s.baseCalendar.name, db.getCurrencyCodeAndSymbol(s.id).toList(),
                        db.queryColorPalette(db.queryPaletteIdForSchedule(s.id))!![1], times(s), conns(s)))
                out.add(s.getResourceList(false).map { r ->
                    listOf(r.name, r.costList!!.map { it.rateStandard }, s.getResAssignment(s.getByPosition(0).id)?.map { it.name }) })
                // Column 0 is a task id resolved through s to its name; column 1 is the task's
                // color.
                db.queryTaskColor(s.id).use { while (it.moveToNext()) out.add(listOf(s.get(it.getLong(0)).name, it.getInt(1))) }
            }
        }
        db.queryAllStartedSchedules(0, true, false).use { c ->
            while (c.moveToNext()) {
                val s = db.getStartedSchedule(c.getLong(0))!!
                // Here the start comes from the cursor's starttime column instead of a separate
                // query.
                s.absoluteTime = (c.getLong(c.getColumnIndex("starttime")) / 1000).toInt()
                out.add(listOf(s.name, times(s), conns(s)))
            }
        }
        db.queryNotifications().use {
            while (it.moveToNext()) out.add(listOf(db.queryStartedScheduleName(it.getLong(1)), it.getLong(3), it.getString(4)))
        }
        return out
    }


    @Test
    fun backupRestoresWhatItSaved() {
        val p = storeProject()
        val res = db.addResource(p.id, null)
        p.addResourceFromData(res)
        p.addOrUpdateResourceCost(res.id, -1, 0, 25f, 2, 40f, 2, 0)
        // Position 0 is the group G.
        p.addResAssignement(p.getByPosition(0).id, res.id)
        val c = p.getByPosition(3)
        c.setNotify(Task.NOTIFY_START, null)
        p.updateTask(c.id)
        // The notification row is written on its own, for this manual schedule's started id,
        // besides the notify flag stored with the task.
        db.addOrUpdateNotificationForManualSchedule(p.id, c.id, db.startedIdForManualSchedule(p.id), c.name,
                c.notify, null, c.notificationTime)
        db.changeTaskColor(p.id, c.id, 0x336699)
        p.updateDB()
        val cv = android.content.ContentValues()
        // The palette is stored first and linked through raw ContentValues, since updateSchedule
        // takes column values.
        cv.put("palette_id", db.addColorPalette("#112233\t#445566", "mine"))
        db.updateSchedule(p.id, cv)
        val templateId = db.addSchedule("Template", "", 0, false, "", null, null)
        val t = db.getSchedule(templateId)!!
        val x = t.addTask("X", "", 60)
        t.addConnection(x, t.addTask("Y", "", 60).also { it.setNotify(Task.NOTIFY_END, null) }, 0, 30)
        t.setTaskHasManualStart(x.id, 0)
        t.updateDB()
        db.addStartedSchedule(templateId, monday, null, true, true, "Run", false)
        val before = everything()

        val model = BackupAndRestoreViewModel()
        val file = File(MyApp.getInstance().cacheDir, "backup.xml")
        model.export(file, false)
        // await polls until sendExportFile holds a value; its first component must be the file
        // just written.
        assertEquals(file, await { model.sendExportFile.value }.first)
        // Schedules of both kinds and then all started schedules are deleted; the empty snapshot
        // below proves nothing was left.
        for (manual in listOf(true, false)) db.queryScheduleGroupView(0, true, manual, false).use {
            while (it.moveToNext()) db.deleteSchedule(it.getLong(0))
        }
        db.queryAllStartedSchedules(0, true, false).use { while (it.moveToNext()) db.deleteStartedSchedule(it.getLong(0)) }
        assertEquals(listOf<Any?>(), everything())

        // Backticks are needed because import is a Kotlin keyword.
        model.`import`(file, MyApp.getInstance().contentResolver)
        assertTrue(await { model.importSuccess.value })
        // The restore must reproduce the snapshot taken before export, including costs, colors,
        // palette and notifications.
        assertEquals(before, everything())
    }
}
