// Stand-in for the cloud-sync plug-in app's SimpleSyncService, which the app's sync/SyncSupport starts by
// explicit component (the plug-in is a separate app that no registry serves). It works at once on the calling
// thread and keeps the data on this machine (SimpleSyncStore):
//   de.ixsatro.ttf.plugin.simplesync.SYNC_UP  app_id (long), type ("p"/"s"/"r"), app_time (long): asks the app's
//       UP provider (update content://de.ixsatro.ttf.provider.simplesync.UP/{type}/{app_id}/{c|u}) to write the
//       schedule into SimpleSyncProvider; projects and templates come deflated ("c"), running schedules as they are
//   de.ixsatro.ttf.plugin.simplesync.DELETE   _id (long), type: removes the schedule from the cloud
// Then it tells the app with the broadcast de.ixsatro.tt.CLOUDSYNC_UPDATE.
package de.ixsatro.tt.plugin.simplesync;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class SimpleSyncService extends PluginService {

    @Override
    protected void handle(Intent intent) {
        String type = intent.getStringExtra("type");
        try (SimpleSyncStore store = new SimpleSyncStore(this)) {
            if ((SimpleSyncStore.APP + ".plugin.simplesync.SYNC_UP").equals(intent.getAction())) {
                long appId = intent.getLongExtra("app_id", -1);
                Uri up = Uri.parse("content://" + SimpleSyncStore.APP + ".provider.simplesync.UP").buildUpon()
                        .appendPath(type).appendPath(Long.toString(appId)).appendPath(compression(type)).build();
                if (getContentResolver().update(up, new ContentValues(), null, null) != 0) {
                    Log.w("SimpleSyncService", "upload failed: " + up);
                    return;
                }
                // running schedules are registered with app_time 0: the app's timestamp comes with the intent
                long appTime = intent.getLongExtra("app_time", 0);
                store.getWritableDatabase().execSQL("UPDATE items SET app_time=? WHERE type=? AND app_id=? AND app_time<?",
                        new Object[] { appTime, type, appId, appTime });
            } else if ((SimpleSyncStore.APP + ".plugin.simplesync.DELETE").equals(intent.getAction())) {
                store.remove(type, intent.getLongExtra("_id", -1));
            }
        }
        sendBroadcast(new Intent(SimpleSyncStore.ACTION_UPDATE));
    }

    /** How the data of that type is stored: "u" as the app wrote it, "c" deflated. */
    static String compression(String type) {
        return "r".equals(type) ? "u" : "c";
    }
}
