/*
 * Drives the task editor the way ScheduleActivity opens it. Each test stores a project, opens the
 * schedule screen on it and opens the editor for one task, then works the editor's fields and
 * dialogs, taps OK, and polls the database (and once the chart) until the edit shows up. The
 * editor, its dialogs and the resource sheet all come up asynchronously, so each step that opens
 * one is followed by an await on a view or fragment it creates before anything is read or clicked.
 * The two private helpers hold the steps that several tests share: opening the editor and
 * confirming the notification dialog.
 */
package de.ixsatro.ttf.editor

import de.ixsatro.ttf.await
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.modes.settle
import de.ixsatro.ttf.views.WorkingDaysFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The task editor as ScheduleActivity opens it from the task edit bar of a task tapped in the chart. */
@RunWith(RobolectricTestRunner::class)
class TaskEditFragmentTest {

    /**
     * Waits until the fragment tagged task_edit has a view holding edit_hours, so callers get an
     * editor whose fields can already be read and typed into.
     */
    private fun ScheduleActivity.editor(taskId: Long): TaskEditFragment {
        editFromBar(taskId)
        await("the task editor") { fragment("task_edit")?.view?.findViewById<View>(R.id.edit_hours) != null }
        return fragment("task_edit") as TaskEditFragment
    }

    /** The notification dialog of the editor, OK'd with vibration at the start. */
    private fun TaskEditFragment.notifyAtStartWithVibration() {
        requireView().findViewById<View>(R.id.task_notifications).performClick()
        // The dialog is a child fragment of the editor. Waiting for a resumed child makes sure
        // ShadowDialog's latest dialog is this one before its checkbox is set.
        await("the notification dialog") { childFragmentManager.fragments.any { it.isResumed } }
        ShadowDialog.getLatestDialog().findViewById<CheckBox>(R.id.dia_notify_start_vibrate).isChecked = true
        okDialog()
    }

    @Test
    fun changesNameAndDurationThatTheProjectShowsAndStores() {
        // The first task must show 2 in the hours field, and the second task follows it, so the
        // second task's start moves when the first task gets longer.
        val p = storeProject(2, 3)
        val a = openEditor(p.id).get()
        val t1 = p.getByPosition(0).id
        val v = a.editor(t1).requireView()
        assertEquals("T1", v.findViewById<EditText>(R.id.task_name).text.toString())
        assertEquals("2", v.findViewById<EditText>(R.id.edit_hours).text.toString())

        v.type(R.id.task_name, "Design")
        v.type(R.id.edit_hours, "5")
        v.findViewById<View>(R.id.ok).performClick()

        // The name is the signal that OK went through, and the duration and the successor's start
        // are then read from a fresh stored copy.
        await("the change in the database") { stored(p.id)[t1].name == "Design" }
        val s = stored(p.id)
        assertEquals(5 * 3600, s[t1].duration)
        // the successor starts where the longer task now ends
        assertEquals(MONDAY + 5 * 3600, s.getByPosition(1).calculatedStartTime)
        // The chart is checked only after the editor fragment is gone, and its first bar must end
        // 5 hours after MONDAY, the same end the database holds.
        await("the chart again") { a.fragment("task_edit") == null && a.gantt()?.taskData?.getEnd(0) == MONDAY + 5 * 3600 }
        // The activity's in-memory project must carry the new name too, not only the database.
        assertEquals("Design", a.model.mProject!![t1].name)
    }

    @Test
    fun storesProgressDescriptionPriorityAndNotification() {
        val p = storeProject(4)
        val a = openEditor(p.id).get()
        val t1 = p.getByPosition(0).id
        val editor = a.editor(t1)
        val v = editor.requireView()
        // nine steps of 5 % to the right, as the keys or a drag move the bar
        repeat(9) { v.findViewById<SeekBar>(R.id.task_progress).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }

        v.findViewById<View>(R.id.task_description).performClick()
        await("the description dialog") { editor.childFragmentManager.findFragmentByTag("te_description")?.isResumed == true }
        // The text goes into the first EditText found depth first in the dialog's window, through
        // firstEditText.
        ShadowDialog.getLatestDialog().window!!.decorView.firstEditText()!!.setText("walls first")
        okDialog()

        // Progress, description and notification are all set before a single OK, so one stored
        // task must carry all three.
        editor.notifyAtStartWithVibration()
        v.findViewById<View>(R.id.ok).performClick()

        // Nine key steps of 5 % each give 9 × 5 = 45.
        await("the edit stored") { stored(p.id)[t1].progress == 45 }
        val t = stored(p.id)[t1]
        assertEquals("walls first", t.description)
        // position "at start" and vibrate
        assertEquals(Task.NOTIFY_START or 4, t.notify)
    }

    /** A project's task notification is stored under its started id; a template's waits until it is started. */
    @Test
    fun notificationIsStoredForAProjectsTaskNotATemplates() {
        // Runs once for a template created straight in the database and once for a manual project
        // from storeProject, and the editor is opened with the same flag.
        for (manual in listOf(false, true)) {
            val p = if (manual) storeProject(1) else DB.get().getSchedule(DB.get().addSchedule("Chores", "", 0, false, "", "EUR", "€"))!!
                .apply { addTask("Sweep", "", 3600) }
            val a = openEditor(p.id, manual).get()
            val editor = a.editor(p.getByPosition(0).id)
            editor.notifyAtStartWithVibration()
            editor.requireView().findViewById<View>(R.id.ok).performClick()
            // settle lets the activity finish its pending work, because in the template case no
            // notification row appears to await.
            a.settle()
            assertEquals(Task.NOTIFY_START or 4, stored(p.id).getByPosition(0).notify)
            // Column 1 of each notification row is read as the schedule id. The cursor is drained
            // into a list and closed by use.
            val scheduleIds = DB.get().queryNotifications().use { c -> generateSequence { if (c.moveToNext()) c.getLong(1) else null }.toList() }
            // For the manual project the only row is keyed by its started id rather than its own
            // id, and the template gets no row at all.
            assertEquals(if (manual) listOf(DB.get().startedIdForManualSchedule(p.id)) else emptyList<Long>(), scheduleIds)
        }
    }

    @Test
    fun assignsAResource() {
        val p = storeProject(4)
        val resId = DB.get().addResource(p.id, 1, "Anna", 0, null, null, null, null, -1)
        val a = openEditor(p.id).get()
        val t1 = p.getByPosition(0).id
        val editor = a.editor(t1)
        editor.requireView().findViewById<View>(R.id.task_resources).performClick()
        val sheetTag = "de.ixsatro.ttf.res.ResAssignBottomSheetFragment"
        // Waiting for one child in the unassigned list, not only for the sheet, makes sure Anna's
        // row is laid out before its image is tapped.
        await("the resource sheet") {
            editor.childFragmentManager.findFragmentByTag(sheetTag)?.view
                ?.findViewById<RecyclerView>(R.id.unassigned_res_list)?.childCount == 1
        }
        val sheet = editor.childFragmentManager.findFragmentByTag(sheetTag) as androidx.fragment.app.DialogFragment
        sheet.requireView().findViewById<RecyclerView>(R.id.unassigned_res_list).getChildAt(0)
            .findViewById<View>(R.id.image).performClick()
        await("Anna assigned") { sheet.requireView().findViewById<RecyclerView>(R.id.assigned_res_list).adapter!!.itemCount == 1 }
        sheet.dismiss()
        // Once the sheet is dismissed, the editor's resource button shows the assigned name, and
        // only then is OK pressed.
        await("the button shows Anna") { editor.requireView().findViewById<android.widget.Button>(R.id.task_resources).text == "Anna" }
        editor.requireView().findViewById<View>(R.id.ok).performClick()
        await("the assignment stored") { stored(p.id).getResAssignment(t1)?.map { it.id } == listOf(resId) }
    }

    /** In working days a day is as long as the calendar's working day, and the task ends in its working time. */
    @Test
    fun settingsSwitchDurationsToWorkingDays() {
        // The project's default calendar becomes both the base calendar and the task's own
        // calendar, and updateTask stores that before the editor opens.
        val p = storeProject(1)
        val calendar = PrjCalendar(DB.get().createDefaultCalendar(p.id), p.mCalendarCache)
        p.setBaseCalendar(calendar)
        p.getByPosition(0).calendar = calendar
        p.updateTask(p.getByPosition(0).id)
        val a = openEditor(p.id).get()
        val t1 = p.getByPosition(0).id
        val editor = a.editor(t1)
        // The settings come from the editor's menu. Unchecking task_calc_type swaps the time
        // fragment for WorkingDaysFragment.
        editor.onOptionsItemSelected(RoboMenuItem(R.id.settings))
        await("the settings") { editor.childFragmentManager.findFragmentByTag("te_settings")?.view != null }
        editor.childFragmentManager.findFragmentByTag("te_settings")!!.requireView()
            .findViewById<ToggleButton>(R.id.task_calc_type).isChecked = false
        await("the working days editor") { editor.childFragmentManager.findFragmentById(R.id.time_fragment) is WorkingDaysFragment }
        // The hours field is cleared so that the duration comes from the two days alone.
        editor.requireView().type(R.id.edit_hours, "")
        editor.requireView().type(R.id.edit_days, "2")
        editor.requireView().findViewById<View>(R.id.ok).performClick()

        // Two working days of 8 hours each make 16 * 3600 seconds.
        await("two working days stored") { stored(p.id)[t1].duration == 16 * 3600 }
        val t = stored(p.id)[t1]
        // Monday 8:00 to Tuesday 17:00, the lunch breaks left out
        assertEquals(MONDAY, t.calculatedStartTime)
        // The end is 33 hours after MONDAY: 24 hours to Tuesday 8:00 plus 9 more to 17:00.
        assertEquals(MONDAY + 33 * 3600, t.calculatedEndTime)
        assertTrue(TaskEditFragment.isWorkingTime(p.id).not())
    }
}

/**
 * Searches the view tree depth first and returns the first EditText, or null when there is none.
 */
private fun View.firstEditText(): EditText? = when (this) {
    is EditText -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).firstEditText() }
    else -> null
}
