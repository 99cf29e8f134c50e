/*
 * Models a weekly work calendar and answers scheduling questions about it: how many working
 * minutes lie between two instants, where the next working moment is, and where a task of a given
 * length starts or ends. Working hours are kept as minutes since Monday 00:00 of a week, while
 * free times are compared against absolute minutes since the epoch. A calendar is loaded from or
 * created in the database; one with a parent takes its working hours from the parent found in the
 * CalendarCache and merges its free time with the parent chain. Calculations share the scratch
 * fields mTime, mCalculationHelper and mFreeTimeCache, and instants are passed as epoch seconds
 * except in getTimephasedData.
 */
package de.ixsatro.ttf.calendar;

import android.content.ContentValues;
import android.database.Cursor;

import de.ixsatro.ttf.DB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public final class PrjCalendar {
    /**
     * Holds the position in the free-time list where the last lookup matched, so correctFreeTime
     * can resume there instead of rescanning from 0.
     */
    private static final class FreeTimeCache {
        int index;
    }

    /**
     * Special calendar that represents the fact that work can continue indefinitely
     */
    public static final PrjCalendar sAlwaysWork;

    /**
     * -1 for the always-work calendar, -2 for one built with the no-argument constructor,
     * otherwise the database row id.
     */
    public final long mId;
    public final long mExternalUID;
    public final long mParentId;
    public final long mScheduleId;
    /**
     * When not -1 the calendar is shared: its periods and overrides are read and written under
     * this id (see getId), while updateDB also writes the name under mId.
     */
    private final long mMetaId;

    private String mName;
    private final CalendarTimePeriods mWorkingHours;
    private final CalendarTimePeriods mFreeTime;
    private WorkWeekParentPeriods mValidPeriods;
    /**
     * Maps each override's date ranges to its own list of working periods; the keys are the parent
     * objects returned by addWorkingHoursOverride.
     */
    private final HashMap<WorkWeekParentPeriods, WorkWeekEntryPeriods> mWorkingHoursOverrides
            = new HashMap<>();

    /**
     * -1 means not computed; getTotalTime fills it and resetTotalTime clears it.
     */
    private int mTotalTime = -1;

    /**
     * Scratch period returned by calcDurationHelper; its contents change on the next call.
     */
    private final Period mCalculationHelper = new Period();
    /**
     * Scratch clock shared by all calculation methods, each of which sets it on entry.
     */
    private final GregorianCalendar mTime = new GregorianCalendar();
    private final FreeTimeCache mFreeTimeCache = new FreeTimeCache();
    private CalendarCache mCalendarCache;

    /**
     * Cached free time merged with the parent chain; null means getFreeTimeCombined must rebuild
     * it.
     */
    private AbstractTimePeriods mFreeTimeCombined;

    static {
        // The id -1 branch builds it without a database read and with no periods; isValidCalendar
        // rejects it by its id.
        sAlwaysWork = new PrjCalendar(-1, null);
        sAlwaysWork.setName("Don't stop working");
    }

    /**
     * A calendar not backed by a row: id -2, no parent and no cache; the period lists are created
     * while the name is still null.
     */
    public PrjCalendar() {
        mId = -2;
        mExternalUID = -1;
        mParentId = -1;
        mScheduleId = -1;
        mMetaId = -1;
        mWorkingHours = new CalendarTimePeriods(mId, mName, true);
        mFreeTime = new CalendarTimePeriods(mId, mName, false);
    }

    public PrjCalendar(long externalUid, long parentId, long scheduleid,
                       String name, CalendarCache cache) {
        mExternalUID = externalUid;
        mParentId = parentId;
        mScheduleId = scheduleid;
        mMetaId = -1;
        mName = name;
        // The row is inserted first so its id is known before the period lists, which carry it,
        // are built.
        mId = DB.get().createCalendar(mName, scheduleid, parentId, externalUid);
        mWorkingHours = new CalendarTimePeriods(mId, mName, true);
        mFreeTime = new CalendarTimePeriods(mId, mName, false);
        mCalendarCache = cache;
    }

    public PrjCalendar(long id, CalendarCache cache) {
        mId = id;
        mCalendarCache = cache;
        // -1 means the always-work calendar: empty period lists and no database access.
        if(mId == -1) {
            mExternalUID = -1;
            mParentId = -1;
            mScheduleId = -1;
            mMetaId = -1;
            mWorkingHours = new CalendarTimePeriods(mId, mName, true);
            mFreeTime = new CalendarTimePeriods(mId, mName, false);
        } else {
            DB db = DB.get();
            try (Cursor calenders = db.getCalendar(mId)) {
                if (calenders.moveToFirst()) {
                    mName = calenders.getString(calenders.getColumnIndex("name"));
                    mExternalUID = calenders.getLong(calenders.getColumnIndex("external_uid"));
                    mParentId = calenders.getLong(calenders.getColumnIndex("parent_id"));
                    mScheduleId = calenders.getLong(calenders.getColumnIndex("scheduleid"));
                    mMetaId = calenders.getLong(calenders.getColumnIndex("meta_id"));
                    // Shared calendars read their entries and overrides from the meta id, not from
                    // their own row.
                    long dbId = getId();

                    try (Cursor entries = db.getCalendarEntries(dbId)) {
                        mWorkingHours = new CalendarTimePeriods(dbId, mName, true);
                        mFreeTime = new CalendarTimePeriods(dbId, mName, false);
                        // The cursor starts before the first row, so moveToNext in the loop visits
                        // every row.
                        if (entries.getCount() > 0) {
                            int colId = entries.getColumnIndex("_id");
                            int colStartTime = entries.getColumnIndex("starttime");
                            int colEndTime = entries.getColumnIndex("endtime");
                            int colWorking = entries.getColumnIndex("working");
                            int colName = entries.getColumnIndex("name");
                            while(entries.moveToNext()) {
                                long entryId = entries.getLong(colId);
                                int start = entries.getInt(colStartTime);
                                int end = entries.getInt(colEndTime);
                                // A working column equal to 1 marks a working-hours entry; any
                                // other value is free time.
                                boolean working = 1 == entries.getInt(colWorking);
                                String name = entries.getString(colName);
                                Period p = new Period(entryId, start, end, name);
                                if(working) {
                                    mWorkingHours.add(p);
                                } else {
                                    mFreeTime.add(p);
                                }
                            }
                            // Sorted once after loading; correctStart walks working periods in
                            // ascending order and startOfTask walks them backwards, so the order
                            // matters.
                            mWorkingHours.sort();
                            mFreeTime.sort();
                        }
                    }

                    try(Cursor workWeekOverrides = db.getWorkWeekParents(dbId)) {
                        if (workWeekOverrides.getCount() > 0) {
                            int colId = workWeekOverrides.getColumnIndex("_id");
                            int colStartTime = workWeekOverrides.getColumnIndex("starttime");
                            int colEndTime = workWeekOverrides.getColumnIndex("endtime");
                            int colName = workWeekOverrides.getColumnIndex("name");

                            while (workWeekOverrides.moveToNext()) {
                                long parentEntryId = workWeekOverrides.getLong(colId);
                                int start = workWeekOverrides.getInt(colStartTime);
                                int end = workWeekOverrides.getInt(colEndTime);
                                String name = workWeekOverrides.getString(colName);
                                try (Cursor entries = db.getWorkWeekEntries(parentEntryId)) {
                                    // A work-week parent without entries is added to the validity
                                    // periods; one with entries becomes an override holding those
                                    // entries as its periods.
                                    if(entries.getCount() == 0) {
                                        addValidityPeriod(parentEntryId, name, start, end);
                                    } else {
                                        WorkWeekParentPeriods helper = addWorkingHoursOverride(parentEntryId,
                                                name, start, end);
                                        int colOverrideStartTime = entries.getColumnIndex("starttime");
                                        int colOverrideEndTime = entries.getColumnIndex("endtime");

                                        while(entries.moveToNext()) {
                                            addWorkingHoursOverrideEntry(helper,
                                                    entries.getInt(colOverrideStartTime),
                                                    entries.getInt(colOverrideEndTime));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The cursor is still closed by try-with-resources when this is thrown.
                    throw new IllegalArgumentException("No calendar with id "+mId);
                }
            }
        }
    }

    boolean isSharedCalendar() {
        return mMetaId != -1;
    }

    /**
     * The id under which periods and overrides are stored: the meta id for shared calendars,
     * otherwise the own id.
     */
    private long getId() {
        return mMetaId == -1 ? mId : mMetaId;
    }

    public boolean hasParentCalendar() {
        return mParentId != -1;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void addPeriod(int start, int end, boolean workingHours) {
        addPeriod(start, end, null, workingHours);
    }

    /**
     * Any change invalidates the cached total; only a free-time change drops the merged free-time
     * cache, since working hours are not merged.
     */
    public void addPeriod(int start, int end, String name, boolean workingHours) {
        resetTotalTime();
        if(workingHours) {
            mWorkingHours.add(start, end, name);
        } else {
            mFreeTime.add(start, end, name);
            mFreeTimeCombined = null;
        }
    }

    public CalendarTimePeriods getWorkingHours() {
        return mWorkingHours;
    }

    public CalendarTimePeriods getFreeTimes() {
        return mFreeTime;
    }

    /**
     * Returns a read-only view; overrides change only through addWorkingHoursOverride and
     * addWorkingHoursOverrideEntry.
     */
    public Map<WorkWeekParentPeriods, WorkWeekEntryPeriods> getWorkingHoursOverrides() {
        return Collections.unmodifiableMap(mWorkingHoursOverrides);
    }

    public WorkWeekParentPeriods getValidPeriods() {
        return mValidPeriods;
    }

    public void addValidityPeriod(String name, int start, int end) {
        addValidityPeriod(-1, name, start, end);
    }

    /**
     * Only one validity object exists: the first call creates it with the given id and name, later
     * calls only add ranges to it.
     */
    private void addValidityPeriod(long id, String name, int start, int end) {
        if(mValidPeriods == null) {
            mValidPeriods = new WorkWeekParentPeriods(getId(), id, name, true);
        }
        mValidPeriods.add(start, end, name);
    }
    
    public WorkWeekParentPeriods addWorkingHoursOverride(String name, int start, int end) {
        return addWorkingHoursOverride(-1, name, start, end);
    }

    /**
     * Each call creates a new parent with a single range and an empty entry list whose id stays 0
     * until updateDB sets it to the parent's id.
     */
    private WorkWeekParentPeriods addWorkingHoursOverride(long id, String name, int start, int end) {
        WorkWeekParentPeriods p = new WorkWeekParentPeriods(getId(), id, name, true);
        p.add(start, end, name);
        mWorkingHoursOverrides.put(p, new WorkWeekEntryPeriods(0, null, true));
        return p;
    }

    public void addWorkingHoursOverrideEntry(WorkWeekParentPeriods parent, int start, int end) {
        // If the parent is not a key of the map, the range is dropped without notice.
        WorkWeekEntryPeriods e = mWorkingHoursOverrides.get(parent);
        if(e != null) {
            e.add(start, end);
        }
    }

    /**
     * Keeps the name and ids; resets both caches so the next calculation rebuilds them.
     */
    public void clear() {
        resetTotalTime();
        mWorkingHours.clear();
        mFreeTime.clear();
        mValidPeriods = null;
        mWorkingHoursOverrides.clear();
        mFreeTimeCombined = null;
    }
    /**
     * Validity periods and overrides are not considered.
     */
    public boolean isEmpty() {
        return mWorkingHours.isEmpty() && mFreeTime.isEmpty();
    }

    /**
     * The name goes to the storage row and, for a shared calendar, also to its own row.
     */
    public void updateDB() {
        ContentValues values = new ContentValues();
        values.put("name", mName);
        DB.get().updateCalendar(getId(), values);
        if(mMetaId != -1) {
            DB.get().updateCalendar(mId, values);
        }
        // Sorted before writing so the stored order is the one the calculations walk.
        mWorkingHours.sort();
        mFreeTime.sort();
        mWorkingHours.updateDB();
        mFreeTime.updateDB();

        if(mValidPeriods != null) {
            mValidPeriods.updateDB();
        }
        if(!mWorkingHoursOverrides.isEmpty()) {
            for(Map.Entry<WorkWeekParentPeriods, WorkWeekEntryPeriods> entry : mWorkingHoursOverrides.entrySet()) {
                WorkWeekParentPeriods parent = entry.getKey();
                // The parent is stored first; its own id is then given to the entry list so the
                // entries are written under it.
                parent.updateDB();
                WorkWeekEntryPeriods entries = entry.getValue();
                entries.setId(parent.getOwnId());
                entries.updateDB();
            }
        }
    }


    /**
     * Returns minutes since Monday 00:00 in the calendar's time zone, 0 to 10079; Wednesday 14:30
     * gives 870 + 2 * 1440 = 3750. Monday falls into the default branch and adds nothing.
     */
    private int getMinutesSinceStartOfWeek(GregorianCalendar time) {
        int result = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);

        // weeks start on Monday
        switch (time.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                result += 60 * 24 * 6;
                break;
            case Calendar.TUESDAY:
                result += 60 * 24;
                break;
            case Calendar.WEDNESDAY:
                result += 60 * 24 * 2;
                break;
            case Calendar.THURSDAY:
                result += 60 * 24 * 3;
                break;
            case Calendar.FRIDAY:
                result += 60 * 24 * 4;
                break;
            case Calendar.SATURDAY:
                result += 60 * 24 * 5;
                break;
            default:
        }
        return result;
    }

    /**
     * A calendar with a parent uses the parent's own working hours, not merged with its own;
     * without a cache, or if the parent is not in it, it falls back to its own.
     */
    private CalendarTimePeriods getWorkingHoursForCalc() {
        if(mParentId == -1) {
            return mWorkingHours;
        }
        PrjCalendar parent = mCalendarCache != null ?
                mCalendarCache.getCalendar(mParentId) : null;
        return parent != null ? parent.mWorkingHours : mWorkingHours;
    }

    /**
     * Builds and caches this calendar's free time merged with its ancestors'. parentIds collects
     * the parents visited on this walk; when a parent id repeats, the walk stops and leaves the
     * result null, which the no-argument overload replaces with the own free time.
     */
    private AbstractTimePeriods getFreeTimeCombined(ArrayList<Long> parentIds) {
        if(mFreeTimeCombined == null) {
            if(mParentId == -1) {
                mFreeTimeCombined = mFreeTime;
            } else if(!parentIds.contains(mParentId)) {
                parentIds.add(mParentId);
                PrjCalendar parent = mCalendarCache != null ?
                        mCalendarCache.getCalendar(mParentId) : null;
                AbstractTimePeriods parentFreeTime = parent != null ?
                        parent.getFreeTimeCombined(parentIds) : null;
                if(parent == null) {
                    mFreeTimeCombined = mFreeTime;
                }
                if(mFreeTime != null && parentFreeTime != null) {
                    mFreeTimeCombined = new CombinedTimePeriods(mFreeTime, parentFreeTime);
                }
            }
        }
        return mFreeTimeCombined;
    }

    /**
     * Starts a fresh walk and never returns null.
     */
    private AbstractTimePeriods getFreeTimeCombined() {
        AbstractTimePeriods combined = getFreeTimeCombined(new ArrayList<Long>());
        return combined != null ? combined : mFreeTime;
    }

    /**
     * Trims a working period, in week minutes, by the absolute free times and returns it in week
     * minutes, or null if one free time covers it completely. minutesSinceSW is the epoch minute
     * of Monday 00:00 of time's week and shifts the period onto the epoch scale. With no free
     * times the original period is returned, otherwise the helper, which the next call overwrites.
     */
    private Period calcDurationHelper(Period period, GregorianCalendar time, int minutes,
                                      ArrayList<Period> freeTimes) {
        if(freeTimes.isEmpty()) {
            return period;
        }
        int minutesSinceSW = ((int) (time.getTimeInMillis() / 60000)) - minutes;
        int minutesSinceSWStart = period.getStart() + minutesSinceSW;
        int minutesSinceSWEnd = period.getEnd() + minutesSinceSW;
        mCalculationHelper.setStart(period.getStart());
        mCalculationHelper.setEnd(period.getEnd());
        for(Period free : freeTimes) {
            int freeStart = free.getStart();
            int freeEnd = free.getEnd();
            // Each branch below sets the helper from the untrimmed period, so trims by several
            // free times are not accumulated. Example: period 540..1020 and a free time from week
            // minute 720 to 780 take the start-overlap branch and give 540..720.
            if (minutesSinceSWEnd <= freeStart) {
                // Free time starts after the working period, do nothing
            } else if (minutesSinceSWStart >= freeEnd) {
                // Free time ends before the working period, use the full period
                mCalculationHelper.setStart(period.getStart());
                mCalculationHelper.setEnd(period.getEnd());
            } else if (minutesSinceSWStart < freeStart) {
                // We are overlapping with the start.
                mCalculationHelper.setStart(minutesSinceSWStart - minutesSinceSW);
                mCalculationHelper.setEnd(freeStart - minutesSinceSW);
            } else if (minutesSinceSWEnd > freeEnd) {
                // We are overlapping with the end
                mCalculationHelper.setStart(freeEnd - minutesSinceSW);
                mCalculationHelper.setEnd(minutesSinceSWEnd - minutesSinceSW);
            } else {
                // Ignore work period
                return null;
            }
        }
        return mCalculationHelper;
    }

    /**
     * Counts working minutes between start and end, both epoch seconds, week by week. startTime is
     * the week minute of end and canSkip that span in milliseconds, so the loop stops once the
     * position is in end's week. Example with Monday to Friday 9:00-17:00, start Monday 08:00 and
     * end Wednesday 12:00: one pass with minutes 480 and endMinutes 3600 adds 480 + 480 + 180 =
     * 1140 minutes.
     */
    public int calcDuration(int start, int end) {

        long endMillis = end * 1000L;
        mTime.setTimeInMillis(endMillis);
        int startTime = getMinutesSinceStartOfWeek(mTime);
        long canSkip = startTime * 60000L;
        mTime.setTimeInMillis(start * 1000L);
        ArrayList<Period> freeTimes = getFreeTimeCombined().getTimePeriods();
        ArrayList<Period> workingHours = getWorkingHoursForCalc().getTimePeriods();
        boolean found;
        boolean isFirst = true;
        int duration = 0;
        do {
            found = endMillis - mTime.getTimeInMillis() <= canSkip;
            int minutes = getMinutesSinceStartOfWeek(mTime);
            // Weeks before the last are counted to their end, 7 * 1440 minutes.
            int endMinutes = found ? startTime : 60 * 24 * 7;
            for (int i = 0, count = workingHours.size(); i < count; ++i) {
                Period period = calcDurationHelper(workingHours.get(i), mTime, minutes, freeTimes);
                if (period != null) {
                    int add = Math.min(endMinutes, period.getEnd());
                    int sub = Math.max(minutes, period.getStart());
                    if (add > sub)
                        duration += add - sub;
                }
            }
            // After the first pass the position moves to Monday 00:00, so later weeks count from
            // minute 0 and the 7-day steps land on Mondays.
            if(isFirst) {
                toMonday(mTime, true);
                isFirst = false;
            }
            if(!found) {
                mTime.add(Calendar.DATE, 7);
            }
        } while(!found);
        return duration;
    }


    /**
     * False for null, for the always-work calendar and for one without working minutes.
     */
    public static boolean isValidCalendar(PrjCalendar calendar) {
        return calendar != null && calendar.mId != -1 && calendar.getTotalTime() > 0;
    }

    void resetTotalTime() {
        mTotalTime = -1;
    }

    /**
     * Sum of the working-period lengths in minutes per week, from the parent's hours where
     * getWorkingHoursForCalc picks them; cached until resetTotalTime.
     */
    public int getTotalTime() {
        if(mTotalTime == -1) {
            int result = 0;
            ArrayList<Period> pl = getWorkingHoursForCalc().getTimePeriods();
            int count = pl.size();
            for(int i = 0; i < count; ++i) {
                Period p = pl.get(i);
                int start = p.getStart();
                int end = p.getEnd();
                result += end - start;
            }
            mTotalTime = result;
        }
        return mTotalTime;
    }

    /**
     * A day counts when a period starts on it or spans it; for a period over several days the end
     * day itself is not marked. The integer division happens before the float conversion and is
     * capped at a full day: Monday to Friday 9:00-17:00 gives 2400 / 5 = 480.
     */
    public float getAvgMinutesPerWorkingDay() {
        boolean[] workingDays = new boolean[7];
        int total = 0;
        ArrayList<Period> pl = getWorkingHoursForCalc().getTimePeriods();
        int count = pl.size();
        for(int i = 0; i < count; ++i) {
            Period p = pl.get(i);
            total += p.getEnd() - p.getStart();
            int day = p.getStartDay();
            int endDay = p.getEndDay();
            if(day == endDay && day >= 0 && day < workingDays.length) {
                workingDays[day] = true;
            } else {
                while (day < endDay) {
                    if(day >= 0 && day < workingDays.length) {
                        workingDays[day] = true;
                    }
                    ++day;
                }
            }
        }
        int count2 = 0;
        for(int i = 0; i < workingDays.length; ++i) {
            if(workingDays[i]) {
                ++count2;
            }
        }
        return count2 > 0 ? Math.min(total / count2, 1440) : 0;
    }

    /**
     * Counts the days marked as in getAvgMinutesPerWorkingDay, 0 to 7.
     */
    public int getWorkingDays() {
        boolean[] workingDays = new boolean[7];
        ArrayList<Period> pl = getWorkingHoursForCalc().getTimePeriods();
        int count = pl.size();
        for(int i = 0; i < count; ++i) {
            Period p = pl.get(i);
            int day = p.getStartDay();
            int endDay = p.getEndDay();
            if(day == endDay && day >= 0 && day < workingDays.length) {
                workingDays[day] = true;
            } else {
                while (day < endDay) {
                    if(day >= 0 && day < workingDays.length) {
                        workingDays[day] = true;
                    }
                    ++day;
                }
            }
        }
        int count2 = 0;
        for(int i = 0; i < workingDays.length; ++i) {
            if(workingDays[i]) {
                ++count2;
            }
        }
        return count2;
    }

    /**
     * The tables are indexed by DAY_OF_WEEK - 1, Sunday first. Going back reaches the Monday of
     * the current week, the same day on a Monday; going forward reaches the next Monday, 7 days
     * ahead on a Monday. A Thursday moves by -3 or +4; the time is then set to midnight.
     */
    public void toMonday(GregorianCalendar time, boolean toPrevious) {
        final int[] changeByPrev = {-6, 0, -1, -2, -3, -4, -5};
        final int[] changeByNext = {1, 7, 6, 5, 4, 3, 2};
        int i = time.get(Calendar.DAY_OF_WEEK) - 1;
        time.add(Calendar.DATE, toPrevious ? changeByPrev[i] : changeByNext[i]);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Yields Sunday 23:59:59 of the previous week, the last second before the current week.
     */
    private void toSunday(GregorianCalendar time) {
        toMonday(time, true);
        time.add(Calendar.SECOND, -1);
    }

    /**
     * If the epoch minute of startTime lies in a free time, moves time out of it: to its end going
     * forward, to its start going backward. A null nextFreeIndex restarts the scan at 0; otherwise
     * it resumes at the last matching index in the shared cache, which suits calls moving forward
     * over a sorted list. At most one free time is handled per call.
     */
    private FreeTimeCache correctFreeTime(long startTime, GregorianCalendar time,
                                          ArrayList<Period> freeTimes, boolean increaseEndEndDecreaseStart,
                                          FreeTimeCache nextFreeIndex) {
        if(nextFreeIndex == null) {
            mFreeTimeCache.index = 0;
        }
        int minutes = (int) (startTime / 60000);
        int freeTimesSize = freeTimes.size();
        for(int i  = mFreeTimeCache.index; i < freeTimesSize; ++i) {
            Period minutesPeriod = freeTimes.get(i);
            if(minutes >= minutesPeriod.mStart && minutes < minutesPeriod.mEnd) {
                mFreeTimeCache.index = i;
                break;
            }
        }
        for (int i = mFreeTimeCache.index; i < freeTimesSize; ++i) {
            Period p = freeTimes.get(i);
            if (increaseEndEndDecreaseStart) {
                if (minutes >= p.mStart && minutes < p.mEnd) {
                    // The 0L widens to long before multiplying, since epoch minutes times 60000
                    // exceed the int range.
                    time.setTimeInMillis((p.mEnd + 0L) * 60 * 1000);
                    break;

                }
            } else {
                // Going backward a free end counts as inside and a free start does not, so a
                // position exactly at a free start stays put.
                if (minutes > p.mStart && minutes <= p.mEnd) {
                    time.setTimeInMillis((p.mStart + 0L) * 60 * 1000);
                    break;
                }
            }
        }
        return mFreeTimeCache;
    }

    /**
     * Returns the first working moment at or after start, in epoch seconds. Without working
     * periods or working minutes the start is returned as is.
     */
    public int correctStart(int start) {

        mTime.setTimeInMillis(start * 1000L);
        ArrayList<Period> freeTimes = getFreeTimeCombined().getTimePeriods();
        ArrayList<Period> workingHours = getWorkingHoursForCalc().getTimePeriods();

        int result = 0;

        int count = workingHours.size();
        if(count > 0 && getTotalTime() > 0) {
            result = -1;
            FreeTimeCache nextFreeIndex = null;
            while (result == -1) {
                long startTime = mTime.getTimeInMillis();
                nextFreeIndex = correctFreeTime(startTime, mTime, freeTimes, true, nextFreeIndex);
                // The position was moved out of a free time, so it is checked again before the
                // working hours.
                if (mTime.getTimeInMillis() != startTime) {
                    continue;
                }
                int minutes = getMinutesSinceStartOfWeek(mTime);
                // Relies on sorted periods: a position before a period's start and after
                // lastPeriodEnd is a gap, and result becomes the minutes to that start. Example
                // with Monday to Friday 9:00-17:00 and Saturday 10:00: nothing matches, the
                // position jumps to Monday 00:00, then 540 minutes on to 9:00, where it lies
                // inside.
                int lastPeriodEnd = 0;
                for (int i = 0; i < count && result == -1; ++i) {
                    Period p = workingHours.get(i);
                    if (minutes >= p.mStart && minutes < p.mEnd) {
                        result = 0;
                    } else if (minutes < p.mStart && minutes >= lastPeriodEnd) {
                        result = p.mStart - minutes;
                    } else {
                        lastPeriodEnd = p.mEnd;
                    }
                }
                // After the week's last period nothing matches, so the search goes on from next
                // Monday.
                if (result == -1) {
                    toMonday(mTime, false);
                } else if (result > 0) {
                    // Moves to the period start and checks that position again for free time.
                    mTime.add(Calendar.MINUTE, result);
                    result = -1;
                }
            }
        } else {
            result = 0;
        }

        // The loop only ends with result 0, so this is the adjusted position.
        return result * 60 + (int) (mTime.getTimeInMillis() / 1000L);
    }

    /**
     * Finds the start of a task of duration seconds ending at end by walking working periods
     * backwards; work under a minute is dropped by the division, and a week short of work
     * continues at the end of the previous week. Example with Monday to Friday 9:00-17:00, end
     * Wednesday 12:00 and 600 minutes: 180 come from Wednesday, 420 from Tuesday, result is 3600 -
     * 2460 + 420 = 1560, so the start is 26 hours earlier, Tuesday 10:00.
     */
    public int startOfTask(int end, int duration) {

        mTime.setTimeInMillis((end + 0L) * 1000);
        int stillNeeded = duration / 60;
        ArrayList<Period> freeTimes = getFreeTimeCombined().getTimePeriods();
        ArrayList<Period> workingHours = getWorkingHoursForCalc().getTimePeriods();
        int result = 0;

        int count = workingHours.size();
        FreeTimeCache nextFreeIndex = null;
        while(stillNeeded > 0 && count > 0 && getTotalTime() > 0){
            long startTime = mTime.getTimeInMillis();
            // Passing null restarts the free-time scan at 0 in every week.
            nextFreeIndex = correctFreeTime(startTime, mTime, freeTimes, false, null);
            result = getMinutesSinceStartOfWeek(mTime);
            for(int i = count - 1; i >= 0 && stillNeeded > 0; --i) {
                Period p = workingHours.get(i);
                int start = p.mStart;
                int end2 = p.mEnd;
                // Periods starting at or after the current position hold no work before it.
                if(result < end2 && result <= start) {
                    continue;
                }
                int last = Math.min(result, end2);
                int subtract = Math.min(stillNeeded, last - start);
                stillNeeded -= subtract;
                if(stillNeeded <= 0) {
                    last = Math.min(end2, result);
                    // Minutes back from the current position to the task start: the gap after this
                    // period plus the work taken from it.
                    result = result - last + subtract;
                }
            }
            if(stillNeeded > 0) {
                toSunday(mTime);
            }
        }

        // When the loop never ran, result is 0 and end is returned.
        return ((int) (mTime.getTimeInMillis() / 1000L)) - result * 60;
    }

    /**
     * Mirror of startOfTask: finds where a task of duration seconds beginning at start ends,
     * walking working periods forward trimmed by free time. Example with Monday to Friday
     * 9:00-17:00, start Tuesday 10:00 and 600 minutes: 420 from Tuesday and 180 from Wednesday
     * give result 3420 - 2040 + 180 = 1560, so the end is Wednesday 12:00. Without working periods
     * or minutes, start is returned.
     */
    public int correctEnd(int start, int duration) {

        mTime.setTimeInMillis((start + 0L) * 1000);
        int stillNeeded = duration / 60;
        ArrayList<Period> freeTimes = getFreeTimeCombined().getTimePeriods();
        ArrayList<Period> workingHours = getWorkingHoursForCalc().getTimePeriods();
        int result = 0;

        int count = workingHours.size();
        if(count > 0 && getTotalTime() > 0) {
            FreeTimeCache nextFreeIndex = null;
            while (stillNeeded > 0) {
                long startTime = mTime.getTimeInMillis();
                nextFreeIndex = correctFreeTime(startTime, mTime, freeTimes, true, nextFreeIndex);

                int minutes = getMinutesSinceStartOfWeek(mTime);
                for (int i = 0; i < count && stillNeeded > 0; ++i) {
                    Period p = calcDurationHelper(workingHours.get(i), mTime, minutes, freeTimes);
                    if (p != null) {
                        int start2 = p.mStart;
                        int end2 = p.mEnd;
                        // Periods ending at or before the current position are skipped.
                        if (minutes > start2 && minutes >= end2) {
                            continue;
                        }
                        int last = Math.max(minutes, start2);
                        int add = Math.min(stillNeeded, end2 - last);
                        stillNeeded -= add;
                        if (stillNeeded <= 0) {
                            // Minutes from the current position to the end: the gap before this
                            // period plus the work taken from it.
                            last = Math.max(0, start2 - minutes);
                            result = last + add;
                        }
                    }
                }
                if (stillNeeded > 0) {
                    toMonday(mTime, false);
                }
            }
        } else {
            result = 0;
        }

        return result * 60 + (int) (mTime.getTimeInMillis() / 1000L);
    }

    /**
     * Splits start to end, in epoch milliseconds, into blocks of about a day, each starting at a
     * working moment. A block reaches to the first working moment at least 24 hours later, or to
     * where its work ends when end cuts it short, and records that work in seconds. The next block
     * begins at the first working moment after the current block's work.
     */
    public ArrayList<Timephase> getTimephasedData(long start, long end) {
        ArrayList<Timephase> workingBlocks = new ArrayList<>();
        int endSecs = (int) (end / 1000);
        int startSeconds = correctStart((int) (start / 1000));
        int lastSeconds = 0;
        while(startSeconds < endSecs) {
            // Stops when a step makes no progress, which would otherwise repeat the same block
            // forever.
            if(startSeconds == lastSeconds) {
                break;
            }
            lastSeconds = startSeconds;
            int endDaySeconds = correctStart(startSeconds + 60 * 60 * 24);
            int minDaySec = Math.min(endDaySeconds, endSecs);
            int workSecs = calcDuration(startSeconds, minDaySec) * 60;
            int taskEnd = correctEnd(startSeconds, workSecs);
            if(minDaySec != endDaySeconds) {
                endDaySeconds = taskEnd;
            }
            workingBlocks.add(new Timephase(startSeconds, endDaySeconds, workSecs));
            startSeconds = correctStart(taskEnd);
        }
        return workingBlocks;
    }

    /**
     * One block of getTimephasedData: start and end in epoch seconds, work in seconds.
     */
    public static final class Timephase {
        public final int start;
        public final int end;
        public final int work;
        Timephase(int start, int end, int work) {
            this.start = start;
            this.end = end;
            this.work = work;
        }

        @Override
        public String toString() {
            // Dates are printed in the default time zone.
            return "S " + new Date(start * 1000L) + "  E "+new Date(end * 1000L) + "  W " + work;
        }
    }
}
