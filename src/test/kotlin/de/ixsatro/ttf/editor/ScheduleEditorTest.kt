/*
 * Exercises ScheduleActivity as a user drives it, for projects and templates, and checks each
 * result in the database and on screen. Most tests store a project with storeProject, open it with
 * openEditor and then act through toolbar buttons, context menu items, options items or dialogs.
 * Dialogs are answered with okDialog, and await polls the database or the views, because the
 * editor writes and redraws after the action returns. createNew follows the path of a new item:
 * the properties open at once, are filled and are left with back, which stores them.
 */
package de.ixsatro.ttf.editor

import de.ixsatro.ttf.await
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.ToggleButton
import de.ixsatro.ttf.BatchAddActivity
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.formats.MSPDISupport
import de.ixsatro.ttf.fragments.ConnectionsFragment
import de.ixsatro.ttf.gantt.GanttFragment
import de.ixsatro.ttf.gantt.ResAssignFragment
import de.ixsatro.ttf.gantt.TaskListFragment
import de.ixsatro.ttf.gantt.TaskResCostFragment
import de.ixsatro.ttf.gantt.WBSFragment
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTextToSpeech

/** The jobs of ScheduleActivity, each as a user does it, checked in the database and on the screen. */
@RunWith(RobolectricTestRunner::class)
class ScheduleEditorTest {
    /**
     * DB.get() is read on each use rather than kept.
     */
    private val db get() = DB.get()

    /**
     * A new item as MainActivity's button starts the editor for it: its properties open at once, get the
     * name and what [fill] sets, and are left with back.
     */
    private fun createNew(manual: Boolean, name: String, fill: (View) -> Unit): Pair<ScheduleActivity, Long> {
        // An empty name in the intent starts the editor for a new item, which opens its properties
        // at once.
        val intent = Intent(RuntimeEnvironment.getApplication(), ScheduleActivity::class.java)
            .putExtra("name", "").putExtra("manual", manual)
        val a = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
        await("the properties") { a.fragment("prj_props")?.view?.findViewById<EditText>(R.id.schedule_edit_name) != null }
        a.fragment("prj_props")!!.requireView().let {
            it.type(R.id.schedule_edit_name, name)
            fill(it)
        }
        // Leaving the properties with back stores them.
        a.onBackPressedDispatcher.onBackPressed()
        // The id of the new item is read from the view model after back.
        val id = a.model.mProjectId
        // The name in the database shows that the properties were stored.
        await("the name stored") { db.getScheduleNameAndDescription(id)?.first == name }
        return a to id
    }

    @Test
    fun createsAProjectWithItsNameAndStart() {
        val (a, id) = createNew(true, "House") {
            // DateTimeButtons takes milliseconds, hence MONDAY * 1000.
            it.findViewById<DateTimeButtons>(R.id.schedule_edit_starttime).setTime(MONDAY * 1000L)
        }
        assertEquals(MONDAY * 1000L, db.queryScheduleStarttime(id))
        // The manual flag of the intent turns into a manual project.
        assertTrue(db.getSchedule(id)!!.isManual)
        // back on the chart
        await("the chart") { a.prjFragment is GanttFragment && a.fragment("prj_props") == null }
    }

    @Test
    fun createsATemplateWithAStart() {
        // With manual set to false the editor creates a template.
        val (_, id) = createNew(false, "Morning") {
            // a template has no start until one is given
            assertEquals(View.GONE, it.findViewById<View>(R.id.schedule_edit_starttime).visibility)
            it.findViewById<CheckBox>(R.id.schedule_edit_has_starttime).isChecked = true
            it.findViewById<DateTimeButtons>(R.id.schedule_edit_starttime).setTime(MONDAY * 1000L)
        }
        assertEquals(MONDAY * 1000L, db.queryScheduleStarttime(id))
        // A template is stored as a schedule that is not manual.
        assertFalse(db.getSchedule(id)!!.isManual)
    }

    @Test
    fun addsATaskFromTheToolbar() {
        val p = storeProject(2)
        val a = openEditor(p.id).get()
        a.click(R.id.add_task)
        // The add_task button opens an empty task editor.
        await("the empty editor") { a.fragment("task_edit")?.view?.findViewById<View>(R.id.edit_hours) != null }
        val v = a.fragment("task_edit")!!.requireView()
        assertEquals("", v.findViewById<EditText>(R.id.task_name).text.toString())
        v.type(R.id.task_name, "Roof")
        // Four hours are stored as 4 * 3600 = 14400 seconds.
        v.type(R.id.edit_hours, "4")
        v.findViewById<View>(R.id.ok).performClick()
        // The stored project holds T1 and the new task.
        await("the new task stored") { stored(p.id).size() == 2 }
        val t = stored(p.id).getByPosition(1)
        assertEquals("Roof", t.name)
        assertEquals(4 * 3600, t.duration)
        await("two rows") { a.gantt()?.listView?.childCount == 2 }
    }

    @Test
    fun deletesATaskAfterTheQuestion() {
        val p = storeProject(1, 2)
        val a = openEditor(p.id).get()
        // Delete from T1's context menu first asks; okDialog answers yes.
        a.contextItem(R.id.edit_schedule_ctx_delete, p.getByPosition(0).id)
        okDialog()
        await("T1 gone") { names(stored(p.id)) == listOf("T2") }
        // T2 no longer waits for T1
        assertEquals(MONDAY, stored(p.id).getByPosition(0).calculatedStartTime)
        await("one row") { a.gantt()?.listView?.childCount == 1 }
    }

    @Test
    fun groupsANewChildAndUngroups() {
        val p = storeProject(1, 2)
        val t1 = p.getByPosition(0).id
        val a = openEditor(p.id).get()
        // add_child on T1 opens the task editor for a new child of T1.
        a.contextItem(R.id.add_child, t1)
        await("the editor") { a.fragment("task_edit")?.view != null }
        a.fragment("task_edit")!!.requireView().apply {
            type(R.id.task_name, "Sub")
            findViewById<View>(R.id.ok).performClick()
        }
        // The new child is stored right after T1, with T1 as its parent.
        await("Sub in T1") { stored(p.id).let { s -> s.size() == 3 && s.getByPosition(1).parentTaskId == t1 } }
        assertEquals(listOf("T1", "Sub", "T2"), names(stored(p.id)))
        // With a child, T1 turns into a group.
        assertTrue(stored(p.id)[t1].isParentTask)

        await("the chart") { a.fragment("task_edit") == null && a.gantt()?.listView?.childCount == 3 }
        // Ungroup is reached through the groups submenu item first.
        a.contextItem(R.id.edit_schedule_ctx_groups, t1)
        a.contextItem(R.id.ungroup, t1)
        // The question shows as a child fragment of the chart's fragment.
        await("the question") { a.prjFragment!!.childFragmentManager.fragments.any { it.isResumed } }
        okDialog()
        await("T1 no group") { !stored(p.id)[t1].isParentTask }
        // -1 is the parent id of a task without a group.
        assertEquals(-1L, stored(p.id).getByPosition(1).parentTaskId)
    }

    @Test
    fun duplicatesATask() {
        val p = storeProject(1, 2)
        val a = openEditor(p.id).get()
        a.contextItem(R.id.edit_schedule_ctx_duplicate, p.getByPosition(1).id)
        await("the dialog") { a.fragment("de.ixsatro.ttf.ScheduleDuplicateTaskDialog") != null }
        a.fragment("de.ixsatro.ttf.ScheduleDuplicateTaskDialog")!!.let { it as androidx.fragment.app.DialogFragment }
            .requireDialog().findViewById<EditText>(R.id.duplicate_count).setText("2")
        okDialog()
        await("two copies") { stored(p.id).size() == 4 }
        assertEquals(listOf("T1", "T2", "T2", "T2"), names(stored(p.id)))
    }

    @Test
    fun movesATaskByCutAndPaste() {
        val p = storeProject(1, 1, 1)
        // The ids of the three tasks in chart order.
        val (t1, _, t3) = (0 until 3).map { p.getByPosition(it).id }
        val a = openEditor(p.id).get()
        // The move item marks T1; the tap on T3's row then places T1 after T3.
        a.contextItem(R.id.edit_schedule_ctx_move, t1)
        a.tapRow(t3)
        await("T1 moved") { names(stored(p.id)) == listOf("T2", "T3", "T1") }
        await("the chart in the new order") { a.gantt()!!.taskData.getId(2) == t1 }
    }

    @Test
    fun batchAddsTasksInAGroup() {
        val p = storeProject(1)
        val a = openEditor(p.id).get()
        // A long press on add_task starts the batch add screen for a result.
        a.findViewById<View>(R.id.add_task).performLongClick()
        val request = shadowOf(a).nextStartedActivityForResult.intent
        // The batch screen is built from the captured request so that its result can be handed
        // back.
        val batch = Robolectric.buildActivity(BatchAddActivity::class.java, request).setup().get()
        val list = batch.findViewById<ListView>(R.id.list)
        // the footer adds a row
        list.performItemClick(list.getChildAt(list.childCount - 1), list.count - 1, -1)
        // The list then has four children; the names go into children 1 and 2, between the first
        // child and the footer.
        await("two rows") { list.childCount == 4 }
        listOf("Walls", "Paint").forEachIndexed { i, name ->
            list.getChildAt(i + 1).findViewById<EditText>(R.id.name).apply { requestFocus(); setText(name) }
        }
        batch.findViewById<CheckBox>(R.id.add_as_group).isChecked = true
        batch.findViewById<EditText>(R.id.group_name).setText("Inside")
        batch.findViewById<View>(R.id.ok).performClick()
        val result = shadowOf(batch)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result is handed to the editor by hand, as Android would on return.
        shadowOf(a).receiveResult(request, result.resultCode, result.resultIntent)

        await("the tasks added") { stored(p.id).size() == 4 }
        val s = stored(p.id)
        // The group comes after T1 and holds the two new tasks.
        assertEquals(listOf("T1", "Inside", "Walls", "Paint"), names(s))
        val group = s.getByPosition(1).id
        assertEquals(listOf(group, group), listOf(2, 3).map { s.getByPosition(it).parentTaskId })
        // a new task lasts one working day of the always-working calendar
        assertEquals(24 * 3600, s.getByPosition(2).duration)
    }

    @Test
    fun searchZoomsToTheFoundTask() {
        // Six one-hour tasks in a row, so T5 starts at MONDAY + 4 h.
        val p = storeProject(1, 1, 1, 1, 1, 1)
        val a = openEditor(p.id).get()
        a.optionsItem(R.id.zoom_to_task_mi_schedule)
        // Before any input the search lists all six tasks.
        await("the search") { a.fragment("search_task")?.view?.findViewById<ListView>(R.id.list)?.count == 6 }
        val v = a.fragment("search_task")!!.requireView()
        // Typing T5 filters the list down to one hit.
        v.type(R.id.search, "T5")
        val list = v.findViewById<ListView>(R.id.list)
        await("one hit") { list.count == 1 && list.childCount == 1 }
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        await("the search closed") { a.fragment("search_task") == null }
        val g = a.gantt()!!
        // T5 fills the chart, with a small margin
        assertTrue(g.starttime in MONDAY + 4 * 3600 - 600 until MONDAY + 4 * 3600)
        // A one-hour task plus a margin: between 3600 and 4000 seconds in view.
        assertTrue(g.zoomInterval in 3600..4000)
    }

    @Test
    fun sortsByNameDescending() {
        val p = storeProject(1, 1, 1)
        val a = openEditor(p.id).get()
        a.click(R.id.sort)
        await("the sort dialog") { a.fragment("de.ixsatro.ttf.sort.prj") != null }
        val d = (a.fragment("de.ixsatro.ttf.sort.prj") as androidx.fragment.app.DialogFragment).requireDialog()
        // Position 1 of the first sort key is the name, as the stored SORT_NAME below shows.
        d.findViewById<Spinner>(R.id.sort1).setSelection(1)
        // Unchecked means descending.
        d.findViewById<ToggleButton>(R.id.sort_dir1).isChecked = false
        okDialog()
        // Descending by name puts T3 first.
        await("the chart sorted") { a.gantt()!!.taskData.let { it.size() == 3 && p[it.getId(0)].name == "T3" } }
        assertEquals(Schedule.SORT_NAME, stored(p.id).sortPrimary)
        assertFalse(stored(p.id).isSortPrimaryAscending)
    }

    @Test
    fun switchesBetweenTheViews() {
        val p = storeProject(1, 2)
        val a = openEditor(p.id).get()
        val spinner = a.findViewById<Spinner>(R.id.toolbar_spinner)
        // The toolbar spinner offers six views.
        assertEquals(6, spinner.count)
        val views = listOf(TaskListFragment::class, ResAssignFragment::class, WBSFragment::class,
            TaskResCostFragment::class, ConnectionsFragment::class, GanttFragment::class)
        views.forEachIndexed { i, cls ->
            val index = (i + 1) % 6
            spinner.setSelection(index)
            await("view $index") { cls.isInstance(a.prjFragment) && a.prjFragment!!.isResumed }
            // Each switch is kept in the default preferences under view_switched.
            assertEquals(index, MyApp.getDefaultPrefs().getInt("view_switched", -1))
        }
        await("the chart again") { a.gantt()?.listView?.childCount == 2 }
    }

    @Test
    fun savesTheProjectToItsLinkedMsProjectFile() {
        val p = storeProject(1, 2)
        // The external storage is reported as mounted before the file is linked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "house.xml")
        // The file is written from the template asset with the project's content.
        app.assets.open("template.xml_").use { MSPDISupport.synchronizeFile(it, FileOutputStream(file), null, p) }
        // An old time of 1000 ms shows any later write.
        file.setLastModified(1000)
        // The filename column links the project to the file, which makes the save button visible.
        db.updateSchedule(p.id, ContentValues().apply { put("filename", file.path) })
        val a = openEditor(p.id).get()
        val save = a.findViewById<View>(R.id.edit_schedule_save)
        assertEquals(View.VISIBLE, save.visibility)
        // The rename goes through the view model, as the task editor's changes do.
        a.model.changeTaskName(p.getByPosition(0).id, "Foundation")
        await("the rename") { stored(p.id).getByPosition(0).name == "Foundation" }
        // The save button is enabled only after a change.
        await("the save button") { save.isEnabled }
        save.performClick()
        await("the file written") { file.lastModified() > 1000 && file.readText().contains("Foundation") }
        // The untouched task T2 is written too.
        assertTrue(file.readText().contains("<Name>T2</Name>"))
        // the project keeps the file's time, so the next opening does not read the file back
        await("the file's time kept") { stored(p.id).lastModified == file.lastModified() }
    }

    @Test
    fun movesTheProjectInTime() {
        val p = storeProject(1, 2)
        val a = openEditor(p.id).get()
        // The options item opens the move dialog for the project.
        a.optionsItem(R.id.move_project_in_time_mi_schedule)
        await("the dialog") { a.fragment("move_project_in_time") != null }
        val d = (a.fragment("move_project_in_time") as androidx.fragment.app.DialogFragment).requireDialog()
        // Unchecked, the tasks' planned start times move with the project.
        d.findViewById<CheckBox>(R.id.keep_planned_starttimes).isChecked = false
        d.findViewById<DateTimeButtons>(R.id.starttime).setTime((MONDAY + DAY) * 1000L)
        okDialog()
        await("the project a day later") { db.queryScheduleStarttime(p.id) == (MONDAY + DAY) * 1000L }
        val s = db.getSchedule(p.id)!!
        // Both tasks one day later: T1 at MONDAY + 86400 and T2 one hour after it.
        assertEquals(listOf(MONDAY + DAY, MONDAY + DAY + 3600), (0 until 2).map { s.getByPosition(it).calculatedStartTime })
    }

    @Test
    fun changesTheNameAndStartInTheProperties() {
        val p = storeProject(1, 2)
        val a = openEditor(p.id).get()
        // The properties are opened from the navigation drawer.
        a.onNavigationItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.prj_properties))
        // The name field shows the stored name once the properties have loaded.
        await("the properties") { a.fragment("prj_props")?.view?.findViewById<EditText>(R.id.schedule_edit_name)?.text?.toString() == "Project" }
        a.fragment("prj_props")!!.requireView().apply {
            type(R.id.schedule_edit_name, "Villa")
            findViewById<DateTimeButtons>(R.id.schedule_edit_starttime).setTime((MONDAY + 2 * 3600) * 1000L)
        }
        a.onBackPressedDispatcher.onBackPressed()
        // A start two hours later moves T1 to MONDAY + 7200 and T2, after the one-hour T1, to
        // MONDAY + 10800.
        await("the tasks two hours later") { db.getSchedule(p.id)!!.getByPosition(0).calculatedStartTime == MONDAY + 2 * 3600 }
        assertEquals(MONDAY + 3 * 3600, db.getSchedule(p.id)!!.getByPosition(1).calculatedStartTime)
        assertEquals("Villa", db.getScheduleNameAndDescription(p.id)!!.first)
        await("the chart") { a.gantt()?.taskData?.getStart(0) == MONDAY + 2 * 3600 }
    }

    /** As the dashboard and the widget open a project on one of its tasks. */
    @Test
    fun opensOnTheTaskOfTheIntent() {
        // Forty one-hour tasks, so the last one lies beyond the first screen of rows.
        val p = storeProject(*IntArray(40) { 1 })
        val last = p.getByPosition(39).id
        val intent = Intent(RuntimeEnvironment.getApplication(), ScheduleActivity::class.java)
            .putExtra("_id", p.id).putExtra("taskid", last)
        val a = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
        // The chart scrolls until T40, position 39, is the last visible row.
        await("the chart at T40") { a.gantt()?.listView?.lastVisiblePosition == 39 }
        // The activity removes the taskid extra once it has used it.
        assertFalse(a.intent.hasExtra("taskid"))
    }

    @Test
    fun taskListHandsTheTappedTaskToTheMode() {
        val p = storeProject(1, 2)
        val t2 = p.getByPosition(1).id
        val a = openEditor(p.id).get()
        // Position 1 of the spinner is the task list.
        a.findViewById<Spinner>(R.id.toolbar_spinner).setSelection(1)
        await("the task list") { (a.prjFragment as? TaskListFragment)?.view?.let { (it as ListView).childCount == 2 } == true }
        // mode 0: a tap switches the task between automatic and manual
        a.setInteractionMode(0, -1)
        val list = a.prjFragment!!.requireView() as ListView
        // The tap on T2 goes to the interaction mode set above.
        list.performItemClick(list.getChildAt(1), 1, t2)
        await("T2 manual") { !stored(p.id)[t2].isAutomatic }
    }

    @Test
    fun closingTheEditorLeavesTheSharedSpeechEngineRunning() {
        // the speech engine as TaskNotificationService starts it
        val tts = MyApp::class.java.getDeclaredMethod("getTTSWrapper").apply { isAccessible = true }.invoke(null)
        tts.javaClass.getDeclaredMethod("initialize", Context::class.java, Runnable::class.java)
            .apply { isAccessible = true }.invoke(tts, RuntimeEnvironment.getApplication(), null)
        // Robolectric's last created TextToSpeech is the engine the wrapper started; reporting
        // success completes its initialization.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The editor runs through its whole lifecycle up to destroy.
        openEditor(storeProject(1).id).pause().stop().destroy()
        // The shared engine must outlive the editor.
        assertFalse(engine.isShutdown)
    }

    private companion object {
        /**
         * Seconds in a day.
         */
        const val DAY = 86400
    }
}
