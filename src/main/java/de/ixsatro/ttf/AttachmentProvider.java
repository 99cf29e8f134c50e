/*
 * Serves files from the app's cache directory to other apps as read-only file descriptors through
 * content URIs. The query, insert, update, delete and type calls do nothing. At startup the
 * provider empties the plain files out of that directory. openFile turns a URI into a file, checks
 * by canonical path that the file sits inside the cache directory, and only then opens it. Any
 * other URI goes to the default ContentProvider behaviour, which reports that no file is
 * available.
 */
package de.ixsatro.ttf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AttachmentProvider extends ContentProvider {
	
	/**
	 * Builds the base URI whose authority comes from makeAuthority(".attachment"); a file name
	 * added as one path segment is resolved by openFile.
	 */
	public static Uri getContentUri() {
		Uri ret = Uri.parse("content://" + MyApp.getInstance().makeAuthority(".attachment"));
		return ret;
	}
	
	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Only plain files are deleted and subdirectories are left in place; any exception is
		// swallowed so the provider still reports a successful start.
		try {
			// clean upon start
			final Context context = getContext();
			if (context != null) {
				final File dir = getDir(context);
				if (dir.exists()) {
					final File [] files = dir.listFiles();
					if (files != null) {
						for (File f : files) {
							if (f.isFile()) {
								f.delete(); // don't care
							}
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Nullable
	@Override
	public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
		// A URI with one path segment is taken as a file name inside the cache directory; any
		// other URI's path is used as a file path, which the containment check below must then
		// accept.
		final File file;
		if (uri.getPathSegments().size() == 1) {
			file = getAttachmentFile(getContext(), uri.getLastPathSegment());
		} else {
			file = new File(uri.getPath());
		}
		if (file.exists() && isInsideDir(getContext(), file)) {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		return super.openFile(uri, mode);
	}

	/**
	 * Returns false when there is no context or canonicalisation fails, so openFile falls through
	 * to the default. Canonical paths resolve ".." and symlinks before the prefix test. The
	 * separator is appended so that a sibling directory whose name shares the prefix (for example
	 * ".../cache2/x" against ".../cache") does not count as inside.
	 */
	private static boolean isInsideDir(@Nullable Context context, @NonNull File file) {
		if (context == null) {
			return false;
		}
		try {
			final String dirPath = getDir(context).getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@NonNull
	public static File getDir(@NonNull Context context) {
		return context.getCacheDir();
	}
	
	@NonNull
	public static File getAttachmentFile(@NonNull Context context, @NonNull String fileName) {
		return new File(getDir(context), fileName);
	}
}
