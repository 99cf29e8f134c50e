/*
 * Checks the overdue home-screen widget from three sides: the rows its view factory builds, the
 * forwarding of a tapped row through MainActivity, and the settings screen that re-arms the
 * refresh alarm. Rows come from OverdueViewsService's factory, and each one is inflated by
 * applying its RemoteViews to a plain FrameLayout. The alarm is read through Robolectric's shadow
 * AlarmManager after the settings screen pauses.
 */
package de.ixsatro.ttf.running

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ShowActiveScheduleActivity
import de.ixsatro.ttf.current.OverdueViewsService
import de.ixsatro.ttf.current.OverdueWidgetProvider
import de.ixsatro.ttf.current.OverdueWidgetSettingsActivity
import de.ixsatro.ttf.running.Running.app
import de.ixsatro.ttf.await
import de.ixsatro.ttf.running.Running.db
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class OverdueWidgetTest {
    private val now = (System.currentTimeMillis() / 1000).toInt()
    /**
     * The next alarm on the shadow AlarmManager; the !! makes the test fail when no alarm is
     * scheduled.
     */
    private val alarm get() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!

    @After
    fun close() = Running.closeAll()

    /** Rows end first: a task past its end is red, one near its end or past its progress time yellow, the rest green. */
    @Test
    fun widgetRowsShowTheOverdueTasksWithTheirLight() {
        val garden = db.addSchedule("Garden", "", (now - 3600) * 1000L, true, "", null, null)
        db.updateIsInOverdueList(garden, true)
        db.getSchedule(garden)!!.run {
            addConnection(addTask("Dig", "", 7200), addTask("Plant", "", 3600), 2, 0)
            absoluteTime = now - 3600
            updateDB()
        }
        // X ran from now-7200 to now-3600 and is past its end, so it shows red. Y runs from
        // now-3600 to now+400, near its end, so it shows yellow.
        Running.start(Running.template("Run", Triple("X", 3600, 0), Triple("Y", 4000, 0)), (now - 7200) * 1000L)

        val factory = Robolectric.buildService(OverdueViewsService::class.java).create().get()
            .onGetViewFactory(Intent())
        // The factory loads its rows only here, so count is read after this call.
        factory.onDataSetChanged()
        val rows = (0 until factory.count).map { factory.getViewAt(it).apply(app, FrameLayout(app)) }
        // Dig, an hour into its 2 h with no progress, shows yellow. Plant starts at now+3600 and
        // shows green.
        assertEquals(listOf("X" to R.drawable.ic_ampel_rot, "Y" to R.drawable.ic_ampel_gelb,
            "Dig" to R.drawable.ic_ampel_gelb, "Plant" to R.drawable.ic_ampel_gruen), rows.map {
            it.findViewById<TextView>(R.id.task).text.toString() to
                shadowOf(it.findViewById<ImageView>(R.id.ampel).drawable).createdFromResId
        })
    }

    @Test
    fun tappedRowOfARunningScheduleOpensIt() {
        // Opened as a tapped widget row would open it: widget id, schedule 7, task 3, not manual.
        Running.launch(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1).putExtra("scheduleid", 7L).putExtra("taskid", 3L)
            .putExtra("manual", false))
        val intent = shadowOf(app).nextStartedActivity
        // A row that is not manual opens the running-schedule screen with scheduleid passed on as
        // _id.
        assertEquals(ShowActiveScheduleActivity::class.java.name to 7L, intent.component!!.className to intent.getLongExtra("_id", -1))
    }

    @Test
    fun settingsStoreTheIntervalAndReArmTheAlarm() {
        val main = Running.launch(MainActivity::class.java).get()
        main.onNavigationItemSelected(RoboMenuItem(R.id.widget_settings))
        val settings = Running.launch(OverdueWidgetSettingsActivity::class.java, shadowOf(app).nextStartedActivity)
        // Opened from the app's menu, the screen hides its hint.
        assertEquals(View.GONE, settings.get().findViewById<View>(R.id.widget_hint).visibility)
        // Progress 0 stands for the shortest interval, 5 minutes.
        settings.get().findViewById<SeekBar>(R.id.seekBar).progress = 0
        // The setting is stored and the alarm re-armed when the screen pauses, so the interval is
        // read afterwards.
        settings.pause()
        await { true }
        assertEquals(5 * 60_000L, alarm.interval)
    }
}
