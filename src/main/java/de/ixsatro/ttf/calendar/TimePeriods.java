/*
 * Keeps one parent's periods under the same pending-change scheme as AbstractTimePeriods. add,
 * update, remove and clear edit mHours and record the work in mAdded, mChanged and mRemove.
 * updateDB flushes everything in one transaction, always to the calendar entry table and always
 * writing name and working. calcDuration adds a query on top: it sums how much of a real time span
 * falls inside the weekly periods, taking each period as an offset in seconds from Monday 00:00
 * that repeats every week.
 */
package de.ixsatro.ttf.calendar;

import android.content.ContentValues;

import de.ixsatro.ttf.DB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;

public final class TimePeriods implements Serializable{
    /**
     * Parent row id, fixed for the object's lifetime and written as parent_id on inserts and
     * updates.
     */
    private final long mId;
    private final ArrayList<Period> mHours = new ArrayList<>();

    /**
     * New periods without a row; each one also stays in mHours until updateDB replaces it.
     */
    private ArrayList<Period> mAdded;
    private HashSet<Period> mChanged;
    private ArrayList<Period> mRemove;

    private final boolean mIsWorking;
    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public TimePeriods(long id, String name, boolean isWorking) {
        mId = id;
        mIsWorking = isWorking;
        mName = name;
        // A new parent starts with a single period from 0 to 24*60*60*7, the same week length
        // calcDuration uses; it is not queued for insert.
        if(-1 == id)
           mHours.add(new Period(-1, 0, 24*60*60*7,null));
    }

    public ArrayList<Period> getTimePeriods() {
        return mHours;
    }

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

    void add(Period p) {
        mHours.add(p);
    }

    /**
     * The order matters: mHours must lose the unsaved periods before it is copied into mRemove, so
     * only saved rows are queued for deletion.
     */
    void clear() {
        if(mAdded !=null){
            mHours.removeAll(mAdded);
            mAdded = null;
        }
        if(mRemove ==null)
            mRemove = new ArrayList<>();
        mRemove.addAll(mHours);
        mHours.clear();
    }

    boolean isEmpty() {
        return mHours.isEmpty();
    }

    public void add(int start, int end){
        add(start,end,null);
    }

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
            // The test is closed, so touching ranges merge; for example, [0,10] followed by
            // add(10,20) becomes [0,20].
            if(hs<=end && he>=start){
                overlaps.add(hour);
                s=Math.min(s,hs);
                e=Math.max(e,he);
            }
        }
        if(overlaps.isEmpty()){
            if(mAdded ==null)
                mAdded =new ArrayList<>();
            Period period=new Period(-1, start, end, name);
            mAdded.add(period);
            mHours.add(period);
        }else{
            update(overlaps.get(0),s,e,name);
            final int m = overlaps.size();
            if(m>1){
                if(mRemove ==null)
                    mRemove =new ArrayList<>();
                for(int i=1;i<m;++i){
                    Period p = overlaps.get(i);
                    mHours.remove(p);
                    // A period that was never saved only leaves mAdded; a saved one is queued for
                    // deletion.
                    if(mAdded ==null || !mAdded.remove(p))
                        mRemove.add(p);
                }
            }
        }
    }

    public void update(Period period, int start, int end){
        update(period,start,end,null);
    }

    public void update(Period period, int start, int end, String name) {
        period.setStart(start);
        period.setEnd(end);
        period.setName(name);
        if (mChanged ==null)
            mChanged =new HashSet<>();
        mChanged.add(period);
    }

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
     * setTransactionSuccessful is reached only if the inserts, updates and deletes all ran without
     * throwing.
     */
    public void updateDB() {
        DB db = DB.get();
        try {
            db.beginTransaction();
            if (mAdded != null) {
                ContentValues v = new ContentValues();
                v.put("parent_id", mId);
                v.put("working", mIsWorking);
                final int n = mAdded.size();
                for (int i = 0; i < n; ++i) {
                    Period w = mAdded.get(i);
                    v.put("starttime", w.getStart());
                    v.put("endtime", w.getEnd());
                    v.put("name", w.getName());
                    long id = db.insertCalendarEntries(v);
                    // Swaps the id -1 period for a copy that carries the new row id, at the same
                    // index.
                    mHours.set(mHours.indexOf(w), new Period(id, w.getStart(), w.getEnd(), w.getName()));
                }
                mAdded.clear();
                mAdded = null;
            }
            if (mChanged != null) {
                ContentValues v = new ContentValues();
                final String[] id = {""};
                v.put("parent_id", mId);
                v.put("working", mIsWorking);
                for (Period i : mChanged) {
                    id[0] = Long.toString(i.mId);
                    v.put("starttime", i.getStart());
                    v.put("endtime", i.getEnd());
                    v.put("name", i.getName());
                    db.updateCalendarEntries(v, id);
                }
                mChanged.clear();
                mChanged = null;
            }
            if (mRemove != null) {
                final int n = mRemove.size();
                for (int i = 0; i < n; ++i)
                    db.deleteCalendarEntries(mRemove.get(i).mId);
                mRemove.clear();
                mRemove = null;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Offset of c from Monday 00:00 in seconds; for example, Wednesday 01:00:00 gives 3600 +
     * 2*86400 = 176400.
     */
    private int getSecondsSinceStartOfWeek(GregorianCalendar c) {
        int t=((c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE))*60+c.get(Calendar.SECOND));
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return t;
            case Calendar.TUESDAY:
                return t+24*60*60;
            case Calendar.WEDNESDAY:
                return t+2*24*60*60;
            case Calendar.THURSDAY:
                return t+3*24*60*60;
            case Calendar.FRIDAY:
                return t+4*24*60*60;
            case Calendar.SATURDAY:
                return t+5*24*60*60;
            case Calendar.SUNDAY:
                return t+6*24*60*60;
            default:
                return t;
        }
    }

    /**
     * start and end are seconds since the epoch. The loop visits each week from start's to end's.
     * The first week is clipped from start's offset, the middle weeks run from 0 to 7*24*60*60,
     * and the last stops at end's offset. Each pass adds the overlap with every period. Example:
     * Tuesday 10:00 to Thursday 12:00 of one week gives s = 122400 and e = 302400, so a period
     * 100000..200000 adds 77600.
     */
    public int calcDuration(int start, int end){
        GregorianCalendar calStart=new GregorianCalendar();
        // With Monday as first day, WEEK_OF_YEAR changes on Monday, in step with the offsets from
        // getSecondsSinceStartOfWeek.
        calStart.setFirstDayOfWeek(Calendar.MONDAY);
        calStart.setTimeInMillis(start*1000L);
        GregorianCalendar calEnd=new GregorianCalendar();
        calEnd.setFirstDayOfWeek(Calendar.MONDAY);
        calEnd.setTimeInMillis(end*1000L);
        boolean firstIter=true;
        int dur=0;
        do{
            // The last week is the one whose number and week-based year both equal end's; the loop
            // stops only there, so end must not fall in an earlier week than start.
            boolean lastIter=calStart.get(Calendar.WEEK_OF_YEAR)==calEnd.get(Calendar.WEEK_OF_YEAR)
                    && weekYear(calStart)==weekYear(calEnd);
            int s=getSecondsSinceStartOfWeek(calStart);
            int e= lastIter?getSecondsSinceStartOfWeek(calEnd):7*24*60*60;
            final ArrayList<Period> hours = mHours;
            final int n = hours.size();
            for (int i = 0; i < n; ++i) {
                Period period = hours.get(i);
                int ps=Math.max(s,period.getStart());
                int pe=Math.min(e,period.getEnd());
                // A period outside the window gives ps > pe and adds nothing.
                if(ps<=pe)
                    dur+=pe-ps;
            }
            // After the first pass, calStart snaps to Monday 00:00:00, so each later week, reached
            // by adding one week, starts at offset 0.
            if(firstIter){
                calStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calStart.set(Calendar.HOUR_OF_DAY, 0);
                calStart.set(Calendar.MINUTE, 0);
                calStart.set(Calendar.SECOND, 0);
                firstIter=false;
            }
            if(!lastIter){
                calStart.add(Calendar.WEEK_OF_YEAR, 1);
            }else
                return dur;
        }while (true);
    }

    /**
     * Year that owns c's week number: a late-December date already in week 1 belongs to the next
     * year, and an early-January date still in week 52 or 53 belongs to the previous year. For
     * example, a December 30 in week 1 of year Y returns Y+1, so it does not match week 1 of Y's
     * January.
     */
    private static int weekYear(GregorianCalendar c) {
        int y = c.get(Calendar.YEAR);
        int w = c.get(Calendar.WEEK_OF_YEAR);
        if(w==1 && c.get(Calendar.MONTH)==Calendar.DECEMBER)
            return y+1;
        if(w>=52 && c.get(Calendar.MONTH)==Calendar.JANUARY)
            return y-1;
        return y;
    }

    void sort() {
        Collections.sort(mHours,sComparator);
    }

    private static final PeriodComparator sComparator = new PeriodComparator();

    /**
     * Orders by start only, so periods with equal starts keep their relative order under the
     * stable Collections.sort.
     */
    private final static class PeriodComparator implements Comparator<Period>{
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
}
