/*
 * Binds the change tracking of AbstractTimePeriods to the calendar entry table and writes both the
 * name and the working flag. setId does nothing, so the parent id given to the constructor never
 * changes.
 */
package de.ixsatro.ttf.calendar;

import android.content.ContentValues;

import de.ixsatro.ttf.DB;

import java.io.Serializable;

public final class CalendarTimePeriods extends AbstractTimePeriods implements Serializable {
    public CalendarTimePeriods(long id, String name, boolean isWorking) {
        super(id, name, isWorking, true, true);
    }

    @Override
    protected long insertEntries(DB db, ContentValues values) {
        return db.insertCalendarEntries(values);
    }

    @Override
    protected void updateEntries(DB db, ContentValues values, String[] id) {
        db.updateCalendarEntries(values, id);
    }

    @Override
    protected void deleteEntries(DB db, long id) {
        db.deleteCalendarEntries(id);
    }

    @Override
    protected void setId(long id) {
    }
}
