/*
 * Checks MainActivity's current-tasks list in its three forms: a tree, a flat list and an overdue
 * list. Before each test, garden stores a project that started an hour ago with one running task,
 * one priority task and one finished task. dashboard picks the list type, list waits for the
 * expected number of rows, and tap sends real touches so that disabled rows stay inert. opened
 * reads the next started activity and checks which screen it is. The overdue test also starts a
 * running template and completes tasks through their context menus and OverdueHelpService.
 */
package de.ixsatro.ttf.running

import android.content.ContentValues
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.Spinner
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ShowActiveScheduleActivity
import de.ixsatro.ttf.current.CurrentTasksFragment
import de.ixsatro.ttf.current.OverdueHelpService
import de.ixsatro.ttf.running.Running.app
import de.ixsatro.ttf.await
import de.ixsatro.ttf.running.Running.db
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CurrentTasksFragmentTest {
    /**
     * Seconds since the epoch; schedule start times are passed in milliseconds and task times in
     * seconds.
     */
    private val now = (System.currentTimeMillis() / 1000).toInt()
    /**
     * Maps "id" to the project id and each task name to that task's id.
     */
    private lateinit var project: Map<String, Long>

    /** Project "Garden" (in the overdue list), started an hour ago: Dig runs, Plant (priority) follows, Water is done. */
    @Before
    fun garden() {
        val id = db.addSchedule("Garden", "", (now - 3600) * 1000L, true, "", null, null)
        db.updateIsInOverdueList(id, true)
        val p = db.getSchedule(id)!!
        val dig = p.addTask("Dig", "", 7200)
        // Plant has a priority of 700 but starts only after Dig, so lists without priority tasks
        // leave it out.
        val plant = p.addTask("Plant", "", 3600).also { it.priority = 700 }
        // Progress 100 marks Water as done, and none of the lists shows it.
        val water = p.addTask("Water", "", 600).also { it.progress = 100 }
        p.addConnection(dig, plant, 2, 0)
        p.absoluteTime = now - 3600
        // Writes the priority, progress and start time set on the objects above to the database.
        p.updateDB()
        project = mapOf("id" to id, "Dig" to dig.id, "Plant" to plant.id, "Water" to water.id)
    }

    @After
    fun close() = Running.closeAll()

    /** MainActivity with its current-tasks list (the toolbar's fourth entry) showing [type]. */
    private fun dashboard(type: Int): FrameLayout {
        // Launched through Running so that close shuts it down after the test.
        val main = Running.launch(MainActivity::class.java).get()
        main.findViewById<Spinner>(R.id.toolbar_spinner).setSelection(3)
        val fragment = main.supportFragmentManager.findFragmentById(R.id.list_tasks) as CurrentTasksFragment
        // Position 0 shows the tree, 1 the flat list and 2 the overdue list, as the tests use
        // them.
        fragment.requireView().findViewById<Spinner>(R.id.change_list_type).setSelection(type)
        await { true }
        return fragment.requireView().findViewById(R.id.list_group)
    }

    /**
     * Reads the group's child again on each check, because the list view there can be replaced. It
     * returns once exactly [rows] items are present and laid out.
     */
    private fun list(group: FrameLayout, rows: Int): AbsListView = await {
        val l = group.getChildAt(0) as AbsListView
        l.takeIf { it.adapter?.count == rows && it.childCount > 0 }
    }

    /** A finger's tap on the row at [pos], which the list passes on only for enabled rows. */
    private fun tap(list: AbsListView, pos: Int) {
        val row = list.getChildAt(pos - list.firstVisiblePosition)
        // Aims at the centre of the row in the list's coordinates.
        val (x, y) = row.left + row.width / 2f to row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
        // Half a second of looper time lets the list's delayed click handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun opened(activity: Class<*>) = shadowOf(app).nextStartedActivity.also {
        assertEquals(activity.name, it.component!!.className)
    }

    @Test
    fun treeGroupsTheProjectsCurrentTasksAndOpensOne() {
        val tree = list(dashboard(0), 1) as ExpandableListView
        // The tree starts with one collapsed project row; tapping it adds Dig below, which gives
        // two rows.
        tap(tree, 0)
        list(tree.parent as FrameLayout, 2)
        tap(tree, 1)
        val intent = opened(ScheduleActivity::class.java)
        assertEquals(project["id"] to project["Dig"], intent.getLongExtra("_id", -1) to intent.getLongExtra("taskid", -1))
    }

    @Test
    fun flatListAddsPriorityTasksOnRequestAndOpensOne() {
        val group = dashboard(1)
        list(group, 1)
        group.rootView.findViewById<android.view.View>(R.id.show_options).performClick()
        // Waits until the options dialog that shows the checkbox is open, then checks the box.
        await { ShadowDialog.getShownDialogs().firstNotNullOfOrNull { it.findViewById<CheckBox>(R.id.show_prio_tasks) } }
            .isChecked = true
        val flat = list(group, 2) as ListView
        assertEquals(listOf("Dig", "Plant"), (0..1).map { (flat.adapter.getItem(it) as ContentValues).getAsString("name") })
        tap(flat, 1)
        assertEquals(project["Plant"], opened(ScheduleActivity::class.java).getLongExtra("taskid", -1))
    }

    @Test
    fun overdueListOpensStartsAndCompletesTasks() {
        // M and N each last 600 s and started ten minutes ago; M needs a manual start.
        val run = Running.start(Running.template("Run", Triple("M", 600, 0), Triple("N", 600, 0), manual = "M"),
            (now - 600) * 1000L)
        val overdue = list(dashboard(2), 4) as ListView
        val names = (0..3).map { (overdue.adapter.getItem(it) as ContentValues).getAsString("name") }
        // The running template's tasks come before the project's tasks.
        assertEquals(listOf("M", "N", "Dig", "Plant"), names)
        tap(overdue, 1)
        assertEquals(run, opened(ShowActiveScheduleActivity::class.java).getLongExtra("_id", -1))
        tap(overdue, 2)
        assertEquals(project["Dig"], opened(ScheduleActivity::class.java).getLongExtra("taskid", -1))

        // M's menu offers items 1 and 2. Picking 2 gives M its manual start, which the next line
        // waits for.
        assertEquals(listOf(1, 2), Running.contextMenu(overdue, 0, 2))
        await { db.getStartedSchedule(run)!!.getByPosition(0).takeIf { it.hasStartedManualStart() } }
        // Both rounds use row 1. Once N is complete its row disappears and Dig moves up from row
        // 2.
        for ((row, done) in listOf(1 to { Running.tasks(run)["N"]!!.third }, 1 to {
                db.getSchedule(project["id"]!!)!!.get(project["Dig"]!!).progress })) {
            val rows = overdue.adapter.count
            // These rows offer only item 1, which asks for OverdueHelpService; the test runs that
            // service itself with the intent that was asked for.
            assertEquals(listOf(1), Running.contextMenu(overdue, row, 1))
            Robolectric.buildIntentService(OverdueHelpService::class.java, Running.startedService(OverdueHelpService::class.java))
                .create().startCommand(0, 1)
            await { done().takeIf { it == 100 } }
            // Completing a task removes its row, so the list shrinks by one.
            list(overdue.parent as FrameLayout, rows - 1)
        }
    }
}
