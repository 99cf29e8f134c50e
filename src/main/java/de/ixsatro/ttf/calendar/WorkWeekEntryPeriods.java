/*
 * Binds the change tracking of AbstractTimePeriods to the work-week entry table and writes neither
 * the name nor the working flag. Unlike the other subclasses here, setId replaces the parent id,
 * so later updateDB calls write rows under the new parent.
 */
package de.ixsatro.ttf.calendar;

import android.content.ContentValues;

import de.ixsatro.ttf.DB;

public class WorkWeekEntryPeriods extends AbstractTimePeriods {
    public WorkWeekEntryPeriods(long id, String name, boolean isWorking) {
        super(id, name, isWorking, false, false);
    }

    @Override
    protected void setId(long id) {
        mId=id;
    }

    @Override
    public void add(int start, int end) {
        super.add(start, end);
    }

    @Override
    protected long insertEntries(DB db, ContentValues values) {
        return db.insertWorkWeekEntries(values);
    }

    @Override
    protected void updateEntries(DB db, ContentValues values, String[] id) {
        db.updateWorkWeekEntries(values, id);
    }

    @Override
    protected void deleteEntries(DB db, long id) {
        db.deleteWorkWeekEntries(id);
    }
}
