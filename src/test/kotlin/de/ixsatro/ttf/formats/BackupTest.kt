/*
 * Covers three ways of backing up and restoring the app's database: a local copy made from
 * BackupAndRestoreActivity, an XML file that is shared out and then picked again, and a restore
 * through the Android backup agent. Each test stores a project, backs up, then removes or adds
 * data and restores, and finally checks which projects and tasks came back by name. freshDevice
 * runs before each test so that no data carries over between them.
 */
package de.ixsatro.ttf.formats

import de.ixsatro.ttf.await
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.ParcelFileDescriptor
import android.view.View
import de.ixsatro.ttf.Backup
import de.ixsatro.ttf.BackupAndRestoreActivity
import de.ixsatro.ttf.R
import de.ixsatro.ttf.calendar.PrjCalendar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BackupDataInputBuilder

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Before
    fun device() = freshDevice()

    private fun screen() = Robolectric.buildActivity(BackupAndRestoreActivity::class.java).setup().get()

    private fun BackupAndRestoreActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Waits for the restore's message, then gives the tasks of the projects named "Plan". */
    private fun BackupAndRestoreActivity.restored(): List<List<String>> {
        // Polls the screen's texts for the success message, because the restore finishes after the
        // tap has returned.
        await("restore") { window.decorView.texts().contains(getString(R.string.backup_successful)) }
        return schedulesNamed("Plan").map { it.taskNames() }
    }

    @Test
    fun localBackupIsRestored() {
        val id = storeProject()
        // the project's calendar gets a working-hours override with one entry
        val project = db.getSchedule(id)!!
        project.setBaseCalendar(PrjCalendar(db.createDefaultCalendar(id), project.mCalendarCache).apply {
            // The override's one entry, 480 to 720, is written to the database by updateDB so that
            // the backup includes it.
            addWorkingHoursOverrideEntry(addWorkingHoursOverride("Short week", 0, 7 * 1440), 480, 720)
            updateDB()
        })
        val screen = screen()
        screen.tap(R.id.local_backup)
        await("backup") { screen.window.decorView.texts().contains(screen.getString(R.string.msg_export_db_finished)) }
        // The project is deleted before the restore, so any project found afterwards can only have
        // come from the backup.
        db.deleteSchedule(id)
        screen.tap(R.id.local_restore)
        assertEquals(listOf(listOf("Design", "Build")), screen.restored())
        // The calendar is rebuilt from the restored project's base calendar id with no cache, so
        // the override is read back from the database.
        val restored = PrjCalendar(schedulesNamed("Plan")[0].baseCalendarId, null).workingHoursOverrides
        assertEquals(listOf(listOf(480 to 720)), restored.values.map { e -> e.timePeriods.map { it.start to it.end } })
    }

    @Test
    fun sharedBackupIsSentAndRestoredFromThePickedFile() {
        val id = storeProject()
        val screen = screen()
        screen.tap(R.id.remote_backup)
        val send = nextStarted { it.action == Intent.ACTION_SEND }
        assertEquals("text/xml", send.type)
        val received = File(app.filesDir, "received.xml")
        // The shared stream is copied to a file now, because the restore picks that file later,
        // after the project is gone.
        app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.use { input ->
            received.outputStream().use { input.copyTo(it) }
        }
        // Handing RESULT_OK back to the screen ends the share it started.
        shadowOf(screen).receiveResult(send, Activity.RESULT_OK, null)
        db.deleteSchedule(id)
        screen.tap(R.id.remote_restore)
        pick(screen, received)
        assertEquals(listOf(listOf("Design", "Build")), screen.restored())
    }

    @Test
    fun backupAgentPutsTheRestoredDatabaseBack() {
        storeProject("Kept")
        // the copy that the agent's file helper backs up, and that a restore brings back
        Backup.dataChanged(app)
        storeProject("Later")
        val agent = Robolectric.setupBackupAgent(Backup::class.java)
        val state = ParcelFileDescriptor.open(File(app.filesDir, "state"),
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        // The backup data stream is empty, so the database that comes back is the copy taken at
        // dataChanged, and "Later", stored after that copy, is gone.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 372, state)
        // The database file is opened directly and read only, to see what the restore left on
        // disk.
        val names = SQLiteDatabase.openDatabase(app.getDatabasePath("ScheduleDB").path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("SELECT name FROM schedules", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }
        assertEquals(listOf("Kept"), names)
    }
}
