/*
 * Robolectric tests that drive the device-calendar screen from a project's dialog, then check what
 * lands in the calendar provider: events, titles, colours, reminders, availability, plus a saved
 * palette index. setUp builds project Alpha with tasks Group, Design and Build, puts Design under
 * Group and completes Build. addToCalendar opens the dialog, lets each test set up the screen,
 * presses OK and runs the sync work through runJobs. JobWorkShadow collects that work, and
 * BillingClient is reset to unpaid after every test.
 */
package de.ixsatro.ttf.sync

import de.ixsatro.ttf.await
import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.google.android.material.tabs.TabLayout
import com.android.billingclient.api.BillingClient
import de.devmil.common.ui.color.ColorSelectorDialog
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.PluginHost
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.gcalendar.DeviceCalendarActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * JobWorkShadow must be installed, or enqueued work never reaches JobWorkShadow.queued and runJobs
 * finds nothing to run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobWorkShadow::class])
class DeviceCalendarTest {
    /**
     * Id of project Alpha; it stays -1 until setUp stores it.
     */
    private var project = -1L

    @Before
    fun setUp() {
        PluginHost.install()
        // Both calendar permissions are granted before any screen starts, since the screen and the
        // sync work read and write the calendar provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // queued lives in a companion object, so it outlives each test; clearing it stops earlier
        // work from being counted by runJobs.
        JobWorkShadow.queued.clear()
        // manual = true makes Alpha a project, so startMain's default list 0 shows it; each task
        // lasts 3600 s.
        project = schedule("Alpha", true, "Group", "Design", "Build")
        DB.get().getSchedule(project)!!.let {
            // Design (position 1) goes under Group (position 0); the colour test then expects
            // Group to take the group colour.
            it.setParentTaskId(it.getByPosition(1).id, it.getByPosition(0).id)
            // Build at 100 percent, saved by updateTask, is the completed task that some tests
            // include and others leave out.
            it.getByPosition(2).progress = 100
            it.updateTask(it.getByPosition(2).id)
        }
    }

    /**
     * The owned-product set is static, so without this reset the paid product from the
     * keep-in-sync test would carry into later tests.
     */
    @After
    fun unpaid() = BillingClient.setOwnedProductsForTests()

    /** calendar, title and colour of each event, in the order they were written */
    private fun events() = app.contentResolver.query(Events.CONTENT_URI,
        arrayOf(Events.CALENDAR_ID, Events.TITLE, Events.EVENT_COLOR, Events._ID), null, null, "_id")!!
        .rows { listOf(it.getLong(0), it.getString(1), it.getInt(2), it.getLong(3)) }

    /** The project's calendar button in its ProjectDialog opens the screen, which [drive] fills in; OK adds the events. */
    private fun addToCalendar(main: MainActivity, drive: (DeviceCalendarActivity) -> Unit = {}) {
        val dialog = main.openProjectDialog()
        dialog.click(R.id.add_to_calendar)
        answer(main, DeviceCalendarActivity::class.java) { screen ->
            await { screen.findViewById<Spinner>(R.id.calendar_spinner).adapter != null }
            drive(screen)
            // Lets work posted by drive run before OK reads the screen.
            await { true }
            screen.findViewById<Button>(R.id.ok).performClick()
        }
        // OK should enqueue exactly one work item; runJobs returns the count it ran.
        assertEquals(1, runJobs())
    }

    /**
     * Picks a colour mode, opens its picker and returns it as the most recently added fragment of
     * the screen.
     */
    private fun DeviceCalendarActivity.colorOption(option: Int): DialogFragment {
        findViewById<Spinner>(R.id.color_option).setSelection(option)
        await { true }
        findViewById<View>(R.id.color_selection).performClick()
        await { true }
        return supportFragmentManager.fragments.last() as DialogFragment
    }

    @Test
    fun eventsGoIntoTheChosenCalendarAndTheButtonTurnsToRemove() {
        val holidays = app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.NAME, "Holidays")
            put(Calendars.ACCOUNT_NAME, "local")
            put(Calendars.OWNER_ACCOUNT, "holidays@local")
        })!!.lastPathSegment!!.toLong()
        val main = startMain().get()
        addToCalendar(main) { screen ->
            screen.findViewById<CheckBox>(R.id.primary_calendars).isChecked = false
            val calendars = screen.findViewById<Spinner>(R.id.calendar_spinner)
            await { calendars.count == 2 }
            assertEquals("     Holidays", calendars.adapter.getItem(1))
            calendars.setSelection(1)
            // Name option 1 puts the project name before each title, so Group becomes "Alpha:
            // Group"; the other tests keep the default and get plain "Group".
            screen.findViewById<Spinner>(R.id.name_details).setSelection(1)
            // the completed task "Build" gets an event too
            screen.findViewById<CheckBox>(R.id.events_for_completed).isChecked = true
        }
        // Three events, all in Holidays, because events_for_completed adds Build.
        assertEquals(listOf("Alpha: Group", "Alpha: Design", "Alpha: Build").map { listOf(holidays, it) },
            events().map { it.subList(0, 2) })
        // The same dialog's button now reads remove_from_calendar.
        val button = main.supportFragmentManager.shown<DialogFragment>("project_dialog").view(R.id.add_to_calendar) as Button
        assertEquals(main.getString(R.string.remove_from_calendar), button.text)
    }

    @Test
    fun customColoursPaintGroupsAndTasks() {
        addToCalendar(startMain().get()) { screen ->
            val colors = screen.colorOption(DeviceCalendarActivity.COLOR_OPTION_CUSTOM_COLORS)
            colors.click(R.id.groups)
            val picker = ShadowDialog.getLatestDialog() as ColorSelectorDialog
            // alpha, red, green, blue
            picker.window!!.decorView.all { it is SeekBar }.zip(listOf(255, 255, 0, 0))
                .forEach { (bar, value) -> (bar as SeekBar).progress = value }
            picker.press(BUTTON_POSITIVE)
            colors.requireDialog().press(BUTTON_POSITIVE)
        }
        // the completed task "Build" gets no event
        assertEquals(listOf("Group" to 0xFFFF0000.toInt(), "Design" to DeviceCalendarActivity.DEFAULT_TASKS_COLOR),
            events().map { it[1] to it[2] })
    }

    @Test
    fun cyclingThroughThePaletteGivesTheChosenColourThenTheNext() {
        addToCalendar(startMain().get()) { screen ->
            val cycle = screen.colorOption(DeviceCalendarActivity.COLOR_OPTION_CYCLE_THROUGH_PALETTE)
            // Checks palette entry 2.
            cycle.requireDialog().findViewById<ListView>(R.id.list).setItemChecked(2, true)
            cycle.requireDialog().press(BUTTON_POSITIVE)
        }
        // Both events get the colour of that entry, and the saved index moves to 3, the entry
        // after it.
        assertEquals(List(2) { -2380289 }, events().map { it[2] })
        assertEquals(3, MyApp.getDefaultPrefs().getInt(DeviceCalendarActivity.PREF_CYCLE_THROUGH_PALETTE_IDX, 0))
    }

    @Test
    fun detailsSetATasksRemindersAndExcludedTasksGetNone() {
        addToCalendar(startMain().get()) { screen ->
            screen.findViewById<TabLayout>(R.id.calendar_tabs).getTabAt(1)!!.select()
            screen.findViewById<CheckBox>(R.id.add_reminders).isChecked = true
            val list = screen.findViewById<ListView>(R.id.list)
            // Two rows only, since the completed Build is not listed.
            await { list.childCount == 2 }
            // Row 0 is Group; its reminders view opens the gcalendar_details dialog.
            list.getChildAt(0).findViewById<View>(R.id.reminders).performClick()
            val details = screen.supportFragmentManager.shown<DialogFragment>("gcalendar_details")
            details.click(R.id.add)
            details.requireDialog().press(BUTTON_POSITIVE)
            // completed tasks are not listed: rows Group and Design; Design is excluded from reminders
            list.performItemClick(list.getChildAt(1), 1, list.adapter.getItemId(1))
        }
        val reminders = app.contentResolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.EVENT_ID, Reminders.MINUTES),
            null, null, "_id")!!.rows { it.getLong(0) to it.getInt(1) }
        val ids = events().map { it[3] }
        // Both reminders, 10 and 15 minutes, belong to the first event, Group; the excluded Design
        // gets none.
        assertEquals(listOf(ids[0] to 10, ids[0] to 15), reminders)
    }

    @Test
    fun removeFromCalendarDeletesTheEvents() {
        val main = startMain().get()
        addToCalendar(main)
        // Closes the dialog so the project list can be checked.
        main.supportFragmentManager.shown<DialogFragment>("project_dialog").dismiss()
        // the list shows the project as added to the calendar
        await { main.findViewById<View>(R.id.gcalendar).visibility == View.VISIBLE }
        val dialog = main.openProjectDialog()
        // A second press of the same button removes the events, again as one work item.
        dialog.click(R.id.add_to_calendar)
        assertEquals(1, runJobs())
        assertEquals(emptyList<Any>(), events())
        assertEquals(main.getString(R.string.add_to_calendar), (dialog.view(R.id.add_to_calendar) as Button).text)
        // Android hands the finished broadcast only to the package it names
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last { it.action == "de.ixsatro.tt.DEVICE_CALENDAR_SYNC_FINISHED" }.`package`)
    }

    @Test
    fun keptInSyncEventsFollowTheEditedSchedule() {
        // Keep-in-sync counts only for a paying user, so this test reports the paid product as
        // owned.
        BillingClient.setOwnedProductsForTests("paid_feature_set")
        val main = startMain().get()
        addToCalendar(main) { it.findViewById<CheckBox>(R.id.keep_synchronized).isChecked = true }
        // Pressing the dialog's positive button starts ScheduleActivity for a result; the editor
        // is then built from that intent.
        main.supportFragmentManager.shown<DialogFragment>("project_dialog").requireDialog().press(BUTTON_POSITIVE)
        val editor = Robolectric.buildActivity(ScheduleActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        // Waits until the editor allows a calendar sync.
        await { editor.get().viewModel.maySyncDeviceCalendar }
        val design = DB.get().getSchedule(project)!!.let { s ->
            s.getByPosition(1).also { it.duration = 7200; s.updateTask(it.id); s.calc() }
        }
        // Pausing the editor and letting two seconds pass on the main looper should leave exactly
        // one sync item.
        editor.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, runJobs())
        val end = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.DTEND), "title=?", arrayOf("Design"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        // calculatedEndTime is in seconds and DTEND is in milliseconds, hence the factor 1000.
        assertEquals(design.calculatedEndTime * 1000L, end)
    }

    @Test
    fun keepInSyncAndAvailabilityStopAtTheirGateForUnpaidUsers() {
        val main = startMain().get()
        addToCalendar(main) { screen ->
            screen.findViewById<Spinner>(R.id.availability_spinner).setSelection(1)
            screen.findViewById<CheckBox>(R.id.keep_synchronized).isChecked = true
            await { true }
            // the snackbar that offers the full version
            assertTrue(screen.window.decorView.showing(screen.getString(R.string.only_for_paying_users_msg)).isNotEmpty())
        }
        // The events are still added: the status reads 1, and both events keep availability 0
        // because the gated choice was not applied.
        assertEquals(1, DB.get().getSchedule(project)!!.gCalendarStatus)
        assertEquals(listOf(0, 0), app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.AVAILABILITY), null, null, null)!!
            .rows { it.getInt(0) })
    }
}
