// Stand-in for the cloud-sync plug-in app's GTasksProvider (authority de.ixsatro.ttf.plugin.gtasks.GTasksProvider),
// which the app's sync/GTasksSupport queries; the plug-in is a separate app that no registry serves, and Google
// Tasks is not rebuilt: the task lists stay on this machine (SimpleSyncStore).
//   query /get      _id (the app's id), type (0 project "p", 1 running schedule "s") of each kept task list
//   query /enabled  one column, 1 when the Google Tasks account is signed in (GTasksActivity), else 0
package de.ixsatro.tt.plugin.gtasks;

import android.database.Cursor;
import android.net.Uri;

import de.ixsatro.tt.plugin.simplesync.SimpleSyncStore;
import de.ixsatro.tt.plugin.simplesync.StoreProvider;

public class GTasksProvider extends StoreProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("/get".equals(uri.getPath())) {
            return mStore.getReadableDatabase().rawQuery("SELECT app_id AS _id, "
                    + "CASE type WHEN 'p' THEN 0 ELSE 1 END AS type FROM task_lists", null);
        }
        if ("/enabled".equals(uri.getPath())) {
            return value("enabled", SimpleSyncStore.isGTasksSignedIn(getContext()) ? 1 : 0);
        }
        return null;
    }
}
