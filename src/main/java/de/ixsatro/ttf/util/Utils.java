/*
 * Static helpers for formatting, parsing input fields, file copying, intent checks and night-mode
 * detection, plus a builder for a sample schedule. getDurationString turns the parts from
 * Schedule.SplitTime into text, caching localized labels in static fields.
 * getStdScheduleWithCalendar2 creates a schedule with a working-time calendar, tasks, parent links
 * and connections, then runs the schedule's calculations in order so it can be shown.
 * isIntentAvailable is also used by other classes to check whether a component can handle an
 * intent.
 */
package de.ixsatro.ttf.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.math.MathUtils;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.calendar.PrjCalendar;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.formats.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class Utils {

    private static String sDaysLabel, sHoursLabel, sMinutesLabel, sSecondsLabel;

    /**
     * Returns localized labels and allocates a new builder on each call.
     */
    public static String getDurationString(Context context, int duration) {
        return getDurationString(context, duration, null, false);
    }

    public static String getDurationString(Context context, int duration, StringBuilder builder,
                                           boolean plain) {
        String d, h, m, s;
        if (plain) {
            d = "d";
            h = "h";
            m = "min";
            s = "s";
        } else {
            // The localized labels are read once on the first non-plain call and reused
            // afterwards.
            if (sDaysLabel == null) {
                sDaysLabel = context.getString(R.string.days);
                sHoursLabel = context.getString(R.string.hours);
                sMinutesLabel = context.getString(R.string.minutes);
                sSecondsLabel = context.getString(R.string.seconds);
            }
            d = sDaysLabel;
            h = sHoursLabel;
            m = sMinutesLabel;
            s = sSecondsLabel;
        }
        Schedule.SplitTime t = new Schedule.SplitTime(duration);
        StringBuilder sb = (builder == null ? new StringBuilder() : builder);
        // A caller-supplied builder is cleared, so its previous contents are lost.
        sb.setLength(0);
        if (t.days > 0) {
            sb.append(t.days).append(' ').append(d).append(' ');
        }
        if (t.hours > 0) {
            sb.append(t.hours).append(' ').append(h).append(' ');
        }
        if (t.minutes > 0) {
            sb.append(t.minutes).append(' ').append(m).append(' ');
        }
        // Zero parts are skipped, but seconds are written when nothing else was, so a zero
        // duration gives "0 s" in plain mode. Parts other than seconds keep a trailing space, e.g.
        // 1 hour and 0 seconds gives "1 h ".
        if ((t.seconds > 0) || ((t.seconds == 0) && (sb.length() == 0))) {
            sb.append(t.seconds).append(' ').append(s);
        }
        return sb.toString();
    }

    public static File getExportFile(String fileName) {
        return new File(FileHelper.getExportRootDir(), fileName);
    }

    /**
     * Returns true only if the transfer finished and both channels closed without an IOException;
     * the destination is overwritten.
     */
    public static boolean copyFile(File src, File dst) {
        FileChannel iChannel = null;
        FileChannel oChannel = null;
        boolean ret = false;
        try {
            iChannel = new FileInputStream(src).getChannel();
            oChannel = new FileOutputStream(dst).getChannel();
            oChannel.transferFrom(iChannel, 0, iChannel.size());
            ret = true;
        } catch (FileNotFoundException e) {
            ret = false;
        } catch (IOException re) {
            ret = false;
        } finally {
            // Each channel is closed separately, so an input channel opened before a failing
            // output open is still closed.
            if (iChannel != null) {
                try {
                    iChannel.close();
                } catch (IOException e) {
                    ret = false;
                }
            }
            if (oChannel != null) {
                try {
                    oChannel.close();
                } catch (IOException e) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Returns tomorrow at 08:00:00.000 local time.
     */
    public static long defaultManualStarttime() {
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTimeInMillis(System.currentTimeMillis());
        gcal.add(Calendar.DAY_OF_YEAR, 1); // = next day
        gcal.set(Calendar.HOUR_OF_DAY, 8);
        gcal.set(Calendar.MINUTE, 0);
        gcal.set(Calendar.SECOND, 0);
        gcal.set(Calendar.MILLISECOND, 0);
        return gcal.getTimeInMillis();
    }

    /**
     * The view must be an EditText; an empty or unparseable text such as "12a" returns
     * defaultValue.
     */
    public static int editTextToInt(View v, int defaultValue) {
        String str = ((EditText) v).getText().toString();
        int ret = defaultValue;
        if (str.length() > 0) {
            try {
                ret = Integer.parseInt(str);
            } catch (NumberFormatException ignored) {}
        }
        return ret;
    }

    public static float editTextToFloat(View et, float defaultValue) {
        String str = ((EditText) et).getText().toString();
        float ret = defaultValue;
        if (str.length() > 0) {
            try {
                ret = Float.parseFloat(str);
            } catch (NumberFormatException ignored) {}
        }
        return ret;
    }

    public static int priorityValueToStars(int priority) {
        int value = MathUtils.clamp(priority, 0, 1000);
        // Clamps to 0..1000 and maps 500 units over three stars: 1000 gives (500/166)=3, 666 gives
        // 1, any value below 666 gives 0.
        return MathUtils.clamp(((value - 500) / 166), 0, 3);
    }

    public static int starsToPriority(int stars) {
        // Inverse mapping with integer division: 0→500, 1→666, 2→833, 3→1000, each of which
        // priorityValueToStars maps back to the same star count.
        return stars * 500 / 3 + 500;
    }

    public static boolean contains(int a, int b, int value) {
        // Inclusive range check that accepts bounds in either order, e.g. contains(5, 2, 2) is
        // true.
        return (Math.min(a, b) <= value) && (Math.max(a, b) >= value);
    }

    public static Intent getSendIntent(String mimeType) {
        // A null type becomes "text/plain"; setFlags replaces any flags with the read-URI grant.
        return new Intent(Intent.ACTION_SEND)
                .setType(mimeType == null ? "text/plain" : mimeType)
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static boolean is24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    public static boolean canWriteToSd() {
        // True only for the fully mounted state, not for a read-only mount.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasSpeechRecognizer(Context context) {
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return Utils.isIntentAvailable(context, recognizerIntent);
    }

    public static DecimalFormat getCurrencyFormat(String label) {
        // The label is quoted as a literal prefix, e.g. label "EUR" formats 1234.5 as "EUR
        // 1,234.5" with locale grouping and at most two fraction digits.
        return new DecimalFormat("'" + label + "' #,##0.##");
    }

    public static DecimalFormat getWorkFormat() {
        return new DecimalFormat("#,##0.## 'h'");
    }

    public static DecimalFormat getResCostFormat() {
        return new DecimalFormat("0.####");
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // A null context or no matching activity for MATCH_DEFAULT_ONLY yields false.
        List<ResolveInfo> list = context != null ?
                context.getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY) :
                null;
        return (list != null) && (list.size() > 0);
    }

    public static Schedule getStdScheduleWithCalendar2() {
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.set(Calendar.MINUTE, 0);
        gcal.set(Calendar.SECOND, 0);
        gcal.set(Calendar.MILLISECOND, 0);
        gcal.set(Calendar.HOUR_OF_DAY, 8);
        // Start is today at 08:00 minus ten days, converted to whole seconds for the Schedule
        // constructor.
        gcal.add(Calendar.DAY_OF_MONTH, -10);
        Schedule g = new Schedule(null, "", "", (int) (gcal.getTimeInMillis() / 1000), true);
        // Project calendar
        // Mo-Fr every hour from 9-18
        PrjCalendar pc = new PrjCalendar();
        // Five periods, each spanning 540 units and starting 1440 units after the previous one,
        // one per working day.
        pc.addPeriod(540, 1080, true);
        pc.addPeriod(1980, 2520, true);
        pc.addPeriod(3420, 3960, true);
        pc.addPeriod(4860, 5400, true);
        pc.addPeriod(6300, 6840, true);
        g.setBaseCalendar(pc);
        // Tasks
        Task start = g.addTask(-1L, "Kick-off", null, 28800, 0, null, 0, 0, 0, 0, 0, true,
                true, g.getBaseCalendar());
        Task phase1 = g.addTask(-1L, "Phase 1", null, 0, 0, null, 0, 0, 0, 0, 0, true, false,
                g.getBaseCalendar());
        Task activity1 = g.addTask(-1L, "Task 1", null, 57600, 0, null, 0, 0, 0, 0, 100,
                true, false,
                g.getBaseCalendar());
        Task activity11 = g.addTask(-1L, "Task 2", null, 86400, 0, null, 0, 0, 0, 0, 100,
                true, false,
                g.getBaseCalendar());
        Task phase2 = g.addTask(-1L, "Phase 2", null, 0, 0, null, 0, 0, 0, 0, 0, true, false,
                g.getBaseCalendar());
        Task activity2 = g.addTask(-1L, "Task 3", null, 144000, 0, null, 0, 0, 0, 0, 100,
                true, false,
                g.getBaseCalendar());
        Task activity21 = g.addTask(-1L, "Task 4", null, 86400, 0, null, 0, 0, 0, 0, 50,
                true, false,
                g.getBaseCalendar());
        Task activity22 = g.addTask(-1L, "Task 5", null, 86400, 0, null, 0, 0, 0, 0, 0, true,
                false,
                g.getBaseCalendar());
        Task finish = g.addTask(-1L, "Project end", null, 28800, 0, null, 0, 0, 0, 0, 0,
                true, true,
                g.getBaseCalendar());
        // Tasks 1 and 2 are placed under Phase 1, and Tasks 3 to 5 under Phase 2.
        g.setParentTaskId(activity1.id, phase1.id, false);
        g.setParentTaskId(activity11.id, phase1.id, false);
        g.setParentTaskId(activity2.id, phase2.id, false);
        g.setParentTaskId(activity21.id, phase2.id, false);
        g.setParentTaskId(activity22.id, phase2.id, false);
        // Connections
        g.addConnection(start, phase1, 2, 0);
        g.addConnection(activity1, activity11, 2, 0);
        g.addConnection(phase1, phase2, 2, 0);
        g.addConnection(activity2, activity21, 2, 0);
        g.addConnection(activity21, activity22, 2, 0);
        g.addConnection(phase2, finish, 2, 0);
        // Prepare for display
        g.calc();
        g.calcPathInfos();
        g.updateVisibleTasks();
        g.calcTaskData();
        // Task 1 is switched off automatic mode only after the calculations have run.
        activity1.setAutomatic(false);
        return g;
    }

    public static boolean isNightMode() {
        // True if the app forces night mode or the current configuration reports night.
        return (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) ||
                (getNightMode() == Configuration.UI_MODE_NIGHT_YES);
    }

    private static int getNightMode() {
        Configuration configuration = MyApp.getInstance().getResources().getConfiguration();
        // Masks uiMode down to the night bits so it can be compared with UI_MODE_NIGHT_YES.
        return configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

}
