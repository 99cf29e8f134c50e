/*
 * Shows the action menu for one schedule, identified by the "_id" and "type" arguments, and routes
 * every button tap through onClick to the matching flow. Those flows are calendar add or remove,
 * the Google Tasks plugin, export, cloud sync and starting the schedule. onCreateDialog picks
 * which buttons are visible from the type and the arguments. The update methods re-derive button
 * labels and enabled state from sync and calendar state, and one-shot broadcast receivers call
 * them again when background work finishes. Several paths cast the host activity to MainActivity,
 * so this dialog expects to be shown from it. The calendar-entry flag survives recreation through
 * onSaveInstanceState.
 */
package de.ixsatro.ttf.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.MainActivity;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.ScheduleActivity;
import de.ixsatro.ttf.ShowActiveScheduleActivity;
import de.ixsatro.ttf.ThemedActivity;
import de.ixsatro.ttf.gcalendar.DeviceCalendarActivity;
import de.ixsatro.ttf.gcalendar.DeviceCalendarSyncService;
import de.ixsatro.ttf.sync.GTasksInfoDialog;
import de.ixsatro.ttf.sync.GTasksSupport;
import de.ixsatro.ttf.sync.SimpleSyncDownDialog;
import de.ixsatro.ttf.sync.SimpleSyncInstall;
import de.ixsatro.ttf.sync.SimpleSyncUploadDialog;
import de.ixsatro.ttf.sync.SyncSupport;

public final class ProjectDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "project_dialog";
    public static final String HAS_CALENDAR_ENTRIES = "has_cal_entries";

    /**
     * Copied from the arguments in onCreateDialog. A type of 0 is treated as manual, and a type of
     * 2 is passed as the started flag to the sync helpers.
     */
    private long mId;
    private int mType;
    private Button mCalendar, mGTasks, mSyncButt, mGrantCalendarPermission;
    /**
     * Chooses whether a calendar tap deletes entries or opens the add screen. It also picks the
     * calendar button label.
     */
    private boolean mCalendarHasEntries;
    private boolean mHasCalendarPermission;

    private static final String UPDATE_ON_DISMISS = "update_on_dismiss";
    private static final String WAS_SYNCED_ON_STARTUP = "was_synced_on_startup";

    private boolean mUpdateListOnDismiss = false;
    /**
     * Holds the sync state first seen by updateCloudSyncButton. It stays null until that first
     * check, so a restored value is kept instead of being overwritten.
     */
    private Boolean mWasSyncedOnStartup;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        mId   = args.getLong("_id");
        mType = args.getInt("type");
        // Always false on a fresh dialog; only a recreated dialog brings back a saved true.
        mUpdateListOnDismiss = savedInstanceState != null
                && savedInstanceState.getBoolean(UPDATE_ON_DISMISS, false);
        if (savedInstanceState != null
                && savedInstanceState.containsKey(WAS_SYNCED_ON_STARTUP)) {
            mWasSyncedOnStartup = savedInstanceState.getBoolean(WAS_SYNCED_ON_STARTUP);
        }
        final FragmentActivity act = getActivity();
        View v = getLayoutInflater().inflate(R.layout.dialog_project, null);
        mCalendar = v.findViewById(R.id.add_to_calendar);
        // The Google Tasks button exists only for types other than 1, so mGTasks stays null for
        // type 1 and later callers must null-check it.
        if (mType != 1) {
            mGTasks = v.findViewById(R.id.add_to_google_tasks);
            mGTasks.setVisibility(View.VISIBLE);
            mGTasks.setOnClickListener(this);
            updateGTasksButton();
        }
        v.findViewById(R.id.export).setOnClickListener(this);
        // Must run before updateCalendarButton below, because that method enables the button only
        // when this flag is true.
        mHasCalendarPermission = getActivity() != null
                && ((MainActivity) getActivity()).hasCalendarPermission();
        // The grant button is shown only while permission is missing; onRequestPermissionsResult
        // hides it again once the user grants it.
        if (!mHasCalendarPermission) {
            mGrantCalendarPermission = v.findViewById(R.id.grant_calendar_permission);
            mGrantCalendarPermission.setVisibility(View.VISIBLE);
            mGrantCalendarPermission.setOnClickListener(this);
        }

        // The calendar button appears only when the caller passes HAS_CALENDAR_ENTRIES. After
        // recreation the saved value wins, because calendar work may have flipped it since the
        // arguments were written.
        if (args.containsKey(HAS_CALENDAR_ENTRIES)) {
            mCalendar.setOnClickListener(this);
            if (savedInstanceState == null) {
                mCalendarHasEntries = args.getBoolean(HAS_CALENDAR_ENTRIES);
            } else {
                mCalendarHasEntries = savedInstanceState.getBoolean(HAS_CALENDAR_ENTRIES);
            }
            mCalendar.setVisibility(View.VISIBLE);
            updateCalendarButton();
        }

        mSyncButt = v.findViewById(R.id.synchronize);
        mSyncButt.setOnClickListener(this);
        updateCloudSyncButton(act);

        View bt;
        // The three start buttons appear only for type 1 with at least one task; a missing "tasks"
        // argument reads as 0 and hides them.
        if (mType == 1 && args.getInt("tasks") > 0) {
            bt = v.findViewById(R.id.start_now);
            bt.setVisibility(View.VISIBLE);
            bt.setOnClickListener(this);
            bt = v.findViewById(R.id.start_now_with_options);
            bt.setVisibility(View.VISIBLE);
            bt.setOnClickListener(this);
            bt = v.findViewById(R.id.start_later);
            bt.setVisibility(View.VISIBLE);
            bt.setOnClickListener(this);
        }

        // The edit button goes one of two ways. Type 2 opens ShowActiveScheduleActivity directly.
        // Other types go through MainActivity's launcher so a result comes back, with "manual"
        // true only for type 0. With any other host activity the tap does nothing.
        return new AlertDialog.Builder(act)
                .setView(v)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.edit_tasks, (d, i) -> {
                    mUpdateListOnDismiss = false; // set tp false because start activity -> on result
                    FragmentActivity a = getActivity();
                    if (a != null) {
                        if (mType != 2) {
                            if (a instanceof MainActivity) {
                                ((MainActivity)a).startScheduleActivity
                                        .launch(new Intent(a, ScheduleActivity.class)
                                                .putExtra("_id", mId)
                                                .putExtra("manual", mType == 0));
                            }
                        } else {
                            a.startActivity(new Intent(a, ShowActiveScheduleActivity.class)
                                    .putExtra("_id", mId));
                        }
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(UPDATE_ON_DISMISS, mUpdateListOnDismiss);
        outState.putBoolean(HAS_CALENDAR_ENTRIES, mCalendarHasEntries);
        // The flag is written only when true. A false value stays absent, so onCreateDialog leaves
        // the field null and it is re-read from SyncSupport.
        if (mWasSyncedOnStartup) {
            outState.putBoolean(WAS_SYNCED_ON_STARTUP, mWasSyncedOnStartup);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Asks MainActivity to refresh its list on close when the flag is set.
        if (mUpdateListOnDismiss) {
            MainActivity a = (MainActivity) getActivity();
            if (a != null) {
                a.sortChanged(-1, -1, -1);
            }
        }
        super.onDismiss(dialog);
    }

    /**
     * Returns quietly before the view exists or after detach. The button is enabled only when both
     * the permission and the activity's calendar are available, so for example a granted
     * permission with no calendar still leaves it disabled.
     */
    public void updateCalendarButton() {
        Context c = getContext();
        if (mCalendar == null || c == null) return;
        boolean hasCal = getActivity() instanceof ThemedActivity
                && ((ThemedActivity) getActivity()).hasCalendar();
        mCalendar.setEnabled(mHasCalendarPermission && hasCal);
        mCalendar.setText(mCalendarHasEntries ?
                R.string.remove_from_calendar : R.string.add_to_calendar);
    }

    /**
     * With sync on, the button is disabled while this item is syncing and toggles between include
     * and exclude labels. With sync off it stays enabled as a settings entry, and onClick routes
     * it to the install or sync-down dialogs.
     */
    private void updateCloudSyncButton(Context context) {
        if (SyncSupport.isSyncEnabled(context)) {
            boolean isSyncing = SyncSupport.isSyncing(mId, mType == 2);
            boolean isSynced = SyncSupport.isSynced(mId, mType == 2);
            // Only the first observed value is kept; later refreshes leave it unchanged.
            mWasSyncedOnStartup = mWasSyncedOnStartup == null
                    ? isSynced : mWasSyncedOnStartup;
            mSyncButt.setEnabled(!isSyncing);
            mSyncButt.setText(isSynced ? R.string.simple_sync_exclude : R.string.simple_sync_include);
        } else {
            mWasSyncedOnStartup = false;
            mSyncButt.setEnabled(true);
            mSyncButt.setText(R.string.sync_settings);
        }
    }

    private void updateGTasksButton() {
        // Unpaid users always see the add label, because the synced state is not consulted.
        if (MyApp.getInstance().isPaid()) {
            boolean isSynced = GTasksSupport.isSynced(mId, mType == 2);
            mGTasks.setText(isSynced ? R.string.gtasks_delete : R.string.gtasks_add);
        } else {
            mGTasks.setText(R.string.gtasks_add);
        }
    }

    /**
     * Entry point for external cloud-sync updates; the null checks cover a dialog whose view is
     * not built yet, or type 1 where mGTasks is never set.
     */
    public void updateMsgFromCloudSync() {
        if (mSyncButt != null) {
            updateCloudSyncButton(getActivity());
        }
        if (mGTasks != null) {
            updateGTasksButton();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 15 is the request code passed to requestPermissions in onClick, and the two must match.
        // Only the first result, WRITE_CALENDAR in that request, is checked.
        if (requestCode == 15) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mHasCalendarPermission = true;
                if (mGrantCalendarPermission != null) {
                    mGrantCalendarPermission.setVisibility(View.GONE);
                    mGrantCalendarPermission.setOnClickListener(null);
                }
                updateCalendarButton();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        final Bundle args = requireArguments();
        final long scheduleId = args.getLong("_id");
        // Derived from the field rather than the arguments, so it matches the type used by the
        // other methods.
        final boolean manual = mType == 0;
        final DB db = DB.get();
        FragmentActivity act = getActivity();
        int id = v.getId();
        if (id == R.id.grant_calendar_permission) {
            requestPermissions(new String[] { Manifest.permission.WRITE_CALENDAR,
                                              Manifest.permission.READ_CALENDAR }, 15);
        } else if (id == R.id.add_to_calendar) {
            if (act != null) {
                long id1;
                // Manual schedules store calendar entries under a started id. A result of -1 means
                // none exists yet and is handled in the add branch.
                if (manual) {
                    id1 = db.startedIdForManualSchedule(scheduleId);
                } else {
                    id1 = scheduleId;
                }
                // The button stays disabled until the finish broadcast calls updateCalendarButton,
                // which re-enables it from permission and calendar state.
                v.setEnabled(false);
                // One-shot receiver that unregisters itself on the first finish broadcast. It
                // recomputes the started id instead of reusing id1, because the add branch may
                // have created that id after registration. It then refreshes the label and the
                // main list.
                ContextCompat.registerReceiver(context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        context.unregisterReceiver(this);
                        mCalendarHasEntries = db.hasCalendarEntries(
                                manual ? db.startedIdForManualSchedule(scheduleId) : scheduleId);
                        updateCalendarButton();
                        MainActivity a = (MainActivity) getActivity();
                        if (a != null) {
                            a.sortChanged(-1, -1, -1);
                        }
                    }
                }, new IntentFilter("de.ixsatro.tt.DEVICE_CALENDAR_SYNC_FINISHED"),
                        ContextCompat.RECEIVER_EXPORTED);
                // Existing entries are removed through a queued job with id 657 on
                // DeviceCalendarSyncService. Otherwise DeviceCalendarActivity is launched through
                // MainActivity so the add result returns there.
                if (mCalendarHasEntries) {
                    DeviceCalendarSyncService.enqueueWork(context,
                            DeviceCalendarSyncService.class, 657,
                            new Intent(context, DeviceCalendarSyncService.class)
                                    .setAction("de.ixsatro.tt.gcalendar.del")
                                    .putExtra("de.ixsatro.tt.gcalendar.id", id1));
                } else {
                    if (id1 == -1) id1 = db.addStartedForManualSchedule(scheduleId);
                    if (act instanceof MainActivity) {
                        ((MainActivity) act).getStartAddToCalendar().launch(
                                new Intent(context, DeviceCalendarActivity.class)
                                        .putExtra("de.ixsatro.tt.gcalendar.id", id1)
                                        .putExtra("de.ixsatro.tt.gcalendar.manual", manual));
                    }
                }
            }
        } else if (id == R.id.add_to_google_tasks) {
            // Checks run in order. Unpaid users get the paying-users dialog. A plugin version
            // below 3 opens the install dialog. The info dialog shows on the very first tap or
            // when not logged in.
            if (MyApp.getInstance().isPaid()) {
                if (MyApp.getInstance().getSiSyVersion() >= 3) {
                    SharedPreferences prefs = MyApp.getDefaultPrefs();
                    // The counter rises on every tap, whatever happens next. The first tap stores
                    // 1 and always shows the info dialog; a second tap stores 2 and proceeds if
                    // logged in.
                    int runs = prefs.getInt("gtasks_runs", 0) + 1;
                    prefs.edit().putInt("gtasks_runs", runs).apply();
                    if (runs != 1 && GTasksSupport.isLoggedIn(context)) {
                        v.setEnabled(false);
                        // Re-enables the button and refreshes its label once the plugin broadcasts
                        // a cloud-sync update, then unregisters so it fires only once.
                        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent inte) {
                                context.unregisterReceiver(this);
                                v.setEnabled(true);
                                updateGTasksButton();
                            }
                        }, new IntentFilter("de.ixsatro.tt.CLOUDSYNC_UPDATE"), ContextCompat.RECEIVER_EXPORTED);
                        // The plugin receives "s" for a started schedule (type 2) and "p"
                        // otherwise, plus the name from the matching table.
                        boolean startedId = mType == 2;
                        String type = startedId ? "s" : "p";
                        DB db1 = DB.get();
                        String name = startedId ? db1.queryStartedScheduleName(scheduleId) :
                                db1.queryScheduleName(scheduleId);
                        ComponentName comp = new ComponentName("de.ixsatro.tt.plugin.simplesync",
                                "de.ixsatro.tt.plugin.gtasks.GTasksService");
                        // Toggles the item. A synced item gets the DELETE request and is then
                        // marked unsynced; an unsynced one is marked synced before the ADD
                        // request. The explicit component routes both intents to the plugin
                        // service.
                        if (GTasksSupport.isSynced(scheduleId, startedId)) {
                            context.startService(new Intent(
                                    MyApp.getInstance().makeAuthority(".plugin.gtasks.DELETE"))
                                            .setComponent(comp)
                                            .putExtra("_id", scheduleId)
                                            .putExtra("type", type)
                                            .putExtra("name", name)
                                            .putExtra("de.ixsatro.tt.plugin.simplesync.MainActivity.a",
                                                    MyApp.getInstance().isPaid())
                            );
                            GTasksSupport.unsync(scheduleId, startedId);
                        } else {
                            GTasksSupport.sync(scheduleId, startedId);
                            context.startService(new Intent(
                                    MyApp.getInstance().makeAuthority(".plugin.gtasks.ADD"))
                                            .setComponent(comp)
                                            .putExtra("_id", scheduleId)
                                            .putExtra("type", type)
                                            .putExtra("name", name)
                                            .putExtra("de.ixsatro.tt.plugin.simplesync.MainActivity.a",
                                                    MyApp.getInstance().isPaid())
                            );
                        }
                    } else {
                        new GTasksInfoDialog().show(getChildFragmentManager(),
                                "gtasks_infos");
                    }
                } else {
                    SimpleSyncInstall simpleSyncInstall = new SimpleSyncInstall();
                    simpleSyncInstall.show(getChildFragmentManager(),
                            simpleSyncInstall.getDialogTag());
                }
            } else {
                showDialog(new OnlyForPayingUsersDialog(), "only_for_paying_users");
            }
        } else if (id == R.id.export) {
            if (act != null) {
                ((MainActivity) act).showExportDialog(mId, manual);
            }
        } else if (id == R.id.synchronize) {
            // With no sync plugin installed this opens the install dialog, and with sync off it
            // opens the sync-down dialog. When sync is on, an unsynced item gets the upload dialog
            // and a synced one gets an exclude confirmation. Both sync-on paths disable the button
            // until updateCloudSyncButton re-enables it.
            if (SyncSupport.isInstalled()) {
                if (SyncSupport.isSyncEnabled(context)) {
                    boolean isStarted = mType == 2;
                    if (!SyncSupport.isSynced(mId, isStarted)) {
                        v.setEnabled(false);
                        SimpleSyncUploadDialog dialog = new SimpleSyncUploadDialog();
                        Bundle b = new Bundle();
                        b.putLong("scheduleid", mId);
                        b.putBoolean("started_id", isStarted);
                        b.putBoolean("manual", mType == 0);
                        // Passed through from this dialog's own arguments; it reads as 0 when the
                        // caller did not supply it.
                        b.putLong("last_changed",
                                args.getLong("last_changed"));
                        dialog.setArguments(b);
                        showDialog(dialog, dialog.getDialogTag());
                    } else {
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(R.string.simple_sync_exclude)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok,
                                        (dialogInterface, i) -> {
                                            v.setEnabled(false);
                                            SyncSupport.removeSynchronization(mId, mType);
                                        }
                                )
                                .show();
                    }
                } else {
                    showDialog(new SimpleSyncDownDialog(), "simple_sync_down");
                }
            } else {
                SimpleSyncInstall simpleSyncInstall = new SimpleSyncInstall();
                showDialog(simpleSyncInstall, "simple_sync_install");
            }
        } else if (id == R.id.start_now || id == R.id.start_now_with_options
                || id == R.id.start_later) {
            startSchedule(v.getId());
        }
    }

    /**
     * Maps each start button to MainActivity.startSchedule flags. start_now passes true and false,
     * with options passes true and true, and start_later passes false and true.
     */
    private void startSchedule(int id) {
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            if (id == R.id.start_now) {
                a.startSchedule(mId, true, false);
            } else if (id == R.id.start_now_with_options) {
                a.startSchedule(mId, true, true);
            } else if (id == R.id.start_later) {
                a.startSchedule(mId, false, true);
            }
        }
    }

    /**
     * Casts the host to ThemedActivity and reports false once the dialog is detached.
     */
    private boolean isFragmentOpAllowed() {
        ThemedActivity act = (ThemedActivity) getActivity();
        return act != null && act.isFragmentOpAllowed();
    }

    /**
     * Drops the request silently when fragment operations are not allowed right now.
     */
    private void showDialog(@NonNull DialogFragment fragment, String tag) {
        if (isFragmentOpAllowed()) {
            fragment.show(getChildFragmentManager(), tag);
        }
    }
}
