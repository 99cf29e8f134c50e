/*
 * Checks MainActivity's four lists and what each one offers. The lists show project, template and
 * run rows, the FAB appears only where it applies, the sort dialog changes the projects' order,
 * and each list has its own context menu. Every test fills the database first, starts the screen,
 * and then acts through its menus and dialogs. The tests wait on the database or the adapters
 * before they assert. Settings keys tied to a schedule or run id are checked to be removed when
 * that schedule or run is deleted.
 */
package de.ixsatro.ttf.main

import de.ixsatro.ttf.await
import android.app.AlertDialog
import android.content.ComponentName
import android.os.Binder
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.ToggleButton
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.MainScheduleStartDialog
import de.ixsatro.ttf.R
import de.ixsatro.ttf.TaskNotificationService
import de.ixsatro.ttf.core.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The four lists, the FAB per list, the sort dialog and the lists' context menus. */
@RunWith(RobolectricTestRunner::class)
class MainListsTest {
    /**
     * One hour in milliseconds, used for the start times of runs.
     */
    private val hour = 3_600_000L

    private fun count(a: de.ixsatro.ttf.MainActivity, listId: Int) = a.findViewById<RecyclerView>(listId).adapter!!.itemCount

    /**
     * The flags follow the order projects, templates, running, tasks, then the FAB.
     */
    private fun visible(a: de.ixsatro.ttf.MainActivity) =
            listOf(R.id.list_manual, R.id.list_inactive, R.id.list_active, R.id.list_tasks, R.id.fab_main)
                    .map { a.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun theFourListsShowTheirSchedulesWithCountsProgressAndState() {
        // Plan's total progress is set to 40, which its row shows as "Progress 40%".
        db.changeTotalProgress(schedule("Plan", true, 60, 30), 40, false)
        val t = schedule("Routine", false, 10, 20, 30)
        // A run of Routine started an hour ago gets a pause, so the running list shows it as
        // "Paused".
        db.addPause(db.addStartedSchedule(t, System.currentTimeMillis() - hour, null, true, true, null, false), -1,
                System.currentTimeMillis())
        val a = startMain()
        val project = a.rows(R.id.list_manual, 1)[0]
        assertTrue(project, project.startsWith("Plan | ") && "| 2 Tasks, 0 Connections, Progress 40% |" in project)

        a.showList(1)
        // The template list is the only one shown, and the FAB stays visible for it.
        assertEquals(listOf(false, true, false, false, true), visible(a))
        val template = a.rows(R.id.list_inactive, 1)[0]
        assertTrue(template, template.startsWith("Routine | 3 Tasks, 0 Connections | "))
        a.findViewById<View>(R.id.fab_main).performClick()
        // On the template list, the FAB asks for a non-manual schedule, so "manual" is false.
        assertFalse(a.started()!!.getBooleanExtra("manual", true))

        a.showList(2)
        // The running list hides the FAB.
        assertEquals(listOf(false, false, true, false, false), visible(a))
        val run = a.rows(R.id.list_active, 1)[0]
        assertTrue(run, run.startsWith("Routine | ") && run.endsWith(" | Paused"))

        a.showList(3)
        assertEquals(listOf(false, false, false, true, false), visible(a))
        // The index of the last list shown is stored, here the fourth list at index 3.
        assertEquals(3, a.prefs.getInt("main_navigation_index", 0))
    }

    @Test
    fun sortDialogReordersTheProjects() {
        // Alpha, given 600, must come before Beta, given 60, once they are sorted by duration
        // downward.
        schedule("Alpha", true, 600)
        schedule("Beta", true, 60)
        val a = startMain()
        fun order() = a.rows(R.id.list_manual, 2).map { it.substringBefore(" |") }
        assertEquals(listOf("Alpha", "Beta"), order())
        a.onOptionsItemSelected(RoboMenuItem(R.id.sort_mi_main))
        idle()
        // The dialog opened from the project list, so its arguments carry manual = true.
        val d = a.dialog<DialogFragment>("main_list_sort")
        assertTrue(d.requireArguments().getBoolean("manual"))
        d.dialog!!.findViewById<ToggleButton>(R.id.main_sort_direction).performClick()
        await("by name down") { order() == listOf("Beta", "Alpha") }
        d.dialog!!.findViewById<RadioButton>(R.id.main_sort_duration).performClick()
        // Picking duration stores sort key 1 at once, before the list has been reordered.
        assertEquals(1, a.prefs.getInt("sort_edit_key", 0))
        await("by duration down") { order() == listOf("Alpha", "Beta") }
    }

    @Test
    fun projectMenuMarksCompleteConvertsDuplicatesAndDeletes() {
        val p = schedule("Plan", true, 60, 30)
        val a = startMain()
        a.rows(R.id.list_manual, 1)
        assertEquals(listOf("Mark as complete", "Duplicate", "Convert to template", "Delete"), a.contextMenu(R.id.list_manual))
        pick("Mark as complete")
        await("complete") { "Progress 100%" in a.rows(R.id.list_manual, 1)[0] }
        assertEquals("Mark as not complete", a.contextMenu(R.id.list_manual)[0])
        pick("Mark as not complete")
        await("not complete") { "Progress 0%" in a.rows(R.id.list_manual, 1)[0] }

        a.contextMenu(R.id.list_manual)
        pick("Convert to template")
        // Converting adds a template named Plan while the project stays, as the later two-project
        // check shows.
        await("template") { names(false) == listOf("Plan") && count(a, R.id.list_inactive) == 1 }

        a.contextMenu(R.id.list_manual)
        pick("Duplicate")
        // The duplicate dialog has exactly one text field, filled in with the source name.
        val name = ShadowDialog.getLatestDialog().window!!.decorView.findViewsOf<EditText>().single()
        assertEquals("Plan", name.text.toString())
        name.setText("Plan B")
        press(AlertDialog.BUTTON_POSITIVE)
        await("copy") { names(true) == listOf("Plan", "Plan B") }

        // A zoom setting is keyed by the project's id. Deleting that project must remove it.
        a.prefs.edit { putInt("zoom$p", 3) }
        a.rows(R.id.list_manual, 2)
        // Row 0 is Plan, so the delete targets the original and keeps its copy.
        a.contextMenu(R.id.list_manual, 0)
        pick("Delete")
        press(AlertDialog.BUTTON_POSITIVE)
        await("deleted") { names(true) == listOf("Plan B") }
        assertFalse(a.prefs.contains("zoom$p"))
        assertEquals("Plan B", a.rows(R.id.list_manual, 1)[0].substringBefore(" |"))
    }

    @Test
    fun templateMenuConvertsToAProjectDuplicatesAndDeletes() {
        val t = schedule("Routine", false, 10, 20)
        // Routine's second task gets a start notification, and updateTask stores it so the
        // conversion has something to copy.
        db.getSchedule(t)!!.apply { getByPosition(1).setNotify(Task.NOTIFY_START, null); updateTask(getByPosition(1).id) }
        val a = startMain()
        a.showList(1)
        a.rows(R.id.list_inactive, 1)
        assertEquals(listOf("Duplicate", "Convert to project", "Delete"), a.contextMenu(R.id.list_inactive))
        pick("Convert to project")
        val start = 1_800_000_000_000
        // A fixed start in milliseconds goes into the dialog's date and time buttons. The new
        // project must keep this start exactly.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsOf<DateTimeButtons>().single().time = start
        press(AlertDialog.BUTTON_POSITIVE)
        await("project") { names(true) == listOf("Routine") && count(a, R.id.list_manual) == 1 }
        // The single project row supplies the new project's id.
        val p = db.queryScheduleGroupView(0, true, true, false).use { it.moveToFirst(); it.getLong(0) }
        assertEquals(start, db.queryScheduleStarttime(p))
        await("notification copied") { db.queryNotificationsForManualSchedule(p).use { it.count } == 1 }
        // Each new notification is handed to TaskNotificationService with the project's started id
        // and ignore set to true.
        await("notifications") { startedServices().any { it.component?.className == TaskNotificationService::class.java.name
                && it.getLongExtra("_id", -1) == db.startedIdForManualSchedule(p) && it.getBooleanExtra("ignore", false) } }

        a.contextMenu(R.id.list_inactive)
        pick("Duplicate")
        // A name of only blanks gives a copy that keeps the name "Routine".
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsOf<EditText>().single().setText("  ")
        press(AlertDialog.BUTTON_POSITIVE)
        await("copy keeps the name") { names(false) == listOf("Routine", "Routine") }
        a.rows(R.id.list_inactive, 2)
        a.contextMenu(R.id.list_inactive)
        pick("Delete")
        press(AlertDialog.BUTTON_POSITIVE)
        await("deleted") { names(false) == listOf("Routine") }
    }

    @Test
    fun runningMenuChangesAFutureStartButNotToAnEndBeforeItAndDeletes() {
        // Routine gets two runs: one an hour in the future named "Later", and one that started an
        // hour ago without a name.
        schedule("Other", false, 5)
        val t = schedule("Routine", false, 10, 20)
        val now = System.currentTimeMillis()
        val future = db.addStartedSchedule(t, now + hour, null, true, true, "Later", false)
        val past = db.addStartedSchedule(t, now - hour, null, true, true, null, false)
        val a = startMain()
        // the host hands the bound notification service back
        shadowOf(a.application).setComponentNameAndServiceForBindService(
                ComponentName(a, TaskNotificationService::class.java), Binder())
        a.showList(2)
        a.rows(R.id.list_active, 2)
        // Only the run that has not started yet offers a time change, and it is listed first.
        assertEquals(listOf("Delete"), a.contextMenu(R.id.list_active, 1))
        assertEquals(listOf("Change schedule time", "Delete"), a.contextMenu(R.id.list_active, 0))
        pick("Change schedule time")
        await("start dialog") { a.supportFragmentManager.findFragmentByTag("main_schedule_dialog") != null }
        var v = a.dialog<MainScheduleStartDialog>("main_schedule_dialog").requireView()
        assertEquals("Later", v.findViewById<EditText>(R.id.prj_name).text.toString())
        // the end stays at now, before the run's start: refused, and the run is kept
        v.findViewById<Spinner>(R.id.dia_start_type).setSelection(2)
        // The spinner's selection listener runs before OK is tapped.
        idle()
        v.findViewById<View>(R.id.ok).performClick()
        idle()
        assertEquals(a.getString(R.string.start_type_start_end_fail), ShadowToast.getTextOfLatestToast())
        // The refusal leaves both runs untouched and in the same order.
        assertEquals(listOf(future, past), runs().map { it.first })

        a.contextMenu(R.id.list_active, 0)
        pick("Change schedule time")
        // The test waits until a dialog under the tag is added again, not merely found.
        await("start dialog") { a.supportFragmentManager.findFragmentByTag("main_schedule_dialog")?.isAdded == true }
        v = a.dialog<MainScheduleStartDialog>("main_schedule_dialog").requireView()
        val start = v.findViewById<DateTimeButtons>(R.id.start_time).apply { time = now + 2 * hour }.time
        v.findViewById<View>(R.id.ok).performClick()
        // Changing the time replaces the run under a new started id. The old id disappears and the
        // count stays 2.
        await("restarted") { runs().size == 2 && runs().none { it.first == future } }
        val restarted = runs().first { it.first != past }
        assertEquals("Later", restarted.second)
        // The new run keeps the name "Later" and the template, and takes the start set in the
        // dialog.
        assertEquals(start, restarted.third)
        assertEquals(t, db.scheduleIdFromStartedId(restarted.first))

        a.prefs.edit { putInt("szoom$past", 2) }
        val list = a.findViewById<RecyclerView>(R.id.list_active).adapter!!
        // The test waits for the adapter ids so that position 1 is the past run when its menu
        // opens.
        await("list shows the restart") { list.itemCount == 2 && (0..1).map { list.getItemId(it) } == listOf(restarted.first, past) }
        a.rows(R.id.list_active, 2)
        a.contextMenu(R.id.list_active, 1)
        pick("Delete")
        press(AlertDialog.BUTTON_POSITIVE)
        // done when the app has bound its notification service to cancel the run's notification
        await("deleted") { startedServices().any { it.getLongExtra("_id", -1) == past } }
        assertEquals(listOf(restarted.first), runs().map { it.first })
        // Deleting the run also removes its zoom setting.
        assertFalse(a.prefs.contains("szoom$past"))
    }
}
