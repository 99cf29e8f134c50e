// Stand-in, for Robolectric runs, for the device's calendar provider (android.provider.CalendarContract, authority
// com.android.calendar), a system app that Robolectric doesn't have. It keeps in memory the rows that the app's
// gcalendar/ screens and DB's calendar calls read and write:
//   calendars  _id, name, account_name, ownerAccount, isPrimary, visible
//   events     _id, calendar_id, title, description, dtstart, dtend, eventTimezone, eventColor, availability
//   reminders  _id, event_id, minutes, method (an event's reminders go with it)
package com.android.providers.calendar;

import android.net.Uri;

import com.android.providers.TableProvider;

public class CalendarProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT, ownerAccount TEXT, "
                        + "isPrimary INTEGER, visible INTEGER NOT NULL DEFAULT 1)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, title TEXT, "
                        + "description TEXT, dtstart INTEGER NOT NULL, dtend INTEGER, eventTimezone TEXT NOT NULL, "
                        + "eventColor INTEGER, availability INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, minutes INTEGER, "
                        + "method INTEGER NOT NULL DEFAULT 0)",
                "CREATE TRIGGER events_delete AFTER DELETE ON events BEGIN "
                        + "DELETE FROM reminders WHERE event_id = OLD._id; END"
        };
    }

    @Override
    protected String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("calendars") && !table.equals("events") && !table.equals("reminders")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }
}
