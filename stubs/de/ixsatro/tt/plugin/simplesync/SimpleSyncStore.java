// Stand-in for the storage of the cloud-sync plug-in app (package de.ixsatro.tt.plugin.simplesync, a separate
// app that no registry serves and whose cloud can't be reached here): the "cloud" is this machine. An SQLite
// database keeps the index of the uploaded schedules (type "p"/"s"/"r", the app's id, name, app timestamp,
// deleted mark) and the Google Tasks lists with their tasks; a folder keeps each uploaded schedule's data as
// the app wrote it. The plug-in's own settings (cloud sync on, Google Tasks account) are its preferences.
package de.ixsatro.tt.plugin.simplesync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class SimpleSyncStore extends SQLiteOpenHelper {
    /** The app this plug-in serves: its actions and authorities start with this. */
    public static final String APP = "de.ixsatro.ttf";
    /** Tells the app that synchronized data changed. */
    public static final String ACTION_UPDATE = "de.ixsatro.tt.CLOUDSYNC_UPDATE";
    /** Extra of the app's intents: whether the app is paid. */
    public static final String EXTRA_IS_PAID = "de.ixsatro.tt.plugin.simplesync.MainActivity.a";
    static final String PREF_SYNC_ENABLED = "sync_enabled";
    static final String PREF_GTASKS_SIGNED_IN = "gtasks_signed_in";

    private final File mFolder;

    public SimpleSyncStore(Context context) {
        super(context, "simplesync_plugin.db", null, 1);
        mFolder = new File(context.getFilesDir(), "simplesync");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE items (type TEXT NOT NULL, app_id INTEGER NOT NULL, name TEXT, "
                + "app_time INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (type, app_id))");
        db.execSQL("CREATE TABLE task_lists (type TEXT NOT NULL, app_id INTEGER NOT NULL, name TEXT, "
                + "PRIMARY KEY (type, app_id))");
        db.execSQL("CREATE TABLE tasks (list_type TEXT NOT NULL, list_id INTEGER NOT NULL, _id INTEGER, name TEXT, "
                + "parent_id INTEGER, description TEXT, endtime INTEGER, progress INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /** The file that holds the uploaded data of one schedule. */
    File file(String type, long appId) {
        return new File(new File(mFolder, type), Long.toString(appId));
    }

    /** Drops a schedule from the cloud: its index row and its data. */
    void remove(String type, long appId) {
        getWritableDatabase().delete("items", "type=? AND app_id=?", new String[] { type, Long.toString(appId) });
        //noinspection ResultOfMethodCallIgnored
        file(type, appId).delete();
    }

    /** Moves a schedule's entry to the id, name and timestamp that the app gave it on download. */
    void rekey(String type, long appId, long newId, String name, long appTime) {
        ContentValues values = new ContentValues();
        values.put("app_id", newId);
        values.put("name", name);
        values.put("app_time", appTime);
        String[] args = { type, Long.toString(appId) };
        if (newId != appId) {
            getWritableDatabase().delete("items", "type=? AND app_id=?", new String[] { type, Long.toString(newId) });
            //noinspection ResultOfMethodCallIgnored
            file(type, appId).renameTo(file(type, newId));
        }
        getWritableDatabase().update("items", values, "type=? AND app_id=?", args);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("simplesync_plugin", Context.MODE_PRIVATE);
    }

    /** Turns cloud sync on or off, as the plug-in's settings screen does. */
    public static void setSyncEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(PREF_SYNC_ENABLED, enabled).apply();
    }

    public static boolean isGTasksSignedIn(Context context) {
        return prefs(context).getBoolean(PREF_GTASKS_SIGNED_IN, false);
    }

    /** Signs the Google Tasks account in or out, as the plug-in's account screen does. */
    public static void setGTasksSignedIn(Context context, boolean signedIn) {
        prefs(context).edit().putBoolean(PREF_GTASKS_SIGNED_IN, signedIn).apply();
    }
}
