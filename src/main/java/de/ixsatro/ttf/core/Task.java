/*
 * Models one schedulable task in a project graph and works out its calculated start and end times
 * from dependencies, hierarchy, manual start and pauses. Tasks link through Connection objects and
 * through a parent pointer plus an optional child list. A source task holds each connection in
 * outConnections and the destination holds it in inConnections. A task with children spans its
 * children's times. resetTimeCalculation clears calculated starts and island marks, which calc and
 * calcIslands later fill. calc reports whether a start (or a parent's duration) changed. The
 * static sCurrentTime is shared by every task and feeds running pauses, manual starts and
 * moved-connection offsets.
 */
package de.ixsatro.ttf.core;

import de.ixsatro.ttf.calendar.PrjCalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Identity rests on id alone, and the graph links (connections, parent, children) are plain object
 * references rather than ids.
 */
public final class Task extends NamedObject {
    /**
     * Bit flags combined in notify; getNotificationTime inspects only NOTIFY_START and NOTIFY_END,
     * and all bits are passed through as Notification.notifications.
     */
    public static final int NOTIFY_START = 0x1;
    public static final int NOTIFY_END = 0x2;
    public static final int NOTIFY_VIBRATE = 0x4;
    public static final int NOTIFY_BEEP = 0x8;
    public static final int NOTIFY_TTS = 0x20;
    public static final int NOTIFY_SOUND = 0x40;
    private int notify;
    /**
     * Integer.MIN_VALUE marks a calculated start or island level that is not set; calc skips
     * children and connection results carrying it.
     */
    private static final int NO_TIME_SET = Integer.MIN_VALUE;
    /**
     * Zero serves as the lower bound for durations, as the "not cached" marker of mCurrentDuration
     * and as the "start now" value of mManualStartTime.
     */
    private static final int MINIMAL_DURATION = 0;
    private int mPlannedStartTime;
    private int mPlannedEndTime;
    /**
     * Holds STARTTIME_TYPE_EARLIEST or STARTTIME_TYPE_PLANNED; resetTimeCalculation restores the
     * planned start only for automatic tasks that are not of the earliest type.
     */
    private int mStarttimeType;
    public static final int STARTTIME_TYPE_EARLIEST = 0;
    public static final int STARTTIME_TYPE_PLANNED = 1;
    /**
     * Written by setCalculatedStartTime, calc and resetTimeCalculation; NO_TIME_SET after a reset
     * until calc fills it.
     */
    private int mCalculateStartTime;
    private int mCalculatedEndTime;
    private int mDuration;
    public final long id;
    public final long externalUID;
    private PrjCalendar mCalendar;
    private long mCalendarId;
    private int mPriority;
    /**
     * removeConnection keeps both lists in step by deleting a connection from its source's
     * outgoing list and its destination's incoming list together.
     */
    final ArrayList<Connection> outConnections = new ArrayList<>(5);
    final ArrayList<Connection> inConnections = new ArrayList<>(5);
    private String uri;
    private boolean mIsAutomatic;
    private Task mParentTask;
    private int mOutlineLevel;
    private String mOutlineNumber;
    private ArrayList<Task> mChildTasks = null;
    private boolean mIsShrunken;
    /**
     * Island level stamped by calcIslands; NO_TIME_SET means the task is not grouped yet, see
     * hasLevel.
     */
    private int mIsland = NO_TIME_SET;
    private boolean mIsMilestone;
    private int mProgress;
    private int mProgressTime;
    /**
     * -1 means no manual start, 0 means start at sCurrentTime, and a positive value is a fixed
     * manual start; calc applies the last two only when its computed start lies before
     * sCurrentTime.
     */
    private int mManualStartTime = -1;
    /**
     * Parallel arrays of pause intervals; an end of 0 marks a pause that is still running.
     */
    private int[] mPauseStart = new int[0];
    private int[] mPauseEnd = new int[0];
    /**
     * Cached leaf duration including pause time; MINIMAL_DURATION tells getDuration to recompute
     * it.
     */
    private int mCurrentDuration = MINIMAL_DURATION;
    /**
     * Shared by all tasks; startPause overwrites it, and getDuration, calc and both calcStarttime
     * overloads read it as the current time.
     */
    public static int   sCurrentTime;

    /**
     * Any call fails with NoSuchMethodException, so a Task can only be built through the
     * package-private constructor below.
     */
    @SuppressWarnings("unused")
    private Task() throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Task) && id == ((Task) obj).id;
    }

    /**
     * Folds the upper and lower 32 bits of id, so tasks that are equal by id always get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return 5 * 41 + (int) (id ^ (id >>> 32));
    }

    /**
     * Order matters: mIsAutomatic is set before setDuration and setCalculatedStartTime so they
     * know whether to derive the end. The duration is clamped to at least 0. mCalculatedEndTime is
     * assigned after setCalculatedStartTime, so the passed end replaces the start-plus-duration
     * value derived for non-automatic tasks.
     */
    Task(long _id, long _externalUID, String _name, String _description, int _starttimeCalculated, int _endtimeCalculated,
         int _plannedStarttime, int _plannedEndtime, int _starttimeType, int _duration, int _notify, String _uri,
         Task _parentTask, boolean _isShrunken, boolean _isAutomatic, boolean _isMilestone, PrjCalendar _calendar) {
        this.id = _id;
        this.externalUID = _externalUID;
        this.setName(_name);
        this.setDescription(_description);
        this.notify = _notify;
        this.mIsAutomatic = _isAutomatic;
        this.mIsMilestone = _isMilestone;
        this.setDuration(Math.max(_duration, MINIMAL_DURATION));
        this.uri = _uri;
        this.mParentTask = _parentTask;
        this.mIsShrunken = _isShrunken;
        this.setCalendar(_calendar);
        this.setCalculatedStartTime(_starttimeCalculated);
        this.mCalculatedEndTime = _endtimeCalculated;
        this.setPlannedStartTime(_plannedStarttime);
        this.setPlannedEndTime(_plannedEndtime);
        this.setStarttimeType(_starttimeType);
    }

    void addConnection(Connection _connection) {
        this.outConnections.add(_connection);
    }

    void addConnectionDestination(Connection _connection) {
        this.inConnections.add(_connection);
    }

    /**
     * Also sets the cached current duration to the new value, so getDuration returns it without
     * pause time until a pause method clears the cache. Non-automatic tasks get their end moved to
     * start plus duration.
     */
    public void setDuration(int _duration) {
        this.mDuration = _duration;
        this.mCurrentDuration = _duration;
        if (!this.mIsAutomatic) {
            mCalculatedEndTime = mCalculateStartTime + _duration;
        }
    }

    public void setNotify(int _notify, String _uri) {
        this.notify = _notify;
        this.uri = _uri;
    }

    public boolean isNotifyStart() {
        return (this.notify & NOTIFY_START) != 0;
    }

    public boolean isNotifyEnd() {
        return (this.notify & NOTIFY_END) != 0;
    }

    public int getNotify() {
        return this.notify;
    }

    /**
     * NOTIFY_START wins when both bits are set; -1 when neither is set, which getNotification
     * treats as no notification.
     */
    public int getNotificationTime() {
        if (this.isNotifyStart()) {
            return getCalculatedStartTime();
        } else if (this.isNotifyEnd()) {
            return getCalculatedEndTime();
        } else
            return -1;
    }

    public void setPlannedStartTime(int _plannedStartTime) {
        this.mPlannedStartTime = _plannedStartTime;
    }

    public void setPlannedEndTime(int _plannedEndTime) {
        this.mPlannedEndTime = _plannedEndTime;
    }

    public int getPlannedStartTime() {
        return this.mPlannedStartTime;
    }

    public int getPlannedEndTime() {
        return this.mPlannedEndTime;
    }

    public void setStarttimeType(int _starttimeType) {
        this.mStarttimeType = _starttimeType;
    }

    public int getStarttimeType() {
        return this.mStarttimeType;
    }

    /**
     * For non-automatic tasks the end follows as start plus mDuration, the base value without
     * pause time.
     */
    public void setCalculatedStartTime(int _starttimeCalculated) {
        this.mCalculateStartTime = _starttimeCalculated;
        if (!this.mIsAutomatic) {
            this.mCalculatedEndTime = this.mCalculateStartTime + this.mDuration;
        }
    }

    public int getCalculatedStartTime() {
        return this.mCalculateStartTime;
    }

    public int getCalculatedEndTime() {
        return this.mCalculatedEndTime;
    }

    public void setProgressTime(int progressDate) {
        this.mProgressTime = progressDate;
    }

    public int getProgressTime() {
        return this.mProgressTime;
    }

    /**
     * Linear search of outgoing connections by destination id; returns the first match, or null
     * when none matches.
     */
    public Connection connectionToTask(long _destinationTaskID) {
        Connection con;
        for (int i = 0, size = this.outConnections.size(); i < size; i++) {
            con = this.outConnections.get(i);
            if (con.toTask.id == _destinationTaskID)
                return con;
        }
        return null;
    }

    /**
     * Mirror of connectionToTask over incoming connections, matching on the source id.
     */
    public Connection connectionFromTask(long _sourceTaskID) {
        Connection con;
        for (int i = 0, size = this.inConnections.size(); i < size; i++) {
            con = this.inConnections.get(i);
            if (con.fromTask.id == _sourceTaskID)
                return con;
        }
        return null;
    }

    /**
     * Immutable value holding a task's notification time, flag bits, name and uri at the moment it
     * was built.
     */
    public static final class Notification implements Serializable {
        public final int time;
        public final int notifications;
        public final String text;
        public final String uri;

        Notification(int _time, int _notifications, String _text, String _uri) {
            this.time = _time;
            this.notifications = _notifications;
            this.text = _text;
            this.uri = _uri;
        }
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String _uri) {
        this.uri = _uri;
    }

    public boolean hasIncomingConnection() {
        return (this.inConnections.size() > 0);
    }

    public boolean hasOutgoingConnection() {
        return (this.outConnections.size() > 0);
    }

    /**
     * True only for the "start now" value 0; hasStartedManualStart covers fixed positive times,
     * and -1 makes both false.
     */
    public boolean hasActiveManualStart() {
        return this.mManualStartTime == MINIMAL_DURATION;
    }

    public boolean hasStartedManualStart() {
        return this.mManualStartTime > 0;
    }

    public void setManualStartTime(int _time) {
        this.mManualStartTime = _time;
    }

    public int getManualStartTime() {
        return this.mManualStartTime;
    }

    public void setProgress(int _progress) {
        this.mProgress = _progress;
    }

    public void setPriority(int _priority) {
        this.mPriority = _priority;
    }

    public int getOutlineLevel() {
        return this.mOutlineLevel;
    }

    void setOutlineLevel(int _outlineLevel) {
        this.mOutlineLevel = _outlineLevel;
    }

    public String getOutlineNumber() {
        return this.mOutlineNumber;
    }

    void setOutlineNumber(String _outlineNumber) {
        this.mOutlineNumber = _outlineNumber;
    }

    /**
     * Builds a fresh snapshot on each call from the current calculated times; returns null when
     * neither the start nor the end bit is set.
     */
    public Notification getNotification() {
        int time = getNotificationTime();
        if (time != -1) {
            return new Notification(time, this.notify, this.getName(), getUri());
        }
        return null;
    }

    /**
     * Appends the notification only when it is non-null and returns it either way, so a null
     * result means nothing was queued.
     */
    Notification addTaskNotification(ArrayList<Notification> notificationQueue) {
        final Notification n = getNotification();
        if (n != null) {
            notificationQueue.add(n);
        }
        return n;
    }

    /**
     * Searches from the end of the list. The destination's incoming entry is removed before the
     * outgoing one, so both sides drop the connection. Returns false and changes nothing when no
     * outgoing connection has that id.
     */
    boolean removeConnection(long connectionId) {
        Connection connection;
        for (int i = this.outConnections.size() - 1; i >= 0; i--) {
            connection = this.outConnections.get(i);
            if (connection.id == connectionId) {
                connection.toTask.removeConnectionDestination(connection.id);
                this.outConnections.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first incoming connection with that id and stops at once, so the fixed loop
     * bound never runs past the shortened list.
     */
    private void removeConnectionDestination(long connectionId) {
        for (int i = 0, size = this.inConnections.size(); i < size; i++) {
            if (this.inConnections.get(i).id == connectionId) {
                this.inConnections.remove(i);
                return;
            }
        }
    }

    /**
     * Looks for connection types 0 and 1 whatever their active state; type 2 does not count here.
     */
    private boolean hasStartTimeEnforcingConnection() {
        boolean result = false;
        for (Connection connection : inConnections) {
            if (connection.type == 0 || connection.type == 1) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only automatic tasks change their times. Parents, calls with keepStartTime, earliest-type
     * tasks and tasks with an incoming type 0 or 1 connection get NO_TIME_SET so calc recomputes
     * them. Other automatic tasks are pinned to their planned start and end, corrected by their
     * calendar. Every task loses its island level.
     */
    void resetTimeCalculation(boolean keepStartTime) {
        if (this.mIsAutomatic) {
            // automatic parent tasks work on a fixed starttime and will be calculated by their childs
            if (isParentTask() || keepStartTime || (mStarttimeType == Task.STARTTIME_TYPE_EARLIEST
                    || hasStartTimeEnforcingConnection())) {
                mCalculateStartTime = Task.NO_TIME_SET;
            } else {
                final PrjCalendar calendar = getCalendar();
                if (calendar != null) {
                    mCalculateStartTime = calendar.correctStart(mPlannedStartTime);
                    mCalculatedEndTime = calendar.correctEnd(mPlannedStartTime, mDuration);
                }
            }
        }
        clearIsland();
    }

    private void clearIsland() {
        mIsland = NO_TIME_SET;
    }

    //calculates endtimeCalculated as side effect
    /**
     * calculate new starttime
     *
     * @return true if the start time (or for a parent task its duration) has changed
     */
    boolean
    calc(int minStart, HashMap<Long, Task> tasks, final ArrayList<Long> movedConnections,
         final ArrayList<Integer> movedConnectionOffset, final ArrayList<Integer> movedConnectionFinal,
         HashMap<Long, Integer> earliestStartTask,
         HashMap<Long, Integer> dependentLatestEndTask) {
        // Non-automatic tasks keep their start and never report a change; only the end is
        // refreshed, through getDuration, so pause time is included.
        if (!this.isAutomatic()) {
            this.mCalculatedEndTime = this.mCalculateStartTime + getDuration();
            return false;
        }
        int size;
        final Task thisTask = this;
        final PrjCalendar calendar = thisTask.getCalendar();
        int oldStarttime = this.mCalculateStartTime;
        // Sentinels for the min/max scan over children; if either survives the scan, no child had
        // a usable time.
        int localCalcStarttime = Integer.MAX_VALUE;
        int localCalcEndtime = Integer.MIN_VALUE;
        // PARENT TASK
        final ArrayList<Task> childTasks = this.mChildTasks;
        // A parent spans its children: its start is the earliest child start and its end the
        // latest child end, ignoring unset values. Example: children 100-150 and 120-200 give
        // start 100, end 200, duration 100.
        if (childTasks != null) {
            size = childTasks.size();
            int duration;
            Task childtask;
            int calcEndTtime, calcStartTime;
            for (int i = 0; i < size; i++) {
                childtask = childTasks.get(i);
                calcStartTime = childtask.getCalculatedStartTime();
                calcEndTtime = childtask.getCalculatedEndTime();
                // compare absolute values
                if (calcStartTime != Task.NO_TIME_SET)
                    localCalcStarttime = Math.min(localCalcStarttime, calcStartTime);
                if (calcEndTtime != Task.NO_TIME_SET)
                    localCalcEndtime = Math.max(localCalcEndtime, calcEndTtime);
            }
            // Returns true without touching this task when no child has a set start or no child
            // has a set end.
            if (localCalcStarttime == Integer.MAX_VALUE || localCalcEndtime == Integer.MIN_VALUE) return true;
            oldStarttime = this.mCalculateStartTime;
            duration = this.mDuration;
            this.mDuration = localCalcEndtime - localCalcStarttime;
            this.mCalculateStartTime = localCalcStarttime;
            this.mCalculatedEndTime = localCalcEndtime;
            // With a project calendar both start and end may widen from the two maps; without one
            // only the end widens, and the duration is then recomputed from it.
            if (calendar != null && calendar.mId != -1L) {
                // widen start and end time of this parent task by the earliest start and latest dependent end
                if (earliestStartTask.containsKey(id)) {
                    // Reads dependentLatestEndTask under the same id, so both maps need an entry
                    // for this task.
                    this.mCalculateStartTime = Math.min(this.mCalculateStartTime, earliestStartTask.get(id));
                    this.mCalculatedEndTime = Math.max(this.mCalculatedEndTime, dependentLatestEndTask.get(id));
                }
            } else {
                if (dependentLatestEndTask.containsKey(id)) {
                    this.mCalculatedEndTime = Math.max(this.mCalculatedEndTime, dependentLatestEndTask.get(id));
                    this.mDuration = this.mCalculatedEndTime - this.mCalculateStartTime;
                }
            }
            // Compares the children's earliest start, not the widened start, with the old start,
            // and also reports a changed duration.
            return localCalcStarttime != oldStarttime || this.mDuration != duration;
        }

        int calcStart;
        Connection incomeCon;

        //2. direct or inherited connections
        calcStart = oldStarttime;
        Task currentTask = this.mParentTask;
        size = this.inConnections.size();
        // Chooses between calendar-corrected scheduling and plain start-plus-duration arithmetic.
        boolean hasProjectCalendar = calendar != null && calendar.mId != -1L;
        // first incoming connections
        if (hasProjectCalendar) {
            // An unset previous start begins the max at 0 instead of Integer.MIN_VALUE.
            calcStart = oldStarttime == Task.NO_TIME_SET ? Task.MINIMAL_DURATION : oldStarttime;
            // Without its own incoming connections, the task takes every active incoming
            // connection of each ancestor into account. The walk follows parent ids through the
            // tasks map and ends when tasks.get returns null.
            if (currentTask != null && !this.hasIncomingConnection()) {
                while (currentTask != null) {
                    final ArrayList<Connection> avsconnections = currentTask.inConnections;
                    final int s = avsconnections.size();
                    if (s > 0) {
                        for (int c = 0; c < s; c++) {
                            incomeCon = avsconnections.get(c);
                            if (incomeCon.isActive())
                                calcStart =
                                        Math.max(calcStart, calcStarttime(incomeCon, incomeCon.fromTask, this,
                                                movedConnections, movedConnectionOffset, movedConnectionFinal));
                        }
                    }
                    currentTask = tasks.get(currentTask.getParentTaskId());
                }
            }
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    incomeCon = this.inConnections.get(i);
                    if (incomeCon.isActive()) {
                        int newDate = calcStarttime(incomeCon, incomeCon.fromTask, this,
                                movedConnections, movedConnectionOffset, movedConnectionFinal);
                        // Connections whose source has no calculated start return NO_TIME_SET and
                        // are skipped.
                        if (newDate != Task.NO_TIME_SET)
                            calcStart = Math.max(calcStart, newDate);
                    }
                }
            }
            // The manual start applies only when the computed start lies before sCurrentTime.
            // Example: with sCurrentTime 1000 and calcStart 800, value 0 gives 1000, value 900
            // gives 900 and value -1 keeps 800.
            if (mManualStartTime >= 0 && calcStart < sCurrentTime) {
                if (mManualStartTime == 0)
                    calcStart = sCurrentTime;
                else
                    calcStart = mManualStartTime;
            }
            calcStart = Math.max(minStart, calcStart);
            // Only a changed raw start is corrected; correctEnd then derives the end from the
            // corrected start and mDuration, which excludes pause time.
            if (calcStart != this.mCalculateStartTime) {
                // correct start in direction future
                this.mCalculateStartTime = calendar.correctStart(calcStart);
                this.mCalculatedEndTime = calendar.correctEnd(this.mCalculateStartTime, this.mDuration);
            }
        } else {
            // NO WORKING-TIME CALENDAR
            if (currentTask != null && !this.hasIncomingConnection()) {
                while (currentTask != null) {
                    final ArrayList<Connection> avsconnections = currentTask.inConnections;
                    final int s = avsconnections.size();
                    if (s > 0) {
                        for (int c = 0; c < s; c++) {
                            incomeCon = avsconnections.get(c);
                            if (incomeCon.isActive())
                                calcStart =
                                        Math.max(calcStart, calcStarttime(incomeCon, incomeCon.fromTask, this, true,
                                                movedConnections, movedConnectionOffset, movedConnectionFinal));
                        }
                    }
                    currentTask = tasks.get(currentTask.getParentTaskId());
                }
            }
            if (size > 0) {
                int newDate;
                for (int i = 0; i < size; i++) {
                    incomeCon = this.inConnections.get(i);
                    if (incomeCon.isActive()) {
                        newDate = calcStarttime(incomeCon, incomeCon.fromTask, this, true,
                                movedConnections, movedConnectionOffset, movedConnectionFinal);
                        if (newDate != Task.NO_TIME_SET)
                            calcStart = Math.max(calcStart, newDate);
                    }
                }
            }
            // Active outgoing connections other than type 2 are also evaluated backwards from
            // their destination's start, and that result can only raise calcStart.
            if ((size = this.outConnections.size()) > 0) {
                int newDate;
                for (int i = 0; i < size; i++) {
                    incomeCon = outConnections.get(i);
                    if (incomeCon.isActive() && incomeCon.type != 2) {
                        newDate = calcStarttime(incomeCon, this, incomeCon.toTask, false,
                                movedConnections, movedConnectionOffset, movedConnectionFinal);
                        if (newDate != Task.NO_TIME_SET)
                            calcStart = Math.max(calcStart, newDate);
                    }
                }
            }
            if (mManualStartTime >= 0 && calcStart < sCurrentTime) {
                if (mManualStartTime == 0)
                    calcStart = sCurrentTime;
                else
                    calcStart = mManualStartTime;
            }
            calcStart = Math.max(minStart, calcStart);
            // earliestStartTask caps the start from above after minStart is applied, so it can
            // pull the start below minStart.
            if (earliestStartTask.containsKey(id)) {
                calcStart = Math.min(calcStart, earliestStartTask.get(id));
            }
            this.mCalculateStartTime = calcStart;
            // The end is start plus getDuration, which includes pause time, unlike the calendar
            // branch.
            this.mCalculatedEndTime = mCalculateStartTime + getDuration();
        }
        // Change is judged against the start captured at entry, not against any intermediate
        // value.
        return oldStarttime != this.mCalculateStartTime;
    }

    /**
     * Calendar-aware start for toTask implied by conn. Type 2 takes the source's end, recomputed
     * through its calendar for automatic leaf sources, then moved onto toTask's working time
     * unless it already equals toTask's start. Type 1 asks toTask's calendar via startOfTask with
     * the source's end and toTask's duration. Other types keep the source's start. Delay and
     * offset are added unless the source start is unset.
     */
    private int calcStarttime(Connection conn, Task fromTask, Task toTask, ArrayList<Long> movedConnections,
                              final ArrayList<Integer> movedConnectionOffset, final ArrayList<Integer> movedConnectionFinal) {
        int newDate = fromTask.mCalculateStartTime;
        int cID = -1;
        int offset = 0;
        // For a moved connection at index cID, the offset is its final time (sCurrentTime when
        // that is 0) minus its recorded offset. Example: recorded 100, final 0 and sCurrentTime
        // 160 give an offset of 60.
        if (movedConnections != null && (cID = movedConnections.indexOf(conn.id)) != -1) {
            final int connectionEndTime = movedConnectionFinal.get(cID);
            offset = -movedConnectionOffset.get(cID) + (connectionEndTime != 0 ? connectionEndTime : Task.sCurrentTime);
        }
        if (newDate != Task.NO_TIME_SET) {
            switch (conn.type) {
                case 2:
                    try {
                        if (fromTask.isAutomatic() && !fromTask.isParentTask())
                            newDate =
                                    fromTask.getCalendar().correctEnd(newDate, fromTask.mDuration);
                        else
                            newDate = fromTask.getCalculatedEndTime();
                        if (newDate != toTask.mCalculateStartTime)
                            newDate = toTask.getCalendar().correctStart(newDate);
                    } catch (NullPointerException e) {
                        throw new RuntimeException("f " + fromTask + "  ca " +
                                (fromTask != null ? fromTask.getCalendar() : ""), e);
                    }
                    break;
                case 1: {
                    int endTime;
                    if (fromTask.isAutomatic() && !fromTask.isParentTask())
                        endTime = fromTask.getCalendar().correctEnd(newDate, fromTask.mDuration);
                    else
                        endTime = fromTask.getCalculatedEndTime();
                    newDate = toTask.getCalendar().startOfTask(endTime, toTask.mDuration);
                }
            }
            newDate = newDate + conn.delay + offset;
        }
        return newDate;
    }

    /**
     * Calendar-free variant. Forward computes toTask's start: type 2 is source start plus source
     * duration, type 1 aligns both ends, other types align starts, then delay and offset are
     * added. Backward derives the source start from the destination start and subtracts them.
     * Example, type 2 with source duration 50 and delay 10: forward from start 100 gives 160,
     * backward from 160 gives 100.
     */
    private int calcStarttime(Connection conn, Task fromTask, Task toTask, boolean forward,
                              final ArrayList<Long> movedConnections, final ArrayList<Integer> movedConnectionOffset,
                              final ArrayList<Integer> movedConnectionFinal) {
        int newDate;
        int offset = 0;
        int cID = -1;
        if (movedConnections != null && (cID = movedConnections.indexOf(conn.id)) != -1) {
            final int connectionEndTime = movedConnectionFinal.get(cID);
            offset = -movedConnectionOffset.get(cID) + (connectionEndTime != 0 ? connectionEndTime : Task.sCurrentTime);
        }
        if (forward) {
            newDate = fromTask.mCalculateStartTime;
            if (newDate != Task.NO_TIME_SET) {
                switch (conn.type) {
                    case 2:
                        newDate += fromTask.getDuration();
                        break;
                    case 1:
                        newDate += fromTask.getDuration() - toTask.getDuration();
                }
                newDate = newDate + conn.delay + offset;
            }
        } else {
            newDate = toTask.mCalculateStartTime;
            if (newDate != Task.NO_TIME_SET) {
                switch (conn.type) {
                    case 2:
                        newDate -= fromTask.getDuration();
                        break;
                    case 1:
                        newDate += toTask.getDuration() - fromTask.getDuration();
                }
                newDate = newDate - conn.delay - offset;
            }
        }
        return newDate;
    }

    boolean hasLevel() {
        return this.mIsland != NO_TIME_SET;
    }

    /**
     * Breadth-first fill that stamps level on every task reachable through active connections
     * other than type 2, in either direction. A task is stamped before it is queued, so each is
     * queued at most once per level and cycles end. The start task is stamped up front and handled
     * first because the queue starts empty.
     */
    void calcIslands(int level) {
        Task task = this;
        this.mIsland = level;
        final LinkedList<Task> tasks = new LinkedList<>();
        do {
            if (tasks.size() > 0)
                task = tasks.removeFirst();

            final ArrayList<Connection> outs = task.outConnections;
            final int s = outs.size();
            for (int i = 0; i < s; i++) {
                final Connection con = outs.get(i);
                if (con.isActive() && con.type != 2) {
                    final Task toTask = con.toTask;
                    if (toTask.mIsland != level) {
                        toTask.mIsland = level;
                        tasks.add(toTask);
                    }
                }
            }

            final ArrayList<Connection> ins = task.inConnections;
            final int n = ins.size();
            for (int i = 0; i < n; i++) {
                final Connection con = ins.get(i);
                if (con.isActive() && con.type != 2) {
                    final Task fromTask = con.fromTask;
                    if (fromTask.mIsland != level) {
                        fromTask.mIsland = level;
                        tasks.add(fromTask);
                    }
                }
            }
        } while (tasks.size() > 0);
    }

    /**
     * Stores the given arrays themselves, not copies, so later writes to them change this task's
     * pauses; mismatched lengths throw IllegalStateException before anything is stored.
     */
    public void setPauses(int[] start, int[] end) {
        if (start.length != end.length)
            throw new IllegalStateException("Arrays have different size: "+Arrays.toString(start)+", "+Arrays.toString(end));
        mPauseStart = start;
        mPauseEnd = end;
        // currentDuration will be adjusted at next getDuration() call
        mCurrentDuration = MINIMAL_DURATION;
    }

    /**
     * Paused when the last pause has no end yet, meaning its end is 0.
     */
    public boolean isPaused() {
        return mPauseEnd.length > 0 && mPauseEnd[mPauseEnd.length - 1] == 0;
    }

    public boolean hasPauses() {
        return mPauseStart.length > 0;
    }

    /**
     * @param _time time when pause starts
     */
    public void startPause(int _time) {
        // Also moves the shared current time to the pause start, which changes running-pause
        // durations for every task.
        sCurrentTime = _time;
        // Each call grows both arrays by one and adds an open entry with end 0.
        final int size = mPauseStart.length;
        final int[] ps = new int[size + 1];
        final int[] pe = new int[size + 1];
        if (size > 0) {
            System.arraycopy(mPauseStart, 0, ps, 0, size);
            System.arraycopy(mPauseEnd, 0, pe, 0, size);
        }
        ps[size] = _time;
        pe[size] = 0;
        mPauseStart = ps;
        mPauseEnd = pe;
        // currentDuration will be adjusted at next getDuration() call
        mCurrentDuration = MINIMAL_DURATION;
    }

    /**
     * @param _time time when pause ends
     */
    public void stopPause(int _time) {
        // Closes only the last pause; with no pauses the index is -1 and
        // ArrayIndexOutOfBoundsException is thrown.
        mPauseEnd[mPauseEnd.length - 1] = _time;
        // currentDuration will be adjusted at next getDuration() call
        mCurrentDuration = MINIMAL_DURATION;
    }

    public void deletePauses() {
        this.mPauseStart = new int[0];
        this.mPauseEnd = new int[0];
        // currentDuration will be adjusted at next getDuration() call
        mCurrentDuration = MINIMAL_DURATION;
    }

    public void setMilestone(boolean isMilestone) {
        this.mIsMilestone = isMilestone;
    }

    public boolean isMilestone() {
        return this.mIsMilestone;
    }

    /**
     * With a valid calendar, returns the working time between the calculated start and end
     * multiplied by 60; otherwise falls back to getDuration.
     */
    public int getCalendarDuration() {
        if (PrjCalendar.isValidCalendar(mCalendar))
            return mCalendar.calcDuration(mCalculateStartTime, mCalculatedEndTime)*60;

        return getDuration();
    }

    /**
     * Parents return the span calc gave them directly, without pauses or caching.
     */
    public int getDuration() {
        if (mChildTasks != null) {
            return this.mDuration;
        } else {
            // A cached total returns early; a real total of 0 cannot be told apart from "not
            // cached" and is recomputed on each call.
            if (mCurrentDuration != MINIMAL_DURATION) return mCurrentDuration;

            // loop through pauses
            int calcDuration =  mDuration;
            boolean finished = true;
            for (int i = 0; i < mPauseStart.length; i++) {
                long end = mPauseEnd[i];
                long start = mPauseStart[i];
                // Closed pauses add their length, and an open one adds time up to sCurrentTime.
                // Example: base 120 with pauses 100-130 and 200-open at sCurrentTime 250 gives
                // 120+30+50 = 200, not cached. After stopPause(260) the total is 210 and is
                // cached.
                if (end != 0)
                    calcDuration += end - start;
                else {
                    calcDuration += sCurrentTime - start;
                    finished = false;
                }
            }
            // cache the duration only if no pause is still running
            if (finished)
                mCurrentDuration = calcDuration;
            return calcDuration;
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public int getPriority() {
        return mPriority;
    }

    int getPauses() {
        return mPauseStart.length;
    }

    int getPauseStart(int index) {
        return mPauseStart[index];
    }

    int getPauseEnd(int index) {
        return mPauseEnd[index];
    }

    /**
     * Returns copies, so changing them does not alter the task's connection lists.
     */
    public ArrayList<Connection> getIncomingConnection() {
        return new ArrayList<>(inConnections);
    }

    public ArrayList<Connection> getOutgoingConnection() {
        return new ArrayList<>(outConnections);
    }

    /**
     * Incoming connections come first, then outgoing, in a new list.
     */
    public ArrayList<Connection> getConnections() {
        ArrayList<Connection> list = new ArrayList<>(outConnections.size() + inConnections.size());
        list.addAll(inConnections);
        list.addAll(outConnections);
        return list;
    }

    /**
     * -1 stands for no parent; calc passes this id to tasks.get when walking ancestors.
     */
    public long getParentTaskId() {
        return this.mParentTask != null ? this.mParentTask.id : -1;
    }

    Task getParentTask() {
        return mParentTask;
    }

    void setParentTask(Task parentTask) {
        this.mParentTask = parentTask;
    }

    /**
     * The first child turns the task into an automatic non-milestone parent; later children are
     * only appended.
     */
    void addChildTask(Task childtask) {
        if (mChildTasks == null) {
            setAutomatic(true);
            setMilestone(false);
            mChildTasks = new ArrayList<>();
        }
        mChildTasks.add(childtask);
    }

    ArrayList<Task> getChildTasks() {
        return mChildTasks;
    }

    /**
     * The list is dropped when it empties, so isParentTask turns false again; the automatic flag
     * stays as it is.
     */
    void deleteChildTask(Task task) {
        if (this.mChildTasks != null) {
            this.mChildTasks.remove(task);
            if (this.mChildTasks.isEmpty()) {
                this.mChildTasks = null;
            }
        }
    }

    public boolean isParentTask() {
        return mChildTasks != null;
    }

    public int getChildSize() {
        return mChildTasks == null ? 0 : mChildTasks.size();
    }

    /**
     * Requires children: with none, mChildTasks is null and this throws NullPointerException.
     */
    public Task getChild(int position) {
        return this.mChildTasks.get(position);
    }

    public boolean hasParentTask() {
        return this.mParentTask != null;
    }

    public boolean isCollapsed() {
        return this.mIsShrunken;
    }

    public void setCollapsed(boolean _isShrunken) {
        this.mIsShrunken = _isShrunken;
    }

    /**
     * Only automatic tasks measure with their own calendar; non-automatic tasks use
     * PrjCalendar.sAlwaysWork.
     */
    public int calcTaskDuration() {
        return (mCalendar != null && this.isAutomatic() ? mCalendar : PrjCalendar.sAlwaysWork)
                .calcDuration(getCalculatedStartTime(), getCalculatedEndTime());
    }

    public PrjCalendar getCalendar() {
        return mCalendar;
    }

    public long getCalendarId() {
        return this.mCalendarId;
    }

    /**
     * Null calendars, and ones with no total time or no working days, are replaced by
     * PrjCalendar.sAlwaysWork with a calendar id of -1.
     */
    public void setCalendar(PrjCalendar calendar) {
        if (calendar != null && calendar.getTotalTime() > 0 && calendar.getWorkingDays() > 0) {
            this.mCalendar = calendar;
            this.mCalendarId = calendar.mId;
        } else {
            this.mCalendar = PrjCalendar.sAlwaysWork;
            this.mCalendarId = -1L;
        }
    }

    public void setAutomatic(boolean isAutomatic) {
        this.mIsAutomatic = isAutomatic;
    }

    public boolean isAutomatic() {
        return this.mIsAutomatic;
    }
}
