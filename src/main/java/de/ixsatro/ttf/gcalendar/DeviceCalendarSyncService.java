/*
 * Runs calendar work for a schedule in the background, picking add, delete or sync by the intent
 * action and ignoring intents without extras. add saves the chosen color mode and its data in the
 * default preferences under keys ending in the schedule id. sync reads these keys back to rebuild
 * the same color object, and delete removes them. add and delete report their outcome in a
 * broadcast limited to this package; sync sends none. requestCancelableSync debounces syncs
 * through a two-second timer kept in a static field.
 */
package de.ixsatro.ttf.gcalendar;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.core.app.JobIntentService;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.gantt.colors.Palette;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeviceCalendarSyncService extends JobIntentService implements DeviceCalendarConsts {

    /**
     * Job id passed to enqueueWork to identify this work with JobIntentService.
     */
    public static final int JOB_ID = 657;
    /**
     * The pending debounce timer, or null when no sync is waiting.
     */
    private static CountDownTimer sSyncCountDownTimer;

    /**
     * The schedule id is appended to each key, e.g. id 42 gives
     * "DeviceCalendarSyncService_color_data_type42".
     */
    private static final String PREF_COLOR_DATA_TYPE = "DeviceCalendarSyncService_color_data_type";
    private static final String PREF_COLOR_DATA_DATA1 = "DeviceCalendarSyncService_color_data_data1";
    private static final String PREF_COLOR_DATA_DATA2 = "DeviceCalendarSyncService_color_data_data2";

    @Override
    protected void onHandleWork(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            String action = intent.getAction();
            if ("de.ixsatro.tt.gcalendar.sync".equals(action)) {
                sync(extras);
            } else if ("de.ixsatro.tt.gcalendar.add".equals(action)) {
                add(extras);
            } else if ("de.ixsatro.tt.gcalendar.del".equals(action)) {
                delete(extras);
            }
        }
    }

    /**
     * setPackage restricts delivery of the result broadcast to this app's own receivers.
     */
    private void sendFinishedBroadcast(boolean result) {
        sendBroadcast(new Intent("de.ixsatro.tt.DEVICE_CALENDAR_SYNC_FINISHED").setPackage(getPackageName()).putExtra("de.ixsatro.tt.gcalendar.success", result));
    }

    private void add(Bundle extras) {
        try {
            final SharedPreferences sharedPrefs = MyApp.getDefaultPrefs();
            final long scheduleId = extras.getLong("de.ixsatro.tt.gcalendar.id", -1);
            // The manual flag defaults to true, so started is false unless the caller sets it to
            // false.
            final boolean started = !extras.getBoolean("de.ixsatro.tt.gcalendar.manual", true);
            final boolean eventsForCompletedTasks = extras.getBoolean("de.ixsatro.tt.gcalendar.efct", false);
            final int orgEventIdx = extras.getInt("de.ixsatro.tt.gcalendar.name", 0);
            final int colorType = extras.getInt("de.ixsatro.tt.gcalendar.COLOR", 0);
            @SuppressWarnings("unchecked")
            final HashMap<Long, ArrayList<Integer>> reminders = (HashMap<Long, ArrayList<Integer>>) extras.getSerializable("de.ixsatro.tt.gcalendar.reminders");

            // COLORS START *********************
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            Object colorObj = null;
            editor.putInt(PREF_COLOR_DATA_TYPE+scheduleId, colorType);
            // Mode 3 stores one palette cycle index and passes it in both array slots. Mode 2
            // stores the group and task colors read from the preferences. Mode 1 stores the
            // started schedule's palette id even when no palette strings are found, leaving
            // colorObj null. Any other mode stores only the type.
            switch(colorType) {
                case 3: {
                    int[] colors = new int[2];
                    int cycleIdx = extras.getInt("DeviceCalendarActivity.PREF_CYCLE_THROUGH_PALETTE_IDX", 0);
                    colors[0] = cycleIdx;
                    colors[1] = cycleIdx;
                    colorObj = colors;
                    editor.putInt(PREF_COLOR_DATA_DATA1+scheduleId, cycleIdx);
                }break;
                case 2: {
                    final int defGroupColor = DeviceCalendarActivity.DEFAULT_GROUPS_COLOR;
                    final int defTaskColor = DeviceCalendarActivity.DEFAULT_TASKS_COLOR;
                    int[] colors = new int[2];
                    int groupColor = sharedPrefs.getInt("DeviceCalendarActivity.PREF_COLOR_OPTION_GROUPS", defGroupColor);
                    int taskColor = sharedPrefs.getInt("DeviceCalendarActivity.PREF_COLOR_OPTION_TASKS", defTaskColor);
                    colors[0] = groupColor;
                    colors[1] = taskColor;
                    colorObj = colors;
                    editor.putInt(PREF_COLOR_DATA_DATA1+scheduleId, groupColor);
                    editor.putInt(PREF_COLOR_DATA_DATA2+scheduleId, taskColor);
                } break;
                case 1: {
                    long paletteId = DB.get().queryPaletteIdForStarted(scheduleId);
                    final String[] palette = DB.get().queryColorPalette(paletteId);
                    if (palette != null) {
                        colorObj = new Palette(paletteId, palette[0], palette[1]);
                    }
                    editor.putLong(PREF_COLOR_DATA_DATA1+scheduleId, paletteId);
                }break;
            }
            editor.apply();

            // COLORS END *********************

            final boolean defaultCalendar = extras.getBoolean("de.ixsatro.tt.gcalendar.synchronize", false);
            final int availability = extras.getInt("de.ixsatro.tt.gcalendar.availability");
            final int defaultReminder = extras.getInt("de.ixsatro.tt.gcalendar.default_reminder");

            final ContentResolver cr = getContentResolver();
            // The target calendar comes from getCalendarId, which falls back to the global
            // calendar preference.
            DB.get().addToCalendar(cr, scheduleId, started, eventsForCompletedTasks, defaultCalendar, getCalendarId(scheduleId), reminders, orgEventIdx, colorObj, availability, defaultReminder);
        } catch (Exception e) {
            sendFinishedBroadcast(false);
            return;
        } catch (Throwable e) {
            sendFinishedBroadcast(false);
            throw e;
        }
        sendFinishedBroadcast(true);
    }

    private void delete(Bundle extras) {
        try {
            final long scheduleId = extras.getLong("de.ixsatro.tt.gcalendar.id", -1);
            // All three color keys are removed, whatever mode was stored.
            MyApp.getDefaultPrefs().edit().remove(PREF_COLOR_DATA_TYPE+scheduleId).remove(PREF_COLOR_DATA_DATA1+scheduleId).remove(PREF_COLOR_DATA_DATA2+scheduleId).apply();
            final ContentResolver cr = getContentResolver();
            DB.get().removeCalendarEntry(cr, scheduleId);
        }  catch (Exception e) {
            sendFinishedBroadcast(false);
            return;
        } catch (Throwable e) {
            sendFinishedBroadcast(false);
            throw e;
        }
        sendFinishedBroadcast(true);
    }

    private void sync(Bundle extras) {
        // Unless the app reports itself as paid, sync does nothing and sends no broadcast.
        if (MyApp.getInstance().isPaid()) {
            final long id = extras.getLong("de.ixsatro.tt.gcalendar.id", -1);
            final boolean manual = extras.getBoolean("de.ixsatro.tt.gcalendar.manual");
            final ContentResolver cr = getContentResolver();

            // COLORS START *********************
            final SharedPreferences sharedPrefs = MyApp.getDefaultPrefs();
            // The default 0 matches no case, so with no stored mode colors stays null.
            final int colorType = sharedPrefs.getInt(PREF_COLOR_DATA_TYPE+id, 0);
            Object colors = null;

            switch(colorType) {
                case 3: {
                    int cycleIdx = sharedPrefs.getInt(PREF_COLOR_DATA_DATA1+id, 0);
                    colors = new int[]{cycleIdx, cycleIdx};
                }break;
                case 2: {
                    colors = new int[2];
                    ((int[])colors)[0] = sharedPrefs.getInt(PREF_COLOR_DATA_DATA1+id, 0);
                    ((int[])colors)[1] = sharedPrefs.getInt(PREF_COLOR_DATA_DATA2+id, 0);
                } break;
                case 1: {
                    // -1 marks a palette id that was never stored; the palette is then skipped.
                    long paletteId = sharedPrefs.getLong(PREF_COLOR_DATA_DATA1+id, -1L);
                    if (paletteId != -1L) {
                        final String[] palette = DB.get().queryColorPalette(paletteId);
                        if (palette != null) {
                            colors = new Palette(paletteId, palette[0], palette[1]);
                        }
                    }
                }break;
            }
            // COLORS END *********************

            DB.get().syncWithCalendar(cr, id, manual, getCalendarId(id), colors);
        }
    }

    /**
     * A calendar id stored for this schedule wins; otherwise the global "calendar" preference is
     * used, and otherwise -1.
     */
    public long getCalendarId(long scheduleId) {
        SharedPreferences appPrefs = MyApp.getDefaultPrefs();
        return appPrefs.getLong("de.ixsatro.tt.gcalendar.prefs.started_id" + scheduleId, appPrefs.getLong("calendar", -1));

    }

    /**
     * While a timer is pending, further calls are ignored, so the first call's id and isStarted
     * are used. The tick interval equals the total time, so only onFinish does work, after 2000
     * ms. It clears the field before enqueuing so that a later request starts a new timer, and a
     * manual schedule's id is mapped to its started id first.
     */
    public static void requestCancelableSync(final long id, final boolean isStarted) {
        if (sSyncCountDownTimer == null) {
            sSyncCountDownTimer = new CountDownTimer(2000, 2000) {
                public void onTick(long millisUntilFinished) {
                    // empty
                }

                public void onFinish() {
                    sSyncCountDownTimer = null;
                    MyApp app = MyApp.getInstance();
                    long scheduleId = isStarted ? id : DB.get().startedIdForManualSchedule(id);
                    enqueueWork(app, DeviceCalendarSyncService.class, JOB_ID, new Intent(app, DeviceCalendarSyncService.class)
                            .setAction("de.ixsatro.tt.gcalendar.sync")
                            .putExtra("de.ixsatro.tt.gcalendar.id", scheduleId)
                            .putExtra("de.ixsatro.tt.gcalendar.manual", !isStarted));
                }
            };
            sSyncCountDownTimer.start();
        }
    }

    /**
     * Only stops a timer that has not fired yet; work already enqueued still runs.
     */
    public static void cancelSync() {
        if (sSyncCountDownTimer != null) {
            sSyncCountDownTimer.cancel();
            sSyncCountDownTimer = null;
        }
    }
}
