/*
 * Queues, posts and schedules task notifications from the rows that DB.queryNotifications returns.
 * Each start command runs handleStart, which makes sure a HandlerThread is running and walks the
 * rows in cursor order. Rows more than 30 s in the past are deleted and gathered into one summary
 * notification. Rows that follow the previous one within 10 s become delayed handler messages, and
 * the first later row arms an exact alarm that restarts the service. The handler thread posts each
 * queued notification, may speak it, deletes its row, and on a quit message stops the service when
 * no wake-up is near; quitBlock, read under the service monitor, keeps it alive while handleStart
 * runs.
 */
package de.ixsatro.ttf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.collection.SparseArrayCompat;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.ixsatro.ttf.util.ApiLevel31;

import java.util.ArrayList;
import java.util.Collections;

public final class TaskNotificationService extends Service {
    /**
     * Intent boolean extra key; when true, past rows are still deleted but left out of the
     * missed-notifications summary.
     */
    public static final String IGNORE_OLD = "ignore";
    /**
     * Runs on the NotificationThread looper; a notification message's what is its schedule id cast
     * to int, and WHAT_QUIT (0) marks the quit message.
     */
    Handler mHandler;
    /**
     * Latest queued due time per message id, read by sendQuitMessage so the quit fires only after
     * the last pending notification.
     */
    private final SparseArrayCompat<Long> mHighTimes = new SparseArrayCompat<>();
    TTSWrapper mTts;
    NotificationThread notificationThread;
    /**
     * Alarm time already reduced by TIME_RESERVE, or Long.MAX_VALUE when the last handleStart
     * armed no alarm.
     */
    long nextWakeupTime;
    private static final int WHAT_QUIT = 0;
    /**
     * 3,600,000 ms, one hour: the quit handler stops the service only if the next wake-up is
     * further away than this.
     */
    private final long MINUTE = 1000L * 60 * 60;
    /**
     * Alarms fire this long before a due time, and this is the retry delay while speech is
     * running.
     */
    private final long TIME_RESERVE = 1000 * 5; // 5 secs

    volatile boolean quitBlock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        // A sticky restart may deliver a null intent, which handleStart treats as no id filter and
        // no ignore flag.
        return START_STICKY;
    }

    protected void handleStart(Intent intent) {
        // The lock keeps the quit handler from quitting the looper and clearing notificationThread
        // between this check and the use of mHandler.
        synchronized (this) {
            quitBlock = true;
            if (notificationThread == null) {
                NotificationThread nt = new NotificationThread();
                notificationThread = nt;
                nt.start();
                // Must follow start(): getLooper blocks until the thread has created its looper.
                mHandler = nt.init();
            } else {
                // The pending quit is cancelled here; the finally block sends a recomputed one.
                mHandler.removeMessages(WHAT_QUIT);
            }
        }
        // Only sendNextPendingIntent overwrites this, so MAX_VALUE afterwards means no alarm was
        // armed.
        nextWakeupTime = Long.MAX_VALUE;
        Cursor cursor = null;

        // With an "_id" extra, only rows whose scheduleid equals it are queued; -1 queues every
        // row.
        final long notificationId = intent != null ? intent.getLongExtra("_id", -1) : -1,
                now = System.currentTimeMillis();
        final boolean ignoreOldOnes = intent != null && intent.getBooleanExtra(IGNORE_OLD, false);
        // Reference for both time windows; it moves to each queued or filtered row's time, so rows
        // at 100,000, 108,000 and 117,000 ms with now 100,000 are all queued in one pass.
        long lastNotificationTime = now;

        try {
            DB db = DB.get();

            // First use in this process: the DB singleton is created from this service's context.
            if (db == null) {
                DB.init(this);
            }

            DB dbi = DB.get();
            cursor = dbi.queryNotifications();

            int idIn = cursor.getColumnIndex("_id"),
                    scheduleidIn = cursor.getColumnIndex("scheduleid"),
                    textIn = cursor.getColumnIndex("text"),
                    vibrate = cursor.getColumnIndex("notify"),
                    timeIn = cursor.getColumnIndex("time"),
                    uriIn = cursor.getColumnIndex("uri");
            ArrayList<ContentValues> missedNotifications = null;

            boolean ttsSpeech = false;
            while (cursor.moveToNext()) {
                long notiId = cursor.getLong(idIn);
                long notiTime = cursor.getLong(timeIn);
                final long schedid;

                // Missed if more than 30 s older than the reference, e.g. now 100,000 and time
                // 60,000 gives -40,000; rows between -30,000 and 0 fall through and post at once.
                if (notiTime - lastNotificationTime < -30_000L) {
                    if (!ignoreOldOnes) {
                        if (missedNotifications == null) {
                            missedNotifications = new ArrayList<>();
                        }
                        ContentValues cv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        missedNotifications.add(cv);
                    }
                    // Deleted whether or not it is reported, so a later start never sees it again.
                    dbi.deleteNotification(notiId);
                    continue;
                }
                if (notiTime - lastNotificationTime <= 10000L) {
                    schedid = cursor.getLong(scheduleidIn);

                    // A filtered-out row is neither queued nor deleted, but it still advances the
                    // reference time.
                    if (notificationId != -1 && notificationId != schedid) {
                        lastNotificationTime = notiTime;
                        continue;
                    }

                    final int notificationIdInt = (int) schedid;
                    String notiTextString = cursor.getString(textIn);
                    int notifyFlags = cursor.getInt(vibrate);

                    // Bits in the notify column: 4 vibrate, 8 sound, 32 speak, 64 use the uri
                    // column, 1 and 2 pick the extra inbox line.
                    final boolean vibrateB = (notifyFlags & 4) != 0, notifyB = (notifyFlags & 8) != 0;
                    final String uriS;
                    boolean tts;
                    // ttsSpeech remembers that any queued row wants speech, so TTS is set up after
                    // the loop.
                    if ((notifyFlags & 32) != 0) ttsSpeech = tts = true;
                    else tts = false;
                    if ((notifyFlags & 64) != 0) {
                        uriS = cursor.getString(uriIn);
                    } else uriS = null;

                    Uri uri;

                    if (uriS != null) {
                        uri = Uri.parse(uriS);
                    } else {
                        uri = null;
                    }

                    // Stays empty when the name query throws SQLiteDoneException.
                    String notiTitle = "";
                    try {
                        notiTitle = dbi.queryStartedScheduleName(schedid);
                    } catch (SQLiteDoneException ignored) {
                    }

                    // The schedule id as request code gives each schedule its own PendingIntent to
                    // ShowActiveScheduleActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationIdInt,
                            new Intent(this, ShowActiveScheduleActivity.class).putExtra("_id", schedid),
                            PendingIntent.FLAG_IMMUTABLE);

                    // Defaults apply below channel-based Android; there the channel chosen from
                    // sound, vibrate and uri decides.
                    int flags = vibrateB ? Notification.DEFAULT_VIBRATE : 0;
                    if (notifyB) flags |= Notification.DEFAULT_SOUND;

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                            NotificationChannelHelper.getCurrentNotificationChannelId(
                            this, notifyB, vibrateB, uri))
                            .setSmallIcon(R.drawable.noti_icon)
                            .setContentText(notiTextString)
                            .setContentTitle(notiTitle)
                            .setContentIntent(pendingIntent)
                            .setWhen(notiTime)
                            .setAutoCancel(true)
                            .setDefaults(flags);
                    String em = "";
                    if ((notifyFlags & 1) != 0) {
                        em = getString(R.string.task_is_starting);
                    } else if ((notifyFlags & 2) != 0) {
                        em = getString(R.string.task_is_ending);
                    }
                    builder.setStyle(new NotificationCompat.InboxStyle()
                            .addLine(notiTextString).addLine(em));
                    if (uri != null) {
                        builder.setSound(uri);
                    }

                    Notification noti = builder.build();

                    Noti notification = new Noti(notiId, schedid, notiTextString, tts, noti);

                    // Using the schedule id as what lets deleteMessages(id) cancel every queued
                    // message for that schedule.
                    Message msg = Message.obtain(mHandler, notificationIdInt, 0, 0, notification);
                    // Handler clamps a negative delay to zero, so rows slightly in the past post
                    // immediately.
                    long dur = notiTime - System.currentTimeMillis();
                    mHandler.sendMessageDelayed(msg, dur);
                    mHighTimes.put(notificationIdInt, notiTime);
                    lastNotificationTime = notiTime;
                } else {
                    // The first row beyond the window arms the alarm; moveToLast makes this the
                    // final loop iteration.
                    sendNextPendingIntent(notiTime);
                    // later notifications are handled on the next wake-up
                    cursor.moveToLast();
                }
            }

            if (missedNotifications != null) {
                // Sorts newest time first with null times last, so index 0 is the most recent
                // missed row.
                Collections.sort(missedNotifications, (cv1, cv2) -> {
                    Long l1 = cv1.getAsLong("time");
                    Long l2 = cv2.getAsLong("time");
                    if (l2 == null) {
                        return -1;
                    }
                    if (l1 != null) {
                        return l2.compareTo(l1);
                    } else {
                        return 1;
                    }
                });

                int missedCount = missedNotifications.size();

                // e.g. five missed rows give the title "5 " followed by the string resource.
                String text = Integer.toString(missedCount) + " "
                        + getString(R.string.msg_missed_notifications);
                ContentValues notificationToShow = missedNotifications.get(0);
                String notiTitle = getStartedScheduleName(dbi, notificationToShow.getAsLong("scheduleid"));
                // Posted with id -1, so each new summary replaces the previous one.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Missed notifications")
                        .setSmallIcon(R.drawable.noti_icon)
                        .setAutoCancel(true)
                        .setContentTitle(text)
                        .setContentText(notiTitle + ' '
                                + notificationToShow.getAsString("text"));
                Long notificationTime = notificationToShow.getAsLong("time");
                if (notificationTime != null) {
                    builder.setWhen(notificationTime);
                }

                NotificationCompat.InboxStyle ibs = new NotificationCompat.InboxStyle();
                // One, two or three missed rows give that many lines; four or more give two lines
                // plus summary text, e.g. five gives "+3 ...".
                if (missedCount > 0) {
                    ibs.addLine(notiTitle + ' '
                            + notificationToShow.getAsString("text"));
                    if (missedCount > 1) {
                        notificationToShow = missedNotifications.get(1);
                        notiTitle = getStartedScheduleName(dbi, notificationToShow.getAsLong("scheduleid"));
                        ibs.addLine(notiTitle + ' '
                                + notificationToShow.getAsString("text"));
                        if (missedCount > 2) {
                            if (missedCount > 3) {
                                ibs.setSummaryText('+' +
                                        Integer.toString(missedCount - 2) + ' '
                                        + getString(R.string.msg_missed_notifications));
                            } else {
                                notificationToShow = missedNotifications.get(2);
                                notiTitle = getStartedScheduleName(dbi, notificationToShow.getAsLong("scheduleid"));
                                ibs.addLine(notiTitle + ' '
                                        + notificationToShow.getAsString("text"));
                            }
                        }
                    }
                }
                builder.setStyle(ibs);

                try {
                    //noinspection MissingPermission
                    NotificationManagerCompat.from(this).notify(-1, builder.build());
                } catch (SecurityException ignored) {
                }
            }

            // Fetched only when needed; the handler speaks only if initialization has finished
            // when the message fires.
            if (ttsSpeech) {
                if (mTts == null) {
                    mTts = MyApp.getTTSWrapper();
                    if (!mTts.isInitialized()) {
                        mTts.initialize(this, null);
                    }
                }
            }
            // The boot receiver is enabled exactly when an alarm is pending, so a reboot can rearm
            // it.
            setStartAtBoot(this, nextWakeupTime != Long.MAX_VALUE);
        } finally {
            // In finally, so a quit is queued even when the query fails; quitBlock is cleared
            // after it is queued.
            sendQuitMessage();
            if (cursor != null) {
                cursor.close();
            }
            quitBlock = false;
        }
    }

    /**
     * Returns "" for a null id or when the query throws SQLiteDoneException.
     */
    private String getStartedScheduleName(DB dbi, Long startedSchedId) {
        String title = "";
        if (startedSchedId != null) {
            try {
                title = dbi.queryStartedScheduleName(startedSchedId);
            } catch (SQLiteDoneException ignored) {
            }
        }
        return title;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding with an "_id" extra cancels queued messages for that schedule before a binder is
        // returned.
        long id = intent.getLongExtra("_id", -1);
        if (id != -1) {
            deleteMessages((int) id);
        }
        return new TaskDeleteBinder();
    }

    // We need a separate "Thread", because we need our own Looper to control,
    // when messages will be processed.
    private final class NotificationThread extends HandlerThread {
        final NotificationManagerCompat notiMana;

        NotificationThread() {
            super("NT");
            notiMana = NotificationManagerCompat.from(TaskNotificationService.this);
        }

        public Handler init() {
            return new Handler(getLooper()) {
                @Override
                public void handleMessage(Message what) {
                    // Notification messages carry a Noti; the quit message carries no object.
                    if (what.obj != null) {
                        Noti notification = ((Noti) what.obj);
                        if (notification.tts && mTts != null && mTts.isInitialized()) {
                            mTts.speak(notification.text);
                        }
                        try {
                            notiMana.notify((int) notification.startedId, notification.notification);
                        } catch (SecurityException ignored) {
                        }
                        // The row is deleted only after posting, so a restart before this point
                        // queues it again.
                        DB.get().deleteNotification(notification.id);
                    } else {
                        long now = System.currentTimeMillis();
                        if (mTts != null && mTts.isSpeaking()) {
                            // Reschedules only when the next wake-up is at least 5 s away;
                            // otherwise no new quit is sent and the thread waits for the next
                            // start.
                            long dur = Math.min(nextWakeupTime - now, TIME_RESERVE);
                            if (dur >= TIME_RESERVE) {
                                mHandler.sendEmptyMessageDelayed(WHAT_QUIT, dur);
                            }
                        } else {
                            synchronized (TaskNotificationService.this) {
                                // Quits only when handleStart is not running and the next wake-up
                                // is over an hour away, which always holds with no alarm; clearing
                                // notificationThread makes the next start create a fresh thread.
                                if (!quitBlock && nextWakeupTime - now > MINUTE) {
                                    mHandler.getLooper().quit();
                                    notificationThread = null;
                                    TaskNotificationService.this.stopSelf();
                                }
                            }
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        if (mTts != null) {
            mTts.destroy();
            mTts = null;
        }
        super.onDestroy();
    }

    private void sendNextPendingIntent(long time) {
        // e.g. a row due at 1,000,000 ms sets the alarm for 995,000 ms.
        time -= TIME_RESERVE;
        nextWakeupTime = time;
        // Request code 0 with FLAG_UPDATE_CURRENT replaces any earlier alarm; the intent has no
        // extras, so the restart handles all rows.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, TaskNotificationService.class),
                PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Wake the device up for the next notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                new ApiLevel31().alarmManagerSetExact(am, AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, time,
                        pendingIntent);
            }
        }
    }

    private void sendQuitMessage() {
        long t = System.currentTimeMillis();
        // Times of already-fired messages are at or before now, so taking the maximum with now
        // ignores them.
        for (int i = 0; i < mHighTimes.size(); i++) {
            t = Math.max(mHighTimes.valueAt(i), t);
        }
        // e.g. latest due time 20 s ahead sends the quit in 20.5 s.
        mHandler.sendEmptyMessageDelayed(WHAT_QUIT, 500 + t - System.currentTimeMillis());
    }

    void deleteMessages(int id) {
        if (mHandler != null) {
            // Removing the old quit first lets sendQuitMessage recompute the delay without the
            // cancelled id.
            mHandler.removeMessages(WHAT_QUIT);
            mHandler.removeMessages(id);
            mHighTimes.remove(id);
            sendQuitMessage();
        }
    }

    final class TaskDeleteBinder extends Binder {

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The first long in the parcel is taken as the schedule id; super.onTransact still
            // handles the standard codes.
            int id = (int) data.readLong();
            deleteMessages(id);
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Payload of a notification message: row id for deletion, schedule id for the notify id, text
     * for speech.
     */
    private static final class Noti {
        public final long startedId, id;
        public final String text;
        public final Notification notification;
        final boolean tts;

        Noti(long id, long startedId, String text, boolean tts, Notification notification) {
            this.id = id;
            this.startedId = startedId;
            this.text = text;
            this.tts = tts;
            this.notification = notification;
        }
    }

    static void setStartAtBoot(Context ctx, boolean on) {
        // DONT_KILL_APP keeps the running process alive while the receiver's enabled state
        // changes.
        ctx.getPackageManager().setComponentEnabledSetting(
                new ComponentName(ctx, BootBroadcastReceiver.class),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
