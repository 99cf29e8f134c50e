package de.ixsatro.ttf.sync;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

import compat.BackgroundIntentService;
import compat.NotificationBuilder;

/**
 * Shows a foreground notification and asks the sync plugin's service to upload
 * changes, passing on the extras of the received intent.
 */
public final class AutoSyncService extends BackgroundIntentService {

    @Override
    public final void handleIntent(Intent intent) {
        // startForeground may throw IllegalStateException; the request is dropped then
        try {
            NotificationBuilder builder = new NotificationBuilder(this, "Other");
            builder.notification.icon = R.drawable.noti_icon;
            builder.color = Color.BLACK;
            builder.prepare();
            builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.sync));
            builder.contentText = NotificationBuilder.limitLength(getString(R.string.auto_sync_upload));
            Notification n = builder.build();
            // Promotes this service to foreground under a fixed id, so a repeated request replaces
            // the same notification instead of adding another.
            startForeground(2985, n);
            // Android rejects implicit intents passed to startService, so the plugin's package and
            // service class are named explicitly.
            ComponentName cn = new ComponentName("com.example.tt.plugin.simplesync", "com.example.tt.plugin.simplesync.SimpleSyncService");
            String action = MyApp.packageAction(".plugin.simplesync.AUTO_SYNC_UP");
            // Only the received intent's extras are forwarded, not its action or data.
            startService(new Intent(action).setComponent(cn).putExtras(intent));
        } catch (IllegalStateException ex) {
        }
    }
}
