package de.ixsatro.ttf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restarts TaskNotificationService after the device has booted, so that it re-arms the alarm for
 * the next pending notification. The service enables this receiver only while such an alarm is
 * pending (TaskNotificationService.setStartAtBoot).
 */
class BootBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            context.startService(Intent(context, TaskNotificationService::class.java))
        }
    }
}
