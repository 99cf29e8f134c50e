/*
 * Exchanges schedules and started schedules with a sync provider through content URIs, acting both
 * as the provider that receives requests and as a client of the provider at getSyncUri. insert,
 * and update with the download authority, pull a document from that provider. Started schedules
 * (type r) are parsed by StartedHandler inside one DB transaction, and other schedules go through
 * performDbSync, which loads or merges them with MSPDISupport and then applies task colours and
 * reminder notifications. update with the upload authority goes the other way: it registers a file
 * with the sync provider and writes the exported data into it. MSPDISupport keeps static colour,
 * reminder and collapsed-summary state that each path fills or reads and then resets in a finally
 * block.
 */
package de.ixsatro.ttf.sync;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.TaskNotificationService;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.formats.MSPDISupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class SyncReceiverProvider extends ContentProvider {

    public SyncReceiverProvider() { }

    /**
     * No setup happens here; the DB and app singletons are fetched on each call.
     */
    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    /**
     * Version probe: a query whose authority equals QUERY_VERSION is answered with this single
     * is_tt column.
     */
    private static final String[] COLUMNS_VERSION = { "is_tt" };
    private static final String QUERY_VERSION = "de.ixsatro.tt.provider.simplesync" + ".VERSION";
    /**
     * Only the version authority is answered; its row holds "true" or "false" as a string taken
     * from isPaid. Any other authority gets a null cursor rather than an empty one.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor matrixCursor = null;
        if (QUERY_VERSION.equals(uri.getAuthority())) {
            matrixCursor = new MatrixCursor(COLUMNS_VERSION, 1);

            matrixCursor.addRow(new Object[]{Boolean.toString(MyApp.getInstance().isPaid())});
        }
        return matrixCursor;
    }

    /**
     * Authority of the sync provider. Reads append type, app id and "d"; upload registration
     * appends only type and app id.
     */
    private Uri getSyncUri() {
        return Uri.parse("content://" + MyApp.getInstance().makeAuthority(".plugin.simplesync.SimpleSyncProvider"));
    }

    /**
     * insert returns URIs under this authority, and update treats it as a request to read data
     * again.
     */
    private Uri getDownloadUri() {
        return Uri.parse("content://" + MyApp.getInstance().makeAuthority(".provider.simplesync.DOWN"));
    }

    /**
     * update treats this authority as a request to export local data to the sync provider.
     */
    private Uri getUploadUri() {
        return Uri.parse("content://" + MyApp.getInstance().makeAuthority(".provider.simplesync.UP"));
    }

    /**
     * Path segments are t, app id, name, m and a new-item flag. Fewer than five segments or a
     * non-numeric app id throw outside any try, so they reach the caller instead of an ex URI.
     * Example: p/42/Plan/u/0 is a new uncompressed project, so realName becomes a free project
     * name derived from Plan, the data is read from p/42/d, and the reply is
     * DOWN/<id>/<realName>/<lastModified>.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d("SRP.i", "S " + uri.toString());
        final DB db = DB.get();
        List<String> pathSegments = uri.getPathSegments();
        String t = pathSegments.get(0);
        long appId = Long.parseLong(pathSegments.get(1));
        String name = pathSegments.get(2);
        String m = pathSegments.get(3);
        String newItem = pathSegments.get(4);
        Log.d("SRP.i", "P " + name + "  T "  + t);
        // Type r is a started schedule, which is stored through the XML handler instead of
        // MSPDISupport.
        if (t.equals("r")) {
            try {
                // replace is false here, so an existing started schedule with this name is
                // replaced only when the item is not flagged new.
                final StartedHandler startedHandler = insertStarted(t, appId, name, m, newItem, false);
                return getDownloadUri().buildUpon()
                        .appendPath(Long.toString(startedHandler.getStartedId()))
                        .appendPath(startedHandler.getRealName())
                        .appendPath(Long.toString(startedHandler.getLastModified()))
                        .build();
            } catch (Exception ex) {
                // The stack trace becomes a single path segment, which Uri.Builder encodes.
                String err = writeException(ex);
                return getDownloadUri().buildUpon().appendPath("ex").appendPath(err).build();
            }
        }
        else {
            Schedule schedule= null;
            long scheduleId = -1;
            long lastModified = 0;
            String realName = name;
            String err = null;
            try {
                // Only the exact string "0" marks a new item; any other value means an existing
                // item is looked up by name.
                boolean isNew = "0".equals(newItem);
                boolean isProject = t.equals("p");
                if (isNew) {
                    realName = isProject ? db.getUniqueProjectName(name) : db.getUniqueScheduleName(name);
                }
                else {
                    // When no item has this name, schedule stays null, and performDbSync loads a
                    // fresh schedule instead of merging.
                    long id = db.idForName(name, isProject);
                    if (id != -1)
                        schedule = db.getSchedule(id);
                }
                // Any m other than u means the stream is deflate-compressed. A null result from
                // performDbSync makes the next line throw, and that failure is reported through
                // the ex URI.
                schedule = performDbSync(schedule, t, appId, 0, !"u".equals(m));
                scheduleId = schedule.getId();
                lastModified = schedule.getLastModified();
                // a new item is stored under a name that is not yet taken
                if (!realName.equals(name)) {
                    // The rename writes realName back, together with the current description and
                    // the absolute time multiplied by 1000.
                    db.changeSchedule(schedule.getId(), realName, schedule.getDescription(), schedule.getAbsoluteTime() * 1000L);
                }
            } catch (Exception ex) {
                err = writeException(ex);
            }
            Log.d("SRP.i", "E");
            // Callers tell errors apart by the first path segment being ex.
            if (err != null) {
                return getDownloadUri().buildUpon().appendPath("ex").appendPath(err).build();
            }
            return getDownloadUri().buildUpon()
                    .appendPath(Long.toString(scheduleId))
                    .appendPath(realName)
                    .appendPath(Long.toString(lastModified))
                    .build();
        }
    }

    /**
     * Captures the full stack trace as text. StringWriter.close has no effect, so the ignored
     * IOException does not arise.
     */
    private String writeException(Exception ex) {
        final StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        try {
            writer.close();
        } catch (IOException ignore) { }
        String str = writer.toString();
        return str;
    }

    /**
     * Deletion is not supported; every call reports zero rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    /**
     * Reads a started schedule from t/appId/d on the sync provider and stores it through
     * StartedHandler. replaceOriginal is true when update asks to replace and for any item not
     * flagged new. Otherwise a unique name is chosen first, so no existing started schedule is
     * overwritten.
     */
    private StartedHandler insertStarted(String t, long appId, String name, String m, String newItem, boolean replace) throws IOException, SAXException {
        boolean isNew = "0".equals(newItem);
        DB db = DB.get();
        String realName = isNew ? db.getUniqueStartedName(name) : name;
        Uri transmitUri = getSyncUri().buildUpon()
                .appendPath(t)
                .appendPath(Long.toString(appId))
                .appendPath("d")
                .build();
        boolean replaceOriginal = replace || !isNew;
        final StartedHandler startedHandler = new StartedHandler(realName, replaceOriginal);
        InputStream istream = null;
        try {
            InputStream rawStream = getContext().getContentResolver().openInputStream(transmitUri);
            // Only m equal to u means raw data; every other value is inflated, matching the
            // compressed flag given to performDbSync.
            if ("u".equals(m)) {
                istream = rawStream;
            } else {
                istream = new InflaterInputStream(rawStream);
            }
            // All inserts made by the handler share one transaction. An exception from the parse
            // skips setTransactionSuccessful, so endTransaction in the finally block rolls back
            // every row written.
            db.beginTransaction();
            Xml.parse(istream, Xml.Encoding.UTF_8, startedHandler);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException ignore) {}
            }
            // The notification service is started whether or not the parse succeeded. It gets the
            // id the handler holds, which is -1 if no started element was handled.
            Context context = getContext();
            context.startService(new Intent(context, TaskNotificationService.class)
                    .putExtra("_id", startedHandler.getStartedId()));
        }
        return startedHandler;
    }

    /**
     * SAX handler that writes one started schedule and its child rows as elements arrive. The
     * started element must come first, since every later element is stored under startedId.
     * stTaskIdMap maps task ids from the document to the ids the DB returns, so parents and
     * connections can be linked to rows created earlier in the same parse.
     */
    private static final class StartedHandler extends DefaultHandler {
        private final DB db;
        private final String realName;
        private final HashMap<Long, Long> stTaskIdMap = new HashMap<>();
        /**
         * Stays -1 until a started element is stored.
         */
        private long startedId = -1;
        private final boolean replaceOriginal;
        /**
         * last_changed of the started element, or 0 when it is absent; insert returns it in its
         * reply URI.
         */
        private long lastModified;

        public StartedHandler(String realName, boolean replaceOriginal) {
            this.db = DB.get();
            this.realName = realName;
            this.replaceOriginal = replaceOriginal;
        }

        long getStartedId() {
            return startedId;
        }

        String getRealName() {
            return realName;
        }

        long getLastModified() {
            return lastModified;
        }

        /**
         * Dispatch is on localName, and elements with other names are ignored. parseLong and
         * parseInt also throw NumberFormatException on a missing attribute, so an absent required
         * attribute counts as malformed.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            switch (localName) {
                case "started" :
                    try {
                        String description = attributes.getValue("description");
                        long starttime = Long.parseLong(attributes.getValue("starttime"));
                        long endtime = Long.parseLong(attributes.getValue("endtime"));
                        String lastChangedStr = attributes.getValue("last_changed");
                        lastModified = lastChangedStr != null ? Long.parseLong(lastChangedStr) : 0;

                        // An existing started schedule with this name is replaced only when
                        // replacing is allowed; otherwise a new row is imported under realName.
                        if (replaceOriginal && db.idForStarted(realName) != -1) {
                            startedId = db.replaceStarted(realName, description, starttime, endtime, lastModified);
                        }
                        else {
                            startedId = db.importStarted(-1, realName, description, starttime, endtime, lastModified);
                        }
                    } catch (NumberFormatException ex) {
                        // Unlike the child elements, a bad started element is rethrown out of the
                        // handler, which ends the parse and leaves the transaction unmarked.
                        throw new IllegalArgumentException("invalid started element", ex);
                    }
                    break;

                case "tasks_st" :
                    try {
                        long taskid = Long.parseLong(attributes.getValue("taskid"));
                        int pos = Integer.parseInt(attributes.getValue("pos"));
                        String name = attributes.getValue("name");
                        String notes = attributes.getValue("description");
                        int duration = Integer.parseInt(attributes.getValue("duration"));
                        int notify = Integer.parseInt(attributes.getValue("notify"));
                        String uri2 = attributes.getValue("uri");
                        String milestoneStr = attributes.getValue("milestone");
                        // Only the value 1 sets milestone; a missing attribute means false.
                        boolean milestone = milestoneStr != null && Integer.parseInt(milestoneStr) == 1;
                        int manualStartTime = Integer.parseInt(attributes.getValue("starttime"));
                        int manualEndTime = Integer.parseInt(attributes.getValue("endtime"));
                        int percentComplete = Integer.parseInt(attributes.getValue("progress"));
                        String parentIdStr = attributes.getValue("parent_id");
                        long parentId = parentIdStr != null ? Long.parseLong(parentIdStr) : -1;
                        // Parents must appear before their children. An unseen parent, or a
                        // missing parent_id, maps to -1, and the task is stored without a parent.
                        // Example: a task with parent_id 7, read after task 7 was stored as row
                        // 130, gets parent 130.
                        Long newParentId = stTaskIdMap.get(parentId);

                        Long id = db.importStartedTask(startedId, taskid, newParentId != null ? newParentId : -1,
                                name, notes, pos, duration, notify, uri2, milestone, manualStartTime, manualEndTime, percentComplete);
                        // A task skipped because of bad numbers is never mapped, so its children
                        // lose their parent and its connections are dropped.
                        stTaskIdMap.put(taskid, id);
                    } catch (NumberFormatException ignore) { }
                    break;

                case "conns_st" :
                    try {
                        long source = Long.parseLong(attributes.getValue("source"));
                        long dest = Long.parseLong(attributes.getValue("dest"));
                        int type = Integer.parseInt(attributes.getValue("type"));
                        String delayStr = attributes.getValue("delay");
                        // delay defaults to 0 when the attribute is absent.
                        int delay = delayStr != null ? Integer.parseInt(delayStr) : 0;

                        Long newSource = stTaskIdMap.get(source);
                        Long newDest = stTaskIdMap.get(dest);

                        // A connection is stored only when both endpoint tasks were stored earlier
                        // in this parse.
                        if (newSource != null && newDest != null) {
                            db.importStartedConnection(startedId, source, dest, type, delay);
                        }
                    } catch (NumberFormatException ignore) { }
                    break;

                case "notifications" :
                    // Notifications, manual starts and pauses are stored under the current
                    // startedId; a malformed one is skipped without affecting the others.
                    try {
                        long time = Long.parseLong(attributes.getValue("time"));
                        String text = attributes.getValue("text");
                        int notify = Integer.parseInt(attributes.getValue("notify"));
                        String uri1 = attributes.getValue("uri");
                        db.importNotifications(startedId, time, text, notify, uri1);
                    } catch (NumberFormatException ignore) { }
                    break;

                case "manual_start_st" :
                    try {
                        long taskid = Long.parseLong(attributes.getValue("taskid"));
                        long starttime = Long.parseLong(attributes.getValue("starttime"));
                        db.importManualStartStarted(startedId, taskid, starttime);
                    } catch (NumberFormatException ignore) { }
                    break;

                case "pause" :
                    try {
                        long taskid = Long.parseLong(attributes.getValue("taskid"));
                        long start = Long.parseLong(attributes.getValue("starttime"));
                        long end = Long.parseLong(attributes.getValue("endtime"));
                        db.importPause(startedId, taskid, start, end);
                    } catch (NumberFormatException ignore) { }
                    break;
            }
        }
    }

    /**
     * Reads schedule data from t/appId/d and either loads a new Schedule, when schedule is null,
     * or merges the stream into the given one. lastModified overrides the modification time unless
     * it is 0; insert passes 0, and update passes the value from its URI. When MSPDISupport
     * returns null, no colours or reminders are applied and null is returned.
     */
    private Schedule performDbSync(Schedule schedule, String t, long appId, long lastModified, boolean compressed) throws IOException, SAXException {
        final DB db = DB.get();
        Uri transmitUri = getSyncUri().buildUpon()
                .appendPath(t)
                .appendPath(Long.toString(appId))
                .appendPath("d")
                .build();
        Log.d("SRP.pds", "S " + transmitUri.toString());
        InputStream stream = null;
        try {
            // Computed values of the existing schedule are refreshed before the merge.
            if (schedule != null) {
                schedule.calc();
                schedule.calcWBS();
            }
            stream = getContext().getContentResolver().openInputStream(transmitUri);
            if (compressed) {
                stream = new InflaterInputStream(stream);
            }
            boolean isProject = t.equals("p");
            if (schedule == null) {
                Log.d("SRP.pds", "l");
                schedule = MSPDISupport.load(stream, null, isProject, Xml.Encoding.UTF_8);
            } else {
                Log.d("SRP.pds", "u");
                schedule = MSPDISupport.synchronizeFile(stream, null, null, schedule);
            }
            Log.d("SRP.pds", "p " + (schedule != null));
            if (schedule != null) {
                if (lastModified != 0) {
                    schedule.setModified(lastModified);
                }
                boolean updateRequired = false;
                // Colours and reminders are read from static maps on MSPDISupport after the load
                // or merge; the outer finally block resets them.
                final HashMap<Long, Integer> taskColors = MSPDISupport.getTaskColorData();
                final HashMap<Long, Integer> reminders = MSPDISupport.getReminderMap();
                final Schedule read = schedule;
                try {
                    db.beginTransaction();
                    if (taskColors != null) {
                        for (Map.Entry<Long, Integer> entry : taskColors.entrySet()) {
                            long taskId = entry.getKey();
                            int color = entry.getValue();
                            db.changeTaskColor(schedule.getId(), taskId, color);
                        }
                    }
                    // Notifications are reconciled only when at least one reminder exists; with
                    // none, existing notifications are left untouched.
                    if (reminders != null && !reminders.isEmpty()) {
                        long sId = read.getId();
                        long stId = db.startedIdForManualSchedule(sId);
                        // Column 0 of each existing notification is collected, then removed by
                        // reminder task id and deleted by task id, so ids left over after the loop
                        // are those that no longer have a reminder.
                        Cursor notifCursor = db.queryNotificationsForManualSchedule(sId);
                        HashSet<Long> setToDel = new HashSet<>();
                        while (notifCursor.moveToNext()) {
                            long id = notifCursor.getLong(0);
                            setToDel.add(id);
                        }
                        notifCursor.close();
                        for (Map.Entry<Long, Integer> entry : reminders.entrySet()) {
                            long taskId = entry.getKey();
                            setToDel.remove(taskId);
                            Task task = read.get(taskId);
                            String name = task.getName();
                            // The reminder map is non-empty here, so updateRequired always ends up
                            // true and the service is restarted after each reconciliation.
                            updateRequired |= true;
                            int alarmTime = entry.getValue();
                            int relationType = task.getNotificationTime();
                            db.addOrUpdateNotificationForManualSchedule(sId, taskId, stId, name, alarmTime, "", relationType);
                        }
                        if (!setToDel.isEmpty()) {
                            for (Long taskId : setToDel) {
                                db.deleteNotificationForManualSchedule(sId, taskId);
                                updateRequired |= true;
                            }
                        }
                        if (updateRequired) {
                            getContext().startService(new Intent(getContext(), TaskNotificationService.class)
                                    .putExtra("_id", stId)
                                    .putExtra("ignore", true));
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } finally {
            Log.d("SRP.pds", "E");
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) { }
            }
            // Static MSPDISupport state is reset on every exit, failures included, so later loads
            // or exports do not see this schedule's colours, reminders or collapsed summaries.
            MSPDISupport.setTaskColorData(null);
            MSPDISupport.clearReminderMap();
            MSPDISupport.clearCollapsedSummaries();
        }
        return schedule;
    }

    /**
     * Returns 0 on success or when nothing was done, and -1 if any step throws, malformed path
     * segments included. Download URIs carry t, app id, name, m, schedule id and last-modified
     * time; upload URIs carry t, app id and a compression flag.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d("SRP.u", "S " + uri.toString());
        List<String> pathSegments = uri.getPathSegments();
        String authority = uri.getAuthority();
        int result = 0;
        try {
            if (getDownloadUri().getAuthority().equals(authority)) {
                final String t = pathSegments.get(0);
                long appId = Long.parseLong(pathSegments.get(1));
                String name = pathSegments.get(2);
                String m = pathSegments.get(3);
                long scheduleId = Long.parseLong(pathSegments.get(4));
                long lastModified = Long.parseLong(pathSegments.get(5));
                // For type r, the name and m segments are used and an existing started schedule
                // with that name is replaced. For other types, the schedule id selects the local
                // schedule to merge into.
                if ("r".equals(t)) {
                    insertStarted(t, appId, name, m, null, true);
                } else {
                    final DB db = DB.get();
                    final Schedule schedule = db.getSchedule(scheduleId);
                    performDbSync(schedule, t, appId, lastModified, !"u".equals(m));
                }
            } else if (getUploadUri().getAuthority().equals(authority)) {
                final String t = pathSegments.get(0);
                long appId = Long.parseLong(pathSegments.get(1));
                final boolean uncompressed = "u".equals(pathSegments.get(2));

                // Started schedules are written by exportStartedSchedule without compression,
                // whatever the flag says.
                boolean isExact = "r".equals(t);
                Context context = getContext();
                ContentResolver resolver = context.getContentResolver();
                // The upload is registered by inserting app_id, name and app_time at t/appId; the
                // returned URI with a w segment added is where the data is written.
                Uri targetUri = getSyncUri().buildUpon()
                        .appendPath(t)
                        .appendPath(Long.toString(appId))
                        .build();
                ContentValues initialValues = new ContentValues();
                initialValues.put("app_id", appId);
                OutputStream outStream = null;

                if (isExact) {
                    // strip characters that are not allowed in file names
                    String name = DB.get().queryStartedScheduleName(appId).trim().replaceAll("[|?*<\":>+\\[\\]/']", "");
                    // Example: " Plan: A/B " trims to "Plan: A/B" and loses the colon and the
                    // slash, giving "Plan AB".
                    initialValues.put("name", name);
                    // Started schedules send app_time 0, while other schedules send their
                    // last-modified time.
                    initialValues.put("app_time", 0);
                    Log.d("SRP.u", "ITA " + targetUri);
                    Uri insertUri = resolver.insert(targetUri, initialValues);
                    Log.d("SRP.u", "IU " + insertUri);
                    Uri writeUri = insertUri.buildUpon().appendPath("w").build();
                    Log.d("SRP.u", "WU " + writeUri);
                    outStream = resolver.openOutputStream(writeUri);
                    try {
                        DB.get().exportStartedSchedule(appId, outStream);
                    } finally {
                        outStream.close();
                    }
                } else {
                    Schedule schedule = DB.get().getSchedule(appId);
                    // An unknown app id exports nothing, and update still returns 0.
                    if (schedule != null) {
                        schedule.calc();
                        schedule.calcWBS();
                        String name = schedule.getName().trim().replaceAll("[|?*<\":>+\\[\\]/']", "");
                        initialValues.put("name", name);
                        initialValues.put("app_time", schedule.getLastModified());
                        Log.d("SRP.u", "ITA " + targetUri);
                        Uri insertUri = resolver.insert(targetUri, initialValues);
                        Log.d("SRP.u", "IU " + insertUri);
                        Uri writeUri = insertUri.buildUpon().appendPath("w").build();
                        Log.d("SRP.u", "WU " + writeUri);
                        outStream = resolver.openOutputStream(writeUri);
                        Deflater deflater = null;
                        if (!uncompressed) {
                            // Unless u was given, output is deflated at best compression. The
                            // Deflater is kept in a variable so it can be ended after the stream
                            // closes.
                            deflater = new Deflater(Deflater.BEST_COMPRESSION);
                            outStream = new DeflaterOutputStream(outStream, deflater);
                        }
                        // The export merges the schedule into the bundled template asset.
                        // MSPDISupport's static colour, reminder and collapsed-summary state is
                        // filled from the schedule before synchronizeFile runs.
                        try (InputStream inStream = context.getAssets().open("template.xml_")) {
                            MSPDISupport.scheduleIdToTaskColorData(schedule.getId());
                            MSPDISupport.scheduleToReminderMap(schedule);
                            MSPDISupport.scheduleToCollapsedSummaries(schedule);
                            MSPDISupport.synchronizeFile(inStream, outStream, name, schedule);
                        } finally {
                            try {
                                if (outStream != null) {
                                    // Closing the outer stream finishes the deflate data before
                                    // the underlying stream to the sync provider closes.
                                    outStream.close();
                                }
                            } finally {
                                if (deflater != null) {
                                    // DeflaterOutputStream.close does not end a Deflater that was
                                    // passed in, so it is ended here to free its native memory.
                                    deflater.end();
                                }
                                MSPDISupport.setTaskColorData(null);
                                MSPDISupport.clearReminderMap();
                                MSPDISupport.clearCollapsedSummaries();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Every failure becomes -1; the exception itself is neither logged nor returned.
            result = -1;
        }
        Log.d("SRP.u", "E");
        return result;
    }
}
