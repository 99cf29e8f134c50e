/*
 * Starts MainActivity on an empty database and checks the first screen: spinner entries, visible
 * navigation items, the current-tasks fragment, the FAB and the introduction dialog. It then
 * creates a project through the FAB and ScheduleActivity and expects it in the projects list. A
 * second test makes the database unopenable and expects only an error dialog that finishes the
 * activity. A third runs in an extra-large landscape configuration, where tabs replace the
 * spinner. The helpers from MainTestSupport do the waiting and list reading.
 */
package de.ixsatro.ttf.main

import de.ixsatro.ttf.await
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.current.CurrentTasksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** MyApp and MainActivity start on an empty database. */
@RunWith(RobolectricTestRunner::class)
class MainStartTest {
    @Test
    fun startsOnAnEmptyDatabaseAndListsTheProjectMadeWithTheFab() {
        val a = startMain()
        assertTrue(a.application is MyApp)
        assertNotNull(a.supportActionBar)
        val spinner = a.findViewById<Spinner>(R.id.toolbar_spinner)
        // These four entries, in this order, are the positions 0 to 3 that showList selects.
        assertEquals(listOf("Projects", "Templates", "Running schedules", "Current tasks"),
                (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        val nav = a.findViewById<NavigationView>(R.id.nav_view).menu
        // Only visible navigation items are counted.
        assertEquals(8, (0 until nav.size()).count { nav.getItem(it).isVisible })
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.list_tasks) is CurrentTasksFragment)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fab_main).visibility)
        assertTrue(a.dialog<androidx.fragment.app.DialogFragment>("de.ixsatro.ttfAppIntroductionDialog").showsDialog)
        // rows with 0 waits until the adapter is empty, so an empty projects list passes.
        assertEquals(listOf<String>(), a.rows(R.id.list_manual, 0))

        a.findViewById<View>(R.id.fab_main).performClick()
        // The FAB must have started an activity; !! fails otherwise.
        val edit = a.started()!!
        assertEquals(ScheduleActivity::class.java.name, edit.component!!.className)
        assertEquals("", edit.getStringExtra("name"))
        // An empty name and manual set to true mark a new project rather than a template.
        assertTrue(edit.getBooleanExtra("manual", false))
        // The editor is built from the exact intent MainActivity sent, so it receives the same
        // extras.
        val editor = Robolectric.buildActivity(ScheduleActivity::class.java, edit).setup().get()
        // a new project opens its properties: name it, back to the chart, back to the main screen
        await("properties") { editor.findViewById<EditText?>(R.id.schedule_edit_name) != null }
        editor.findViewById<EditText>(R.id.schedule_edit_name).setText("Garden")
        // The first back leaves the properties and saves; names(true) polls the database until the
        // project exists. The second back closes the editor.
        editor.onBackPressedDispatcher.onBackPressed()
        await("project saved") { names(true) == listOf("Garden") }
        editor.onBackPressedDispatcher.onBackPressed()
        await("editor closed") { editor.isFinishing }
        // The two activities are built separately, so the editor's result code and intent are
        // handed to MainActivity by hand, matched by the intent it started with.
        shadowOf(a).receiveResult(edit, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        val row = a.rows(R.id.list_manual, 1)[0]
        // The row text doubles as the assertion message, so a failure shows what was listed.
        assertTrue(row, row.startsWith("Garden | "))
    }

    @Test
    fun aDatabaseThatCannotBeOpenedLeavesOnlyTheErrorToConfirm() {
        // a folder where the database file belongs can't be opened
        RuntimeEnvironment.getApplication().getDatabasePath("ScheduleDB").mkdirs()
        // Built directly rather than through startMain, so no looper idling runs before the dialog
        // is read.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() requires exactly one shown AlertDialog: the error, with nothing else on screen.
        val d = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertEquals(a.getString(R.string.msg_couldnt_open_db), d.findViewById<TextView>(android.R.id.message).text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the error finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    fun largeScreensPickTheListWithTabs() {
        val a = startMain()
        // In this configuration there is no spinner; the tabs take its place.
        assertNull(a.findViewById<View>(R.id.toolbar_spinner))
        val tabs = a.findViewById<TabLayout>(R.id.toolbar_tabs)
        assertEquals(listOf("Projects", "Templates", "Running"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The current-tasks list stays visible beside the other lists.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.list_tasks).visibility)
        tabs.getTabAt(2)!!.select()
        idle()
        // Running (tab 2) shows only the active list and hides the FAB.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE),
                listOf(R.id.list_manual, R.id.list_inactive, R.id.list_active, R.id.fab_main).map { a.findViewById<View>(it).visibility })
        tabs.getTabAt(1)!!.select()
        idle()
        // Templates (tab 1) shows the inactive list, and the FAB is visible again.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
                listOf(R.id.list_manual, R.id.list_inactive, R.id.list_active, R.id.fab_main).map { a.findViewById<View>(it).visibility })
    }
}
