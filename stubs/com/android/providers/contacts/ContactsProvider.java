// Stand-in, for Robolectric runs, for the device's contacts provider (android.provider.ContactsContract, authority
// com.android.contacts), a system app that Robolectric doesn't have. It keeps in memory the rows that the app's
// contact picking (ScheduleViewModel) and PSContentProvider read:
//   contacts, contacts/{id}, contacts/lookup/{key}[/{id}]  _id, lookup, display_name, has_phone_number
//   data/phones, data/emails                                _id, contact_id, data1 (the number or address)
// A contact inserted without a lookup key gets one; has_phone_number is set by its first phone row.
package com.android.providers.contacts;

import android.net.Uri;

import com.android.providers.TableProvider;

import java.util.List;

public class ContactsProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, "
                        + "has_phone_number INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER NOT NULL, data1 TEXT)",
                "CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER NOT NULL, data1 TEXT)",
                "CREATE TRIGGER contacts_lookup AFTER INSERT ON contacts WHEN NEW.lookup IS NULL BEGIN "
                        + "UPDATE contacts SET lookup = 'c' || NEW._id WHERE _id = NEW._id; END",
                "CREATE TRIGGER phones_insert AFTER INSERT ON phones BEGIN "
                        + "UPDATE contacts SET has_phone_number = 1 WHERE _id = NEW.contact_id; END"
        };
    }

    @Override
    protected String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("data") && (path.get(1).equals("phones") || path.get(1).equals("emails"))) {
            return path.get(1);
        }
        if (!path.isEmpty() && path.get(0).equals("contacts")) {
            return "contacts";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    protected String[] rowSelection(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() >= 3 && path.get(1).equals("lookup")) {
            return new String[] { "lookup", path.get(2) };
        }
        return super.rowSelection(uri);
    }
}
