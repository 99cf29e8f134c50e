/*
 * Exercises ScheduleActivity's interaction modes on a project from storeProject. A mode is picked
 * by title, tasks are tapped in the chart, and the mode's overlay fragment, tagged "overlay", is
 * used. Each test then reads the project back with stored to check what the mode changed:
 * connections, calculation flag, parent, notification flags, progress, delay or colour. tapIn
 * bundles the store, open, pick and tap sequence. overlay and click find views in the overlay
 * fragment, and click settles after each press. One test rebuilds the activity from saved state
 * while a database transaction is open.
 */
package de.ixsatro.ttf.modes

import de.ixsatro.ttf.await
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.core.Connection
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.gantt.GanttFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The interaction modes, picked in the modes dialog of the editor's toolbar, each with its overlay. */
@RunWith(RobolectricTestRunner::class)
class ModesOverlaysTest {
    /**
     * The !! fails when no overlay fragment is shown, that is when no mode is active.
     */
    private fun ScheduleActivity.overlay(): View = supportFragmentManager.findFragmentByTag("overlay")!!.requireView()

    private fun ScheduleActivity.click(id: Int) {
        overlay().findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun connectTwoTasksAndRefuseACycle() {
        val p = storeProject()
        val a = openEditor(p)
        // Tapping A and then B picks them as predecessor and successor, and accept stores one
        // end-before-start connection with no delay.
        a.pickMode("Connect tasks")
        a.tapTask("A")
        a.tapTask("B")
        a.click(R.id.accept)
        assertEquals(listOf(listOf("B", Connection.TYPE_END_BEFORE_START, 0)),
            stored(p.id).task("A").outgoingConnection.map { listOf(it.toTask.name, it.type, it.delay) })

        // B before A would close a loop: TaskConnectivity keeps accept disabled for each type
        a.pickMode("Connect tasks")
        // The order is reversed: B is tapped first as the predecessor of A.
        a.tapTask("B")
        a.tapTask("A")
        val types = a.overlay().findViewById<Spinner>(R.id.type_spinner)
        // Positions 0 to 2 of the type spinner are each tried, and accept must stay disabled for
        // every one.
        for (pos in 0..2) {
            types.setSelection(pos)
            a.settle()
            assertFalse(a.overlay().findViewById<View>(R.id.accept).isEnabled)
        }
    }

    @Test
    fun connectOverlayKeepsItsPredecessorWhenRestored() {
        val p = storeProject()
        val intent = Intent(RuntimeEnvironment.getApplication(), ScheduleActivity::class.java).putExtra("_id", p.id)
        val first = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup()
        // The mode is picked only after the chart holds its task data, so the tap on A can land on
        // a task.
        await { (first.get().prjFragment as? GanttFragment)?.gantt?.taskData != null }
        first.get().pickMode("Connect tasks")
        first.get().tapTask("A")
        val state = Bundle()
        // The bundle is saved after A was chosen as predecessor, then the first activity is paused
        // and stopped.
        first.saveInstanceState(state).pause().stop()
        // a new process: the overlay comes back while the project is still loading (the load waits for the database)
        db.beginTransaction()
        // The state is restored while the transaction holds the database, and the transaction ends
        // only after setup returns. The overlay is then expected to show A.
        val a = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup(state).get()
        db.endTransaction()
        await("predecessor shown") { a.overlay().findViewById<TextView>(R.id.predecessor).text == "A" }
    }

    /** Opens the editor on a stored project (changed by [prepare] first), picks [mode] and taps [task]. */
    private fun tapIn(mode: String, task: String, prepare: (Schedule) -> Unit = {}): Pair<Schedule, ScheduleActivity> {
        val p = storeProject().also(prepare)
        val a = openEditor(p)
        a.pickMode(mode)
        a.tapTask(task)
        a.settle()
        return p to a
    }

    @Test
    fun calculationModeTogglesTheTappedTaskToManual() {
        val (p, _) = tapIn("Toggle calculation mode", "B")
        // Only the tapped task B becomes manual; A and C remain automatic.
        assertEquals(listOf(true, false, true), listOf("A", "B", "C").map { stored(p.id).task(it).isAutomatic })
    }

    @Test
    fun groupAndMoveIndentsTheTappedTask() {
        val (p, a) = tapIn("Group and move", "B")
        // The right button makes B a child of A, the task above it.
        a.click(R.id.right)
        val s = stored(p.id)
        assertEquals(s.task("A").id, s.task("B").parentTaskId)
    }

    @Test
    fun notificationsModeSetsTheTappedTasksNotification() {
        val p = storeProject()
        val a = openEditor(p)
        a.pickMode("Toggle notifications")
        // Vibrate is switched on in the overlay before the tap. The expected flags after tapping A
        // combine start, vibrate, beep and text to speech.
        a.overlay().findViewById<View>(R.id.vibrate).performClick()
        a.tapTask("A")
        a.settle()
        assertEquals(Task.NOTIFY_START or Task.NOTIFY_VIBRATE or Task.NOTIFY_BEEP or Task.NOTIFY_TTS,
            stored(p.id).task("A").notify)
        // Exactly one notification row exists for the project.
        db.queryNotificationsForManualSchedule(p.id).use { assertEquals(1, it.count) }
    }

    @Test
    fun progressModeSetsTheTappedTasksProgress() {
        val (p, a) = tapIn("Progress", "B")
        // A single tap in progress mode sets B to 100 and leaves A at 0.
        assertEquals(100, stored(p.id).task("B").progress)
        assertEquals(0, stored(p.id).task("A").progress)
        // a typed value above 100 sets 100
        a.findViewById<View>(R.id.progress_overlay_button).performClick()
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        (d.findViewById<android.widget.FrameLayout>(android.R.id.custom).getChildAt(0) as android.widget.EditText).setText("150")
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        a.settle()
        a.tapTask("A")
        a.settle()
        assertEquals(100, stored(p.id).task("A").progress)
    }

    @Test
    fun delayModeLengthensTheIncomingConnections() {
        // prepare adds an A-to-B end-before-start connection with no delay before the editor
        // opens.
        val (p, a) = tapIn("Delay", "B") { it.addConnection(it.task("A"), it.task("B"), 2, 0) }
        a.overlay().findViewById<Spinner>(R.id.delay_time).setSelection(2)
        // With delay_time at position 2, two presses give 7200 seconds in total, 3600 each.
        a.click(R.id.delay_plus)
        a.click(R.id.delay_plus)
        val b = stored(p.id).task("B")
        assertEquals(7200, b.incomingConnection.single().delay)
        assertEquals(1704700800 + 7200 + 7200, b.calculatedStartTime)
    }

    @Test
    fun taskColorModeColoursTheTappedTask() {
        val (p, _) = tapIn("Task color", "C")
        db.queryTaskColor(p.id).use {
            assertTrue(it.moveToFirst())
            // A first colour row must exist. It pairs C's id with the colour read as a signed
            // long.
            assertEquals(listOf(p.task("C").id, -0xffff01L), listOf(it.getLong(0), it.getLong(1)))
        }
    }

    @Test
    fun directConnectModeFollowsTheGanttSteps() {
        val p = storeProject()
        val a = openEditor(p)
        a.pickMode("Connect tasks directly")
        val text = a.overlay().findViewById<TextView>(R.id.text)
        // The overlay text moves through three steps: msg_connect, then msg_connect_2 after a task
        // is tapped, then msg_connect_3 after an end is chosen.
        assertEquals(a.getString(R.string.msg_connect), text.text)
        a.tapTask("A")
        await("task chosen") { text.text == a.getString(R.string.msg_connect_2) }
        // the end of A, then the start of B, as the row's arrow keys choose them
        a.rowKey("A", KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(a.getString(R.string.msg_connect_3), text.text)
        a.rowKey("B", KeyEvent.KEYCODE_DPAD_LEFT)
        a.settle()
        val b = stored(p.id).task("B").incomingConnection.single()
        // The right key on A's row followed by the left key on B's row gives A-to-B
        // end-before-start.
        assertEquals(listOf("A", Connection.TYPE_END_BEFORE_START), listOf(b.fromTask.name, b.type))
    }

    /**
     * The row is drawn into a bitmap before the key event is sent. coerceAtLeast(1) keeps
     * createBitmap from getting a zero width or height, which it rejects. Only an ACTION_UP event
     * is sent.
     */
    private fun ScheduleActivity.rowKey(name: String, key: Int) {
        val row = taskRow(name)
        row.draw(Canvas(Bitmap.createBitmap(row.width.coerceAtLeast(1), row.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        settle()
    }
}
