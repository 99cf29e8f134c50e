/*
 * Drives MainActivity's three lists through the ProjectDialog that a row tap opens. It then checks
 * what each action hands on: the editor or run screen, an immediate run of a template,
 * MainScheduleStartDialog for starting now with options or later, export, calendar, paid-only and
 * sync dialogs, and calendar removal for a run. Every test puts its schedules into the database
 * with the shared helpers before startMain. The private extensions chain together: startDialog
 * calls open, which shows a list, waits for exactly one bound row and taps it. nextStarted then
 * consumes the activities MainActivity starts, one per call, in order.
 */
package de.ixsatro.ttf.main

import de.ixsatro.ttf.await
import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MainScheduleStartDialog
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.PluginHost
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ShowActiveScheduleActivity
import de.ixsatro.ttf.TaskNotificationService
import de.ixsatro.ttf.dialogs.ProjectDialog
import de.ixsatro.ttf.gcalendar.DeviceCalendarActivity
import de.ixsatro.ttf.gcalendar.DeviceCalendarSyncService
import de.ixsatro.ttf.sync.JobWorkShadow
import de.ixsatro.tt.plugin.simplesync.SimpleSyncStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** A row's ProjectDialog and each of its actions, the start dialog included. */
@RunWith(RobolectricTestRunner::class)
class MainProjectDialogTest {
    /**
     * Read once per test instance, before any schedule exists. Runs added here start at this
     * instant, and a run the app starts is expected to begin after it.
     */
    private val now = System.currentTimeMillis()

    /** Shows list [list], taps its first row and returns the ProjectDialog's dialog. */
    private fun MainActivity.open(list: Int, listId: Int): Dialog {
        showList(list)
        // rows blocks until the adapter holds exactly one item, so the tap on child 0 hits the
        // only schedule of that list. A second schedule in the same list would make this wait
        // fail.
        rows(listId, 1)
        tap(listId)
        // dialog throws AssertionError when no fragment has the tag. The !! further requires that
        // the fragment has already built its Dialog.
        return dialog<ProjectDialog>(ProjectDialog.TAG).dialog!!
    }

    /**
     * Opens the template row's ProjectDialog from list 1 and clicks button, which must be one that
     * brings up MainScheduleStartDialog. The fragment appears only after the click is processed,
     * hence the wait. The returned view is that fragment's content.
     */
    private fun MainActivity.startDialog(button: Int): View {
        open(1, R.id.list_inactive).findViewById<View>(button).performClick()
        await("start dialog") { supportFragmentManager.findFragmentByTag("main_schedule_dialog") != null }
        return dialog<MainScheduleStartDialog>("main_schedule_dialog").requireView()
    }

    /**
     * peekNextStartedActivity leaves the intent queued while waiting, then nextStartedActivity
     * removes it. Two calls therefore return two different starts, oldest first.
     */
    private fun MainActivity.nextStarted() = shadowOf(this).let { s ->
        await("a started screen") { s.peekNextStartedActivity() != null }
        s.nextStartedActivity
    }

    @Test
    fun rowTapOffersTheActionsAndEditOpensTheEditorOrTheRun() {
        // Each list gets one schedule: a manual project, a template, and a run of that template.
        val p = schedule("Plan", true, 60)
        val t = schedule("Routine", false, 10)
        // The run's started id, not the template id t, is what the running list's dialog must
        // carry.
        val run = db.addStartedSchedule(t, now, null, true, true, null, false)
        val a = startMain()
        // Each tuple holds the spinner position, list view id, expected _id argument and expected
        // type argument. Type also picks the expected screen: 2 gives ShowActiveScheduleActivity,
        // any other value gives ScheduleActivity.
        for ((list, listId, id, type) in listOf(listOf(0, R.id.list_manual, p, 0), listOf(1, R.id.list_inactive, t, 1),
                listOf(2, R.id.list_active, run, 2))) {
            val d = a.open(list as Int, listId as Int)
            val args = a.dialog<ProjectDialog>(ProjectDialog.TAG).requireArguments()
            assertEquals(listOf(id, type), listOf(args.getLong("_id"), args.getInt("type")))
            // Start now is visible only in the template dialog (type 1).
            assertEquals(type == 1, d.findViewById<View>(R.id.start_now).visibility == View.VISIBLE)
            (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val edit = a.nextStarted()
            val screen = if (type == 2) ShowActiveScheduleActivity::class.java else ScheduleActivity::class.java
            assertEquals(screen.name, edit.component!!.className)
            assertEquals(id, edit.getLongExtra("_id", -1))
            // The default is the opposite of the expected value, so a missing extra fails. For
            // type 0 the default is false while true is expected; for type 1 the default is true
            // while false is expected.
            if (type != 2) assertEquals(type == 0, edit.getBooleanExtra("manual", type != 0))
        }
    }

    @Test
    fun startNowRunsTheTemplateAndTellsWhen() {
        // Two tasks of 10 and 20 minutes, stored in seconds by the helper.
        val t = schedule("Routine", false, 10, 20)
        val a = startMain()
        // start_now creates the run directly, without the options dialog.
        a.open(1, R.id.list_inactive).findViewById<View>(R.id.start_now).performClick()
        await("run") { runs().size == 1 }
        val (id, name, start) = runs()[0]
        assertEquals("Routine", name)
        assertTrue(start > now)
        // The run must map back to the template it was started from.
        assertEquals(t, db.scheduleIdFromStartedId(id))
        // The notification service must have been started for this run's id, not just started at
        // all.
        await("notification service") { startedServices().any {
            it.component?.className == TaskNotificationService::class.java.name && it.getLongExtra("_id", -1) == id } }
        // Only the prefix is compared, because the message continues with text that depends on the
        // run.
        assertTrue(texts(a.window.decorView).any { it.startsWith(a.getString(R.string.msg_schedule_starting)) })
        a.showList(2)
        // The new run must also be the only row of the running list, with its name as the first
        // visible text.
        assertTrue(a.rows(R.id.list_active, 1)[0].startsWith("Routine | "))
    }

    @Test
    fun startNowWithOptionsTakesTheNameAndShowsTheRun() {
        schedule("Routine", false, 10)
        val a = startMain()
        val v = a.startDialog(R.id.start_now_with_options)
        // With options but no later start, the time picker is hidden; the start-later test uses
        // it.
        assertEquals(View.GONE, v.findViewById<View>(R.id.start_time).visibility)
        val name = v.findViewById<EditText>(R.id.prj_name)
        assertEquals("Routine", name.text.toString())
        // The name is padded with spaces, and the stored run name below must be the trimmed
        // "Morning".
        name.setText(" Morning ")
        // Switching to the run is checked at the end: ShowActiveScheduleActivity opens with the
        // new run's id.
        v.findViewById<CheckBox>(R.id.dia_start_switch_to).isChecked = true
        v.findViewById<CheckBox>(R.id.appears_in_dashboard).isChecked = true
        v.findViewById<View>(R.id.ok).performClick()
        await("run") { runs().size == 1 }
        assertEquals("Morning", runs()[0].second)
        // The dashboard box is checked here as the activity's stored preference, not on the run.
        assertTrue(a.prefs.getBoolean("appears_in_dashboard", false))
        val show = a.nextStarted()
        assertEquals(ShowActiveScheduleActivity::class.java.name, show.component!!.className)
        assertEquals(runs()[0].first, show.getLongExtra("_id", -1))
    }

    @Test
    fun startLaterPreviewsAndRunsFromTheChosenTime() {
        val t = schedule("Routine", false, 10)
        val a = startMain()
        val v = a.startDialog(R.id.start_later)
        // Moves the start one day ahead (86,400,000 ms) and reads it back from the widget. Every
        // later comparison uses the value the widget holds after the setter.
        val start = v.findViewById<DateTimeButtons>(R.id.start_time).apply { time = now + 86_400_000 }.time
        v.findViewById<View>(R.id.preview).performClick()
        val preview = a.nextStarted()
        assertEquals(ShowActiveScheduleActivity::class.java.name, preview.component!!.className)
        // The preview intent carries the template id, the name to show, the chosen start and a
        // duration of 0.
        assertEquals(listOf(t, "Routine", start, 0),
                listOf(preview.getLongExtra("scheduleid", -1), preview.getStringExtra("sasa_override_schedule_name"),
                        preview.getLongExtra("starttime", -1), preview.getIntExtra("duration", -1)))
        v.findViewById<View>(R.id.ok).performClick()
        await("run") { runs().size == 1 }
        // OK creates the run at the chosen start, not at now.
        assertEquals(start, runs()[0].third)
    }

    @Test
    fun exportCalendarSyncAndGoogleTasksHandTheProjectOn() {
        PluginHost.install()
        // Calendar permissions are granted before the activity starts; the calendar button is then
        // expected to be enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR)
        val p = schedule("Plan", true, 60)
        val a = startMain()
        val d = a.open(0, R.id.list_manual)
        val dialog = a.dialog<ProjectDialog>(ProjectDialog.TAG)
        // Dialogs opened from ProjectDialog live in its child fragment manager, not the
        // activity's; an unknown tag gives null.
        fun child(tag: String) = dialog.childFragmentManager.findFragmentByTag(tag) as DialogFragment?

        d.findViewById<View>(R.id.export).performClick()
        // idle lets the export fragment be added before its arguments are read.
        idle()
        val export = a.dialog<DialogFragment>("export").requireArguments()
        assertEquals(listOf(p, true), listOf(export.getLong("scheduleid"), export.getBoolean("ip")))

        val calendar = d.findViewById<Button>(R.id.add_to_calendar)
        assertTrue(calendar.isEnabled)
        calendar.performClick()
        // The calendar picker is started for a result. Its id extra must be the started id
        // belonging to the manual project, not p itself; -2 is the default for a missing extra.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(DeviceCalendarActivity::class.java.name, pick.component!!.className)
        assertEquals(db.startedIdForManualSchedule(p), pick.getLongExtra("de.ixsatro.tt.gcalendar.id", -2))
        assertTrue(pick.getBooleanExtra("de.ixsatro.tt.gcalendar.manual", false))

        d.findViewById<View>(R.id.add_to_google_tasks).performClick()
        idle()
        // While the app is not paid, Google Tasks only shows the paying-users dialog.
        assertTrue(child("only_for_paying_users") != null)
        assertFalse(MyApp.getInstance().isPaid)

        d.findViewById<View>(R.id.synchronize).performClick()
        idle()
        // With sync disabled, synchronize shows simple_sync_down. After enabling it in
        // SimpleSyncStore, the next press adds an upload fragment as the last child.
        assertTrue(child("simple_sync_down") != null)
        SimpleSyncStore.setSyncEnabled(a, true)
        d.findViewById<View>(R.id.synchronize).performClick()
        idle()
        val upload = dialog.childFragmentManager.fragments.last().requireArguments()
        // The upload arguments name the project, give started_id as false and manual as true.
        assertEquals(listOf(p, false, true), listOf(upload.getLong("scheduleid"), upload.getBoolean("started_id"),
                upload.getBoolean("manual")))
    }

    @Test
    @Config(shadows = [JobWorkShadow::class])
    fun aRunWithCalendarEntriesOffersToRemoveThem() {
        // queued is reached through the class, so it outlives a single test; clearing it lets
        // single() below see only this test's work.
        JobWorkShadow.queued.clear()
        PluginHost.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR)
        val run = db.addStartedSchedule(schedule("Routine", false, 10), now, null, true, true, null, false)
        // Stores calendar entries for the run, so its dialog labels the button as removal instead
        // of adding.
        db.addToCalendar(RuntimeEnvironment.getApplication().contentResolver, run, true, false, false, 1, null, 0, null, 0, 10)
        val a = startMain()
        val calendar = a.open(2, R.id.list_active).findViewById<Button>(R.id.add_to_calendar)
        assertEquals(a.getString(R.string.remove_from_calendar), calendar.text.toString())
        calendar.performClick()
        // Exactly one work item must be queued: the delete action for DeviceCalendarSyncService
        // with the run's id.
        val work = JobWorkShadow.queued.single()
        assertEquals(listOf(DeviceCalendarSyncService::class.java.name, "de.ixsatro.tt.gcalendar.del", run),
                listOf(work.component!!.className, work.action, work.getLongExtra("de.ixsatro.tt.gcalendar.id", -1)))
        // The button is disabled once the removal is queued.
        assertFalse(calendar.isEnabled)
    }
}
