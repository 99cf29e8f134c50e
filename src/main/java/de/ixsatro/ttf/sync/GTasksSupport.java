/*
 * Tracks which project ids and started-task ids are synced, in two static in-memory sets. init
 * refills both sets from the plugin provider's "get" rows, and sync and unsync then change them
 * locally. isSynced reads only these sets, so it reflects the plugin's state only after init has
 * run. isLoggedIn asks the same provider's "enabled" path on every call.
 */
package de.ixsatro.ttf.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

public final class GTasksSupport {
	public final static int MIN_VERSION_CODE_FOR_GTASKS = 3;
	/**
	 * Both sets are shared, static state. The boolean "started" argument of each method picks the
	 * started set when true and the project set when false.
	 */
	private static final HashSet<Long> sSynchronizedProjectIds = new HashSet<Long>();
	private static final HashSet<Long> sSynchronizedStartedIds = new HashSet<Long>();
	private static final String ACTION_INSERT = "de.ixsatro.ttf.plugin.gtasks.INSERT";
	private static final Uri AUTHORITY = Uri.parse("content://de.ixsatro.ttf.plugin.gtasks.GTasksProvider");

	public static void init(final Context context) {
		// Clearing first means that a failed or empty query leaves both sets empty rather than
		// keeping stale ids.
		sSynchronizedProjectIds.clear();
		sSynchronizedStartedIds.clear();
		try {
			final Cursor syncedCursor = context.getContentResolver().query(AUTHORITY.buildUpon().appendPath("get")
					.build(), null, null, null, null);
			if (syncedCursor != null) {
				try {
					final int idCol = syncedCursor.getColumnIndex("_id");
					final int typeCol = syncedCursor.getColumnIndex("type");
					while (syncedCursor.moveToNext()) {
						final HashSet<Long> set;
						// type 0 marks a project, anything else a started task list
						if (syncedCursor.getInt(typeCol) == 0) {
							set = sSynchronizedProjectIds;
						} else {
							set = sSynchronizedStartedIds;
						}
						// Duplicate ids collapse in the set, so a row listed twice counts once.
						set.add(syncedCursor.getLong(idCol));
					}
				} finally {
					syncedCursor.close();
				}
			}
		} catch (final Exception ex) {
			// failures from the plugin provider are ignored
		}
	}

	/**
	 * Returns true only when the provider answers and the first column of its first row is
	 * nonzero. A null or empty cursor yields false.
	 */
	public static boolean isLoggedIn(final Context context) {
		final Cursor enabledCursor = context.getContentResolver().query(AUTHORITY.buildUpon().appendPath("enabled")
				.build(), null, null, null, null);
		if (enabledCursor != null) {
			try {
				if (enabledCursor.moveToFirst()) {
					return enabledCursor.getInt(0) != 0;
				}
			} finally {
				enabledCursor.close();
			}
		}
		return false;
	}

	/**
	 * Only marks the id locally; nothing here writes to the plugin provider.
	 */
	public static void sync(final long id, final boolean started) {
		if (started) {
			sSynchronizedStartedIds.add(id);
		} else {
			sSynchronizedProjectIds.add(id);
		}
	}

	public static void unsync(final long id, final boolean started) {
		if (started) {
			sSynchronizedStartedIds.remove(id);
		} else {
			sSynchronizedProjectIds.remove(id);
		}
	}

	public static boolean isSynced(final long id, final boolean started) {
		if (started) {
			return sSynchronizedStartedIds.contains(id);
		} else {
			return sSynchronizedProjectIds.contains(id);
		}
	}
}
