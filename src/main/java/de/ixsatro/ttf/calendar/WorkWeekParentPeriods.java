/*
 * Binds AbstractTimePeriods to the work-week parent table, writing names but not the working flag.
 * Each insert also stores the returned row id in mOwnId, which getOwnId exposes.
 */
package de.ixsatro.ttf.calendar;

import android.content.ContentValues;

import de.ixsatro.ttf.DB;

public final class WorkWeekParentPeriods extends AbstractTimePeriods {
    private long mOwnId;

    public WorkWeekParentPeriods(long id, long ownId, String name, boolean isWorking) {
        super(id, name, isWorking, true, false);
        mOwnId=ownId;
    }

    long getOwnId() {
        return mOwnId;
    }

    @Override
    protected long insertEntries(DB db, ContentValues values) {
        // Stores the new row id before returning it; after several inserts in one updateDB, mOwnId
        // holds the last one.
        return mOwnId=db.insertWorkWeekParent(values);
    }

    @Override
    protected void updateEntries(DB db, ContentValues values, String[] id) {
        db.updateWorkWeekParent(values, id);
    }

    @Override
    protected void deleteEntries(DB db, long id) {
        db.deleteWorkWeekParent(id);
    }

    @Override
    protected void setId(long id) {
    }
}
