/*
 * Mutable time range with an optional name and a fixed row id, where -1 marks a period its owning
 * list has not saved yet. Start and end can be set only inside the package, where update records
 * the change.
 */
package de.ixsatro.ttf.calendar;

import java.io.Serializable;

public final class Period implements Serializable {
    public final long mId;
    int mStart;
    int mEnd;
    private String mName;

    public Period() {
        mId = 0;
    }

    public Period(long id, int start, int end, String name) {
        mId = id;
        mStart =start;
        mEnd =end;
        mName =name;
    }

    void setStart(int start){
        mStart =start;
    }

    void setEnd(int end){
        mEnd =end;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    /**
     * Day index from dividing by 24*60; for example, a start of 1500 gives day 1 and 60 since
     * midnight.
     */
    public int getStartDay() {
        return mStart /(24*60);
    }

    public int getEndDay() {
        return mEnd /(24*60);
    }

    public int getStartSinceMidnight() {
        return mStart -((mStart/(24*60))*(24*60));
    }

    /**
     * Measured from the midnight of the start's day, so start 1500 with end 3000 returns 1560,
     * which is more than one day.
     */
    public int getEndSinceMidnight() {
        return mEnd -((mStart/(24*60))*(24*60));
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
