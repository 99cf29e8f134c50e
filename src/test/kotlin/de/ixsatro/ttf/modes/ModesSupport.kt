package de.ixsatro.ttf.modes

import de.ixsatro.ttf.await
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.ContextMenu
import android.view.View
import android.widget.AdapterView.AdapterContextMenuInfo
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.gantt.GanttFragment
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Shared steps of the tests in this package: a stored project, the editor on it, taps and menus. */
internal val db: DB get() = DB.get()

/**
 * A manual project (no calendar, so no breaks) starting 2024-01-08 with tasks A (2 h), B (1 h), C (3 h). The
 * settings start empty: MyApp keeps its preferences in a static field, which outlives a test.
 */
internal fun storeProject(): Schedule {
    MyApp.getDefaultPrefs().edit().clear().commit()
    val id = db.addSchedule("P", "", 1704700800000L, true, "", "EUR", "€")
    db.addStartedForManualSchedule(id)
    val p = db.getSchedule(id)!!
    p.addTask("A", "", 7200)
    p.addTask("B", "", 3600)
    p.addTask("C", "", 10800)
    p.absoluteTime = 1704700800
    return p
}

/** Reads the project back from the database and calculates it, as the editor does when it opens it. */
internal fun stored(id: Long): Schedule = db.getSchedule(id)!!.also { it.calc() }

internal fun Schedule.task(name: String) = (0 until size()).map { getByPosition(it) }.first { it.name == name }


/** Lets the editor's view model finish the work it was given and its posts arrive. */
internal fun ScheduleActivity.settle() {
    val work = viewModel.viewModelScope.coroutineContext.job
    fun done() = work.children.none { it.isActive }
    await("the editor's work") { done() && run { shadowOf(Looper.getMainLooper()).idle(); done() } }
}

/** Opens the editor on a stored project, as ProjectDialog's "open" does, and waits until the gantt shows it. */
internal fun openEditor(p: Schedule): ScheduleActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), ScheduleActivity::class.java)
        .putExtra("_id", p.id).putExtra("manual", p.isManual)
    val a = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
    await("project loaded") { (a.prjFragment as? GanttFragment)?.gantt?.taskData != null }
    return a
}

internal fun ScheduleActivity.project() = viewModel.mProject!!

/** The task's row in the gantt chart. */
internal fun ScheduleActivity.taskRow(name: String): View {
    val list = (prjFragment as GanttFragment).gantt!!.listView
    val id = project().task(name).id
    val pos = (0 until list.adapter.count).first { list.adapter.getItemId(it) == id }
    return list.getChildAt(pos - list.firstVisiblePosition)!!
}

/** Taps the task's row in the gantt chart. */
internal fun ScheduleActivity.tapTask(name: String) {
    val list = (prjFragment as GanttFragment).gantt!!.listView
    val row = taskRow(name)
    val pos = list.getPositionForView(row)
    list.performItemClick(row, pos, list.adapter.getItemId(pos))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks [label] in the modes dialog that the toolbar's mode button opens. */
internal fun ScheduleActivity.pickMode(label: String) {
    findViewById<View>(R.id.toggle_interaction_mode).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = supportFragmentManager.findFragmentByTag("show_modes") as DialogFragment
    val list = dialog.requireView().findViewById<ListView>(R.id.interaction_mode_list)
    val pos = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
    list.performItemClick(null, pos, pos.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Chooses an item of the task's long-press menu in the gantt chart. */
internal fun ScheduleActivity.contextItem(itemId: Int, taskName: String) {
    val info = AdapterContextMenuInfo(null, 0, project().task(taskName).id)
    onContextItemSelected(object : RoboMenuItem(itemId) {
        override fun getMenuInfo(): ContextMenu.ContextMenuInfo = info
    })
    shadowOf(Looper.getMainLooper()).idle()
}

/** The dialog of the fragment with [tag] in [fm]. */
internal fun dialogOf(fm: FragmentManager, tag: String): Dialog =
    (fm.findFragmentByTag(tag) as DialogFragment).requireDialog()
