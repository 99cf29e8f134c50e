/*
 * Connects the app to an external sync plugin: it checks whether the plugin's settings activity
 * resolves, reads from the plugin's content provider which items are synchronized or still
 * syncing, and sends upload and delete requests to the plugin's service as explicit intents. The
 * ids are cached in four static sets shared by all methods, so init must run before setSyncEnabled
 * or removeSynchronization, which use the sets without null checks. isInstalled(Context) nulls the
 * synchronized sets when the plugin is missing, which makes isSynced report false. Each int type
 * indexes TYPE_STRINGS to build both the provider URI path and the service "type" extra.
 */
package de.ixsatro.ttf.sync;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.util.Utils;

import java.util.HashSet;

public final class SyncSupport {

	public static final String EXTRA_IS_PAID = "de.ixsatro.tt.plugin.simplesync.MainActivity.a";
	private static final String EXTRA_APP_ID = "de.ixsatro.tt.plugin.simplesync.MainActivity.b";
	private static final String EXTRA_PURCHASE_JSON = "de.ixsatro.tt.plugin.simplesync.MainActivity.c";
	private static final String EXTRA_PURCHASE_SIGNATURE = "de.ixsatro.tt.plugin.simplesync.MainActivity.d";
	/**
	 * Indexed by the TYPE_ constants below, so the element order must stay project, schedule,
	 * running schedule (0, 1, 2).
	 */
	private static final String[] TYPE_STRINGS = new String[] { "p", "s", "r" };
	
	public static final int TYPE_PROJECT = 0;
	public static final int TYPE_SCHEDULE = 1;
	public static final int TYPE_RUNNING_SCHEDULE = 2;
	
	/**
	 * Holds the result of the last isInstalled(Context) call and stays false until that method has
	 * run once.
	 */
	private static boolean sIsSyncInstalled = false;
	
	/**
	 * Ids the provider reported as synchronized, kept apart so the same number can be both a
	 * project and a running schedule; null before init and after the plugin is found missing.
	 */
	private static HashSet<Long> sSynchronizedProjectIds, sSynchronizedStartedIds;
	
	/**
	 * Ids whose provider row had a nonzero status, filled only by init.
	 */
	private static HashSet<Long> sSynchingProjectIds, sSynchingStartedIds;

    /**
     * The action comes from makeAuthority and the component is set explicitly; the purchase extras
     * are null when the preferences hold no value. isInstalled(Context) resolves this intent to
     * detect the plugin.
     */
    static Intent getSettingsIntent() {
		return new Intent(MyApp.getInstance().makeAuthority(".plugin.simplesync.SYNC"))
				.setComponent(
						new ComponentName("de.ixsatro.tt.plugin.simplesync",
								"de.ixsatro.tt.plugin.simplesync.MainActivity"))
				.putExtra(EXTRA_IS_PAID, MyApp.getInstance().isPaid())
				.putExtra(EXTRA_APP_ID, "de.ixsatro.ttf")
				.putExtra(EXTRA_PURCHASE_JSON, MyApp.getDefaultPrefs().
						getString("de.ixsatro.tt.themed.purchaseJson", null))
				.putExtra(EXTRA_PURCHASE_SIGNATURE, MyApp.getDefaultPrefs().
						getString("de.ixsatro.tt.themed.purchaseSignature", null));
	}

	public static boolean isInstalled() {
		return sIsSyncInstalled;
	}
	
	/**
	 * Refreshes the cached flag; when the intent does not resolve it clears only the synchronized
	 * sets, so isSynced returns false while the syncing sets keep their contents.
	 */
	public static boolean isInstalled(Context context) {
		sIsSyncInstalled = Utils.isIntentAvailable(context, getSettingsIntent());
		if(!sIsSyncInstalled) {
			sSynchronizedStartedIds = sSynchronizedProjectIds = null;
		}
		return sIsSyncInstalled;
	}
	
	/**
	 * Base content URI of the plugin provider; callers append "get", "enabled" or a type string
	 * plus an id.
	 */
	private static Uri getAuthority() {
		return Uri.parse("content://"
				+ MyApp.getInstance().makeAuthority(".plugin.simplesync.SimpleSyncProvider"));
	}
	
	public static void init(Context context) {
		// All four sets are replaced before the query, so a null cursor or a swallowed exception
		// leaves them empty rather than null.
		sSynchronizedProjectIds = new HashSet<>();
		sSynchronizedStartedIds = new HashSet<>();
		sSynchingStartedIds = new HashSet<>();
		sSynchingProjectIds = new HashSet<>();
		try {
			//load sync infos
			Cursor cursor = context.getContentResolver()
					.query(getAuthority().buildUpon().appendPath("get").build(), null, null,
							null, null);
			if (cursor != null) {
				try {
					int indexId = cursor.getColumnIndex("_id"),
							indexType = cursor.getColumnIndex("type"),
							indexStatus = cursor.getColumnIndex("status");
					while (cursor.moveToNext()) {
						final int type = cursor.getInt(indexType);
						// If the provider has no status column, status is 0 and no id is marked as
						// syncing.
						final int status = (indexStatus != -1 ? cursor.getInt(indexStatus) : 0);
						final long id = cursor.getLong(indexId);
						
						// Type 2 goes to the started set; every other type, including 0 and 1,
						// goes to the project set.
						final HashSet<Long> set = type == TYPE_RUNNING_SCHEDULE ?
								sSynchronizedStartedIds : sSynchronizedProjectIds;
						
						set.add(id);
						if (status != 0) {
							(type == TYPE_RUNNING_SCHEDULE ?
									sSynchingStartedIds : sSynchingProjectIds).add(id);
						}
					}
				} finally {
					cursor.close();
				}
			}
			
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns true only when the first row's "enabled" column parses as "true" (case ignored); no
	 * provider, no row, no column or an exception all give false, and the exception is logged.
	 */
	public static boolean isSyncEnabled(Context context) {
		boolean enabled = false;
		try {
			Cursor cursor = context.getContentResolver()
					.query(getAuthority().buildUpon().appendPath("enabled")
							.build(), null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						final int i = cursor.getColumnIndex("enabled");
						if (i >= 0) {
							enabled = Boolean.parseBoolean(cursor.getString(i));
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			MyApp.logException(e);
		}
		return enabled;
	}

	static ComponentName getCloudSyncComponentName() {
		return new ComponentName("de.ixsatro.tt.plugin.simplesync",
				"de.ixsatro.tt.plugin.simplesync.SimpleSyncService");
	}

	/**
	 * Starts the plugin service with the item id, its type string and the app's modification time
	 * as extras.
	 */
	private static void performSyncUpload(Context context, long id, String type,
			long appTimestamp) {
		ComponentName componentName = getCloudSyncComponentName();
		Intent intent = new Intent(MyApp.getInstance().makeAuthority(".plugin.simplesync.SYNC_UP"))
				.setComponent(componentName).putExtra("app_id", id)
				.putExtra("type", type).putExtra("app_time", appTimestamp);
		context.startService(intent);
	}
	
	/**
	 * This method will enqueue a sync for the given Schedule object.
	 */
	public static void syncProjectManual(Context context, Schedule schedule) {
		// Manual schedules are sent with the project type string, all others with the schedule
		// type string.
		performSyncUpload(context, schedule.getId(), schedule.isManual() ? TYPE_STRINGS[TYPE_PROJECT] :
						TYPE_STRINGS[TYPE_SCHEDULE], schedule.getLastModified());
	}
	
	/**
	 * This method will enqueue a sync for the given started schedule.
	 * 
	 * @param timestampApp Timestamp of the last modification in this app
	 */
	public static void syncStartedSchedule(long id, long timestampApp) {
		performSyncUpload(MyApp.getInstance(), id, TYPE_STRINGS[TYPE_RUNNING_SCHEDULE], timestampApp);
	}
	
	/**
	 * Queries the last app timestamp for this schedule.
	 * 
	 * @return The last modification time in this app, 0 when this item was not synced yet, is
	 * marked as deleted or does not exist
	 */
	public static long getAppTimestamp(Context context, long id, int type) {
		ContentResolver resolver = context.getContentResolver();
		long timestamp = 0;
		boolean deleted = false;
		if (resolver != null) {
			// type must be 0, 1 or 2, otherwise the array lookup throws before any query.
			final String typeString = TYPE_STRINGS[type];
			Uri uri = getAuthority().buildUpon().appendPath(typeString)
					.appendPath(Long.toString(id)).build();
			try {
				Cursor cursor = resolver.query(uri, null, null, null, null);
				if(cursor != null) {
					if (cursor.moveToFirst()) {
						// Column 0 is read as the timestamp and column 1 as a boolean "deleted"
						// flag; a deleted row therefore yields 0 even if its timestamp is set.
						timestamp = cursor.getLong(0);
						deleted = Boolean.parseBoolean(cursor.getString(1));
					}
					cursor.close();
				}
			} catch (NullPointerException ignored) {}
		}
		return deleted ? 0 : timestamp;
	}
	
	/**
	 * Uploads only on the first call for an id; later calls with the same id return without
	 * contacting the plugin. Needs init to have created the set.
	 */
	static void setSyncEnabled(long projectId, boolean manual, long appTimestamp) {
		if (!sSynchronizedProjectIds.contains(projectId)) {
			sSynchronizedProjectIds.add(projectId);
		} else {
			return;
		}
		performSyncUpload(MyApp.getInstance(), projectId,
				(manual ? TYPE_STRINGS[TYPE_PROJECT] : TYPE_STRINGS[TYPE_SCHEDULE]), appTimestamp);
	}

	/**
	 * Same first-call-only rule as the project overload, tracked in the started set.
	 */
	static void setSyncEnabled(long id, long appTimestamp) {
		if (!sSynchronizedStartedIds.contains(id)) {
			sSynchronizedStartedIds.add(id);
		} else {
			return;
		}
		performSyncUpload(MyApp.getInstance(), id, TYPE_STRINGS[TYPE_RUNNING_SCHEDULE],
				appTimestamp);
	}

	public static void removeSynchronization(long id, int type) {
		HashSet<Long> set = ((type == TYPE_RUNNING_SCHEDULE) ?
				sSynchronizedStartedIds : sSynchronizedProjectIds);
		// Ids not in the cached set are ignored, so no provider delete or service request is sent
		// for them.
		if (!set.contains(id)) {
			return;
		}
		set.remove(id);

		MyApp app = MyApp.getInstance();
		ContentResolver res = app.getContentResolver();
		String typeString = TYPE_STRINGS[type];
		Uri uri = getAuthority().buildUpon().appendPath(typeString).appendPath(Long.toString(id))
				.build();
		// The local provider row is deleted first, then the plugin service is asked to delete the
		// item with its id and type string.
		res.delete(uri, null, null);

		ComponentName cn = getCloudSyncComponentName();
		Intent intent = new Intent(MyApp.getInstance().makeAuthority(".plugin.simplesync.DELETE"))
				.setComponent(cn).putExtra("_id", id).putExtra("type",
						typeString);
		app.startService(intent);
	}

	/**
	 * Null-safe: returns false before init and after the plugin was found missing.
	 */
	public static boolean isSynced(long id, boolean startedSchedule) {
		final HashSet<Long> arr = (startedSchedule ?
				sSynchronizedStartedIds : sSynchronizedProjectIds);
		return arr != null && arr.contains(id);
	}

	public static boolean isSyncing(long id, boolean startedSchedule) {
		final HashSet<Long> arr = (startedSchedule ? sSynchingStartedIds : sSynchingProjectIds);
		return arr != null && arr.contains(id);
	}
}
