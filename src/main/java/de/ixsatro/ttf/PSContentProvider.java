/*
 * Read-only provider that answers one URI by looking up a single contact and returning its data in
 * the extras of an empty cursor rather than in rows. The selection argument carries the contact
 * lookup key, and the projection array names the extra lists to add: PHONE and EMAIL. Any other
 * URI, a missing context or a key that matches no contact yields the same column-less cursor with
 * empty or partial extras. Insert, delete and update throw UnsupportedOperationException.
 */
package de.ixsatro.ttf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.ArrayList;

public final class PSContentProvider extends ContentProvider {
    /**
     * Built through the application's authority helper, so it needs MyApp's instance to be set
     * already.
     */
    public static Uri getUri() {
        return Uri.parse("content://" + MyApp.getInstance().makeAuthority(".contacts/get"));
    }


    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle data = new Bundle();

        // Uri equality compares the whole string, so a URI with an extra path or query part gets
        // an empty result.
        if (getUri().equals(uri)) {
            Context ctx = getContext();
            if (ctx != null) {
                ContentResolver cr = ctx.getContentResolver();

                // selection is appended as the lookup-key path segment rather than used as a SQL
                // filter, and every column is returned.
                Cursor cursor = cr.query(
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, selection),
                        null, null, null, null);
                if (cursor != null) {
                    try {
                        // Only the first matching contact is read.
                        if (cursor.moveToFirst()) {
                            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            data.putString("NAME", cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));

                            // projection is iterated directly once a contact is found, so it must
                            // not be null then; entries other than PHONE and EMAIL are ignored.
                            for (String p : projection) {
                                if ("PHONE".equals(p)) {
                                    // Phone rows are queried only when the contact reports
                                    // HAS_PHONE_NUMBER as "1"; otherwise the PHONE key is absent
                                    // instead of holding an empty list.
                                    if ("1".equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)))) {
                                        // The filter is built from the contact id, so id "42"
                                        // gives the selection "contact_id = 42".
                                        Cursor pCur = cr.query(
                                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                                        if (pCur != null) {
                                            ArrayList<String> vals = new ArrayList<>(pCur.getCount());
                                            while (pCur.moveToNext()) {
                                                vals.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                            }
                                            // A repeated PHONE entry in projection runs the query
                                            // again and replaces the earlier list.
                                            data.putStringArrayList("PHONE", vals);
                                            pCur.close();
                                        }
                                    }
                                } else if ("EMAIL".equals(p)) {
                                    // Email rows are queried without any flag check, so a contact
                                    // with no addresses gets an empty EMAIL list.
                                    Cursor pCur = cr.query(
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                                    if (pCur != null) {
                                        ArrayList<String> vals = new ArrayList<>(pCur.getCount());
                                        while (pCur.moveToNext()) {
                                            vals.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
                                        }
                                        data.putStringArrayList("EMAIL", vals);
                                        pCur.close();
                                    }
                                }
                            }
                        }
                    } finally {
                        // The contact cursor is closed even if a column lookup throws.
                        cursor.close();
                    }
                }
            }
        }
        return new PSCursor(data);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Cursor with no columns and no rows; its only payload is the bundle returned by getExtras.
     */
    public static final class PSCursor extends MatrixCursor {
        private final Bundle mExtras;

        PSCursor(Bundle extras) {
            super(new String[]{});
            mExtras = extras;
        }

        @Override
        public Bundle getExtras() {
            return mExtras;
        }
    }
}
