// Part of the stand-in for the cloud-sync plug-in app (a separate app that no registry serves): its providers
// answer from SimpleSyncStore; what they don't serve answers nothing.
package de.ixsatro.tt.plugin.simplesync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public abstract class StoreProvider extends ContentProvider {
    protected SimpleSyncStore mStore;

    @Override
    public boolean onCreate() {
        mStore = new SimpleSyncStore(getContext());
        return true;
    }

    /** One row of one column. */
    protected static Cursor value(String column, Object value) {
        MatrixCursor cursor = new MatrixCursor(new String[] { column }, 1);
        cursor.addRow(new Object[] { value });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
