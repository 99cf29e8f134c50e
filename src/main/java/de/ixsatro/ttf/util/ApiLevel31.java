/*
 * Wraps exact-alarm calls that need API level 31. Scheduling uses an exact alarm that may fire
 * while idle when the app may schedule exact alarms, and falls back to an inexact alarm otherwise.
 * The dialog explains the permission and, by button, opens the system page for this package or
 * stores whether the app may ask again.
 */
package de.ixsatro.ttf.util;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

/**
 * This class provides some functions for API level 31 only.
 */
public class ApiLevel31 {

    public void alarmManagerSetExact(AlarmManager alarmManager, int type, long triggerAtMillis,
                                     PendingIntent operation) {
        // Without this permission check setExactAndAllowWhileIdle may be refused, so the inexact
        // set is used instead.
        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    public void requestExactAlarmPermission(FragmentManager fragmentManager) {
        ExactAlarmDialog dialog = new ExactAlarmDialog();
        // The fixed tag lets the fragment manager identify this dialog among its fragments.
        dialog.show(fragmentManager, ExactAlarmDialog.TAG);
    }

    public static final class ExactAlarmDialog extends DialogFragment {

        static final String TAG = "de.ixsatro.ttf.util.exactalarm";

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.exact_alarm_title)
                    .setMessage(R.string.exact_alarm_description)
                    .setNegativeButton(android.R.string.cancel, (d, w) -> MyApp.getDefaultPrefs()
                            .edit()
                            .putBoolean("app_may_request_exact_alarm_perm", false)
                            .apply())
                    .setNeutralButton(R.string.remind_me_later, (d, w) -> MyApp.getDefaultPrefs()
                            .edit()
                            .putBoolean("app_may_request_exact_alarm_perm", true)
                            .apply())
                    .setPositiveButton(android.R.string.ok, (d, w) -> startActivity(
                            new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                                    .setData(Uri.parse("package:de.ixsatro.ttf"))))
                    .create();
        }
    }

}
