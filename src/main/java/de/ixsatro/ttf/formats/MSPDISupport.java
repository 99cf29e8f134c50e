/*
 * Reads project XML in the MSPDI element layout into the app's Schedule, Task, calendar and
 * resource records, and writes such XML back out. load and synchronizeFile choose one of three SAX
 * handlers that share MSPDIHandler: LoadHandler creates a new schedule, SyncDBHandler updates an
 * existing schedule from a file, and SyncFileHandler copies an input file to an output stream
 * while replacing values with the schedule's current data. The reading handlers only collect
 * element values into fields and maps while parsing, and turn them into DB records in endDocument:
 * calendars first, then tasks and links, then resources and assignments. Task color, reminder and
 * collapsed state, the palette and the raw sort value travel as brace markers inside Notes text.
 * The static maps behind these markers are filled by scheduleIdToTaskColorData,
 * scheduleToReminderMap and scheduleToCollapsedSummaries, and only what those calls put in them
 * appears in written output.
 */
package de.ixsatro.ttf.formats;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Pair;
import android.util.Xml;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.calendar.AbstractTimePeriods;
import de.ixsatro.ttf.calendar.CalendarCache;
import de.ixsatro.ttf.calendar.CalendarTimePeriods;
import de.ixsatro.ttf.calendar.Period;
import de.ixsatro.ttf.calendar.PrjCalendar;
import de.ixsatro.ttf.calendar.WorkWeekEntryPeriods;
import de.ixsatro.ttf.calendar.WorkWeekParentPeriods;
import de.ixsatro.ttf.core.Connection;
import de.ixsatro.ttf.core.ResourceCost;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.core.TaskConnectivity;
import de.ixsatro.ttf.gantt.colors.Palette;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public final class MSPDISupport implements IMSPDI {
    /**
     * Marker pair wrapped around a task color in notes. getTaskNotesWithColor writes it after a
     * blank line as "{Task color #FF00FF00}", with eight hex digits from %08X, and
     * extractTaskColorFromNotes finds the last such marker and strips it again.
     */
    private static final String TASK_COL_STR1 = "{Task color ";
    private static final String TASK_COL_STR2 = "}";
    /**
     * Prefix of the reminder marker, closed by '}', holding the reminder minutes as a decimal,
     * e.g. "{reminder@15}". It is written after the color marker and parsed back by
     * extractReminderFromNotes.
     */
    private static final String REMINDER = "{reminder@";
    /**
     * Appended to a task's notes when its id is in sCollapsedSummaries. On reading, its presence
     * anywhere in the notes sets the collapsed flag, and every occurrence is removed.
     */
    private static final String COLLAPSED = "{collapsed}";
    /**
     * Prefix of the palette marker in the project notes. The JSON object follows directly, and the
     * reader takes everything up to the last '}' of the notes, so this marker has to be the final
     * text; getNotesWithPaletteAndSort appends it after the sort marker.
     */
    private static final String COLOR_PALETTE = "{colors@";
    /**
     * Prefix of the project-notes marker holding the schedule's raw sort value, e.g. "{sort@3}".
     */
    private static final String RAW_SORT = "{sort@";
    /**
     * Matches a whole sort marker including an optional minus sign, e.g. "{sort@-2}", so
     * cleanRawSortFromNotes can remove every occurrence in one pass.
     */
    private static final String RAW_SORT_REGEX = "\\{sort@-?[0-9]+\\}";
    /** StringBuilder that is only created upon first usage in {@link #getTaskNotesWithColor(Task)}. */
    private static StringBuilder sColorStringBuilder;
    /** StringBuilder that is only created upon first usage in {@link #getNotesWithReminderAndCollapsedFlag(String, long)}. */
    private static StringBuilder sReminderStringBuilder;
    /** Contains task ID to color mappings. */
    private static HashMap<Long, Integer> sTaskColorData;
    /** Contains task ID to reminder minutes mappings.<br><br>
     * Note that not all tasks need an entry in this map, only those for which a reminder has been set. A missing entry or value 0 means
     * 'do not write reminder info into notes'. */
    private static HashMap<Long, Integer> sReminderMap;
    /** Contains the IDs of collapsed summary tasks. */
    private static HashSet<Long> sCollapsedSummaries;
    //needed by loading
    static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Parses FromTime and ToTime texts such as "08:00:00". With the default lenient parsing,
     * "24:00:00" rolls over to the next day, which the WorkingTime handling relies on through
     * getDate. sDateFormat above parses every date-time read and formats every one written; both
     * formats use the default time zone.
     */
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * Indexed by a DayType value in endElement and by Calendar.DAY_OF_WEEK (1 to 7) in
     * countOccurrences. The result is a day index 0 to 6 into the per-day lists built by
     * dailyPeriods, and revDayType maps back: DAY_OF_WEEK 2 gives index 0, and revDayType[0] gives
     * 2 again.
     */
    private static final int[] dayTypeConv = {0, 6, 0, 1, 2, 3, 4, 5};

    //objects needed by loading
    protected static final class Res {
        /**
         * One resource as read from a Resource element or from a DB row. position holds the ID
         * value, or the running counter when built from the DB; externalUID holds the file UID.
         */
        int position;
        long externalUID;
        String name;
        int type;

        String email;
        String group;
        String code;
        String initials;
        /**
         * While loading, this holds the CalendarUID read from the file, which
         * createUpdateDeleteResources resolves through mCalendarMap. When filled by
         * getResForExtUID it holds the DB calendar id, which writeResource resolves through the
         * id-keyed calendar map.
         */
        long calendarId;
        int workgroup;

        /**
         * Null strings become "" so writeResource can test length() without null checks.
         */
        Res(int position, long externalUID, String name, int type, String email, String group, String code, String initials, long calId, int workgroup) {
            this.position = position;
            this.externalUID = externalUID;
            this.name = name == null ? "" : name;
            this.type = type;

            this.email = email == null ? "" : email;
            this.group = group == null ? "" : group;
            this.code = code == null ? "" : code;
            this.initials = initials == null ? "" : initials;
            this.calendarId = calId;
            this.workgroup = workgroup;
        }
    }

    protected static final class ResAs {
        /**
         * externalUID is the assignment's own UID. taskId and resId are the file UIDs of task and
         * resource, translated to DB ids only when the assignment is stored.
         */
        long externalUID;//UID
        long taskId;
        long resId;
        boolean milestone;

        ResAs(long externalUID, long taskId, long resId, boolean milestone) {
            this.externalUID = externalUID;
            this.taskId = taskId;
            this.resId = resId;
            this.milestone = milestone;
        }
    }

    protected static final class ResAv {
        /**
         * start and end are epoch milliseconds. units is the available fraction times 100, so
         * AvailableUnits 0.5 is kept as 50 and written back by writeResAv as 0.5.
         */
        long start;
        long end;
        int units;

        ResAv(long start, long end, int units) {
            this.start = start;
            this.end = end;
            this.units = units;
        }
    }

    protected static final class ResCost {
        /**
         * from and to are epoch milliseconds bounding the rate; the default constructor below sets
         * from to Long.MAX_VALUE and leaves every other field zero.
         */
        long from;
        long to;
        int table;
        float rateStandard;
        int rateStandardFormat;
        float rateOvertime;
        int rateOvertimeFormat;
        int costPerUse;

        ResCost() {
            from = Long.MAX_VALUE;
        }

        /**
         * Copies a DB ResourceCost so SyncFileHandler can write it through writeResCost.
         */
        ResCost(ResourceCost cost) {
            from = cost.getStartTime();
            to = cost.getFinishTime();
            table = cost.getTable();
            rateStandard = cost.getRateStandard();
            rateStandardFormat = cost.getRateStandardFormat();
            rateOvertime = cost.getRateOvertime();
            rateOvertimeFormat = cost.getRateOvertimeFormat();
            costPerUse = cost.getCostPerUse();
        }

        /**
         * Converts back with id -1, the value passed for a cost row that has not been stored yet.
         */
        private ResourceCost toResourceCost() {
            return new ResourceCost(-1L, from, to, rateStandard, rateStandardFormat, rateOvertime, rateOvertimeFormat, costPerUse, table);
        }
    }

    static final class Predecessor {
        /**
         * While reading, UID1 is the UID of the Task that holds the PredecessorLink and UID2 is
         * its PredecessorUID. convertConnsToPreds instead puts the connection's from-task UID into
         * UID1, which is the value writePredecessorLinkEntry emits.
         */
        final long UID1;
        final long UID2;
        final int type;
        /**
         * Six times the file's LinkLag value; writePredecessorLinkEntry divides by six again, so
         * LinkLag 4800 is kept as 28800 and written back as 4800.
         */
        final int lag;

        Predecessor(long UID1, long UID2, int type, int lag) {
            this.UID1 = UID1;
            this.UID2 = UID2;
            this.type = type;
            this.lag = lag;
        }
    }

    static final class T implements Comparable<T> {
        /**
         * Values from one Task element. The three times are epoch seconds, and duration is Finish
         * minus Start in seconds until createUpdateDeleteTasks recomputes it for automatic tasks.
         * progress is the last PercentComplete read, or -1 if none has been read yet in the
         * document.
         */
        long uid;
        String name;
        String desc;
        String outlineNumber;
        int starttime;
        int endtime;
        int stoptime;
        int duration;
        int progress;
        int priority;
        long calendarUID;
        int position;
        int level;
        boolean isSummary;
        boolean isManual;
        boolean isMilestone;

        T(long uid, String name, String desc, String outnum, int starttime, int endtime, int stoptime, int duration,
          int progress, int priority, long calendarUID, int position, int outlineLevel, boolean isSummary, boolean isManual, boolean isMilestone) {
            super();
            this.uid = uid;
            this.name = name;
            this.desc = desc;
            this.outlineNumber = outnum;
            this.starttime = starttime;
            this.endtime = endtime;
            this.stoptime = stoptime;
            this.duration = duration;
            this.progress = progress;
            this.priority = priority;
            this.calendarUID = calendarUID;
            this.position = position;
            this.level = outlineLevel;
            this.isSummary = isSummary;
            this.isManual = isManual;
            this.isMilestone = isMilestone;
        }

        @Override
        public int compareTo(T another) {
            // Orders by ascending position, the ID value. Positions 3 and 5 give a difference of 2
            // and a result of -1, so 3 sorts first; the result is always -1, 0 or 1.
            int diffI = another.position - this.position;
            if (diffI < 0) return 1;
            if (diffI > 0) return -1;
            return 0;
        }
    }

    protected static final class WorkWeek {
        /**
         * One WorkWeek element; start and end are epoch seconds. The class does not override
         * equals or hashCode, so each instance is its own key in the inner maps of mWorkWeeks.
         */
        final long calId;
        final int start;
        final int end;
        final String name;

        WorkWeek(long calId, int start, int end, String name) {
            this.calId = calId;
            this.start = start;
            this.end = end;
            this.name = name;
        }
    }

    protected static final class WorkWeekEntry {
        /**
         * Start and end minutes counted from the start of the week, computed the same way as
         * regular WorkingTime periods.
         */
        final int start;
        final int end;

        WorkWeekEntry(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    protected static final class CalPeriod {
        /**
         * A period waiting to be added to a new calendar. mIsWorking is true for WorkingTime hours
         * and false for exception TimePeriods, whose start and end are minutes since the epoch.
         */
        final Period mPeriod;
        final boolean mIsWorking;

        CalPeriod(Period period, boolean isWorking) {
            this.mPeriod = period;
            this.mIsWorking = isWorking;
        }
    }

    public static Schedule load(InputStream is, String inPath, boolean modTime, Xml.Encoding encoding) throws SAXException, IOException {
        // The map stays empty here, so every Task in the file becomes a new task and nothing is
        // deleted.
        HashMap<Long, Task> taskDataMap = new HashMap<Long, Task>();

        // modTime ends up as the manual flag that LoadHandler.endDocument passes to addSchedule.
        LoadHandler dh = new LoadHandler(inPath, taskDataMap, modTime);
        // All results are produced in the handler's endDocument; unlike synchronizeFile, no
        // transaction is opened here.
        Xml.parse(is, encoding, dh);
        Schedule sc = dh.getSchedule();
        return sc;
    }

    public static Schedule synchronizeFile(InputStream is, OutputStream os, String path, Schedule prevSchedule) {
        Schedule mappedSchedule = prevSchedule;
        // The mode is the count of non-null arguments, matching the RULES_TYPE constants. Input
        // plus previous schedule gives 2 (sync into the DB), input plus output plus previous
        // schedule gives 3 (sync into a file), and input alone gives 1 (load). Only the count is
        // used, not which arguments are present.
        int type = (is != null ? 1 : 0) + (os != null ? 1 : 0) + (prevSchedule != null ? 1 : 0);
        // With no argument at all there is nothing to do.
        if (type == 0) throw new IllegalStateException("type = " + type);

        HashMap<Long, Task> taskDataMap = new HashMap<Long, Task>();
        final HashMap<Long, PrjCalendar> existingExIdCalMap = new HashMap<Long, PrjCalendar>();
        final HashMap<Long, PrjCalendar> existingIdCalMap = new HashMap<Long, PrjCalendar>();

        if (prevSchedule != null) {
            // Existing tasks are keyed by external UID, the same key the file's Task UID uses, so
            // the handlers can match, update or drop them.
            int size = prevSchedule.size();
            for (int i = 0; i < size; i++) {
                Task t = prevSchedule.getByPosition(i);
                taskDataMap.put(t.externalUID, t);
            }
            if (type == RULES_TYPE_SYNC_DB || type == RULES_TYPE_SYNC_FILE) {
                // In sync-DB mode each existing calendar is passed through clear() so the WeekDays
                // read from the file can fill it again. In sync-file mode the calendars stay as
                // they are, because writeCalendarData writes them out.
                boolean clearCalSettings = type == RULES_TYPE_SYNC_DB;
                DB db = DB.get();
                try (Cursor c = db.getCalendars(prevSchedule.getId())) {
                    while (c.moveToNext()) {
                        // Built from the DB id alone; the UID used as map key is taken from the
                        // constructed calendar.
                        PrjCalendar cal = new PrjCalendar(
                                c.getLong(c.getColumnIndex("_id")), null
                        );
                        existingExIdCalMap.put(cal.mExternalUID, cal);
                        existingIdCalMap.put(cal.mId, cal);
                        if (clearCalSettings) {
                            cal.clear();
                        }
                    }
                }
            }
        }
        // Every DB write the handlers make happens between beginTransaction and the endTransaction
        // below.
        DB db = DB.get();
        try {
            db.beginTransaction();
            // With no input stream nothing is parsed, and mappedSchedule, the previous schedule,
            // is returned unchanged.
            if (is != null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // the handlers compare localName, which only a namespace-aware parser reports
                factory.setNamespaceAware(true);
                SAXParser sp = factory.newSAXParser();
                // Only the load handler produces a new Schedule. The two sync handlers change
                // prevSchedule in place, and that object is what gets returned.
                if (type == RULES_TYPE_LOAD) {
                    LoadHandler dh = new LoadHandler(path, taskDataMap, true);
                    sp.parse(is, dh);
                    mappedSchedule = dh.getSchedule();
                } else if (type == RULES_TYPE_SYNC_DB) {
                    // Calendars are handed over by external UID, so the WeekDays of a known
                    // calendar refill it instead of creating a new one.
                    SyncDBHandler dh = new SyncDBHandler(prevSchedule, path, taskDataMap, existingExIdCalMap);
                    sp.parse(is, dh);
                } else {
                    // This handler also needs calendars by DB id, to turn stored parent and
                    // resource calendar ids back into file UIDs while writing.
                    SyncFileHandler dh = new SyncFileHandler(prevSchedule, path, os, taskDataMap, existingExIdCalMap, existingIdCalMap);
                    sp.parse(is, dh);
                }
            }
            // Reached only when parsing and all endDocument work finished without an exception.
            db.setTransactionSuccessful();
        } catch (MSPDISyncException e) {
            // When an MSPDISyncException arrives here, which createUpdateDeleteTasks throws if the
            // schedule fails to calculate, the caller gets null and setTransactionSuccessful has
            // been skipped.
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            //rethrow, the transaction gets rolled back completely
            throw new RuntimeException(e);
        } finally {
            // Runs on every path, including the null return and the rethrow above.
            db.endTransaction();
        }
        return mappedSchedule;
    }

    /**
     * Compared with the argument count computed in synchronizeFile.
     */
    private static final int RULES_TYPE_LOAD = 1;
    private static final int RULES_TYPE_SYNC_DB = 2;
    private static final int RULES_TYPE_SYNC_FILE = 3;

    private static abstract class MSPDIHandler extends DefaultHandler {
        /**
         * Used only by SyncFileHandler: startElement stores the name of an element whose text is
         * to be replaced, and the next characters call consumes and clears it.
         */
        String mOverwriteTag;
        /**
         * Text of the element being read. It is cleared at every start and end tag, so only text
         * directly inside a leaf element reaches endElement.
         */
        final StringBuilder mSb = new StringBuilder(512);
        /**
         * Shared DB access used by the endDocument steps; some methods fetch DB.get() locally
         * instead.
         */
        final DB mDb = DB.get();

        String mEmailAdress;
        String mInitials;
        String mGroup;
        String mCode;
        /**
         * Shared by FromTime/ToTime, FromDate/ToDate and AvailableFrom/AvailableTo; the last
         * parsed values are used when the enclosing WorkingTime, TimePeriod, Exception or
         * AvailabilityPeriod ends. fromDate and toDate are only set by the base handler, inside
         * WorkWeeks.
         */
        Date fromTime;
        Date toTime;
        Date fromDate;
        Date toDate;
        String mName;
        int mWorkgroup;
        /**
         * createUpdateDeleteTasks uses this value only when it is positive; otherwise progress is
         * computed from the Stop time.
         */
        int mComplete = -1;
        int mType;
        int mUnits;
        /**
         * Minute offset of the current WeekDay within the week, set from DayType as day index
         * times 1440 and added to every WorkingTime. A DayType of 0 leaves it unchanged.
         */
        int fromToBaseTime;
        String mCurrencyCode;
        String mCurrencySymbol;

        ResCost mCurrentResCost;
        ArrayList<ResCost> mCurrentResCostList;
        ArrayList<ResAv> mCurrentResAvList;

        String mTaskName, mTaskDesc;
        long mFinish, mStop, mStart;
        boolean mIsTaskManual;
        int mPredType;
        int mPredLag;
        /**
         * The project StartDate in epoch seconds; an unparseable date gives 0.
         */
        int mScheduleStartTime;
        /**
         * The ID value, shared by tasks, resources and assignments. It orders tasks through
         * mUIDToPosition, and a resource whose ID is 0 is not stored.
         */
        int mPosition;
        int mPriority;
        long mTaskUID;
        long mResourceUID;
        String mOutlineNumber;
        int mOutlineLevel;

        String mScheduleName;
        String mProjectNotes;

        // ##helper stuff
        int mTagDepth = 0;

        /**
         * Task UID to ID, handed to Schedule.sort so the tasks keep the file's order.
         */
        final HashMap<Long, Integer> mUIDToPosition;
        /**
         * One entry per imported Task element, keyed by UID; filled while parsing and consumed in
         * createUpdateDeleteTasks.
         */
        final HashMap<Long, T> mTaskDataMap;
        /**
         * Calendar file UID to the calendar created or reused for it; tasks and resources resolve
         * their CalendarUID here.
         */
        final HashMap<Long, PrjCalendar> mCalendarMap;
        /**
         * Task file UID to DB task id for every task found in the file. The key set also tells
         * which tasks the file contains, which decides deletion in createUpdateDeleteTasks and
         * new-task output in SyncFileHandler.
         */
        final HashMap<Long, Long> mUIDToTaskId;

        /**
         * Links are collected while parsing and created only after all tasks exist, since a link
         * may name a task that appears later in the file.
         */
        final ArrayList<Predecessor> mPredList;

        /**
         * First Name seen for each calendar UID; names inside Exceptions or WorkWeeks go to mName
         * instead.
         */
        final HashMap<Long, String> mCalName;
        /**
         * The key set decides which calendars createNewCalendars creates. A null value marks a
         * calendar whose UID was seen but that has no WeekDays periods.
         */
        final HashMap<Long, ArrayList<CalPeriod>> mCalDataMap;
        /**
         * Calendar UID to BaseCalendarUID, -1 when the element had none; used for the base-chain
         * depth and for parent ids.
         */
        final HashMap<Long, Long> mCalBaseUID;
        final HashMap<Long, Res> mUIDToResource;
        final HashMap<Long, ArrayList<ResAv>> mUIDToResAvailability;
        final HashMap<Long, ArrayList<ResCost>> mUIDToResCost;
        /**
         * Per calendar UID, each WorkWeek with its WorkingTime entries, or with null when the
         * WorkWeek had no WorkingTimes.
         */
        final HashMap<Long, HashMap<WorkWeek, ArrayList<WorkWeekEntry>>> mWorkWeeks;

        // ###helper stuff
        // state vars
        boolean mIsInTasksTag = false;
        /**
         * Set while inside PredecessorLink so its Type is read as the link type rather than as a
         * resource type.
         */
        boolean mInPredTag = false;
        boolean mIsInCalendarsTag = false;
        boolean mIsInResourcesTag = false;
        boolean mIsInAssignmentsTag = false;
        boolean mIsInExceptions = false;
        boolean mIsMilestone = false;
        boolean mIsSummary = false;
        boolean mIsInWorkWeeks = false;
        boolean mHasCostInfo = false;
        boolean mHasCostInfoInRatesTags = false;

        /**
         * UID of the current Task, Resource or Assignment; reset to -1 at each Task end.
         */
        long mUID = -1;
        long mPredUID = -1;
        long mCalendarUID = -1;
        /**
         * Read from BaseCalendarUID and reset to -1 when a Calendar element ends, so a calendar
         * without the tag has no base.
         */
        long mBaseCalendarUID = -1;
        /**
         * The CalendarUID found directly under Project (see the depth test in endElement); the
         * calendar with this UID becomes the schedule's base calendar.
         */
        long mPrjCalendarUID = -1;

        /**
         * Assignments whose ResourceUID was readable; createUpdateDeleteResources stores them once
         * tasks and resources have DB ids.
         */
        final ArrayList<ResAs> mResAssignements;

        /**
         * Created when WorkingTimes starts inside WorkWeeks, handed to mWorkWeeks at the WorkWeek
         * end, and set to null again there.
         */
        ArrayList<WorkWeekEntry> mWorkWeekEntries;

        /**
         * Provided by synchronizeFile and keyed by external UID: empty on load, holding the
         * previous schedule's tasks when syncing.
         */
        final HashMap<Long, Task> UIDToTask;
        /**
         * Null for both reading handlers; only SyncFileHandler writes to it.
         */
        final OutputStream mOutStream;
        final String mInFilePath;
        final Schedule mSchedule;

        /**
         * A calendar already in the DB whose WeekDays are being read in a sync mode; periods go
         * into it directly instead of into mCurrentCalData.
         */
        PrjCalendar mCurrentCalendar;
        /**
         * Period list of the new calendar being read. It is null until a WeekDays starts and again
         * after the Calendar ends, which keeps stray WorkingTime or TimePeriod elements from being
         * recorded.
         */
        ArrayList<CalPeriod> mCurrentCalData;

        /**
         * Every collection starts empty; the schedule, stream and task map come from the caller.
         */
        private MSPDIHandler(Schedule sc, OutputStream os, String fileName, HashMap<Long, Task> taskDataMap) {
            UIDToTask = taskDataMap;
            mOutStream = os;
            mInFilePath = fileName;
            mSchedule = sc;

            mPredList = new ArrayList<Predecessor>();
            mUIDToPosition = new HashMap<Long, Integer>();
            mTaskDataMap = new HashMap<Long, T>();
            mResAssignements = new ArrayList<ResAs>();
            mCalendarMap = new HashMap<Long, PrjCalendar>();
            mUIDToTaskId = new HashMap<Long, Long>();

            mCalName = new HashMap<Long, String>();
            mCalDataMap = new HashMap<Long, ArrayList<CalPeriod>>();
            mCalBaseUID = new HashMap<Long, Long>();
            mUIDToResource = new HashMap<Long, Res>();
            mUIDToResAvailability = new HashMap<Long, ArrayList<ResAv>>();
            mUIDToResCost = new HashMap<Long, ArrayList<ResCost>>();
            mWorkWeeks = new HashMap<>();
        }

        /**
         * Sorts calendar UIDs by the length of their base chain, then by UID, so a base calendar
         * is always created before the calendars derived from it and its DB id is known. Two keys
         * compare equal only when they are the same UID, so no entry is lost in the TreeMap.
         */
        private TreeMap<Long, ArrayList<CalPeriod>> getSortedCalDataMap(HashMap<Long, ArrayList<CalPeriod>> calDataMap) {
            Comparator<Long> comparator = (lhsL, rhsL) -> {
                int depthDiff = baseDepth(lhsL) - baseDepth(rhsL);
                if (depthDiff != 0) return depthDiff;
                return lhsL.compareTo(rhsL);
            };
            TreeMap<Long, ArrayList<CalPeriod>> sortedMap = new TreeMap<Long, ArrayList<CalPeriod>>(comparator);
            sortedMap.putAll(calDataMap);
            return sortedMap;
        }

        /**
         * Counts how many base links lead from calUID before reaching a base that is not itself a
         * key. Example: calendar 3 based on 1, and 1 with base -1; depth(1) is 0 because -1 is no
         * key, and depth(3) is 1. The size bound stops the loop if the bases form a cycle.
         */
        private int baseDepth(Long calUID) {
            int depth = 0;
            Long baseUID = mCalBaseUID.get(calUID);
            while (baseUID != null && mCalBaseUID.containsKey(baseUID) && depth < mCalBaseUID.size()) {
                depth++;
                baseUID = mCalBaseUID.get(baseUID);
            }
            return depth;
        }

        /**
         * Picks the calendar with the largest getTotalTime. On ties the earlier one stays, and an
         * empty list gives null.
         */
        PrjCalendar chooseDefaultCalendar(ArrayList<PrjCalendar> calList) {
            PrjCalendar defCal = null;
            for (PrjCalendar prjCal : calList) {
                if (defCal == null
                        ||
                        defCal.getTotalTime() < prjCal.getTotalTime()) {
                    defCal = prjCal;
                }
            }
            return defCal;
        }

        /**
         * Creates and stores one calendar per key of mCalDataMap, in base-first order, and returns
         * the calendar whose UID matched mPrjCalendarUID, or null if none did. Every created
         * calendar is added to allCals so callers can fall back to chooseDefaultCalendar.
         */
        PrjCalendar createNewCalendars(Schedule sc, ArrayList<PrjCalendar> allCals) {
            Iterator<Entry<Long, ArrayList<CalPeriod>>> calDataIt = getSortedCalDataMap(mCalDataMap).entrySet().iterator();

            final HashMap<Long, Long> tempUIDToId = new HashMap<Long, Long>();
            final CalendarCache cache = new CalendarCache();
            PrjCalendar defCalendar = null;

            while (calDataIt.hasNext()) {
                Entry<Long, ArrayList<CalPeriod>> calDataEntry = calDataIt.next();
                Long calUIDKey = calDataEntry.getKey();
                ArrayList<CalPeriod> calData = calDataEntry.getValue();
                String name = mCalName.get(calUIDKey);
                Long baseUID = mCalBaseUID.get(calUIDKey);
                // A missing or -1 base, or one not created in this pass, gives parent id -1.
                long baseId = tempUIDToId.containsKey(baseUID) ? tempUIDToId.get(baseUID) : -1;

                // mId is read right after construction, so calendars derived from this one, which
                // come later in the sorted order, can name it as their parent.
                PrjCalendar cal = new PrjCalendar(calUIDKey, baseId, sc.getId(), name, cache);
                allCals.add(cal);
                tempUIDToId.put(calUIDKey, cal.mId);

                // Null for calendars whose UID was seen but that had no WeekDays.
                if (calData != null) {
                    for (CalPeriod calPeriod : calData) {
                        Period p = calPeriod.mPeriod;
                        cal.addPeriod(p.getStart(), p.getEnd(), p.getName(), calPeriod.mIsWorking);
                    }
                }

                HashMap<WorkWeek, ArrayList<WorkWeekEntry>> wwMap = mWorkWeeks.get(calUIDKey);
                if (wwMap != null) {
                    for (Entry<WorkWeek, ArrayList<WorkWeekEntry>> wwEn : wwMap.entrySet()) {
                        WorkWeek ww = wwEn.getKey();
                        ArrayList<WorkWeekEntry> wwWorkingHrs = wwEn.getValue();
                        // A WorkWeek without WorkingTimes only limits when the calendar applies;
                        // one with entries overrides the working hours for its date range.
                        if (wwWorkingHrs == null) {
                            cal.addValidityPeriod(ww.name, ww.start, ww.end);
                        } else {
                            WorkWeekParentPeriods wpp = cal.addWorkingHoursOverride(ww.name, ww.start, ww.end);
                            for (WorkWeekEntry wwE : wwWorkingHrs) {
                                cal.addWorkingHoursOverrideEntry(wpp, wwE.start, wwE.end);
                            }
                        }
                    }
                }

                // Makes the calendar available to tasks and resources by file UID.
                mCalendarMap.put(calUIDKey, cal);
                // The Long key is unboxed here, so UID values are compared, not objects.
                if (calUIDKey == mPrjCalendarUID) defCalendar = cal;
                cal.updateDB();
            }
            return defCalendar;
        }

        /**
         * Turns every collected T into a created or updated Task, removes DB tasks whose UID is
         * not in the file, restores order and hierarchy, recreates links, and then calculates and
         * saves the schedule. Calendars must already be in mCalendarMap and the base calendar set
         * before this runs.
         */
        void createUpdateDeleteTasks(Schedule sc) {
            ArrayList<T> allTData = new ArrayList<T>(mTaskDataMap.size());

            for (Entry<Long, T> tDataEn : mTaskDataMap.entrySet()) {
                final Long uid = tDataEn.getKey();
                final T tData = tDataEn.getValue();
                allTData.add(tData);
                Task task = UIDToTask.get(uid);

                // A task without a known CalendarUID, including -1, uses the schedule's base
                // calendar.
                PrjCalendar taskCal = mCalendarMap.get(tData.calendarUID);
                if (taskCal == null) taskCal = sc.getBaseCalendar();

                int comp;
                if (PrjCalendar.isValidCalendar(taskCal)) {
                    // calcDuration's result is multiplied by 60 to give seconds: if the calendar
                    // counts 480 working minutes between start and end, duration becomes 28800.
                    // Manual tasks keep Finish minus Start.
                    if (!tData.isManual) {
                        tData.duration = 60 * taskCal.calcDuration(tData.starttime, tData.endtime);
                    }
                    // Progress is the share of working time from start to Stop: with 240 working
                    // minutes up to Stop and a duration of 28800, comp is 100 * 240 * 60 / 28800 =
                    // 50, capped at 100.
                    if (tData.stoptime > tData.starttime && tData.duration > 0) {
                        comp = Math.min(100, 100 * taskCal.calcDuration(tData.starttime, tData.stoptime) * 60 / tData.duration);
                    } else {
                        comp = 0;
                    }
                } else {
                    comp = 0;
                }

                final Pair<String, Integer> colorPair = extractTaskColorFromNotes(tData.desc);//returns null if text is null, too short or no color has been set
                final String color_CleanedText = colorPair == null ? tData.desc : colorPair.first;

                final Pair<String, Integer> reminderPair = extractReminderFromNotes(color_CleanedText);
                final boolean isCollapsed = extractCollapsedFromNotes(tData.desc);//take from original text
                final String reminder_CleanedText = reminderPair == null ? color_CleanedText : reminderPair.first;
                // Markers come off in the reverse of the order they are written: color, then
                // reminder, then the collapsed flag. "Buy parts\n\n{Task color
                // #FF00FF00}{reminder@15}{collapsed}" becomes "Buy parts{reminder@15}{collapsed}",
                // then "Buy parts{collapsed}", then "Buy parts".
                final String clean_Text = isCollapsed ? reminder_CleanedText.replace(COLLAPSED, "") : reminder_CleanedText;

                // Without a reminder marker the task's reminder is set to 0.
                final int reminderVal = reminderPair == null ? 0 : reminderPair.second;

                if (tData.progress > 0) comp = tData.progress;//otherwise use a calc-value
                // Any value, from the file or computed, is clamped to 0..100 before use.
                comp = Math.max(0, Math.min(100, comp));
                // The progress time is where comp percent of the duration ends on the task
                // calendar; 50 percent of 28800 passes 14400 seconds to correctEnd.
                final int stopTime = taskCal.correctEnd(tData.starttime, comp * tData.duration / 100);

                // An existing task keeps its DB id and only gets its fields replaced.
                if (task != null) {
                    task.setName(tData.name);
                    task.setDescription(clean_Text);

                    task.setAutomatic(!tData.isManual);
                    task.setDuration(tData.duration);
                    task.setPlannedStartTime(tData.starttime);
                    task.setProgress(comp);
                    task.setProgressTime(stopTime);
                    task.setNotify(reminderVal, "");
                    task.setMilestone(tData.isMilestone);
                    task.setCollapsed(isCollapsed);

                    task.setPriority(tData.priority);
                    task.setCalendar(taskCal);
                } else {
                    task = sc.addTask(uid, tData.name, clean_Text, tData.duration, reminderVal, "", tData.starttime, tData.starttime, 0, stopTime, comp, !tData.isManual, tData.isMilestone, taskCal);
                    task.setCollapsed(isCollapsed);
                    task.setPriority(tData.priority);
                }
                // From here on the DB id is known for this UID, which hierarchy, links and
                // assignments depend on.
                mUIDToTaskId.put(uid, task.id);
                // The marker values go into the static maps keyed by DB task id, so a later write
                // can put them back into the notes.
                if (colorPair != null) setTaskColor(task.id, colorPair.second);
                if (reminderPair != null) setTaskNotification(task.id, reminderVal);
            }

            //tasks to be deleted
            for (Entry<Long, Task> tEn : UIDToTask.entrySet()) {
                Long key = tEn.getKey();
                // On load UIDToTask is empty, so this only deletes when syncing.
                if (!mUIDToTaskId.containsKey(key)) sc.removeTask(tEn.getValue().id);
            }

            // The order follows the ID values collected in mUIDToPosition.
            sc.sort(mUIDToPosition);

            // Sorting by position makes sure a parent, which comes before its children in the
            // file, is already in tempOutlineMap when its children are processed.
            Collections.sort(allTData);
            HashMap<String, Long> tempOutlineMap = new HashMap<>();
            for (T t : allTData) {
                Long parentUID = null;
                tempOutlineMap.put(t.outlineNumber, t.uid);
                // The parent is found by cutting the last segment off the outline number, so
                // "1.2.3" looks up "1.2". Level-1 tasks and numbers without a dot get no parent.
                if (t.level > 1) {
                    int idx = t.outlineNumber.lastIndexOf('.');
                    if (-1 != idx) {
                        String parentOutNum = t.outlineNumber.substring(0, idx);
                        parentUID = tempOutlineMap.get(parentOutNum);
                    }
                }
                // Both tasks must have been imported; otherwise the child stays at top level.
                if (parentUID != null && mUIDToTaskId.containsKey(parentUID)) {
                    Long childId = mUIDToTaskId.get(t.uid);
                    Long parentId = mUIDToTaskId.get(parentUID);
                    sc.setParentTaskId(childId, parentId, false);
                }
            }
            // Links are added after the hierarchy, so the connectivity check sees the final
            // structure.
            createDbConnections(sc, true);

            //calculate and store
            if (!sc.calc()) throw new MSPDISyncException("calc no success");

            // Reached only when calc succeeded.
            sc.updateDB();
        }

        /**
         * Creates schedule connections from mPredList. A link is skipped when either task is not
         * found in the schedule or the type is unknown, and with doConnCheck a TaskConnectivity
         * check can also reject it.
         */
        void createDbConnections(Schedule sc, boolean doConnCheck) {
            for (Predecessor pred : mPredList) {
                Long uid1 = mUIDToTaskId.get(pred.UID1);
                Long uid2 = mUIDToTaskId.get(pred.UID2);
                Task task1 = sc.get(uid1);//successor
                Task task2 = sc.get(uid2);//predecessor
                if (task2 == null || task1 == null) continue;

                int lag = pred.lag;
                int conntype;
                Task fromTask = task2;
                Task toTask = task1;
                // File link types map to connection types: 0 to 1, 1 to 2, 3 to 0, and 2 to type 2
                // with the two tasks swapped. Example: type 1 on task 7 naming PredecessorUID 5
                // becomes a type 2 connection from task 5 to task 7.
                switch (pred.type) {
                    case 0://FF
                        conntype = 1;
                        break;
                    case 1://FS
                        conntype = 2;
                        break;
                    case 2://SF, connected the other way round
                        conntype = 2;
                        fromTask = task1;
                        toTask = task2;
                        break;
                    case 3://SS
                        conntype = 0;
                        break;
                    default:
                        conntype = -1;
                        break;
                }
                // Link types outside 0..3 are dropped.
                if (conntype == -1) continue;

                boolean ok;
                // The check runs from the from-task toward the to-task; a link that fails it is
                // dropped without notice.
                if (doConnCheck) {
                    TaskConnectivity checker = new TaskConnectivity(fromTask);
                    ok = checker.canConnect(toTask, conntype, false);
                } else {
                    ok = true;
                }
                if (ok) sc.addConnection(fromTask, toTask, conntype, lag);
            }
        }

        /**
         * Replaces every resource of the schedule: existing rows are deleted first, and each
         * Resource read from the file is added again with its availability, costs and assignments.
         * A file without resources therefore leaves the schedule with none.
         */
        void createUpdateDeleteResources(Schedule sc) {
            DB db = DB.get();
            db.deleteResources(sc.getId());

            if (!mUIDToResource.isEmpty()) {
                Iterator<Entry<Long, Res>> resourceIt = mUIDToResource.entrySet().iterator();
                HashMap<Long, Long> extUIDToResId = new HashMap<Long, Long>();

                while (resourceIt.hasNext()) {
                    Entry<Long, Res> resEn = resourceIt.next();
                    Long resExtUID = resEn.getKey();
                    Res resData = resEn.getValue();
                    // The resource's CalendarUID is a file UID, resolved through mCalendarMap to a
                    // DB id, or -1 if that calendar was not created.
                    long calendarId = mCalendarMap.containsKey(resData.calendarId) ? mCalendarMap.get(resData.calendarId).mId : -1;
                    long resId = db.addResource(
                            sc.getId(),
                            resExtUID,
                            resData.name,
                            resData.type,
                            resData.email,
                            null,
                            resData.initials,
                            resData.group,
                            resData.code,
                            calendarId,
                            null
                    );
                    // Assignments name resources by file UID, so the new DB id is recorded for
                    // them.
                    extUIDToResId.put(resExtUID, resId);

                    // Resources without AvailabilityPeriod elements have no entry and get no
                    // availability rows.
                    ArrayList<ResAv> availList = mUIDToResAvailability.get(resExtUID);
                    if (availList != null) {
                        for (ResAv availData : availList) {
                            db.addResAvailability(resId, availData.start, availData.end, availData.units);
                        }
                    }

                    ArrayList<ResourceCost> resCostList = new ArrayList<ResourceCost>();
                    // Every resource stored in mUIDToResource also got a cost list in endElement,
                    // possibly empty, so this lookup always finds a list.
                    for (ResCost cost : mUIDToResCost.get(resExtUID)) {
                        resCostList.add(cost.toResourceCost());
                    }
                    if (!resCostList.isEmpty()) db.addResCost(resId, resCostList);
                }
                // Task and resource UIDs are translated to the DB ids recorded above and in
                // createUpdateDeleteTasks.
                for (ResAs as : mResAssignements) {
                    try {
                        db.addResAssignment(as.externalUID, mUIDToTaskId.get(as.taskId), extUIDToResId.get(as.resId), as.milestone);
                    } catch (NullPointerException e) {
                        //ignore missing task or resource ids
                    }
                }
                // Reloads the freshly stored rows into the schedule object.
                DB.loadResources(db, sc);
                DB.loadResAssignments(db, sc);
            }
        }

        /**
         * Applies a palette marker from the project notes: JSON with "_id", plus "name" and
         * "color" for ids other than 1 and 2. Ids 1 and 2 are used as they are; any other palette
         * is matched against the stored palettes and added if missing, and the schedule then
         * points at the resulting id. Invalid JSON leaves the palette setting unchanged.
         */
        void setPalette(DB db, String jsonStr, long scheduleId) {
            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    long colPalId = jObj.getLong("_id");
                    if (colPalId != 1L && colPalId != 2L) {
                        Palette pal = new Palette(colPalId, jObj.getString("name"), jObj.getString("color"));
                        long existingPalId = db.hasColorPalette(pal);
                        if (existingPalId == -1) colPalId = db.addColorPalette(pal.toString(), pal.getName());
                        else colPalId = existingPalId;
                    }
                    ContentValues cValues = new ContentValues(1);
                    cValues.put("palette_id", colPalId);
                    db.updateSchedule(scheduleId, cValues);
                } catch (JSONException e) {/*ignore*/}
            }
        }

        // -------------XML Handler-------------------
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Tracks where the parser is by setting section flags and preparing containers at the
            // opening tags whose content needs them; the values themselves are taken in
            // endElement. mTagDepth counts open elements for the CalendarUID test.
            final boolean TASKS_TAG_FOUND = "Tasks".equals(localName);
            final boolean PRED_FOUND = "PredecessorLink".equals(localName);
            final boolean CALENDARS_TAG_FOUND = "Calendars".equals(localName);

            final boolean WEEKDAYS_TAG_FOUND = "WeekDays".equals(localName);//child of Calendars

            final boolean EXCEPTIONS_TAG_FOUND = "Exceptions".equals(localName);//child of Calendars

            final boolean RESOURCES_TAG_FOUND = "Resources".equals(localName);
            final boolean ASSIGNMENTS_TAG_FOUND = "Assignments".equals(localName);
            final boolean RESOURCE_TAG_FOUND = "Resource".equals(localName);

            final boolean RATE_TAG_FOUND = "Rate".equals(localName);
            final boolean RATES_TAG_FOUND = "Rates".equals(localName);

            final boolean WORK_WEEKS_TAG_FOUND = "WorkWeeks".equals(localName);
            final boolean WORK_WEEK_TAG_FOUND = "WorkingTimes".equals(localName);

            mTagDepth++;

            if (TASKS_TAG_FOUND) mIsInTasksTag = true;
            else if (PRED_FOUND) mInPredTag = true;
            else if (CALENDARS_TAG_FOUND) mIsInCalendarsTag = true;
            else if (WEEKDAYS_TAG_FOUND && !mIsInWorkWeeks) {
                // A WeekDays outside WorkWeeks starts a fresh period list for the current
                // calendar, replacing the null put there when its UID was read.
                mCurrentCalData = new ArrayList<CalPeriod>();
                mCalDataMap.put(mCalendarUID, mCurrentCalData);
            } else if (EXCEPTIONS_TAG_FOUND) mIsInExceptions = true;
            else if (RESOURCES_TAG_FOUND) mIsInResourcesTag = true;
            else if (ASSIGNMENTS_TAG_FOUND) mIsInAssignmentsTag = true;
            else if (RESOURCE_TAG_FOUND) {
                // A new ResCost collects rates written directly under Resource; a Rates child
                // brings its own per-Rate objects.
                mCode = mEmailAdress = mInitials = mGroup = mName = null;
                mCurrentResCost = new ResCost();
            } else if (RATES_TAG_FOUND) mCurrentResCostList = new ArrayList<>();
            else if (RATE_TAG_FOUND) mCurrentResCost = new ResCost();
            else if (WORK_WEEKS_TAG_FOUND) mIsInWorkWeeks = true;
            else if (WORK_WEEK_TAG_FOUND && mIsInWorkWeeks) {
                mWorkWeekEntries = new ArrayList<WorkWeekEntry>();
            }
            // Text before a child element is dropped, so a parent's own text never mixes with its
            // children's.
            mSb.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // The parser may deliver one element's text in several chunks, so chunks are appended.
            mSb.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Decremented first, so at the end of a direct child of Project the depth is 1, which
            // the CalendarUID test relies on.
            mTagDepth--;

            try {
                // Every value is read at the end tag from the collected text; mSb is cleared again
                // at the end of this method.
                final String chars = mSb.length() > 0 ? mSb.toString() : "";
                final boolean TASK_TAG_FOUND = "Task".equals(localName);
                final boolean PRED_FOUND = "PredecessorLink".equals(localName);

                final boolean WEEKDAYS_TAG_FOUND = "WeekDays".equals(localName);//child of Calendars
                final boolean EXCEPTIONS_TAG_FOUND = "Exceptions".equals(localName);//child of Calendars
                final boolean EXCEPTION_TAG_FOUND = "Exception".equals(localName);

                final boolean RESOURCE_TAG_FOUND = "Resource".equals(localName);
                final boolean ASSIGNMENT_TAG_FOUND = "Assignment".equals(localName);
                final boolean AVAILABILITY_PERIOD_TAG_FOUND = "AvailabilityPeriod".equals(localName);
                final boolean AVAILABILITY_TO_TAG_FOUND = "AvailableTo".equals(localName);
                final boolean AVAILABILITY_FROM_TAG_FOUND = "AvailableFrom".equals(localName);
                final boolean RATE_TAG_FOUND = "Rate".equals(localName);
                final boolean TIMEPERIOD_TAG_FOUND = "TimePeriod".equals(localName);

                final boolean WORK_WEEK_TAG_FOUND = "WorkingTime".equals(localName);
                final boolean WORK_WEEKS_TAG_FOUND = "WorkWeeks".equals(localName);
                final boolean WORK_WEEK_WRAPPER_TAG_FOUND = "WorkWeek".equals(localName);

                if (TASK_TAG_FOUND) {
                    // Task elements with UID 0 are not imported, but the per-task fields are still
                    // reset below.
                    if (mUID != 0) {
                        // Times are milliseconds until here; a Start and Finish eight hours apart
                        // give 28800 seconds.
                        int duration = (int) ((mFinish - mStart) / 1000);
                        mUIDToPosition.put(mUID, mPosition);
                        final T t = new T(
                                mUID,
                                mTaskName,
                                mTaskDesc,
                                mOutlineNumber,
                                (int) (mStart / 1000),
                                (int) (mFinish / 1000),
                                (int) (mStop / 1000),
                                duration,
                                mComplete,
                                mPriority,
                                mCalendarUID,
                                mPosition,
                                mOutlineLevel,
                                mIsSummary,
                                mIsTaskManual,
                                mIsMilestone
                        );
                        mTaskDataMap.put(mUID, t);
                    }

                    // Resets the fields each Task sets so the next Task starts clean; mComplete,
                    // mPriority, mIsTaskManual and mPosition keep their values into the next Task.
                    mTaskDesc = mTaskName = "";
                    mStart = mFinish = mStop = 0;
                    mIsSummary = mIsMilestone = false;
                    mOutlineNumber = "0";
                    mOutlineLevel = 0;
                    mCalendarUID = -1;
                    mPredUID = mUID = -1;
                } else if ("ID".equals(localName)) {
                    // An ID outside these sections, such as in Calendars, is ignored.
                    if (mIsInTasksTag || mIsInResourcesTag || mIsInAssignmentsTag) mPosition = Integer.parseInt(chars);
                } else if ("UID".equals(localName)) {
                    // Tasks, resources and assignments share mUID. A calendar UID also registers
                    // the calendar in mCalDataMap with null periods, so it is created even without
                    // WeekDays.
                    if (mIsInTasksTag || mIsInResourcesTag || mIsInAssignmentsTag) {
                        mUID = Long.parseLong(chars);
                    } else if (mIsInCalendarsTag) {
                        mCalendarUID = Long.parseLong(chars);
                        mCalDataMap.put(mCalendarUID, null);
                    }
                } else if ("Name".equals(localName)) {
                    // The section flags decide which entity a Name belongs to; a Name outside
                    // tasks, calendars and resources is taken as the schedule name.
                    if (mIsInTasksTag) {
                        mTaskName = chars;
                    } else if (mIsInCalendarsTag) {
                        if (mIsInExceptions || mIsInWorkWeeks) {
                            mName = chars;
                        } else {
                            // The first Name in a calendar is its own; later names for the same
                            // UID do not replace it.
                            if (!mCalName.containsKey(mCalendarUID)) mCalName.put(mCalendarUID, chars);
                        }
                    } else if (mIsInResourcesTag) {
                        mName = chars;
                    } else {
                        //project name
                        mScheduleName = chars;
                    }
                } else if ("Manual".equals(localName)) {
                    // Only the value 1 counts as manual.
                    mIsTaskManual = Integer.parseInt(chars) == 1;
                } else if ("Notes".equals(localName)) {
                    if (mIsInTasksTag) mTaskDesc = chars;
                    else mProjectNotes = chars;
                } else if ("Tasks".equals(localName)) {
                    mIsInTasksTag = false;
                } else if ("Start".equals(localName)) {
                    // Start, Finish and Stop are read only in tasks; an unparseable value becomes
                    // 0.
                    if (mIsInTasksTag) {
                        try {
                            mStart = sDateFormat.parse(chars).getTime();
                        } catch (ParseException e) {
                            mStart = 0;
                        }
                    }
                } else if ("Finish".equals(localName)) {
                    if (mIsInTasksTag) {
                        try {
                            mFinish = sDateFormat.parse(chars).getTime();
                        } catch (ParseException e) {
                            mFinish = 0;
                        }
                    }
                } else if ("Stop".equals(localName)) {
                    if (mIsInTasksTag) {
                        try {
                            mStop = sDateFormat.parse(chars).getTime();
                        } catch (ParseException e) {
                            mStop = 0;
                        }
                    }
                } else if ("StartDate".equals(localName)) {
                    long time;
                    try {
                        time = sDateFormat.parse(chars).getTime();
                    } catch (ParseException e) {
                        time = 0;
                    }
                    mScheduleStartTime = (int) (time / 1000);
                } else if ("FinishDate".equals(localName)) {
                    //ignore this value
                } else if ("Milestone".equals(localName)) {
                    // Inside Assignments the flag is read for the assignment being built.
                    if (mIsInTasksTag || mIsInAssignmentsTag) mIsMilestone = chars.equals("1");
                } else if ("PercentComplete".equals(localName)) {
                    try {
                        mComplete = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {
                        mComplete = 0;
                    }
                } else if ("Priority".equals(localName)) {
                    try {
                        mPriority = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {
                        // An unparseable priority falls back to 500, the same value
                        // SyncFileHandler writes for tasks it cannot find.
                        mPriority = 500;
                    }
                } else if ("OutlineLevel".equals(localName)) {
                    try {
                        // A missing or unparseable level counts as 0, which never gets a parent.
                        mOutlineLevel = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {
                        mOutlineLevel = 0;
                    }
                } else if ("OutlineNumber".equals(localName)) mOutlineNumber = chars;
                else if ("Summary".equals(localName)) {
                    mIsSummary = "1".equals(chars);
                } else if (PRED_FOUND) {
                    // The link is recorded with the UID read earlier in the enclosing Task. The
                    // lag is reset for the next link, the type is not.
                    Predecessor pred = new Predecessor(mUID, mPredUID, mPredType, mPredLag);
                    mPredList.add(pred);
                    mInPredTag = false;
                    mPredLag = 0;
                } else if ("PredecessorUID".equals(localName)) {
                    mPredUID = Long.parseLong(chars);
                } else if ("Type".equals(localName)) {
                    // Type is the link type inside PredecessorLink and the resource type inside
                    // Resources; a Task's own Type is ignored.
                    if (mInPredTag) {
                        mPredType = Integer.parseInt(chars);
                    } else if (mIsInResourcesTag) {
                        mType = Integer.parseInt(chars);
                    }
                } else if ("LinkLag".equals(localName)) mPredLag = Integer.parseInt(chars) * 6;
                else if ("DayType".equals(localName)) {
                    // Values 1 to 7 index dayTypeConv: DayType 3, for example, gives index 1 and
                    // an offset of 1440 minutes.
                    int value = Integer.parseInt(chars);
                    if (value > 0) fromToBaseTime = dayTypeToInt(value) * 24 * 60;
                } else if ("FromTime".equals(localName)) {
                    try {
                        // A failed parse keeps the previous value.
                        fromTime = sTimeFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("ToTime".equals(localName)) {
                    try {
                        toTime = sTimeFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("FromDate".equals(localName) || AVAILABILITY_FROM_TAG_FOUND) {
                    try {
                        // Outside WorkWeeks the dates go to fromTime/toTime for TimePeriod,
                        // Exception and AvailabilityPeriod; inside WorkWeeks they go to
                        // fromDate/toDate for the WorkWeek's date range.
                        if (!mIsInWorkWeeks) {
                            fromTime = sDateFormat.parse(chars);
                        } else {
                            fromDate = sDateFormat.parse(chars);
                        }
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("ToDate".equals(localName) || AVAILABILITY_TO_TAG_FOUND) {
                    try {
                        if (!mIsInWorkWeeks) {
                            toTime = sDateFormat.parse(chars);
                        } else {
                            toDate = sDateFormat.parse(chars);
                        }
                    } catch (ParseException e) {// ignore this
                    }
                } else if (TIMEPERIOD_TAG_FOUND) {
                    // Exception periods are minutes since the epoch. They are recorded only
                    // between the calendar's WeekDays start and its Calendar end, and skipped
                    // inside WorkWeeks.
                    if (mCurrentCalData != null) {
                        final int fromTimeV = (int) (fromTime.getTime() / (1000 * 60));
                        final int toTimeV = (int) (toTime.getTime() / (1000 * 60));
                        if (!mIsInWorkWeeks) {
                            CalPeriod calPeriod = new CalPeriod(new Period(-1, fromTimeV, toTimeV, null), false);//for exceptions
                            mCurrentCalData.add(calPeriod);
                        }
                    }
                } else if (WORK_WEEK_TAG_FOUND) {
                    // The end tag matched here is WorkingTime, while the start handler's similarly
                    // named flag matches WorkingTimes. An entry counts when a new calendar's
                    // period list is open or when inside WorkWeeks.
                    if (mCurrentCalData != null || mIsInWorkWeeks) {
                        // Minutes from the start of the week: DayType 3 gives an offset of 1440,
                        // and FromTime 08:00 adds 480 for 1920.
                        final int fromTimeV = fromToBaseTime + 60 * fromTime.getHours() + fromTime.getMinutes();
                        // A ToTime of "24:00:00" parses to the second day, so getDate() - 1 adds
                        // 1440: with offset 1440 the end becomes 2880, the end of that day.
                        final int toTimeV = fromToBaseTime + (toTime.getDate() - 1) * 24 * 60 + 60 * toTime.getHours() + toTime.getMinutes();

                        if (!mIsInWorkWeeks) {
                            CalPeriod calPeriod = new CalPeriod(new Period(-1, fromTimeV, toTimeV, null), true);//regular
                            mCurrentCalData.add(calPeriod);
                        } else {
                            mWorkWeekEntries.add(new WorkWeekEntry(fromTimeV, toTimeV));
                        }
                    }
                } else if ("BaseCalendarUID".equals(localName)) mBaseCalendarUID = Long.parseLong(chars);
                else if ("CalendarUID".equals(localName)) {
                    // At this point a CalendarUID directly under Project sees depth 1 and names
                    // the project calendar; a deeper one, in a Task or Resource, sets the current
                    // calendar UID.
                    long uid = Long.parseLong(chars);
                    if (mTagDepth > 1) mCalendarUID = uid;
                    else mPrjCalendarUID = uid;
                } else if ("Calendar".equals(localName)) {
                    // Every Calendar records its base, -1 if it had none, and closes its period
                    // list.
                    mCalBaseUID.put(mCalendarUID, mBaseCalendarUID);
                    // Reset so the next Calendar starts without a base.
                    mBaseCalendarUID = -1;
                    mCurrentCalData = null;
                } else if ("Calendars".equals(localName)) mIsInCalendarsTag = false;
                else if (WEEKDAYS_TAG_FOUND) {
                    //nothing to do
                } else if (EXCEPTION_TAG_FOUND) {
                    // Names the exception period just read by matching its exact start and end
                    // among the non-working periods.
                    if (mCurrentCalData != null) {
                        final int fromTimeV = (int) (fromTime.getTime() / (1000 * 60));
                        final int toTimeV = (int) (toTime.getTime() / (1000 * 60));

                        for (CalPeriod calPeriod : mCurrentCalData) {
                            final Period p = calPeriod.mPeriod;
                            if (!calPeriod.mIsWorking && p.getStart() == fromTimeV && p.getEnd() == toTimeV) {
                                p.setName(mName);
                            }
                        }
                    }
                } else if ("TaskUID".equals(localName)) {
                    if (mIsInAssignmentsTag) mTaskUID = Long.parseLong(chars);
                } else if ("ResourceUID".equals(localName)) {
                    // An unreadable resource UID becomes -1, which keeps the assignment from being
                    // stored.
                    if (mIsInAssignmentsTag) {
                        try {
                            mResourceUID = Long.parseLong(chars);
                        } catch (NumberFormatException e) {
                            mResourceUID = -1;
                        }
                    }
                } else if ("EmailAddress".equals(localName)) mEmailAdress = chars;
                else if ("Initials".equals(localName)) mInitials = chars;
                else if ("Group".equals(localName)) mGroup = chars;
                else if ("Code".equals(localName)) mCode = chars;
                else if ("WorkGroup".equals(localName)) mWorkgroup = Integer.parseInt(chars);
                else if (EXCEPTIONS_TAG_FOUND) mIsInExceptions = false;
                else if (RESOURCE_TAG_FOUND) {
                    // Resources with ID 0 are skipped. Availability and cost lists are attached to
                    // the UID, and the per-resource state is reset for the next Resource whether
                    // or not this one was stored.
                    if (mPosition != 0) {
                        Res resource = new Res(mPosition, mUID, mName, mType, mEmailAdress, mGroup, mCode, mInitials, mCalendarUID, mWorkgroup);
                        mUIDToResource.put(mUID, resource);
                        if (mCurrentResAvList != null) {
                            mUIDToResAvailability.put(mUID, mCurrentResAvList);
                        }
                        // Rates given directly under Resource, with no Rate elements, become one
                        // ResCost covering a fixed range, but only if a value is positive.
                        if (mHasCostInfo && !mHasCostInfoInRatesTags) {
                            if (mCurrentResCost.costPerUse > 0 || mCurrentResCost.rateStandard > 0 || mCurrentResCost.rateOvertime > 0) {
                                mCurrentResCost.from = 441759600000L;//1984-01-01
                                mCurrentResCost.to = 2524600746000L;//2049-12-31
                                mCurrentResCostList = new ArrayList<>(1);
                                mCurrentResCostList.add(mCurrentResCost);
                                mCurrentResCost = null;
                            }
                        }
                        // Every stored resource gets a list, possibly empty, which
                        // createUpdateDeleteResources relies on.
                        if (mCurrentResCostList == null) mCurrentResCostList = new ArrayList<>();
                        mUIDToResCost.put(mUID, mCurrentResCostList);
                    }
                    mCurrentResAvList = null;
                    mCurrentResCostList = null;
                    mHasCostInfoInRatesTags = false;
                    mHasCostInfo = false;
                } else if (ASSIGNMENT_TAG_FOUND) {
                    if (-1 != mResourceUID) {
                        // Uses the assignment's own UID, its TaskUID and ResourceUID, and the
                        // Milestone flag read inside it.
                        ResAs as = new ResAs(mUID, mTaskUID, mResourceUID, mIsMilestone);
                        mResAssignements.add(as);
                    }
                } else if ("AvailableUnits".equals(localName)) {
                    float units;
                    try {
                        units = Float.parseFloat(chars);
                        // 0.5 becomes 50; unparseable text gives 0.
                        mUnits = Math.round(100 * units);
                    } catch (NumberFormatException e) {
                        mUnits = 0;
                    }
                } else if (AVAILABILITY_PERIOD_TAG_FOUND) {
                    // Epoch milliseconds from AvailableFrom and AvailableTo, which were parsed
                    // into fromTime and toTime.
                    ResAv availData = new ResAv(fromTime.getTime(), toTime.getTime(), mUnits);
                    if (mCurrentResAvList == null) mCurrentResAvList = new ArrayList<>();
                    mCurrentResAvList.add(availData);
                } else if ("Resources".equals(localName)) mIsInResourcesTag = false;
                else if ("Assignments".equals(localName)) mIsInAssignmentsTag = false;
                else if (RATE_TAG_FOUND) {
                    // Each finished Rate goes into the current list; the flag records that
                    // per-Rate values exist, so the flat values are not used at the Resource end.
                    if (mCurrentResCostList != null) mCurrentResCostList.add(mCurrentResCost);
                    mCurrentResCost = null;
                    mHasCostInfoInRatesTags = true;
                } else if ("StandardRate".equals(localName)) {
                    try {
                        // Any parsed rate or cost marks the resource as having cost data; whether
                        // it is used depends on the positive check at the Resource end.
                        mCurrentResCost.rateStandard = Float.parseFloat(chars);
                        mHasCostInfo = true;
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("StandardRateFormat".equals(localName)) {
                    try {
                        mCurrentResCost.rateStandardFormat = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("OvertimeRate".equals(localName)) {
                    try {
                        mCurrentResCost.rateOvertime = Float.parseFloat(chars);
                        mHasCostInfo = true;
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("OvertimeRateFormat".equals(localName)) {
                    try {
                        mCurrentResCost.rateOvertimeFormat = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("CostPerUse".equals(localName)) {
                    try {
                        mCurrentResCost.costPerUse = Integer.parseInt(chars);
                        mHasCostInfo = true;
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("RatesFrom".equals(localName)) {
                    try {
                        // Rate bounds in epoch milliseconds; an unparseable date keeps the
                        // previous bound.
                        mCurrentResCost.from = sDateFormat.parse(chars).getTime();
                    } catch (ParseException e) {/*ignore*/}
                } else if ("RatesTo".equals(localName)) {
                    try {
                        mCurrentResCost.to = sDateFormat.parse(chars).getTime();
                    } catch (ParseException e) {/*ignore*/}
                } else if ("RateTable".equals(localName)) {
                    try {
                        mCurrentResCost.table = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("CurrencyCode".equals(localName)) {
                    // Currency code and symbol are kept for the schedule record written in
                    // endDocument.
                    mCurrencyCode = chars;
                } else if ("CurrencySymbol".equals(localName)) {
                    mCurrencySymbol = chars;
                } else if (WORK_WEEK_WRAPPER_TAG_FOUND) {
                    // The date range comes from the FromDate/ToDate read inside this WorkWeek; the
                    // entries stay null if it had no WorkingTimes.
                    WorkWeek ww = new WorkWeek(mCalendarUID, (int) (fromDate.getTime() / 1000), (int) (toDate.getTime() / 1000), mName);
                    HashMap<WorkWeek, ArrayList<WorkWeekEntry>> wwMap = mWorkWeeks.get(mCalendarUID);
                    if (wwMap == null) {
                        wwMap = new HashMap<>();
                        mWorkWeeks.put(mCalendarUID, wwMap);
                    }
                    wwMap.put(ww, mWorkWeekEntries);
                    mWorkWeekEntries = null;
                } else if (WORK_WEEKS_TAG_FOUND) {
                    mIsInWorkWeeks = false;
                }
                mSb.setLength(0);
            } catch (Exception e) {
                // Any failure, such as an unparseable number in a tag read with parseInt, aborts
                // the whole parse.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Creates a new schedule from the document: the base handler collects every value, and
     * endDocument stores schedule, calendars, tasks and resources in that order.
     */
    private static final class LoadHandler extends MSPDIHandler {

        private Schedule mScheduleResult;
        /**
         * Passed to addSchedule; load fills it from modTime and synchronizeFile with true.
         */
        private boolean mIsManual;

        public Schedule getSchedule() {
            return mScheduleResult;
        }

        LoadHandler(String inFilePath, HashMap<Long, Task> taskDataMap, boolean isManual) {
            super(null, null, inFilePath, taskDataMap);
            this.mIsManual = isManual;
        }

        @Override
        public void startDocument() {
        }

        @Override
        public void endDocument() {
            // A StartDate of 3600 seconds or less, including the 0 from an unparseable date,
            // counts as missing.
            final long tempTime = mScheduleStartTime > 3600 ? (long) mScheduleStartTime * 1000L : 0L;
            //import the schedule itself
            Pair<String, String> paletteCleanedNotesPair = extractPaletteFromNotes(mProjectNotes);
            // The sort marker is read from the raw notes; then both markers are removed before the
            // notes become the description.
            int rawSort = extractRawSortFromNotes(mProjectNotes);
            String cleanedNotes = cleanRawSortFromNotes(paletteCleanedNotesPair == null ? mProjectNotes : paletteCleanedNotesPair.first);
            final long scId = mDb.addSchedule(mScheduleName, cleanedNotes, tempTime, mIsManual, mInFilePath, mCurrencyCode, mCurrencySymbol);
            if (rawSort != -1) {
                mDb.updateRawTaskSort(scId, rawSort);
            }
            if (paletteCleanedNotesPair != null) {
                setPalette(mDb, paletteCleanedNotesPair.second, scId);
            }
            // Reloaded from the DB so calendars and tasks attach to the stored schedule.
            Schedule sc = mDb.getSchedule(scId);
            final ArrayList<PrjCalendar> allCalendars = new ArrayList<>();
            PrjCalendar defCal = createNewCalendars(sc, allCalendars);
            // Without a project CalendarUID match, the calendar with the most total time becomes
            // the base.
            if (defCal == null) defCal = chooseDefaultCalendar(allCalendars);
            if (defCal != null) sc.setBaseCalendar(defCal);
            // Needs the base calendar set, since tasks without their own calendar fall back to it.
            createUpdateDeleteTasks(sc);
            mDb.addStartedForManualSchedule(scId);
            mScheduleResult = sc;
            // Resources come last because assignments need the task ids recorded by
            // createUpdateDeleteTasks.
            createUpdateDeleteResources(mScheduleResult);
        }
    }

    /**
     * Updates an existing schedule from a file: known calendars are refilled in place and others
     * created, tasks are updated, added or removed by UID, and resources are replaced.
     */
    private static final class SyncDBHandler extends MSPDIHandler {
        /**
         * Calendars of the previous schedule keyed by external UID, already passed through clear()
         * in synchronizeFile.
         */
        final HashMap<Long, PrjCalendar> existingCalsMap;

        SyncDBHandler(Schedule sc, String path, HashMap<Long, Task> taskDataMap, HashMap<Long, PrjCalendar> existingCalsMap) {
            super(sc, null, path, taskDataMap);
            this.existingCalsMap = existingCalsMap;
        }

        @Override
        public void endDocument() {
            Schedule sc = mSchedule;
            final ArrayList<PrjCalendar> calList = new ArrayList<>();
            // Only calendars that reached WeekDays and are not in existingCalsMap are in
            // mCalDataMap, so only those are created.
            PrjCalendar defCal = createNewCalendars(sc, calList);
            DB db = DB.get();
            // Code and symbol are passed as read, null if the file had none.
            db.updateCurrencyCodeAndSymbol(sc.getId(), mCurrencyCode, mCurrencySymbol);
            // A known calendar left empty after reading is deleted and the rest are saved; a match
            // with the project CalendarUID replaces the calendar returned above.
            for (Entry<Long, PrjCalendar> entry : existingCalsMap.entrySet()) {
                PrjCalendar cal = entry.getValue();
                if (cal.isEmpty()) {
                    db.deleteCalendar(cal.mId);
                } else {
                    cal.updateDB();
                }
                if (entry.getKey() == mPrjCalendarUID) defCal = cal;
            }
            db.removeUnusedMetaCalendars();
            sc.setName(mScheduleName);
            final Pair<String, String> paletteCleanedNotesPair = extractPaletteFromNotes(mProjectNotes);
            int rawSort = extractRawSortFromNotes(mProjectNotes);
            // Palette and sort markers are removed before the notes become the description; the
            // sort value was read from the unchanged notes first.
            mProjectNotes = paletteCleanedNotesPair == null ? mProjectNotes : paletteCleanedNotesPair.first;
            mProjectNotes = cleanRawSortFromNotes(mProjectNotes);
            sc.setDescription(mProjectNotes);
            if (rawSort != -1) {
                mDb.updateRawTaskSort(sc.getId(), rawSort);
                // Stored in both the DB and the in-memory schedule, since sc stays in use
                // afterwards.
                sc.setRawSort(rawSort);
            }
            if (paletteCleanedNotesPair != null) {
                String jsonStr = paletteCleanedNotesPair.second;
                setPalette(db, jsonStr, sc.getId());
            }
            // All links are dropped and rebuilt from the file's PredecessorLinks in
            // createUpdateDeleteTasks.
            sc.removeAllConnections();
            // Same fallback as in loading: the calendar with the most total time.
            if (defCal == null) defCal = chooseDefaultCalendar(calList);
            if (defCal != null) sc.setBaseCalendar(defCal);
            createUpdateDeleteTasks(sc);
            createUpdateDeleteResources(sc);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Same tracking as in the base handler, except that the WeekDays of a calendar already
            // in the DB selects that calendar as the target for its periods.
            final boolean PROJECT_TAG_FOUND = "Project".equals(localName);
            final boolean TASK_TAG_FOUND = "Task".equals(localName);
            final boolean TASKS_TAG_FOUND = "Tasks".equals(localName);
            final boolean PRED_FOUND = "PredecessorLink".equals(localName);
            final boolean WBS_FOUND = "WBS".equals(localName);//equal to OutlineNumber
            final boolean OUTLINE_LEVEL_FOUND = "OutlineLevel".equals(localName);
            final boolean OUTLINE_NUMBER_FOUND = "OutlineNumber".equals(localName);
            final boolean START_FOUND = "Start".equals(localName);
            final boolean FINISH_FOUND = "Finish".equals(localName);
            final boolean STOP_FOUND = "Stop".equals(localName);
            final boolean PRJ_CAL_UID_FOUND = "CalendarUID".equals(localName);

            final boolean CALENDARS_TAG_FOUND = "Calendars".equals(localName);
            final boolean WEEKDAYS_TAG_FOUND = "WeekDays".equals(localName);//child of Calendars
            final boolean EXCEPTIONS_TAG_FOUND = "Exceptions".equals(localName);//child of Calendars
            final boolean RESOURCES_TAG_FOUND = "Resources".equals(localName);
            final boolean ASSIGNMENTS_TAG_FOUND = "Assignments".equals(localName);
            final boolean RESOURCE_TAG_FOUND = "Resource".equals(localName);
            final boolean RATES_TAG_FOUND = "Rates".equals(localName);
            final boolean RATE_TAG_FOUND = "Rate".equals(localName);
            final boolean WORK_WEEKS_TAG_FOUND = "WorkWeeks".equals(localName);
            final boolean WORK_WEEK_TAG_FOUND = "WorkingTimes".equals(localName);

            mTagDepth++;

            // These tags need no setup at their start.
            if (PROJECT_TAG_FOUND || TASK_TAG_FOUND) {
                //nothing
            } else if (TASKS_TAG_FOUND) mIsInTasksTag = true;
            else if (PRED_FOUND) mInPredTag = true;
            else if (WBS_FOUND || OUTLINE_LEVEL_FOUND || OUTLINE_NUMBER_FOUND || START_FOUND || FINISH_FOUND || STOP_FOUND || PRJ_CAL_UID_FOUND) {
                //nothing
            } else if (CALENDARS_TAG_FOUND) mIsInCalendarsTag = true;
            else if (WEEKDAYS_TAG_FOUND) {
                if (!existingCalsMap.containsKey(mCalendarUID)) {
                    // Unlike loading, a calendar's UID does not register it in mCalDataMap; only
                    // reaching WeekDays does. A second WeekDays in the same calendar reuses the
                    // open list.
                    if (mCurrentCalData == null) mCurrentCalData = new ArrayList<CalPeriod>();
                    mCalDataMap.put(mCalendarUID, mCurrentCalData);
                } else {
                    // Periods of this WeekDays go straight into the existing calendar, and
                    // mCalendarMap makes it findable by UID for tasks and for renaming.
                    mCurrentCalendar = existingCalsMap.get(mCalendarUID);
                    mCalendarMap.put(mCalendarUID, mCurrentCalendar);
                }
            } else if (EXCEPTIONS_TAG_FOUND) mIsInExceptions = true;
            else if (RESOURCES_TAG_FOUND) mIsInResourcesTag = true;
            else if (ASSIGNMENTS_TAG_FOUND) mIsInAssignmentsTag = true;
            else if (RESOURCE_TAG_FOUND) {
                mCode = mEmailAdress = mInitials = mGroup = mName = null;
                mCurrentResCost = new ResCost();
            } else if (RATES_TAG_FOUND) mCurrentResCostList = new ArrayList<>();
            else if (RATE_TAG_FOUND) mCurrentResCost = new ResCost();
            else if (WORK_WEEKS_TAG_FOUND) mIsInWorkWeeks = true;
            else if (WORK_WEEK_TAG_FOUND && mIsInWorkWeeks) {
                mWorkWeekEntries = new ArrayList<WorkWeekEntry>();
            }
            mSb.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            mSb.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            mTagDepth--;

            try {
                final String chars = mSb.length() > 0 ? mSb.toString() : "";
                final boolean TASK_TAG_FOUND = "Task".equals(localName);
                final boolean PRED_FOUND = "PredecessorLink".equals(localName);
                final boolean OUTLINE_LEVEL_FOUND = "OutlineLevel".equals(localName);
                final boolean OUTLINE_NUMBER_FOUND = "OutlineNumber".equals(localName);
                final boolean START_FOUND = "Start".equals(localName);
                final boolean FINISH_FOUND = "Finish".equals(localName);
                final boolean STOP_FOUND = "Stop".equals(localName);
                final boolean PRJ_CAL_UID_FOUND = "CalendarUID".equals(localName);

                final boolean WEEKDAYS_TAG_FOUND = "WeekDays".equals(localName);//child of Calendars

                // Same task collection as in the base handler.
                if (TASK_TAG_FOUND) {
                    if (mUID != 0) {
                        int duration = (int) ((mFinish - mStart) / 1000);
                        mUIDToPosition.put(mUID, mPosition);
                        final T t = new T(
                                mUID,
                                mTaskName,
                                mTaskDesc,
                                mOutlineNumber,
                                (int) (mStart / 1000),
                                (int) (mFinish / 1000),
                                (int) (mStop / 1000),
                                duration,
                                mComplete,
                                mPriority,
                                mCalendarUID,
                                mPosition,
                                mOutlineLevel,
                                mIsSummary,
                                mIsTaskManual,
                                mIsMilestone
                        );
                        mTaskDataMap.put(mUID, t);
                    }

                    mTaskDesc = mTaskName = "";
                    mStart = mFinish = mStop = 0;
                    mIsSummary = mIsMilestone = false;
                    mOutlineNumber = "0";
                    mOutlineLevel = 0;
                    mCalendarUID = -1;
                    mPredUID = mUID = -1;
                } else if ("ID".equals(localName)) {
                    if (mIsInTasksTag || mIsInResourcesTag || mIsInAssignmentsTag) mPosition = Integer.parseInt(chars);
                } else if ("UID".equals(localName)) {
                    // Unlike the base handler, a calendar UID does not pre-register the calendar.
                    if (mIsInTasksTag) {
                        mUID = Long.parseLong(chars);
                    } else if (mIsInCalendarsTag) {
                        mCalendarUID = Long.parseLong(chars);
                    } else if (mIsInResourcesTag || mIsInAssignmentsTag) {
                        mUID = Long.parseLong(chars);
                    }
                } else if ("Name".equals(localName)) {
                    if (mIsInTasksTag) {
                        mTaskName = chars;
                    } else if (mIsInCalendarsTag) {
                        // Exception names, and WorkWeek names of calendars not yet mapped, go to
                        // mName; a Name in a mapped calendar outside Exceptions renames it;
                        // otherwise the first name is kept for creation.
                        if (mIsInExceptions || !mCalendarMap.containsKey(mCalendarUID)) {
                            if (!mIsInExceptions && !mIsInWorkWeeks) {
                                if (!mCalName.containsKey(mCalendarUID)) mCalName.put(mCalendarUID, chars);
                            } else {
                                mName = chars;
                            }
                        } else {
                            mCalendarMap.get(mCalendarUID).setName(chars);
                        }
                    } else if (mIsInResourcesTag) {
                        mName = chars;
                    } else {
                        //project name
                        mScheduleName = chars;
                    }
                } else if ("Manual".equals(localName)) {
                    mIsTaskManual = Integer.parseInt(chars) == 1;
                } else if ("Notes".equals(localName)) {
                    if (mIsInTasksTag) mTaskDesc = chars;
                    else mProjectNotes = chars;
                } else if ("Tasks".equals(localName)) {
                    mIsInTasksTag = false;
                } else if (START_FOUND) {
                    if (mIsInTasksTag) {
                        try {
                            mStart = sDateFormat.parse(chars).getTime();
                        } catch (ParseException e) {
                            mStart = 0;
                        }
                    }
                } else if (FINISH_FOUND) {
                    if (mIsInTasksTag) {
                        try {
                            mFinish = sDateFormat.parse(chars).getTime();
                        } catch (ParseException e) {
                            mFinish = 0;
                        }
                    }
                } else if (STOP_FOUND) {
                    if (mIsInTasksTag) {
                        try {
                            mStop = sDateFormat.parse(chars).getTime();
                        } catch (ParseException e) {
                            mStop = 0;
                        }
                    }
                } else if ("StartDate".equals(localName)) {
                    long time;
                    try {
                        time = sDateFormat.parse(chars).getTime();
                    } catch (ParseException e) {
                        time = 0;
                    }
                    mScheduleStartTime = (int) (time / 1000);
                } else if ("FinishDate".equals(localName)) {
                    //ignore this value
                } else if ("Milestone".equals(localName)) {
                    // Unlike loading, Milestone is read only in tasks; assignments get the flag as
                    // the last Task end left it, which is false.
                    if (mIsInTasksTag) mIsMilestone = chars.equals("1");
                } else if ("PercentComplete".equals(localName)) {
                    try {
                        mComplete = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {
                        mComplete = 0;
                    }
                } else if ("Priority".equals(localName)) {
                    try {
                        mPriority = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {
                        mPriority = 500;
                    }
                } else if (OUTLINE_LEVEL_FOUND) {
                    try {
                        mOutlineLevel = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {
                        mOutlineLevel = 0;
                    }
                } else if (OUTLINE_NUMBER_FOUND) mOutlineNumber = chars;
                else if ("Summary".equals(localName)) {
                    mIsSummary = "1".equals(chars);
                } else if (PRED_FOUND) {
                    Predecessor pred = new Predecessor(mUID, mPredUID, mPredType, mPredLag);
                    mPredList.add(pred);
                    mInPredTag = false;
                    mPredLag = 0;
                } else if ("PredecessorUID".equals(localName)) {
                    mPredUID = Long.parseLong(chars);
                } else if ("Type".equals(localName)) {
                    if (mInPredTag) mPredType = Integer.parseInt(chars);
                    else if (mIsInResourcesTag) mType = Integer.parseInt(chars);
                } else if ("LinkLag".equals(localName)) mPredLag = Integer.parseInt(chars) * 6;
                else if ("DayType".equals(localName)) {
                    int value = Integer.parseInt(chars);
                    if (value > 0) fromToBaseTime = dayTypeToInt(value) * 24 * 60;
                } else if ("FromTime".equals(localName)) {
                    try {
                        fromTime = sTimeFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("ToTime".equals(localName)) {
                    try {
                        toTime = sTimeFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("FromDate".equals(localName) || "AvailableFrom".equals(localName)) {
                    // Dates are always stored in fromTime/toTime here, also inside WorkWeeks,
                    // where the WorkWeek end reads them.
                    try {
                        fromTime = sDateFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("ToDate".equals(localName) || "AvailableTo".equals(localName)) {
                    try {
                        toTime = sDateFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("TimePeriod".equals(localName)) {
                    // Exception periods go into the existing calendar if one is selected,
                    // otherwise into the list for a new calendar.
                    if (mCurrentCalendar != null || mCurrentCalData != null) {
                        final int fromTimeV = (int) (fromTime.getTime() / (1000 * 60));
                        final int toTimeV = (int) (toTime.getTime() / (1000 * 60));

                        if (!mIsInWorkWeeks) {
                            if (mCurrentCalendar != null) {
                                mCurrentCalendar.addPeriod(fromTimeV, toTimeV, false);//for exceptions
                            } else {
                                CalPeriod calPeriod = new CalPeriod(new Period(-1, fromTimeV, toTimeV, null), false);//for exceptions
                                mCurrentCalData.add(calPeriod);
                            }
                        }
                    }
                } else if ("WorkingTime".equals(localName)) {
                    // Same minute arithmetic as in the base handler; inside WorkWeeks the entry
                    // goes to the work week instead.
                    if (mCurrentCalendar != null || mCurrentCalData != null || mIsInWorkWeeks) {
                        final int fromTimeV = fromToBaseTime + 60 * fromTime.getHours() + fromTime.getMinutes();
                        final int toTimeV = fromToBaseTime + (toTime.getDate() - 1) * 24 * 60 + 60 * toTime.getHours() + toTime.getMinutes();

                        if (!mIsInWorkWeeks) {
                            if (mCurrentCalendar != null) {
                                mCurrentCalendar.addPeriod(fromTimeV, toTimeV, true);//regular
                            } else {
                                CalPeriod calPeriod = new CalPeriod(new Period(-1, fromTimeV, toTimeV, null), true);//regular
                                mCurrentCalData.add(calPeriod);
                            }
                        } else {
                            mWorkWeekEntries.add(new WorkWeekEntry(fromTimeV, toTimeV));
                        }
                    }
                } else if ("BaseCalendarUID".equals(localName)) mBaseCalendarUID = Long.parseLong(chars);
                else if (PRJ_CAL_UID_FOUND) {
                    long uid = Long.parseLong(chars);
                    if (mTagDepth > 1) mCalendarUID = uid;
                    else mPrjCalendarUID = uid;
                } else if ("Calendar".equals(localName)) {
                    mCalBaseUID.put(mCalendarUID, mBaseCalendarUID);
                    mBaseCalendarUID = -1;
                    mCurrentCalData = null;
                } else if ("Calendars".equals(localName)) mIsInCalendarsTag = false;
                else if (WEEKDAYS_TAG_FOUND) {
                    // Leaving WeekDays stops adding periods to the existing calendar.
                    mCurrentCalendar = null;
                } else if ("Exception".equals(localName)) {
                    if (mCurrentCalData != null) {
                        final int fromTimeV = (int) (fromTime.getTime() / (1000 * 60));
                        final int toTimeV = (int) (toTime.getTime() / (1000 * 60));

                        for (CalPeriod calPeriod : mCurrentCalData) {
                            final Period p = calPeriod.mPeriod;
                            if (!calPeriod.mIsWorking && p.getStart() == fromTimeV && p.getEnd() == toTimeV) {
                                p.setName(mName);
                            }
                        }
                    }
                } else if ("TaskUID".equals(localName)) {
                    if (mIsInAssignmentsTag) mTaskUID = Long.parseLong(chars);
                } else if ("ResourceUID".equals(localName)) {
                    // Here an unreadable ResourceUID is not caught locally, so it aborts the parse
                    // through the outer catch.
                    if (mIsInAssignmentsTag) mResourceUID = Long.parseLong(chars);
                } else if ("EmailAddress".equals(localName)) mEmailAdress = chars;
                else if ("Initials".equals(localName)) mInitials = chars;
                else if ("Group".equals(localName)) mGroup = chars;
                else if ("Code".equals(localName)) mCode = chars;
                else if ("WorkGroup".equals(localName)) mWorkgroup = Integer.parseInt(chars);
                else if ("Exceptions".equals(localName)) mIsInExceptions = false;
                else if ("Resource".equals(localName)) {
                    if (mPosition != 0) {
                        Res resource = new Res(mPosition, mUID, mName, mType, mEmailAdress, mGroup, mCode, mInitials, mCalendarUID, mWorkgroup);
                        mUIDToResource.put(mUID, resource);
                        if (mCurrentResAvList != null) {
                            mUIDToResAvailability.put(mUID, mCurrentResAvList);
                        }
                        if (mHasCostInfo && !mHasCostInfoInRatesTags) {
                            if (mCurrentResCost.costPerUse > 0 || mCurrentResCost.rateStandard > 0 || mCurrentResCost.rateOvertime > 0) {
                                mCurrentResCost.from = 441759600000L;//1984-01-01
                                mCurrentResCost.to = 2524600746000L;//2049-12-31
                                mCurrentResCostList = new ArrayList<>(1);
                                mCurrentResCostList.add(mCurrentResCost);
                                mCurrentResCost = null;
                            }
                        }
                        // Unlike loading, a resource without any rate list gets one entry: the
                        // flat ResCost that was not used, or a new one with default values.
                        if (mCurrentResCostList == null) {
                            mCurrentResCostList = new ArrayList<>();
                            mCurrentResCostList.add(mCurrentResCost != null ? mCurrentResCost : new ResCost());
                        }
                        mUIDToResCost.put(mUID, mCurrentResCostList);
                    }
                    mCurrentResAvList = null;
                    mCurrentResCostList = null;
                    mHasCostInfoInRatesTags = false;
                    mHasCostInfo = false;
                } else if ("Assignment".equals(localName)) {
                    // Assignments with ResourceUID -1 are not stored.
                    if (mResourceUID != -1) {
                        ResAs as = new ResAs(mUID, mTaskUID, mResourceUID, mIsMilestone);
                        mResAssignements.add(as);
                    }
                } else if ("AvailableUnits".equals(localName)) {
                    try {
                        mUnits = Math.round(100 * Float.parseFloat(chars));
                    } catch (NumberFormatException e) {
                        mUnits = 0;
                    }
                } else if ("AvailabilityPeriod".equals(localName)) {
                    ResAv availData = new ResAv(fromTime.getTime(), toTime.getTime(), mUnits);
                    if (mCurrentResAvList == null) mCurrentResAvList = new ArrayList<>();
                    mCurrentResAvList.add(availData);
                } else if ("Resources".equals(localName)) mIsInResourcesTag = false;
                else if ("Assignments".equals(localName)) mIsInAssignmentsTag = false;
                else if ("Rate".equals(localName)) {
                    if (mCurrentResCostList != null) mCurrentResCostList.add(mCurrentResCost);
                    mCurrentResCost = null;
                    mHasCostInfoInRatesTags = true;
                } else if ("StandardRate".equals(localName)) {
                    try {
                        mCurrentResCost.rateStandard = Float.parseFloat(chars);
                        mHasCostInfo = true;
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("StandardRateFormat".equals(localName)) {
                    try {
                        mCurrentResCost.rateStandardFormat = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("OvertimeRate".equals(localName)) {
                    try {
                        mCurrentResCost.rateOvertime = Float.parseFloat(chars);
                        mHasCostInfo = true;
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("OvertimeRateFormat".equals(localName)) {
                    try {
                        mCurrentResCost.rateOvertimeFormat = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("CostPerUse".equals(localName)) {
                    try {
                        mCurrentResCost.costPerUse = Integer.parseInt(chars);
                        mHasCostInfo = true;
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("RatesFrom".equals(localName)) {
                    try {
                        mCurrentResCost.from = sDateFormat.parse(chars).getTime();
                    } catch (ParseException e) {/*ignore*/}
                } else if ("RatesTo".equals(localName)) {
                    try {
                        mCurrentResCost.to = sDateFormat.parse(chars).getTime();
                    } catch (ParseException e) {/*ignore*/}
                } else if ("RateTable".equals(localName)) {
                    try {
                        mCurrentResCost.table = Integer.parseInt(chars);
                    } catch (NumberFormatException e) {/*ignore*/}
                } else if ("CurrencyCode".equals(localName)) {
                    mCurrencyCode = chars;
                } else if ("CurrencySymbol".equals(localName)) {
                    mCurrencySymbol = chars;
                } else if ("WorkWeek".equals(localName)) {
                    // The range comes from fromTime/toTime; see the FromDate handling above.
                    final WorkWeek ww = new WorkWeek(mCalendarUID, (int) (fromTime.getTime() / 1000), (int) (toTime.getTime() / 1000), mName);
                    HashMap<WorkWeek, ArrayList<WorkWeekEntry>> wwMap = mWorkWeeks.get(mCalendarUID);
                    if (wwMap == null) {
                        wwMap = new HashMap<>();
                        mWorkWeeks.put(mCalendarUID, wwMap);
                    }
                    wwMap.put(ww, mWorkWeekEntries);
                    mWorkWeekEntries = null;
                } else if ("WorkWeeks".equals(localName)) {
                    mIsInWorkWeeks = false;
                }
                mSb.setLength(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Streams the input document to mOutStream, copying elements as read but replacing the text of
     * known tags with the schedule's current values. Task and Resource elements are held in
     * mTagBuffer until their UID shows whether they are kept. The Calendars and Assignments
     * content, PredecessorLinks, availability periods and rates inside resources are dropped from
     * the input and written anew from the DB, and tasks and resources missing from the file are
     * appended.
     */
    private static final class SyncFileHandler extends MSPDIHandler {
        /**
         * Output is UTF-8, set up in startDocument.
         */
        final XmlSerializer xmlWriter = Xml.newSerializer();
        /**
         * DB data of the Resource being copied, loaded when its UID is read; null for resources
         * with UID 0.
         */
        Res mCurrentResource;
        ResAs mCurrentResAs;
        /**
         * True from a Task or Resource start tag until its UID is read; tags in between go to
         * mTagBuffer instead of the output.
         */
        boolean mWriteToTagBuffer = false;
        /**
         * While true, start tags, text and most end tags are dropped; the early-return test in
         * endElement lists the end tags that still get handled so the dropped stretch can end.
         */
        boolean mIgnoreData = false;
        final TagBuffer mTagBuffer = new TagBuffer();
        /**
         * Reused for every date formatted during the copy.
         */
        final Date formatDate = new Date();
        /**
         * Starts at -1 and is raised at each Resource start, so the first resource is written with
         * ID 0 and appended resources continue the count.
         */
        int mResID = -1;

        /**
         * Calendars of the schedule by file UID, written in full by writeCalendarData.
         */
        final HashMap<Long, PrjCalendar> extUIDToCalendar;
        final HashMap<Long, PrjCalendar> dbIDToCalendar;

        /**
         * These flags tell whether the input Resource already contained the tag; at the Resource
         * end the missing ones with non-empty values are appended.
         */
        private boolean mNameWasWritten;
        private boolean mInitialsWasWritten;
        private boolean mEmailWasWritten;
        private boolean mGroupWasWritten;
        private boolean mCodeWasWritten;
        /**
         * Set when a task's Notes tag was rewritten, so a task without one gets Notes appended at
         * its end.
         */
        private boolean mNotesWereWritten;
        /**
         * Project notes are written once: by replacing an existing Notes tag, or, if none came
         * before Tasks, as a new Notes just before Tasks.
         */
        private boolean mProjectNotesWritten;
        /**
         * True inside AvailabilityPeriods or Rates, so the ends of tags inside them do not switch
         * dropping off.
         */
        private boolean mIsInRatesOrAvPeriods = false;
        /**
         * Marks a Resource whose UID is not in the DB; the whole element stays dropped until its
         * end.
         */
        private boolean mRemoveResourceTag = false;
        /**
         * Assignments are written once, at the end of Assignments or, if the file had none, at the
         * end of Project.
         */
        private boolean mAssignmentsWritten = false;

        SyncFileHandler(Schedule sc, String inPath, OutputStream os, HashMap<Long, Task> taskDataMap, HashMap<Long, PrjCalendar> extUIDToCalendar, HashMap<Long, PrjCalendar> dbIDToCalendar) {
            super(sc, os, inPath, taskDataMap);
            this.extUIDToCalendar = extUIDToCalendar;
            this.dbIDToCalendar = dbIDToCalendar;

            // Created up front so the date fields always hold a Date before any value is parsed.
            fromTime = new Date();
            toTime = new Date();
            fromDate = new Date();
            toDate = new Date();
        }

        @Override
        public void startDocument() {
            // calcWBS runs before any WBS or OutlineNumber text is taken from the tasks.
            mSchedule.calcWBS();
            try {
                xmlWriter.setOutput(mOutStream, "UTF-8");
                // Declares the written document standalone.
                xmlWriter.startDocument("UTF-8", true);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void endDocument() {
            try {
                // Flushes but does not close the stream, which stays with the caller.
                xmlWriter.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Depth is counted even while dropping data, so the depth test for the project Name
            // stays correct afterwards.
            mTagDepth++;
            if (mIgnoreData) return;

            final boolean PROJECT_TAG_FOUND = "Project".equals(localName);
            final boolean TASK_TAG_FOUND = "Task".equals(localName);
            final boolean RESOURCE_TAG_FOUND = "Resource".equals(localName);
            final boolean TASKS_TAG_FOUND = "Tasks".equals(localName);
            final boolean PRED_FOUND = "PredecessorLink".equals(localName);
            final boolean WBS_FOUND = "WBS".equals(localName);//equal to OutlineNumber
            final boolean OUTLINE_LEVEL_FOUND = "OutlineLevel".equals(localName);
            final boolean OUTLINE_NUMBER_FOUND = "OutlineNumber".equals(localName);
            final boolean START_FOUND = "Start".equals(localName);
            final boolean MANUAL_START_FOUND = "ManualStart".equals(localName);
            final boolean FINISH_FOUND = "Finish".equals(localName);
            final boolean MANUAL_FINISH_FOUND = "ManualFinish".equals(localName);
            final boolean STOP_FOUND = "Stop".equals(localName);
            final boolean DURATION_FOUND = "Duration".equals(localName);
            final boolean MANUAL_DURATION_FOUND = "ManualDuration".equals(localName);
            final boolean REMAINING_DURATION_FOUND = "RemainingDuration".equals(localName);
            final boolean DURATION_FORMAT_FOUND = "DurationFormat".equals(localName);
            final boolean PRJ_CAL_UID_FOUND = "CalendarUID".equals(localName);

            final boolean CALENDARS_TAG_FOUND = "Calendars".equals(localName);
            final boolean WEEKDAYS_TAG_FOUND = "WeekDays".equals(localName);//child of Calendars
            final boolean RESOURCES_TAG_FOUND = "Resources".equals(localName);
            final boolean ASSIGNMENTS_TAG_FOUND = "Assignments".equals(localName);

            final boolean AVAILABILITY_PERIODS_FOUND = "AvailabilityPeriods".equals(localName);//child of Resource
            final boolean RATES_PERIODS_FOUND = "Rates".equals(localName);//child of Resource
            final boolean START_DATE_FOUND = "StartDate".equals(localName);
            final boolean FINISH_DATE_FOUND = "FinishDate".equals(localName);

            final boolean PROJECT_NOTES_FOUND = "Notes".equals(localName);

            final boolean CURRENCY_CODE_FOUND = "CurrencyCode".equals(localName);
            final boolean CURRENCY_SYMBOL_FOUND = "CurrencySymbol".equals(localName);

            // Cleared for tags whose start must not be written.
            boolean writeReadyToGo = true;
            if (PROJECT_TAG_FOUND) {
                try {
                    // Binds the empty prefix to Project's namespace so the written elements carry
                    // it.
                    xmlWriter.setPrefix("", uri);
                } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                    throw new RuntimeException(e);
                }
            } else if (TASK_TAG_FOUND) {
                mWriteToTagBuffer = true;
                mNotesWereWritten = false;
            } else if (RESOURCE_TAG_FOUND) {
                mEmailWasWritten = mGroupWasWritten = mCodeWasWritten = mInitialsWasWritten = mNameWasWritten = false;
                mWriteToTagBuffer = true;
                // Incremented at every Resource start, including resources dropped later, so
                // written IDs can have gaps.
                mResID++;
            } else if (TASKS_TAG_FOUND) {
                // Before the Tasks start tag is written, the project Notes, if not yet seen, and
                // the whole Calendars section from the DB are inserted; the input's own Calendars
                // are dropped.
                mIsInTasksTag = true;
                try {
                    if (!mProjectNotesWritten) {
                        mProjectNotesWritten = true;
                        DB db = DB.get();
                        long schedId = mSchedule.getId();
                        long colPalId = db.queryPaletteIdForSchedule(schedId);
                        Palette colPal = Palette.get(colPalId);
                        // The notes carry the sort and palette markers, so a later load can
                        // restore both.
                        String notes = getNotesWithPaletteAndSort(mSchedule.getDescription(), mSchedule.getRawSort(), colPal);
                        if (notes.length() > 0) writeTag(xmlWriter, "Notes", notes);
                    }
                    writeCalendarData(xmlWriter, mSchedule, extUIDToCalendar, dbIDToCalendar);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else if (PRED_FOUND) mInPredTag = true;
            else if (AVAILABILITY_PERIODS_FOUND || RATES_PERIODS_FOUND) {
                // Inside a Resource these sections are dropped and regenerated from the DB at the
                // Resource end.
                mIsInRatesOrAvPeriods = true;
                mIgnoreData = mIsInResourcesTag;
                writeReadyToGo = !mIgnoreData;
            } else if (mIsInResourcesTag && mUID != 0) {
                // For a resource with a UID other than 0, these identity tags get their values
                // from the DB resource.
                if ("ID".equals(localName) || "Type".equals(localName) || "Name".equals(localName)
                        || "Initials".equals(localName) || "Code".equals(localName) || "Group".equals(localName) || "EmailAddress".equals(localName)) {
                    mOverwriteTag = localName;
                } else if ("AvailableFrom".equals(localName) || "AvailableTo".equals(localName) || START_FOUND || FINISH_FOUND) {
                    // Flat availability tags are replaced from the first DB availability period,
                    // or dropped if the resource has none.
                    if (mCurrentResAvList != null) {
                        mOverwriteTag = localName;
                    } else {
                        mIgnoreData = true;
                        writeReadyToGo = false;
                    }
                } else if ("OvertimeRate".equals(localName) || "OvertimeRateFormat".equals(localName)
                        || "StandardRate".equals(localName) || "StandardRateFormat".equals(localName)
                        || "CostPerUse".equals(localName)) {
                    // Flat rate tags likewise come from the first DB rate, or are dropped.
                    if (mCurrentResCostList != null) {
                        mOverwriteTag = localName;
                    } else {
                        mIgnoreData = true;
                        writeReadyToGo = false;
                    }
                }
            } else if (WBS_FOUND || OUTLINE_LEVEL_FOUND || OUTLINE_NUMBER_FOUND || "Name".equals(localName)
                    || "PercentComplete".equals(localName) || "Summary".equals(localName) || "Priority".equals(localName)
                    || PROJECT_NOTES_FOUND || "Manual".equals(localName)
                    || MANUAL_START_FOUND || MANUAL_FINISH_FOUND
                    || MANUAL_DURATION_FOUND || DURATION_FOUND || REMAINING_DURATION_FOUND
                    || DURATION_FORMAT_FOUND || START_DATE_FOUND || FINISH_DATE_FOUND
                    || CURRENCY_CODE_FOUND || CURRENCY_SYMBOL_FOUND
                    ) {
                // These project and task tags are replaced everywhere except inside Resources.
                if (!mIsInResourcesTag) {
                    mOverwriteTag = localName;
                }
            } else if (START_FOUND || FINISH_FOUND || STOP_FOUND || "ID".equals(localName) || "Milestone".equals(localName) || "Type".equals(localName)) {
                // Replaced only inside Tasks; elsewhere, such as in Assignments, they are copied.
                if (mIsInTasksTag) mOverwriteTag = localName;
            } else if (PRJ_CAL_UID_FOUND) {
                if (!mIsInResourcesTag) mOverwriteTag = localName;
            } else if (CALENDARS_TAG_FOUND) {
                // The input's calendars are dropped entirely; mIsInCalendarsTag also keeps the tag
                // itself from being written.
                mIsInCalendarsTag = true;
                mIgnoreData = true;
            } else if (WEEKDAYS_TAG_FOUND) {
                if (!extUIDToCalendar.containsKey(mUID)) {
                    mCalDataMap.put(mUID, new ArrayList<CalPeriod>());
                }
            } else if (RESOURCES_TAG_FOUND) {
                // Resource children are handled by the resource branches above from here on.
                mIsInResourcesTag = true;
            } else if (ASSIGNMENTS_TAG_FOUND) {
                mIsInAssignmentsTag = true;
                // The start tag is still written, so the input's Assignments shell is kept and
                // filled from the DB at its end.
                mIgnoreData = true;
            }
            if (writeReadyToGo) {
                // mInPredTag stays set until the PredecessorLink ends, so its children are
                // suppressed as well; links are rewritten from the DB at the Task end.
                if (!mInPredTag && !mIsInCalendarsTag) {//these tags will be written by a helper method
                    try {
                        // Buffered tags lose their attributes; only directly written tags copy
                        // them.
                        if (mWriteToTagBuffer) {
                            mTagBuffer.startTag(uri, localName);
                        } else {
                            xmlWriter.startTag(uri, localName);
                            for (int i = 0; i < atts.getLength(); i++) {
                                xmlWriter.attribute(null, atts.getLocalName(i), atts.getValue(i));
                            }
                        }
                    } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            mSb.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (mIgnoreData) return;

            // The overwrite is consumed by the first text chunk, whose original text is replaced
            // by the value chosen below; text of other tags is kept as read.
            String overwriteTag = mOverwriteTag;
            mOverwriteTag = null;
            if (overwriteTag == null) {
                mSb.append(ch, start, length);
            } else {
                if (!mIsInResourcesTag) {
                    // Null for tags outside a known task, such as project-level tags, where mUID
                    // is -1.
                    Task task = UIDToTask.get(mUID);
                    if ("WBS".equals(overwriteTag) || "OutlineNumber".equals(overwriteTag)) {
                        if (task != null) {
                            mSb.append(task.getOutlineNumber());
                        } else {
                            mSb.append("0");
                        }
                    } else if ("OutlineLevel".equals(overwriteTag)) {
                        if (task != null) {
                            mSb.append(task.getOutlineLevel());
                        } else {
                            mSb.append("0");
                        }
                    } else if ("StartDate".equals(overwriteTag)) {
                        // Schedule times are seconds and are converted to milliseconds for
                        // formatting.
                        formatDate.setTime(((long) mSchedule.getMinimumTime()) * 1000);
                        mSb.append(sDateFormat.format(formatDate));
                    } else if ("FinishDate".equals(overwriteTag)) {
                        formatDate.setTime(((long) mSchedule.getMaximumTime()) * 1000);
                        mSb.append(sDateFormat.format(formatDate));
                    } else if ("Start".equals(overwriteTag) || "EarlyStart".equals(overwriteTag) || "ManualStart".equals(overwriteTag) || "LateStart".equals(overwriteTag)) {
                        if (task != null) {
                            formatDate.setTime(((long) task.getCalculatedStartTime()) * 1000);
                        } else {
                            formatDate.setTime(((long) mSchedule.getMinimumTime()) * 1000);
                        }
                        mSb.append(sDateFormat.format(formatDate));
                    } else if ("Finish".equals(overwriteTag) || "ManualFinish".equals(overwriteTag) || "EarlyFinish".equals(overwriteTag) || "LateFinish".equals(overwriteTag)) {
                        if (task != null) {
                            formatDate.setTime(((long) task.getCalculatedEndTime()) * 1000);
                        } else {
                            formatDate.setTime(((long) mSchedule.getMaximumTime()) * 1000);
                        }
                        mSb.append(sDateFormat.format(formatDate));
                    } else if ("Stop".equals(overwriteTag)) {
                        if (task != null) {
                            formatDate.setTime(((long) task.getProgressTime()) * 1000);
                        }
                        mSb.append(sDateFormat.format(formatDate));
                    } else if ("Duration".equals(overwriteTag) || "ManualDuration".equals(overwriteTag) || "RemainingDuration".equals(overwriteTag)) {
                        // Durations are seconds, formatted by getDurationString.
                        int duration = task != null ? task.getCalendarDuration() : mSchedule.getCalendarDuration();
                        mSb.append(getDurationString(duration));
                    } else if ("DurationFormat".equals(overwriteTag)) {
                        mSb.append(task != null ? getDurationFormat(task) : "7");
                    } else if ("CalendarUID".equals(overwriteTag)) {
                        // A task on the base calendar writes -1; the project-level CalendarUID
                        // gets the base calendar's UID, except inside the Task with UID 0.
                        // Example: with base UID 1, a task calendar with UID 1 gives -1 and one
                        // with UID 3 gives 3.
                        PrjCalendar defCal = mSchedule.getBaseCalendar();
                        if (task != null) {
                            PrjCalendar cal = task.getCalendar();
                            mSb.append(
                                    cal != null ?
                                            Long.toString(cal.mExternalUID != defCal.mExternalUID ? cal.mExternalUID : -1) :
                                            "-1"
                            );
                        } else {
                            mSb.append(defCal != null && mUID != 0 ? defCal.mExternalUID : -1);
                        }
                    } else if ("Summary".equals(overwriteTag)) {
                        // A Task with no DB task, such as UID 0, is written as a summary.
                        mSb.append((task == null || task.isParentTask()) ? 1 : 0);
                    } else if ("Name".equals(overwriteTag)) {
                        // Depth 2 is a direct child of Project; Names at other depths outside a
                        // task are written empty.
                        if (task != null) mSb.append(task.getName());
                        else if (mTagDepth == 2 && !mIsInTasksTag && !mIsInCalendarsTag) {
                            mSb.append(mSchedule.getName());//write the schedule name in the <Project> context, not otherwise
                        }//else without conditions output nothing
                    } else if ("PercentComplete".equals(overwriteTag)) {
                        mSb.append(task != null ? task.getProgress() : 0);
                    } else if ("Manual".equals(overwriteTag)) {
                        if (task != null) {
                            mSb.append(task.isAutomatic() ? 0 : 1);
                        } else {
                            mSb.append(0);
                        }
                    } else if ("Priority".equals(overwriteTag)) {
                        mSb.append(task != null ? task.getPriority() : 500);
                    } else if ("Notes".equals(overwriteTag)) {
                        // Task notes get the color, reminder and collapsed markers, and project
                        // notes the sort and palette markers, matching what the readers strip.
                        if (mIsInTasksTag) {
                            if (task != null) {
                                mNotesWereWritten = true;
                                mSb.append(getNotesWithReminderAndCollapsedFlag(getTaskNotesWithColor(task), task.id));
                            }
                        } else {
                            mProjectNotesWritten = true;
                            DB db = DB.get();
                            long schedId = mSchedule.getId();
                            long colPalId = db.queryPaletteIdForSchedule(schedId);
                            Palette colPal = Palette.get(colPalId);
                            mSb.append(getNotesWithPaletteAndSort(mSchedule.getDescription(), mSchedule.getRawSort(), colPal));
                        }
                    } else if ("Milestone".equals(overwriteTag)) {
                        if (task != null) {
                            mSb.append(task.isMilestone() ? 1 : 0);
                        } else {
                            mSb.append(0);
                        }
                    } else if ("Type".equals(overwriteTag)) {
                        if (mIsInTasksTag) {
                            mSb.append(task != null ? getTaskTypeString(task) : "1");
                        }
                    } else if ("ID".equals(overwriteTag)) {
                        if (task != null) {
                            // Positions are 0-based and the file's IDs 1-based.
                            mSb.append(mSchedule.getTaskPosition(task) + 1);
                        } else {
                            mSb.append(0);
                        }
                    } else if ("TaskUID".equals(overwriteTag)) {
                        mSb.append(mSchedule.get(mCurrentResAs.taskId).externalUID);
                    } else if ("ResourceUID".equals(overwriteTag)) {
                        mSb.append(mSchedule.getResource(mCurrentResAs.resId).getExternalUID());
                    } else if ("CurrencyCode".equals(overwriteTag)) {
                        // The DB returns code and symbol as a two-element array.
                        mSb.append(DB.get().getCurrencyCodeAndSymbol(mSchedule.getId())[0]);
                    } else if ("CurrencySymbol".equals(overwriteTag)) {
                        mSb.append(DB.get().getCurrencyCodeAndSymbol(mSchedule.getId())[1]);
                    }
                } else {
                    if ("Name".equals(overwriteTag)) {
                        // The resource branch fills tags from the DB resource loaded at its UID
                        // and records which of them were present.
                        mSb.append(mCurrentResource.name);
                        mNameWasWritten = true;
                    } else if ("CalendarUID".equals(overwriteTag)) {
                        mSb.append(mCurrentResource.externalUID);
                    } else if ("ID".equals(overwriteTag)) {
                        // The running counter, not the file's ID.
                        mSb.append(mResID);
                    } else if ("Type".equals(overwriteTag)) {
                        mSb.append(mCurrentResource.type);
                    } else if ("Initials".equals(overwriteTag)) {
                        mSb.append(mCurrentResource.initials);
                        mInitialsWasWritten = true;
                    } else if ("Code".equals(overwriteTag)) {
                        mSb.append(mCurrentResource.code);
                        mCodeWasWritten = true;
                    } else if ("Group".equals(overwriteTag)) {
                        mSb.append(mCurrentResource.group);
                        mGroupWasWritten = true;
                    } else if ("EmailAddress".equals(overwriteTag)) {
                        mSb.append(mCurrentResource.email);
                        mEmailWasWritten = true;
                    } else if ("OvertimeRate".equals(overwriteTag)) {
                        // Only the first DB rate fits the flat tags; the full list is written as
                        // Rates at the Resource end.
                        if (mCurrentResCostList != null) mSb.append(mCurrentResCostList.get(0).rateOvertime);
                    } else if ("OvertimeRateFormat".equals(overwriteTag)) {
                        if (mCurrentResCostList != null) mSb.append(mCurrentResCostList.get(0).rateOvertimeFormat);
                    } else if ("StandardRate".equals(overwriteTag)) {
                        if (mCurrentResCostList != null) mSb.append(mCurrentResCostList.get(0).rateStandard);
                    } else if ("StandardRateFormat".equals(overwriteTag)) {
                        if (mCurrentResCostList != null) mSb.append(mCurrentResCostList.get(0).rateStandardFormat);
                    } else if ("CostPerUse".equals(overwriteTag)) {
                        if (mCurrentResCostList != null) mSb.append(mCurrentResCostList.get(0).costPerUse);
                    } else if (("AvailableFrom".equals(overwriteTag) || "Start".equals(overwriteTag))) {
                        // Likewise only the first availability period fills the flat tags.
                        if (mCurrentResAvList != null) {
                            formatDate.setTime(mCurrentResAvList.get(0).start);
                            mSb.append(sDateFormat.format(formatDate));
                        }
                    } else if (("AvailableTo".equals(overwriteTag) || "Finish".equals(overwriteTag))) {
                        if (mCurrentResAvList != null) {
                            formatDate.setTime(mCurrentResAvList.get(0).end);
                            mSb.append(sDateFormat.format(formatDate));
                        }
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            mTagDepth--;
            // While dropping data, end tags return here unless they can end the dropped stretch:
            // Task, Resource, Calendars, AvailabilityPeriods, Rates, Assignments, or one of the
            // flat availability and rate tags that startElement may have dropped on its own.
            if (mIgnoreData //if mIgnoreData, skip the rest of the code
                    &&
                    (!"Task".equals(localName) && !"Resource".equals(localName) )//to remove all buffered data
                    &&
                    !"Calendars".equals(localName)//to switch off ignoring
                    &&
                    (
                            !"AvailabilityPeriods".equals(localName)//to switch off ignoring in Resource
                            &&
                            !"Rates".equals(localName)//to switch off ignoring in Resource
                    )
                    &&
                    !"Assignments".equals(localName)//to switch off ignoring
                    &&
                    !("AvailableFrom".equals(localName) || "AvailableTo".equals(localName) || "Start".equals(localName) || "Finish".equals(localName))//to reset overwriteTag
                    &&
                    !("OvertimeRate".equals(localName) || "OvertimeRateFormat".equals(localName) || "StandardRate".equals(localName)
                            || "StandardRateFormat".equals(localName) || "CostPerUse".equals(localName))//to reset overwriteTag
                    ) {
                return;
            }
            try {
                final String chars = mSb.length() > 0 ? mSb.toString() : "";
                final boolean TASK_TAG_FOUND = "Task".equals(localName);
                final boolean RESOURCE_TAG_FOUND = "Resource".equals(localName);
                final boolean PRED_FOUND = "PredecessorLink".equals(localName);
                final boolean AVAILABILITY_PERIODS_FOUND = "AvailabilityPeriods".equals(localName);//child of Resource
                final boolean RATES_PERIODS_FOUND = "Rates".equals(localName);//child of Resource

                // Nothing inside a PredecessorLink, nor its own end tag, is copied.
                boolean writeReadyToGo = !mInPredTag;
                if (TASK_TAG_FOUND) {//this calling should write through internally
                    // A Task dropped because its UID is unknown: the buffer is discarded and
                    // copying resumes with the next element.
                    if (mIgnoreData) {
                        mTagBuffer.clear();
                        mIgnoreData = false;
                        writeReadyToGo = false;
                    } else {
                        Task task = UIDToTask.get(mUID);
                        if (task != null) {
                            String notes = task.getDescription();
                            // Notes are appended only if the file had none for this task and the
                            // DB description is not empty.
                            if (!mNotesWereWritten && notes != null && notes.length() > 0) {
                                writeTag(xmlWriter, "Notes", getNotesWithReminderAndCollapsedFlag(getTaskNotesWithColor(task), task.id));
                            }
                            // Links come from the DB's incoming connections and are written before
                            // the Task end tag; each names the connection's from-task UID.
                            ArrayList<Predecessor> allPreds = convertConnsToPreds(task.getIncomingConnection());
                            if (!allPreds.isEmpty()) {
                                try {
                                    for (Predecessor pred : allPreds) {
                                        writePredecessorLinkEntry(
                                                xmlWriter,
                                                pred.UID1,
                                                pred.type,
                                                pred.lag
                                        );
                                    }
                                } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                    // Prepares for the next Task.
                    mCalendarUID = -1;
                    mPredUID = mUID = -1;
                } else if (RESOURCE_TAG_FOUND) {
                    // A dropped or removed Resource: the buffer is discarded and copying resumes.
                    if (mIgnoreData) {
                        mTagBuffer.clear();
                        mIgnoreData = false;
                        mRemoveResourceTag = false;
                        writeReadyToGo = false;
                    } else {
                        if (mCurrentResource != null) {
                            // Tags the input lacked are appended from the DB, then availability
                            // and rates, which replace the dropped input sections.
                            if (!mNameWasWritten && mCurrentResource.name != null && mCurrentResource.name.length() > 0) {
                                writeTag(xmlWriter, "Name", mCurrentResource.name);
                            }
                            if (!mInitialsWasWritten && mCurrentResource.initials != null && mCurrentResource.initials.length() > 0) {
                                writeTag(xmlWriter, "Initials", mCurrentResource.initials);
                            }
                            if (!mCodeWasWritten && mCurrentResource.code != null && mCurrentResource.code.length() > 0) {
                                writeTag(xmlWriter, "Code", mCurrentResource.code);
                            }
                            if (!mGroupWasWritten && mCurrentResource.group != null && mCurrentResource.group.length() > 0) {
                                writeTag(xmlWriter, "Group", mCurrentResource.group);
                            }
                            if (!mEmailWasWritten && mCurrentResource.email != null && mCurrentResource.email.length() > 0) {
                                writeTag(xmlWriter, "EmailAddress", mCurrentResource.email);
                            }
                            if (mCurrentResAvList != null) {
                                writeResAv(xmlWriter, mCurrentResAvList, formatDate);
                            }
                            if (mCurrentResCostList != null) {
                                writeResCost(xmlWriter, mCurrentResCostList, formatDate);
                            }
                        }
                    }
                    // Clears the per-resource state, including the lists getResForExtUID loaded.
                    mCurrentResource = null;
                    mCurrentResAvList = null;
                    mCurrentResCostList = null;
                    mUID = -1;
                } else if ("UID".equals(localName)) {
                    if (mIsInTasksTag) {
                        // The UID decides the Task's fate: a known UID, or 0, flushes the buffered
                        // tags and keeps the element; any other UID drops it. Kept tasks are
                        // recorded in mUIDToTaskId so the Tasks end can tell which DB tasks still
                        // need writing.
                        mUID = Long.parseLong(chars);
                        if (UIDToTask.containsKey(mUID) || mUID == 0) {
                            Task task = UIDToTask.get(mUID);
                            if (task != null) mUIDToTaskId.put(mUID, task.id);
                            // Flushes the Task and UID start tags; with mWriteToTagBuffer switched
                            // off below, the UID text and end tag then go straight to the output.
                            mTagBuffer.toWriter(xmlWriter);
                            writeReadyToGo = true;
                        } else {
                            mIgnoreData = true;
                            writeReadyToGo = false;
                        }
                        // toWriter already empties the buffer; this also empties it on the drop
                        // path.
                        mTagBuffer.clear();
                        mWriteToTagBuffer = false;
                    } else if (mIsInResourcesTag) {
                        mUID = Long.parseLong(chars);
                        if (mUID != 0) {
                            // Loads the DB resource with its availability and costs and registers
                            // it in mUIDToResource, which writeMissingResources uses to skip it;
                            // an unknown UID drops the resource.
                            mCurrentResource = getResForExtUID(mSchedule.getId(), mUID, mResID, mUIDToResource);
                            if (mCurrentResource == null) {
                                mRemoveResourceTag = true;
                                mIgnoreData = true;
                                writeReadyToGo = false;
                            } else {
                                mTagBuffer.toWriter(xmlWriter);
                                writeReadyToGo = true;
                            }
                        } else {
                            //this resource should not be handled by this app
                            mTagBuffer.toWriter(xmlWriter);
                            writeReadyToGo = true;
                        }
                        mTagBuffer.clear();
                        mWriteToTagBuffer = false;
                    }
                } else if ("Name".equals(localName)) {
                    if (mIsInCalendarsTag) {
                        if (mCalendarMap.containsKey(mUID)) {
                            mCalendarMap.get(mUID).setName(chars);
                        } else {
                            mCalName.put(mUID, chars);
                        }
                    }
                } else if ("Tasks".equals(localName)) {
                    // Tasks in the DB but not in the file are appended before the Tasks end tag is
                    // written.
                    mIsInTasksTag = false;
                    Iterator<Entry<Long, Task>> entryIt = UIDToTask.entrySet().iterator();
                    while (entryIt.hasNext()) {
                        Entry<Long, Task> entry = entryIt.next();
                        Long key = entry.getKey();
                        boolean isNewTask = !mUIDToTaskId.containsKey(key);
                        if (isNewTask) writeTask(xmlWriter, mSchedule, entry.getValue());//appends Task structures
                    }
                } else if (PRED_FOUND) {
                    mInPredTag = false;
                } else if ("PredecessorUID".equals(localName)) {
                    mPredUID = Long.parseLong(chars);
                } else if ("Type".equals(localName)) {
                    if (mInPredTag) mPredType = Integer.parseInt(chars);
                } else if ("LinkLag".equals(localName))
                    mPredLag = Integer.parseInt(chars) * 6;
                else if ("DayType".equals(localName)) {
                    int value = Integer.parseInt(chars);
                    if (value > 0) fromToBaseTime = dayTypeToInt(value) * 24 * 60;
                } else if ("FromTime".equals(localName)) {
                    try {
                        fromTime = sTimeFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("ToTime".equals(localName)) {
                    try {
                        toTime = sTimeFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("FromDate".equals(localName)) {
                    try {
                        fromTime = sDateFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("ToDate".equals(localName)) {
                    try {
                        toTime = sDateFormat.parse(chars);
                    } catch (ParseException e) {// ignore this
                    }
                } else if ("TimePeriod".equals(localName)) {
                    if (mCurrentCalendar != null || mCurrentCalData != null) {
                        final int fromTimeV = (int) (fromTime.getTime() / (1000 * 60));
                        final int toTimeV = (int) (toTime.getTime() / (1000 * 60));
                        if (!mIsInWorkWeeks) {
                            if (mCurrentCalendar != null) {
                                mCurrentCalendar.addPeriod(fromTimeV, toTimeV, false);//for exceptions
                            } else {
                                CalPeriod calPeriod = new CalPeriod(new Period(-1, fromTimeV, toTimeV, null), false);//for exceptions
                                mCurrentCalData.add(calPeriod);
                            }
                        }
                    }
                } else if ("WorkingTime".equals(localName)) {
                    if (mCurrentCalendar != null || mCurrentCalData != null) {
                        final int fromTimeV = fromToBaseTime + 60 * fromTime.getHours() + fromTime.getMinutes();
                        final int toTimeV = fromToBaseTime + 60 * toTime.getHours() + toTime.getMinutes();
                        if (mCurrentCalendar != null) {
                            mCurrentCalendar.addPeriod(fromTimeV, toTimeV, true);//regular
                        } else {
                            CalPeriod calPeriod = new CalPeriod(new Period(-1, fromTimeV, toTimeV, null), true);//regular
                            mCurrentCalData.add(calPeriod);
                        }
                    }
                } else if ("Calendars".equals(localName)) {
                    // The Calendars end tag is not written; the section was written at the Tasks
                    // start.
                    mIsInCalendarsTag = false;
                    mIgnoreData = false;
                    writeReadyToGo = false;
                } else if ("WeekDays".equals(localName)) {
                    mCurrentCalData = null;
                    mCurrentCalendar = null;
                } else if ("Resources".equals(localName)) {
                    // Resources in the DB but not in the file are appended before the Resources
                    // end tag.
                    writeMissingResources();
                    mIsInResourcesTag = false;
                } else if (AVAILABILITY_PERIODS_FOUND || RATES_PERIODS_FOUND) {
                    // Inside a Resource these start tags were not written, so the end tag is
                    // withheld too and copying resumes.
                    mIgnoreData = false;
                    mIsInRatesOrAvPeriods = false;
                    writeReadyToGo = false;
                } else if ("Assignments".equals(localName)) {
                    // The DB assignments replace everything the input had inside Assignments.
                    if (!mAssignmentsWritten) {
                        mAssignmentsWritten = true;
                        writeMissingAssignments(xmlWriter, mSchedule);
                    }
                    mIgnoreData = false;
                    mIsInAssignmentsTag = false;
                } else if ("AvailableFrom".equals(localName) || "AvailableTo".equals(localName) || "Start".equals(localName) || "Finish".equals(localName)
                        || "Stop".equals(localName)
                        ||
                        ("OvertimeRate".equals(localName) || "OvertimeRateFormat".equals(localName) || "StandardRate".equals(localName)
                                || "StandardRateFormat".equals(localName) || "CostPerUse".equals(localName)
                        )
                        ) {
                    // A flat tag dropped on its own ends dropping here, unless it sits in a
                    // dropped section or resource; its end tag is not written either way.
                    if (mIsInResourcesTag && mIgnoreData) {
                        if (!mIsInRatesOrAvPeriods && !mRemoveResourceTag) {
                            mIgnoreData = false;
                        }
                        writeReadyToGo = false;
                    } else if ((mIsInAssignmentsTag || mIsInTasksTag) && mIgnoreData) {
                        writeReadyToGo = false;
                    }
                } else if ("Project".equals(localName)) {
                    // A file without Assignments gets them before the Project end tag.
                    if (!mAssignmentsWritten) {
                        mAssignmentsWritten = true;
                        writeMissingAssignments(xmlWriter, mSchedule);
                    }
                }
                if (writeReadyToGo) {
                    // Before the UID is read, end tags of a Task or Resource also go into the
                    // buffer.
                    if (mWriteToTagBuffer) {
                        mTagBuffer.chars(chars);
                        mTagBuffer.endTag(uri, localName);
                    } else {
                        xmlWriter.text(chars);
                        xmlWriter.endTag(uri, localName);
                    }
                }
                mSb.setLength(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reads the schedule's resource with the given file UID from the DB and returns it, or
         * null if there is none. As side effects it registers the result in extUIDToResource and
         * fills mCurrentResAvList and mCurrentResCostList when the DB holds availability or cost
         * rows, leaving them untouched otherwise, so callers reset them after use.
         */
        Res getResForExtUID(long schedId, long extUID, int posId, HashMap<Long, Res> extUIDToResource) {
            Res resData = null;
            try (Cursor c = DB.get().getResourceForExUID(schedId, extUID)) {
                if (c.moveToFirst()) {
                    long resId = c.getLong(c.getColumnIndex("_id"));
                    resData = new Res(
                            posId,
                            c.getLong(c.getColumnIndex("external_uid")),
                            c.getString(c.getColumnIndex("name")),
                            c.getInt(c.getColumnIndex("type")),
                            c.getString(c.getColumnIndex("email")),
                            c.getString(c.getColumnIndex("res_group")),
                            c.getString(c.getColumnIndex("code")),
                            c.getString(c.getColumnIndex("initials")),
                            c.getLong(c.getColumnIndex("calendar_id")),
                            0
                    );
                    // Registering keeps writeMissingResources from writing this resource a second
                    // time.
                    if (extUIDToResource != null) extUIDToResource.put(extUID, resData);
                    try (Cursor ca = DB.get().getResAvailForResId(resId)) {
                        if (ca.getCount() > 0) {
                            mCurrentResAvList = new ArrayList<>();
                            int iStart = ca.getColumnIndex("starttime");
                            int iEnd = ca.getColumnIndex("endtime");
                            // Availability units are read from the column named type.
                            int iUnits = ca.getColumnIndex("type");
                            while (ca.moveToNext()) {
                                ResAv availData = new ResAv(ca.getLong(iStart), ca.getLong(iEnd), ca.getInt(iUnits));
                                mCurrentResAvList.add(availData);
                            }
                        }
                    }
                    ArrayList<ResourceCost> allCosts = DB.get().getResCostForResId(resId);
                    if (!allCosts.isEmpty()) {
                        mCurrentResCostList = new ArrayList<>();
                        for (ResourceCost cost : allCosts) {
                            mCurrentResCostList.add(new ResCost(cost));
                        }
                    }
                }
            }
            return resData;
        }

        /**
         * Writes every DB resource of the schedule whose UID was not met in the file, each with
         * its availability and costs, with IDs continuing the counter.
         */
        void writeMissingResources() throws IOException {
            //write the resources of the database which are not in the file
            DB db = DB.get();
            try (Cursor c = db.getResources(mSchedule.getId())) {
                int count = c.getCount();
                if (count > 0) {
                    int iExId = c.getColumnIndex("external_uid");
                    while (c.moveToNext()) {
                        long extKey = c.getLong(iExId);
                        if (!mUIDToResource.containsKey(extKey)) {
                            // getResForExtUID fills the two lists passed to writeResource; they
                            // are reset after each resource so the next one does not inherit them.
                            Res resource = getResForExtUID(mSchedule.getId(), extKey, mResID, mUIDToResource);
                            // Incremented before writing, so the first appended resource gets the
                            // ID after the last one copied.
                            mResID++;
                            writeResource(xmlWriter, resource, extKey, mResID, mCurrentResAvList, mCurrentResCostList, formatDate, dbIDToCalendar);
                            mCurrentResAvList = null;
                            mCurrentResCostList = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one PredecessorLink with a fixed CrossProject 0 and LagFormat 7. The lag is divided
     * by six to undo the factor applied when reading, so 28800 becomes 4800.
     */
    static void writePredecessorLinkEntry(XmlSerializer xmlWriter, long prevPFileUID, int type, int lag) throws IOException {
        xmlWriter.startTag(null, "PredecessorLink");
        writeTag(xmlWriter, "PredecessorUID", Long.toString(prevPFileUID));
        writeTag(xmlWriter, "Type", Integer.toString(type));
        writeTag(xmlWriter, "CrossProject", "0");
        writeTag(xmlWriter, "LinkLag", Integer.toString(lag / 6));
        writeTag(xmlWriter, "LagFormat", "7");
        xmlWriter.endTag(null, "PredecessorLink");
    }

    /**
     * Writes one element with text and no attributes, in no namespace.
     */
    private static void writeTag(XmlSerializer xmlWriter, String tag, String text) throws IOException {
        xmlWriter.startTag(null, tag).text(text).endTag(null, tag);
    }

    /**
     * Reverse of the mapping in createDbConnections: connection type 2 becomes link type 1 and 0
     * becomes 3; every other type, including 1, becomes 0.
     */
    private static int mspdiLinkType(Connection conn) {
        switch (conn.type) {
            case 2:
                return 1;//FS <- E2S
            case 0:
                return 3;//SS <- S2S
            default:
                return 0;//FF <- E2E
        }
    }

    /**
     * UID1 is the from-task's UID here and lag is the connection delay; UID2 holds the to-task but
     * is not written.
     */
    static ArrayList<Predecessor> convertConnsToPreds(ArrayList<Connection> conns) {
        ArrayList<Predecessor> preds = new ArrayList<Predecessor>(conns.size());
        for (Connection conn : conns) {
            preds.add(new Predecessor(conn.fromTask.externalUID, conn.toTask.externalUID, mspdiLinkType(conn), conn.delay));
        }
        return preds;
    }

    /**
     * Builds a duration text from seconds with days folded into hours: if SplitTime yields 1 day,
     * 1 hour, 1 minute and 1 second, the result is "PT25H1M1S".
     */
    protected static String getDurationString(int durationSeconds) {
        Schedule.SplitTime dpt = new Schedule.SplitTime(durationSeconds);
        StringBuilder durationStr = new StringBuilder();
        durationStr.append("P");
        durationStr.append("T");
        durationStr.append(dpt.days * 24 + dpt.hours + "H");
        durationStr.append(dpt.minutes + "M");
        durationStr.append(dpt.seconds + "S");
        return durationStr.toString();
    }

    /**
     * "0" for milestones and automatic tasks, "1" for other manual tasks.
     */
    private static String getTaskTypeString(Task task) {
        return task.isMilestone() || task.isAutomatic() ? "0" : "1";
    }

    /**
     * Parent tasks get "21", all others "7".
     */
    static String getDurationFormat(Task task) {
        return task.isParentTask() ? "21" : "7";
    }

    /**
     * Valid for indexes 0 to 7; endElement only passes positive DayType values.
     */
    private static int dayTypeToInt(int day) {
        return dayTypeConv[day];
    }

    /**
     * Inverse of dayTypeConv for day indexes 0 to 6: dayTypeConv[1] is 6 and revDayType[6] is 1,
     * so a day written and read again keeps its index.
     */
    private static final int[] revDayType =
            {      2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    1};

    private static int realDayToDayType(int day) {
        return revDayType[day];
    }

    /**
     * Splits a calendar's weekly periods into seven lists of {start, end} minutes since midnight,
     * one per day index. A period spanning days is cut at midnight: start day 1 at minute 1320 and
     * end day 2 at minute 360 give {1320, 1440} on day 1 and {0, 360} on day 2; parts past day 6
     * are dropped.
     */
    private static ArrayList<ArrayList<int[]>> dailyPeriods(AbstractTimePeriods periods) {
        ArrayList<ArrayList<int[]>> allTP = new ArrayList<ArrayList<int[]>>(7);
        for (int i = 0; i < 7; i++) allTP.add(new ArrayList<int[]>(2));
        for (Period p : periods.getTimePeriods()) {
            int startDay = p.getStartDay();
            int endDay = p.getEndDay();
            int startTime = p.getStartSinceMidnight();
            int endTime = p.getEndSinceMidnight();
            if (startDay == endDay) {
                ArrayList<int[]> tps = allTP.get(startDay);
                tps.add(new int[]{startTime, endTime});
            } else {
                // Caps the loop at the last list so a period reaching past the week does not index
                // beyond it.
                int lastDay = Math.min(endDay, allTP.size() - 1);
                for (int ii = startDay; ii <= lastDay; ii++) {
                    int tStart = (ii == startDay) ? startTime : 0;
                    // Days before the end day run to 1440, so each slice ends exactly at midnight.
                    int tEnd = (ii == endDay) ? endTime : 1440;
                    ArrayList<int[]> tps = allTP.get(ii);
                    tps.add(new int[]{tStart, tEnd});
                }
            }
        }
        return allTP;
    }

    /**
     * Formats as "HH:mm:00" with zero padding: 8 and 5 give "08:05:00", and 24 and 0 give
     * "24:00:00", which the reader turns into the end of the day. The shared builder is emptied
     * before returning.
     */
    private static String formatHourMin(StringBuilder sb, int hours, int minutes) {
        if (hours >= 10) {
            sb.append(hours);
        } else if (hours > 0) {
            sb.append(0).append(hours);
        } else {//=0
            sb.append("00");
        }
        sb.append(':');
        if (minutes >= 10) {
            sb.append(minutes);
        } else if (minutes > 0) {
            sb.append(0).append(minutes);
        } else {//=0
            sb.append("00");
        }
        sb.append(":00");
        String text = sb.toString();
        sb.setLength(0);
        return text;
    }

    /**
     * Counts the days from the period's start up to its end on which the weekly working hours have
     * any working time. Example: a period from Saturday 00:00 to Tuesday 00:00 checks Saturday,
     * Sunday and Monday; if only weekdays have hours, the count is 1.
     */
    private static int countOccurrences(ArrayList<ArrayList<int[]>> allPeriods, Period p) {
        GregorianCalendar calStart = new GregorianCalendar();
        GregorianCalendar calEnd = new GregorianCalendar();
        // Periods are minutes since the epoch, converted to milliseconds and read in the default
        // time zone.
        calStart.setTimeInMillis((long) p.getStart() * 1000L * 60L);
        calEnd.setTimeInMillis((long) p.getEnd() * 1000L * 60L);
        int num = 0;
        // Steps by whole days from the start, so a period ending later on its start day still
        // counts that day once.
        while (calStart.before(calEnd)) {
            int day = calStart.get(GregorianCalendar.DAY_OF_WEEK);
            day = dayTypeConv[day];
            ArrayList<int[]> tps = allPeriods.get(day);
            if (!tps.isEmpty()) num++;
            calStart.add(GregorianCalendar.DAY_OF_YEAR, 1);
        }
        return num;
    }

    /**
     * Writes WeekDays with one WeekDay per day index from rtp, with DayWorking 0 and no times for
     * empty days, followed by one DayType 0 WeekDay per non-working period in tp, if tp is given.
     */
    private static void writeWeekDaysTag(XmlSerializer xmlWriter, AbstractTimePeriods rtp, AbstractTimePeriods tp) throws IOException {
        xmlWriter.startTag(null, "WeekDays");
        StringBuilder sb = new StringBuilder(8);
        ArrayList<ArrayList<int[]>> allPeriods = dailyPeriods(rtp);
        for (int i = 0; i < 7; i++) {
            ArrayList<int[]> tps = allPeriods.get(i);
            xmlWriter.startTag(null, "WeekDay");

            writeTag(xmlWriter, "DayType", Integer.toString(realDayToDayType(i)));
            writeTag(xmlWriter, "DayWorking", tps.isEmpty() ? "0" : "1");
            if (!tps.isEmpty()) {
                xmlWriter.startTag(null, "WorkingTimes");
                for (int tpppArr[] : tps) {
                    int startMin = tpppArr[0];
                    int endMin = tpppArr[1];
                    // Minutes since midnight become hours and minutes: 510 gives 8 and 30.
                    int startHour = (int) (startMin / 60);
                    int endHour = (int) (endMin / 60);
                    startMin %= 60;
                    endMin %= 60;

                    xmlWriter.startTag(null, "WorkingTime");
                    writeTag(xmlWriter, "FromTime", formatHourMin(sb, startHour, startMin));
                    writeTag(xmlWriter, "ToTime", formatHourMin(sb, endHour, endMin));
                    xmlWriter.endTag(null, "WorkingTime");
                }
                xmlWriter.endTag(null, "WorkingTimes");
            }

            xmlWriter.endTag(null, "WeekDay");
        }
        if (tp != null) {
            Date startDate = new Date();
            Date endDate = new Date();
            for (Period p : tp.getTimePeriods()) {
                xmlWriter.startTag(null, "WeekDay");
                writeTag(xmlWriter, "DayType", "0");
                writeTag(xmlWriter, "DayWorking", "0");
                xmlWriter.startTag(null, "TimePeriod");
                startDate.setTime((long) p.getStart() * 1000L * 60L);
                endDate.setTime((long) p.getEnd() * 1000L * 60L);
                writeTag(xmlWriter, "FromDate", sDateFormat.format(startDate));
                writeTag(xmlWriter, "ToDate", sDateFormat.format(endDate));
                xmlWriter.endTag(null, "TimePeriod");
                xmlWriter.endTag(null, "WeekDay");
            }
        }
        xmlWriter.endTag(null, "WeekDays");
    }

    /**
     * Writes the complete Calendars section from the schedule's calendars keyed by file UID, in
     * map iteration order. idToCalendar turns each stored parent id back into the parent's file
     * UID, or -1 if there is none.
     */
    static void writeCalendarData(XmlSerializer xmlWriter, Schedule sc,
                                  HashMap<Long, PrjCalendar> extUIDToCalendar,
                                  HashMap<Long, PrjCalendar> idToCalendar) throws IOException {
        xmlWriter.startTag(null, "Calendars");
        PrjCalendar baseCal = sc.getBaseCalendar();
        Iterator<Entry<Long, PrjCalendar>> entryIt = extUIDToCalendar.entrySet().iterator();
        Date startTime = new Date();
        Date endTime = new Date();
        while (entryIt.hasNext()) {
            xmlWriter.startTag(null, "Calendar");
            PrjCalendar cal = entryIt.next().getValue();
            String name = cal.getName();
            // Only the schedule's base calendar is flagged; UIDs are compared, not objects.
            boolean isBaseCal = (baseCal != null && baseCal.mExternalUID == cal.mExternalUID);
            PrjCalendar parCal = idToCalendar.get(cal.mParentId);
            writeTag(xmlWriter, "UID", Long.toString(cal.mExternalUID));
            writeTag(xmlWriter, "Name", name != null ? name : "");//an empty string instead of null
            writeTag(xmlWriter, "IsBaseCalendar", isBaseCal ? "1" : "0");
            writeTag(xmlWriter, "IsBaselineCalendar", "0");
            writeTag(xmlWriter, "BaseCalendarUID", Long.toString(parCal != null ? parCal.mExternalUID : -1));
            CalendarTimePeriods rtp = cal.getWorkingHours();
            ArrayList<ArrayList<int[]>> allPeriods = dailyPeriods(rtp);
            CalendarTimePeriods tp = cal.getFreeTimes();
            // Only calendars without a parent get WeekDays; derived calendars list just their
            // exceptions and work weeks.
            if (!cal.hasParentCalendar()) writeWeekDaysTag(xmlWriter, rtp, tp);
            if (!tp.getTimePeriods().isEmpty()) {
                xmlWriter.startTag(null, "Exceptions");
                for (Period p : tp.getTimePeriods()) {
                    xmlWriter.startTag(null, "Exception");
                    writeTag(xmlWriter, "EnteredByOccurrences", "0");
                    xmlWriter.startTag(null, "TimePeriod");
                    startTime.setTime((long) p.getStart() * 1000L * 60L);
                    endTime.setTime((long) p.getEnd() * 1000L * 60L);
                    writeTag(xmlWriter, "FromDate", sDateFormat.format(startTime));
                    writeTag(xmlWriter, "ToDate", sDateFormat.format(endTime));
                    xmlWriter.endTag(null, "TimePeriod");
                    //fill occurrences
                    int num = countOccurrences(allPeriods, p);
                    // Derived from the calendar's own weekly hours; see countOccurrences.
                    writeTag(xmlWriter, "Occurrences", Integer.toString(num));
                    String pName = p.getName();
                    // Unnamed exceptions get no Name tag.
                    if (pName != null) writeTag(xmlWriter, "Name", pName);
                    writeTag(xmlWriter, "Type", "1");
                    writeTag(xmlWriter, "DayWorking", "0");
                    xmlWriter.endTag(null, "Exception");
                }
                xmlWriter.endTag(null, "Exceptions");
            }
            // Validity periods are written as work weeks with empty WeekDays, which the reader
            // stores as validity periods again because no WorkingTimes follow.
            WorkWeekParentPeriods validPeriods = cal.getValidPeriods();
            if (validPeriods != null) {
                writeWorkWeeksTag(xmlWriter, validPeriods, null);
            }
            // Each working-hours override becomes its own WorkWeeks block.
            Map<WorkWeekParentPeriods, WorkWeekEntryPeriods> wwPeriods = cal.getWorkingHoursOverrides();
            if (!wwPeriods.isEmpty()) {
                for (Entry<WorkWeekParentPeriods, WorkWeekEntryPeriods> fixedWWEn : wwPeriods.entrySet()) {
                    writeWorkWeeksTag(xmlWriter, fixedWWEn.getKey(), fixedWWEn.getValue());
                }
            }
            xmlWriter.endTag(null, "Calendar");
        }
        xmlWriter.endTag(null, "Calendars");
    }

    /**
     * Writes one WorkWeek per date range, with its name and either the entries' weekly hours or an
     * empty WeekDays.
     */
    private static void writeWorkWeeksTag(XmlSerializer xmlWriter, WorkWeekParentPeriods dateRanges, WorkWeekEntryPeriods entries) throws IOException {
        xmlWriter.startTag(null, "WorkWeeks");
        Date startTime = new Date();
        Date endTime = new Date();
        for (Period p : dateRanges.getTimePeriods()) {
            xmlWriter.startTag(null, "WorkWeek");
            xmlWriter.startTag(null, "TimePeriod");
            startTime.setTime((long) p.getStart() * 1000L * 60L);
            endTime.setTime((long) p.getEnd() * 1000L * 60L);
            writeTag(xmlWriter, "FromDate", sDateFormat.format(startTime));
            writeTag(xmlWriter, "ToDate", sDateFormat.format(endTime));
            xmlWriter.endTag(null, "TimePeriod");
            writeTag(xmlWriter, "Name", p.getName());
            if (entries != null) {
                writeWeekDaysTag(xmlWriter, entries, null);
            } else {
                xmlWriter.startTag(null, "WeekDays");
                xmlWriter.endTag(null, "WeekDays");
            }
            xmlWriter.endTag(null, "WorkWeek");
        }
        xmlWriter.endTag(null, "WorkWeeks");
    }

    /**
     * Writes a whole Resource element for a resource that exists only in the DB. Optional text
     * tags are left out when empty, and res.calendarId is a DB id resolved to a file UID, or -1.
     */
    private static void writeResource(XmlSerializer xmlWriter, Res res, long extUID, int id, ArrayList<ResAv> resAvList,
                                      ArrayList<ResCost> resCostList, Date dateBuffer, HashMap<Long, PrjCalendar> idToCalendar) throws IOException {
        xmlWriter.startTag(null, "Resource");
        writeTag(xmlWriter, "UID", Long.toString(extUID));
        writeTag(xmlWriter, "ID", Integer.toString(id));
        writeTag(xmlWriter, "Name", res.name);
        writeTag(xmlWriter, "Type", Integer.toString(res.type));
        writeTag(xmlWriter, "IsNull", "0");
        if (res.initials.length() > 0) writeTag(xmlWriter, "Initials", res.initials);
        if (res.code.length() > 0) writeTag(xmlWriter, "Code", res.code);
        if (res.group.length() > 0) writeTag(xmlWriter, "Group", res.group);
        writeTag(xmlWriter, "WorkGroup", Integer.toString(res.workgroup));
        if (res.email.length() > 0) writeTag(xmlWriter, "EmailAddress", res.email);
        PrjCalendar resCal = idToCalendar.get(res.calendarId);
        writeTag(xmlWriter, "CalendarUID", Long.toString(resCal != null ? resCal.mExternalUID : -1));
        if (resAvList != null && !resAvList.isEmpty()) {
            writeResAv(xmlWriter, resAvList, dateBuffer);
        }
        if (resCostList != null && !resCostList.isEmpty()) {
            writeResCost(xmlWriter, resCostList, dateBuffer);
        }
        xmlWriter.endTag(null, "Resource");
    }

    private static void writeResAv(XmlSerializer xmlWriter, ArrayList<ResAv> resAvList, Date dateBuffer) throws IOException {
        xmlWriter.startTag(null, "AvailabilityPeriods");
        for (ResAv resAv : resAvList) {
            xmlWriter.startTag(null, "AvailabilityPeriod");

            dateBuffer.setTime(resAv.start);
            writeTag(xmlWriter, "AvailableFrom", sDateFormat.format(dateBuffer));
            dateBuffer.setTime(resAv.end);
            writeTag(xmlWriter, "AvailableTo", sDateFormat.format(dateBuffer));
            // Units are kept times 100 and written as a fraction: 50 becomes 0.5.
            writeTag(xmlWriter, "AvailableUnits", Float.toString(resAv.units / 100f));

            xmlWriter.endTag(null, "AvailabilityPeriod");
        }
        xmlWriter.endTag(null, "AvailabilityPeriods");
    }

    /**
     * Writes all rates of a resource, each with its date range from epoch milliseconds.
     */
    private static void writeResCost(XmlSerializer xmlWriter, ArrayList<ResCost> resCostList, Date dateBuffer) throws IOException {
        xmlWriter.startTag(null, "Rates");
        for (ResCost resCost : resCostList) {
            xmlWriter.startTag(null, "Rate");

            dateBuffer.setTime(resCost.from);
            writeTag(xmlWriter, "RatesFrom", sDateFormat.format(dateBuffer));
            dateBuffer.setTime(resCost.to);
            writeTag(xmlWriter, "RatesTo", sDateFormat.format(dateBuffer));
            writeTag(xmlWriter, "RateTable", Integer.toString(resCost.table));
            writeTag(xmlWriter, "StandardRate", Float.toString(resCost.rateStandard));
            writeTag(xmlWriter, "StandardRateFormat", Integer.toString(resCost.rateStandardFormat));
            writeTag(xmlWriter, "OvertimeRate", Float.toString(resCost.rateOvertime));
            writeTag(xmlWriter, "OvertimeRateFormat", Integer.toString(resCost.rateOvertimeFormat));
            writeTag(xmlWriter, "CostPerUse", Integer.toString(resCost.costPerUse));

            xmlWriter.endTag(null, "Rate");
        }
        xmlWriter.endTag(null, "Rates");
    }

    /**
     * Writes a complete Task element for a task missing from the file, using calculated start and
     * end times, fixed zero values for cost and work fields, and the task's incoming links.
     */
    private static void writeTask(XmlSerializer xmlWriter, Schedule sc, Task task) throws IllegalStateException, IllegalArgumentException, IOException {
        Date timeBuffer = new Date();
        timeBuffer.setTime((long) task.getCalculatedStartTime() * 1000L);
        String startTime = sDateFormat.format(timeBuffer);
        timeBuffer.setTime((long) task.getCalculatedEndTime() * 1000L);
        String endTime = sDateFormat.format(timeBuffer);
        timeBuffer.setTime((long) task.getProgressTime() * 1000L);
        String stopTime = sDateFormat.format(timeBuffer);
        // calcTaskDuration's value times 60 is passed as seconds.
        String dur = getDurationString(task.calcTaskDuration() * 60);
        PrjCalendar cal = task.getCalendar();
        // A task on the base calendar is written with -1; this needs the schedule to have a base
        // calendar whenever the task has a calendar.
        long calendarUID = cal != null && cal.mExternalUID != sc.getBaseCalendar().mExternalUID ? cal.mExternalUID : -1L;
        ArrayList<Connection> incomingConns = task.getIncomingConnection();
        xmlWriter.startTag(null, "Task");

        {//BASIC DATA
            writeTag(xmlWriter, "UID", Long.toString(task.externalUID));
            // Positions are 0-based and IDs 1-based.
            writeTag(xmlWriter, "ID", Integer.toString(sc.getTaskPosition(task) + 1));
            writeTag(xmlWriter, "Name", task.getName());
            // The notes carry the color, reminder and collapsed markers that loading strips again.
            writeTag(xmlWriter, "Notes", getNotesWithReminderAndCollapsedFlag(getTaskNotesWithColor(task), task.id));
            writeTag(xmlWriter, "Active", "1");
            writeTag(xmlWriter, "Manual", task.isAutomatic() ? "0" : "1");
            writeTag(xmlWriter, "Type", getTaskTypeString(task));
            writeTag(xmlWriter, "IsNull", "0");
        }

        {//ORGANIZER DATA
            String outnum = task.getOutlineNumber();
            writeTag(xmlWriter, "WBS", outnum);
            writeTag(xmlWriter, "OutlineNumber", outnum);
            writeTag(xmlWriter, "OutlineLevel", Integer.toString(task.getOutlineLevel()));
            writeTag(xmlWriter, "Priority", Integer.toString(task.getPriority()));
        }

        {//PLANNED
            writeTag(xmlWriter, "Start", startTime);
            writeTag(xmlWriter, "Finish", endTime);
            // A started task gets its Stop time. An unstarted task without incoming links that
            // does not start at the schedule's absolute time gets ConstraintType 4 with its start
            // as ConstraintDate.
            if (task.getProgress() > 0) {//started
                writeTag(xmlWriter, "Stop", stopTime);
                writeTag(xmlWriter, "ConstraintType", "0");
            } else if (incomingConns.isEmpty() && task.getCalculatedStartTime() != sc.getAbsoluteTime()) {
                writeTag(xmlWriter, "ConstraintType", "4");
                writeTag(xmlWriter, "ConstraintDate", startTime);
            }
            // The same duration text fills Duration, ManualDuration and RemainingDuration.
            writeTag(xmlWriter, "Duration", dur);
            writeTag(xmlWriter, "ManualStart", startTime);
            writeTag(xmlWriter, "ManualFinish", endTime);
            writeTag(xmlWriter, "ManualDuration", dur);
            writeTag(xmlWriter, "DurationFormat", getDurationFormat(task));
            writeTag(xmlWriter, "Work", "PT0H0M0S");
            writeTag(xmlWriter, "ResumeValid", "0");
            writeTag(xmlWriter, "EffortDriven", "0");
            writeTag(xmlWriter, "Recurring", "0");
            writeTag(xmlWriter, "OverAllocated", "0");
            writeTag(xmlWriter, "Estimated", "0");
            writeTag(xmlWriter, "Milestone", Integer.toString(task.isMilestone() ? 1 : 0));
            writeTag(xmlWriter, "Summary", Integer.toString(task.isParentTask() ? 1 : 0));
            writeTag(xmlWriter, "DisplayAsSummary", "0");
            writeTag(xmlWriter, "IsSubproject", "0");
            writeTag(xmlWriter, "IsSubprojectReadOnly", "0");
            writeTag(xmlWriter, "ExternalTask", "0");
        }
        {//ASSIGNED VARIABLES
            writeTag(xmlWriter, "EarlyStart", startTime);
            writeTag(xmlWriter, "EarlyFinish", endTime);
            writeTag(xmlWriter, "LateStart", startTime);
            writeTag(xmlWriter, "LateFinish", endTime);
            writeTag(xmlWriter, "StartVariance", "0");
            writeTag(xmlWriter, "FinishVariance", "0");
            writeTag(xmlWriter, "WorkVariance", "0,00");
            writeTag(xmlWriter, "FreeSlack", "0");
            writeTag(xmlWriter, "TotalSlack", "0");
            writeTag(xmlWriter, "StartSlack", "0");
            writeTag(xmlWriter, "FinishSlack", "0");
            writeTag(xmlWriter, "FixedCost", "0");
            writeTag(xmlWriter, "FixedCostAccrual", "3");
        }

        {
            //ACTUAL
            writeTag(xmlWriter, "PercentComplete", Integer.toString(task.getProgress()));
            writeTag(xmlWriter, "PercentWorkComplete", "0");
            writeTag(xmlWriter, "Cost", "0");
            writeTag(xmlWriter, "OvertimeCost", "0");
            writeTag(xmlWriter, "OvertimeWork", "PT0H0M0S");
            writeTag(xmlWriter, "ActualDuration", "PT0H0M0S");
            writeTag(xmlWriter, "ActualCost", "0");
            writeTag(xmlWriter, "ActualOvertimeCost", "0");
            writeTag(xmlWriter, "ActualWork", "PT0H0M0S");
            writeTag(xmlWriter, "ActualOvertimeWork", "PT0H0M0S");
            writeTag(xmlWriter, "RegularWork", "PT0H0M0S");
            writeTag(xmlWriter, "RemainingDuration", dur);
            writeTag(xmlWriter, "RemainingCost", "0");
            writeTag(xmlWriter, "RemainingWork", "PT0H0M0S");
            writeTag(xmlWriter, "RemainingOvertimeCost", "0");
            writeTag(xmlWriter, "RemainingOvertimeWork", "PT0H0M0S");
            writeTag(xmlWriter, "ACWP", "0,00");
            writeTag(xmlWriter, "CV", "0,00");
        }

        {//ADOPTED VALUES
            writeTag(xmlWriter, "CalendarUID", Long.toString(calendarUID));
            writeTag(xmlWriter, "LevelAssignments", "1");
            writeTag(xmlWriter, "LevelingCanSplit", "1");
            writeTag(xmlWriter, "LevelingDelay", "0");
            writeTag(xmlWriter, "LevelingDelayFormat", "8");
            writeTag(xmlWriter, "IgnoreResourceCalendar", "0");
            writeTag(xmlWriter, "HideBar", "0");
            writeTag(xmlWriter, "Rollup", "0");
            writeTag(xmlWriter, "BCWS", "0,00");
            writeTag(xmlWriter, "BCWP", "0,00");
            writeTag(xmlWriter, "PhysicalPercentComplete", "0");
            writeTag(xmlWriter, "EarnedValueMethod", "0");
            writeTag(xmlWriter, "IsPublished", "1");
            writeTag(xmlWriter, "CommitmentType", "0");
        }

        // Incoming connections become PredecessorLinks naming the from-task's UID.
        if (!incomingConns.isEmpty()) {
            for (int i = 0, size = incomingConns.size(); i < size; i++) {
                Connection conn = incomingConns.get(i);
                writePredecessorLinkEntry(xmlWriter, conn.fromTask.externalUID, mspdiLinkType(conn), conn.delay);
            }
        }
        xmlWriter.endTag(null, "Task");
    }

    /**
     * Writes one Assignment per entry of the schedule's assignment map (UID to task id and
     * resource id), with the task's calculated start and finish and, when a calendar is found, its
     * timephased work.
     */
    static void writeMissingAssignments(XmlSerializer xmlWriter, Schedule schedule) throws IOException {
        Iterator<Entry<Long, Pair<Long, Long>>> assignmentMapIt = schedule.getResAssignmentMap().entrySet().iterator();
        Date timeBuffer = new Date();
        while (assignmentMapIt.hasNext()) {
            Entry<Long, Pair<Long, Long>> assignmentEn = assignmentMapIt.next();
            long uid = assignmentEn.getKey();
            Pair<Long, Long> taskResIds = assignmentEn.getValue();
            // Each task and resource id in the map is expected to exist in the schedule.
            Task task = schedule.get(taskResIds.first);
            PrjCalendar calendar = task.getCalendar();
            // Falls back to the base calendar; if that is null too, no timephased data is written.
            if (calendar == null) calendar = schedule.getBaseCalendar();
            int start = task.getCalculatedStartTime();
            int end = task.getCalculatedEndTime();
            // Seconds to milliseconds.
            long startTime = 1000L * start;
            long endTime = 1000L * end;

            xmlWriter.startTag(null, "Assignment");
            writeTag(xmlWriter, "UID", Long.toString(uid));
            writeTag(xmlWriter, "TaskUID", Long.toString(task.externalUID));
            writeTag(xmlWriter, "ResourceUID", Long.toString(schedule.getResource(taskResIds.second).getExternalUID()));
            timeBuffer.setTime(startTime);
            writeTag(xmlWriter, "Start", sDateFormat.format(timeBuffer));
            timeBuffer.setTime(endTime);
            writeTag(xmlWriter, "Finish", sDateFormat.format(timeBuffer));
            writeTag(xmlWriter, "Milestone", task.isMilestone() ? "1" : "0");
            writeTag(xmlWriter, "Units", "1");

            if (calendar != null) {
                writeTimephasedData(xmlWriter, uid, calendar, startTime, endTime);
            }
            xmlWriter.endTag(null, "Assignment");
        }
    }

    /**
     * Writes one TimephasedData per slice the calendar returns for the range, with the slice's
     * work as a duration string.
     */
    private static void writeTimephasedData(XmlSerializer xmlWriter, long assignmentUID, PrjCalendar cal, long startTime, long endTime) throws IOException {
        ArrayList<PrjCalendar.Timephase> timephase = cal.getTimephasedData(startTime, endTime);
        String uid = Long.toString(assignmentUID);
        Date timeBuffer = new Date();
        for (PrjCalendar.Timephase tp : timephase) {
            xmlWriter.startTag(null, "TimephasedData");
            writeTag(xmlWriter, "Type", "1");
            writeTag(xmlWriter, "UID", uid);
            timeBuffer.setTime((long) tp.start * 1000L);
            writeTag(xmlWriter, "Start", sDateFormat.format(timeBuffer));
            timeBuffer.setTime((long) tp.end * 1000L);
            writeTag(xmlWriter, "Finish", sDateFormat.format(timeBuffer));
            writeTag(xmlWriter, "Unit", "2");
            writeTag(xmlWriter, "Value", getDurationString(tp.work));
            xmlWriter.endTag(null, "TimephasedData");
        }
    }

    /**
     * Loads the task colors of one schedule from the DB into sTaskColorData; when the query
     * returns no rows, the map is left as it was.
     */
    public static void scheduleIdToTaskColorData(long schedId) {
        DB db = DB.get();
        try (Cursor c = db.queryTaskColor(schedId)) {
            if (c.moveToFirst()) {
                HashMap<Long, Integer> tempMap = new HashMap<>();
                int iTaskId = c.getColumnIndex("taskid");
                int iColor = c.getColumnIndex("color");
                do {
                    long taskId = c.getLong(iTaskId);
                    int color = c.getInt(iColor);
                    tempMap.put(taskId, color);
                } while (c.moveToNext());
                setTaskColorData(tempMap);
            }
        }
    }

    /**
     * Null clears the colors and also drops the builder.
     */
    public static void setTaskColorData(HashMap<Long, Integer> taskColorData) {
        sTaskColorData = taskColorData;
        if (taskColorData == null) sColorStringBuilder = null;
    }

    public static HashMap<Long, Integer> getTaskColorData() {
        return sTaskColorData;
    }

    /**
     * Returns the description followed, if the task has a stored color, by a blank line and the
     * color marker. Example: "Buy parts" with color 0xFF00FF00 gives "Buy parts\n\n{Task color
     * #FF00FF00}"; an empty description gives the marker alone.
     */
    private static String getTaskNotesWithColor(Task task) {
        if (sColorStringBuilder == null) sColorStringBuilder = new StringBuilder();

        sColorStringBuilder.setLength(0);
        sColorStringBuilder.append(task.getDescription() == null ? "" : task.getDescription());
        if (sTaskColorData != null) {
            Integer color = sTaskColorData.get(task.id);
            if (color != null) {
                if (sColorStringBuilder.length() > 0) {
                    sColorStringBuilder.append("\n\n");
                }
                sColorStringBuilder.append(TASK_COL_STR1)
                        .append(String.format("#%08X", color))
                        .append(TASK_COL_STR2);
            }
        }
        return sColorStringBuilder.toString();
    }
    /**
     * Finds the last color marker, requires exactly nine characters, '#' and eight hex digits,
     * before its closing brace, and returns the notes without the marker and the blank line before
     * it, plus the color; otherwise null. Notes shorter than the 22 characters of a marker are not
     * searched.
     */
    private static Pair<String, Integer> extractTaskColorFromNotes(String notes) {
        Pair<String, Integer> cleanedNotes_TaskColor = null;
        if (notes != null
                && notes.length() >= TASK_COL_STR1.length() + 9/* #AARRGGBB */ + TASK_COL_STR2.length()
        ) {
            final int startIdx = notes.lastIndexOf(TASK_COL_STR1);
            if (-1 != startIdx) {
                String sub = notes.substring(startIdx + TASK_COL_STR1.length());
                int endIdx = sub.indexOf(TASK_COL_STR2);
                if (endIdx == 7 + 2) {
                    try {
                        // Color.parseColor rejects bad hex with IllegalArgumentException, caught
                        // below.
                        int color = Color.parseColor(sub.substring(0, 7 + 2));
                        String head = notes.substring(0, startIdx);
                        if (head.endsWith("\n\n")) head = head.substring(0, head.length() - 2);
                        // Text after the marker, such as reminder markers, stays in place.
                        notes = head + notes.substring(startIdx + TASK_COL_STR1.length() + 7 + 2 + TASK_COL_STR2.length());
                        cleanedNotes_TaskColor = new Pair<>(notes, color);
                    } catch (IllegalArgumentException e) {
                        //ignore exception, return just null
                    }
                }
            }
        }
        return cleanedNotes_TaskColor;
    }
    /**
     * Adds to the map, creating it on first use.
     */
    private static void setTaskColor(long taskId, int color) {
        if (sTaskColorData == null) sTaskColorData = new HashMap<>();
        sTaskColorData.put(taskId, color);
    }
    /**
     * Collects every non-zero reminder of the schedule's tasks by task id, so a write can add
     * reminder markers.
     */
    public static void scheduleToReminderMap(Schedule sc) {
        for (int i = 0; i < sc.size(); i++) {
            Task t = sc.getByPosition(i);
            int notify = t.getNotify();
            if (notify != 0) {
                setTaskNotification(t.id, notify);
            }
        }
    }
    /**
     * Also drops the shared builder.
     */
    public static void clearReminderMap() {
        sReminderMap = null;
        sReminderStringBuilder = null;
    }
    public static HashMap<Long, Integer> getReminderMap() {
        return sReminderMap;
    }
    private static void setTaskNotification(long taskId, int reminderMinutes) {
        if (sReminderMap == null) {
            sReminderMap = new HashMap<>();
        }
        sReminderMap.put(taskId, reminderMinutes);
    }
    /**
     * Appends a reminder marker when the task has a non-zero reminder and the collapsed marker
     * when its id is in sCollapsedSummaries; otherwise returns the notes unchanged, null included.
     * Example: "Buy parts" with reminder 15 and collapsed gives "Buy
     * parts{reminder@15}{collapsed}".
     */
    private static String getNotesWithReminderAndCollapsedFlag(String taskNotes, long taskId) {
        int reminder = 0;
        if (sReminderMap != null && sReminderMap.containsKey(taskId)) {
            reminder = sReminderMap.get(taskId);
        }
        int collapsed = 0;
        if (sCollapsedSummaries != null && sCollapsedSummaries.contains(taskId)) {
            collapsed = 1;
        }
        if (reminder != 0 || collapsed != 0) {
            if (sReminderStringBuilder == null) {
                sReminderStringBuilder = new StringBuilder();
            }
            sReminderStringBuilder.setLength(0);
            sReminderStringBuilder.append(taskNotes == null ? "" : taskNotes);
            //one or both values are != 0 in here:
            if (reminder != 0) {
                sReminderStringBuilder.append(REMINDER).append(reminder).append('}');
            }
            if (collapsed != 0) {
                sReminderStringBuilder.append(COLLAPSED);
            }
            taskNotes = sReminderStringBuilder.toString();
        }
        return taskNotes;
    }
    /**
     * Finds the last reminder marker and returns the notes without it plus its value, or null if
     * there is none or the number does not parse. "{reminder@}" with nothing inside is not
     * accepted; negative values parse.
     */
    private static Pair<String, Integer> extractReminderFromNotes(String notes) {
        Pair<String, Integer> cleanedNotes_Reminder = null;
        if (notes != null
                && notes.length() > REMINDER.length()
        ) {
            final int startIdx = notes.lastIndexOf(REMINDER);
            if (-1 != startIdx) {
                String remainder = notes.substring(startIdx + REMINDER.length());
                int endIdx = remainder.indexOf('}');
                if (endIdx > 0) {
                    try {
                        int reminderVal = Integer.parseInt(remainder.substring(0, endIdx));
                        // Removes only this marker, keeping the text on both sides.
                        notes = notes.substring(0, startIdx) + notes.substring(startIdx + REMINDER.length() + endIdx + 1);
                        cleanedNotes_Reminder = new Pair<>(notes, reminderVal);
                    } catch (NumberFormatException e) {
                        //ignore exception, return just null
                    }
                }
            }
        }
        return cleanedNotes_Reminder;
    }
    /**
     * True if the marker occurs anywhere; the length test only skips short strings early.
     */
    private static boolean extractCollapsedFromNotes(String notes) {
        return notes != null &&
                        notes.length() >= COLLAPSED.length() &&
                        notes.contains(COLLAPSED)
                ;
    }

    /**
     * Always appends the sort marker, then the palette marker if a palette is given. Example:
     * notes "Plan", sort 3 and palette id 1 give "Plan{sort@3}{colors@{"_id":1}}". If the JSON
     * cannot be built, only the sort marker is added.
     */
    private static String getNotesWithPaletteAndSort(String notes, int sortVal, Palette colPal) {
        StringBuilder sortSb = new StringBuilder();
        sortSb.append(notes == null ? "" : notes).append(RAW_SORT).append(sortVal).append('}');
        if (colPal != null) {
            try {
                JSONObject jObj = new JSONObject();
                long colorPalId = colPal.getId();
                jObj.put("_id", colorPalId);
                // Ids 1 and 2 are written by id alone, which setPalette reads back without looking
                // up name or color.
                if (colorPalId != 1L && colorPalId != 2L) {
                    jObj.put("name", colPal.getName());
                    jObj.put("color", colPal.toString());
                }
                sortSb.append(COLOR_PALETTE).append(jObj.toString()).append('}');
            } catch (JSONException e) {
                //ignore JSON exception
                //do not watermark the notes string
            }
        }
        return sortSb.toString();
    }

    /**
     * Cuts everything from the last palette marker onward and returns the text before it together
     * with the JSON, using the last '}' so braces inside the JSON are kept. From
     * "Plan{sort@3}{colors@{"_id":1}}" it returns "Plan{sort@3}" and {"_id":1}; without a marker
     * or closing brace it returns null.
     */
    private static Pair<String, String> extractPaletteFromNotes(String notes) {
        Pair<String, String> cleanedNotes_ColorPalette = null;
        if (notes != null
                && notes.length() > COLOR_PALETTE.length()
        ) {
            final int startIdx = notes.lastIndexOf(COLOR_PALETTE);
            if (-1 != startIdx) {
                String remainder = notes.substring(startIdx + COLOR_PALETTE.length());
                int endIdx = remainder.lastIndexOf('}');
                if (endIdx > 0) {
                    String jsonPalette = remainder.substring(0, endIdx);
                    notes = notes.substring(0, startIdx);
                    cleanedNotes_ColorPalette = new Pair<>(notes, jsonPalette);
                }
            }
        }
        return cleanedNotes_ColorPalette;
    }

    /**
     * Returns the number in the last sort marker, or -1 when there is none or it does not parse;
     * callers treat -1 as no sort value.
     */
    private static int extractRawSortFromNotes(String notes) {
        if (notes != null
                && notes.length() > RAW_SORT.length()
        ) {
            int startIdx = notes.lastIndexOf(RAW_SORT);
            if (-1 != startIdx) {
                String remainder = notes.substring(startIdx + RAW_SORT.length());
                int endIdx = remainder.indexOf('}');
                if (endIdx > 0) {
                    try {
                        return Integer.parseInt(remainder.substring(0, endIdx));
                    } catch (NumberFormatException e) {
                        //Ignore just return -1
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Removes every sort marker; null stays null.
     */
    private static String cleanRawSortFromNotes(String notes) {
        return notes != null ? notes.replaceAll(RAW_SORT_REGEX, "") : null;
    }

    /**
     * Adds the ids of collapsed tasks to the static set, creating it on first use; entries from
     * earlier calls stay until clearCollapsedSummaries.
     */
    public static void scheduleToCollapsedSummaries(Schedule sc) {
        for (int i = 0; i < sc.size(); i++) {
            Task t = sc.getByPosition(i);
            if (t.isCollapsed()) {
                if (sCollapsedSummaries == null) {
                    sCollapsedSummaries = new HashSet<>();
                }
                sCollapsedSummaries.add(sc.getByPosition(i).id);
            }
        }
    }
    public static void clearCollapsedSummaries() {
        sCollapsedSummaries = null;
    }

    /**
     * Records start tags, end tags and text of an element whose fate is not yet known and replays
     * them into a serializer on demand; attributes are not kept.
     */
    protected static final class TagBuffer {
        private final Integer START = 0;
        private final Integer END = 1;
        private final Integer CHARS = 2;
        /**
         * Each entry is {kind, name or text, namespace}.
         */
        private final ArrayList<Object[]> mBuffer = new ArrayList<>();

        void startTag(String uri, String localName) {
            mBuffer.add(new Object[]{START, localName, uri});
        }

        void endTag(String uri, String localName) {
            mBuffer.add(new Object[]{END, localName, uri});
        }

        void chars(String text) {
            mBuffer.add(new Object[]{CHARS, text, ""});
        }

        void clear() {
            mBuffer.clear();
        }

        /**
         * Replays the entries in their original order, then empties the buffer.
         */
        void toWriter(XmlSerializer xmlWriter) throws IllegalStateException, IllegalArgumentException, IOException {
            for (Object[] entry : mBuffer) {
                Integer kind = (Integer) entry[0];
                String value = (String) entry[1];
                String uri = (String) entry[2];
                if (START.equals(kind)) {
                    xmlWriter.startTag(uri, value);
                } else if (END.equals(kind)) {
                    xmlWriter.endTag(uri, value);
                } else if (CHARS.equals(kind)) {
                    xmlWriter.text(value);
                }
            }
            clear();
        }
    }
}
