/*
 * Holds the periods of one parent row and tracks each edit until it is written to the database.
 * add, update, remove and clear change mHours at once and record the work in one of three pending
 * collections: mAdded for new periods, mChanged for edited ones and mRemove for saved ones that
 * were dropped. updateDB replays these in one transaction as inserts, updates and deletes through
 * three abstract hooks, which subclasses bind to their own tables. The constructor flags choose
 * whether the name and working columns are written.
 */
package de.ixsatro.ttf.calendar;

import android.content.ContentValues;

import de.ixsatro.ttf.DB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public abstract class AbstractTimePeriods implements Serializable{
    /**
     * Parent row id, written as parent_id on every insert and update; -1 makes the constructor
     * seed a default period.
     */
    protected long mId;
    /**
     * Live list returned by getTimePeriods; it holds saved periods and unsaved ones with id -1
     * side by side.
     */
    final ArrayList<Period> mHours = new ArrayList<>();

    /**
     * Periods created by add that have no row yet; add, remove and clear keep each one also in
     * mHours, which updateDB relies on when it swaps it for the saved copy.
     */
    private ArrayList<Period> mAdded;
    /**
     * A set, so editing the same period twice still queues a single update.
     */
    private HashSet<Period> mChanged;
    /**
     * Saved periods already gone from mHours whose rows updateDB deletes.
     */
    private ArrayList<Period> mRemove;

    /**
     * Together with the two save flags: working gets mIsWorking only if mSaveIsWorking is set, and
     * name is written only if mSavePeriodName is set.
     */
    private final boolean mIsWorking;
    private final boolean mSavePeriodName;
    private final boolean mSaveIsWorking;
    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    AbstractTimePeriods(long id, String name, boolean isWorking, boolean savePeriodName, boolean saveIsWorking) {
        mId = id;
        mIsWorking = isWorking;
        mName = name;
        mSavePeriodName = savePeriodName;
        mSaveIsWorking = saveIsWorking;
        // A new parent starts with one period from 0 to 24*60*60*7; it is not put in mAdded, so
        // updateDB does not insert it.
        if(-1 == id)
            mHours.add(new Period(-1, 0, 24*60*60*7,null));
    }

    /**
     * Returns the list itself, so edits made through it bypass change tracking.
     */
    public ArrayList<Period> getTimePeriods() {
        return mHours;
    }

    /**
     * Matches the half-open range [start, end), so a time equal to a period's end does not hit it;
     * returns the first match or null.
     */
    public Period find(int time){
        ArrayList<Period> hours = mHours;
        final int n = hours.size();
        for (int i = 0; i < n; ++i) {
            Period hour = hours.get(i);
            if(hour.getStart()<=time && hour.getEnd()>time)
                return hour;
        }
        return null;
    }

    /**
     * Unlike find, the test is closed at both ends, so a period touching start or end counts;
     * returns null rather than an empty list when nothing matches.
     */
    ArrayList<Period> findInInterval(int start, int end) {
        ArrayList<Period> res=null;
        for(Period p: mHours)
            if(start<=p.getEnd() && p.getStart()<=end) {
                if(null==res)
                    res = new ArrayList<>();
                res.add(p);
            }
        return res;
    }

    /**
     * Appends without merging or change tracking, so updateDB never saves this period.
     */
    void add(Period p) {
        mHours.add(p);
    }

    /**
     * Every saved period is queued for deletion. Unsaved ones still in mAdded are just dropped.
     */
    void clear() {
        if(mRemove ==null)
            mRemove = new ArrayList<>();
        // Unsaved periods must leave mHours before it is copied into mRemove, or they would be
        // queued for deletion with id -1.
        if(mAdded !=null){
            mHours.removeAll(mAdded);
            mAdded =null;
        }
        mRemove.addAll(mHours);
        mHours.clear();
    }

    boolean isEmpty() {
        return mHours.isEmpty();
    }

    public void add(int start, int end){
        add(start,end,null);
    }

    /**
     * Merges the range with every period it overlaps or touches. Example: with [0,10] and [15,25]
     * present, add(8,18) widens [0,10] to [0,25] and drops [15,25]; a later add(25,30) widens it
     * again to [0,30], since equal ends count as touching.
     */
    public void add(int start, int end, String name){
        ArrayList<Period> overlaps=new ArrayList<>();
        int s=start;
        int e=end;
        ArrayList<Period> hours = mHours;
        final int n = hours.size();
        for (int i = 0; i < n; ++i) {
            Period hour = hours.get(i);
            int hs = hour.getStart();
            int he = hour.getEnd();
            if(hs<=end && he>=start){
                overlaps.add(hour);
                s=Math.min(s,hs);
                e=Math.max(e,he);
            }
        }
        // No overlap, so the period gets id -1 and waits in mAdded until updateDB inserts it.
        if(overlaps.isEmpty()){
            if(mAdded ==null)
                mAdded =new ArrayList<>();
            Period period=new Period(-1, start, end, name);
            mAdded.add(period);
            mHours.add(period);
        }else{
            // Only the first overlap keeps its identity. The others leave the list and, if saved,
            // are queued for deletion.
            update(overlaps.get(0),s,e,name);
            final int m = overlaps.size();
            if(m>1){
                if(mRemove ==null)
                    mRemove =new ArrayList<>();
                for(int i=1;i<m;++i){
                    Period o=overlaps.get(i);
                    mHours.remove(o);
                    // A period that was never saved only has to leave mAdded; a saved one needs a
                    // delete.
                    if(mAdded ==null || !mAdded.remove(o))
                        mRemove.add(o);
                }
            }
        }
    }

    public void update(Period period, int start, int end){
        update(period,start,end,null);
    }

    /**
     * Changes the period in place and queues it; the name is overwritten even with null, so
     * update(p, s, e) clears it.
     */
    public void update(Period period, int start, int end, String name) {
        period.setStart(start);
        period.setEnd(end);
        period.setName(name);
        if (mChanged ==null)
            mChanged =new HashSet<>();
        mChanged.add(period);
    }

    /**
     * Removes only the first period with this id; unsaved periods all carry -1, so remove(-1)
     * takes the earliest of them in list order.
     */
    public void remove(long id) {
        ArrayList<Period> hours = mHours;
        final int n = hours.size();
        for (int i = 0; i < n; ++i) {
            Period period = hours.get(i);
            if(period.mId==id){
                if(mAdded !=null && mAdded.contains(period))
                    mAdded.remove(period);
                else{
                    if(mRemove ==null)
                        mRemove =new ArrayList<>();
                    mRemove.add(period);
                }
                hours.remove(i);
                return;
            }
        }
    }

    /**
     * Runs inserts, then updates, then deletes; setTransactionSuccessful is reached only if none
     * of them threw, and endTransaction runs in every case.
     */
    public void updateDB() {
        DB db = DB.get();
        try {
            db.beginTransaction();
        if(mAdded !=null){
            // One ContentValues is reused: parent_id and working stay set, and each pass
            // overwrites the period columns.
            ContentValues v=new ContentValues();
            v.put("parent_id", mId);
            if(mSaveIsWorking)
                v.put("working", mIsWorking);
            final int n = mAdded.size();
            for (int i = 0; i < n; ++i) {
                Period w=mAdded.get(i);
                v.put("starttime", w.getStart());
                v.put("endtime", w.getEnd());
                final String name;
                if (mSavePeriodName) {
                    name =w.getName();
                    v.put("name", name);
                } else
                    name = null;
                // The saved copy takes the unsaved one's index, which keeps list order and gives
                // it the row id; when names are not saved, the copy's name is null.
                long id=insertEntries(db,v);
                mHours.set(mHours.indexOf(w),new Period(id,w.getStart(),w.getEnd(),name));
            }
            mAdded.clear();
            mAdded =null;
        }
        if(mChanged !=null){
            ContentValues v = new ContentValues();
            // One-element array, refilled with each period's id as text and handed to
            // updateEntries.
            final String[] id = {""};
            v.put("parent_id", mId);
            if(mSaveIsWorking)
                v.put("working", mIsWorking);
            for (Period i: mChanged) {
                id[0] = Long.toString(i.mId);
                v.put("starttime", i.getStart());
                v.put("endtime", i.getEnd());
                if (mSavePeriodName)
                    v.put("name", i.getName());
                updateEntries(db,v,id);
            }
            mChanged.clear();
            mChanged =null;
        }
        if(mRemove !=null){
            final int n = mRemove.size();
            for (int i = 0; i < n; ++i)
                deleteEntries(db,mRemove.get(i).mId);
            mRemove.clear();
            mRemove =null;
        }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    protected abstract void updateEntries(DB db, ContentValues v, String[] id);
    protected abstract long insertEntries(DB db, ContentValues v);
    protected abstract void deleteEntries(DB db, long id);

    /**
     * Shared with subclasses such as CombinedTimePeriods.
     */
    static final PeriodComparator sComparator= new PeriodComparator();

    void sort() {
        Collections.sort(mHours, sComparator);
    }

    /**
     * Orders by start only; equal starts compare as 0, and since Collections.sort is stable, such
     * periods keep their list order.
     */
    protected final static class PeriodComparator implements Comparator<Period> {
        @Override
        public int compare(Period p1, Period p2) {
            final int start1 = p1.getStart();
            final int start2 = p2.getStart();
            if(start1 < start2)
                return -1;
            else if(start1 > start2)
                return 1;
            else
                return 0;
        }
    }

    /**
     * Among the subclasses here, only WorkWeekEntryPeriods assigns mId; the others ignore the
     * call.
     */
    protected abstract void setId(long id);
}
