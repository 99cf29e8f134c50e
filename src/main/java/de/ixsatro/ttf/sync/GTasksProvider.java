/*
 * Exposes the app's tasks to other apps as read-only rows through query. A request must name the
 * provider's GET authority and pass exactly two selection arguments: a numeric id and the type "p"
 * or "s". The provider then copies the rows of the matching DB query into a fixed six-column
 * MatrixCursor. Insert, update, delete and getType do nothing.
 */
package de.ixsatro.ttf.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.MyApp;

public class GTasksProvider extends ContentProvider {
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
			final String sortOrder) {
		MatrixCursor result = null;
		// Any other authority, or selectionArgs that are null or not exactly two entries long,
		// falls through and returns null instead of a cursor.
		if (MyApp.getInstance().makeAuthority(".provider.gtasks.GET").equals(uri.getAuthority())
				&& selectionArgs != null && selectionArgs.length == 2) {
			// A non-numeric id throws NumberFormatException here, before any database query is
			// made.
			final long id = Long.parseLong(selectionArgs[0]);
			final String type = selectionArgs[1];
			final Cursor tasksCursor;
			// "p" selects the tasks queried by id through queryTasks and "s" the started tasks
			// through queryStartedTasks. Any other type is rejected with IllegalArgumentException.
			if ("p".equals(type)) {
				tasksCursor = DB.get().queryTasks(id);
			} else if ("s".equals(type)) {
				tasksCursor = DB.get().queryStartedTasks(id);
			} else {
				throw new IllegalArgumentException();
			}
			try {
				// The source row count is passed as the initial capacity, so the copied cursor has
				// as many rows as the DB cursor.
				result = new MatrixCursor(new String[] { "_id", "name", "parent_id",
						"description", "endtime", "progress" }, tasksCursor.getCount());
				if (tasksCursor.moveToFirst()) {
					// Column indexes are looked up once by name so that the copy loop does not
					// depend on the column order the DB query uses.
					final int idCol = tasksCursor.getColumnIndex("_id");
					final int nameCol = tasksCursor.getColumnIndex("name");
					final int parentIdCol = tasksCursor.getColumnIndex("parent_id");
					final int descriptionCol = tasksCursor.getColumnIndex("description");
					final int endtimeCol = tasksCursor.getColumnIndex("endtime");
					final int progressCol = tasksCursor.getColumnIndex("progress");
					do {
						result.addRow(new Object[] { tasksCursor.getLong(idCol), tasksCursor.getString(nameCol),
								tasksCursor.getLong(parentIdCol), tasksCursor.getString(descriptionCol),
								tasksCursor.getInt(endtimeCol), tasksCursor.getInt(progressCol) });
					} while (tasksCursor.moveToNext());
				}
			} finally {
				// Closed in finally so the DB cursor is released even when copying a row throws.
				tasksCursor.close();
			}
		}
		return result;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}
}
