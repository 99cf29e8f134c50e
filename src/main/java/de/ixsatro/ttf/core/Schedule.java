/*
 * Holds a project schedule in memory and mirrors each change to a DataStorage. The schedule is
 * made of tasks in outline order with parent groups, typed connections with delays, pauses, and
 * resources with assignments, costs and availabilities. When no storage is given, a no-op storage
 * that only numbers ids is used instead. Mutators such as addTask, addConnection, removeTask and
 * setParentTaskId clear the cached calculation order; calc() then rebuilds that order, recomputes
 * task times in repeated passes, rolls group progress up, stores changed times and refreshes the
 * visible list. The visible list is a filtered, hierarchy-aware sorted view of mTaskList, read by
 * the position getters, calcPathInfos and the visible min/max times, so updateVisibleTasks has to
 * follow structural changes. Cost and work figures come separately from calcResCosts.
 */
package de.ixsatro.ttf.core;

import android.util.Pair;

import de.ixsatro.ttf.calendar.CalendarCache;
import de.ixsatro.ttf.calendar.PrjCalendar;
import de.ixsatro.ttf.util.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public final class Schedule
		extends NamedObject {

	/**
	 * Sort codes are persisted in the raw sort int as a magnitude whose sign gives the direction,
	 * so NO_SORT (0) carries no direction; setSort accepts only 0 through SORT_RESOURCE.
	 */
	public static final int NO_SORT = 0;
	public static final int SORT_NAME = 1;
	private static final int SORT_PRIORITY = 2;
	public static final int SORT_STARTTIME = 3;
	private static final int SORT_ENDTIME = 4;
	private static final int SORT_PROGRESS = 5;
	private static final int SORT_RESOURCE = 6;

	/**
	 * Sets of sort codes grouped per context; each is a subset of the codes above.
	 */
	public static final int SORT_FOR_PROJECT[] = {NO_SORT, SORT_NAME, SORT_PRIORITY, SORT_STARTTIME, SORT_ENDTIME,
			SORT_PROGRESS, SORT_RESOURCE};
	public static final int SORT_FOR_SCHEDULE[] = {NO_SORT, SORT_NAME, SORT_STARTTIME, SORT_ENDTIME};
	public static final int SORT_FOR_CONNECTIONS[] = {SORT_NAME, SORT_STARTTIME, SORT_ENDTIME};
	/**
	 * Task id to task, kept in step with mTaskList by addTaskFromData, replace and removeTask.
	 */
	private final HashMap<Long, Task> mTaskMap;
	/**
	 * Tasks in outline order: a group is followed directly by all of its descendants.
	 * getTaskIdsInGroup, getGroupList, getLastGroupPosition, calcParentProgress and calcWBS rely
	 * on that layout.
	 */
	private final ArrayList<Task> mTaskList;
	/**
	 * All connections; each one is also held in its tasks' outgoing and incoming lists.
	 */
	private final ArrayList<Connection> mConnectionList;
	/**
	 * Parallel lists of pause starts and ends. An end of 0 marks the latest pause as still
	 * running, which isPaused reads and updatePause replaces.
	 */
	private final ArrayList<Integer> mPauseStart;
	private final ArrayList<Integer> mPauseEnd;
	/**
	 * Three parallel lists, one entry per pause and connection pair where the pause began inside
	 * that connection's delay span; calc() hands them to Task.calc.
	 */
	private final ArrayList<Integer> mPauseDuringDelayStart;
	private final ArrayList<Integer> mPauseDuringDelayEnd;
	private final ArrayList<Long> mPauseDuringDelayConnctionId;
	private final ArrayList<Resource> mResourceList;
	private final HashMap<Long, Resource> mResourceMap;
	/**
	 * Task id to the ids of the resources assigned to it. Empty lists are removed, so a missing
	 * key means no assignment.
	 */
	private final HashMap<Long, ArrayList<Long>> mResAssignments;
	public final CalendarCache mCalendarCache;
	/**
	 * Per group, the earliest start and latest end of its manual direct children; rebuilt on every
	 * calc() and passed to Task.calc.
	 */
	private final HashMap<Long, Integer> mManualStartOfGroup;
	private final HashMap<Long, Integer> mManualEndOfGroup;
	/**
	 * Cached order in which calc() evaluates tasks. Any change to tasks, parents or connections
	 * clears it, so the next calc() rebuilds it.
	 */
	private final ArrayList<Task> mTaskCalculationOrder;
	/**
	 * External uid of an assignment mapped to its (task id, resource id) pair.
	 */
	private final HashMap<Long, Pair<Long, Long>> mResAsExtMap;
	/**
	 * Results of calcResCosts: cost and work per task (groups include their descendants) and per
	 * resource.
	 */
	private final HashMap<Task, Float> mTaskCost;
	private final HashMap<Resource, Float> mResCost;
	private final HashMap<Task, Float> mTaskWork;
	private final HashMap<Resource, Float> mResWork;
	private final DataStorage mDataStorage;
	private final Long mId;
	private final boolean mIsManual;
	/**
	 * When non-null, only tasks whose ids are listed pass updateVisibleTasks.
	 */
	private List<Long> mTaskIdFilter;
	/**
	 * Task id whose connections getSortedConnections returns; an id with no task yields all
	 * connections.
	 */
	private long mConnectionTaskIdFilter;
	private ArrayList<Task> mVisibleTasks;
	private PathInfos mPathInfos;
	private float mTotalCost;
	private float mTotalCostCost;
	private float mTotalMaterialCost;
	private float mTotalWork;
	private float mTotalWorkCost;
	/**
	 * Primary and secondary sort codes. They are stored as bytes to match the signed bytes packed
	 * into the raw sort value.
	 */
	private byte mSort1 = NO_SORT;
	private byte mSort2 = NO_SORT;
	private PrjCalendar mBaseCalendar;
	private OnModification mOnModification;

	private boolean mSortAscending1 = true;
	private boolean mSortAscending2 = true;
	/**
	 * Connection sort defaults: sort by predecessor first, code 1 (SORT_NAME) on both sides,
	 * ascending.
	 */
	private boolean mConnSortIsPredSortFirst = true;
	private int mConnSortPredecessor = 1;
	private int mConnSortSuccessor = 1;
	private boolean mConnSortPredIsAscending = true;
	private boolean mConnSortSuccIsAscending = true;
	private boolean mShowCompletedTasks = true;
	private int mMaxOutlineLevel;

	/**
	 * Cached time bounds across all tasks and across visible tasks; -1 means not computed yet, and
	 * the getters rescan.
	 */
	private int mMinimumTime = -1;
	private int mMaximumTime = -1;
	private int mMinimumTimeVisible = -1;
	private int mMaximumTimeVisible = -1;
	/**
	 * Highest task external uid seen. getNextExternalUID pre-increments it, and addTaskFromData
	 * raises it to loaded values so generated uids stay above them.
	 */
	private long mMaxExternalUID = 0;

	/**
	 * Set when calc() had to deactivate the connections of tasks it could not order; the next
	 * calc() reactivates them first.
	 */
	private boolean mHasDeactivatedConnections;
	/** Id of the task to mark connections for, or -1 if none is marked */
	public long mMarkedTaskId = -1;
	/** If true, mark outgoing connections from mMarkedTaskId; mark incoming connections otherwise. */
	public boolean mIsMarkedTaskOutgoing = false;

	/**
	 * Highest assignment external uid seen, kept apart from the task counter mMaxExternalUID.
	 */
	private long mExternalUIDMax;
	/**
	 * Reference time handed to each Task.calc and shifted by moveProjectInTime.
	 */
	private int mAbsoluteTime;
	private String mFilename;
	private long mLastModified;

	private int mGCalendarStatus;
	private boolean mIsMarkedComplete;
	/**
	 * Built lazily by getTaskData; calc() resets it to null.
	 */
	private TaskData mTaskData;

	private boolean isMarkedComplete() {
		return mIsMarkedComplete;
	}

	public void setIsMarkedComplete(final boolean isMarkedComplete) {
		mIsMarkedComplete = isMarkedComplete;
		// Sends -1 in the progress slot together with the flag; calc() later sends the computed
		// total progress.
		mDataStorage.changeTotalProgress(mId, -1, mIsMarkedComplete);
	}

	public int getGCalendarStatus() {
		return mGCalendarStatus;
	}

	public void setGCalendarStatus(final int gCalendarStatus) {
		this.mGCalendarStatus = gCalendarStatus;
	}

	/**
	 * Moves the reference time and every calculated start back by relZeroDiff, keeping the
	 * relative layout. Planned start and end are shifted only when alsoPlannedValues is false.
	 * Even then they move only when the result stays in range: a positive shift needs a start of
	 * at least relZeroDiff (diff 3600 leaves a start of 1800 alone), and a negative shift needs
	 * start - diff to stay below Integer.MAX_VALUE. A zero shift touches no planned values.
	 */
	public void moveProjectInTime(final int relZeroDiff, final boolean alsoPlannedValues) {
		setAbsoluteTimeNoCalc(getAbsoluteTime() - relZeroDiff);
		for (Task t : mTaskList) {
			t.setCalculatedStartTime(t.getCalculatedStartTime() - relZeroDiff);
			if (!alsoPlannedValues) {
				int start = t.getPlannedStartTime();
				if (relZeroDiff > 0 && start >= relZeroDiff
						|| relZeroDiff < 0 && Integer.MAX_VALUE + relZeroDiff > start) {
					t.setPlannedStartTime(start - relZeroDiff);
					t.setPlannedEndTime(t.getPlannedEndTime() - relZeroDiff);
				}
			}
		}
	}

	/**
	 * Halves the duration by integer division (7200 gives 3600 per part) and appends a second task
	 * with the same settings, starting at the first part's calculated end. The outgoing
	 * connections are removed before calc(), so the shortened part is recalculated without them.
	 * They are then recreated from the second part, and the two parts are joined end-to-start with
	 * no delay. An unknown id does nothing.
	 */
	public void splitTask(final long id) {
		Task splitTask = get(id);
		if (splitTask == null) {
			return;
		}
		int splitDuration = splitTask.getDuration() / 2;
		splitTask.setDuration(splitDuration);
		// Copied first so that the removal loop and the later re-adding both see the connections
		// as they were before removal.
		ArrayList<Connection> connections = new ArrayList<>(splitTask.getOutgoingConnection());
		// Delete connections for task that will be split (user must decide how connections will be handled)
		for (Connection c : connections) {
			removeConnection(c.id);
		}
		calc();

		Task t = addTask(splitTask.getName(), splitTask.getDescription(), splitDuration);
		t.setCalculatedStartTime(splitTask.getCalculatedEndTime());
		t.setAutomatic(splitTask.isAutomatic());
		t.setCalendar(splitTask.getCalendar());
		t.setMilestone(splitTask.isMilestone());
		t.setNotify(splitTask.getNotify(), splitTask.getUri());
		t.setPriority(splitTask.getPriority());
		t.setProgress(splitTask.getProgress());

		// end of the first part to start of the second part
		addConnection(splitTask, t, 2, 0);

		for (Connection c : connections) {
			addConnection(t, c.toTask, c.type, c.delay);
		}

		// moveNoCheck inserts before the task that sat at the target index, so original position +
		// 1 lands the new task right after the first part.
		moveNoCheck(getTaskPosition(t), getTaskPosition(splitTask) + 1);
		setModifiedNow();
	}

	/**
	 * True while the most recent schedule pause is open (end 0) or while any task reports its own
	 * pause.
	 */
	public boolean isPaused() {
		if (!mPauseEnd.isEmpty() && mPauseEnd.get(mPauseEnd.size() - 1) == 0) {
			return true;
		}

		final ArrayList<Task> list = mTaskList;
		int size = list.size();
		for (int i = 0; i < size; ++i) {
			if (list.get(i).isPaused()) {
				return true;
			}
		}
		return false;
	}

	public int getAbsoluteTime() {
		return mAbsoluteTime;
	}

	/**
	 * Unlike setAbsoluteTimeNoCalc, this recalculates the whole schedule right away.
	 */
	public void setAbsoluteTime(int absoluteTime) {
		this.mAbsoluteTime = absoluteTime;
		calc();
	}

	public void setAbsoluteTimeNoCalc(int absoluteTime) {
		this.mAbsoluteTime = absoluteTime;

	}

	/**
	 * Writes every stored field of one task, with its current list index as position, and clears
	 * the calculation order because the task's settings may have changed. The min/max caches are
	 * reset even for an unknown id.
	 */
	public void updateTask(final long taskId) {
		// Invalidate cached min and max
		mMinimumTime = -1;
		mMaximumTime = -1;

		final Task t = get(taskId);
		if (null != t) {
			mDataStorage.changeTask(mId, t.id, t.externalUID, t.getName(), t.getDescription(),
					mTaskList.indexOf(t), t.getDuration(), t.getNotify(), t.getUri(), t.getCalculatedStartTime(),
					t.getCalculatedEndTime(), t.getPlannedStartTime(), t.getPlannedEndTime(), t.getStarttimeType(),
					t.getProgressTime(), t.getProgress(), t.getPriority(), t.getParentTaskId(), t.isCollapsed(), t.getCalendarId(),
					t.isAutomatic(), t.isMilestone());

			mTaskCalculationOrder.clear();
		}
	}

	/**
	 * Persists all tasks in one storage transaction; endTransaction runs in finally, so a failure
	 * leaves the transaction without the success mark.
	 */
	public void updateDB() {
		try {
			mDataStorage.beginTransaction();
			for (int i = 0; i < mTaskList.size(); ++i) {
				updateTask(mTaskList.get(i).id);
			}
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
		}
	}

	/**
	 * Sends every task's current list index in one batch; call it after reordering mTaskList.
	 */
	public void updateDBTaskPos() {
		final HashMap<Long, Integer> positions = new HashMap<Long, Integer>();
		final int size = mTaskList.size();
		for (int i = 0; i < size; ++i) {
			positions.put(mTaskList.get(i).id, i);
		}
		mDataStorage.updateTaskPos(positions);
	}

	/**
	 * Updates the delay in memory and in storage and ignores unknown ids; task times follow only
	 * on the next calc().
	 */
	public synchronized void updateConnectionDelay(long id, int newval) {
		final Connection c = getConnection(id);
		if (null != c) {
			c.delay = newval;
			mDataStorage.changeConnection(id, newval);
		}
	}

	/**
	 * Starts act as unique keys, so a pause with an already known start is ignored. Connections
	 * whose delay span contains the start are recorded for calc(), which is not run here.
	 */
	public synchronized void addPause(final int absPauseStart, final int absPauseEnd) {
		if (!mPauseStart.contains(absPauseStart)) {
			mPauseStart.add(absPauseStart);
			mPauseEnd.add(absPauseEnd);
			addDelayPause(absPauseStart, absPauseEnd);
		}
	}

	/**
	 * Closes the open pause: the end of the last pause and every delay-pause end still at 0 become
	 * absPauseEnd. At least one pause must exist, or set(-1) throws.
	 */
	public void updatePause(final int absPauseEnd) {
		mPauseEnd.set(mPauseEnd.size() - 1, absPauseEnd);
		final int endMax = mPauseDuringDelayEnd.size();
		for (int e = 0; e < endMax; ++e) {
			if (mPauseDuringDelayEnd.get(e) == 0) {
				mPauseDuringDelayEnd.set(e, absPauseEnd);
			}
		}
	}

	/**
	 * Only connections with a nonzero delay are checked. The delay span depends on the type: 0
	 * runs from predecessor start to successor start, 1 from end to end, and 2 from predecessor
	 * end to successor start; other types leave both bounds at 0. When Utils.contains reports the
	 * pause start inside the span, the pause is recorded against that connection. Returns whether
	 * any connection matched.
	 */
	private boolean addDelayPause(final int absPauseStart, final int absPauseEnd) {
		boolean ret = false;
		final ArrayList<Connection> connections = mConnectionList;
		final int size2 = connections.size();
		for (int c = 0; c < size2; ++c) {
			final Connection connection = connections.get(c);
			if (connection.delay == 0) {
				continue;
			}
			int from = 0;
			int to = 0;
			// delay range depends on the connection type
			switch (connection.type) {
			case 0:
				from = connection.fromTask.getCalculatedStartTime();
				to = connection.toTask.getCalculatedStartTime();
				break;
			case 1:
				from = connection.fromTask.getCalculatedEndTime();
				to = connection.toTask.getCalculatedEndTime();
				break;
			case 2:
				from = connection.fromTask.getCalculatedEndTime();
				to = connection.toTask.getCalculatedStartTime();
				break;
			}
			if (Utils.contains(from, to, absPauseStart)) {
				mPauseDuringDelayStart.add(absPauseStart);
				mPauseDuringDelayEnd.add(absPauseEnd);
				mPauseDuringDelayConnctionId.add(connection.id);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Rebuilds the delay-pause records from the stored pauses. It recalculates after each pause
	 * that touched a delay, so the next pause is checked against updated times.
	 */
	public void initDelaysWithPauses() {
		final int pauseCount = mPauseStart.size();
		if (pauseCount <= 0 || mConnectionList.isEmpty()) {
			return;
		}
		for (int i = 0; i < pauseCount; ++i) {
			if (addDelayPause(mPauseStart.get(i), mPauseEnd.get(i))) {
				calc();
			}
		}
	}

	public boolean hasManualStartTask() {
		final ArrayList<Task> list = mTaskList;
		final int count = list.size();
		for (int i = 0; i < count; ++i) {
			final Task task = list.get(i);
			if (task.hasActiveManualStart() || task.hasStartedManualStart()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compiles notifications, then moves the static Task.sCurrentTime to 100 past the project end
	 * and recalculates, so unplanned manual starts fall at the end. The two lists are compared by
	 * index, which needs both compile() runs to give the same count and order. Entries whose time
	 * changed are dropped; the loop runs backwards so removals don't shift indices still to visit.
	 * The clock is then restored and calc() runs again.
	 */
	public ArrayList<Task.Notification> getManualStartNotifications() {
		// get notifications and set not planned manual starts so project ends at last.
		// now check if any of this manual starts is in time.
		// recalculate and compare notifications.
		// if notification same (number und time) it is not blocked

		final ArrayList<Task.Notification> blockedNotifications = compile();
		int currentTime = Task.sCurrentTime;
		Task.sCurrentTime = getMaximumTime() + 100;

		calc();
		final ArrayList<Task.Notification> notBlockedNotifications = compile();

		for (int i = notBlockedNotifications.size() - 1; i >= 0; --i) {
			final Task.Notification blockedNotification = blockedNotifications.get(i);
			final Task.Notification notification = notBlockedNotifications.get(i);
			if (blockedNotification.time != notification.time) {
				blockedNotifications.remove(i);
			}
		}
		Task.sCurrentTime = currentTime;
		calc();

		return blockedNotifications;
	}

	/**
	 * Same two-pass comparison as getManualStartNotifications. Here the tasks whose notification
	 * time stayed equal are kept, looked up through the map filled by the first compile.
	 */
	public ArrayList<Task> getNotBlockedByManualStart() {
		// get notifications and set not planned manual starts so project ends at last.
		// now check if any of this manual starts is in time.
		// recalculate and compare notifications.
		// if notification same (number und time) it is not blocked

		final HashMap<Task.Notification, Task> notificationToTask = new HashMap<Task.Notification, Task>();
		final ArrayList<Task.Notification> blockedNotifications = compile(notificationToTask);
		int currentTime = Task.sCurrentTime;
		Task.sCurrentTime = getMaximumTime() + 100;

		calc();
		final ArrayList<Task> notBlocked = new ArrayList<Task>();
		final ArrayList<Task.Notification> notBlockedNotifications = compile();
		for (int i = 0, e = notBlockedNotifications.size(); i < e; ++i) {
			Task.Notification blockedNotification = blockedNotifications.get(i);
			Task.Notification notification = notBlockedNotifications.get(i);
			if (blockedNotification.time == notification.time) {
				notBlocked.add(notificationToTask.get(blockedNotifications.get(i)));
			}
		}
		Task.sCurrentTime = currentTime;
		calc();

		return notBlocked;
	}

	/**
	 * Falls back to the nearest visible ancestor, such as the row of a collapsed group for a
	 * hidden child. If neither the task nor any ancestor is visible, the -1 of the last lookup is
	 * returned; a null task yields 0.
	 */
	public int getVisiblePos(final Task task) {
		int taskPos = mVisibleTasks.indexOf(task);
		if (taskPos == -1) {
			taskPos = 0;
			// fall back to the nearest visible parent
			for (Task tmp = task; null != tmp; tmp = get(tmp.getParentTaskId())) {
				taskPos = mVisibleTasks.indexOf(tmp);
				if (taskPos != -1) {
					return taskPos;
				}
			}
		}
		return taskPos;
	}

	/**
	 * updateVisibleTasks ORs this stored flag with its showCompleted argument, so either one lets
	 * completed tasks through.
	 */
	public void showCompletedTasks(final boolean show) {
		mShowCompletedTasks = show;
	}

	/**
	 * Without an id a new schedule row is created, with the absolute time converted by sToMs;
	 * otherwise the given id is used as loaded. A null storage is replaced by getDummyStorage. The
	 * raw sort values are decoded here; a raw connection sort of 0 keeps the field defaults.
	 */
	public Schedule(final DataStorage dataStorage, final Long idOrNull,
			final String name, final String description,
			final int absoluteTime, final boolean isManual, final String filename,
			final long lastModified, final int rawSort, final int rawConnectionSort) {
		mTaskMap = new HashMap<Long, Task>(10);
		mTaskList = new ArrayList<Task>(10);
		mVisibleTasks = new ArrayList<Task>();
		mConnectionList = new ArrayList<Connection>(20);
		mPauseStart = new ArrayList<Integer>();
		mPauseEnd = new ArrayList<Integer>();
		mPauseDuringDelayStart = new ArrayList<Integer>();
		mPauseDuringDelayEnd = new ArrayList<Integer>();
		mPauseDuringDelayConnctionId = new ArrayList<Long>();
		mResourceList = new ArrayList<Resource>();
		this.mResourceMap = new HashMap<Long, Resource>();
		this.mResAssignments = new HashMap<Long, ArrayList<Long>>();
		this.mCalendarCache = new CalendarCache();
		mBaseCalendar = PrjCalendar.sAlwaysWork;
		this.mManualStartOfGroup = new HashMap<Long, Integer>();
		this.mManualEndOfGroup = new HashMap<Long, Integer>();
		this.mTaskCalculationOrder = new ArrayList<Task>();
		this.mResAsExtMap = new HashMap<Long, Pair<Long, Long>>();
		this.mTaskCost = new HashMap<Task, Float>();
		this.mResCost = new HashMap<Resource, Float>();
		this.mTaskWork = new HashMap<Task, Float>();
		this.mResWork = new HashMap<Resource, Float>();

		mDataStorage = (null != dataStorage) ? dataStorage
				: getDummyStorage();

		mId = (null == idOrNull) ? mDataStorage.createSchedule(name, description,
				sToMs(absoluteTime), isManual, filename) : idOrNull.longValue();
		super.setName(name);
		super.setDescription(description);
		mIsManual = isManual;
		mAbsoluteTime = absoluteTime;
		mFilename = filename;
		mLastModified = lastModified;

		setRawSort(rawSort);

		// Decodes the value built by setConnectionSort: the low byte is the signed predecessor
		// code, the next byte the signed successor code, and any remainder means predecessor
		// first. E.g. for 64515 the low byte is 3 (ascending). (64515 - 3) / 256 = 252 becomes
		// byte -4, so the successor is 4, descending. 64515 - 3 + 1024 = 65536 is nonzero, so the
		// predecessor sorts first.
		if (rawConnectionSort != 0) {
			byte cSort1 = (byte) (rawConnectionSort & 0xff);
			mConnSortPredIsAscending = cSort1 >= 0;
			mConnSortPredecessor = (cSort1 < 0) ? (cSort1 * -1) : cSort1;
			byte cSort2 = (byte) ((rawConnectionSort - cSort1) / 256 & 0xff);
			mConnSortSuccIsAscending = cSort2 >= 0;
			mConnSortSuccessor = (cSort2 < 0) ? (cSort2 * -1) : cSort2;
			mConnSortIsPredSortFirst = 0 != rawConnectionSort - cSort1 - cSort2 * 256;
		}
	}

	public void setOnModification(OnModification onModification) {
		this.mOnModification = onModification;
	}

	/**
	 * A storage that keeps nothing. Methods returning ids hand out consecutive values from one
	 * counter starting at 0, cost entries get -1, availabilities get 0, and every void method does
	 * nothing, so a Schedule can work purely in memory.
	 */
	private DataStorage getDummyStorage() {
		return new DataStorage() {
			private long id;

			public long createSchedule(String name, String description, long absoluteTimeMs,
					boolean isManual, String filename) {
				return id++;
			}

			public long addTask(long scheduleId, String name, String description, int duration, int calendarId) {
				return id++;
			}

			public long addConnection(long scheduleId, long fromTaskId, long toTaskId, int type, int delay) {
				return id++;
			}

			public long addTask(long scheduleId, long extUid, String name, String description, int position,
					int duration, int notify, String uri, int plannedStarttime, int starttimeType, int progress,
					long parentId, long calendarId, boolean isMilestone, boolean isAutomatic) {
				return id++;
			}

			public long addResource(long scheduleId, long externalUid, String name, int type, String code, String group,
					String email, String notes, long baseCalendarUID) {
				return id++;
			}

			public long addOrUpdateResCost(long extUid, long resId, final long fromDate, final long toDate, float stdRate, int stdRateFormat, float ot1Rate, int ot1RateFormat, int costPerUse) {
				return -1;
			}

			public long addOrUpdateResourceAvailability(long availabilityUid, long extUid, long from, long to, int units) {
				return 0;
			}

			public void addResAssignment(long taskId, long resId, long extUid) {
			}

			public void beginTransaction() {
			}

			public void changeConnection(long connId, int delay) {
			}

			public void changeGroupShrunken(long groupId, boolean shrunken) {
			}

			public void changeParentTask(long taskId, long parentTaskId) {
			}

			public void changeSchedule(long scheduleId, String name, String description, int durationInSeconds,
					int numTasks, int totalConnections, String path, long isoDate) {
			}

			public void changeTask(long scheduleId, long taskId, long extId, String name, String description, int pos,
					int durationInSeconds, int notify, String uri, int startTimeInSeconds, int endTimeInSeconds,
					int plannedStartTimeInSeconds, int plannedEndTimeInSeconds, int startTimeDB, int progressTimeInSeconds, int progress,
					int priority, long parentId, boolean shrunken, long calendarId, boolean isAutomatic, boolean isMilestone) {
			}

			public void changeTaskInCalc(long taskId, int startTimeInSeconds, int endTimeInSeconds,
					int progressTimeInSeconds, int progress) {
			}

			public void changeTaskPosition(long taskId, int position) {
			}

			public void changeTotalProgress(long projectId, int progress, boolean markedComplete) {
			}

			public void deleteResource(long resourceKey) {
			}

			public void deleteResourceAvailability(long availabilityId) {
			}

			public void deleteResourceCost(long resCostId) {
			}

			public void endTransaction() {
			}

			public void removeAllConnections(long scheduleId) {
			}

			public void removeConnection(long scheduleId, long connId) {
			}

			public void removeResAssignment(long taskId, long resId) {
			}

			public void removeTask(long scheduleId, long taskId) {
			}

			public void removeTaskManualStart(long scheduleId, long taskId) {
			}

			public void setTaskHasManualStart(long scheduleId, long taskId, int manualStartTime) {
			}

			public void setTransactionSuccessful() {
			}

			public void updateBaseCalendar(long scheduleId, long calendarId) {
			}

			public void updateLastChanged(long scheduleId, long lastModified) {
			}

			public void updateRawConnectionSort(long scheduleId, int rawSort) {
			}

			public void updateRawTaskSort(long scheduleId, int rawSort) {
			}

			public void updateTaskPos(HashMap<Long, Integer> newTaskPositions) {
			}
		};
	}

	/**
	 * Creates a new stored schedule (null id) with an empty filename, no modification time and
	 * default sorts.
	 */
	public Schedule(DataStorage dataStorage, String name, String description,
			int absoluteTime, boolean isManual) {
		this(dataStorage, null, name, description, absoluteTime, isManual, "", 0, 0, 0);
	}

	public Schedule(Schedule other) {
		this(other, other.mDataStorage);
	}

	/**
	 * Copies another schedule into storage under a new id, including its base calendar, manual
	 * starts and task calendars, and calculates the copy.
	 */
	public Schedule(Schedule other, final DataStorage dataStorage) {
		this(dataStorage, other.getName(), other.getDescription(),
				other.getAbsoluteTime(), other.isManual());
		setBaseCalendar(other.getBaseCalendar());
		copySchedule(other, true, true, null);
	}

	/** Copies schedule scaling the task duration by {@code factor}. */
	public Schedule(Schedule other, final DataStorage dataStorage, float factor) {
		this(dataStorage, other.getName(), other.getDescription(),
				other.getAbsoluteTime(), other.isManual());
		setBaseCalendar(other.getBaseCalendar());
		copySchedule(other, true, true, factor);
	}

	/**
	 * Copies tasks in list order, so a parent must already be copied when its child is reached; a
	 * child whose parent comes later stays top-level. copiedTasks maps old ids to copies, and each
	 * connection is then re-linked by id with addConnectionLocal. Active manual starts are copied
	 * with time 0. Calendars become the always-working calendar when copyCalendars is false. The
	 * copy ends with calc() and a rebuild of the visible list.
	 */
	private void copySchedule(final Schedule other, final boolean copyManualStarts, final boolean copyCalendars, final Float factor) {
		ArrayList<Task> originalTasks = other.mTaskList;
		final int taskCount = originalTasks.size();
		Map<Long, Task> copiedTasks = new HashMap<Long, Task>(taskCount);
		for (int i = 0; i < taskCount; ++i) {
			Task otherTask = originalTasks.get(i);
			int start = otherTask.getCalculatedStartTime();
			int duration = otherTask.getDuration();
			if (factor != null) {
				// Math.round of the scaled value, e.g. 3600 × 1.5 gives 5400 and 1000 × 0.3333
				// gives 333.
				duration = Math.round(duration * factor);
			}
			long parentTaskId = otherTask.getParentTaskId();
			boolean shrunken = otherTask.isCollapsed();
			Task copiedTask = addTask(otherTask.externalUID, otherTask.getName(), otherTask.getDescription(),
					duration, otherTask.getNotify(), otherTask.getUri(), start, otherTask.getPlannedStartTime(),
					otherTask.getStarttimeType(), otherTask.getProgressTime(), otherTask.getProgress(),
					otherTask.isAutomatic(), otherTask.isMilestone(),
					copyCalendars ? otherTask.getCalendar() : PrjCalendar.sAlwaysWork);
			if (-1 != parentTaskId) {
				Task parentGroup = copiedTasks.get(parentTaskId);
				if (null != parentGroup) {
					copiedTask.setParentTask(parentGroup);
					parentGroup.addChildTask(copiedTask);
					mDataStorage.changeParentTask(copiedTask.id, parentGroup.id);
				}
			}
			copiedTask.setCollapsed(shrunken);
			copiedTasks.put(otherTask.id, copiedTask);

			if (copyManualStarts && otherTask.hasActiveManualStart()) {
				setTaskHasManualStart(copiedTask.id, 0);
			}
		}

		final ArrayList<Connection> connections = other.mConnectionList;
		final int size = connections.size();
		for (int i = 0; i < size; ++i) {
			Connection c = connections.get(i);
			Task fromTask = copiedTasks.get(c.fromTask.id);
			Task toTask = copiedTasks.get(c.toTask.id);
			addConnectionLocal(fromTask, toTask, c.type, c.delay);
		}

		calc();
		updateVisibleTasks();
	}

	/**
	 * Used by convert: a new stored schedule with another reference time and mode, without manual
	 * starts or task calendars; a connection sort of 0 keeps the defaults.
	 */
	private Schedule(Schedule other, final int absoluteTime, final boolean isManual, final boolean copyManualStarts) {
		this(other.mDataStorage, null, other.getName(), other.getDescription(), absoluteTime, isManual, other.getFilename(), other.getLastModified(), other.getRawSort(), 0);
		copySchedule(other, copyManualStarts, false, null);
	}

	/**
	 * Infers connections from per-position start and end arrays. A task starting at the schedule's
	 * earliest time gets no predecessor. Otherwise, the nearest earlier end that equals or
	 * precedes the start suggests finish-to-start (type 2). If that end differs from the start but
	 * an earlier task starts at exactly the same time, start-to-start (type 0) is used instead.
	 * The delay is the gap to the chosen anchor, and the link is added only when
	 * TaskConnectivity.isToStart allows it.
	 */
	public static void guessConnections(final Schedule schedule, final int[] startTimes, final int[] endTimes) {
		final int taskCount = schedule.mTaskList.size();
		final int minTime = schedule.getMinimumTime();
		for (int i = 0; i < taskCount; ++i) {
			int startI = startTimes[i];
			if (startI == minTime) {
				continue;
			}

			int aPredecessorIndex = findPrevTime(startI, endTimes, i);
			int sPredecessorIndex = findPrevTime(startI, startTimes, i);
			int connectionType;
			int predecessorIndex;
			if (-1 != aPredecessorIndex) {
				int end = endTimes[aPredecessorIndex];
				// E.g. a start of 100 with an earlier end of 80 and an earlier start of 100 gives
				// type 0 with delay 0; an earlier end of 100 gives type 2 with delay 0.
				if (startI != end && startI == startTimes[sPredecessorIndex]) {
					connectionType = 0;
					predecessorIndex = sPredecessorIndex;
				} else {
					connectionType = 2;
					predecessorIndex = aPredecessorIndex;
				}
			} else {
				connectionType = 0;
				predecessorIndex = sPredecessorIndex;
			}
			if (-1 != predecessorIndex) {
				TaskConnectivity predConnectivity = new TaskConnectivity(schedule.getByPosition(predecessorIndex));
				if (predConnectivity.isToStart(schedule.getByPosition(i))) {
					int start = connectionType == 0 ? startTimes[predecessorIndex] : endTimes[predecessorIndex];
					int delay = startI - start;
					schedule.addConnection(schedule.getByPosition(predecessorIndex), schedule.getByPosition(i), connectionType, delay);
				}
			}
		}
	}

	/**
	 * Scans the positions before currentIndex backwards. An exact match returns at once, giving
	 * the closest earlier position. Otherwise the scan keeps the largest value not above time, and
	 * on ties the later position, since it is found first. E.g. time 50 over [10, 40, 40, 60] from
	 * index 4 returns 2. Returns -1 when nothing is at or below time.
	 */
	private static int findPrevTime(final int time, final int[] times, final int currentIndex) {
		int index = -1;
		long diff = Long.MIN_VALUE;
		for (int i = currentIndex - 1; i >= 0; --i) {
			int end = times[i];
			if (end == time) {
				return i;
			} else if (end <= time && end > diff) {
				diff = end;
				index = i;
			}
		}
		return index;
	}

	public Long getId() {
		return mId;
	}

	/**
	 * Pre-incremented, so each call returns a value above every uid seen so far.
	 */
	public long getNextExternalUID() {
		return ++mMaxExternalUID;
	}

	public void setFilename(final String filename) {
		this.mFilename = filename;
	}

	public String getFilename() {
		return mFilename;
	}

	/**
	 * Stamps the current time into memory and storage, then notifies the listener, and returns the
	 * stamp.
	 */
	public long setModifiedNow() {
		long now = System.currentTimeMillis();
		setModified(now);
		if (mOnModification != null) {
			mOnModification.onModification();
		}
		return now;
	}

	public void setModified(long currentTimeMillis) {
		mLastModified = currentTimeMillis;
		mDataStorage.updateLastChanged(mId, mLastModified);
	}

	public long getLastModified() {
		return mLastModified;
	}

	public boolean isManual() {
		return mIsManual;
	}

	/**
	 * Rethrows with the requested index and the list size in the message.
	 */
	public Task getByPosition(int pos) {
		try {
			return mTaskList.get(pos);
		} catch (IndexOutOfBoundsException x) {
			throw new IndexOutOfBoundsException("index " + pos + "  size " + mTaskList.size());  
		}
	}
	
	/**
	 * Positions here index the filtered, sorted visible list, not mTaskList.
	 */
	public Task getVisibleByPosition(int pos) {
		return mVisibleTasks.get(pos);
	}

	public Task get(long taskId) {
		return mTaskMap.get(taskId);
	}
	
	public Task get(Long taskId) {
		return mTaskMap.get(taskId);
	}
	
	public long getVisibleTaskId(int pos) {
		return mVisibleTasks.get(pos).id;
	}

	public int getTaskPosition(Task t) {
		return mTaskList.indexOf(t);
	}

	/**
	 * Tasks with progress below 100, in list order.
	 */
	public ArrayList<Task> getIncompleteTasks() {
		final int size = size();
		final ArrayList<Task> tasks = new ArrayList<Task>(size);
		for (int i = 0; i < size; ++i) {
			final Task t = mTaskList.get(i);
			if (t.getProgress() < 100) {
				tasks.add(t);
			}
		}
		return tasks;
	}

	/**
	 * Works on visible positions but only between tasks with the same parent; out-of-range or
	 * cross-group requests are ignored. Moving up lands t1 before t2. Moving down lands it after
	 * t2, except when t2 is a group: there the -1 offset puts it before the group row, so it
	 * doesn't fall among the group's children. The positions from the lower to the higher index
	 * are then stored one by one.
	 */
	public synchronized void move(final int pos1, final int pos2) {
		final int count = getVisibleSize();
		if (pos1 < 0 || pos1 >= count || pos2 < 0 || pos2 >= count) {
			return;
		}

		final List<Task> list = mTaskList;
		final Task t1 = getVisibleByPosition(pos1);
		final Task t2 = getVisibleByPosition(pos2);
		
		// only change order within group.
		if (t1.getParentTaskId() != t2.getParentTaskId()) {			
			return;
		}

		final int from = list.indexOf(t1);
		final int to = list.indexOf(t2);
		final int offset = (t2.isParentTask() && from < to) ? -1 : 0;
		
		list.add(to + offset, list.remove(from));

		int startPos = Math.min(from, to);
		int endPos = Math.max(from, to);
		for (int i = startPos; i <= endPos; ++i) {
			final Task task = list.get(i);
			mDataStorage.changeTaskPosition(task.id, i);
		}
	}

	/**
	 * Removes the task at pos1 and inserts it before the task that was at pos2; the -1 offset
	 * makes up for the shift caused by removing an earlier element. E.g. with pos1 2 and pos2 5,
	 * the old index-5 task sits at 4 after the removal, and inserting at 4 puts the moved task
	 * right before it. Nothing is persisted; callers store the positions.
	 */
	public void moveNoCheck(final int pos1, final int pos2) {
		final List<Task> list = mTaskList;
		final int offset = pos2 > pos1 ? -1 : 0;
		list.add(pos2 + offset, list.remove(pos1));
	}

	/**
	 * Starts with the group id and takes the following tasks while their parent is already
	 * collected. Because descendants follow contiguously, this takes in all nested levels. E.g. G,
	 * g1, h (child of g1), K (top-level) gives G, g1, h for G. For a plain task the list normally
	 * holds just its own id.
	 */
	public ArrayList<Long> getTaskIdsInGroup(final long groupTaskId) {
		final ArrayList<Long> taskIdsInGroup = new ArrayList<Long>();
		final int size = size();
			// add group task itself
			taskIdsInGroup.add(groupTaskId);
			final int groupTaskPosition = getTaskPosition(get(groupTaskId));
			int index = groupTaskPosition;
			
			while (++index < size) {
				final Task task = getByPosition(index);
				final long parentTaskId = task.getParentTaskId();
				if (taskIdsInGroup.contains(parentTaskId)) {
					taskIdsInGroup.add(task.id);
				} else {
					break;
				}
			}
		return taskIdsInGroup;
	}

	/**
	 * Parent ids from the direct parent up to the top, ending with -1, since top-level tasks have
	 * parent -1 and no task has that id. E.g. for c in b in a the path is [b, a, -1].
	 */
	private ArrayList<Long> getParentPath(Task task) {
		ArrayList<Long> parentPath = new ArrayList<Long>();
		while (null != task) {
			final long parentId = task.getParentTaskId();
			parentPath.add(parentId);
			task = mTaskMap.get(parentId);
		}
		return parentPath;
	}

	/**
	 * Returns the task at firstGroupTaskPos plus the following tasks, up to the first whose parent
	 * is in parentPath (a sibling or an outer-level task). With the task's own parent path, that
	 * is the task with all its descendants. An out-of-range position gives an empty list.
	 */
	private ArrayList<Task> getGroupList(int firstGroupTaskPos, List<Long> parentPath) {
		final ArrayList<Task> groupTasks = new ArrayList<Task>();
		final int size = mTaskList.size();
		if (firstGroupTaskPos >= 0 && firstGroupTaskPos < size) {
			groupTasks.add(mTaskList.get(firstGroupTaskPos));
			int index = firstGroupTaskPos;
			while (++index < size && !parentPath.contains(mTaskList.get(index).getParentTaskId())) {
				groupTasks.add(mTaskList.get(index));						
			}
		}
		return groupTasks;
	}

	/**
	 * Walks from the list end, so every child is counted before its group, which precedes it, is
	 * reached. Each child adds its duration as weight, and progress × duration, to its parent's
	 * sums. A group takes round(sum × 100 / weight), or 0 without weight, and passes that on to
	 * its own parent. E.g. children of 3600 at 100% and 7200 at 50% give 7200 / 10800, rounded to
	 * 67. Returns whether any group's progress changed.
	 */
	private boolean calcParentProgress() {
		boolean isChanged = false;
		final int size = size();
		final HashMap<Long, Integer> parentIds = new HashMap<Long, Integer>();
		final HashMap<Long, Float> parentProgresses = new HashMap<Long, Float>();
		for (int i = size - 1; i >= 0; --i) {
			final Task task = getByPosition(i);
			if (task.isParentTask()) {
				final int oldProgress = task.getProgress();
				Integer totalWeight = parentIds.get(task.id);
				if (totalWeight == null) {
					totalWeight = 0;
				}

				Float progress = parentProgresses.get(task.id);
				if (progress == null) {
					progress = 0f;
				}
				final int newProgress = (totalWeight > 0 && progress > 0) ? Math.round(progress * 100f / totalWeight) : 0;
				task.setProgress(newProgress);
				isChanged |= (oldProgress != newProgress);
			}
			final long parentTaskId = task.getParentTaskId();
			if (parentTaskId != -1) {
				final int taskProgress = task.getProgress();
				final int weight = task.getDuration();
				Integer weightSum = parentIds.get(parentTaskId);
				if (weightSum == null) {
					weightSum = 0;
				}
				Float weightedProgressValue = parentProgresses.get(parentTaskId);
				if (weightedProgressValue == null) {
					weightedProgressValue = 0f;
				}
				final int sum = weightSum + weight;
				parentIds.put(parentTaskId, sum);
				parentProgresses.put(parentTaskId, weightedProgressValue + taskProgress / 100f * weight);
			}
		}
		return isChanged;
	}

	/**
	 * Moves the task and all its descendants (groupList) past one neighbouring sibling block; with
	 * doMove false it only reports whether the position would change. Up targets the nearest
	 * earlier task with the same parent. Down skips the next sibling with its descendants and
	 * targets the following task at sibling or outer level within the parent's range. E.g. moving
	 * A down in A, B, b (in B), C: succPos stops at 4, the target is 4 - 1 - 1 = 2, giving B, b,
	 * A, C. A block already last in its parent's range stays put.
	 */
	private boolean moveUpOrDown(final long taskId, final boolean isUp, final boolean doMove) {
		final Task task = mTaskMap.get(taskId);
		if (null == task) {
			return false;
		}

		final int taskPos = getTaskPosition(task);
		int targetPos = taskPos;
		if (targetPos < 0 || targetPos >= size()) {
			return false;
		}
		ArrayList<Long> parentPath = getParentPath(task);
		ArrayList<Task> groupList = getGroupList(targetPos, parentPath);

		if (isUp) {
			long parentTaskId = task.getParentTaskId();
			int i = targetPos - 1;
			boolean predFound = false;					
			// Stops on the first earlier task with the same parent. Because i is decremented once
			// more after the hit, i + 1 is that sibling's index. E.g. moving C up in A, B, b, C
			// targets 1, giving A, C, B, b.
			while (i >= 0 && !predFound) {
				if (parentTaskId == mTaskList.get(i).getParentTaskId()) {
					predFound = true;
				} else {
					predFound = false;
				}
				--i;				
			}
			if (predFound) {
				targetPos = i + 1;
			}
		} else { // down
			Task parentGroupTask = mTaskMap.get(task.getParentTaskId());
			List<Task> parentGroupList;
			if (null == parentGroupTask) {
				parentGroupList = mTaskList;
			} else {
				int parentGroupPos = getTaskPosition(parentGroupTask);
				parentGroupList = getGroupList(parentGroupPos, parentPath.subList(1, parentPath.size()));
			}
			// End of the parent's range in mTaskList: the whole list at top level, otherwise the
			// group's position plus the size of its block.
			int lastGroupIndex = (parentGroupTask == null) ? 0 : getTaskPosition(parentGroupTask);
			lastGroupIndex += parentGroupList.size();
			int succPos =  targetPos + groupList.size() + 1;
			boolean isSuccInGroup = false;
			while (succPos < lastGroupIndex && !isSuccInGroup) {
				isSuccInGroup = parentPath.contains(mTaskList.get(succPos).getParentTaskId());
				++succPos;
			}
			if (succPos <= lastGroupIndex) {
				targetPos = succPos - groupList.size() - 1;
				if (!isSuccInGroup) {
					++targetPos;
				}
			}
		}
		// After a real move, the visible list, the task data and all stored positions are
		// refreshed.
		final boolean moved = taskPos != targetPos;
		if (doMove && moved) {
			mTaskList.removeAll(groupList);
			mTaskList.addAll(targetPos, groupList);
			updateVisibleTasks();
			calcTaskData();
			updateDBTaskPos();
		}
		return moved;
	}

	public void moveUp(final long taskId) {
		moveUpOrDown(taskId, true, true);
	}

	public void moveDown(final long taskId) {
		moveUpOrDown(taskId, false, true);
	}

	public boolean canMoveUp(final long taskId) {
		return moveUpOrDown(taskId, true, false);
	}

	public boolean canMoveDown(final long taskId) {
		return moveUpOrDown(taskId, false, false);
	}

	/**
	 * Assigns outline numbers such as 2.1.3 from one counter array per parent id, seeded with [0]
	 * for the top level (-1). A group opens a counter one level deeper, copied from its own
	 * number. A task whose parent has no counter yet is re-parented to the previous task's parent,
	 * and numbering stops if that also fails or the task is first. E.g. A, B (group), b1 gives 1,
	 * 2 and 2.1, with a maximum level of 2.
	 */
	public void calcWBS() {
		mMaxOutlineLevel = 1;
		final StringBuilder sb = new StringBuilder();
		final HashMap<Long, int[]> counters = new HashMap<Long, int[]>();
		counters.put(-1L, new int[1]);
		for (int i = 0; i < mTaskList.size(); ++i) {
			final Task task = mTaskList.get(i);
			int[] count = counters.get(task.getParentTaskId());
			if (count == null) {
				if (i == 0) {
					return;
				}
				final Task predTaskInList = mTaskList.get(i - 1);
				final long parentTaskId = predTaskInList.getParentTaskId();
				// setParentTaskId also persists the change and rebuilds the visible list.
				setParentTaskId(task.id, parentTaskId);
				count = counters.get(parentTaskId);
			}
			if (count == null) {
				return;
			}
			count[count.length - 1]++;
			task.setOutlineLevel(count.length);
			mMaxOutlineLevel = Math.max(mMaxOutlineLevel, count.length);
			task.setOutlineNumber(createWBSString(count, sb));

			if (task.isParentTask()) {
				final int l = count.length;
				final int[] newCount = new int[l + 1];
				counters.put(task.id, newCount);
				System.arraycopy(count, 0, newCount, 0, l);
				newCount[l] = 0;
			}
		}
	}

	public int getMaxOutlineLevel() {
		return mMaxOutlineLevel;
	}
	
	/**
	 * Joins the numbers with dots and cuts the trailing one; arrays here always have at least the
	 * top-level entry.
	 */
	private String createWBSString(int[] number, StringBuilder sb) {
		sb.setLength(0);
		for (int i : number) {
			sb.append(i).append('.');
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public int size() {
		return mTaskList.size();
	}

	public int getVisibleSize() {
		return mVisibleTasks.size();
	}

	/**
	 * Builds mVisibleTasks from mTaskList in order, sorts it if a primary sort is set, and resets
	 * the visible min/max caches. A task passes only if all hold: its parent isn't hidden; it is
	 * incomplete or completed tasks are shown; it is a group or top-level when onlyGroups is set;
	 * it is in the id filter; and it meets the time window. A bound of -1 is off: minEnd alone
	 * needs end > minEnd, maxStart alone needs start < maxStart, and both need an overlap.
	 */
	public void updateVisibleTasks(final boolean collapseGroups, final boolean showCompleted,
			final boolean onlyGroups, final int minEnd, final int maxStart) {
		final ArrayList<Task> sorted = new ArrayList<Task>();
		final ArrayList<Long> hiddenParentTasks = new ArrayList<Long>();
		for (int i = 0; i < mTaskList.size(); ++i) {
			final Task task = mTaskList.get(i);
			final long parentTaskId = task.getParentTaskId();
			if ((parentTaskId == -1
					|| !hiddenParentTasks.contains(parentTaskId))
					&& (showCompleted || mShowCompletedTasks || task.getProgress() < 100)
					&& (!onlyGroups || task.isParentTask() || parentTaskId == -1)
					&& (mTaskIdFilter == null || mTaskIdFilter.contains(task.id))
					// End of the Task has to be after the min end time of filter
					&& (minEnd == -1 && maxStart == -1 || ((minEnd != -1 && maxStart == -1) ? task.getCalculatedEndTime() > minEnd
							// Start of the Task has to be < Max Start of filter
							: (maxStart != -1 && minEnd == -1) ? task.getCalculatedStartTime() < maxStart 
									: task.getCalculatedEndTime() > minEnd && task.getCalculatedStartTime() < maxStart))) {
				sorted.add(task);
			}
			// A collapsed group, or a group inside a hidden one, hides its children; the group row
			// itself still shows. Parents precede their children, so the hidden set is complete by
			// the time a child is checked.
			if (collapseGroups && task.isParentTask()
					&& (task.isCollapsed() || hiddenParentTasks.contains(parentTaskId))) {
				hiddenParentTasks.add(task.id);
			}
		}
		if (mSort1 != NO_SORT) {
			sort(sorted);
		}
		mVisibleTasks = sorted;
		mMinimumTimeVisible = -1;
		mMaximumTimeVisible = -1;
	}

	/**
	 * Default view: collapsed groups hide their children, no completed override, all levels, no
	 * time window.
	 */
	public void updateVisibleTasks() {
		updateVisibleTasks(true, false, false, -1, -1);
	}

	/**
	 * Also resets the connection sort to predecessor first, code 1 on both sides, ascending.
	 */
	public void clearSort() {
		setSort(NO_SORT, NO_SORT, true, true);
		setConnectionSort(true, 1, true, 1, true);
	}

			
	/**
	 * An out-of-range primary resets both keys and directions; an out-of-range secondary resets
	 * only itself. Returns false without side effects when nothing changed. Otherwise it stores
	 * the raw value and rebuilds the visible list and the task data.
	 */
	public boolean setSort(final int sort1, final int sort2, final boolean ascending1, final boolean ascending2) {
		byte oldSort1 = mSort1;
		byte oldSort2 = mSort2;
		boolean oldSortAscending1 = mSortAscending1;
		boolean oldSortAscending2 = mSortAscending2;

		mSort1 = (byte) sort1;
		mSort2 = (byte) sort2;
		
		mSortAscending1 = ascending1;
		mSortAscending2 = ascending2;
		
		if (mSort1 < 0 || mSort1 > SORT_RESOURCE) {
			mSort2 = NO_SORT;
			mSort1 = NO_SORT;
			mSortAscending2 = true;
			mSortAscending1 = true;
		}
		if (mSort2 < 0 || mSort2 > SORT_RESOURCE) {
			mSort2 = NO_SORT;
			mSortAscending2 = true;
		}

		if (mSort1 == oldSort1 && mSort2 == oldSort2 && oldSortAscending1 == mSortAscending1
				&& oldSortAscending2 == mSortAscending2) {
			return false;
		}
		mDataStorage.updateRawTaskSort(mId, getRawSort());
		updateVisibleTasks();
		calcTaskData();
		return true;		
	}

	/**
	 * Inverse of getRawSort: the low byte is the signed primary code, and (raw - low byte) / 256
	 * gives the signed secondary code. E.g. for -253 the low byte is 3 (primary 3, ascending), and
	 * (-253 - 3) / 256 = -1 gives secondary 1, descending.
	 */
	public void setRawSort(final int rawSort) {
		byte rawSort1 = (byte) (rawSort & 0xff);
		mSortAscending1 = rawSort1 >= 0;
		byte rawSort2 = (byte) ((rawSort - rawSort1) / 256 & 0xff);
		mSort1 = (rawSort1 < 0) ? (rawSort1 *= -1) : rawSort1;
		mSortAscending2 = rawSort2 < 0 ? false : true;
		mSort2 = (rawSort2 < 0) ? (rawSort2 *= -1) : rawSort2;
	}

	/**
	 * Packs the codes with a sign for direction, the secondary multiplied by 256. E.g. primary 3
	 * ascending and secondary 1 descending give 3 - 256 = -253.
	 */
	public int getRawSort() {
		final int sortAscending1 = mSortAscending1 ? 1 : -1;
		final int sortAscending2 = mSortAscending2 ? 1 : -1;
		return mSort1 * sortAscending1 + mSort2 * sortAscending2 * 256;
	}

	public int getSortPrimary() {
		return mSort1;
	}

	public int getSortSecondary() {
		return mSort2;
	}

	
	public boolean isSortPrimaryAscending() {
		return mSortAscending1;
	}

	public boolean isSortSecondaryAscending() {
		return mSortAscending2;
	}

	/**
	 * Flips both directions and persists them; the visible list keeps its order until
	 * updateVisibleTasks runs.
	 */
	public void toggleSortDirection() {
		if (mSort1 != NO_SORT) {
			mSortAscending1 = !mSortAscending1;
			mSortAscending2 = !mSortAscending2;
			mDataStorage.updateRawTaskSort(mId, getRawSort());
		}
	}

	/**
	 * Builds the comparator for one key, multiplies its result by direction (+1 or -1) and passes
	 * ties to sortNext. NO_SORT, SORT_NAME and any unknown code compare names with a collator.
	 */
	private TaskComparator getSortComparator(final int sort, final int direction,
			final TaskComparator sortNext) {
		switch (sort) {
		case SORT_PRIORITY: {
			return new TaskComparator(sortNext) {
				@Override
				protected int onCompare(Task lhs, Task rhs) {
					return Integer.compare(lhs.getPriority(), rhs.getPriority()) * direction;
				}
			};
		}
		case SORT_STARTTIME: {
			return new TaskComparator(sortNext) {
				@Override
				protected int onCompare(Task lhs, Task rhs) {
					return Integer.compare(lhs.getCalculatedStartTime(), rhs.getCalculatedStartTime()) * direction;
				}
			};
		}
		case SORT_PROGRESS: {
			return new TaskComparator(sortNext) {
				@Override
				protected int onCompare(Task lhs, Task rhs) {
					return Integer.compare(lhs.getProgress(), rhs.getProgress()) * direction;
				}
			};
		}
		// Tasks with resources come before tasks without, whatever the direction. Two tasks with
		// resources compare their sorted resource names pairwise; if every shared position ties,
		// the task with more resources comes first. When the schedule has no resources at all,
		// every pair ties and sortNext decides.
		case SORT_RESOURCE: {
			if (hasResources()) {
				return new TaskComparator(sortNext) {
					private final ArrayList<String> resName0 = new ArrayList<String>();
					private final ArrayList<String> resName1 = new ArrayList<String>();
					private final CollatorTaskComparator nameComparator = new CollatorTaskComparator(null, direction);

					@Override
					protected int onCompare(Task lhs, Task rhs) {
						int result = 0;
						ArrayList<Long> resources0 = mResAssignments.get(lhs.id);
						ArrayList<Long> resources1 = mResAssignments.get(rhs.id);
						final boolean isEmpty0 = resources0 == null || resources0.isEmpty();
						final boolean isEmpty1 = resources1 == null || resources1.isEmpty();
						if (!isEmpty0 && !isEmpty1) {
							resName0.clear();
							resName1.clear();
							for (Long id : resources0) {
								resName0.add(getResource(id).getName());
							}
							for (Long id : resources1) {
								resName1.add(getResource(id).getName());
							}

							Collections.sort(resName0);
							Collections.sort(resName1);
							int minSize = Math.min(resources0.size(), resources1.size());
							result = 0;
							for (int i = 0; i < minSize && result == 0; ++i) {
								result = nameComparator.compare(resName0.get(i), resName1.get(i));
							}
							result = result == 0 ? -Integer.compare(resources0.size(), resources1.size()) : result;
						} else if (isEmpty0 && !isEmpty1) {
							result = 1;
						} else if (!isEmpty0) {
							result = -1;
						}
						return result;
					}
				};

			} else {
				return new TaskComparator(sortNext) {
					@Override
					protected int onCompare(Task lhs, Task rhs) {
						return 0;
					}
				};
			}
		}
		case SORT_ENDTIME: {
			return new TaskComparator(sortNext) {
				@Override
				protected int onCompare(Task lhs, Task rhs) {
					return Integer.compare(lhs.getCalculatedEndTime(), rhs.getCalculatedEndTime()) * direction;
				}
			};
		}
		default: {
			return new CollatorTaskComparator(sortNext, direction);
		}
		}
	}

	/**
	 * Sorts while keeping the hierarchy: each task gets the path -1, then its ancestors from the
	 * top, then itself. An ancestor sorts before its descendants. Other pairs compare their first
	 * differing path entries after -1, so a child keeps its group's place among the group's
	 * siblings. E.g. [-1, A, a1] against [-1, B] compares A with B. If anything fails, the sort is
	 * cleared before the error is rethrown wrapped.
	 */
	private void sort(final ArrayList<Task> toSort) {
		try {
			final int size2 = toSort.size();
			final HashMap<Task, ArrayList<Long>> parentLists = new HashMap<Task, ArrayList<Long>>();
			for (int i = 0; i < size2; ++i) {
				final Task task = toSort.get(i);
				final ArrayList<Long> parentList = getParentPath(task);
				Collections.reverse(parentList);
				parentList.add(task.id);
				parentLists.put(task, parentList);
			}
			
			final TaskComparator sort2 = mSort2 != NO_SORT ? getSortComparator(mSort2, mSortAscending2 ? 1 : -1, null) : null;
			final TaskComparator comparator = getSortComparator(mSort1, mSortAscending1 ? 1 : -1, sort2);
			Collections.sort(toSort, new Comparator<Task>() {				
				public int compare(final Task lhs, final Task rhs) {
					final ArrayList<Long> listLeft = parentLists.get(lhs);
					final ArrayList<Long> listRight = parentLists.get(rhs);
					if (listLeft == null || listRight == null || listLeft.isEmpty() || listRight.isEmpty()) {
						return comparator.compare(lhs, rhs);
					}
					if (listLeft.contains(rhs.id)) {
						return 1;
					}
					if (listRight.contains(lhs.id)) {
						return -1;
					}

					int result = 0;
					final int size = Math.min(listLeft.size(), listRight.size());

					long left = listLeft.get(1);
					long right = listRight.get(1);
					int i = 1;
					while (left == right && i < size) {
						left = listLeft.get(i);
						right  = listRight.get(i);
						++i;
					}

					Task task1 = get(left);
					Task task2 = get(right);
					result = comparator.compare(task1, task2);
					return result;
				}
			});
		} catch (Throwable t) {
			clearSort();
			throw new RuntimeException(t);
		}
	}

	/**
	 * Encodes the settings as signed predecessor code + signed successor code × 256, plus 0x10000
	 * when the predecessor sorts first, and stores the value only when something changed. E.g.
	 * predecessor 3 ascending, successor 4 descending, predecessor first: 3 - 1024 + 65536 =
	 * 64515.
	 */
	public boolean setConnectionSort(boolean isPredSortFirst, int sort1, boolean ascending1, int sort2, boolean ascending2) {
		boolean changed = isPredSortFirst != mConnSortIsPredSortFirst
				|| sort1 != mConnSortPredecessor || ascending1 != mConnSortPredIsAscending
				|| sort2 != mConnSortSuccessor || ascending2 != mConnSortSuccIsAscending;
		mConnSortIsPredSortFirst = isPredSortFirst;
		mConnSortPredecessor = sort1;
		mConnSortPredIsAscending = ascending1;
		mConnSortSuccessor = sort2;
		mConnSortSuccIsAscending = ascending2;
		if (changed) {
			final int ascending11 = mConnSortPredIsAscending ? 1 : -1;
			final int ascending21 = mConnSortSuccIsAscending ? 1 : -1;
			final int firstSort = (mConnSortIsPredSortFirst ? 0x1 << 16 : 0x0);
			final int rawConnectionSort = ascending11 * mConnSortPredecessor +
					ascending21 * mConnSortSuccessor * 256 + firstSort;
			mDataStorage.updateRawConnectionSort(mId, rawConnectionSort);
		}
		return changed;
	}

	private void performConnectionSort(final ArrayList<Connection> list) {
		Collections.sort(list, new ConnectionComparator());
	}

	public boolean isConnectionSortPredecessorFirst() {
		return mConnSortIsPredSortFirst;
	}

	public int getPredecessorSort() {
		return mConnSortPredecessor;
	}

	public boolean isPredecessorSortAscending() {
		return mConnSortPredIsAscending;
	}

	public int getSuccessorSort() {
		return mConnSortSuccessor;
	}

	public boolean isSuccessorSortAscending() {
		return mConnSortSuccIsAscending;
	}

	public void setFilter(List<Long> filter) {
		this.mTaskIdFilter = filter;
	}
	
	public void setConnectionFilter(long id) {
		this.mConnectionTaskIdFilter = id;
	}
	
	public long getConnectionFilter() {
		return mConnectionTaskIdFilter;
	}

	/**
	 * Sorts a new list, so mConnectionList keeps insertion order. When the filter names a known
	 * task, only connections into or out of that task are included.
	 */
	public ArrayList<Connection> getSortedConnections() {
		Task task = get(mConnectionTaskIdFilter);
		ArrayList<Connection> connections;
		if (task == null) {
			connections = new ArrayList<Connection>(mConnectionList);
		} else {
			connections = new ArrayList<Connection>();
			long filterId = task.id;
			for (Connection c : mConnectionList) {
				if (c.fromTask.id == filterId || c.toTask.id == filterId) {
					connections.add(c);
				}
			}
		}
		performConnectionSort(connections);
		return connections;		
	}
	
	/**
	 * Creates count copies in one storage transaction, each copied from the previous copy. With
	 * copyLinks they form a chain (original, then copy 1, then copy 2) joined end-to-start with no
	 * delay. Copies of a grouped task go to the end of that group, and positions are stored after
	 * each copy. Returns the new tasks in creation order.
	 */
	public synchronized ArrayList<Task> duplicate(final long taskId, final int count, final boolean copyLinks) {
		Task taskRef = get(taskId);
		final ArrayList<Task> added = new ArrayList<Task>();
		final long parentTaskId = taskRef.getParentTaskId();
			
		mDataStorage.beginTransaction();
		try {
			for (int i = 0; i < count; ++i) {
				final Task task = taskRef; 
				final Task newTask = addTask(getNextExternalUID(), task.getName(),
						task.getDescription(), task.getDuration(), task.getNotify(),
						task.getUri(), task.getCalculatedStartTime(), task.getPlannedStartTime(),
						task.getStarttimeType(), task.getProgressTime(), task.getProgress(),
						task.isAutomatic(), task.isMilestone(), task.getCalendar());
				
				added.add(newTask);
				
				if (-1 != parentTaskId) {
					setParentTaskId(newTask.id, parentTaskId, false);
					// The new task sits last in the list; getLastGroupPosition's result as target
					// places it right after the group's last descendant.
					moveNoCheck(getTaskPosition(newTask), getLastGroupPosition(parentTaskId));
				}
				updateDBTaskPos();
				if (copyLinks) {
					addConnection(task, newTask, 2, 0);
				}
				
				taskRef = newTask;
			}
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
		}
		updateVisibleTasks();
		return added;
	}

	/**
	 * Copies a group with all its descendants, appended at the list end, inside one transaction.
	 * originalCopies starts with the group's own parent mapped to itself, so the top copy keeps
	 * that parent. getTaskIdsInGroup lists every parent before its children, so each later copy
	 * finds its parent's copy already made. Resource assignments are copied. Only connections with
	 * both ends inside the group are recreated, and only where TaskConnectivity.canConnect allows.
	 * The visible list is rebuilt in finally, even on failure.
	 */
	public synchronized void duplicateGroup(final long taskId) {
		final List<Long> allTasksInGroup = getTaskIdsInGroup(taskId);
		final HashMap<Long, Long> originalCopies = new HashMap<Long, Long>(allTasksInGroup.size());

		final long groupParent = get(taskId).getParentTaskId();
		originalCopies.put(groupParent, groupParent);

		mDataStorage.beginTransaction();
		try {
			// create copies
			for (long originalTaskId : allTasksInGroup) {
				final Task taskRef = get(originalTaskId);
				final Task copiedTask = addTask(getNextExternalUID(), taskRef.getName(), taskRef.getDescription(),
						taskRef.getDuration(), taskRef.getNotify(), taskRef.getUri(), taskRef.getCalculatedStartTime(),
						taskRef.getPlannedStartTime(), taskRef.getStarttimeType(), taskRef.getProgressTime(), taskRef.getProgress(),
						taskRef.isAutomatic(), taskRef.isMilestone(), taskRef.getCalendar());

				originalCopies.put(taskRef.id, copiedTask.id);
				final long originalParentId = taskRef.getParentTaskId();
				final Long copiedParentId = originalCopies.get(originalParentId);
				setParentTaskId(copiedTask.id, copiedParentId, false);

				List<Resource> resAssignment = getResAssignment(taskRef.id);
				if (resAssignment != null) {
					for (Resource r : resAssignment) {
						addResAssignement(copiedTask.id, r.getId());
					}
				}
			}
			// create links
			for (long originalTaskId : allTasksInGroup) {
				final Task taskRef = get(originalTaskId);
				ArrayList<Connection> connections = taskRef.getOutgoingConnection();
				for (Connection c : connections) {
					final long originalFromId = c.fromTask.id;
					final long originalToId = c.toTask.id;
					Long copiedFromId = originalCopies.get(originalFromId);
					Long copiedToId = originalCopies.get(originalToId);
					if (copiedFromId == null || copiedToId == null) {
						continue;
					}
					final Task copiedFrom = get(copiedFromId);
					final Task copiedToTask = get(copiedToId);
					if (copiedFrom == null || copiedToTask == null) {
						continue;
					}
					TaskConnectivity connectivity = new TaskConnectivity(copiedFrom);
					if (connectivity.canConnect(copiedToTask, c.type, false)) {
						addConnection(copiedFrom, copiedToTask, c.type, c.delay);
					}
				}
			}
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
			updateVisibleTasks();
		}
	}
			
	/**
	 * Puts a new object in place for the same id in both map and list; a task not in the list
	 * leaves both unchanged.
	 */
	public synchronized void replace(final Task oldTask, final Task newTask) {
		if (oldTask.id != newTask.id) {
			throw new IllegalStateException("Ids must be identical");
		}
		final int position = mTaskList.indexOf(oldTask);
		if (-1 != position) {
			mTaskMap.put(oldTask.id, newTask);
			mTaskList.set(position, newTask);
		}
	}

	/**
	 * Recalculates all task times and returns whether the passes settled before the retry limit.
	 * It snapshots and resets each task's times, reactivates connections switched off last time,
	 * and computes manual group bounds. It then rebuilds the evaluation order if cleared, runs
	 * Task.calc over that order until no task changes, and rolls up group progress. Finally it
	 * stores changed tasks, the schedule totals and the visible list.
	 */
	public synchronized boolean calc() {

		// Invalidate cached min and max
		mMaximumTime = -1;
		mMinimumTime = -1;
		
		// Reset calculation data
		final int previousTaskListSize = size();
		// Old times by list position, compared later so that only tasks whose times changed are
		// written to storage.
		final int[] startTimes = new int[previousTaskListSize];
		final int[] endTimes = new int[previousTaskListSize];
		final int[] progressTimes = new int[previousTaskListSize];
		for (int i = 0; i < previousTaskListSize; ++i) {
			Task task = mTaskList.get(i);
			startTimes[i] = task.getCalculatedStartTime();
			endTimes[i] = task.getCalculatedEndTime();
			progressTimes[i] = task.getProgressTime();
			// resetTimeCalculation receives true for a non-manual schedule.
			task.resetTimeCalculation(!mIsManual);			
		}
		if (mHasDeactivatedConnections) {
			// Connections switched off by an earlier ordering are active again before the order is
			// rebuilt or reused.
			for (Connection c : mConnectionList) {
				c.activate();
			}
			mHasDeactivatedConnections = false;
		}

		// Limits both the ordering rounds and the calculation passes, e.g. 10 for 4 tasks and 25
		// for 25 tasks.
		final int maxRetries = Math.max(10, previousTaskListSize);
		int retries = 0;
		boolean calculated = false;

		boolean recalcIfnecessary = true;
		final boolean pauseConnectionsEmpty = mPauseDuringDelayConnctionId.isEmpty();
		// Null tells Task.calc there are no delay pauses.
		final ArrayList<Long> delayConnectionIds = pauseConnectionsEmpty ? null : mPauseDuringDelayConnctionId;
		final ArrayList<Integer> pauseStartDuringdelayPause = pauseConnectionsEmpty ? null : mPauseDuringDelayStart;
		final ArrayList<Integer> pauseEndDuringdelayPause = pauseConnectionsEmpty ? null : mPauseDuringDelayEnd;

		mManualStartOfGroup.clear();
		mManualEndOfGroup.clear();
		calcManualGroupStartAndEnd(mManualStartOfGroup, mManualEndOfGroup);

		// Manual tasks are left out of the order and so are not recalculated. Automatic tasks that
		// have no incoming connection and are not groups go first.
		if (mTaskCalculationOrder.isEmpty()) {
			ArrayList<Task> copy = new ArrayList<Task>(mTaskList);
			// 1) remove manual and trivial (no predecessor, not a group) tasks
			for (Iterator<Task> iterator = copy.iterator(); iterator.hasNext(); ) {
				Task t = iterator.next();
				if (t.isAutomatic()) {
					if (!t.hasIncomingConnection() && !t.isParentTask()) {
						mTaskCalculationOrder.add(t);
						iterator.remove();
					}
				} else {
					iterator.remove();
				}
			}

			// 2) plan remaining tasks. For this check for all predecessors are planned.
			int lastCount = Integer.MAX_VALUE;
			int orderRetries = 0;
			// Each round adds the tasks whose automatic predecessors and automatic children are
			// already ordered, so a group waits for its children. Rounds stop when all tasks are
			// placed, a round places none, or the retry limit is reached.
			while (!copy.isEmpty() && orderRetries < maxRetries && copy.size() < lastCount) {
				lastCount = copy.size();
				++orderRetries;
				for (Iterator<Task> iterator = copy.iterator(); iterator.hasNext(); ) {
					Task t = iterator.next();
					// 2.1) Check predecessors
					ArrayList<Connection> incomingConnections = t.getIncomingConnection();
					final int incomingCount = incomingConnections.size();
					boolean allPredecessorsCalculated = true;
					for (int i = 0; i < incomingCount && allPredecessorsCalculated; ++i) {
						Connection c = incomingConnections.get(i);
						if (c.fromTask.isAutomatic()) {
							allPredecessorsCalculated = mTaskCalculationOrder.contains(c.fromTask);
						}
					}
					// 2.2) if parent task, check all children
					if (allPredecessorsCalculated) {
						if (t.isParentTask()) {
							ArrayList<Task> children = t.getChildTasks();
							final int size = children.size();
							for (int i = 0; i < size && allPredecessorsCalculated; ++i) {
								Task child = children.get(i);
								if (child.isAutomatic()) {
									allPredecessorsCalculated = mTaskCalculationOrder.contains(child);
								}
							}
						}
						if (allPredecessorsCalculated) {
							mTaskCalculationOrder.add(t);
							iterator.remove();
						}
					}
				}
			}

			// The leftover tasks could not be ordered. All their connections are deactivated,
			// recorded in mHasDeactivatedConnections, and the tasks are appended at the end of the
			// order.
			if (!copy.isEmpty()) {
				// deactivate all connections of tasks where some predecessors could not be calculated
				for (Iterator<Task> iterator = copy.iterator(); iterator.hasNext(); ) {
					Task t = iterator.next();
					ArrayList<Connection> connections = t.getConnections();
					for (Connection c : connections) {
						c.deactivate();
						mHasDeactivatedConnections = true;
					}
				}
				mTaskCalculationOrder.addAll(copy);
			}
		}

		final int tasksToCalcCount = mTaskCalculationOrder.size();
		// Repeats full passes while any task reports a change; reaching maxRetries ends the loop
		// with calculated false.
		while (recalcIfnecessary) {
			recalcIfnecessary = false;
			int taskCalcChangedCount = 0;
			for (int i = 0; i < tasksToCalcCount; ++i) {
				Task t = mTaskCalculationOrder.get(i);
				boolean taskCalcChanged = t.calc(mAbsoluteTime, mTaskMap, delayConnectionIds, pauseStartDuringdelayPause,
						pauseEndDuringdelayPause, mManualStartOfGroup, mManualEndOfGroup);
				if (taskCalcChanged) {
					++taskCalcChangedCount;
				}
			}
			++retries;
			if (retries == maxRetries) {
				// endless loop
				recalcIfnecessary = false;
				calculated = false;
			} else if (taskCalcChangedCount > 0) {
				recalcIfnecessary = true;
				calculated = false;
			} else {
				calculated = true;
			}
		}
		// Runs after the times settle; the result also decides below whether group rows must be
		// stored.
		boolean parentProgressChanged = calcParentProgress();
		
		int progressSum = 0;
		int progressTasks = 0;
		int totalProgress;
		try {
			mDataStorage.beginTransaction();
			for (int i = 0; i < previousTaskListSize; ++i) {
				final Task task = mTaskList.get(i);
				final int newStartTime = task.getCalculatedStartTime();
				final int newEndTime = task.getCalculatedEndTime();
				final PrjCalendar calendar = mCalendarCache.getCalendar(task.getCalendarId());
				// Groups weigh their calendar working span between calculated start and end,
				// scaled by 60; other tasks weigh their duration. progressTime is where that share
				// of work ends: e.g. 7200 at 25% passes 1800 to correctEnd from the start.
				final long duration = task.isParentTask() ? calendar.calcDuration(task.getCalculatedStartTime(), task.getCalculatedEndTime()) * 60 : task.getDuration();
				final long pSDuration = duration * task.getProgress() / 100;
				final int progressTime = calendar.correctEnd(newStartTime, (int) pSDuration);
				// Only changed tasks are written; an end of 0 does not count as a change and is
				// stored as -1. When roll-up changed any group's progress, every group is written
				// with its new percentage; other tasks send -1.
				boolean storeTask = newStartTime != startTimes[i]
						|| (newEndTime != endTimes[i] && newEndTime != 0)
						|| progressTime != progressTimes[i] 
						|| (parentProgressChanged && task.isParentTask());
				if (storeTask) {
					int calcEndTime = (newEndTime != 0) ? newEndTime : -1;
					task.setProgressTime(progressTime);
					int progress = parentProgressChanged && task.isParentTask() ? task.getProgress() : -1;
					mDataStorage.changeTaskInCalc(task.id, newStartTime, calcEndTime, progressTime, progress);
				}
				if (!task.hasLevel()) {
					task.calcIslands(i);
				}
				if (!task.isParentTask()) {
					++progressTasks;
					progressSum += task.getProgress();
				}
			}
			// Integer mean over non-group tasks, e.g. 100, 50 and 0 give 50; with no such tasks it
			// is 0. The schedule is reported complete when marked or at 100.
			totalProgress = (progressTasks > 0) ? progressSum / progressTasks : 0;
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
		}
		int totalDuration = getDuration();
		final int newSize = size();
		mDataStorage.changeSchedule(mId, getName(), getDescription(), totalDuration, newSize, mConnectionList.size(),
				getFilename(), getLastModified());
		mDataStorage.changeTotalProgress(mId, totalProgress, isMarkedComplete() || totalProgress == 100);
		updateVisibleTasks();

		// Task data is rebuilt lazily on the next getTaskData.
		mTaskData = null;
			
		return calculated;
	}

	public boolean hasDeactivatedConnections() {
		return mHasDeactivatedConnections;
	}

	public void calcTaskData() {
		mTaskData = new TaskData(this);
	}

	/**
	 * Every group first gets MAX_VALUE and MIN_VALUE as sentinels. Each manual, non-group task
	 * with a parent then widens only its direct parent's start and end. Groups still at MAX_VALUE
	 * have no manual children and are dropped, so both maps end up holding only groups with manual
	 * children.
	 */
	private void calcManualGroupStartAndEnd(final HashMap<Long, Integer> manualStartMap, final HashMap<Long, Integer> manualEndMap) {
		ArrayList<Long> groupTaskIds = new ArrayList<Long>();
		Stack<Long> parentStack = new Stack<Long>();
		parentStack.push(-1l);
		for (Task t : mTaskList) {
			Long parentTaskId = t.getParentTaskId();
			while (!parentStack.empty() && !parentStack.peek().equals(parentTaskId)) {
				parentStack.pop();
			}
			if (t.isParentTask()) {
				Long parentId = t.id;
				groupTaskIds.add(parentId);
				parentStack.push(parentId);

				manualStartMap.put(parentId, Integer.MAX_VALUE);
				manualEndMap.put(parentId, Integer.MIN_VALUE);
			} else {
				if (parentTaskId == -1 || t.isAutomatic()) {
					continue;
				}
				int taskStart = t.getCalculatedStartTime();
				int taskEnd = t.getCalculatedEndTime();
				Integer parentGroupStart = manualStartMap.get(parentTaskId);
				Integer parentGroupEnd = manualEndMap.get(parentTaskId);
				if (parentGroupStart == null || taskStart < parentGroupStart) {
					manualStartMap.put(parentTaskId, taskStart);
				}
				if (parentGroupEnd == null || taskEnd > parentGroupEnd) {
					manualEndMap.put(parentTaskId, taskEnd);
				}
			}
		}
		for (Long taskId : groupTaskIds) {
			Integer parentGroupStart = manualStartMap.get(taskId);
			if (parentGroupStart != null && parentGroupStart == Integer.MAX_VALUE) {
				manualStartMap.remove(taskId);
				manualEndMap.remove(taskId);
			}
		}
	}

	public void setMarkConnections(long markId, boolean isOutgoing) {
		mMarkedTaskId = markId;
		mIsMarkedTaskOutgoing = isOutgoing;
	}

	public PathInfos getPathInfos() {
		return mPathInfos;
	}

	public synchronized PathInfos calcPathInfos() {
		return mPathInfos = calcPathInfos(mMarkedTaskId, mIsMarkedTaskOutgoing);
	}
	
	/**
	 * Builds, per visible row, the segments for drawing connections between visible tasks. A first
	 * pass counts every row from a connection's upper end to its lower end, so each row's array is
	 * sized exactly; the counts are then reset and reused as fill indexes. The source row gets
	 * PATH_FROM_START for type 0, otherwise PATH_FROM_END, and the target row gets PATH_END. Rows
	 * strictly between share one PATH_VERTICAL object. E.g. a link from row 1 to row 4 draws
	 * source, vertical, vertical, end. Connections with a hidden end are skipped.
	 */
	public synchronized PathInfos calcPathInfos(final long markId, final boolean isOutgoing) {
		final ArrayList<Task> tasks = mVisibleTasks;
		final ArrayList<Connection> connections = mConnectionList;

		final int taskCount = tasks.size();
		final PathInfo[][] pathInfo = new PathInfo[taskCount][];

		int[] count = new int[taskCount];

		final int connectionCount = connections.size();
		for (int i = 0; i < connectionCount; ++i) {
			final Connection connection = connections.get(i);

			final int pos1 = tasks.indexOf(connection.fromTask);
			final int pos2 = tasks.indexOf(connection.toTask);
			if (-1 == pos1 || -1 == pos2) {
				continue;
			}
			final int start = Math.min(pos1, pos2);
			final int end = Math.max(pos1, pos2);
			for (int t = start; t <= end; ++t) {
				++count[t];
			}
		}

		for (int i = 0; i < taskCount; ++i) {
			pathInfo[i] = new PathInfo[count[i]];
			count[i] = 0;
		}

		// Only with a marked task: collects the segments of connections leaving it when
		// isOutgoing, or entering it otherwise.
		final HashSet<PathInfo> selectedPathInfos = (markId != -1) ? new HashSet<PathInfo>() : null;

		for (int i = 0; i < connectionCount; ++i) {
			final Connection connection = connections.get(i);
			final Task toTask = connection.toTask;
			final int pos1 = tasks.indexOf(connection.fromTask);
			final int pos2 = tasks.indexOf(toTask);

			boolean isSelected;
			if (-1 == pos1 || -1 == pos2) {
				continue;
			} else if (null == selectedPathInfos || ((isOutgoing && connection.fromTask.id != markId)
					|| (!isOutgoing && connection.toTask.id != markId))) {
				isSelected = false;
			} else {
				isSelected = true;
			}

			boolean goesDown = pos1 < pos2;
			// Time the line points at: the successor's end for type 1, its start otherwise.
			int time = (connection.type == 1) ? toTask.getCalculatedEndTime() : toTask
					.getCalculatedStartTime();
			int predType = (connection.type == 0) ? PathInfo.PATH_FROM_START
					: PathInfo.PATH_FROM_END;
			
			pathInfo[pos1][count[pos1]] = addPathInfo(predType, time, goesDown, isSelected, selectedPathInfos);
			pathInfo[pos2][count[pos2]] = addPathInfo(PathInfo.PATH_END, time, goesDown, isSelected, selectedPathInfos);
			++count[pos1];
			++count[pos2];
			if (Math.abs(pos1 - pos2) > 1) {
				final int start = Math.min(pos1, pos2) + 1;
				final int end = Math.max(pos1, pos2);

				final PathInfo fullyPathInfo = addPathInfo(PathInfo.PATH_VERTICAL, time, goesDown, isSelected, selectedPathInfos);
				for (int t = start; t < end; ++t) {
					pathInfo[t][count[t]++] = fullyPathInfo;
				}
			}
		}

		return mPathInfos = new PathInfos(pathInfo, selectedPathInfos);
	}

	private PathInfo addPathInfo(int path, int time, boolean isDown, boolean isSelected, HashSet<PathInfo> selectedPathInfos) {
		final PathInfo pathInfo = new PathInfo(isDown, path, time);
		if (isSelected) {
			selectedPathInfos.add(pathInfo);
		}
		return pathInfo;
	}

	/**
	 * Earliest calculated start, cached until reset to -1. An empty list caches Integer.MAX_VALUE,
	 * and an actual minimum of -1 is rescanned on each call.
	 */
	public int getMinimumTime() {
		int min = mMinimumTime;
		if (-1 == min) {
			final int size = mTaskList.size();

			min = Integer.MAX_VALUE;
			for (int i = 0; i < size; ++i) {
				min = Math.min(min, mTaskList.get(i).getCalculatedStartTime());
			}
			mMinimumTime = min;
		}
		return min;
	}

	/**
	 * Latest calculated end, cached the same way; an empty list gives Integer.MIN_VALUE.
	 */
	public int getMaximumTime() {
		int max = mMaximumTime;
		if (-1 == max) {
			final int size = mTaskList.size();

			max = Integer.MIN_VALUE;
			for (int i = 0; i < size; ++i) {
				max = Math.max(max, mTaskList.get(i).getCalculatedEndTime());
			}
			mMaximumTime = max;
		}
		return max;
	}

	/**
	 * Same scan over the visible tasks; updateVisibleTasks resets these caches.
	 */
	public int getMinimumTimeVisible() {
		int min = mMinimumTimeVisible;
		if (-1 == min) {
			final int size = mVisibleTasks.size();

			min = Integer.MAX_VALUE;
			for (int i = 0; i < size; ++i) {
				min = Math.min(min, mVisibleTasks.get(i).getCalculatedStartTime());
			}
			mMinimumTimeVisible = min;
		}
		return min;
	}

	public int getMaximumTimeVisible() {
		int max = mMaximumTimeVisible;
		if (-1 == max) {
			final int size = mVisibleTasks.size();

			max = Integer.MIN_VALUE;
			for (int i = 0; i < size; ++i) {
				max = Math.max(max, mVisibleTasks.get(i).getCalculatedEndTime());
			}
			mMaximumTimeVisible = max;
		}
		return max;
	}

	/**
	 * Span from the earliest start to the latest end over all tasks, e.g. 100 to 900 gives 800. It
	 * is 0 when empty or when the span isn't positive, and it is not cached.
	 */
	public int getDuration() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (java.util.Map.Entry<Long, Task> entry : mTaskMap.entrySet()) {
			Task task = entry.getValue();
			min = Math.min(min, task.getCalculatedStartTime());
			max = Math.max(max, task.getCalculatedEndTime());
		}
		return max > min ? max - min : 0;
	}

	/**
	 * With a valid base calendar only its working time counts, scaled by 60 as calc() does for
	 * group durations; otherwise the plain span is returned.
	 */
	public int getCalendarDuration() {
		PrjCalendar calendar = getBaseCalendar();
		if (PrjCalendar.isValidCalendar(calendar)) {
			return calendar.calcDuration(getMinimumTime(), getMaximumTime()) * 60;
		} else {			
			return getDuration();
		}
	}

	/**
	 * Quick add: a new external uid, automatic, no notification, zero times and progress, and a
	 * null calendar.
	 */
	public Task addTask(final String name, final String details, final int duration) {
		return addTask(getNextExternalUID(), name, details, duration, 0, null, 0, 0, 0, 0, 0, true, false, null);
	}

	/**
	 * Stores the task at the end position, then builds it in memory with end = start + duration
	 * for both planned and calculated times. The task is top-level, priority 0 and not collapsed.
	 * An externalUid of -1 takes the next free uid.
	 */
	public synchronized Task addTask(long externalUid, String name, String details, int duration, int notify,
			String uri, int plannedStartTimeInSeconds, int startTimeInSeconds,
			int startTimeDB, int progressTimeInSeconds, int progress, boolean isAutomatic, boolean isMilestone,
			PrjCalendar calendar) {
		if (externalUid == -1) {
			externalUid = getNextExternalUID();
		}
		int position = this.mTaskList.size();
		final long id = mDataStorage.addTask(mId.longValue(), externalUid, name, details, position, duration, notify, uri,
				plannedStartTimeInSeconds, progressTimeInSeconds, progress, -1, -1, isAutomatic, isMilestone);
		return addTaskFromData(id, externalUid, name, details, duration, notify, uri,
				plannedStartTimeInSeconds, plannedStartTimeInSeconds + duration,
				startTimeInSeconds, startTimeInSeconds + duration, startTimeDB, progressTimeInSeconds,
				progress, 0, -1, false, isAutomatic, isMilestone, calendar);
	}

	/**
	 * Loading variant: times, progress and priority are 0, and the task is not collapsed, not
	 * automatic, not a milestone and has no calendar.
	 */
	public Task addTaskFromData(final long id, final long externalUid, final String name,
			final String details, final int duration, int notify, String uri,
			final long parentId) {
		return addTaskFromData(id, externalUid, name, details, duration, notify, uri, 0, 0, 0, 0, 0, 0, 0, 0, parentId, false, false, false, null);
	}

	/**
	 * Adds an already stored task to memory only. A parent not yet loaded is not found, so the
	 * child is not added to it. Raising mMaxExternalUID keeps later generated uids above loaded
	 * ones. Clearing the calculation order and the min/max caches makes the next calc() and
	 * getters include the task.
	 */
	public Task addTaskFromData(final long id, final long externalUid, final String name,
			final String details, final int duration, int notify, String uri, int plannedStartTimeInSeconds, int plannedEndTimeInSeconds,
			int startTimeInSeconds, int endTimeInSeconds, int startTimeDB, int progressTimeInSeconds,
			int progress, int priority, final long parentId, boolean isCollapsed, boolean isAutomatic, boolean isMilestone, PrjCalendar calendar) {
		mTaskCalculationOrder.clear();
		mMaxExternalUID = Math.max(externalUid, mMaxExternalUID);
		Task parentTask = get(parentId);
		final Task task = new Task(id, externalUid, name, details, plannedStartTimeInSeconds, plannedEndTimeInSeconds, startTimeInSeconds, endTimeInSeconds, 
				startTimeDB, duration, notify, uri, parentTask, isCollapsed, isAutomatic, isMilestone, calendar);
		task.setProgressTime(progressTimeInSeconds);
		task.setProgress(progress);
		task.setPriority(priority);
		mTaskList.add(task);
		mTaskMap.put(id, task);
		if (parentTask != null) {
			parentTask.addChildTask(task);
		}
		mMinimumTime = -1;
		mMaximumTime = -1;
		return task;
	}

	/**
	 * Stores and applies a manual start; an unknown id changes nothing, not even storage.
	 */
	public synchronized void setTaskHasManualStart(final long taskId, final int manualStartTime) {
		Task task = mTaskMap.get(taskId);
		if (task != null) {
			task.setManualStartTime(manualStartTime);
			mDataStorage.setTaskHasManualStart(mId, taskId, manualStartTime);
		}
	}

	/**
	 * Clears the start in memory with -1 if the task exists; the storage call runs even for
	 * unknown ids.
	 */
	public synchronized void removeTaskManualStart(final long taskId) {
		Task task = mTaskMap.get(taskId);
		if (task != null) {
			task.setManualStartTime(-1);
		}
		mDataStorage.removeTaskManualStart(mId, taskId);
	}

	/**
	 * Loading variant: memory only.
	 */
	public void setTaskHasManualStartFromData(final long taskId, final int manualStartTime) {
		Task task = mTaskMap.get(taskId);
		if (task != null) {
			task.setManualStartTime(manualStartTime);
		}
	}

	public synchronized long addConnection(Task fromTask, Task toTask, int type, int delay) {
		return addConnectionLocal(fromTask, toTask, type, delay);
	}

	/**
	 * Places toInsert after predTask: predTask's outgoing connections move to start from toInsert
	 * with the same type and delay, then predTask is linked to toInsert end-to-start with no
	 * delay.
	 */
	public synchronized void insertTask(Task toInsert, Task predTask) {
		Task insertTask = toInsert;
		ArrayList<Connection> outgoing = predTask.getOutgoingConnection();
		int size = outgoing.size();
		for (int i = 0; i < size; ++i) {
			Connection c = outgoing.get(i);
			removeConnection(c.id);
			addConnection(insertTask, c.toTask, c.type, c.delay);
		}
		addConnection(predTask, insertTask, 2, 0);	
	}

	/**
	 * Rejects a self-link, and a second link between the same ordered pair whatever its type, by
	 * returning -1; otherwise storage supplies the id.
	 */
	private long addConnectionLocal(Task fromTask, Task toTask, int type, int delay) {
		if (fromTask == toTask || fromTask.connectionToTask(toTask.id) != null) {
			return -1;
		}
		return addConnectionFromData(mDataStorage.addConnection(mId.longValue(), fromTask.id, toTask.id, type, delay),
				fromTask, toTask, type, delay);
	}

	/**
	 * Links the connection into both tasks and the list and clears the calculation order; also
	 * used when loading stored connections.
	 */
	public long addConnectionFromData(long connectionId, Task fromTask, Task toTask, int type, int delay) {
		mTaskCalculationOrder.clear();
		Connection con = new Connection(connectionId, fromTask, toTask, type, delay);
		fromTask.addConnection(con);
		toTask.addConnectionDestination(con);
		mConnectionList.add(con);
		return connectionId;
	}

	
	/**
	 * Detaches the first connection with that id from its predecessor and from the list, and
	 * deletes it from storage. The calculation order is cleared even for an unknown id.
	 */
	public synchronized void removeConnection(long connId) {
		mTaskCalculationOrder.clear();
		final int size = mConnectionList.size();
		for (int i = 0; i < size; ++i) {

			final Connection con = mConnectionList.get(i);
			if (con.id == connId) {
				con.fromTask.removeConnection(con.id);
				mConnectionList.remove(con);

				mDataStorage.removeConnection(mId, connId);

				break;
			}
		}
	}

	private void removeConnections(ArrayList<Long> list) {
		int size = list.size();
		for (int i = 0; i < size; ++i) {
			removeConnection(list.get(i).longValue());
		}
	}
	
	/**
	 * Detaches every connection from its predecessor, then clears the list and removes all rows
	 * from storage with one call.
	 */
	public void removeAllConnections() {
		int size = mConnectionList.size();
		for (int i = 0; i < size; ++i) {
			Connection con = mConnectionList.get(i);
			con.fromTask.removeConnection(con.id);
		}
		mConnectionList.clear();
		mDataStorage.removeAllConnections(mId);
	}

	public Connection getConnection(long connectionId) {
		for (int i = 0; i < mConnectionList.size(); ++i) {
			Connection connection = mConnectionList.get(i);
			if (connection.id == connectionId) {
				return connection;
			}
		}
		return null;
	}

	/**
	 * Collects every task reachable from startTask over connections in either direction, using an
	 * explicit stack. Finish-to-start (type 2) connections met that are missing from
	 * mConnectionList are added to it. canLevelDown uses the result to refuse a new parent
	 * connected to the task.
	 */
	private HashSet<Task> calcTaskNet(Task startTask, HashSet<Task> result) {
		Stack<Task> stack= new Stack<Task>();
		stack.add(startTask);

		while (!stack.isEmpty()) {
			Task task = stack.pop();
			if (task == null) {
				continue;
			}
			result.add(task);
			for (int i = 0; i < 2; ++i) {
				ArrayList<Connection> connections = i == 0 ? task.outConnections : task.inConnections;
				for (Connection c : connections) {
					if (c.type == 2 && !mConnectionList.contains(c)) {
						mConnectionList.add(c);
					}
					Task newTask = connections == task.outConnections ? c.toTask : c.fromTask;
					if (!result.contains(newTask) && !stack.contains(newTask)) {
						stack.push(newTask);
					}
				}
			}	
		}
		return result;
	}

	/**
	 * Collects the task's connections before changing anything. For a known task it dissolves the
	 * task if it is a group (children move to its parent) and detaches it from its own parent. It
	 * then removes the connections, the task, its resource assignments and its stored row, and
	 * updates the stored summary. Nothing is recalculated.
	 */
	public synchronized void removeTask(final long taskId) {
		mTaskCalculationOrder.clear();
		// Invalidate cached min and max
		mMaximumTime = -1;
		mMinimumTime = -1;

		final int size = mConnectionList.size();
		ArrayList<Long> connectionsToRemove = new ArrayList<Long>();
		for (int i = 0; i < size; ++i) {

			final Connection con = mConnectionList.get(i);
			if (con.fromTask.id == taskId || con.toTask.id == taskId) {
				connectionsToRemove.add(con.id);
			}
		}

		final Task task = mTaskMap.get(taskId);
		if (task != null) {
			if (task.isParentTask()) {
				ungroup(task.id);
			}
			if (task.getParentTaskId() != -1) {
				setParentTaskId(taskId, -1, false);
			}
			removeConnections(connectionsToRemove);
			mTaskList.remove(task);
			mTaskMap.remove(taskId);
			removeResAssignments(taskId);
			mDataStorage.removeTask(mId, taskId);
			mDataStorage.changeSchedule(mId, getName(), getDescription(), getDuration(), mTaskList.size(),
					mConnectionList.size(), getFilename(), getLastModified());			
		}
	}

	/**
	 * Ids are gathered before any removal, because removing the group reparents its children;
	 * everything is removed in one transaction.
	 */
	public void removeGroup(long taskId) {
		final List<Long> allTasksInGroup = getTaskIdsInGroup(taskId);
		try {
			mDataStorage.beginTransaction();
			for (int i = 0; i < allTasksInGroup.size(); ++i) {
				removeTask(allTasksInGroup.get(i));
			}
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
		}
	}

	public ArrayList<Task.Notification> compile() {
		return compile(null);
	}
	
	/**
	 * Each task's addTaskNotification appends to the shared list and returns a notification, which
	 * is mapped to its task when a map is given.
	 */
	private ArrayList<Task.Notification> compile(HashMap<Task.Notification, Task> notificationToTask) {
		ArrayList<Task.Notification> notifications = new ArrayList<Task.Notification>(mTaskList.size() * 2);
		final int taskCount = mTaskList.size();
		for (int i = 0; i < taskCount; ++i) {
			final Task task = mTaskList.get(i);
			Task.Notification not = task.addTaskNotification(notifications);
			if (notificationToTask != null) {
				notificationToTask.put(not, task);
			}
		}
		notifications.trimToSize();
		return notifications;
	}

	public void setParentTaskId(long taskId, long parentTaskId) {
		setParentTaskId(taskId, parentTaskId, true);
	}

	/**
	 * A task id equal to the parent id is ignored. Storage is written first. The old parent is
	 * read before the task is relinked, so it can drop the task afterwards. A parent of -1 makes
	 * the task top-level, and with update the visible list is rebuilt.
	 */
	public void setParentTaskId(long taskId, long parentTaskId, boolean update) {
		if (taskId == parentTaskId) {
			return;
		} else {
			mTaskCalculationOrder.clear();
			Task task = get(taskId);
			mDataStorage.changeParentTask(taskId, parentTaskId);
			Task oldParent = get(task.getParentTaskId());
			if (parentTaskId != -1) {
				Task parent = get(parentTaskId);
				task.setParentTask(parent);
				parent.addChildTask(task);
			} else {
				task.setParentTask(null);
			}
			if (oldParent != null) {
				oldParent.deleteChildTask(task);
			}
			if (update) {
				updateVisibleTasks();				
			}
		}
	}
	
	/**
	 * Index just after the group's last descendant. The walk goes forward while each task's parent
	 * is in the growing set of nested group ids. E.g. A (group), a1, a2 (group), a21, B returns 4,
	 * the position of B, for A; at the list end it returns size().
	 */
	public int getLastGroupPosition(long taskId) {
		int size = size();
		int index;
		HashSet<Long> groupTasks = new HashSet<Long>();
		groupTasks.add(taskId);
		final int groupTaskPosition = getTaskPosition(get(taskId));
		for (index = groupTaskPosition + 1;
				index < size;
				index = index + 1) {
				final Task task = getByPosition(index);
				if (!groupTasks.contains(task.getParentTaskId())) {
					break;
				}
				if (task.isParentTask()) {
					groupTasks.add(task.id);
				}
		}
		return index;
	}
	
	/**
	 * Walks up from the previous row to the ancestor that shares the task's parent; that ancestor
	 * becomes the new parent on indent. E.g. in A, a1 (in A), B it climbs from a1 to A for B. Past
	 * the top the map lookup yields null and the next call throws, which canLevelDown catches.
	 */
	private long nextLowerLevelTaskId(Task taskToIndent, Task prevTask) {
		final long taskParentId = taskToIndent.getParentTaskId();
		Task possibleNewParent = prevTask;
		while (taskParentId != possibleNewParent.getParentTaskId()) {
			possibleNewParent = mTaskMap.get(possibleNewParent.getParentTaskId());
		} 

		return possibleNewParent.id;
	}

	/**
	 * Outdenting (up) moves the task to its grandparent. Indenting makes the previous row the
	 * parent if the two are siblings, otherwise the previous row's nearest sibling-level ancestor.
	 * Returns the new parent id; parent and positions are stored in one transaction. A previous
	 * row must exist.
	 */
	public long changeLevel(long taskId, boolean up) {
		mTaskCalculationOrder.clear();
		final Task task = mTaskMap.get(taskId);
		final int pos = getTaskPosition(task);
		final Task prevTask = getByPosition(pos - 1);
		final long taskParentId = task.getParentTaskId();
		final long prevTaskParentId = prevTask.getParentTaskId();
		final long parentTaskId;
		if (up) {
			parentTaskId = taskParentId == -1 ? -1 : mTaskMap.get(taskParentId).getParentTaskId();
		} else {
			// get parent
			if (taskParentId == prevTaskParentId) {
				parentTaskId = prevTask.id;
			} else {
				parentTaskId = nextLowerLevelTaskId(task, prevTask);
			}
		}
		mDataStorage.beginTransaction();
		try {
			// On outdent the task block must leave its parent's block, so it goes right after the
			// parent group's last descendant. Both group lists are taken before reparenting
			// because they depend on the parent path. E.g. outdenting a1 in A, a1, a2, a3, B: 0 +
			// 4 - 1 = 3, plus 1 for a plain task, and moveNoCheck(1, 4) gives A, a2, a3, a1, B.
			if (up && (prevTaskParentId != parentTaskId || taskParentId == prevTask.id)) {
				final Task parentTask = mTaskMap.get(taskParentId);
				final int parentPos = getTaskPosition(parentTask);
				ArrayList<Task> parentGroupList = getGroupList(parentPos, getParentPath(parentTask));
				ArrayList<Task> taskGroupList = getGroupList(pos, getParentPath(task));
				setParentTaskId(taskId, parentTaskId);
				final int size = mTaskList.size();
				int newPos = parentPos + parentGroupList.size() - taskGroupList.size();
				if (task.isParentTask()) {
					// A group block is moved only if it fits at the new position.
					if (newPos <= size - taskGroupList.size()) {
						mTaskList.removeAll(taskGroupList);
						mTaskList.addAll(newPos, taskGroupList);
					}
				} else {
					++newPos;
					moveNoCheck(pos, newPos);
				}
			} else {
				setParentTaskId(taskId, parentTaskId);
			}
			updateDBTaskPos();
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
		}
		return parentTaskId;
	}

	public boolean canLevelUp(final long taskId) {
		final Task task = mTaskMap.get(taskId);
		return task != null && task.getParentTaskId() != -1;
	}

	/**
	 * Needs a previous row that isn't already the task's parent. Indenting is refused when the
	 * candidate parent is linked to the task through any chain of connections. A missing candidate
	 * counts as allowed, and a walk past the top ends with false.
	 */
	public boolean canLevelDown(final long taskId) {
		boolean result = false;
		final Task task = mTaskMap.get(taskId);
		if (task != null) {
			final int pos = getTaskPosition(task);
			if (pos - 1 >= 0) {
				final Task prevTask = getByPosition(pos -1 );
				if (task.getParentTaskId() != prevTask.id) {	
					try {
						Task possibleNewParentTask = mTaskMap.get(nextLowerLevelTaskId(task, prevTask));
						if (null == possibleNewParentTask) {
							return true;
						}
						HashSet<Task> taskNet = calcTaskNet(task, new HashSet<Task>());
						return !taskNet.contains(possibleNewParentTask);
					} catch (NullPointerException rootChild) {
						// no possible new parent on the path to the root
					}
				}
			}
		}
		return result;
	}

	/**
	 * For a plain task this toggles its parent group; a top-level plain task returns false.
	 */
	public boolean toggleGroupCollapsed(final long taskId) {
		final Task child = get(taskId);
		if (null == child) {
			return false;
		}
		final long parentId = child.isParentTask() ? taskId : child.getParentTaskId();
		final Task parent = get(parentId);

		if (null == parent) {
			return false;
		}
		final boolean collapsed = !parent.isCollapsed();
		parent.setCollapsed(collapsed);
		mDataStorage.changeGroupShrunken(parentId, collapsed);
		updateVisibleTasks();
		return true;
	}

	public void setCollapsedForAllGroups(boolean collapsed) {
		mDataStorage.beginTransaction();
		try {
			for (int i = 0; i < mTaskList.size(); ++i) {
				Task task = mTaskList.get(i);
				if (task.isParentTask()) {
					task.setCollapsed(collapsed);
					mDataStorage.changeGroupShrunken(task.id, collapsed);
				}
			}
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
		}
		updateVisibleTasks();
	}

	/**
	 * Moves the group's direct children to the group's own parent; deeper descendants stay under
	 * their groups. Start and duration are read before the children leave and written back
	 * afterwards, then stored with updateTask. Given a child's id, its parent group is dissolved.
	 */
	public void ungroup(final long id) {
		final Task task = get(id);
		final long taskId = task.isParentTask() ? task.id : task.getParentTaskId();
		final Task parentTask = get(taskId);
		final int start = parentTask.getCalculatedStartTime();
		final int duration = parentTask.getDuration();
		List<Long> allTasksInGroup = getTaskIdsInGroup(taskId);
		final long parentParentId = parentTask.getParentTaskId();
		for (int i = 0; i < allTasksInGroup.size(); ++i) {
			final Task childTask = get(allTasksInGroup.get(i));
			if (childTask.getParentTaskId() == taskId) {
				childTask.setParentTask(get(parentParentId));
				parentTask.deleteChildTask(childTask);				
				mDataStorage.changeParentTask(childTask.id, parentParentId);
			}
		}
		parentTask.setCalculatedStartTime(start);
		parentTask.setDuration(duration);
		updateTask(taskId);
		updateVisibleTasks();
	}

	/**
	 * A calendar with no total time or no working days is replaced by the always-working calendar.
	 */
	public void setBaseCalendarFromData(PrjCalendar baseCalendar) {
		if (null == baseCalendar || baseCalendar.getTotalTime() <= 0 || baseCalendar.getWorkingDays() <= 0) {
			mBaseCalendar = PrjCalendar.sAlwaysWork;
		} else {			
			this.mBaseCalendar = baseCalendar;
		}
	}
	
	/**
	 * The cache default gets the passed calendar and its id is stored, even when
	 * setBaseCalendarFromData falls back.
	 */
	public void setBaseCalendar(final PrjCalendar baseCalendar) {
		mCalendarCache.setDefaultCalendar(baseCalendar);
		setBaseCalendarFromData(baseCalendar);
		mDataStorage.updateBaseCalendar(mId, baseCalendar.mId);
	}

	public PrjCalendar getBaseCalendar() {
		return mBaseCalendar;
	}

	public long getBaseCalendarId() {
		return (null == mBaseCalendar) ? -1 : mBaseCalendar.mId;
	}
	
	/**
	 * Null when nothing is assigned; ids of resources no longer in the map are skipped.
	 */
	public List<Resource> getResAssignment(long taskId) {
		ArrayList<Long> resIds = mResAssignments.get(taskId);
		if (resIds == null || resIds.isEmpty()) {
			return null;
		} else {
			final ArrayList<Resource> resources = new ArrayList<Resource>();
			for (Long id : resIds) {
				Resource resource = mResourceMap.get(id);
				if (resource != null) {
					resources.add(resource);
				}
			}
			return resources;
		}
	}

	/**
	 * Reorders tasks by the positions in externalUIDMap and stores every position. A task whose
	 * uid is missing compares equal to all others; Collections.sort is stable, so such ties keep
	 * their current order.
	 */
	public void sort(final HashMap<Long, Integer> externalUIDMap) {
		ArrayList<Task> taskList = mTaskList;
		Collections.sort(taskList, new Comparator<Task>() {
			public int compare(Task t0, Task t1) {
				Integer pos0 = externalUIDMap.get(t0.externalUID);
				Integer pos1 = externalUIDMap.get(t1.externalUID);
				if (pos0 == null || pos1 == null) {
					return 0;
				}
				return Integer.compare(pos0, pos1);
			}
		});
		final int size = taskList.size();
		for (int i = 0; i < size; ++i) {
			final Task task = taskList.get(i);
			mDataStorage.changeTaskPosition(task.id, i);
		}
	}

	/**
	 * A new stored schedule copied from this one with another reference time and mode, without
	 * manual starts or task calendars.
	 */
	public Schedule convert(final int absoluteTime, final boolean isManual) {
		return new Schedule(this, absoluteTime, isManual, false);
	}

	/**
	 * Stored first, then registered in memory under the returned id.
	 */
	public long addResource(long externalUid, final String name, final int type, String code, String group,
			String email, String notes, final long baseCalendarUID) {
		final long id = mDataStorage.addResource(mId, externalUid, name, type, code, group, email, notes, baseCalendarUID);
		Resource resource = new Resource(id, externalUid, baseCalendarUID, type, name, code, null, group, email, notes, null);
		addResourceFromData(resource);
		return id;
	}
	
	public void addResourceFromData(final Resource resource) {
		mResourceList.add(resource);
		mResourceMap.put(resource.getId(), resource);
	}

	/**
	 * Also drops the resource from every task assignment and from the assignment uid map before
	 * deleting it from storage.
	 */
	public void deleteResource(final long resourceKey) {
		Resource resource = getResource(resourceKey);
		if (resource != null) {
			mResourceList.remove(resource);
			mResourceMap.remove(resourceKey);
			deleteResAssignmentForResId(resourceKey);
			deleteResAsExtForResId(resourceKey);
			mDataStorage.deleteResource(resourceKey);
		}
	}

	/**
	 * Each boxed id is unboxed for the comparison with the primitive key. Tasks left without
	 * resources lose their entry, so a missing key keeps meaning none.
	 */
	private void deleteResAssignmentForResId(long resourceKey) {
		for (Iterator<java.util.Map.Entry<Long, ArrayList<Long>>> i = mResAssignments.entrySet().iterator(); i.hasNext(); ) {
			java.util.Map.Entry<Long, ArrayList<Long>> e= i.next();
			final ArrayList<Long> idList = e.getValue();
			for (Iterator<Long> i1 = idList.iterator(); i1.hasNext(); ) {
				if (i1.next() == resourceKey) {
					i1.remove();
				}
			}
			if (idList.isEmpty()) {
				i.remove();
			}
		}
	}

	/**
	 * Comparing with the primitive key unboxes the pair's Long, so == compares values.
	 */
	private void deleteResAsExtForResId(long resourceKey) {
		for (Iterator<java.util.Map.Entry<Long, Pair<Long, Long>>> i = mResAsExtMap.entrySet().iterator(); i.hasNext(); ) {
			java.util.Map.Entry<Long, Pair<Long, Long>> e= i.next();
			Pair<Long, Long> value = e.getValue();
			if (value.second == resourceKey) {
				i.remove();
			}
		}
	}

	public Resource getResource(long resourceKey) {
		return mResourceMap.get(resourceKey);
	}

	/**
	 * Memory only, also used when loading. Keeps mExternalUIDMax at the highest assignment uid, so
	 * createResAsExtUID stays above loaded ones.
	 */
	public void addResAssignementFromData(final long taskKey, final long resKey, final long extUid) {
		ArrayList<Long> list = mResAssignments.get(taskKey);
		if (list == null) {
			mResAssignments.put(taskKey, list = new ArrayList<Long>());
		}
		mResAsExtMap.put(extUid, new Pair<Long, Long>(taskKey, resKey));
		list.add(resKey);
		mExternalUIDMax = Math.max(extUid, mExternalUIDMax);
	}

	/**
	 * A new uid, then memory, then storage.
	 */
	public void addResAssignement(final long taskKey, final long resKey) {
		final long extUid = createResAsExtUID();
		addResAssignementFromData(taskKey, resKey, extUid);
		mDataStorage.addResAssignment(taskKey, resKey, extUid);
	}
	
	public Map<Long, Pair<Long, Long>> getResAssignmentMap() {
		return Collections.unmodifiableMap(mResAsExtMap);
	}

	private long createResAsExtUID() {
		return ++mExternalUIDMax;
	}

	/**
	 * remove(resKey) boxes the long, so it removes by value, not by index. Only the first matching
	 * uid entry is dropped.
	 */
	public void removeResAssignment(final long taskKey, final long resKey) {
		ArrayList<Long> list = mResAssignments.get(taskKey);
		if (list == null) {
			return;
		}
		list.remove(resKey);
		if (list.isEmpty()) {
			mResAssignments.remove(taskKey);
		}
		for (Iterator<java.util.Map.Entry<Long, Pair<Long, Long>>> i = mResAsExtMap.entrySet().iterator(); i.hasNext(); ) {
			final java.util.Map.Entry<Long, Pair<Long, Long>> e= i.next();
			final Pair<Long, Long> value = e.getValue();
			if (value.first == taskKey && value.second == resKey) {
				i.remove();
				break;
			}
		}
		mDataStorage.removeResAssignment(taskKey, resKey);
	}

	/**
	 * Removes the task's list and every uid entry for the task, deleting each of those assignments
	 * from storage.
	 */
	private void removeResAssignments(final long taskKey) {
		ArrayList<Long> list = mResAssignments.get(taskKey);
		if (null != mResAssignments.remove(taskKey) && null != list) {
			for (Iterator<java.util.Map.Entry<Long, Pair<Long, Long>>> i = mResAsExtMap.entrySet().iterator(); i.hasNext(); ) {
				final java.util.Map.Entry<Long, Pair<Long, Long>> e= i.next();
				final Pair<Long, Long> value = e.getValue();
				if (value.first == taskKey) {
					final long resourceId = value.second;
					i.remove();
					list.remove(resourceId);
					mDataStorage.removeResAssignment(taskKey, resourceId);
				}
			}
		}
	}

	/**
	 * A resource without cost data gets a first period between two fixed bounds. With costIndex <
	 * 0, a new period starts at fromDate: the covering period is cut to end there, and the new one
	 * runs to the next period's start. Both writes share one transaction, and the resource is
	 * updated only after the success mark. Otherwise the indexed period takes the new start and
	 * rates, and every period returned by fixResourceCostTimes is stored. An unknown resource, an
	 * uncovered date or an unknown index does nothing.
	 */
	public void addOrUpdateResourceCost(long resourceId, long costIndex, long fromDate, final float rateStandard,
			final int rateStandardFormat, final float rateOvertime, final int rateOvertimeFormat, final int costPerUse) {
		Resource resource = getResource(resourceId);
		if (resource == null) {
			return;
		}
		if (resource.hasCostData()) {
			if (costIndex < 0) {
				ResourceCost overLappingPeriod = resource.getResourceCostForTime(fromDate);
				if (overLappingPeriod == null) {
					return;
				}

				final long fDate = resource.getFollowingResourceCostTime(fromDate);
				try {
					mDataStorage.beginTransaction();
					mDataStorage.addOrUpdateResCost(overLappingPeriod.mId, resourceId, overLappingPeriod.getStartTime(), fromDate,
							overLappingPeriod.getRateStandard(),
							overLappingPeriod.getRateStandardFormat(), overLappingPeriod.getRateOvertime(), overLappingPeriod.getRateOvertimeFormat(),
							overLappingPeriod.getCostPerUse());
					long extUID = mDataStorage.addOrUpdateResCost(-1, resourceId, fromDate, fDate, rateStandard, rateStandardFormat, rateOvertime,
							rateOvertimeFormat, costPerUse);
					mDataStorage.setTransactionSuccessful();
					resource.addCost(extUID, fromDate, fDate, 0, rateStandard, rateStandardFormat, rateOvertime, rateOvertimeFormat, costPerUse);
				} finally {
					mDataStorage.endTransaction();
				}
			} else {
				ResourceCost resCost = resource.getResourceCost(costIndex);
				if (resCost == null) {
					return;
				}
				try {
					mDataStorage.beginTransaction();
					mDataStorage.addOrUpdateResCost(costIndex, resourceId, fromDate, resCost.getFinishTime(), rateStandard, rateStandardFormat, rateOvertime,
							rateOvertimeFormat, costPerUse);
					resCost.setStartTime(fromDate);
					resCost.setRateStandard(rateStandard);
					resCost.setRateStandardFormat(rateStandardFormat);
					resCost.setRateOvertime(rateOvertime);
					resCost.setRateOvertimeFormat(rateOvertimeFormat);
					resCost.setCostPerUse(costPerUse);
					for (ResourceCost rc : resource.fixResourceCostTimes()) {
						mDataStorage.addOrUpdateResCost(rc.mId, resourceId, rc.getStartTime(), rc.getFinishTime(),
								rc.getRateStandard(), rc.getRateStandardFormat(), rc.getRateOvertime(), rc.getRateOvertimeFormat(),
								rc.getCostPerUse());
					}
					mDataStorage.setTransactionSuccessful();
				} finally {
					mDataStorage.endTransaction();
				}
			}
		} else {
			long extUID = mDataStorage.addOrUpdateResCost(-1, resourceId, 441759600000L, 2524600746000l, rateStandard, rateStandardFormat, rateOvertime,
					rateOvertimeFormat, costPerUse);
			resource.addCost(extUID, 441759600000L, 2524600746000l, 0, rateStandard, rateStandardFormat, rateOvertime,
					rateOvertimeFormat, costPerUse);
		}
		return;
	}
		
	/**
	 * Deletes the period in memory and storage, then stores every period returned by
	 * fixResourceCostTimes, all in one transaction.
	 */
	public void deleteResourceCost(long resourceId, long resCostIndex) {
		Resource resource = getResource(resourceId);
		if (resource == null || !resource.hasCostData()) {
			return;
		}
		try {
			mDataStorage.beginTransaction();
			resource.deleteCost(resCostIndex);
			mDataStorage.deleteResourceCost(resCostIndex);
			for (ResourceCost rc : resource.fixResourceCostTimes()) {
				mDataStorage.addOrUpdateResCost(rc.mId, resourceId, rc.getStartTime(), rc.getFinishTime(),
						rc.getRateStandard(), rc.getRateStandardFormat(), rc.getRateOvertime(), rc.getRateOvertimeFormat(),
						rc.getCostPerUse());
			}
			mDataStorage.setTransactionSuccessful();
		} finally {
			mDataStorage.endTransaction();
		}
	}
	
	/**
	 * A known availability is updated in place and in storage; otherwise storage creates one and
	 * it is added to the resource under the returned id.
	 */
	public void addOrUpdateResourceAvailability(final long availabilityIndex, final long resourceId, 
			final long fromDate, final long toDate, final int units) {
		Resource resource = getResource(resourceId);
		if (resource == null) {
			return;
		}
		Resource.Availability availability = resource.getAvailability(availabilityIndex);
		if (availability != null) {
			// update own data
			availability.setFrom(fromDate);
			availability.setTo(toDate);
			availability.setUnits(units);
			mDataStorage.addOrUpdateResourceAvailability(availability.getId(), resourceId, fromDate, toDate, units);

		} else {
			// add new and update others
			final long id = mDataStorage.addOrUpdateResourceAvailability(-1, resourceId, fromDate, toDate, units);
			resource.addAvailability(id, fromDate, toDate, units);
		}
	}
	
	/**
	 * Storage is touched only when the resource actually had that availability.
	 */
	public void deleteResourceAvailability(long resourceKey, long availabilityId) {
		Resource resource = getResource(resourceKey);
		if (resource != null) {
			if (resource.deleteAvailability(availabilityId)) {				
				mDataStorage.deleteResourceAvailability(availabilityId);
			}
		}
	}
	
	public boolean hasResources() {
		return !mResourceList.isEmpty();
	}
	
	/**
	 * Grouping orders by type 0, 1 and 2, which calcPartCost books as material, work and cost;
	 * other types are left out. The result is read-only either way.
	 */
	public List<Resource> getResourceList(boolean groupByType) {
		List<Resource> result = mResourceList; 
		if (groupByType) {
			int[] types = {0, 1, 2};
			ArrayList<Resource> groupedResources = new ArrayList<Resource>(mResourceList.size());
			for (int i = 0; i < types.length; ++i) {
				final int typeToGet = types[i];
				for (Resource r : mResourceList) {
					if (r.getType() == typeToGet) {
						groupedResources.add(r);
					}
				}
			}
			result = groupedResources;
		}
		return Collections.unmodifiableList(result);
	}

	public HashMap<Task, Float> getTaskCostMap() {
		return mTaskCost;
	}

	public HashMap<Resource, Float> getResCostMap() {
		return mResCost;
	}

	public float getTotalCost() {
		return mTotalCost;
	}

	public float getTotalWorkCost() {
		return mTotalWorkCost;
	}
	
	public float getTotalMaterialCost() {
		return mTotalMaterialCost;
	}
	
	public float getTotalCostCost() {
		return mTotalCostCost;
	}

	public HashMap<Task, Float> getTaskWorkMap() {
		return mTaskWork;
	}

	public HashMap<Resource, Float> getResWorkMap() {
		return mResWork;
	}
	
	public float getTotalWork() {
		return mTotalWork;
	}
	
	/**
	 * Books cost for one resource on one task over partStart to partEnd, in milliseconds, walking
	 * the cost periods that cover it. Per period the booked time is the task calendar's duration
	 * between the second values times units/100. Types 0 and 1 pay the standard or overtime
	 * per-minute rate on it; type 2 pays only the per-use cost. The per-use cost, divided by 100,
	 * is charged once, on the first period of the first part. Amounts go to the task, the resource
	 * and the type total; for type 1 the time also counts as work.
	 */
	private void calcPartCost(boolean isStandardRate, boolean isFirstPart, Task task, Resource res, Resource.Availability av,
			long partStart, long partEnd) {
		if (!res.hasCostData()) {
			return;
		}
		List<ResourceCost> rCosts = res.getCostList();
		final int size = rCosts == null ? 0 : rCosts.size();
		final int type = res.getType();
		final PrjCalendar prCal = mCalendarCache.getCalendar(task.getCalendarId());
		long delta = 0;
		int i = 0;
		do {
			ResourceCost rCost = res.getResourceCostForTime(partStart);
			// A date with no period only counts a round; partStart does not advance.
			if (rCost == null) {
				++i;
				continue;
			}
			float costPerUse = 0;
			if (isFirstPart) {
				costPerUse = rCost.getCostPerUse() / 100f;
				isFirstPart = false;
			}
			long rCostEnd = rCost.getFinishTime();
			long partCostEnd = Math.min(partEnd, rCostEnd);
			float units = av.getUnits() / 100f;

			int startSeconds = (int) (partStart / 1000);
			int end = (int) (partCostEnd / 1000);
			// E.g. a calendar duration of 480 at 50 units gives 240, which at a standard rate of
			// 0.5 per minute costs 120.
			float duration = prCal.calcDuration(startSeconds, end) * units;

			float cost = 0;
			switch (type) {
			case 0:
				// fall through
			case 1:
				cost = (isStandardRate ? rCost.getRateStandardPerMinute() : rCost.getRateOvertimePerMinute()) * duration;
				break;
			}

			Float formerCost = mTaskCost.get(task);
			if (formerCost == null) {
				formerCost = 0f;
			}
			mTaskCost.put(task, formerCost + cost + costPerUse);

			formerCost = mResCost.get(res);
			if (formerCost == null) {
				formerCost = 0f;
			}
			mResCost.put(res, formerCost + cost + costPerUse);
			switch (type) {
			case 0:
				mTotalMaterialCost += cost + costPerUse;
				break;
			case 1:
				mTotalWorkCost += cost + costPerUse;
				break;
			case 2:
				mTotalCostCost += cost + costPerUse;
				break;
			}

			// calc work
			if (type == 1) {
				Float formerWork = mTaskWork.get(task);
				if (formerWork == null) {
					formerWork = 0f;
				}
				mTaskWork.put(task, formerWork + duration);

				formerWork = mResWork.get(res);
				if (formerWork == null) {
					formerWork = 0f;
				}
				mResWork.put(res, formerWork + duration);
			}
			
			partStart = partCostEnd;
			delta = partStart;
			++i;
		} while ((delta < partEnd) && (i < size));
		
		return;
	}

	/**
	 * Resets all cost and work results, then books every non-group task with assignments. For each
	 * resource, each availability overlapping the task is charged at the standard rate, and any
	 * gap since the previous availability at the overtime rate. Group totals are then summed up
	 * from the list end. Schedule totals add only top-level tasks, so nested amounts count once.
	 */
	public void calcResCosts() {
		mTaskCost.clear();
		mResCost.clear();
		mTotalCost = 0;
		mTotalWorkCost = 0;
		mTotalMaterialCost = 0;
		mTotalCostCost = 0;
		mTaskWork.clear();
		mResWork.clear();
		mTotalWork = 0;
		if (!hasResources()) {
			return;
		}
		final int size = size();
		ArrayList<Task> parentTasks = new ArrayList<Task>();
		for (int i = 0; i < size; ++i) {
			Task t = mTaskList.get(i);
			if (t.isParentTask()) {
				parentTasks.add(t);
				continue;
			}
			List<Resource> resList = getResAssignment(t.id);
			if (resList == null) {
				continue;
			}
			// Calculated times are multiplied by 1000 to match the availability bounds;
			// calcPartCost divides by 1000 again for the calendar.
			long taskStart = t.getCalculatedStartTime() * 1000l;
			long taskEnd = t.getCalculatedEndTime() * 1000l;
			for (Resource res : resList) {
				boolean initFixCost = true;
				long partStart;
				long partEnd;
				long lastEnd = taskStart;
				for (Resource.Availability av : res.getAvailabilityListWithDefault(taskStart, taskEnd)) {
					partStart = Math.max(taskStart, av.getFrom());
					partEnd = Math.min(taskEnd, av.getTo());
					calcPartCost(true, initFixCost, t, res, av, partStart, partEnd);
					// gap between the previous availability and this one
					if (partStart > lastEnd) {
						calcPartCost(false, false, t, res, av, lastEnd, partStart);
					}
					initFixCost = false;
					lastEnd = partEnd;
				}
			}
		}
		if (!parentTasks.isEmpty()) {
			// Runs from the end, so children add into a group before that group adds into its own
			// parent.
			for (int i = size - 1; i >=0; --i) {
				Task t = mTaskList.get(i);
				long parentId = t.getParentTaskId();
				if (parentId == -1) {
					continue;
				}
				Task parentTask = get(parentId);
				Float cost = mTaskCost.get(t);
				if (cost != null) {
					Float parentCost = mTaskCost.get(parentTask);
					mTaskCost.put(parentTask, cost + (parentCost != null ? parentCost : 0));
				}
				cost = mTaskWork.get(t);
				if (cost != null) {
					Float parentCost = mTaskWork.get(parentTask);
					mTaskWork.put(parentTask, cost + (parentCost != null ? parentCost : 0));
				}
			}
		}
		if (!mTaskCost.isEmpty()) {
			for (Task t : mTaskList) {
				if (t.getParentTaskId() == -1) {
					Float cost = mTaskCost.get(t);
					if (cost != null) {
						mTotalCost += cost;
					}
					cost = mTaskWork.get(t);
					if (cost != null) {
						mTotalWork += cost;
					}
				}
			}
		}
	}
	
	/**
	 * Built on demand and kept until calc() clears it or calcTaskData replaces it.
	 */
	public TaskData getTaskData() {
		if (mTaskData == null) {
			calcTaskData();
		}
		return mTaskData;
	}

	/**
	 * Per visible row, the segments from calcPathInfos, plus the segments of marked connections
	 * (null when no task is marked).
	 */
	public static final class PathInfos {

		public final PathInfo[][] mPathInfo;
		public final HashSet<PathInfo> mSelectedSet;

		PathInfos(PathInfo[][] pathInfo, HashSet<PathInfo> selectedSet) {
			this.mPathInfo = pathInfo;
			this.mSelectedSet = selectedSet;
		}
	}

	/**
	 * One drawn segment: its kind, whether the connection runs down the list, and the time it
	 * points at. Two segments with equal fields are equal.
	 */
	public static final class PathInfo {
		public static final int PATH_END = 0;
		public static final int PATH_FROM_START = 1;
		public static final int PATH_FROM_END = 2;
		public static final int PATH_VERTICAL = 3;

		public final boolean goesDown;
		public final int type;
		public final int timePosition;

		PathInfo(final boolean goesDown, final int type, final int timePosition) {
			this.goesDown = goesDown;
			this.type = type;
			this.timePosition = timePosition;
		}

		@Override
		public boolean equals(Object o) {
			boolean equal = false;
			if (o instanceof PathInfo) {
				PathInfo other = (PathInfo) o;
				equal = other.goesDown == goesDown && other.type == type && other.timePosition == timePosition;
			}
			return equal;
		}
	}

	/**
	 * Multiplies by 1000; the long parameter keeps large second values from overflowing int.
	 */
	public static long sToMs(long seconds) {
		return seconds * 1000;
	}
	
	/**
	 * A link in a comparator chain: the subclass's onCompare decides, and only a tie goes to the
	 * next comparator.
	 */
	private static abstract class TaskComparator implements Comparator<Task> {

		private final TaskComparator mEqualDelegate;

		TaskComparator(final TaskComparator equalDelegate) {
			mEqualDelegate = equalDelegate;
		}

		protected abstract int onCompare(Task lhs, Task rhs);

		public final int compare(Task lhs, Task rhs) {
			int result = onCompare(lhs, rhs);
			if (result == 0 && mEqualDelegate != null) {
				result = mEqualDelegate.compare(lhs, rhs);
			}
			return result;
		}
	}

	/**
	 * Compares names with the default-locale Collator at PRIMARY strength, so case and accent
	 * differences are ignored; canonical decomposition makes composed and decomposed forms equal.
	 * The public compare(String, String) is also used for resource names.
	 */
	private static final class CollatorTaskComparator extends TaskComparator {

		private final Collator collator = Collator.getInstance();
		private final int directionFactor;

		 CollatorTaskComparator(TaskComparator equalDelegate, int direction) {
			 super(equalDelegate);
			 collator.setStrength(Collator.PRIMARY);
			 collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			 directionFactor = direction;
		 }

		protected int onCompare(Task lhs, Task rhs) {
			return compare(lhs.getName(), rhs.getName());
		}

		public final int compare(String lhs, String rhs) {
			return collator.compare(lhs, rhs) * directionFactor;
		}

	}

	/**
	 * E.g. 1 day, 2 hours, 3 minutes, 4 seconds gives ((24 + 2) × 60 + 3) × 60 + 4 = 93784; the
	 * int arithmetic overflows for very large inputs.
	 */
	public static int toSeconds(final int days, final int hours, final int minutes, final int seconds) {
		return ((days * 24 + hours) * 60 + minutes) * 60 + seconds;
	}

	public static final class SplitTime {

		private StringBuilder sb;
		public final int days;
		public final int hours;
		public final int minutes;
		public final int seconds;

		/**
		 * Splits seconds into whole days, hours, minutes and seconds, e.g. 93784 becomes 1, 2, 3
		 * and 4.
		 */
		public SplitTime(final int time) {
			days = time / 86400; // 24 * 60 * 60
			final int sOfDay = time - days * 86400;
			hours = sOfDay / 3600; // 60 * 60;
			final int sOfHour = sOfDay - hours * 3600;
			minutes = sOfHour / 60;
			seconds = sOfHour - minutes * 60;
		}

		/**
		 * Lists the nonzero parts separated by two spaces, e.g. 1 d  2 h  3 min  4 s; 0 gives an
		 * empty string.
		 */
		@Override
		public String toString() {
			if (null == sb) {
				sb = new StringBuilder();
			}
			sb.setLength(0);
			if (days > 0){
				sb.append(days).append(" d");
			}
			if (hours > 0){
				if (sb.length() > 0){
					sb.append("  ");
				}
				sb.append(hours).append(" h");
			}
			if (minutes > 0){
				if (sb.length() > 0){
					sb.append("  ");
				}
				sb.append(minutes).append(" min");
			}
			if (seconds > 0){
				if (sb.length() > 0){
					sb.append("  ");
				}
				sb.append(seconds).append(" s");
			}
			return sb.toString();
		}

		/**
		 * Like toString but stops after two parts: 93784 gives 1 d  2 h, and 307 gives 5 min  7 s.
		 */
		public String toShortString() {
			if (null == sb) {
				sb = new StringBuilder();
			}
			sb.setLength(0);
			int fields = 0;
			if (days > 0){
				sb.append(days).append(" d");
				++fields;
			}
			if (hours > 0){
				if (sb.length() > 0){
					sb.append("  ");
				}
				sb.append(hours).append(" h");
				++fields;
			}
			if (minutes > 0){
				if (fields < 2) {
					if (sb.length() > 0){
						sb.append("  ");
					}
					sb.append(minutes).append(" min");
					++fields;
				}
			}
			if (seconds > 0){
				if (fields < 2) {
					if (sb.length() > 0){
						sb.append("  ");
					}
					sb.append(seconds).append(" s");
				}
			}
			return sb.toString();		}

	}

	/**
	 * Compares connections by the task on the side chosen first, then by the other side's task on
	 * a tie. Names are compared with String.compareTo here, not the collator, so case matters;
	 * codes other than start and end time compare by name.
	 */
	private class ConnectionComparator implements Comparator<Connection> {

		private int doCompare(int sortType, Task lhs, Task rhs, int ascending) {
			int result;
			switch (sortType) {
			case SORT_STARTTIME:
				result = Integer.compare(lhs.getCalculatedStartTime(), rhs.getCalculatedStartTime());
				break;
			case SORT_ENDTIME:
				result = Integer.compare(lhs.getCalculatedEndTime(), rhs.getCalculatedEndTime());
				break;
			default:
				result = lhs.getName().compareTo(rhs.getName());
				break;
			}
			return result * ascending;
		}

		public int compare(Connection lhs, Connection rhs) {
			int result;
			if (mConnSortIsPredSortFirst) {
				result = doCompare(mConnSortPredecessor, lhs.fromTask, rhs.fromTask, (!mConnSortPredIsAscending ? -1 : 1));
			} else {
				result = doCompare(mConnSortSuccessor, lhs.toTask, rhs.toTask, (!mConnSortSuccIsAscending ? -1 : 1));
			}
			if (0 == result) {
				if (mConnSortIsPredSortFirst) {
					result = doCompare(mConnSortSuccessor, lhs.toTask, rhs.toTask, (!mConnSortSuccIsAscending ? -1 : 1));
				} else {
					result = doCompare(mConnSortPredecessor, lhs.fromTask, rhs.fromTask, (!mConnSortPredIsAscending ? -1 : 1));
				}
			}
			return result;
		}
	}

	/**
	 * Persistence used by Schedule: changes made here are mirrored through these calls, and the
	 * transaction calls bracket batch updates.
	 */
	public interface DataStorage {
		long createSchedule(String name, String details, long absoluteTimeMs, boolean isManual, String filename);	
		long addTask(long scheduleId, String name, String details, int duration, int calendarId);
		long addTask(long scheduleId, long externalUid, String name, String details, int position, int duration, int notify, String uri, int startTimeInSeconds, int progressTimeInSeconds, int progress,
				long groupId, long calendarId, boolean isAutomatic, boolean isMilestone);
		long addResource(long id, long externalUid, String name, int type, String code, String group, String email, String notes, long baseCalendarUID);
		long addOrUpdateResCost(long resCostIndex, long resouceId, final long fromDate, final long toDate, final float rateStandard, 
				final int rateStandardFormat, final float rateOvertime, final int rateOvertimeFormat, final int costPerUse);
		long addOrUpdateResourceAvailability(final long availabilityuUid, final long resourceId, final long fromDate, 
				final long toDate, final int units);
		void addResAssignment(long taskExtId, long resourceId, long resAsExtUid);
		void beginTransaction();
		long addConnection(long scheduleId, long fromTaskId, long toTaskId, int type, int delay);
		void changeConnection(long connId, int newval);
		void changeGroupShrunken(long taskId, boolean shrink);
		void changeParentTask(long taskId, long id);
		void changeSchedule(long scheduleId, String name, String details, int duration, int size, int connectionSize,
				String filename, long lastModified);
		void changeTask(long scheduleId, long taskId, long extId, String name, String details, int pos, int duration, int notify, String uri, int startTimeInSeconds, int endTimeInSeconds,
				int plannedStartTimeInSeconds, int plannedEndTimeInSeconds, int startTimeDB, int progressTimeInSeconds, int progress, int priority, long groupId,
				boolean isShrunken, long calendarId, boolean isAutomatic, boolean isMilestone);
		void changeTaskInCalc(long taskId, int startTimeInSeconds, int endTimeInSeconds, int progressInSeconds, int progressPercent);
		void changeTaskPosition(long taskId, int i);
		void changeTotalProgress(long scheduleId, int progressSum, boolean isCompleted);
		void deleteResource(long resourceKey);
		void deleteResourceAvailability(long availabilityId);
		void deleteResourceCost(long resCostIndex);
		void endTransaction();
		void removeAllConnections(long scheduleId);
		void removeConnection(long scheduleId, long connId);
		void removeResAssignment(long taskKey, long resKey);
		void removeTask(long scheduleId, long taskId);
		void removeTaskManualStart(long scheduleId, long taskId);
		void setTaskHasManualStart(long scheduleId, long taskId, int manualStartTime);
		void setTransactionSuccessful();
		void updateBaseCalendar(long scheduleId, long matchUID);
		void updateLastChanged(long scheduleId, long lastModified);
		void updateRawConnectionSort(long scheduleId, int rawConnectionSort);
		void updateRawTaskSort(long scheduleId, int rawTaskSort);
		void updateTaskPos(HashMap<Long, Integer> positions);
	}
	
	/**
	 * Called by setModifiedNow after the new modification time is stored.
	 */
	public interface OnModification {
		void onModification();
	}
}
