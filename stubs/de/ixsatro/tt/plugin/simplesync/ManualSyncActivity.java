// Stand-in for the cloud-sync plug-in app's ManualSyncActivity (action de.ixsatro.ttf.plugin.simplesync.SYNC_DOWN),
// which the app's sync/SimpleSyncDownDialog starts for a result (the plug-in is a separate app that no registry
// serves). It downloads every schedule kept on this machine (SimpleSyncStore) into the app, as the plug-in does
// with the ones it has synchronized before: insert content://de.ixsatro.ttf.provider.simplesync.DOWN/{type}/
// {app id}/{name}/{c|u}/1; the app reads the data from SimpleSyncProvider, updates its schedule of that name or
// imports it, and answers .../DOWN/{its id}/{name}/{last modified} (or .../DOWN/ex/{error}), which the store
// takes as the schedule's new key. It finishes at once with RESULT_OK and the broadcast
// de.ixsatro.tt.CLOUDSYNC_UPDATE.
package de.ixsatro.tt.plugin.simplesync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ManualSyncActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (SimpleSyncStore store = new SimpleSyncStore(this)) {
            List<Object[]> items = new ArrayList<>();
            try (Cursor cursor = store.getReadableDatabase().rawQuery(
                    "SELECT type, app_id, name FROM items WHERE deleted=0", null)) {
                while (cursor.moveToNext()) {
                    items.add(new Object[] { cursor.getString(0), cursor.getLong(1), cursor.getString(2) });
                }
            }
            for (Object[] item : items) {
                if (store.file((String) item[0], (Long) item[1]).exists()) {
                    download(store, (String) item[0], (Long) item[1], (String) item[2]);
                }
            }
        }
        sendBroadcast(new Intent(SimpleSyncStore.ACTION_UPDATE));
        setResult(RESULT_OK);
        finish();
    }

    private void download(SimpleSyncStore store, String type, long appId, String name) {
        Uri down = Uri.parse("content://" + SimpleSyncStore.APP + ".provider.simplesync.DOWN").buildUpon()
                .appendPath(type).appendPath(Long.toString(appId)).appendPath(name)
                .appendPath(SimpleSyncService.compression(type)).appendPath("1").build();
        Uri answer = getContentResolver().insert(down, new ContentValues());
        List<String> path = answer != null ? answer.getPathSegments() : null;
        if (path == null || path.size() != 3 || "ex".equals(path.get(0))) {
            Log.w("ManualSyncActivity", "download failed: " + down + " -> " + answer);
            return;
        }
        store.rekey(type, appId, Long.parseLong(path.get(0)), path.get(1), Long.parseLong(path.get(2)));
    }
}
