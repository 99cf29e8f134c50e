// Stand-in for the cloud-sync plug-in app's SimpleSyncProvider (authority de.ixsatro.ttf.plugin.simplesync.
// SimpleSyncProvider), the plug-in's side of the app's sync/SyncSupport and SyncReceiverProvider; the plug-in is
// a separate app that no registry serves. It answers from SimpleSyncStore, this machine's "cloud":
//   query /get          _id (the app's id), type (0 "p", 1 "s", 2 "r") of each synchronized schedule
//   query /enabled      enabled: "true"/"false" (cloud sync turned on in the plug-in's settings)
//   query /{t}/{id}     app_time, deleted ("true"/"false") of that schedule; no row when it was never uploaded
//   delete /{t}/{id}    marks it deleted (the plug-in's DELETE service then removes it)
//   insert /{t}/{id}    app_id, name, app_time: (re)registers an upload; the app then writes <returned uri>/w
//   open /{t}/{id}/w    the file that takes the upload; /{t}/{id}/d the stored data to download
package de.ixsatro.tt.plugin.simplesync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class SimpleSyncProvider extends StoreProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && "get".equals(path.get(0))) {
            return mStore.getReadableDatabase().rawQuery("SELECT app_id AS _id, "
                    + "CASE type WHEN 'p' THEN 0 WHEN 's' THEN 1 ELSE 2 END AS type FROM items WHERE deleted=0", null);
        }
        if (path.size() == 1 && "enabled".equals(path.get(0))) {
            return value("enabled", Boolean.toString(
                    SimpleSyncStore.prefs(getContext()).getBoolean(SimpleSyncStore.PREF_SYNC_ENABLED, false)));
        }
        if (path.size() == 2) {
            return mStore.getReadableDatabase().rawQuery("SELECT app_time, CASE deleted WHEN 0 THEN 'false' "
                    + "ELSE 'true' END AS deleted FROM items WHERE type=? AND app_id=?", path.toArray(new String[0]));
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        ContentValues row = new ContentValues();
        row.put("type", path.get(0));
        row.put("app_id", Long.parseLong(path.get(1)));
        row.put("name", values.getAsString("name"));
        row.put("app_time", values.getAsLong("app_time"));
        row.put("deleted", 0);
        mStore.getWritableDatabase().replaceOrThrow("items", null, row);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        return mStore.getWritableDatabase().update("items", deleted, "type=? AND app_id=?",
                uri.getPathSegments().toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = mStore.file(path.get(0), Long.parseLong(path.get(1)));
        if ("w".equals(path.get(2))) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
