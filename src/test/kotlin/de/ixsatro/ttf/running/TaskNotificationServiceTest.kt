/*
 * Runs TaskNotificationService with Robolectric and checks what it posts, speaks, vibrates and
 * schedules, and that a boot broadcast starts it. runService builds, creates and starts the
 * service with an intent. advanceNotificationThread then moves the service's NT thread forward, so
 * notifications due in the next seconds get posted. The NotificationManager and AlarmManager
 * shadows are fetched anew on each access.
 */
package de.ixsatro.ttf.running

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.HandlerThread
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import de.ixsatro.ttf.BootBroadcastReceiver
import de.ixsatro.ttf.TaskNotificationService
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.running.Running.app
import de.ixsatro.ttf.await
import de.ixsatro.ttf.running.Running.notifications
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskNotificationServiceTest {
    /**
     * Milliseconds truncated to whole seconds, so the alarm time checked at the end matches
     * exactly.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun runService(intent: Intent) = Robolectric.buildService(TaskNotificationService::class.java, intent).create()
        .startCommand(0, 1)

    /** The service's "NT" thread, whose queue holds the notifications due within the next seconds. */
    private fun advanceNotificationThread(seconds: Long) {
        // first throws if no thread is named NT, so this works only after the service has been
        // created.
        val thread = Thread.getAllStackTraces().keys.first { it.name == "NT" } as HandlerThread
        shadowOf(thread.looper).idleFor(Duration.ofSeconds(seconds))
    }

    @Test
    fun postsDueNotificationsSpeaksThemSummarisesMissedOnesAndArmsTheNextAlarm() {
        val sound = "content://media/internal/audio/media/7"
        // Run starts 3 s ahead. C notifies at its start with vibration, speech and a sound URI
        // that is written back to C. D notifies at its end with a beep.
        val run = Running.start(Running.template("Run", Triple("C", 60, Task.NOTIFY_START or Task.NOTIFY_VIBRATE
            or Task.NOTIFY_TTS or Task.NOTIFY_SOUND), Triple("D", 60, Task.NOTIFY_END or Task.NOTIFY_BEEP))
            .also { Running.db.getSchedule(it)!!.run { getByPosition(0).setNotify(getByPosition(0).notify, sound); updateTask(getByPosition(0).id) } },
            now + 3000)
        Running.start(Running.template("Old", Triple("E", 60, Task.NOTIFY_START)), now - 60_000)

        val service = runService(Intent(app, TaskNotificationService::class.java))
        // Old's task E was due 60 s ago, so it is counted in a summary posted under id -1.
        val missed = manager.getNotification(-1)
        assertEquals("1 missed notifications", missed.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Old E", missed.extras.getString(NotificationCompat.EXTRA_TEXT))

        // Speech is initialised by hand. Then 4 s of the NT thread pass, which is beyond C's start
        // at now + 3 s.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        advanceNotificationThread(4)
        // The notification id is the run's id as an Int, and its content intent carries that id.
        val posted = await { manager.getNotification(run.toInt()) }
        assertEquals("C", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("Run", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(run, shadowOf(posted.contentIntent).savedIntent.getLongExtra("_id", -1))
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(posted.channelId)
        assertEquals(Uri.parse(sound) to true, channel.sound to channel.shouldVibrate())
        assertEquals("C", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Only D's end notification is still recorded.
        assertEquals(listOf("D"), await { notifications().takeIf { it.size == 1 } }.map { it.second })

        service.destroy()

        val alarm = alarms.nextScheduledAlarm!!
        // Run starts at now + 3000 ms, and C and D last 60 s each, so D ends at now + 123_000. The
        // alarm is set 5000 ms before that.
        assertEquals(now + 123_000 - 5000, alarm.triggerAtTime)
        assertEquals(TaskNotificationService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // After the service has run, the boot receiver is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BootBroadcastReceiver::class.java)))
    }

    @Test
    fun bootRestartsTheService() {
        app.packageManager.setComponentEnabledSetting(ComponentName(app, BootBroadcastReceiver::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        // With the receiver enabled, a boot broadcast is expected to lead to a started
        // TaskNotificationService.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { true }
        Running.startedService(TaskNotificationService::class.java)
    }
}
