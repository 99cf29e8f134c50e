// Part of the stand-ins for the device's calendar and contacts providers (system apps, which Robolectric doesn't
// have): a ContentProvider over an SQLite database in memory. The first path segment names the table; a last
// segment that is a number addresses that row (_id). Rows are stored as given; a row that breaks the table's
// constraints (e.g. an event without calendar_id, dtstart or eventTimezone) is refused with an exception, as the
// device's provider refuses it.
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TableProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /** The statements that create the tables, views and triggers. */
    protected abstract String[] schema();

    /** The table (or view) that the URI addresses. */
    protected abstract String table(Uri uri);

    /** The column and value that pick the row(s) the URI names, or null for all rows. */
    protected String[] rowSelection(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? new String[] { "_id", last } : null;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String statement : schema()) {
            mDb.execSQL(statement);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        return mDb.query(table(uri), projection, where(uri, selection, selectionArgs, args), args.toArray(new String[0]),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return mDb.update(table(uri), values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return mDb.delete(table(uri), where, args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The caller's selection, narrowed to the row(s) the URI names; fills args. */
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        String[] row = rowSelection(uri);
        if (row != null) {
            args.add(row[1]);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (row == null) {
            return selection;
        }
        return row[0] + "=?" + (selection != null ? " AND (" + selection + ")" : "");
    }
}
