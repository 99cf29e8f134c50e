/*
 * Takes a snapshot of a schedule's visible tasks, copying each task's name, id, calculated times,
 * priority, progress, flags and pauses into lists and sparse arrays indexed by visible position.
 * Readers then query by position without going back to the Schedule. Boolean flags are stored only
 * when true, so any position without an entry reads as false. The creation time is kept so callers
 * can tell how old a snapshot is.
 */
package de.ixsatro.ttf.core;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the data of all visible tasks of a schedule
 */
public final class TaskData {

	private final int mSize, mStartTime, mEndTime, mDuration;

	private final ArrayList<String> mNames;
	private final ArrayList<Long> mIds;
	private final ArrayList<Integer> mStart, mEnd, mProgTime, mPrio,
			mProgress, mParentPos, mRootGroupNumber;
	private final SparseBooleanArray mIsManual, mIsParent, mIsCollapsed,
			mMilestone;
	private final SparseBooleanArray mNotifyStart, mNotifyEnd,
			mHasActiveManualStart;

	/**
	 * Created only when the first task with pauses is met and left null otherwise, which is why
	 * hasPauses checks for null before looking up a position.
	 */
	private HashMap<Integer, int[]> mPauseStart, mPauseEnd;

	private final long mTimestamp = System.currentTimeMillis();

	public TaskData(Schedule s) {
		mSize = s.getVisibleSize();
		mStartTime = s.getMinimumTime();
		mEndTime = s.getMaximumTime();
		mDuration = s.getDuration();

		mNames = new ArrayList<String>(mSize);
		mIds = new ArrayList<Long>(mSize);
		mStart = new ArrayList<Integer>(mSize);
		mEnd = new ArrayList<Integer>(mSize);
		mProgTime = new ArrayList<Integer>(mSize);
		mPrio = new ArrayList<Integer>(mSize);
		mProgress = new ArrayList<Integer>(mSize);
		mParentPos = new ArrayList<Integer>(mSize);
		mRootGroupNumber = new ArrayList<Integer>(mSize);

		mIsManual = new SparseBooleanArray(mSize);
		mIsParent = new SparseBooleanArray(mSize);
		mIsCollapsed = new SparseBooleanArray(mSize);
		mMilestone = new SparseBooleanArray(mSize);
		mNotifyStart = new SparseBooleanArray(mSize);
		mNotifyEnd = new SparseBooleanArray(mSize);
		mHasActiveManualStart = new SparseBooleanArray(mSize);

		// Starts at -1 so the first root task raises it to 0; each later root task raises it by
		// one and its following children share its number.
		int groupNumber = -1;
		for (int i = 0; i < mSize; i++) {
			Task t = s.getVisibleByPosition(i);
			mNames.add(t.getName());
			mIds.add(t.id);
			mStart.add(t.getCalculatedStartTime());
			mEnd.add(t.getCalculatedEndTime());
			mProgTime.add(t.getProgressTime());
			mPrio.add(t.getPriority());
			mProgress.add(t.getProgress());

			// Stores -1 when no parent task is found for the id.
			Task parent = s.get(t.getParentTaskId());
			mParentPos.add(parent == null ? -1 : s.getVisiblePos(parent));

			if (!t.hasParentTask())
				groupNumber++;
			// Covers a list whose first visible task has a parent: it gets group 0, and the next
			// root gets 1, e.g. [child, root, child, root] gives 0, 1, 1, 2.
			if (groupNumber == -1)
				groupNumber = 0;
			mRootGroupNumber.add(groupNumber);

			// Stored inverted: only non-automatic tasks get an entry, so isAutomatic returns true
			// for any position without one.
			if (!t.isAutomatic())
				mIsManual.append(i, true);
			if (t.isParentTask())
				mIsParent.append(i, true);
			if (t.isCollapsed())
				mIsCollapsed.append(i, true);

			if (t.isMilestone())
				mMilestone.append(i, true);

			if (t.isNotifyStart())
				mNotifyStart.append(i, true);
			if (t.isNotifyEnd())
				mNotifyEnd.append(i, true);
			if (t.hasActiveManualStart())
				mHasActiveManualStart.append(i, true);

			if (t.hasPauses()) {
				if (mPauseStart == null) {
					mPauseStart = new HashMap<Integer, int[]>();
					mPauseEnd = new HashMap<Integer, int[]>();
				}

				// Start and end arrays have the same length and are keyed by visible position, so
				// index j in both describes the same pause.
				int[] starts = new int[t.getPauses()];
				int[] ends = new int[t.getPauses()];
				for (int j = 0; j < t.getPauses(); j++) {
					starts[j] = t.getPauseStart(j);
					ends[j] = t.getPauseEnd(j);
				}

				mPauseStart.put(i, starts);
				mPauseEnd.put(i, ends);
			}
		}
	}

	/**
	 * @return An time stamp as of {@link System#currentTimeMillis()} where the
	 *         task data was created
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Visible size
	 */
	public int size() {
		return mSize;
	}

	public int getStartTime() {
		return mStartTime;
	}

	public int getEndTime() {
		return mEndTime;
	}

	public int getDuration() {
		return mDuration;
	}

	public String getName(int pos) {
		return mNames.get(pos);
	}

	public long getId(int pos) {
		return mIds.get(pos);
	}

	public int getPosForId(long id) {
		// Linear scan over the boxed ids; returns -1 when the id is not among the visible tasks.
		return mIds.indexOf(id);
	}

	public int getStart(int pos) {
		return mStart.get(pos);
	}

	public int getEnd(int pos) {
		return mEnd.get(pos);
	}

	public int getProgressTime(int pos) {
		return mProgTime.get(pos);
	}

	public int getPriority(int pos) {
		return mPrio.get(pos);
	}

	public int getProgress(int pos) {
		return mProgress.get(pos);
	}

	/**
	 * @return The visible position of the parent task at the given position or
	 *         <code>-1</code> if there is no parent task.
	 */
	public int getParentPos(int pos) {
		return mParentPos.get(pos);
	}

	/**
	 * @return an incremental number to count all root groups with incrementing
	 *         for each new root group
	 */
	public int getRootGroup(int pos) {
		return mRootGroupNumber.get(pos);
	}

	public boolean isAutomatic(int pos) {
		// SparseBooleanArray.get returns false for a missing key, which makes automatic the
		// default here.
		return !mIsManual.get(pos);
	}

	public boolean isParentTask(int pos) {
		return mIsParent.get(pos);
	}

	public boolean isCollapsed(int pos) {
		return mIsCollapsed.get(pos);
	}

	public boolean isMilestone(int pos) {
		return mMilestone.get(pos);
	}

	public boolean isNotifyStart(int pos) {
		return mNotifyStart.get(pos);
	}

	public boolean isNotifyEnd(int pos) {
		return mNotifyEnd.get(pos);
	}

	public boolean hasActiveManualStart(int pos) {
		return mHasActiveManualStart.get(pos);
	}

	public boolean hasPauses(int pos) {
		return mPauseStart != null && mPauseStart.containsKey(pos);
	}

	public int getPauses(int pos) {
		// Only valid where hasPauses(pos) is true; otherwise the null map or missing entry throws
		// a NullPointerException, as do the two pause getters below.
		return mPauseStart.get(pos).length;
	}

	public int getPauseStart(int pos, int index) {
		return mPauseStart.get(pos)[index];
	}

	public int getPauseEnd(int pos, int index) {
		return mPauseEnd.get(pos)[index];
	}

}
