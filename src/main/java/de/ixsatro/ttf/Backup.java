/*
 * Backs up the default shared preferences and a copy of the "ScheduleDB" database through the
 * Android backup framework. The file helper reads its file from getFilesDir(), so dataChanged
 * first copies the live database there and then asks the BackupManager for a backup; onRestore
 * copies the restored file back to the database path.
 */
package de.ixsatro.ttf;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import de.ixsatro.ttf.util.Utils;

import java.io.File;
import java.io.IOException;

public final class Backup extends BackupAgentHelper {
	
	@Override
	public void onCreate() {
		addHelper("PREFS", new SharedPreferencesBackupHelper(this, MyApp.getDefaultPrefsName()));
		addHelper("DB", new FileBackupHelper(this, "ScheduleDB"));
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		// Records the time of each backup run in the default preferences before the helpers write
		// their data.
		MyApp.getDefaultPrefs().edit().putLong("android_backup_last", System.currentTimeMillis()).apply();
		super.onBackup(oldState, data, newState);
	}
	
	/**
	 * The DB helper restores the copy under getFilesDir(); it is put back where the database lives.
	 */
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
			throws IOException {
		super.onRestore(data, appVersionCode, newState);
		Utils.copyFile(new File(getFilesDir(), "ScheduleDB"), getDatabasePath("ScheduleDB"));
	}
	
	/**
	 * Replaces any old copy under getFilesDir() with a fresh copy of the live database file, which
	 * is what the "DB" helper reads.
	 */
	private static void copyDb(Context context) {
		final File src = new File(context.getFilesDir(), "ScheduleDB");
		final File dst = context.getDatabasePath("ScheduleDB");
		if (src.exists()) {
			src.delete();
		}
		Utils.copyFile(dst, src);
	}
	
	public static void dataChanged(Context context) {
		copyDb(context);
		new BackupManager(context).dataChanged();
	}
}
