/*
 * Drives the editor's secondary screens in Robolectric and checks what they store. Most tests
 * build a project with storeProject, open it with openEditor, act through taps, menus or dialogs,
 * then call settle before they read the project back with stored. The colour tests share
 * pickColor, which fills whichever colour picker dialog was opened last. Palette holds a static
 * cache and the app's preferences are static, so each test clears the state it reads first.
 */
package de.ixsatro.ttf.modes

import de.ixsatro.ttf.await
import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import de.devmil.common.ui.color.ColorSelectorDialog
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.gantt.VisualizationActivity
import de.ixsatro.ttf.gantt.colors.Colors
import de.ixsatro.ttf.gantt.colors.Palette
import de.ixsatro.ttf.gantt.colors.PaletteActivity
import de.ixsatro.ttf.gantt.fragments.AddTaskDialog
import de.ixsatro.ttf.gantt.fragments.TaskEditBarFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The editor's other screens and dialogs: visualization, palette editor, task edit bar, notification and contact. */
@RunWith(RobolectricTestRunner::class)
class ModesScreensTest {
    /** Sets the open colour picker's sliders to an opaque [rgb] and presses OK. */
    private fun pickColor(rgb: Int): Int {
        // The picker is the most recently shown dialog, so the click that opens it must come just
        // before this call.
        val d = ShadowDialog.getLatestDialog() as ColorSelectorDialog
        val bars = mutableListOf<SeekBar>()
        // Collects every SeekBar in depth-first layout order; the loop below relies on that order.
        fun walk(v: View) {
            if (v is SeekBar) bars += v else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
        // Bar 0 gets 255 and bars 1 to 3 get the red, green and blue bytes. For 0x102030 the bars
        // become 255, 0x10, 0x20 and 0x30.
        for ((i, bar) in bars.withIndex()) bar.progress = if (i == 0) 255 else (rgb shr (16 - 8 * (i - 1))) and 0xFF
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the dialog's result reach the screen that opened it.
        shadowOf(Looper.getMainLooper()).idle()
        // Adds the opaque alpha byte that bar 0 was set to, so 0x102030 returns 0xFF102030, the
        // value compared with the stored colours.
        return rgb or (0xFF shl 24)
    }

    @Test
    fun visualizationStoresDayAndNightColoursUnderTheirKeys() {
        val a = openEditor(storeProject())
        a.onNavigationItemSelected(RoboMenuItem(R.id.visualization))
        // The menu item only asks for the activity; the test builds that activity itself from the
        // captured intent.
        val intent = shadowOf(a).nextStartedActivity
        val v = Robolectric.buildActivity(VisualizationActivity::class.java, intent).setup().get()
        v.findViewById<View>(R.id.gantt_color_day).performClick()
        val day = pickColor(0x102030)
        v.findViewById<View>(R.id.gantt_color_night).performClick()
        val night = pickColor(0x405060)
        val prefs = MyApp.getDefaultPrefs()
        // The night colour is stored under the day key with ".night" appended, so the two picks
        // must not overwrite each other.
        assertEquals(day, prefs.getInt("gantt_bkg_color", 0))
        assertEquals(night, prefs.getInt("gantt_bkg_color.night", 0))
        // leaving the screen ends its forced night mode: the (day) chart takes the day colour
        v.onBackPressedDispatcher.onBackPressed()
        assertEquals(day, Colors.getColor(Colors.BACKGROUND_COLOR))
    }

    @Test
    fun paletteEditorCopiesAPaletteAndAddsAColour() {
        // Palette caches by id in a static map, which outlives a test's database
        (1L..9L).forEach(Palette::clear)
        // Opens the editor on palette id 2, which the later checks use as the copy source.
        val intent = Intent(RuntimeEnvironment.getApplication(), PaletteActivity::class.java).putExtra("_id", 2L)
        val a = Robolectric.buildActivity(PaletteActivity::class.java, intent).setup().get()
        val spinner = a.findViewById<Spinner>(R.id.palette_spinner)
        // The palettes load in the background, so the spinner's selection is checked only after it
        // reaches id 2.
        await("palettes") { spinner.selectedItemId == 2L }
        a.onOptionsItemSelected(RoboMenuItem(R.id.new_palette))
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.name).setText("Mine")
        d.findViewById<CheckBox>(R.id.copy).isChecked = true
        d.findViewById<Spinner>(R.id.palette_spinner).setSelection(1)
        // Read before OK is pressed, so it counts the source palette's sets as they were before
        // the copy.
        val copied = Palette.get(2L).sets
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val colours = a.findViewById<ListView>(R.id.colorlist)
        // All three conditions must hold together: the spinner moved to an id above 2, the list
        // shows every copied set, and the add button is enabled.
        await("new palette shown") { spinner.selectedItemId > 2L && colours.count == copied && a.findViewById<View>(R.id.add).isEnabled }
        val id = spinner.selectedItemId
        // Element 0 of the query result is compared with the name that was typed.
        assertEquals("Mine", db.queryColorPalette(id)[0])
        a.findViewById<View>(R.id.add).performClick()
        val added = pickColor(0x336699)
        val palette = Palette.get(id)
        assertEquals(copied + 1, palette.sets)
        // The new colour is appended at index copied (slot 0), after the copied sets.
        assertEquals(added, palette.getColor(copied, 0))
        // The source palette keeps its size, so adding to the copy left palette 2 unchanged.
        assertEquals(copied, Palette.get(2L).sets)
    }

    @Test
    fun taskEditBarRenamesTheTappedTask() {
        val p = storeProject()
        val a = openEditor(p)
        // Tapping a row is what brings up the edit bar, so the bar is looked up only after settle.
        a.tapTask("B")
        a.settle()
        val bar = a.supportFragmentManager.findFragmentById(R.id.task_edit_bar) as TaskEditBarFragment
        val name = bar.requireView().findViewById<EditText>(R.id.name)
        assertEquals("B", name.text.toString())
        name.setText("Build")
        // Pressing Done commits the name; simply typing text is not what the test relies on.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        a.settle()
        // Position 1 is B, from storeProject's order A, B, C.
        assertEquals("Build", stored(p.id).getByPosition(1).name)
        // Committing the name also closes the bar.
        assertEquals(null, a.supportFragmentManager.findFragmentById(R.id.task_edit_bar))
    }

    @Test
    fun taskEditBarDialogsSplitATaskAndTurnTheBarOff() {
        val p = storeProject()
        // A connection of type 2 with no delay, so the split has to carry an outgoing link over to
        // the second half.
        p.addConnection(p.task("A"), p.task("B"), 2, 0)
        val a = openEditor(p)
        // Taps a task and returns the view of the edit bar that then opens for it.
        fun bar(name: String): View {
            a.tapTask(name)
            a.settle()
            return (a.supportFragmentManager.findFragmentById(R.id.task_edit_bar) as TaskEditBarFragment).requireView()
        }
        bar("A").findViewById<View>(R.id.add).performClick()
        a.settle()
        val add = a.supportFragmentManager.fragments.filterIsInstance<AddTaskDialog>().single()
        add.requireDialog().findViewById<View>(R.id.split_task).performClick()
        a.settle()
        val s = stored(p.id)
        // A's 7200 s is split into two tasks named A of 3600 s each, both placed before B.
        assertEquals(listOf("A" to 3600, "A" to 3600, "B" to 3600), (0..2).map { s.getByPosition(it).let { t -> t.name to t.duration } })
        // The first half links only to the second half.
        assertEquals(listOf(s.getByPosition(1).id), s.getByPosition(0).outgoingConnection.map { it.toTask.id })
        // The second half takes over A's original link to B.
        assertEquals(listOf("B"), s.getByPosition(1).outgoingConnection.map { it.toTask.name })

        bar("C").findViewById<View>(R.id.settings).performClick()
        a.settle()
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        settings.findViewById<CheckBox>(R.id.show_bar).isChecked = false
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.settle()
        // Idling for a minute lets delayed main-looper posts from the settings change run before
        // the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        a.tapTask("B")
        a.settle()
        assertEquals(null, a.supportFragmentManager.findFragmentById(R.id.task_edit_bar))
    }

    @Test
    fun notificationDialogSetsTheTasksNotificationAndTestsIt() {
        val p = storeProject()
        val a = openEditor(p)
        a.contextItem(R.id.edit_schedule_ctx_notify, "A")
        val d = dialogOf(a.supportFragmentManager, "de.ixsatro.ttf.ScheduleNotificationDialog")
        d.findViewById<Spinner>(R.id.dia_notify_position).setSelection(2)
        d.findViewById<CheckBox>(R.id.dia_notify_start_vibrate).isChecked = true
        // The permission is granted before the test button is pressed, so the test notification
        // can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        d.findViewById<View>(R.id.dia_notify_start_test).performClick()
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The test notification's text is the task's name.
        assertEquals("A", shadowOf(nm).allNotifications.single().extras.getString("android.text"))
        (d as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.settle()
        val t = stored(p.id).task("A")
        // With position 2 picked and the box checked, the stored task notifies at its end but not
        // its start, and bit 4 of notify is set.
        assertEquals(listOf(false, true, true), listOf(t.isNotifyStart, t.isNotifyEnd, t.notify and 4 != 0))
        // Saving queues exactly one notification row for this project.
        db.queryNotificationsForManualSchedule(p.id).use { assertEquals(1, it.count) }
    }

    @Test
    fun contactDialogOpensThePickedResourcesContact() {
        val p = storeProject()
        // Each key is stored as a resource and assigned to task A, so the dialog lists two
        // contacts in that order.
        for (key in listOf("k1/1", "k2/2")) {
            val r = db.addResource(p.id, key)
            p.addResourceFromData(r)
            p.addResAssignement(p.task("A").id, r.id)
        }
        val a = openEditor(p)
        a.contextItem(R.id.view_res_contact, "A")
        val list = (dialogOf(a.supportFragmentManager, "de.ixsatro.ttf.ScheduleContactDialog") as androidx.appcompat.app.AlertDialog).listView
        assertEquals(2, list.adapter.count)
        // Clicks the second entry, which belongs to key "k2/2".
        list.performItemClick(list.getChildAt(1), 1, 1)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The view intent opens the contact lookup URI built from the clicked resource's key.
        assertEquals("content://com.android.contacts/contacts/lookup/k2/2", intent.data.toString())
    }
}
