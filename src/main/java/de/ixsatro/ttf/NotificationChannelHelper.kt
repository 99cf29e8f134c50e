/*
 * Registers the app's notification channels and turns a request for sound and vibration into a
 * channel ID. createNotificationChannel sets up six fixed channels through the private create
 * extension, all at default importance. Four of them are "current" variants that differ only in
 * sound and vibration; the other two are a missed channel and an other channel.
 * getCurrentNotificationChannelId picks one of the four current IDs. For a custom sound URI it
 * instead builds, registers and caches a derived channel, so callers post to a channel that has
 * been created.
 */
package de.ixsatro.ttf

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

object NotificationChannelHelper {

    private const val NOTIFICATION_CHANNEL_ID_CURRENT = "Current notifications"
    const val missedNotificationChannelID = "Missed notifications"
    const val otherNotificationChannelID = "Other"

    private const val NOTIFICATION_CHANNEL_ID_CURRENT_SOUND_VIBRATE = "Current notifications (with signal and vibration)"
    private const val NOTIFICATION_CHANNEL_ID_CURRENT_VIBRATE = "Current notifications (with vibration)"
    private const val NOTIFICATION_CHANNEL_ID_CURRENT_SOUND = "Current notifications (with signal)"

    @JvmStatic
    fun createNotificationChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        if (mgr != null) {
            mgr.create(ctx, NOTIFICATION_CHANNEL_ID_CURRENT, R.string.notification_channel_default)
            mgr.create(ctx, NOTIFICATION_CHANNEL_ID_CURRENT_SOUND,
                    R.string.notification_channel_default, withSound = true)
            mgr.create(ctx, NOTIFICATION_CHANNEL_ID_CURRENT_VIBRATE, R.string.notification_channel_default, withVibration = true)
            mgr.create(ctx, NOTIFICATION_CHANNEL_ID_CURRENT_SOUND_VIBRATE, R.string.notification_channel_default,
                    withSound = true, withVibration = true)
            mgr.create(ctx, missedNotificationChannelID, R.string.notification_channel_missed)
            mgr.create(ctx, otherNotificationChannelID, R.string.notification_channel_other)
        }
    }

    /**
     * Vibration is always set from withVibration, on or off. A sound is set only when withSound is
     * true, using soundUri or, when that is null, the default notification ringtone.
     */
    private fun NotificationManager.create(ctx: Context, channelId: String, channelName: Int, withSound: Boolean = false,
                                           withVibration: Boolean = false, soundUri: Uri? = null) {
        val channel = NotificationChannel(channelId, ctx.getText(channelName), NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableVibration(withVibration)
        if (withSound)
            channel.setSound(soundUri ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        this.createNotificationChannel(channel)
    }

    /**
     * Keyed by beep flag, vibration flag and URI. It lives as long as the object, so through this
     * path each derived channel is created at most once per process.
     */
    private val soundUriChannelMap = mutableMapOf<Triple<Boolean, Boolean, Uri>, String>()

    @JvmStatic
    fun getCurrentNotificationChannelId(ctx: Context, withBeep: Boolean, withVibration: Boolean, soundUri: Uri?): String {
        var channel = when {
            withBeep -> when {
                withVibration -> NOTIFICATION_CHANNEL_ID_CURRENT_SOUND_VIBRATE
                else -> NOTIFICATION_CHANNEL_ID_CURRENT_SOUND
            }
            else -> when {
                withVibration -> NOTIFICATION_CHANNEL_ID_CURRENT_VIBRATE
                else -> NOTIFICATION_CHANNEL_ID_CURRENT
            }
        }
        // With a custom URI the ID is the chosen base ID followed by soundUri.toString(). For
        // example, no beep with vibration gives "Current notifications (with vibration)" plus the
        // URI text. That channel is always created with the URI as its sound.
        if (soundUri != null) {
            val key = Triple(withBeep, withVibration, soundUri)
            channel = soundUriChannelMap[key]
                ?: (channel + soundUri.toString()).also {
                    val mgr = ctx.getSystemService(NotificationManager::class.java)
                    // If no NotificationManager is available, the derived ID is still cached and
                    // returned without a channel behind it.
                    if (mgr != null) {
                        mgr.create(ctx, it, R.string.notification_channel_default, true, withVibration, soundUri)
                    }
                    soundUriChannelMap[key] = it
                }
        }
        return channel
    }
}
