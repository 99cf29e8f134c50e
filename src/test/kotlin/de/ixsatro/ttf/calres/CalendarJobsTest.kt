/*
 * Drives the calendar editor of ScheduleActivity under Robolectric as a user would: open a stored
 * project, open its properties from the drawer, press working hours, then use menus, dialogs, the
 * hour grid and the free-period tab. Each test stores a project through storeProject and then
 * waits with await until the views or the database reach the expected state. Results are checked
 * both on screen and by reading the database directly through calendarRow, projectCalendars and
 * raw queries on the schedules and tasks tables. The top-level helpers are shared with
 * CalendarRulesTest in the same package.
 */
package de.ixsatro.ttf.calres

import de.ixsatro.ttf.await
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.Fragment
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.ProjectProperties
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.calendar.CalendarFragment
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Schedule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.GregorianCalendar


/**
 * A getter, so each use asks DB.get() again.
 */
val db: DB get() = DB.get()
/**
 * Midnight of a Monday in local time, in milliseconds; CalendarRulesTest counts its days and hours
 * from it.
 */
val monday = GregorianCalendar(2024, Calendar.JANUARY, 8).timeInMillis

/** A stored project with a standard base calendar and tasks A (8 h) and B (2 h) that use it. */
fun storeProject(name: String = "P"): Schedule {
    // Each call stores a new project, so a test can hold several, told apart by name.
    val id = db.addSchedule(name, "", monday, true, "", "EUR", "€")
    db.addStartedForManualSchedule(id)
    val p = db.getSchedule(id)!!
    // The calendar comes from the schedule's own cache, and both tasks receive that same object.
    val cal = p.mCalendarCache.getCalendar(db.createDefaultCalendar(id))
    p.setBaseCalendar(cal)
    // A is added first, so it sits at position 0 and B at 1; CalendarRulesTest relies on that
    // order.
    for ((n, d) in listOf("A" to 8 * 3600, "B" to 2 * 3600)) p.addTask(n, "", d).let {
        it.calendar = cal
        p.updateTask(it.id)
    }
    return p
}

/**
 * Fully sets up the activity with the extras the caller adds, then waits until the view model
 * holds a project, so callers can use mProject at once.
 */
fun startSchedule(intent: Intent.() -> Unit): ScheduleActivity {
    val i = Intent(RuntimeEnvironment.getApplication(), ScheduleActivity::class.java).apply(intent)
    val a = Robolectric.buildActivity(ScheduleActivity::class.java, i).setup().get()
    await("project") { a.viewModel.mProject }
    return a
}

/**
 * Opens a stored project with the manual extra set to true.
 */
fun startSchedule(prjId: Long) = startSchedule { putExtra("_id", prjId); putExtra("manual", true) }

/**
 * Keeps waiting while the container is empty or holds a fragment of another type.
 */
inline fun <reified F : Fragment> ScheduleActivity.shown(): F =
    await(F::class.java.simpleName) { supportFragmentManager.findFragmentById(R.id.fragment_container) as? F }

/**
 * Depth-first search returning the first view, this one included, that is an instance of cls, or
 * null when none is.
 */
fun <T : View> View.find(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
    else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(cls) } }

/**
 * Only a dialog that is still showing counts, so one dismissed earlier is never returned.
 */
fun latestDialog() = await("dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

/**
 * Idling the main looper after the click lets the work posted by the button's handler run before
 * the test goes on.
 */
fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens the project's properties from the drawer, as the user does, and waits for their data. */
fun ScheduleActivity.openProperties(): ProjectProperties {
    // The drawer item's id goes straight to onNavigationItemSelected.
    onNavigationItemSelected(RoboMenuItem(R.id.prj_properties))
    val props = shown<ProjectProperties>()
    // The currency layout becoming visible is the sign that the properties have their data.
    await("properties") { props.view?.findViewById<View>(R.id.currency_layout)?.visibility == View.VISIBLE }
    return props
}

/** Working hours and name of a stored calendar, its own periods or its shared ones. */
fun calendarRow(id: Long) = PrjCalendar(id, null).let { it.name to it.totalTime }

/**
 * generateSequence stops at the first null, that is when moveToNext fails, giving the ids in
 * cursor order; use closes the cursor.
 */
fun projectCalendars(prjId: Long) = db.getCalendarsWORes(prjId, false).use {
    generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList()
}

@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest {

    /**
     * Reads the base calendar id straight from the schedules table, whatever a loaded Schedule
     * holds; the row must exist, as moveToFirst's result is not checked.
     */
    private fun baseCalendarId(prjId: Long) =
        db.readableDatabase.rawQuery("SELECT working_id FROM schedules WHERE _id=?", arrayOf("$prjId")).use {
            it.moveToFirst(); it.getLong(0)
        }

    /**
     * Calendar ids of the project's tasks, in position order.
     */
    private fun taskCalendarIds(prjId: Long) =
        db.readableDatabase.rawQuery("SELECT working_id FROM tasks WHERE scheduleid=? ORDER BY pos", arrayOf("$prjId")).use {
            generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList()
        }

    /** Opens [p] and its calendar editor from the properties, and waits until it shows a calendar. */
    private fun openCalendars(p: Schedule): Pair<ScheduleActivity, CalendarFragment> {
        val a = startSchedule(p.id)
        a.openProperties().view!!.findViewById<View>(R.id.working_hours).performClick()
        val f = a.shown<CalendarFragment>()
        // A non-empty working-time text marks the editor as loaded.
        await("calendar shown") { f.text(R.id.calendar_working_time).isNotEmpty() }
        return a to f
    }

    private fun CalendarFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private val CalendarFragment.selectedId get() = requireView().findViewById<Spinner>(R.id.calendar).selectedItemId

    /** Picks the calendar in the spinner and waits until its working time shows. */
    private fun CalendarFragment.select(id: Long) {
        val spinner = requireView().findViewById<Spinner>(R.id.calendar)
        // The adapter turns the calendar id into a spinner position.
        spinner.setSelection((spinner.adapter as CalendarFragment.CalendarAdapter).getPosForId(id))
        // Whole hours from totalTime in minutes, by integer division: 2400 minutes shows as 40h.
        val hours = "${calendarRow(id).second / 60}h"
        await("calendar $id shown") { selectedId == id && text(R.id.calendar_working_time) == hours }
    }

    private fun ScheduleActivity.menu(id: Int): AlertDialog {
        // Resetting first makes latestDialog return only the dialog this menu item opens.
        ShadowDialog.reset()
        shadowOf(this).clickMenuItem(id)
        return latestDialog() as AlertDialog
    }

    @Test
    fun newProjectAsksForAStandardCalendar() {
        // With an empty name the activity opens on ProjectProperties; pressing back there brings
        // up the dialog that offers a standard calendar.
        val a = startSchedule { putExtra("name", ""); putExtra("manual", true) }
        a.shown<ProjectProperties>()
        a.onBackPressedDispatcher.onBackPressed()
        latestDialog().findViewById<View>(R.id.create_std).performClick()
        val prjId = a.viewModel.mProjectId
        // A positive working_id in the schedules row means the standard calendar has been stored.
        val calId = await("base calendar") { baseCalendarId(prjId).takeIf { it > 0 } }
        assertEquals(calId, a.viewModel.mProject!!.baseCalendarId)
        // 40 hours, in minutes.
        assertEquals(40 * 60, a.viewModel.mProject!!.baseCalendar.totalTime)
    }

    @Test
    fun createsCalendarsOfEachKind() {
        val p = storeProject()
        val (a, f) = openCalendars(p)
        // One pass per radio button; each pass must add exactly one calendar, found by set
        // difference, and the editor must select it before the next pass.
        for (radio in listOf(R.id.radio_247, R.id.radio_copy, R.id.radio_empty, R.id.radio_std)) {
            val before = projectCalendars(p.id)
            val d = a.menu(R.id.add_calendar)
            d.findViewById<View>(radio).performClick()
            d.press()
            val new = await("new calendar") { (projectCalendars(p.id) - before.toSet()).singleOrNull() }
            await("new calendar selected") { f.selectedId == new }
        }
        // Sorted by id, so the list follows creation order: the base calendar, then the four in
        // loop order; the copy repeats the around-the-clock calendar selected in the first pass,
        // and 10080 minutes is 168 hours.
        assertEquals(listOf("Standard" to 2400, "Don't stop working" to 10080, "Don't stop working" to 10080,
                a.getString(R.string.calendar) to 0, "Standard" to 2400),
                projectCalendars(p.id).sorted().map(::calendarRow))
    }

    @Test
    fun addsASharedCalendar() {
        val other = storeProject("Other")
        // Column 4 of the calendar row is read as the meta-calendar id after the conversion.
        val meta = db.getCalendar(db.convertToMetaCalendar(other.baseCalendarId)).use { it.moveToFirst(); it.getLong(4) }
        val p = storeProject()
        val (a, f) = openCalendars(p)
        a.menu(R.id.add_calendar).apply { findViewById<View>(R.id.radio_shared).performClick() }.press()
        // Waits until the shared-calendar list has rows, then clicks its first entry.
        val list = await("shared calendars") { latestDialog().window!!.decorView.find(ListView::class.java)?.takeIf { it.count > 0 } }
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        // The added calendar is any project calendar other than the base one.
        val new = await("new calendar") { projectCalendars(p.id).firstOrNull { it != p.baseCalendarId } }
        await("selected") { f.selectedId == new && f.text(R.id.calendar_is_shared) == a.getString(R.string.is_shared_calendar) }
        // The added calendar refers to the same meta id and has Other's 2400 minutes.
        assertEquals(meta, db.getCalendar(new).use { it.moveToFirst(); it.getLong(4) })
        assertEquals(2400, calendarRow(new).second)
    }

    @Test
    fun renamesTheCalendar() {
        val p = storeProject()
        val (a) = openCalendars(p)
        val d = a.menu(R.id.rename)
        // The rename dialog's input is android.R.id.text1.
        d.findViewById<TextView>(android.R.id.text1).text = "Office"
        d.press()
        await("renamed") { calendarRow(p.baseCalendarId).first == "Office" }
    }

    @Test
    fun deletesACalendarUsedByTasksWithItsReplacement() {
        val p = storeProject()
        // A second calendar, so the deleted one has something to be replaced by.
        val spare = db.createAlwaysWorkCalendar(p.id)
        val (a, f) = openCalendars(p)
        f.select(p.baseCalendarId)
        val d = a.menu(R.id.delete)
        // Waits until the delete dialog's replacement spinner has preselected spare.
        await("replacement") { d.findViewById<Spinner>(R.id.calendar_spinner).selectedItemId == spare }
        d.press()
        await("deleted") { projectCalendars(p.id) == listOf(spare) }
        // 168h is a week around the clock, in whole hours.
        await("replacement shown") { f.selectedId == spare && f.text(R.id.calendar_working_time) == "168h" }
        // Two back presses leave the calendar editor and then the properties.
        a.onBackPressedDispatcher.onBackPressed()
        a.onBackPressedDispatcher.onBackPressed()
        await("back") { a.supportFragmentManager.backStackEntryCount == 0 }
        // Both tasks and the project now point at spare, in the tables and in the loaded project.
        assertEquals(listOf(spare, spare), taskCalendarIds(p.id))
        assertEquals(spare, baseCalendarId(p.id))
        val task = a.viewModel.mProject!!.getByPosition(0)
        assertEquals(spare, task.calendarId)
    }

    @Test
    fun setsTheBaseCalendar() {
        val p = storeProject()
        val other = db.createAlwaysWorkCalendar(p.id)
        val (a, f) = openCalendars(p)
        f.select(other)
        shadowOf(a).clickMenuItem(R.id.set_as_base_calendar)
        await("base") { baseCalendarId(p.id) == other }
        assertEquals(a.getString(R.string.is_base_calendar), f.text(R.id.calendar_is_base))
    }

    @Test
    fun addsWorkingHoursFromTheGrid() {
        val p = storeProject()
        val (_, f) = openCalendars(p)
        val grid = f.requireView().findViewById<GridView>(R.id.days)
        // row of 18:00 (row 19), Saturday's column (6)
        val pos = 19 * 8 + 6
        // Eight cells per row, so this is cell 19 * 8 + 6 = 158.
        grid.performItemClick(grid.adapter.getView(pos, null, grid), pos, pos.toLong())
        (latestDialog() as AlertDialog).press()
        // One more hour: 2400 + 60 minutes.
        await("hours added") { calendarRow(p.baseCalendarId).second == 2400 + 60 }
        assertEquals("41h", f.text(R.id.calendar_working_time))
        // Minutes into the week: 5 * 1440 + 18 * 60 = 8280.
        val sat18 = 5 * 1440 + 18 * 60
        assertTrue(PrjCalendar(p.baseCalendarId, null).workingHours.timePeriods.any { it.start == sat18 && it.end == sat18 + 60 })
    }

    @Test
    fun addsAFreePeriod() {
        val p = storeProject()
        val (a, f) = openCalendars(p)
        // Tab 1 shows the free-time list.
        f.requireView().findViewById<TabLayout>(R.id.work_free_tab).let { it.selectTab(it.getTabAt(1)) }
        val list = f.requireView().findViewById<ListView>(R.id.free_time_list)
        assertTrue(list.isShown)
        // Clicking row 0 opens the dialog for a new free period.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val d = latestDialog() as AlertDialog
        d.findViewById<TextView>(R.id.name).text = "Holiday"
        d.findViewById<DateTimeButtons>(R.id.start_time).time = monday
        // One day after the Monday midnight, in milliseconds.
        d.findViewById<DateTimeButtons>(R.id.finish_time).time = monday + 86_400_000
        d.press()
        await("free period") { PrjCalendar(p.baseCalendarId, null).freeTimes.timePeriods.singleOrNull() }.let {
            // Periods are stored in minutes: monday / 60000, and 1440 minutes later.
            assertEquals(listOf("Holiday", (monday / 60000).toInt(), (monday / 60000).toInt() + 1440), listOf(it.name, it.start, it.end))
        }
        // the task that started on Monday now starts on Tuesday
        a.onBackPressedDispatcher.onBackPressed()
        a.onBackPressedDispatcher.onBackPressed()
        // (monday + one day) / 1000 + 8 * 3600: Tuesday 8:00, in seconds.
        val start = ((monday + 86_400_000) / 1000).toInt() + 8 * 3600
        await("recalculated") { a.viewModel.mProject!!.getByPosition(0).calculatedStartTime == start }
    }

    @Test
    fun sharesTheCalendarAppWide() {
        val p = storeProject()
        val (a, f) = openCalendars(p)
        // The app-wide option is clicked in the settings dialog and then confirmed in the dialog
        // shown next.
        a.menu(R.id.settings).findViewById<View>(R.id.app_wide_availability).performClick()
        (latestDialog() as AlertDialog).press()
        await("shared") { f.text(R.id.calendar_is_shared) == a.getString(R.string.is_shared_calendar) }
        // A positive column 4 means the calendar now has a meta id.
        val meta = db.getCalendar(p.baseCalendarId).use { it.moveToFirst(); it.getLong(4) }
        assertTrue(meta > 0)
        // A newly stored project Q must be offered exactly this one meta calendar.
        assertEquals(listOf(meta), db.getMetaCalendarsWOReferenced(storeProject("Q").id).use {
            generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList() })
    }
}
