// Stand-in for the cloud-sync plug-in app's GTasksService, which the app's dialogs/ProjectDialog starts by explicit
// component (the plug-in is a separate app that no registry serves; Google Tasks is not rebuilt, the task lists
// stay on this machine in SimpleSyncStore). It works at once on the calling thread:
//   de.ixsatro.ttf.plugin.gtasks.ADD     _id (long), type ("p" project, "s" running schedule), name, a (paid):
//       fetches the schedule's tasks from the app (query content://de.ixsatro.ttf.provider.gtasks.GET with the
//       selection arguments {_id, type}; columns _id, name, parent_id, description, endtime, progress) and keeps
//       them as the task list of that name; only for a paid app and a signed-in account
//   de.ixsatro.ttf.plugin.gtasks.DELETE  _id, type: drops that task list
// Then it tells the app with the broadcast de.ixsatro.tt.CLOUDSYNC_UPDATE.
package de.ixsatro.tt.plugin.gtasks;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.ixsatro.tt.plugin.simplesync.PluginService;
import de.ixsatro.tt.plugin.simplesync.SimpleSyncStore;

public class GTasksService extends PluginService {

    @Override
    protected void handle(Intent intent) {
        String type = intent.getStringExtra("type");
        String[] list = { type, Long.toString(intent.getLongExtra("_id", -1)) };
        boolean add = (SimpleSyncStore.APP + ".plugin.gtasks.ADD").equals(intent.getAction());
        if (add && !(intent.getBooleanExtra(SimpleSyncStore.EXTRA_IS_PAID, false) && SimpleSyncStore.isGTasksSignedIn(this))) {
            return;
        }
        try (SimpleSyncStore store = new SimpleSyncStore(this)) {
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("task_lists", "type=? AND app_id=?", list);
                db.delete("tasks", "list_type=? AND list_id=?", list);
                if (add) {
                    keep(db, list, intent.getStringExtra("name"));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        sendBroadcast(new Intent(SimpleSyncStore.ACTION_UPDATE));
    }

    private void keep(SQLiteDatabase db, String[] list, String name) {
        ContentValues values = new ContentValues();
        values.put("type", list[0]);
        values.put("app_id", Long.parseLong(list[1]));
        values.put("name", name);
        db.insertOrThrow("task_lists", null, values);
        try (Cursor tasks = getContentResolver().query(Uri.parse("content://" + SimpleSyncStore.APP + ".provider.gtasks.GET"),
                null, null, new String[] { list[1], list[0] }, null)) {
            while (tasks != null && tasks.moveToNext()) {
                ContentValues task = new ContentValues();
                task.put("list_type", list[0]);
                task.put("list_id", Long.parseLong(list[1]));
                for (String column : tasks.getColumnNames()) {
                    task.put(column, tasks.getString(tasks.getColumnIndexOrThrow(column)));
                }
                db.insertOrThrow("tasks", null, task);
            }
        }
    }
}
