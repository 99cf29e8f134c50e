/*
 * Drives the active-schedule screen with Robolectric. Most tests start the two-task Morning
 * template five minutes ago and open the screen with its id. They then use buttons, context menus
 * and dialogs, and check the stored task times and the notifications that Running records. screen
 * waits until the gantt view has task data, dialog waits for the latest dialog to be showing, and
 * ok presses that dialog's positive button. Running.closeAll runs after each test.
 */
package de.ixsatro.ttf.running

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ShowActiveScheduleActivity
import de.ixsatro.ttf.TaskNotificationService
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.gantt.GanttView
import de.ixsatro.ttf.gantt.TaskListView
import de.ixsatro.ttf.running.Running.app
import de.ixsatro.ttf.await
import de.ixsatro.ttf.running.Running.db
import de.ixsatro.ttf.running.Running.notifications
import de.ixsatro.ttf.running.Running.tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShowActiveScheduleActivityTest {
    /**
     * Five minutes ago, truncated to whole seconds so that start and startMs agree exactly. For
     * example, a clock of 1_000_700 ms gives 1000 s, so startMs is 700_000 and start is 700.
     */
    private val startMs = (System.currentTimeMillis() / 1000 - 300) * 1000
    private val start = (startMs / 1000).toInt()

    /** Template "Morning": A (10 min, start notification) then B (20 min, end notification), started 5 min ago. */
    private fun started(manual: String? = null) = Running.start(Running.template("Morning",
        Triple("A", 600, Task.NOTIFY_START), Triple("B", 1200, Task.NOTIFY_END or Task.NOTIFY_VIBRATE),
        manual = manual), startMs)

    @After
    fun close() = Running.closeAll()

    private fun screen(intent: Intent): ShowActiveScheduleActivity {
        val activity = Running.launch(ShowActiveScheduleActivity::class.java, intent).get()
        // Waits for taskData, so every caller sees the gantt rows already filled.
        await { activity.findViewById<GanttView>(R.id.schedule_active_gantt).taskData }
        return activity
    }

    private fun screen(id: Long) = screen(Intent(app, ShowActiveScheduleActivity::class.java).putExtra("_id", id))

    /**
     * The cast fails if the latest showing dialog is not an AlertDialog.
     */
    private fun dialog() = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog

    /**
     * Presses the positive button of the current dialog, then awaits once so the click's follow-up
     * work can run before the caller asserts.
     */
    private fun ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { true }
    }

    /** Long-presses the gantt row of [task] and picks [item] from its context menu; the items shown. */
    private fun contextMenu(activity: ShowActiveScheduleActivity, task: String, item: Int): List<Int> {
        val list = activity.findViewById<GanttView>(R.id.schedule_active_gantt).listView
        // Finds the position of the first row whose task has the given name. first throws if no
        // row matches.
        return Running.contextMenu(list, (0 until list.adapter.count).first { (list.adapter.getItem(it) as Task).name == task }, item)
    }

    @Test
    fun showsTheRunningScheduleAsGanttAndList() {
        val id = started()
        val activity = screen(id)
        assertEquals("Morning", activity.findViewById<TextView>(R.id.schedule_name).text.toString())
        val gantt = activity.findViewById<GanttView>(R.id.schedule_active_gantt)
        // There is one gantt row for each task, A and B.
        assertEquals(2, gantt.listView.adapter.count)
        // the progress bar ticks every second: 5 of 30 minutes done
        await { activity.findViewById<TextView>(R.id.schedule_started_progress_text).text.takeIf { it.endsWith(" / 16%") } }
        // Spinner entry 1 switches the ViewSwitcher to its second child, the task list, where the
        // zoom-in button is disabled.
        activity.findViewById<Spinner>(R.id.toolbar_spinner).setSelection(1)
        await { true }
        assertEquals(1, activity.findViewById<ViewSwitcher>(R.id.schedule_active_switcher).displayedChild)
        assertEquals(2, activity.findViewById<TaskListView>(R.id.schedule_active_task_list).adapter.count)
        assertFalse(activity.findViewById<View>(R.id.schedule_active_zoom_plus).isEnabled)
    }

    @Test
    fun previewShowsTheTemplateWithoutPause() {
        val template = Running.template("Evening", Triple("X", 3600, 0))
        // Opening the screen with a template id, a start time and an override name shows a
        // preview. The override name is displayed, the play/pause button is gone and the result is
        // RESULT_OK.
        val activity = screen(Intent(app, ShowActiveScheduleActivity::class.java).putExtra("scheduleid", template)
            .putExtra("starttime", startMs).putExtra("duration", 0)
            .putExtra(ShowActiveScheduleActivity.KEY_OVERRIDE_SCHEDULE_NAME, "Evening copy"))
        assertEquals("Evening copy", activity.findViewById<TextView>(R.id.schedule_name).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.schedule_active_play_pause).visibility)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun pauseDropsTheComingNotificationsAndResumeAddsThem() {
        val id = started()
        val activity = screen(id)
        // Registers the service's binder, so that when the screen binds TaskNotificationService it
        // reaches this real instance.
        val service = Robolectric.buildService(TaskNotificationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TaskNotificationService::class.java),
            service.onBind(Intent()))
        val pause = activity.findViewById<ImageButton>(R.id.schedule_active_play_pause)
        pause.performClick()
        // The first click pauses the schedule, and once it is stored as paused only A's
        // notification remains. The second click resumes it, and the test then waits for two
        // notifications.
        await { db.getStartedSchedule(id)!!.takeIf { it.isPaused } }
        assertEquals(listOf("A"), notifications().map { it.second })
        pause.performClick()
        await { notifications().takeIf { it.size == 2 } }
        assertFalse(db.getStartedSchedule(id)!!.isPaused)
        assertEquals(id, Running.startedService(TaskNotificationService::class.java).getLongExtra("_id", -1))
    }

    @Test
    fun changedStartTimeMovesTasksAndNotifications() {
        val id = started()
        val activity = screen(id)
        activity.findViewById<View>(R.id.change_time).performClick()
        val view = dialog()
        // Relative mode with 1 hour moves the start by 3_600_000 ms.
        view.findViewById<RadioButton>(R.id.relativ).isChecked = true
        view.findViewById<EditText>(R.id.edit_hours).setText("1")
        ok()
        await { db.startTimeFromStartedId(id).takeIf { it == startMs + 3_600_000 } }
        // tasks maps each name to its start, end and progress, with times in seconds. A moves to
        // start+3600..start+4200 and B to start+4200..start+5400.
        assertEquals(mapOf("A" to Triple(start + 3600, start + 4200, 0), "B" to Triple(start + 4200, start + 5400, 0)), tasks(id))
        // After the first notification come A's start at the new start time and B's end, 1800 s
        // plus the hour later.
        assertEquals(listOf(startMs + 3_600_000, startMs + 5_400_000), notifications().map { it.first }.drop(1))
    }

    @Test
    fun changedStartTimeMovesAManuallyStartedTaskWithIt() {
        val id = started(manual = "A")
        val activity = screen(id)
        // Waits for the screen's first tick before using the context menu.
        await { Task.sCurrentTime.takeIf { it != 0 } }
        contextMenu(activity, "A", R.id.task_manual_start)
        val now = await { db.getStartedSchedule(id)!!.getByPosition(0).manualStartTime.takeIf { it > 0 } }
        activity.findViewById<View>(R.id.change_time).performClick()
        // Waits for the change-time dialog itself, recognised by its relative option, rather than
        // any earlier dialog.
        val view = await { dialog().takeIf { it.findViewById<View>(R.id.relativ) != null } }
        view.findViewById<RadioButton>(R.id.relativ).isChecked = true
        view.findViewById<EditText>(R.id.edit_hours).setText("1")
        ok()
        // the manual start became the schedule's start, and both move by the hour
        await { db.startTimeFromStartedId(id).takeIf { it == (now + 3600) * 1000L } }
        // A's start is its manual start, in seconds, plus the hour. A's 600 s and then B's 1200 s
        // follow from there.
        assertEquals(mapOf("A" to Triple(now + 3600, now + 4200, 0), "B" to Triple(now + 4200, now + 5400, 0)), tasks(id))
    }

    @Test
    fun quitNowEndsTheTaskAndMovesTheNextOne() {
        val id = started()
        val activity = screen(id)
        // The running task's menu offers quit now, quit at a set time and mark complete, in that
        // order.
        assertEquals(listOf(R.id.quit_task_now, R.id.quit_task_set_time, R.id.mark_task_complete),
            contextMenu(activity, "A", R.id.quit_task_now))
        ok()
        val a = await { tasks(id)["A"]!!.takeIf { it.third == 100 } }
        // A ends at about the moment it was quit: 300 s after start, with 10 s allowed for the
        // test's own run time.
        assertTrue(a.second - start in 300..310)
        // B keeps its 1200 s, now counted from A's new end, and B's notification moves with it.
        assertEquals(a.second + 1200, tasks(id)["B"]!!.second)
        assertEquals(listOf((a.second + 1200) * 1000L), notifications().filter { it.second == "B" }.map { it.first })
        // B now starts at A's end; a finish time before that is raised to it
        contextMenu(activity, "B", R.id.quit_task_set_time)
        ok()
        // B's start and end both equal A's end, so B ends with zero length.
        assertEquals(Triple(a.second, a.second, 100), await { tasks(id)["B"]!!.takeIf { it.third == 100 } })
    }

    @Test
    fun markCompleteKeepsTheTimes() {
        val id = started()
        val activity = screen(id)
        val before = tasks(id)
        contextMenu(activity, "B", R.id.mark_task_complete)
        ok()
        await { tasks(id)["B"]!!.takeIf { it.third == 100 } }
        // Only the progress changes, and the start and end stay as they were.
        assertEquals(before["B"]!!.copy(third = 100), tasks(id)["B"])
    }

    @Test
    fun manualStartStartsTheWaitingTask() {
        val id = started(manual = "A")
        val activity = screen(id)
        // No notifications are recorded while A waits for its manual start.
        assertEquals(listOf<Triple<Long, String, Int>>(), notifications())
        await { Task.sCurrentTime.takeIf { it != 0 } } // the screen's first tick
        // The waiting task's menu offers only manual start.
        assertEquals(listOf(R.id.task_manual_start), contextMenu(activity, "A", R.id.task_manual_start))
        val now = await { db.getStartedSchedule(id)!!.getByPosition(0).manualStartTime.takeIf { it > 0 } }
        // A's notification comes at the manual start, and B's end comes 1800 s later (600 + 1200).
        assertEquals(listOf("A" to now * 1000L, "B" to (now + 1800) * 1000L),
            await { notifications().takeIf { it.size == 2 } }.map { it.second to it.first })
        assertEquals(id, Running.startedService(TaskNotificationService::class.java).getLongExtra("_id", -1))
    }

    @Test
    fun sortOrdersTheGanttRows() {
        val activity = screen(started())
        activity.findViewById<View>(R.id.sort).performClick()
        val view = dialog()
        // Sort key index 1, with its direction toggled off, puts B in the first gantt row.
        view.findViewById<Spinner>(R.id.sort1).setSelection(1)
        view.findViewById<ToggleButton>(R.id.sort_dir1).isChecked = false
        ok()
        val list = activity.findViewById<GanttView>(R.id.schedule_active_gantt).listView
        await { (list.adapter.getItem(0) as Task).name.takeIf { it == "B" } }
    }

    @Test
    fun searchListsTheMatchingTasks() {
        val activity = screen(started())
        activity.onOptionsItemSelected(RoboMenuItem(R.id.search))
        val search = await { activity.supportFragmentManager.findFragmentByTag("search_task") as? DialogFragment }
        // Waits for the dialog's list to show both tasks. Typing b then leaves one match, B.
        val list = await { search.dialog?.findViewById<ListView>(R.id.list)?.takeIf { it.adapter?.count == 2 } }
        search.dialog!!.findViewById<EditText>(R.id.search).setText("b")
        await { list.takeIf { it.adapter.count == 1 } }
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        // ?.let { null } gives null while the fragment exists, and ?: true yields true once it is
        // gone. So this waits until clicking a result has closed the dialog.
        await { activity.supportFragmentManager.findFragmentByTag("search_task")?.let { null } ?: true }
    }

    @Test
    fun screenLockKeepsTheScreenOnAlsoNextTime() {
        val id = started()
        screen(id).onOptionsItemSelected(RoboMenuItem(R.id.screen_lock))
        // A second launch of the screen has FLAG_KEEP_SCREEN_ON set, so the lock chosen on the
        // first launch is kept.
        assertTrue(screen(id).window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun zoomButtonsLongPressResetAndOfferIntervals() {
        val activity = screen(started())
        val gantt = activity.findViewById<GanttView>(R.id.schedule_active_gantt)
        activity.findViewById<View>(R.id.schedule_active_zoom_plus).performClick()
        // Zoom-in narrows the interval below 1800. A long press on zoom-out sets it back to 1800,
        // and a long press on zoom-in opens a dialog with one interval entry.
        assertTrue(gantt.zoomInterval < 1800)
        activity.findViewById<View>(R.id.schedule_active_zoom_minus).performLongClick()
        assertEquals(1800, gantt.zoomInterval)
        activity.findViewById<View>(R.id.schedule_active_zoom_plus).performLongClick()
        assertEquals(1, dialog().listView.adapter.count)
    }
}
