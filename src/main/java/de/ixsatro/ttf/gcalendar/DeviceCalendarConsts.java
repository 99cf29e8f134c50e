/*
 * Shared constants for the device calendar feature. They cover three status codes for whether a
 * calendar was added (0 not added, 1 added, 2 added and synchronized), one preference key, intent
 * actions for add, delete, sync and the sync-finished broadcast, and intent extra keys.
 */
package de.ixsatro.ttf.gcalendar;

public interface DeviceCalendarConsts {
    int GCALENDAR_ADDED = 1;
    int GCALENDAR_ADDED_AND_SYNCHRONIZED = 2;
    String PREFS_STARTED_ID = "de.ixsatro.tt.gcalendar.prefs.started_id";
    String ACTION_ADD = "de.ixsatro.tt.gcalendar.add";
    String ACTION_DELETE = "de.ixsatro.tt.gcalendar.del";
    String ACTION_SYNC = "de.ixsatro.tt.gcalendar.sync";
    String ACTION_BROADCAST = "de.ixsatro.tt.DEVICE_CALENDAR_SYNC_FINISHED";
    int GCALENDAR_NOT_ADDED = 0;

    String EXTRA_NAME = "de.ixsatro.tt.gcalendar.name";
    String EXTRA_ID = "de.ixsatro.tt.gcalendar.id";
    String EXTRA_AVAILABILITY = "de.ixsatro.tt.gcalendar.availability";
    String EXTRA_COLOR = "de.ixsatro.tt.gcalendar.COLOR";
    String EXTRA_SYNCHRONIZE = "de.ixsatro.tt.gcalendar.synchronize";
    String EXTRA_MANUAL = "de.ixsatro.tt.gcalendar.manual";

    String EXTRA_SUCCESS = "de.ixsatro.tt.gcalendar.success";
    String EXTRA_DEFAULT_REMINDER = "de.ixsatro.tt.gcalendar.default_reminder";
}
