/*
 * Keeps one SQLite connection for the whole process behind a lazily created singleton, and turns
 * the app's schedule, calendar, resource, notification and dashboard operations into SQL on it.
 * Most writes build their ContentValues through cv and bind their arguments through args or exec,
 * which store and compare booleans as 1 and 0. Loading reads the tables one after another into a
 * Schedule; copying goes through copyRows, whose old-to-new id maps let copied rows point at the
 * other new rows. Multi-step changes run between beginTransaction and endTransaction, with
 * setTransactionSuccessful just before the end. Outside the database, it writes task events into
 * the device calendar through a ContentResolver, and it writes the tables as XML that
 * NativeXmlImportHandler reads back.
 */
package de.ixsatro.ttf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Xml;

import de.ixsatro.ttf.calendar.CalendarCache;
import de.ixsatro.ttf.calendar.PrjCalendar;
import de.ixsatro.ttf.core.Connection;
import de.ixsatro.ttf.core.Resource;
import de.ixsatro.ttf.core.ResourceCost;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.formats.NativeXmlImportHandler;
import de.ixsatro.ttf.gantt.colors.Palette;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;

import org.xml.sax.SAXException;

/**
 * The app's data layer: the SQLite database "ScheduleDB" opened through MyApp's context, one
 * instance per application. Schedules (projects are the manual ones, templates the others) are
 * stored with their tasks, connections, calendars and resources; started schedules keep a copy of
 * their tasks in the *_st tables and their pending notifications in "notifications".
 * <p>
 * Units: schedule, started and notification times and resource periods are milliseconds; task
 * times, durations and connection delays are seconds; calendar working hours are minutes since
 * Monday 00:00 and free times epoch minutes. In the *_st tables, connections, pauses and manual
 * starts name a task by its "taskid" (the id of the task it was started from), parent_id by row id.
 */
public final class DB extends SQLiteOpenHelper implements Schedule.DataStorage {

    /** True when the database was created by this start of the app; MainActivity resets it. */
    public static boolean sIsFirstRun;
    /**
     * Set by init when opening the database throws SQLiteException. init then leaves sInstance as
     * it was, so get() returns the earlier instance, or null if the first open failed.
     */
    public static boolean sErrorOpeningDb;
    /**
     * The single instance. get() and init replace it when its stored context is not the same
     * object as the context they check against.
     */
    private static DB sInstance;

    /** Schema version, also written as the "v" of exported files (21 = priorities, not stars). */
    private static final int VERSION = 21;
    /**
     * The most rows queryOverdueTasks returns when withLimit is set.
     */
    private static final int WIDGET_LIMIT = 50;
    /**
     * The palette id that the palette queries return when the row is missing or its palette_id is
     * NULL. Id 1 is the grey palette that onCreate inserts.
     */
    private static final int DEFAULT_PALETTE = 1;

    /**
     * The key column that starts every table. With AUTOINCREMENT, SQLite gives each new row an id
     * above every id used before, including ids of deleted rows.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    /**
     * Each entry is "table (columns)" and is appended to "CREATE TABLE " in onCreate, in array
     * order. Changing these definitions affects only newly created databases, because onUpgrade
     * runs no statements.
     */
    private static final String[] TABLES = {
            "color_palette (" + ID + "name TEXT, color TEXT, default_id INTEGER DEFAULT -1)",
            "schedules (" + ID + "name TEXT, description TEXT, starttime INTEGER DEFAULT 0, "
                    + "manual INTEGER DEFAULT 0, filename TEXT, last_changed INTEGER DEFAULT 0, "
                    + "working_id INTEGER DEFAULT -1, currency_code TEXT, currency_sym TEXT, "
                    + "sorted INTEGER DEFAULT 0, sorted_connections INTEGER DEFAULT 0, palette_id INTEGER, "
                    + "in_overdue_list INTEGER DEFAULT 0, completed INTEGER DEFAULT 0, "
                    + "progress INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, tasks INTEGER DEFAULT 0, "
                    + "conns INTEGER DEFAULT 0)",
            "work_hours (" + ID + "scheduleid INTEGER, external_uid INTEGER DEFAULT -1, "
                    + "parent_id INTEGER DEFAULT -1, meta_id INTEGER DEFAULT -1, name TEXT)",
            "work_hours_entries (" + ID + "parent_id INTEGER, starttime INTEGER, endtime INTEGER, "
                    + "working INTEGER DEFAULT 0, name TEXT)",
            "work_week_parents (" + ID + "parent_id INTEGER, starttime INTEGER, endtime INTEGER, name TEXT)",
            "work_week_entries (" + ID + "parent_id INTEGER, starttime INTEGER, endtime INTEGER)",
            "tasks (" + ID + "scheduleid INTEGER, pos INTEGER, name TEXT, description TEXT, "
                    + "duration INTEGER DEFAULT 0, notify INTEGER DEFAULT 0, uri TEXT, "
                    + "starttime INTEGER DEFAULT 0, endtime INTEGER DEFAULT 0, progress_time INTEGER DEFAULT 0, "
                    + "progress INTEGER DEFAULT 0, priority INTEGER DEFAULT 0, parent_id INTEGER DEFAULT -1, "
                    + "shrunken INTEGER DEFAULT 0, external_uid INTEGER DEFAULT -1, "
                    + "working_id INTEGER DEFAULT -1, calc_mode INTEGER DEFAULT 1, milestone INTEGER DEFAULT 0, "
                    + "starttime_planned INTEGER DEFAULT 0, endtime_planned INTEGER DEFAULT 0, "
                    + "starttime_type INTEGER DEFAULT 0)",
            "conns (" + ID + "scheduleid INTEGER, source INTEGER, dest INTEGER, type INTEGER, delay INTEGER DEFAULT 0)",
            "manual_start (" + ID + "scheduleid INTEGER, taskid INTEGER)",
            "compiled (" + ID + "scheduleid INTEGER, time INTEGER, text TEXT, notify INTEGER, uri TEXT)",
            "task_colors (" + ID + "scheduleid INTEGER, taskid INTEGER UNIQUE, color INTEGER)",
            "resources (" + ID + "scheduleid INTEGER, external_uid INTEGER, calendar_id INTEGER DEFAULT -1, "
                    + "name TEXT, email TEXT, email_list TEXT, initials TEXT, res_group TEXT, code TEXT, "
                    + "type INTEGER DEFAULT 1, lookup_key TEXT)",
            "res_cost (" + ID + "res_id INTEGER, starttime INTEGER, endtime INTEGER, rate_std_f REAL, "
                    + "rate_std_fmt INTEGER, rate_ovr_f REAL, rate_ovr_fmt INTEGER, cost_per_use INTEGER)",
            "res_avail (" + ID + "res_id INTEGER, starttime INTEGER, endtime INTEGER, type INTEGER)",
            "res_assign (" + ID + "external_uid INTEGER, res_id INTEGER, taskid INTEGER, milestone INTEGER DEFAULT 0)",
            "started (" + ID + "scheduleid INTEGER, name TEXT, description TEXT, starttime INTEGER DEFAULT 0, "
                    + "endtime INTEGER DEFAULT 0, last_changed INTEGER DEFAULT 0, manual INTEGER DEFAULT 0, "
                    + "in_dashboard INTEGER DEFAULT 0, gcalendar_status INTEGER DEFAULT 0)",
            "tasks_st (" + ID + "scheduleid INTEGER, taskid INTEGER, parent_id INTEGER DEFAULT -1, pos INTEGER, "
                    + "name TEXT, description TEXT, duration INTEGER, notify INTEGER, uri TEXT, "
                    + "milestone INTEGER DEFAULT 0, starttime INTEGER, endtime INTEGER, progress INTEGER DEFAULT 0)",
            "conns_st (" + ID + "scheduleid INTEGER, source INTEGER, dest INTEGER, type INTEGER, delay INTEGER DEFAULT 0)",
            "manual_start_st (" + ID + "scheduleid INTEGER, taskid INTEGER, starttime INTEGER DEFAULT 0)",
            "pause (" + ID + "scheduleid INTEGER, taskid INTEGER, starttime INTEGER, endtime INTEGER DEFAULT 0)",
            "notifications (" + ID + "scheduleid INTEGER, taskid INTEGER DEFAULT -1, time INTEGER, text TEXT, "
                    + "notify INTEGER, uri TEXT)",
            "calendar_entries (" + ID + "scheduleid INTEGER, taskid INTEGER, event_id INTEGER)",
    };

    /**
     * The application context init passes in. get() compares it with MyApp.getInstance() by
     * identity, not by equals.
     */
    private final Context mContext;
    /**
     * Opened once in the constructor and used by every query and write, so all statements share
     * its transaction state.
     */
    private final SQLiteDatabase mDb;

    /**
     * Private so that instances come only from init. getWritableDatabase runs onCreate when the
     * database file is new, and may throw the SQLiteException that init catches.
     */
    private DB(Context context) {
        super(context, "ScheduleDB", null, VERSION);
        mContext = context;
        mDb = getWritableDatabase();
    }

    /**
     * Not synchronized itself; when the instance is missing or belongs to another context, it goes
     * through the synchronized init.
     */
    public static DB get() {
        // init stores getApplicationContext() of what it is given, so this check passes on later
        // calls only if MyApp.getInstance() is that same object.
        if (sInstance == null || sInstance.mContext != MyApp.getInstance()) {
            init(MyApp.getInstance());
        }
        return sInstance;
    }

    /** Opens the database unless this application has it open already; a failure sets sErrorOpeningDb. */
    public static synchronized void init(Context context) {
        // Normalising to the application context keeps an activity from being held by the
        // singleton, and makes repeated calls from different components compare equal.
        final Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            // Construction opens the database, so this is where a locked or corrupt file shows up
            // as SQLiteException.
            try {
                sInstance = new DB(app);
                // A later successful open clears the flag that an earlier failure set.
                sErrorOpeningDb = false;
            } catch (SQLiteException e) {
                sErrorOpeningDb = true;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only on a fresh database file. The tables have no foreign keys, so they can be
        // created in any order; the delete methods remove dependent rows themselves.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
        // The two built-in palettes get fixed ids 1 and 2 and a default_id equal to their own id.
        // deleteColorPalette does not remove rows whose default_id is not -1, and writeXml does
        // not export them. The colour text here holds three rows of three colours, tab-separated
        // within a row, with rows separated by a carriage return.
        db.insert("color_palette", null, cv("_id", 1, "name", "default grey", "default_id", 1,
                "color", "#d6d6d6\t#bdbdbd\t#a3a3a3\r#9e9e9e\t#858585\t#6b6b6b\r#616161\t#4a4a4a\t#333333"));
        // The second built-in palette is stored in Palette's own text form, built from
        // Palette.getDefaultColors, so it round-trips through Palette parsing.
        db.insert("color_palette", null, cv("_id", 2, "name", "default colors", "default_id", 2,
                "color", new Palette(2, "", Palette.getDefaultColors()).toString()));
        // Set only here, so it is true only in the run that created the database file.
        sIsFirstRun = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one schema version exists so far
    }

    /** Kept for ScheduleViewModel, which holds one per edited schedule. */
    public static final class UndoRedoWrapper {
    }

    // ---------------------------------------------------------------- helpers

    private static ContentValues cv(Object... keysAndValues) {
        // Reads the arguments as alternating key and value pairs, so their count must be even; an
        // odd count runs past the end of the array at i + 1.
        ContentValues v = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object o = keysAndValues[i + 1];
            if (o == null) v.putNull(key);
            else if (o instanceof String) v.put(key, (String) o);
            else if (o instanceof Integer) v.put(key, (Integer) o);
            else if (o instanceof Long) v.put(key, (Long) o);
            else if (o instanceof Boolean) v.put(key, (Boolean) o ? 1 : 0);
            else if (o instanceof Float) v.put(key, (Float) o);
            else v.put(key, o.toString());
        }
        return v;
    }

    /**
     * Returns the new row id. SQLiteDatabase.insert returns -1 when the insert fails rather than
     * throwing.
     */
    private long insert(String table, Object... keysAndValues) {
        return mDb.insert(table, null, cv(keysAndValues));
    }

    /**
     * Updates by primary key; the number of affected rows is not returned.
     */
    private void update(String table, long id, Object... keysAndValues) {
        mDb.update(table, cv(keysAndValues), "_id=?", args(id));
    }

    /**
     * rawQuery binds only strings. Booleans become "1" and "0", so isManual=true matches the 1
     * that cv stored; other values go through String.valueOf.
     */
    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            Object o = values[i];
            a[i] = o instanceof Boolean ? ((Boolean) o ? "1" : "0") : String.valueOf(o);
        }
        return a;
    }

    /**
     * The caller owns the returned cursor and must close it; every internal use wraps it in
     * try-with-resources.
     */
    private Cursor q(String sql, Object... values) {
        return mDb.rawQuery(sql, args(values));
    }

    /**
     * Converts Booleans to 1 or 0 in the caller's own varargs array before execSQL binds it, so an
     * array passed in directly is changed in place.
     */
    private void exec(String sql, Object... values) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] instanceof Boolean) values[i] = (Boolean) values[i] ? 1 : 0;
        }
        mDb.execSQL(sql, values);
    }

    /**
     * Returns def both when there is no row and when the first column is NULL. For example,
     * MAX(external_uid) over a schedule without resources is NULL, so addResource gets 0 + 1 = 1.
     */
    private long queryLong(long def, String sql, Object... values) {
        try (Cursor c = q(sql, values)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : def;
        }
    }

    /**
     * Turns null into "" for values handed to code that expects text.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Copies the rows the selection finds into new rows, replacing the given columns: a Map value
     * maps old ids to new ones (unmapped ones are kept), any other value is set as is. Returns old id
     * to new id.
     */
    private HashMap<Long, Long> copyRows(String table, String selection, String order, Object[] selArgs,
                                         Object... replacements) {
        // Keys are the ids of the source rows and values are the ids of their copies, which lets
        // later copies remap their references to these rows.
        HashMap<Long, Long> ids = new HashMap<>();
        // args converts the selection arguments; a null order leaves the copy order to SQLite.
        try (Cursor c = mDb.query(table, null, selection, args(selArgs), null, null, order)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                // Copies every column of the current row, including _id, into v.
                DatabaseUtils.cursorRowToContentValues(c, v);
                long oldId = v.getAsLong("_id");
                // Removing _id lets the insert take a fresh autoincrement id instead of failing on
                // a duplicate key.
                v.remove("_id");
                for (int i = 0; i < replacements.length; i += 2) {
                    String col = (String) replacements[i];
                    Object r = replacements[i + 1];
                    // For a map, the lookup uses the column's current value. For example, copying
                    // conns with "source" and the task map {5→12} turns source=5 into 12.
                    if (r instanceof Map) {
                        Object newId = ((Map<?, ?>) r).get(v.getAsLong(col));
                        // The Long cast holds because every map built in this class comes from
                        // copyRows and holds Long ids.
                        if (newId != null) v.put(col, (Long) newId);
                    } else {
                        // Fixed replacements go through cv, so an Integer -1 or a Boolean is
                        // stored the same way as in ordinary inserts.
                        v.putAll(cv(col, r));
                    }
                }
                // A failed insert would store -1 as the new id for that row.
                ids.put(oldId, mDb.insert(table, null, v));
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- transactions

    public void beginTransaction() {
        // Android nests these transactions. Each begin needs a matching endTransaction in a
        // finally block, and any level that ends without setTransactionSuccessful rolls back the
        // whole outer transaction.
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    // ---------------------------------------------------------------- schedules

    public long addSchedule(String name, String description, long starttimeMs, boolean isManual,
                            String filename, String currencyCode, String currencySymbol) {
        // Stamps last_changed with the current time. Null currency columns make
        // getCurrencyCodeAndSymbol fall back to the default locale.
        return insert("schedules", "name", name, "description", description, "starttime", starttimeMs,
                "manual", isManual, "filename", filename, "currency_code", currencyCode,
                "currency_sym", currencySymbol, "last_changed", System.currentTimeMillis());
    }

    @Override
    public long createSchedule(String name, String details, long absoluteTimeMs, boolean isManual, String filename) {
        // Satisfies DataStorage, so the Schedule model can create a schedule without currency
        // data.
        return addSchedule(name, details, absoluteTimeMs, isManual, filename, null, null);
    }

    /** The stored schedule, not calculated yet (the callers calc it), or null. */
    public Schedule getSchedule(long id) {
        // Passes this as the storage, so changes made through the returned Schedule are written
        // back to these rows.
        return loadSchedule(id, this);
    }

    /**
     * storage is where the loaded Schedule writes its changes. addStartedSchedule passes null to
     * get a detached copy that it can shift and scale without touching the template's rows.
     */
    private Schedule loadSchedule(long id, Schedule.DataStorage storage) {
        final Schedule s;
        final long baseCalendarId;
        try (Cursor c = q("SELECT name, description, starttime, manual, filename, last_changed, sorted, "
                + "sorted_connections, working_id, palette_id FROM schedules WHERE _id=?", id)) {
            if (!c.moveToFirst()) return null;
            // Schedule start times are kept in milliseconds and the model takes seconds, so 90,000
            // ms becomes 90 s; the result is then narrowed to int.
            s = new Schedule(storage, id, c.getString(0), c.getString(1), (int) (c.getLong(2) / 1000),
                    c.getInt(3) == 1, c.getString(4), c.getLong(5), c.getInt(6), c.getInt(7));
            baseCalendarId = c.getLong(8);
            // A NULL palette_id registers nothing, and the schedule keeps whatever Palette uses
            // without a registration.
            if (!c.isNull(9)) Palette.registerPalette(id, Palette.get(c.getLong(9), this));
        }
        // Every calendar goes into the cache before the base calendar and the tasks are read,
        // because both look calendars up by id.
        final CalendarCache cache = s.mCalendarCache;
        try (Cursor c = getCalendars(id)) {
            while (c.moveToNext()) cache.putCalendar(new PrjCalendar(c.getLong(0), cache));
        }
        // A working_id of -1 means no base calendar; otherwise it is looked up in the calendars
        // just cached.
        if (baseCalendarId != -1) {
            PrjCalendar base = cache.getCalendar(baseCalendarId);
            cache.setDefaultCalendar(base);
            s.setBaseCalendarFromData(base);
        }
        // position order puts every group before its descendants
        try (Cursor t = q("SELECT _id, external_uid, name, description, duration, notify, uri, starttime, "
                + "endtime, starttime_planned, endtime_planned, starttime_type, progress_time, progress, "
                + "priority, parent_id, shrunken, calc_mode, milestone, working_id FROM tasks "
                + "WHERE scheduleid=? ORDER BY pos, _id", id)) {
            // Column 19 is working_id; -1 gives the task no calendar of its own.
            while (t.moveToNext()) {
                long calendarId = t.getLong(19);
                s.addTaskFromData(t.getLong(0), t.getLong(1), t.getString(2), t.getString(3), t.getInt(4),
                        t.getInt(5), t.getString(6), t.getInt(7), t.getInt(8), t.getInt(9), t.getInt(10),
                        t.getInt(11), t.getInt(12), t.getInt(13), t.getInt(14), t.getLong(15),
                        t.getInt(16) == 1, t.getInt(17) == 1, t.getInt(18) == 1,
                        calendarId == -1 ? null : cache.getCalendar(calendarId));
            }
        }
        try (Cursor c = q("SELECT _id, source, dest, type, delay FROM conns WHERE scheduleid=?", id)) {
            while (c.moveToNext()) {
                // A connection is added only when both of its tasks were loaded into this
                // schedule.
                Task from = s.get(c.getLong(1)), to = s.get(c.getLong(2));
                if (from != null && to != null) s.addConnectionFromData(c.getLong(0), from, to, c.getInt(3), c.getInt(4));
            }
        }
        // Projects keep no manual start time, so each marked task is loaded with 0.
        try (Cursor c = q("SELECT taskid FROM manual_start WHERE scheduleid=?", id)) {
            while (c.moveToNext()) s.setTaskHasManualStartFromData(c.getLong(0), 0);
        }
        // Resources are loaded after the tasks, and assignments after the resources, so that both
        // ends of an assignment exist in the schedule.
        loadResources(this, s);
        loadResAssignments(this, s);
        // The Google-calendar status sits on the project's manual started row; 0 when there is
        // none.
        s.setGCalendarStatus((int) queryLong(0, "SELECT gcalendar_status FROM started WHERE scheduleid=? AND manual=1", id));
        return s;
    }

    /**
     * Copies the schedule row and everything that hangs off it in one transaction, remapping every
     * reference to a copied row. Returns the new schedule id, or -1 when the schedule does not
     * exist.
     */
    public long copySchedule(long scheduleId, boolean copyCalendars, String newName) {
        beginTransaction();
        try {
            final Object[] old = {scheduleId};
            // The copy keeps every column of the source row, including its name and manual flag,
            // except that last_changed is set to now.
            HashMap<Long, Long> ids = copyRows("schedules", "_id=?", null, old,
                    "last_changed", System.currentTimeMillis());
            // Returning here ends the transaction without marking it successful, so nothing is
            // written.
            if (ids.isEmpty()) return -1;
            final long id = ids.get(scheduleId);
            if (newName != null) update("schedules", id, "name", newName);
            // Stays empty when calendars are not copied, so the base calendar lookup below yields
            // null and the copy gets working_id -1.
            HashMap<Long, Long> cals = new HashMap<>();
            if (copyCalendars) {
                // Calendars are copied in id order, and each one's periods are copied from its old
                // id. meta_id is copied unchanged, so a calendar that shares an app-wide
                // calendar's periods goes on sharing them.
                cals = copyRows("work_hours", "scheduleid=?", "_id", old, "scheduleid", id);
                for (Map.Entry<Long, Long> e : cals.entrySet()) copyCalendarPeriods(e.getKey(), e.getValue());
                // Parent links among the copied calendars are pointed at their copies; parents
                // outside the map keep their old ids.
                remapColumn("work_hours", "parent_id", cals, id);
            }
            // The new row still holds the old base calendar's id; the map translates it, or gives
            // null when there is no copy.
            Long base = cals.get(queryLong(-1, "SELECT working_id FROM schedules WHERE _id=?", id));
            update("schedules", id, "working_id", base != null ? base : -1L);
            // Tasks are copied in position order. Their calendars are remapped when calendars were
            // copied; otherwise every copied task gets working_id -1.
            HashMap<Long, Long> tasks = copyRows("tasks", "scheduleid=?", "pos, _id", old, "scheduleid", id,
                    "working_id", copyCalendars ? cals : -1);
            // Group links are remapped only after all tasks exist, because a parent can come after
            // its child in id order.
            remapColumn("tasks", "parent_id", tasks, id);
            // Both ends of a connection go through the task map, so the copy links the copied
            // tasks.
            copyRows("conns", "scheduleid=?", "_id", old, "scheduleid", id, "source", tasks, "dest", tasks);
            copyRows("manual_start", "scheduleid=?", "_id", old, "scheduleid", id, "taskid", tasks);
            copyRows("task_colors", "scheduleid=?", "_id", old, "scheduleid", id, "taskid", tasks);
            // The compiled notifications are copied as they are, since they name no task.
            copyRows("compiled", "scheduleid=?", "_id", old, "scheduleid", id);
            HashMap<Long, Long> res = copyRows("resources", "scheduleid=?", "_id", old, "scheduleid", id,
                    "calendar_id", copyCalendars ? cals : -1);
            // The subquery selects the old schedule's resources, because the selection argument is
            // the old id.
            final String resOf = "res_id IN (SELECT _id FROM resources WHERE scheduleid=?)";
            copyRows("res_cost", resOf, "_id", old, "res_id", res);
            copyRows("res_avail", resOf, "_id", old, "res_id", res);
            // Assignments are remapped on both the resource and the task side.
            copyRows("res_assign", resOf, "_id", old, "res_id", res, "taskid", tasks);
            // A copied project needs its own manual started row to hold its notifications.
            if (queryLong(0, "SELECT manual FROM schedules WHERE _id=?", id) == 1) addStartedForManualSchedule(id);
            setTransactionSuccessful();
            return id;
        } finally {
            endTransaction();
        }
    }

    /**
     * In the schedule's rows, sets column to the mapped id where it holds an old id. New ids are
     * above all old ones, so no row is mapped twice.
     */
    private void remapColumn(String table, String column, HashMap<Long, Long> ids, long scheduleId) {
        // Runs one UPDATE per mapping, limited to the new schedule's rows so that the source
        // schedule is not touched.
        for (Map.Entry<Long, Long> e : ids.entrySet()) {
            exec("UPDATE " + table + " SET " + column + "=? WHERE " + column + "=? AND scheduleid=?",
                    e.getValue(), e.getKey(), scheduleId);
        }
    }

    /**
     * Removes the schedule and every row depending on it in one transaction.
     */
    public void deleteSchedule(long scheduleId) {
        beginTransaction();
        try {
            final String tasksOf = "(SELECT _id FROM tasks WHERE scheduleid=?)";
            // Runs before the tasks are deleted, because the subquery finds the assignments
            // through the schedule's tasks.
            exec("DELETE FROM res_assign WHERE taskid IN " + tasksOf, scheduleId);
            // Removes the schedule's resources together with their costs, availabilities and
            // assignments.
            deleteResources(scheduleId);
            for (String table : new String[]{"tasks", "conns", "manual_start", "compiled", "task_colors"}) {
                exec("DELETE FROM " + table + " WHERE scheduleid=?", scheduleId);
            }
            // Deletes each calendar of the schedule together with its periods. App-wide calendars
            // have scheduleid -1, so they stay.
            try (Cursor c = getCalendars(scheduleId)) {
                while (c.moveToNext()) deleteCalendarRows(c.getLong(0));
            }
            // A project's notification holder, its started copy and the notifications under it go
            // as well.
            long startedId = startedIdForManualSchedule(scheduleId);
            if (startedId != -1) deleteStartedSchedule(startedId);
            exec("DELETE FROM schedules WHERE _id=?", scheduleId);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Writes caller-built values unchanged, so booleans have to be given as 1 or 0 here.
     */
    public void updateSchedule(long scheduleId, ContentValues values) {
        mDb.update("schedules", values, "_id=?", args(scheduleId));
    }

    /** Name, description and the start time in ms (0 = none). */
    public void changeSchedule(long scheduleId, String name, String description, long starttimeMs) {
        update("schedules", scheduleId, "name", name, "description", description, "starttime", starttimeMs);
    }

    @Override
    public void changeSchedule(long scheduleId, String name, String details, int duration, int size,
                               int connectionSize, String filename, long lastModified) {
        // Stores the totals that the main list shows (duration, task and connection counts) next
        // to the descriptive fields.
        update("schedules", scheduleId, "name", name, "description", details, "duration", duration,
                "tasks", size, "conns", connectionSize, "filename", filename, "last_changed", lastModified);
    }

    /** A progress of -1 changes only the completed flag. */
    @Override
    public void changeTotalProgress(long scheduleId, int progressSum, boolean isCompleted) {
        // Lets the caller change the completed flag without rewriting the stored progress sum.
        if (progressSum == -1) update("schedules", scheduleId, "completed", isCompleted);
        else update("schedules", scheduleId, "progress", progressSum, "completed", isCompleted);
    }

    @Override
    public void updateLastChanged(long scheduleId, long lastModified) {
        update("schedules", scheduleId, "last_changed", lastModified);
    }

    @Override
    public void updateRawTaskSort(long scheduleId, int rawTaskSort) {
        update("schedules", scheduleId, "sorted", rawTaskSort);
    }

    @Override
    public void updateRawConnectionSort(long scheduleId, int rawConnectionSort) {
        update("schedules", scheduleId, "sorted_connections", rawConnectionSort);
    }

    @Override
    public void updateBaseCalendar(long scheduleId, long calendarId) {
        update("schedules", scheduleId, "working_id", calendarId);
    }

    /** ms, 0 = no start time. */
    public long queryScheduleStarttime(long scheduleId) {
        return queryLong(0, "SELECT starttime FROM schedules WHERE _id=?", scheduleId);
    }

    public String queryScheduleName(long scheduleId) {
        // IFNULL turns a NULL name into "". DatabaseUtils.stringForQuery throws
        // SQLiteDoneException when no schedule has this id.
        return DatabaseUtils.stringForQuery(mDb, "SELECT IFNULL(name, '') FROM schedules WHERE _id=?", args(scheduleId));
    }

    public Pair<String, String> getScheduleNameAndDescription(long scheduleId) {
        try (Cursor c = q("SELECT name, description FROM schedules WHERE _id=?", scheduleId)) {
            // Null when the schedule does not exist; otherwise missing fields become "".
            return c.moveToFirst() ? new Pair<>(nz(c.getString(0)), nz(c.getString(1))) : null;
        }
    }

    /** {code, symbol}; the default locale's currency when the schedule has none. */
    public String[] getCurrencyCodeAndSymbol(long scheduleId) {
        // The stored pair is used only when a code is present; a missing symbol then becomes "".
        try (Cursor c = q("SELECT currency_code, currency_sym FROM schedules WHERE _id=?", scheduleId)) {
            if (c.moveToFirst() && c.getString(0) != null) return new String[]{c.getString(0), nz(c.getString(1))};
        }
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale whose country it
            // does not support, and that case gives {"", ""}.
            Currency currency = Currency.getInstance(Locale.getDefault());
            return new String[]{currency.getCurrencyCode(), currency.getSymbol()};
        } catch (IllegalArgumentException e) {
            return new String[]{"", ""};
        }
    }

    public void updateCurrencyCodeAndSymbol(long scheduleId, String code, String symbol) {
        update("schedules", scheduleId, "currency_code", code, "currency_sym", symbol);
    }

    public boolean isInOverdueList(long scheduleId) {
        // Treats a missing row like a schedule that is not in the list.
        return queryLong(0, "SELECT in_overdue_list FROM schedules WHERE _id=?", scheduleId) == 1;
    }

    public void updateIsInOverdueList(long scheduleId, boolean isInOverdueList) {
        update("schedules", scheduleId, "in_overdue_list", isInOverdueList);
    }

    /** -1 when no schedule of that kind has the name. */
    public long idForName(String name, boolean isProject) {
        // isProject is bound as "1" or "0" by args, so it matches the stored manual flag.
        return queryLong(-1, "SELECT _id FROM schedules WHERE name=? AND manual=?", name, isProject);
    }

    public String getUniqueProjectName(String name) {
        // Projects, templates and started schedules are checked separately, so the same name may
        // exist once in each group.
        return uniqueName(name, "SELECT COUNT(*) FROM schedules WHERE name=? AND manual=1");
    }

    public String getUniqueScheduleName(String name) {
        return uniqueName(name, "SELECT COUNT(*) FROM schedules WHERE name=? AND manual=0");
    }

    public String getUniqueStartedName(String name) {
        return uniqueName(name, "SELECT COUNT(*) FROM started WHERE name=? AND manual=0");
    }

    /** The name itself, or the name with the first free " (n)" appended. */
    private String uniqueName(String name, String countSql) {
        // Candidates are always built from the base name. With "Plan" and "Plan (2)" taken, the
        // loop tests "Plan", then "Plan (2)", and returns "Plan (3)".
        String candidate = name;
        for (int i = 2; queryLong(0, countSql, candidate) > 0; ++i) candidate = name + " (" + i + ")";
        return candidate;
    }

    /**
     * Projects (isManual) or templates for the main list, sorted by 0 name, 1 duration, 2 creation,
     * 3 start time, 4 progress; completed projects last when completedToEnd.
     */
    public Cursor queryScheduleGroupView(int sortKey, boolean ascending, boolean isManual, boolean completedToEnd) {
        // sortKey indexes this array, so values outside 0 to 4 throw
        // ArrayIndexOutOfBoundsException.
        final String[] keys = {"s.name COLLATE NOCASE", "s.duration", "s._id", "s.starttime", "s.progress"};
        // Counts the device calendar events remembered for the project's manual started row.
        final String entries = "(SELECT COUNT(*) FROM calendar_entries c WHERE c.scheduleid=st._id)";
        // The LEFT JOIN keeps schedules without a manual started row, which get gcalendar_status
        // 0. With completedToEnd, "s.completed" is sorted first and ascending, so unfinished rows
        // (0) come before completed ones (1).
        return q("SELECT s._id, s.name, s.filename, s.tasks, s.conns, s.duration, "
                + "s.starttime, s.last_changed, s.progress, s.completed, "
                + "IFNULL(st.gcalendar_status, 0) AS gcalendar_status, " + entries + " AS calendar_entries "
                + "FROM schedules s "
                + "LEFT JOIN started st ON st.scheduleid=s._id AND st.manual=1 WHERE s.manual=? ORDER BY "
                + (completedToEnd ? "s.completed, " : "") + keys[sortKey]
                + (ascending ? " ASC" : " DESC"), isManual);
    }

    // ---------------------------------------------------------------- tasks (DataStorage)

    @Override
    public long addTask(long scheduleId, String name, String details, int duration, int calendarId) {
        // Appends the task after the existing ones by using the current task count as its
        // position; with four tasks, the new one gets pos 4. It starts at 0 with no parent,
        // notification or external id, and is calculated automatically.
        return addTask(scheduleId, -1, name, details, (int) queryLong(0,
                "SELECT COUNT(*) FROM tasks WHERE scheduleid=?", scheduleId), duration, 0, null, 0, 0, 0, 0, -1,
                calendarId, true, false);
    }

    @Override
    public long addTask(long scheduleId, long externalUid, String name, String details, int position, int duration,
                        int notify, String uri, int startTimeInSeconds, int progressTimeInSeconds, int progress,
                        long groupId, long calendarId, boolean isAutomatic, boolean isMilestone) {
        // Tasks created through the DataStorage interface get priority 0.
        return addTask(scheduleId, externalUid, name, details, position, duration, notify, uri, startTimeInSeconds,
                progressTimeInSeconds, progress, 0, groupId, calendarId, isAutomatic, isMilestone);
    }

    /** The planned start and end default to the given start and start + duration. */
    public long addTask(long scheduleId, long externalUid, String name, String details, int position, int duration,
                        int notify, String uri, int startTimeInSeconds, int progressTimeInSeconds, int progress,
                        int priority, long parentId, long calendarId, boolean isAutomatic, boolean isMilestone) {
        // The end is derived as start + duration; start 3600 and duration 7200 give endtime 10800,
        // and the planned times start with the same values.
        return insert("tasks", "scheduleid", scheduleId, "external_uid", externalUid, "name", name,
                "description", details, "pos", position, "duration", duration, "notify", notify, "uri", uri,
                "starttime", startTimeInSeconds, "endtime", startTimeInSeconds + duration,
                "starttime_planned", startTimeInSeconds, "endtime_planned", startTimeInSeconds + duration,
                "progress_time", progressTimeInSeconds, "progress", progress, "priority", priority,
                "parent_id", parentId, "working_id", calendarId, "calc_mode", isAutomatic, "milestone", isMilestone);
    }

    public void updateTask(long taskId, ContentValues values) {
        mDb.update("tasks", values, "_id=?", args(taskId));
    }

    @Override
    public void changeTask(long scheduleId, long taskId, long extId, String name, String details, int pos,
                           int duration, int notify, String uri, int startTimeInSeconds, int endTimeInSeconds,
                           int plannedStartTimeInSeconds, int plannedEndTimeInSeconds, int startTimeDB,
                           int progressTimeInSeconds, int progress, int priority, long groupId, boolean isShrunken,
                           long calendarId, boolean isAutomatic, boolean isMilestone) {
        // Writes every task column at once, so the caller has to supply current values for fields
        // it does not mean to change.
        update("tasks", taskId, "external_uid", extId, "name", name, "description", details, "pos", pos,
                "duration", duration, "notify", notify, "uri", uri, "starttime", startTimeInSeconds,
                "endtime", endTimeInSeconds, "starttime_planned", plannedStartTimeInSeconds,
                "endtime_planned", plannedEndTimeInSeconds, "starttime_type", startTimeDB,
                "progress_time", progressTimeInSeconds, "progress", progress, "priority", priority,
                "parent_id", groupId, "shrunken", isShrunken, "working_id", calendarId, "calc_mode", isAutomatic,
                "milestone", isMilestone);
    }

    /** A progressPercent of -1 leaves the progress as it is. */
    @Override
    public void changeTaskInCalc(long taskId, int startTimeInSeconds, int endTimeInSeconds, int progressInSeconds,
                                 int progressPercent) {
        // Calculation results update times and progress time; progress is written only when the
        // caller gives a value.
        if (progressPercent == -1) {
            update("tasks", taskId, "starttime", startTimeInSeconds, "endtime", endTimeInSeconds,
                    "progress_time", progressInSeconds);
        } else {
            update("tasks", taskId, "starttime", startTimeInSeconds, "endtime", endTimeInSeconds,
                    "progress_time", progressInSeconds, "progress", progressPercent);
        }
    }

    /** Stores the calculated end of every task whose stored end differs. */
    public void ensurefinishTimesInDB(Schedule schedule) {
        beginTransaction();
        try {
            for (int i = 0; i < schedule.size(); ++i) {
                Task t = schedule.getByPosition(i);
                // "IS NOT" also compares NULLs correctly, so only rows whose stored end differs
                // are written. Everything runs in one transaction, so a schedule is updated all at
                // once or not at all.
                exec("UPDATE tasks SET endtime=? WHERE _id=? AND endtime IS NOT ?",
                        t.getCalculatedEndTime(), t.id, t.getCalculatedEndTime());
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public void changeTaskPosition(long taskId, int i) {
        update("tasks", taskId, "pos", i);
    }

    @Override
    public void updateTaskPos(HashMap<Long, Integer> positions) {
        beginTransaction();
        try {
            // Uses the same statement as changeTaskPosition for each entry, in one transaction, so
            // the positions never end up half-updated.
            for (Map.Entry<Long, Integer> e : positions.entrySet()) changeTaskPosition(e.getKey(), e.getValue());
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public void changeParentTask(long taskId, long parentId) {
        update("tasks", taskId, "parent_id", parentId);
    }

    @Override
    public void changeGroupShrunken(long taskId, boolean shrink) {
        update("tasks", taskId, "shrunken", shrink);
    }

    @Override
    public void removeTask(long scheduleId, long taskId) {
        // Deletes connections at either end of the task before the task itself, so no connection
        // is left pointing at a missing task.
        exec("DELETE FROM conns WHERE scheduleid=? AND (source=? OR dest=?)", scheduleId, taskId, taskId);
        for (String table : new String[]{"manual_start", "task_colors", "res_assign"}) {
            // These tables name the task by its row id in taskid; res_assign is cleared here for
            // this task only.
            exec("DELETE FROM " + table + " WHERE taskid=?", taskId);
        }
        exec("DELETE FROM tasks WHERE _id=?", taskId);
    }

    /** Project tasks for the task sync: _id, name, parent_id, description, endtime, progress. */
    public Cursor queryTasks(long scheduleId) {
        // Ordered by position, so a group comes before its subtasks, as in loadSchedule.
        return q("SELECT _id, name, parent_id, description, endtime, progress FROM tasks WHERE scheduleid=? "
                + "ORDER BY pos", scheduleId);
    }

    public void addTaskManualStart(long scheduleId, long taskId) {
        setTaskHasManualStart(scheduleId, taskId, 0);
    }

    /** Marks the task as started by hand; the time is set when a started copy of it starts. */
    @Override
    public void setTaskHasManualStart(long scheduleId, long taskId, int manualStartTime) {
        // The count looks only at taskid; task ids are unique across all schedules, so one marker
        // per task is enough. A second call adds nothing.
        if (queryLong(0, "SELECT COUNT(*) FROM manual_start WHERE taskid=?", taskId) == 0) {
            insert("manual_start", "scheduleid", scheduleId, "taskid", taskId);
        }
    }

    @Override
    public void removeTaskManualStart(long scheduleId, long taskId) {
        exec("DELETE FROM manual_start WHERE scheduleid=? AND taskid=?", scheduleId, taskId);
    }

    public boolean hasTaskManualStart(long scheduleId) {
        // True when any task of the schedule waits for a manual start.
        return queryLong(0, "SELECT COUNT(*) FROM manual_start WHERE scheduleid=?", scheduleId) > 0;
    }

    // ---------------------------------------------------------------- connections (DataStorage)

    @Override
    public long addConnection(long scheduleId, long fromTaskId, long toTaskId, int type, int delay) {
        // The delay is in seconds; type is passed through as the model's connection type.
        return insert("conns", "scheduleid", scheduleId, "source", fromTaskId, "dest", toTaskId, "type", type,
                "delay", delay);
    }

    @Override
    public void changeConnection(long connId, int newval) {
        // Only the delay of a connection can change; changing its type or ends means removing it
        // and adding a new one.
        update("conns", connId, "delay", newval);
    }

    @Override
    public void removeConnection(long scheduleId, long connId) {
        // Connection ids are unique across schedules, so the id alone finds the row.
        exec("DELETE FROM conns WHERE _id=?", connId);
    }

    @Override
    public void removeAllConnections(long scheduleId) {
        exec("DELETE FROM conns WHERE scheduleid=?", scheduleId);
    }

    // ---------------------------------------------------------------- task colours and palettes

    public void changeTaskColor(long scheduleId, long taskId, int color) {
        // taskid is UNIQUE, so CONFLICT_REPLACE deletes the task's old colour row and inserts the
        // new one, leaving at most one colour per task.
        mDb.insertWithOnConflict("task_colors", null, cv("scheduleid", scheduleId, "taskid", taskId, "color", color),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeTaskColor(long taskId) {
        exec("DELETE FROM task_colors WHERE taskid=?", taskId);
    }

    /** taskid, color */
    public Cursor queryTaskColor(long scheduleId) {
        return q("SELECT taskid, color FROM task_colors WHERE scheduleid=?", scheduleId);
    }

    /** {name, colour text} or null. */
    public String[] queryColorPalette(long id) {
        try (Cursor c = q("SELECT name, color FROM color_palette WHERE _id=?", id)) {
            // Null when no palette has this id.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        }
    }

    /** _id, name, default_id (-1 for the user's palettes) */
    public Cursor queryColorPalettes() {
        return q("SELECT _id, name, default_id FROM color_palette ORDER BY _id");
    }

    public long addColorPalette(String text, String name) {
        // New palettes take the column default default_id -1, which marks them as user palettes
        // that can be deleted and exported.
        return insert("color_palette", "name", name, "color", text);
    }

    /** Null leaves that value as it is. */
    public void changeColorPalette(long id, String text, String name) {
        // The two fields are written by separate updates; a null skips that field.
        if (text != null) update("color_palette", id, "color", text);
        if (name != null) update("color_palette", id, "name", name);
    }

    public void deleteColorPalette(long id) {
        // Schedules using the palette lose their link first, so queryPaletteIdForSchedule falls
        // back to DEFAULT_PALETTE for them.
        exec("UPDATE schedules SET palette_id=NULL WHERE palette_id=?", id);
        // The default_id condition keeps the two built-in palettes from being deleted.
        exec("DELETE FROM color_palette WHERE _id=? AND default_id=-1", id);
    }

    /** The id of a stored palette with the same colours, or -1. */
    public long hasColorPalette(Palette palette) {
        // Compares the exact text that Palette.toString produces; the first match found is
        // returned.
        return queryLong(-1, "SELECT _id FROM color_palette WHERE color=?", palette.toString());
    }

    public long queryPaletteIdForSchedule(long scheduleId) {
        return queryLong(DEFAULT_PALETTE, "SELECT palette_id FROM schedules WHERE _id=?", scheduleId);
    }

    public long queryPaletteIdForStarted(long startedId) {
        // A started schedule has no palette column; it uses the palette of the schedule it was
        // started from.
        return queryLong(DEFAULT_PALETTE, "SELECT s.palette_id FROM started st JOIN schedules s "
                + "ON s._id=st.scheduleid WHERE st._id=?", startedId);
    }

    // ---------------------------------------------------------------- calendars

    public long createCalendar(String name, long scheduleId, long parentId, long externalUid) {
        // meta_id -1 makes an ordinary calendar that stores its own periods.
        return createCalendar(name, scheduleId, parentId, externalUid, -1);
    }

    /** A metaId of -2 makes an app-wide (meta) calendar, another id shares that meta calendar's periods. */
    public long createCalendar(String name, long scheduleId, long parentId, long externalUid, long metaId) {
        // For an app-wide calendar, callers give scheduleid -1, which keeps it out of every
        // schedule's calendar list.
        return insert("work_hours", "name", name, "scheduleid", scheduleId, "parent_id", parentId,
                "external_uid", externalUid, "meta_id", metaId);
    }

    /** name, external_uid, parent_id, scheduleid, meta_id */
    public Cursor getCalendar(long id) {
        // Column order matters to callers that read by index: name, external_uid, parent_id,
        // scheduleid, meta_id.
        return q("SELECT name, external_uid, parent_id, scheduleid, meta_id FROM work_hours WHERE _id=?", id);
    }

    /** _id of the schedule's calendars */
    public Cursor getCalendars(long scheduleId) {
        return q("SELECT _id FROM work_hours WHERE scheduleid=?", scheduleId);
    }

    /** _id, name and (withUsage) used_by_tasks of the schedule's calendars, resource calendars left out. */
    public Cursor getCalendarsWORes(long scheduleId, boolean withUsage) {
        // The schedule id is bound twice, once for each placeholder. used_by_tasks counts tasks
        // whose working_id is this calendar's id. The IS NOT NULL filter keeps NOT IN from
        // matching nothing when a calendar_id is NULL.
        return q("SELECT w._id, w.name" + (withUsage
                ? ", (SELECT COUNT(*) FROM tasks t WHERE t.working_id=w._id) AS used_by_tasks" : "")
                + " FROM work_hours w WHERE w.scheduleid=? AND w._id NOT IN (SELECT calendar_id FROM resources "
                + "WHERE scheduleid=? AND calendar_id IS NOT NULL) ORDER BY w.name", scheduleId, scheduleId);
    }

    /** _id, name of the app-wide calendars that no calendar of the schedule uses yet. */
    public Cursor getMetaCalendarsWOReferenced(long scheduleId) {
        // Lists app-wide calendars (meta_id -2) whose id is not yet the meta_id of any calendar in
        // this schedule.
        return q("SELECT _id, name FROM work_hours WHERE meta_id=-2 AND _id NOT IN "
                + "(SELECT meta_id FROM work_hours WHERE scheduleid=?) ORDER BY name", scheduleId);
    }

    public void updateCalendar(long id, ContentValues values) {
        // Writes caller-built values unchanged to the calendar row.
        mDb.update("work_hours", values, "_id=?", args(id));
    }

    /** _id, starttime, endtime, working, name */
    public Cursor getCalendarEntries(long calendarId) {
        // Times are minutes since Monday 00:00; working tells working periods from free ones.
        return q("SELECT _id, starttime, endtime, working, name FROM work_hours_entries WHERE parent_id=?", calendarId);
    }

    public long insertCalendarEntries(ContentValues values) {
        return mDb.insert("work_hours_entries", null, values);
    }

    public void updateCalendarEntries(ContentValues values, String[] id) {
        // id is passed straight in as the where-argument array, so it must hold exactly one
        // string.
        mDb.update("work_hours_entries", values, "_id=?", id);
    }

    public void deleteCalendarEntries(long id) {
        exec("DELETE FROM work_hours_entries WHERE _id=?", id);
    }

    /** _id, starttime, endtime, name */
    public Cursor getWorkWeekParents(long calendarId) {
        return q("SELECT _id, starttime, endtime, name FROM work_week_parents WHERE parent_id=?", calendarId);
    }

    public long insertWorkWeekParent(ContentValues values) {
        return mDb.insert("work_week_parents", null, values);
    }

    public void updateWorkWeekParent(ContentValues values, String[] id) {
        mDb.update("work_week_parents", values, "_id=?", id);
    }

    public void deleteWorkWeekParent(long id) {
        // The week's entries are deleted before the week itself, so none is left with a parent
        // that no longer exists.
        exec("DELETE FROM work_week_entries WHERE parent_id=?", id);
        exec("DELETE FROM work_week_parents WHERE _id=?", id);
    }

    /** starttime, endtime */
    public Cursor getWorkWeekEntries(long parentEntryId) {
        return q("SELECT starttime, endtime FROM work_week_entries WHERE parent_id=?", parentEntryId);
    }

    public long insertWorkWeekEntries(ContentValues values) {
        return mDb.insert("work_week_entries", null, values);
    }

    public void updateWorkWeekEntries(ContentValues values, String[] id) {
        mDb.update("work_week_entries", values, "_id=?", id);
    }

    public void deleteWorkWeekEntries(long id) {
        exec("DELETE FROM work_week_entries WHERE _id=?", id);
    }

    /** Monday to Friday, 8 to 12 and 13 to 17. */
    public long createDefaultCalendar(long scheduleId) {
        // Adds the default working hours. Each day is 1440 minutes, so day 2 gets 2 * 1440 + 480 =
        // 3360 to 3600 in the morning and 3660 to 3900 in the afternoon.
        long id = createCalendar("Standard", scheduleId, -1, -1);
        for (int day = 0; day < 5; ++day) {
            addWorkingHours(id, day * 1440 + 8 * 60, day * 1440 + 12 * 60);
            addWorkingHours(id, day * 1440 + 13 * 60, day * 1440 + 17 * 60);
        }
        return id;
    }

    public long createAlwaysWorkCalendar(long scheduleId) {
        // Takes its name from the PrjCalendar.sAlwaysWork calendar.
        long id = createCalendar(PrjCalendar.sAlwaysWork.getName(), scheduleId, -1, -1);
        // One full-day period for each of the seven days; day 6 covers 8640 to 10080, the last
        // minute of the week.
        for (int day = 0; day < 7; ++day) addWorkingHours(id, day * 1440, (day + 1) * 1440);
        return id;
    }

    private void addWorkingHours(long calendarId, int start, int end) {
        insert("work_hours_entries", "parent_id", calendarId, "starttime", start, "endtime", end, "working", true);
    }

    /** The id the calendar's periods are stored under: its meta calendar's when shared. */
    private long periodsOf(long calendarId) {
        // meta_id -1 (own periods) and -2 (an app-wide calendar) are both below 0 and give the
        // calendar's own id; a positive meta_id gives the shared calendar's id.
        long metaId = queryLong(-1, "SELECT meta_id FROM work_hours WHERE _id=?", calendarId);
        return metaId < 0 ? calendarId : metaId;
    }

    /** Copies the periods stored under source to the target calendar. */
    private void copyCalendarPeriods(long source, long toId) {
        // Plain periods are copied in one pass and re-parented to the target calendar.
        copyRows("work_hours_entries", "parent_id=?", "_id", new Object[]{source}, "parent_id", toId);
        try (Cursor c = q("SELECT _id FROM work_week_parents WHERE parent_id=?", source)) {
            while (c.moveToNext()) {
                // Work weeks are copied one at a time, so that each new week's id is known before
                // its entries are copied under it.
                HashMap<Long, Long> p = copyRows("work_week_parents", "_id=?", null, new Object[]{c.getLong(0)},
                        "parent_id", toId);
                copyRows("work_week_entries", "parent_id=?", "_id", new Object[]{c.getLong(0)},
                        "parent_id", p.get(c.getLong(0)));
            }
        }
    }

    /** A copy with the same name and periods, not shared. */
    public long cloneCalendar(long calendarId) {
        // The copy keeps the name, schedule and parent of the source row, but meta_id -1 makes it
        // store its own periods instead of sharing.
        HashMap<Long, Long> ids = copyRows("work_hours", "_id=?", null, new Object[]{calendarId}, "meta_id", -1);
        long id = ids.get(calendarId);
        // Copies from the shared calendar when the source shares one, so the clone gets the
        // periods it effectively had.
        copyCalendarPeriods(periodsOf(calendarId), id);
        return id;
    }

    /** Tasks, resources, schedules and calendars that used the calendar move to the replacement. */
    public void deleteCalendar(long calendarId, long replacementId) {
        // References to the calendar are moved before its rows are deleted, so nothing is left
        // pointing at a missing calendar.
        exec("UPDATE tasks SET working_id=? WHERE working_id=?", replacementId, calendarId);
        exec("UPDATE schedules SET working_id=? WHERE working_id=?", replacementId, calendarId);
        exec("UPDATE resources SET calendar_id=? WHERE calendar_id=?", replacementId, calendarId);
        // Calendars that inherited from this one now inherit from the replacement.
        exec("UPDATE work_hours SET parent_id=? WHERE parent_id=?", replacementId, calendarId);
        deleteCalendarRows(calendarId);
    }

    public void deleteCalendar(long calendarId) {
        // A replacement of -1 clears every reference, leaving tasks, schedules and resources
        // without a calendar.
        deleteCalendar(calendarId, -1);
    }

    private void deleteCalendarRows(long calendarId) {
        // The week entries are found through their week parents, so they must be deleted while
        // those parents still exist.
        exec("DELETE FROM work_week_entries WHERE parent_id IN (SELECT _id FROM work_week_parents WHERE parent_id=?)",
                calendarId);
        exec("DELETE FROM work_week_parents WHERE parent_id=?", calendarId);
        exec("DELETE FROM work_hours_entries WHERE parent_id=?", calendarId);
        // Removes the calendar row last, after all the period rows under it.
        exec("DELETE FROM work_hours WHERE _id=?", calendarId);
    }

    public void removeUnusedMetaCalendars() {
        // An app-wide calendar counts as used while any calendar's meta_id names it.
        try (Cursor c = q("SELECT _id FROM work_hours WHERE meta_id=-2 AND _id NOT IN "
                + "(SELECT meta_id FROM work_hours)")) {
            while (c.moveToNext()) deleteCalendarRows(c.getLong(0));
        }
    }

    /**
     * Moves the calendar's periods to a new app-wide calendar that it then shares. Returns the
     * calendar's id, which stays the same.
     */
    public long convertToMetaCalendar(long calendarId) {
        beginTransaction();
        try {
            // The app-wide calendar is a copy of the row with no schedule or parent and meta_id
            // -2, so it keeps the name.
            HashMap<Long, Long> ids = copyRows("work_hours", "_id=?", null, new Object[]{calendarId},
                    "scheduleid", -1, "parent_id", -1, "meta_id", -2);
            long metaId = ids.get(calendarId);
            // The periods are moved, not copied: after this the calendar owns none itself and
            // periodsOf resolves to the new shared calendar.
            exec("UPDATE work_hours_entries SET parent_id=? WHERE parent_id=?", metaId, calendarId);
            // Work-week entries stay under their week parents, so moving the parents moves them
            // too.
            exec("UPDATE work_week_parents SET parent_id=? WHERE parent_id=?", metaId, calendarId);
            // The calendar now shares the app-wide one. Tasks and resources keep their references,
            // because its own id does not change.
            update("work_hours", calendarId, "meta_id", metaId);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
        return calendarId;
    }

    /** Gives the calendar its own copy of the shared periods. */
    public void detachFromMetaCalendar(long calendarId) {
        beginTransaction();
        try {
            // Copies while meta_id still points at the shared calendar, since periodsOf needs it;
            // the shared calendar keeps its periods for the other calendars using it.
            copyCalendarPeriods(periodsOf(calendarId), calendarId);
            update("work_hours", calendarId, "meta_id", -1);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    // ---------------------------------------------------------------- resources

    public static void loadResources(DB db, Schedule schedule) {
        // Columns are read by name because getResources uses SELECT *, so the column order in
        // TABLES does not matter here.
        try (Cursor c = db.getResources(schedule.getId())) {
            while (c.moveToNext()) {
                Resource r = new Resource(c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getLong(c.getColumnIndexOrThrow("external_uid")),
                        c.getLong(c.getColumnIndexOrThrow("calendar_id")), c.getInt(c.getColumnIndexOrThrow("type")),
                        nz(c.getString(c.getColumnIndexOrThrow("name"))), c.getString(c.getColumnIndexOrThrow("email")),
                        c.getString(c.getColumnIndexOrThrow("email_list")),
                        c.getString(c.getColumnIndexOrThrow("initials")),
                        c.getString(c.getColumnIndexOrThrow("res_group")), c.getString(c.getColumnIndexOrThrow("code")),
                        c.getString(c.getColumnIndexOrThrow("lookup_key")));
                // Costs and availability periods are attached to the resource before it is added
                // to the schedule.
                for (ResourceCost cost : db.getResCostForResId(r.getId())) r.addCost(cost);
                try (Cursor a = db.getResAvailForResId(r.getId())) {
                    while (a.moveToNext()) r.addAvailability(a.getLong(0), a.getLong(1), a.getLong(2), a.getInt(3));
                }
                schedule.addResourceFromData(r);
            }
        }
    }

    public static void loadResAssignments(DB db, Schedule schedule) {
        // The join limits the assignments to this schedule's tasks, since res_assign holds no
        // schedule id.
        try (Cursor c = db.q("SELECT a.taskid, a.res_id, a.external_uid FROM res_assign a "
                + "JOIN tasks t ON t._id=a.taskid WHERE t.scheduleid=?", schedule.getId())) {
            while (c.moveToNext()) schedule.addResAssignementFromData(c.getLong(0), c.getLong(1), c.getLong(2));
        }
    }

    /** A new work resource named after R.string.resource, without calendar. */
    public Resource addResource(long scheduleId, String lookupKey) {
        // The next external id is one above the highest in the schedule; for the first resource,
        // MAX is NULL and queryLong's default gives 0 + 1 = 1.
        final long extUid = queryLong(0, "SELECT MAX(external_uid) FROM resources WHERE scheduleid=?", scheduleId) + 1;
        final String name = mContext.getString(R.string.resource);
        final long id = addResource(scheduleId, extUid, name, Resource.TYPE_WORK, null, null, null, null, null, -1,
                lookupKey);
        // Builds the returned Resource from the same values that were inserted instead of reading
        // the row back.
        return new Resource(id, extUid, -1, Resource.TYPE_WORK, name, null, null, null, null, null, lookupKey);
    }

    public long addResource(long scheduleId, long externalUid, String name, int type, String email,
                            ArrayList<String> emailList, String initials, String group, String code, long calendarId,
                            String lookupKey) {
        // The email list is stored as JSON array text, or NULL when there is none.
        return insert("resources", "scheduleid", scheduleId, "external_uid", externalUid, "name", name, "type", type,
                "email", email, "email_list", emailListToJson(emailList), "initials", initials, "res_group", group,
                "code", code, "calendar_id", calendarId, "lookup_key", lookupKey);
    }

    @Override
    public long addResource(long scheduleId, long externalUid, String name, int type, String code, String group,
                            String email, String notes, long baseCalendarUID) {
        // The DataStorage variant has no email list or initials, so those are stored as NULL, and
        // baseCalendarUID is stored as calendar_id.
        return addResource(scheduleId, externalUid, name, type, email, null, null, group, code, baseCalendarUID, null);
    }

    /** Null values, a type of -1 and a calendar of -1 leave those fields as they are. */
    public void changeResource(long id, String name, int type, String email, ArrayList<String> emails, String initials,
                               String group, String code, long calendarId) {
        // Builds the update only from the fields given, so a call with nothing to change runs no
        // statement.
        ContentValues v = new ContentValues();
        if (name != null) v.put("name", name);
        if (type != -1) v.put("type", type);
        if (email != null) v.put("email", email);
        if (emails != null) v.put("email_list", emailListToJson(emails));
        if (initials != null) v.put("initials", initials);
        if (group != null) v.put("res_group", group);
        if (code != null) v.put("code", code);
        if (calendarId != -1) v.put("calendar_id", calendarId);
        if (v.size() > 0) mDb.update("resources", v, "_id=?", args(id));
    }

    public void changeResourceLookupKey(long id, String lookupKey) {
        update("resources", id, "lookup_key", lookupKey);
    }

    public String emailListToJson(ArrayList<String> emails) {
        // new JSONArray(list).toString() gives text such as ["a","b"]; null stays null so that the
        // column stays NULL.
        return emails == null ? null : new JSONArray(emails).toString();
    }

    public Cursor getResources(long scheduleId) {
        // Ordered by _id, which is insertion order, so resources load in the order they were
        // added.
        return q("SELECT * FROM resources WHERE scheduleid=? ORDER BY _id", scheduleId);
    }

    public Cursor getResourceForExUID(long scheduleId, long externalUid) {
        return q("SELECT * FROM resources WHERE scheduleid=? AND external_uid=?", scheduleId, externalUid);
    }

    /** _id, starttime, endtime, type (the units) */
    public Cursor getResAvailForResId(long resId) {
        return q("SELECT _id, starttime, endtime, type FROM res_avail WHERE res_id=? ORDER BY starttime", resId);
    }

    public ArrayList<ResourceCost> getResCostForResId(long resId) {
        ArrayList<ResourceCost> costs = new ArrayList<>();
        try (Cursor c = q("SELECT _id, starttime, endtime, rate_std_f, rate_std_fmt, rate_ovr_f, rate_ovr_fmt, "
                + "cost_per_use FROM res_cost WHERE res_id=? ORDER BY starttime", resId)) {
            while (c.moveToNext()) {
                // Each row becomes a ResourceCost with its row id, period and rates; the last
                // constructor argument is always 0 here.
                costs.add(new ResourceCost(c.getLong(0), c.getLong(1), c.getLong(2), c.getFloat(3), c.getInt(4),
                        c.getFloat(5), c.getInt(6), c.getInt(7), 0));
            }
        }
        return costs;
    }

    public void addResCost(long resId, ArrayList<ResourceCost> costs) {
        for (ResourceCost c : costs) {
            // Passing -1 as the index makes addOrUpdateResCost insert a new row for each cost.
            addOrUpdateResCost(-1, resId, c.getStartTime(), c.getFinishTime(), c.getRateStandard(),
                    c.getRateStandardFormat(), c.getRateOvertime(), c.getRateOvertimeFormat(), c.getCostPerUse());
        }
    }

    @Override
    public long addOrUpdateResCost(long resCostIndex, long resourceId, long fromDate, long toDate, float rateStandard,
                                   int rateStandardFormat, float rateOvertime, int rateOvertimeFormat, int costPerUse) {
        Object[] values = {"res_id", resourceId, "starttime", fromDate, "endtime", toDate, "rate_std_f", rateStandard,
                "rate_std_fmt", rateStandardFormat, "rate_ovr_f", rateOvertime, "rate_ovr_fmt", rateOvertimeFormat,
                "cost_per_use", costPerUse};
        // -1 means a new row and returns its id; any other value updates that row and returns the
        // same id.
        if (resCostIndex == -1) return insert("res_cost", values);
        update("res_cost", resCostIndex, values);
        return resCostIndex;
    }

    public void addResAvailability(long resId, long fromMs, long toMs, int units) {
        addOrUpdateResourceAvailability(-1, resId, fromMs, toMs, units);
    }

    @Override
    public long addOrUpdateResourceAvailability(long availabilityId, long resourceId, long fromDate, long toDate,
                                                int units) {
        Object[] values = {"res_id", resourceId, "starttime", fromDate, "endtime", toDate, "type", units};
        // Same pattern as addOrUpdateResCost: -1 inserts, any other id updates that availability
        // row.
        if (availabilityId == -1) return insert("res_avail", values);
        update("res_avail", availabilityId, values);
        return availabilityId;
    }

    @Override
    public void deleteResource(long resourceKey) {
        // Cost, availability and assignment rows go before the resource row.
        for (String table : new String[]{"res_cost", "res_avail", "res_assign"}) {
            exec("DELETE FROM " + table + " WHERE res_id=?", resourceKey);
        }
        exec("DELETE FROM resources WHERE _id=?", resourceKey);
    }

    public void deleteResources(long scheduleId) {
        // Goes through deleteResource for each resource, so each one's dependent rows are removed
        // as well.
        try (Cursor c = q("SELECT _id FROM resources WHERE scheduleid=?", scheduleId)) {
            while (c.moveToNext()) deleteResource(c.getLong(0));
        }
    }

    @Override
    public void deleteResourceAvailability(long availabilityId) {
        exec("DELETE FROM res_avail WHERE _id=?", availabilityId);
    }

    @Override
    public void deleteResourceCost(long resCostIndex) {
        exec("DELETE FROM res_cost WHERE _id=?", resCostIndex);
    }

    @Override
    public void addResAssignment(long taskId, long resourceId, long resAsExtUid) {
        // The interface order (task, resource, external id) is reordered for the full method;
        // assignments made this way are not milestones.
        addResAssignment(resAsExtUid, taskId, resourceId, false);
    }

    public void addResAssignment(long externalUid, long taskId, long resId, boolean milestone) {
        insert("res_assign", "external_uid", externalUid, "taskid", taskId, "res_id", resId, "milestone", milestone);
    }

    @Override
    public void removeResAssignment(long taskKey, long resKey) {
        exec("DELETE FROM res_assign WHERE taskid=? AND res_id=?", taskKey, resKey);
    }

    // ---------------------------------------------------------------- compiled and started schedules

    /** The template's notifications as compile() gives them (times relative to its zero). */
    public void addCompiledSchedule(long scheduleId, ArrayList<Task.Notification> notifications) {
        beginTransaction();
        try {
            // The old compiled notifications are removed first, inside the same transaction, so
            // the template never holds a mix of old and new.
            exec("DELETE FROM compiled WHERE scheduleid=?", scheduleId);
            for (Task.Notification n : notifications) {
                importCompiled(scheduleId, n.time, n.text, n.notifications, n.uri);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void importCompiled(long scheduleId, long time, String text, int notify, String uri) {
        insert("compiled", "scheduleid", scheduleId, "time", time, "text", text, "notify", notify, "uri", uri);
    }

    /**
     * Starts a copy of the schedule: at time (ms) when isStartTime, else ending at time; with an
     * endTime the durations are scaled to fit between time and endTime. Tasks keep their calculated
     * span as duration, because a started schedule has no calendars. Returns the started id.
     */
    public long addStartedSchedule(long scheduleId, long time, Long endTime, boolean isStartTime,
                                   boolean addNotifications, String overrideName, boolean appearsInDashboard) {
        // Loads with null storage, so the shifting and scaling below work on a copy and do not
        // change the template's rows.
        Schedule s = loadSchedule(scheduleId, null);
        if (s == null) return -1;
        // Anchoring at 0 makes durations and end times relative, so getDuration and the scaling
        // below do not depend on the template's own start.
        s.setAbsoluteTime(0);
        long start = time;
        if (endTime != null) {
            // The target span is cut to whole seconds before the division. A 3600 s schedule given
            // 7,200,000 ms gets factor 7200 / 3600 = 2.0; a zero-length schedule keeps factor 1.
            float factor = s.getDuration() > 0 ? (endTime - time) / 1000 / (float) s.getDuration() : 1f;
            // Builds a scaled copy, again without storage, and replaces s with it.
            s = new Schedule(s, null, factor);
        } else if (!isStartTime) {
            // Without isStartTime, time is the end, so a 3600 s schedule ending at time starts
            // 3,600,000 ms earlier.
            start = time - s.getDuration() * 1000L;
        }
        // Model times are whole seconds, so the millisecond start is divided and narrowed to int.
        s.setAbsoluteTime((int) (start / 1000));
        beginTransaction();
        try {
            // The end is the latest calculated time in seconds, multiplied by 1000L so it cannot
            // overflow int before being stored as milliseconds.
            long startedId = insert("started", "scheduleid", scheduleId,
                    "name", overrideName != null ? overrideName : s.getName(), "description", s.getDescription(),
                    "starttime", start, "endtime", 1000L * s.getMaximumTime(),
                    "last_changed", System.currentTimeMillis(), "in_dashboard", appearsInDashboard);
            // Maps each template task id to its new tasks_st row id. Position order places a
            // parent before its subtasks, so a parent's row already exists when a child looks it
            // up.
            HashMap<Long, Long> rows = new HashMap<>();
            for (int i = 0; i < s.size(); ++i) {
                Task t = s.getByPosition(i);
                Long parent = rows.get(t.getParentTaskId());
                // The duration is the calculated span, clamped at 0, so the started copy needs no
                // calendar. The template task id goes into taskid.
                rows.put(t.id, importStartedTask(startedId, t.id, parent != null ? parent : -1, t.getName(),
                        t.getDescription(), i, Math.max(0, t.getCalculatedEndTime() - t.getCalculatedStartTime()),
                        t.getNotify(), t.getUri(), t.isMilestone(), t.getCalculatedStartTime(),
                        t.getCalculatedEndTime(), t.getProgress()));
                for (Connection c : t.getOutgoingConnection()) {
                    // Connections name their tasks by template task id (taskid), as
                    // getStartedSchedule expects.
                    importStartedConnection(startedId, t.id, c.toTask.id, c.type, c.delay);
                }
                // Stored with time 0, so the task waits for its manual start in the started
                // schedule.
                if (t.hasActiveManualStart()) importManualStartStarted(startedId, t.id, 0);
            }
            if (addNotifications) {
                // compile gives times in seconds, and addNotification multiplies them into
                // milliseconds.
                for (Task.Notification n : s.compile()) addNotification(startedId, n.text, n.notifications, n.uri, n.time);
            }
            setTransactionSuccessful();
            return startedId;
        } finally {
            endTransaction();
        }
    }

    /**
     * The started schedule with its tasks, connections, manual starts and pauses, not calculated
     * yet, or null. Changes to it are stored through the started-schedule methods.
     */
    public Schedule getStartedSchedule(long startedId) {
        final Schedule s;
        try (Cursor c = q("SELECT name, description, starttime, last_changed, gcalendar_status FROM started "
                + "WHERE _id=?", startedId)) {
            if (!c.moveToFirst()) return null;
            // Started schedules have no storage, are never manual and have no file; the start is
            // turned from milliseconds into seconds.
            s = new Schedule(null, startedId, c.getString(0), c.getString(1), (int) (c.getLong(2) / 1000), false,
                    "", c.getLong(3), 0, 0);
            s.setGCalendarStatus(c.getInt(4));
        }
        HashMap<Long, Task> byTaskId = new HashMap<>();
        try (Cursor t = q("SELECT _id, taskid, name, description, duration, notify, uri, starttime, endtime, "
                + "progress, parent_id, milestone FROM tasks_st WHERE scheduleid=? ORDER BY pos, _id", startedId)) {
            while (t.moveToNext()) {
                // Indexed by taskid, because conns_st, manual_start_st and pause name tasks that
                // way. Start and end are passed twice, once as the planned times; the task gets no
                // priority or calendar and is calculated automatically.
                byTaskId.put(t.getLong(1), s.addTaskFromData(t.getLong(0), t.getLong(1), t.getString(2), t.getString(3),
                        t.getInt(4), t.getInt(5), t.getString(6), t.getInt(7), t.getInt(8), t.getInt(7), t.getInt(8),
                        0, 0, t.getInt(9), 0, t.getLong(10), false, true, t.getInt(11) == 1, null));
            }
        }
        try (Cursor c = q("SELECT _id, source, dest, type, delay FROM conns_st WHERE scheduleid=?", startedId)) {
            while (c.moveToNext()) {
                // A connection is added only when both of its ends are tasks of this started
                // schedule.
                Task from = byTaskId.get(c.getLong(1)), to = byTaskId.get(c.getLong(2));
                if (from != null && to != null) s.addConnectionFromData(c.getLong(0), from, to, c.getInt(3), c.getInt(4));
            }
        }
        try (Cursor c = q("SELECT taskid, starttime FROM manual_start_st WHERE scheduleid=?", startedId)) {
            while (c.moveToNext()) {
                Task t = byTaskId.get(c.getLong(0));
                // The manual start time is kept in seconds, as startManualTask writes it.
                if (t != null) s.setTaskHasManualStartFromData(t.id, c.getInt(1));
            }
        }
        HashMap<Task, ArrayList<int[]>> pauses = new HashMap<>();
        try (Cursor c = q("SELECT taskid, starttime, endtime FROM pause WHERE scheduleid=? ORDER BY starttime",
                startedId)) {
            while (c.moveToNext()) {
                // Pause times are stored in milliseconds and the model takes seconds, so 90,000
                // becomes 90; a running pause keeps end 0.
                int start = (int) (c.getLong(1) / 1000), end = (int) (c.getLong(2) / 1000);
                Task t = byTaskId.get(c.getLong(0));
                // taskid -1 marks a pause of the whole schedule, which goes straight to the
                // schedule.
                if (c.getLong(0) == -1) {
                    s.addPause(start, end);
                } else if (t != null) {
                    // Task pauses are collected per task in start order, because setPauses takes
                    // all of a task's pauses at once.
                    if (!pauses.containsKey(t)) pauses.put(t, new ArrayList<int[]>());
                    pauses.get(t).add(new int[]{start, end});
                }
            }
        }
        for (Map.Entry<Task, ArrayList<int[]>> e : pauses.entrySet()) {
            int n = e.getValue().size();
            int[] starts = new int[n], ends = new int[n];
            // Splits each task's list into parallel arrays of starts and ends with the same index.
            for (int i = 0; i < n; ++i) {
                starts[i] = e.getValue().get(i)[0];
                ends[i] = e.getValue().get(i)[1];
            }
            e.getKey().setPauses(starts, ends);
        }
        return s;
    }

    public long importStarted(long scheduleId, String name, String description, long start, long end,
                              long lastChanged) {
        // Used by the import; the row gets the manual default 0 and in_dashboard 0.
        return insert("started", "scheduleid", scheduleId, "name", name, "description", description,
                "starttime", start, "endtime", end, "last_changed", lastChanged);
    }

    /** Replaces the started schedule of that name by a new, empty one and returns its id. */
    public long replaceStarted(String name, String description, long start, long end, long lastModified) {
        // With no started schedule of that name, old is -1, nothing is deleted and the new row
        // gets scheduleid -1. Otherwise the new row keeps the old one's template link.
        long old = idForStarted(name);
        long scheduleId = scheduleIdFromStartedId(old);
        deleteStartedSchedule(old);
        return importStarted(scheduleId, name, description, start, end, lastModified);
    }

    public long idForStarted(String name) {
        return queryLong(-1, "SELECT _id FROM started WHERE name=? AND manual=0", name);
    }

    /** parentId is the parent's row id; start, end and progress -1 mean not known. */
    public long importStartedTask(long startedId, long taskId, long parentId, String name, String description, int pos,
                                  int duration, int notify, String uri, boolean milestone, int start, int end,
                                  int progress) {
        // The taskid stored here is the id other *_st rows use to name the task, while parentId is
        // a tasks_st row id.
        return insert("tasks_st", "scheduleid", startedId, "taskid", taskId, "parent_id", parentId, "name", name,
                "description", description, "pos", pos, "duration", duration, "notify", notify, "uri", uri,
                "milestone", milestone, "starttime", start, "endtime", end, "progress", progress);
    }

    /** source and dest are the tasks' taskids. */
    public void importStartedConnection(long startedId, long source, long dest, int type, int delay) {
        insert("conns_st", "scheduleid", startedId, "source", source, "dest", dest, "type", type, "delay", delay);
    }

    /** A time of 0 means the task still waits for its manual start. */
    public void importManualStartStarted(long startedId, long taskId, long time) {
        // startManualTask later sets the time, and moveManualStartedTasks shifts only times above
        // 0.
        insert("manual_start_st", "scheduleid", startedId, "taskid", taskId, "starttime", time);
    }

    /** ms; a task of -1 pauses the whole schedule, an end of 0 is a pause still running. */
    public void importPause(long startedId, long taskId, long start, long end) {
        // The pause is stored as given, with no check against running pauses.
        insert("pause", "scheduleid", startedId, "taskid", taskId, "starttime", start, "endtime", end);
    }

    public void importNotifications(long startedId, long time, String text, int notify, String uri) {
        // Imported notifications are not linked to a task, so they get taskid -1.
        insertNotification(startedId, -1, time, text, notify, uri);
    }

    private void insertNotification(long startedId, long taskId, long timeMs, String text, int notify, String uri) {
        insert("notifications", "scheduleid", startedId, "taskid", taskId, "time", timeMs, "text", text,
                "notify", notify, "uri", uri);
    }

    /** The started id of a project (a manual schedule), which holds its notifications; -1 if none. */
    public long startedIdForManualSchedule(long scheduleId) {
        // A project's manual started row exists only to hold its notifications and calendar
        // events; it has no tasks_st rows.
        return queryLong(-1, "SELECT _id FROM started WHERE scheduleid=? AND manual=1", scheduleId);
    }

    public long addStartedForManualSchedule(long scheduleId) {
        // The row has no name, description or times; queryStartedScheduleName takes the project's
        // name for such rows.
        return insert("started", "scheduleid", scheduleId, "manual", true, "last_changed", System.currentTimeMillis());
    }

    public long scheduleIdFromStartedId(long startedId) {
        return queryLong(-1, "SELECT scheduleid FROM started WHERE _id=?", startedId);
    }

    /** ms, -1 when there is no such started schedule. */
    public long startTimeFromStartedId(long startedId) {
        return queryLong(-1, "SELECT starttime FROM started WHERE _id=?", startedId);
    }

    /** Throws SQLiteDoneException when there is no such started schedule. */
    public String queryStartedScheduleName(long startedId) {
        // Manual rows take their name from the joined schedule, other started rows from their own
        // name; a missing name gives "".
        return DatabaseUtils.stringForQuery(mDb, "SELECT IFNULL(CASE WHEN st.manual=1 THEN s.name ELSE st.name END, '') "
                + "FROM started st LEFT JOIN schedules s ON s._id=st.scheduleid WHERE st._id=?", args(startedId));
    }

    /** Started schedules for the main list, sorted like queryScheduleGroupView; finished ones last when asked. */
    public Cursor queryAllStartedSchedules(int sortKey, boolean ascending, boolean expiredToEnd) {
        // Key 1 sorts by the span end minus start and key 4 by end time. With expiredToEnd,
        // "endtime < now" is 0 for running schedules and 1 for finished ones, so finished
        // schedules sort after running ones.
        final String[] keys = {"name COLLATE NOCASE", "endtime - starttime", "_id", "starttime", "endtime"};
        // is_paused is 1 while the schedule has a schedule-wide pause with end 0, meaning it is
        // still running.
        return q("SELECT _id, name, description, starttime, endtime, last_changed, EXISTS (SELECT 1 FROM pause p "
                + "WHERE p.scheduleid=st._id AND p.taskid=-1 AND p.endtime=0) AS is_paused, gcalendar_status, "
                + "(SELECT COUNT(*) FROM calendar_entries c WHERE c.scheduleid=st._id) AS calendar_entries "
                + "FROM started st WHERE manual=0 ORDER BY " + (expiredToEnd ? "endtime < ?, " : "")
                + keys[sortKey] + (ascending ? " ASC" : " DESC"),
                expiredToEnd ? new Object[]{System.currentTimeMillis()} : new Object[0]);
    }

    public Cursor queryStartedTasks(long startedId) {
        // Same columns and order as queryTasks, so one reader can serve both projects and started
        // schedules.
        return q("SELECT _id, name, parent_id, description, endtime, progress FROM tasks_st WHERE scheduleid=? "
                + "ORDER BY pos", startedId);
    }

    public void updateStartedSchedule(long startedId, long startMs, long endMs, long lastModified) {
        update("started", startedId, "starttime", startMs, "endtime", endMs, "last_changed", lastModified);
    }

    public void updateStartedTask(long taskId, int start, int end, int duration) {
        // taskId is the tasks_st row id; times and duration are seconds.
        update("tasks_st", taskId, "starttime", start, "endtime", end, "duration", duration);
    }

    public void markStartedTaskComplete(long taskId) {
        // Only sets progress to 100; times stay as they are.
        update("tasks_st", taskId, "progress", 100);
    }

    public void startManualTask(long startedId, long taskId, long startSecs) {
        // The caller gives the task's row id, and the subquery turns it into the taskid that
        // manual_start_st uses.
        exec("UPDATE manual_start_st SET starttime=? WHERE scheduleid=? AND taskid="
                + "(SELECT taskid FROM tasks_st WHERE _id=?)", startSecs, startedId, taskId);
    }

    public void startManualTask(long startedId, long taskId, int startSecs) {
        // Widens the int seconds and delegates to the long version.
        startManualTask(startedId, taskId, (long) startSecs);
    }

    public void moveManualStartedTasks(long startedId, int deltaSecs) {
        // Pending starts (time 0) stay at 0, so they still wait after the schedule is moved.
        exec("UPDATE manual_start_st SET starttime=starttime+? WHERE scheduleid=? AND starttime>0", deltaSecs, startedId);
    }

    /** taskId is a task's row id, or -1 for the whole schedule. */
    public void addPause(long startedId, long taskId, long timeMs) {
        // Turns the row id into the task's taskid. An id of -1, or any id that is not a task of
        // this started schedule, makes a pause of the whole schedule. endtime keeps its default 0,
        // which marks the pause as running.
        exec("INSERT INTO pause (scheduleid, taskid, starttime) VALUES (?, IFNULL((SELECT taskid FROM tasks_st "
                + "WHERE _id=? AND scheduleid=?), -1), ?)", startedId, taskId, startedId, timeMs);
    }

    public void endPause(long startedId, long taskId, long timeMs) {
        // Closes the running pauses of that task, or of the whole schedule, using the same
        // row-id-to-taskid mapping as addPause.
        exec("UPDATE pause SET endtime=? WHERE scheduleid=? AND endtime=0 AND taskid=IFNULL((SELECT taskid "
                + "FROM tasks_st WHERE _id=? AND scheduleid=?), -1)", timeMs, startedId, taskId, startedId);
    }

    public void movePauses(long startedId, long deltaMs) {
        // Shifts both ends of every pause by deltaMs, except that a running pause keeps end 0 so
        // it still reads as running.
        exec("UPDATE pause SET starttime=starttime+?, endtime=CASE WHEN endtime=0 THEN 0 ELSE endtime+? END "
                + "WHERE scheduleid=?", deltaMs, deltaMs, startedId);
    }

    public void deletePauses(long startedId) {
        exec("DELETE FROM pause WHERE scheduleid=?", startedId);
    }

    public void deleteStartedSchedule(long startedId) {
        // Removes every child row of the started schedule before the started row itself.
        for (String table : new String[]{"tasks_st", "conns_st", "manual_start_st", "pause", "notifications",
                "calendar_entries"}) {
            exec("DELETE FROM " + table + " WHERE scheduleid=?", startedId);
        }
        exec("DELETE FROM started WHERE _id=?", startedId);
    }

    // ---------------------------------------------------------------- notifications

    /** _id, scheduleid (the started id), taskid, time (ms), text, notify, uri; ordered by time. */
    public Cursor queryNotifications() {
        // Ordered by time, so the earliest pending notification is the first row.
        return q("SELECT _id, scheduleid, taskid, time, text, notify, uri FROM notifications ORDER BY time");
    }

    public void deleteNotification(long id) {
        exec("DELETE FROM notifications WHERE _id=?", id);
    }

    public void deleteNotificationsInFuture(long startedId) {
        // Only notifications after the current time go; ones already due stay.
        exec("DELETE FROM notifications WHERE scheduleid=? AND time>?", startedId, System.currentTimeMillis());
    }

    /** time in seconds */
    public void addNotification(long startedId, String text, int notify, String uri, int time) {
        // Times come in seconds and are stored in milliseconds: 90 becomes 90,000. The
        // notification is linked to no task.
        insertNotification(startedId, -1, time * 1000L, text, notify, uri);
    }

    public void addNotification(long startedId, Task task) {
        Task.Notification n = task.getNotification();
        // A task without a notification adds nothing.
        if (n != null) {
            insertNotification(startedId, task.id, n.time * 1000L, n.text, n.notifications, n.uri);
        }
    }

    /** Replaces the task's notification of a project; time in seconds. */
    public void addOrUpdateNotificationForManualSchedule(long scheduleId, long taskId, long startedId, String text,
                                                         int notify, String uri, int time) {
        // The old notification is deleted first, so each project task keeps at most one.
        deleteNotificationForManualSchedule(scheduleId, taskId);
        insertNotification(startedId, taskId, time * 1000L, text, notify, uri);
    }

    public void deleteNotificationForManualSchedule(long scheduleId, long taskId) {
        // Finds the project's notifications through its manual started row, since notifications
        // store the started id, not the schedule id.
        exec("DELETE FROM notifications WHERE taskid=? AND scheduleid IN (SELECT _id FROM started "
                + "WHERE scheduleid=? AND manual=1)", taskId, scheduleId);
    }

    /** Column 0: the task id of each notification of the project. */
    public Cursor queryNotificationsForManualSchedule(long scheduleId) {
        return q("SELECT taskid FROM notifications WHERE scheduleid IN (SELECT _id FROM started "
                + "WHERE scheduleid=? AND manual=1)", scheduleId);
    }

    // ---------------------------------------------------------------- dashboard

    private static final String PROJECT_TASKS = "FROM tasks t JOIN schedules s ON s._id=t.scheduleid WHERE s.manual=1 "
            + "AND t.progress<100 AND NOT EXISTS (SELECT 1 FROM tasks c WHERE c.parent_id=t._id) ";
    /** Started tasks, or due ones and (showPrio) high-priority ones (three stars and up). */
    private static final String CURRENT = "AND (t.starttime<=? OR (? AND t.priority>=666)) ";
    /**
     * Indexed by sortType. PROJECT_TASKS limits the rows to unfinished project tasks without
     * subtasks, and CURRENT binds now and then showPrio, so callers pass those two values in that
     * order after any earlier arguments.
     */
    private static final String[] SORT_CURRENT = {"t.starttime", "t.endtime", "t.name COLLATE NOCASE", "t.progress"};

    /**
     * Unfinished tasks of the projects in the overdue list (manual = 1) and of the started schedules
     * shown in the dashboard (manual = 0), by end time.
     */
    public Cursor queryOverdueTasks(boolean withLimit, boolean withGroups, boolean withUnstarted) {
        // Task times are seconds, so the current time is turned from milliseconds into seconds
        // before comparing.
        final long now = System.currentTimeMillis() / 1000;
        // Formatted once per table. When the bound withGroups is true, the condition lets group
        // tasks through; otherwise it keeps only tasks without subtasks.
        final String groups = "(? OR NOT EXISTS (SELECT 1 FROM %s c WHERE c.parent_id=t._id)) ";
        // The arguments follow the placeholders: withUnstarted, now and withGroups for the project
        // part, then the same three for the started part. Started tasks store no progress time, so
        // it is derived: start 1000, duration 200 and progress 50 give 1000 + 200 * 50 / 100 =
        // 1100. ORDER BY and LIMIT apply to the whole union.
        return q("SELECT t._id, t.scheduleid, t.name, s.name AS project, 1 AS manual, t.duration, t.starttime, "
                        + "t.endtime, t.progress_time, t.progress, NULL AS manual_starttime FROM tasks t "
                        + "JOIN schedules s ON s._id=t.scheduleid WHERE s.manual=1 AND s.in_overdue_list=1 "
                        + "AND t.progress<100 AND (? OR t.starttime<=?) AND " + String.format(groups, "tasks")
                        + "UNION ALL SELECT t._id, t.scheduleid, t.name, st.name, 0, t.duration, t.starttime, t.endtime, "
                        + "t.starttime + t.duration * t.progress / 100, t.progress, m.starttime FROM tasks_st t "
                        + "JOIN started st ON st._id=t.scheduleid LEFT JOIN manual_start_st m "
                        + "ON m.scheduleid=t.scheduleid AND m.taskid=t.taskid WHERE st.in_dashboard=1 "
                        + "AND t.progress<100 AND (? OR t.starttime<=?) AND "
                        + String.format(groups, "tasks_st")
                        + "ORDER BY endtime" + (withLimit ? " LIMIT " + WIDGET_LIMIT : ""),
                withUnstarted, now, withGroups, withUnstarted, now, withGroups);
    }

    /** _id, name of the projects with current tasks. */
    public Cursor queryProjectsWithRunningUnfinishedTasks(int now, boolean showPrio) {
        // Lists each project that has at least one current task, in name order ignoring case.
        return q("SELECT _id, name FROM schedules WHERE _id IN (SELECT t.scheduleid " + PROJECT_TASKS + CURRENT
                + ") ORDER BY name COLLATE NOCASE", now, showPrio);
    }

    /** _id, name, priority, starttime, endtime, progress of the project's current tasks. */
    public Cursor queryUnfinishedTasks(long scheduleId, int now, int sortType, boolean ascending, boolean showPrio) {
        // The schedule id comes before CURRENT in the SQL, so it is bound before now and showPrio.
        return q("SELECT t._id, t.name, t.priority, t.starttime, t.endtime, t.progress " + PROJECT_TASKS
                + "AND t.scheduleid=? " + CURRENT + "ORDER BY " + SORT_CURRENT[sortType]
                + (ascending ? " ASC" : " DESC"), scheduleId, now, showPrio);
    }

    /** The current tasks of all projects, with scheduleid and project (name). */
    public Cursor queryUnfinishedTasks(int now, int sortType, boolean ascending, boolean showPrio, boolean groupByProject) {
        // With groupByProject, rows are sorted by project name first and then by the chosen key.
        return q("SELECT t._id, t.scheduleid, s.name AS project, t.name, t.priority, t.starttime, t.endtime, "
                + "t.progress " + PROJECT_TASKS + CURRENT + "ORDER BY " + (groupByProject ? "s.name, " : "")
                + SORT_CURRENT[sortType] + (ascending ? " ASC" : " DESC"), now, showPrio);
    }

    // ---------------------------------------------------------------- device calendar

    /**
     * Adds an event (with the reminders given per task id, in minutes) to the device calendar for
     * every task of the started schedule, or of the project when !started (completed tasks only with
     * eventsForCompletedTasks), and remembers them. The default reminder is already in those lists, which
     * DeviceCalendarActivity starts from it.
     */
    public void addToCalendar(ContentResolver cr, long startedId, boolean started, boolean eventsForCompletedTasks,
                              boolean keepSynchronized, long calendarId, HashMap<Long, ArrayList<Integer>> reminders,
                              int nameDetailsIdx, Object colors, int availability, int defaultReminderMin) {
        // started chooses between the started copy and the project; for a project, startedId is
        // its manual started row and is used to find the project.
        Schedule s = scheduleForCalendar(startedId, started);
        if (s == null) return;
        // Counts top-level tasks in position order, starting from -1, so the first top-level task
        // gives 0. Subtasks keep the index of the last top-level task, which is the palette index
        // for their colour.
        int root = -1;
        for (int i = 0; i < s.size(); ++i) {
            Task t = s.getByPosition(i);
            if (t.getParentTaskId() == -1) ++root;
            // Completed tasks are skipped only after root is counted, so the other tasks keep the
            // same colour index either way.
            if (!eventsForCompletedTasks && t.getProgress() >= 100) continue;
            ContentValues v = eventValues(t, root, colors);
            v.put(Events.CALENDAR_ID, calendarId);
            // nameDetailsIdx 0 gives the task name alone; any other value puts the schedule name
            // in front.
            v.put(Events.TITLE, nameDetailsIdx == 0 ? t.getName() : s.getName() + ": " + t.getName());
            v.put(Events.DESCRIPTION, t.getDescription());
            v.put(Events.AVAILABILITY, availability);
            Uri uri = cr.insert(Events.CONTENT_URI, v);
            // A rejected insert gives no event, so the task gets neither reminders nor a
            // remembered entry.
            if (uri == null) continue;
            long eventId = ContentUris.parseId(uri);
            // Reminders are looked up by task id; a task without an entry gets no reminder rows.
            ArrayList<Integer> minutes = reminders != null ? reminders.get(t.id) : null;
            if (minutes != null) {
                for (int m : minutes) {
                    cr.insert(Reminders.CONTENT_URI, cv(Reminders.EVENT_ID, eventId, Reminders.MINUTES, m,
                            Reminders.METHOD, Reminders.METHOD_ALERT));
                }
            }
            // The event is remembered under the started id and the task id, which syncWithCalendar
            // and removeCalendarEntry read back.
            insert("calendar_entries", "scheduleid", startedId, "taskid", t.id, "event_id", eventId);
        }
        // Status 2 marks events to be kept in sync, 1 events added once; removeCalendarEntry sets
        // it back to 0.
        update("started", startedId, "gcalendar_status", keepSynchronized ? 2 : 1);
    }

    public void removeCalendarEntry(ContentResolver cr, long startedId) {
        // Deletes each remembered event from the device calendar, then forgets them all and resets
        // the status.
        try (Cursor c = q("SELECT event_id FROM calendar_entries WHERE scheduleid=?", startedId)) {
            while (c.moveToNext()) cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, c.getLong(0)), null, null);
        }
        exec("DELETE FROM calendar_entries WHERE scheduleid=?", startedId);
        update("started", startedId, "gcalendar_status", 0);
    }

    /** Moves the remembered events to the tasks' current times; new tasks get an event, removed ones lose theirs. */
    public void syncWithCalendar(ContentResolver cr, long startedId, boolean manual, long calendarId, Object colors) {
        // manual chooses the project rather than the started copy, the opposite of addToCalendar's
        // started flag.
        Schedule s = scheduleForCalendar(startedId, !manual);
        if (s == null) return;
        // Maps task id to the remembered event id.
        HashMap<Long, Long> events = new HashMap<>();
        try (Cursor c = q("SELECT taskid, event_id FROM calendar_entries WHERE scheduleid=?", startedId)) {
            while (c.moveToNext()) events.put(c.getLong(0), c.getLong(1));
        }
        // Uses the same top-level counter as addToCalendar, so colours match the ones set when the
        // events were added.
        int root = -1;
        for (int i = 0; i < s.size(); ++i) {
            Task t = s.getByPosition(i);
            if (t.getParentTaskId() == -1) ++root;
            ContentValues v = eventValues(t, root, colors);
            // Taking the entry out of the map leaves only events whose task no longer exists,
            // which the loop below deletes.
            Long eventId = events.remove(t.id);
            if (eventId != null) {
                // Existing events get only new times and colour; their title, description and
                // reminders stay.
                cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), v, null, null);
            } else {
                // Tasks without an event get one with the bare task name. Unlike addToCalendar,
                // this does not skip completed tasks.
                v.put(Events.CALENDAR_ID, calendarId);
                v.put(Events.TITLE, t.getName());
                Uri uri = cr.insert(Events.CONTENT_URI, v);
                if (uri != null) {
                    insert("calendar_entries", "scheduleid", startedId, "taskid", t.id, "event_id", ContentUris.parseId(uri));
                }
            }
        }
        // Events left in the map belong to tasks that are gone, so they are removed from both the
        // device calendar and calendar_entries.
        for (Map.Entry<Long, Long> gone : events.entrySet()) {
            cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, gone.getValue()), null, null);
            exec("DELETE FROM calendar_entries WHERE scheduleid=? AND taskid=?", startedId, gone.getKey());
        }
    }

    public boolean hasCalendarEntries(long startedId) {
        return queryLong(0, "SELECT COUNT(*) FROM calendar_entries WHERE scheduleid=?", startedId) > 0;
    }

    private Schedule scheduleForCalendar(long startedId, boolean started) {
        // calc runs before returning, because the event times come from the calculated start and
        // end.
        Schedule s = started ? getStartedSchedule(startedId) : getSchedule(scheduleIdFromStartedId(startedId));
        if (s != null) s.calc();
        return s;
    }

    /** Times and colour: colors is {group colour, task colour}, a Palette (by root group) or null. */
    private static ContentValues eventValues(Task t, int rootGroup, Object colors) {
        // Times go from seconds to milliseconds. The end is at least the start, so a task whose
        // calculated end comes before its start, or equals it, gets a zero-length event.
        ContentValues v = cv(Events.DTSTART, t.getCalculatedStartTime() * 1000L,
                Events.DTEND, Math.max(t.getCalculatedStartTime(), t.getCalculatedEndTime()) * 1000L,
                Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // With two colours, index 0 is used for group tasks and 1 for other tasks.
        if (colors instanceof int[]) v.put(Events.EVENT_COLOR, ((int[]) colors)[t.isParentTask() ? 0 : 1]);
        else if (colors instanceof Palette) v.put(Events.EVENT_COLOR, ((Palette) colors).getColor(Math.max(0, rootGroup), 0));
        return v;
    }

    // ---------------------------------------------------------------- the app's own XML

    /** Writes every schedule, started schedule and palette as the XML that importXml reads back. */
    public void exportAllTables(File file) throws IOException {
        // Writes UTF-8 to match the encoding in the XML header, and closing the writer closes the
        // file.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writeXml(w, -1);
        }
    }

    /**
     * The same full export, collected in memory as a String.
     */
    public String exportAllTables() throws IOException {
        StringWriter w = new StringWriter();
        writeXml(w, -1);
        return w.toString();
    }

    /** The started schedule in the same format, for the cloud sync. */
    public void exportStartedSchedule(long startedId, OutputStream out) throws IOException {
        // The caller owns the stream, so it is only flushed, not closed. Without the flush, text
        // buffered in the writer would never reach out.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writeXml(w, startedId);
        w.flush();
    }

    /**
     * Imports a file written by exportAllTables through NativeXmlImportHandler and returns whether it
     * held started schedules. The caller holds the transaction.
     */
    public boolean importXml(InputStream in) throws IOException, SAXException {
        // The handler sets this flag when it meets started schedules; it starts out false.
        Ref.BooleanRef hasStartedSchedules = new Ref.BooleanRef();
        // Xml.parse decodes the input as UTF-8 and feeds it to the handler, which writes through
        // this DB.
        Xml.parse(in, Xml.Encoding.UTF_8, new NativeXmlImportHandler(EmptyCoroutineContext.INSTANCE, this,
                hasStartedSchedules));
        return hasStartedSchedules.element;
    }

    /**
     * One element per row and one attribute per column, in the order the import needs: palettes
     * before schedules, calendars before tasks, tasks before what refers to them. Started ids are
     * written above every schedule id, because the import keys started schedules and projects'
     * notification holders in one map. startedId -1 writes everything, another id only that
     * started schedule.
     */
    private void writeXml(Writer w, long startedId) throws IOException {
        // The root element carries the schema version, which lets the import tell which format it
        // reads.
        w.write("<?xml version='1.0' encoding='UTF-8'?>\n<root v=\"" + VERSION + "\">\n");
        final boolean all = startedId == -1;
        // Adding the highest schedule id to every started id keeps started ids and schedule ids
        // apart in the import's shared map: with schedules up to 40, started schedule 3 is written
        // as 43.
        final long offset = all ? queryLong(0, "SELECT MAX(_id) FROM schedules") : 0;
        // A full export writes every non-manual started schedule; otherwise only the one
        // requested.
        final String which = all ? "st.manual=0" : "st._id=?";
        final Object[] arg = all ? new Object[0] : new Object[]{startedId};
        if (all) {
            // Only user palettes (default_id -1) are written; the built-in ones already exist in
            // every database.
            writeRows(w, "color_palette", "SELECT _id, name, color FROM color_palette WHERE default_id=-1");
            writeRows(w, "schedules", "SELECT * FROM schedules ORDER BY _id");
            // A NULL calendar name becomes '', so the name attribute is still written, since
            // writeRows leaves out NULL values.
            writeRows(w, "work_hours", "SELECT _id, scheduleid, external_uid, parent_id, meta_id, "
                    + "IFNULL(name, '') AS name FROM work_hours ORDER BY _id");
            writeRows(w, "work_hours_entries", "SELECT * FROM work_hours_entries ORDER BY _id");
            writeRows(w, "work_week_parents", "SELECT * FROM work_week_parents ORDER BY _id");
            writeRows(w, "work_week_entries", "SELECT * FROM work_week_entries ORDER BY _id");
            // Tasks are written per schedule in position order, so each group comes before its
            // subtasks.
            writeRows(w, "tasks", "SELECT * FROM tasks ORDER BY scheduleid, pos, _id");
            for (String table : new String[]{"conns", "manual_start", "compiled", "task_colors", "resources",
                    "res_cost", "res_avail"}) {
                writeRows(w, table, "SELECT * FROM " + table + " ORDER BY _id");
            }
            // The milestone flag is written as the words true or false rather than 1 or 0.
            writeRows(w, "res_assign", "SELECT external_uid, res_id, taskid, "
                    + "CASE milestone WHEN 1 THEN 'true' ELSE 'false' END AS milestone FROM res_assign");
        }
        // join puts the offset first because the offset placeholder comes before any in "which";
        // in a single export the offset is 0 and the started id fills the second placeholder.
        writeRows(w, "started", "SELECT _id + ? AS _id, scheduleid, name, description, starttime, endtime, "
                + "last_changed FROM started st WHERE " + which, join(offset, arg));
        // The self-join turns the parent's row id into its taskid, so parent links survive the
        // import's new row ids.
        writeRows(w, "tasks_st", "SELECT t.scheduleid + ? AS scheduleid, t.taskid, t.pos, t.name, t.description, "
                + "t.duration, t.notify, t.uri, t.milestone, t.starttime, t.endtime, t.progress, p.taskid AS parent_id "
                + "FROM tasks_st t JOIN started st ON st._id=t.scheduleid LEFT JOIN tasks_st p ON p._id=t.parent_id "
                + "WHERE " + which + " ORDER BY t.scheduleid, t.pos", join(offset, arg));
        for (String[] table : new String[][]{{"conns_st", "x.source, x.dest, x.type, x.delay"},
                {"manual_start_st", "x.taskid, x.starttime"}, {"pause", "x.taskid, x.starttime, x.endtime"}}) {
            // These three tables share the same shape: their own id, the offset started id, then
            // the listed columns.
            writeRows(w, table[0], "SELECT x._id, x.scheduleid + ? AS scheduleid, " + table[1] + " FROM " + table[0]
                    + " x JOIN started st ON st._id=x.scheduleid WHERE " + which, join(offset, arg));
        }
        // Notifications of a project's manual started row are written under the project's schedule
        // id; all others under the offset started id. A full export takes every notification, so
        // the extra WHERE is added only for a single started schedule.
        writeRows(w, "notifications", "SELECT CASE WHEN st.manual=1 THEN st.scheduleid ELSE n.scheduleid + ? END "
                + "AS scheduleid, n.time, n.text, n.notify, n.uri FROM notifications n "
                + "JOIN started st ON st._id=n.scheduleid" + (all ? "" : " WHERE st._id=?"), join(offset, arg));
        w.write("</root>\n");
    }

    private static Object[] join(long first, Object[] rest) {
        // Builds the argument array with first in front of the remaining values.
        Object[] a = new Object[rest.length + 1];
        a[0] = first;
        System.arraycopy(rest, 0, a, 1, rest.length);
        return a;
    }

    /** Null values are left out. */
    private void writeRows(Writer w, String element, String sql, Object... values) throws IOException {
        // Column names become attribute names, so the aliases in writeXml's queries decide the
        // names the import sees.
        try (Cursor c = q(sql, values)) {
            final String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                w.write('<');
                w.write(element);
                for (int i = 0; i < names.length; ++i) {
                    String value = c.getString(i);
                    // A NULL value writes no attribute, so the import sees it as absent.
                    if (value == null) continue;
                    w.write(' ');
                    w.write(names[i]);
                    w.write("=\"");
                    w.write(escape(value));
                    w.write('"');
                }
                w.write("/>\n");
            }
        }
    }

    /** Attribute text: markup characters and control characters (tabs, line ends) as references. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    // Characters below 0x20 become numeric references: a tab becomes "&#9;". XML
                    // parsers turn literal tabs and line ends in attribute values into spaces, so
                    // this keeps them intact on import.
                    if (ch < 0x20) sb.append("&#").append((int) ch).append(';');
                    else sb.append(ch);
            }
        }
        return sb.toString();
    }
}
