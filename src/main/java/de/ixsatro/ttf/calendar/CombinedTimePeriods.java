/*
 * Builds a read-only merge of two period lists: the constructor appends every period of p1, then
 * every period of p2, and sorts them by start. The Period objects are shared with the sources
 * rather than copied. Overlaps are not merged, because add(Period) skips the merge logic. If any
 * change is pending, updateDB reaches the throwing hooks.
 */
package de.ixsatro.ttf.calendar;

import android.content.ContentValues;

import de.ixsatro.ttf.DB;

import java.util.ArrayList;
import java.util.Collections;

public class CombinedTimePeriods extends AbstractTimePeriods {
    public CombinedTimePeriods(AbstractTimePeriods p1, AbstractTimePeriods p2) {
        // An id of 0 keeps the constructor from seeding the whole-week default period, and both
        // save flags are off.
        super(0, null, true, false, false);
        final ArrayList<Period> hours1 = p1.getTimePeriods();
        for (Period period : hours1)
            add(period);
        final ArrayList<Period> hours2 = p2.getTimePeriods();
        for (Period period : hours2)
            add(period);
        Collections.sort(mHours,sComparator);
    }

    //elements should never be changed
    @Override
    protected long insertEntries(DB db, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void updateEntries(DB db, ContentValues values, String[] id) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void deleteEntries(DB db, long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void setId(long id) {
    }
}
