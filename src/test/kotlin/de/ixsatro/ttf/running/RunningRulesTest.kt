/*
 * Checks the running-schedule queries and pause handling with Robolectric. The project helper
 * builds a schedule started an hour ago, whose group G holds a half-done task and a priority task,
 * plus a finished task. Each query's cursor is reduced to its task names, so order and membership
 * can be compared. Every time comes from one captured now in seconds and is passed to
 * Running.start in milliseconds.
 */
package de.ixsatro.ttf.running

import android.content.Intent
import de.ixsatro.ttf.ShowActiveScheduleViewModel
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.await
import de.ixsatro.ttf.running.Running.db
import de.ixsatro.ttf.running.Running.notifications
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunningRulesTest {
    /**
     * Whole seconds, captured once for each test instance, so every expected time below is an
     * exact offset from the same reading.
     */
    private val now = (System.currentTimeMillis() / 1000).toInt()

    /**
     * Closes the cursor after reading. generateSequence stops at the first null, which is returned
     * once moveToNext gives false.
     */
    private fun names(c: android.database.Cursor) = c.use {
        generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("name")) else null }.toList()
    }

    /** A project started an hour ago: group G of Running (done at half) and Later (a priority task), then Done. */
    private fun project(name: String, inOverdueList: Boolean): Long {
        val id = db.addSchedule(name, "", (now - 3600) * 1000L, true, "", null, null)
        db.updateIsInOverdueList(id, inOverdueList)
        db.getSchedule(id)!!.run {
            val g = addTask("G$name", "", 0)
            // Progress 50 makes this the started, unfinished task that the current-task queries
            // return.
            val running = addTask("Running$name", "", 7200).also { it.progress = 50 }
            val later = addTask("Later$name", "", 600).also { it.priority = 666 }
            // Progress 100 marks Done as finished, and none of the name lists below ever contains
            // DoneP.
            addTask("Done$name", "", 600).progress = 100
            setParentTaskId(running.id, g.id)
            setParentTaskId(later.id, g.id)
            addConnection(running, later, 2, 0)
            absoluteTime = now - 3600
            updateDB()
        }
        return id
    }

    @Test
    fun overdueListsUnfinishedTasksOfListedSchedulesByEnd() {
        project("P", true)
        project("Q", false)
        Running.start(Running.template("S", Triple("S1", 600, 0), Triple("S2", 600, 0)), (now - 300) * 1000L)
        Running.start(Running.template("T", Triple("T1", 600, 0)), (now - 300) * 1000L, inDashboard = false)
        // Only P is on the overdue list and T was started with inDashboard false, so no Q or T
        // task appears. The third flag adds S2, which is due to start at now + 300, and LaterP.
        // The second flag adds the group GP.
        assertEquals(listOf("S1", "RunningP"), names(db.queryOverdueTasks(false, false, false)))
        assertEquals(listOf("S1", "S2", "RunningP", "LaterP"), names(db.queryOverdueTasks(false, false, true)))
        assertEquals(listOf("S1", "RunningP", "GP"), names(db.queryOverdueTasks(false, true, false)))

        val many = db.getSchedule(Running.template("Many", manual = null))!!
        repeat(60) { many.addTask("M$it", "", 60) }
        Running.start(many.id, (now - 30) * 1000L)
        // There are sixty tasks of 60 s each. With the first flag set the list stops at 50 rows.
        // Without it, all 60 come back together with the five rows seen above: S1, S2, RunningP,
        // LaterP and GP.
        assertEquals(50, names(db.queryOverdueTasks(true, true, true)).size)
        assertEquals(60 + 5, names(db.queryOverdueTasks(false, true, true)).size)
    }

    @Test
    fun currentTasksAreStartedOnesOrPriorityOnesOnRequest() {
        val p = project("P", false)
        // Only the started RunningP counts as current. The project-scoped call with its last flag
        // set also returns the priority task LaterP, and the third call puts LaterP first.
        assertEquals(listOf("RunningP"), names(db.queryUnfinishedTasks(now, 0, true, false, false)))
        assertEquals(listOf("RunningP", "LaterP"), names(db.queryUnfinishedTasks(p, now, 0, true, true)))
        assertEquals(listOf("LaterP", "RunningP"), names(db.queryUnfinishedTasks(now, 2, true, true, true)))
        assertEquals(listOf("P"), names(db.queryProjectsWithRunningUnfinishedTasks(now, false)))
    }

    @Test
    fun pauseShiftsTheTasksNotYetDone() {
        val start = now - 300
        val id = Running.start(Running.template("Morning", Triple("A", 600, Task.NOTIFY_START),
            Triple("B", 1200, Task.NOTIFY_END)), start * 1000L)
        val model = ShowActiveScheduleViewModel()
        model.loadSchedule(Intent().putExtra("_id", id))
        await { model.scheduleLoaded.value }
        model.pauseSchedule(now * 1000L)
        await { model.schedulePaused.value }
        assertEquals(listOf("A"), notifications().map { it.second })
        model.resumeSchedule((now + 600) * 1000L)
        await { model.scheduleResumed.value }

        // B ends at start + 1800, which is A's 600 s plus B's 1200 s, plus the 600 s pause.
        assertEquals((start + 1800 + 600) * 1000L, notifications().last().first)
        val s = db.getStartedSchedule(id)!!
        // absoluteTime is set from the stored start, converted from milliseconds to seconds,
        // before the calculated times are read.
        s.absoluteTime = (db.startTimeFromStartedId(id) / 1000).toInt()
        // A was running when the schedule was paused, so it stretches by the 600 s pause, from
        // start + 600 to start + 1200. B keeps its 1200 s after that.
        assertEquals(listOf(start to start + 1200, start + 1200 to start + 2400),
            (0..1).map { s.getByPosition(it).let { t -> t.calculatedStartTime to t.calculatedEndTime } })
    }
}
