package de.ixsatro.ttf.editor

import de.ixsatro.ttf.await
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.AdapterView.AdapterContextMenuInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.gantt.GanttFragment
import de.ixsatro.ttf.gantt.GanttView
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Monday 8 January 2024, 8:00, in seconds. */
internal val MONDAY = (GregorianCalendar(2024, Calendar.JANUARY, 8, 8, 0).timeInMillis / 1000).toInt()


/** A project from MONDAY with one task per duration in hours, each after the one before. */
internal fun storeProject(vararg hours: Int): Schedule {
    val db = DB.get()
    val id = db.addSchedule("Project", "", MONDAY * 1000L, true, "", "EUR", "€")
    db.addStartedForManualSchedule(id)
    val p = db.getSchedule(id)!!
    var before: Task? = null
    hours.forEachIndexed { i, h ->
        val t = p.addTask("T${i + 1}", "", h * 3600)
        before?.let { p.addConnection(it, t, 2, 0) }
        before = t
    }
    p.absoluteTime = MONDAY
    return p
}

/** The schedule as the database holds it now. */
internal fun stored(id: Long): Schedule = DB.get().getSchedule(id)!!.also { it.absoluteTime = MONDAY }

internal fun names(s: Schedule) = (0 until s.size()).map { s.getByPosition(it).name }

/** The editor as MainActivity and ProjectDialog start it, after the project has loaded into its Gantt chart. */
internal fun openEditor(id: Long, manual: Boolean = true): ActivityController<ScheduleActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), ScheduleActivity::class.java)
        .putExtra("_id", id).putExtra("manual", manual)
    val c = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup()
    await("the project in the chart") { (c.get().gantt()?.listView?.childCount ?: 0) > 0 }
    return c
}

internal val ScheduleActivity.model get() = ViewModelProvider(this)[ScheduleViewModel::class.java]

internal fun ScheduleActivity.gantt(): GanttView? = (prjFragment as? GanttFragment)?.gantt

internal fun ScheduleActivity.fragment(tag: String): Fragment? =
    supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed }

internal fun ScheduleActivity.click(id: Int) = findViewById<View>(id).performClick()

internal fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** The row of the task in the chart, as the user sees it. */
internal fun ScheduleActivity.row(taskId: Long): View {
    val list = gantt()!!.listView
    val pos = gantt()!!.taskData.getPosForId(taskId)
    return list.getChildAt(pos - list.firstVisiblePosition)
}

/** A tap on the task's row. */
internal fun ScheduleActivity.tapRow(taskId: Long) {
    gantt()!!.listView.performItemClick(row(taskId), gantt()!!.taskData.getPosForId(taskId), taskId)
}

/** A tap on the task's row brings up the task edit bar; its Edit button opens the task editor. */
internal fun ScheduleActivity.editFromBar(taskId: Long) {
    tapRow(taskId)
    await("the task edit bar") { findViewById<View>(R.id.task_edit_bar)?.findViewById<View>(R.id.edit) != null }
    findViewById<View>(R.id.task_edit_bar).findViewById<View>(R.id.edit).performClick()
}

/** An item of the chart's task context menu, chosen as Android hands it to the activity and its fragments. */
internal fun ScheduleActivity.contextItem(itemId: Int, taskId: Long) {
    val pos = gantt()!!.taskData.getPosForId(taskId)
    val info = AdapterContextMenuInfo(row(taskId), pos, taskId)
    onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, object : RoboMenuItem(itemId) {
        override fun getMenuInfo() = info
    })
}

/** An options menu item, after the menu was built for the loaded project. */
internal fun ScheduleActivity.optionsItem(itemId: Int) {
    onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(itemId))
}

/** The positive button of the dialog shown last. */
internal fun okDialog() {
    when (val d = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        is androidx.appcompat.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        else -> fail("no dialog with buttons but $d")
    }
    // the dialog hands the click on through the main looper
    shadowOf(Looper.getMainLooper()).idle()
}
