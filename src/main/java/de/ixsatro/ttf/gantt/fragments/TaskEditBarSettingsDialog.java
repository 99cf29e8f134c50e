/*
 * Settings dialog for the task edit bar. It loads three preferences into two checkboxes and a
 * spinner, and writes them back only when OK is pressed. The spinner value is stored as its
 * position, not as a time, so the int array resource is used only to clamp that position. After
 * saving, the scroll restriction is also pushed to the live Gantt view when the current project
 * fragment is a GanttFragment; the other two settings are only stored. Cancel leaves the
 * preferences untouched.
 */
package de.ixsatro.ttf.gantt.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.ScheduleActivity;
import de.ixsatro.ttf.gantt.AbstractProjectFragment;
import de.ixsatro.ttf.gantt.GanttFragment;

public final class TaskEditBarSettingsDialog extends DialogFragment {

    @NonNull @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        final View content = getLayoutInflater().inflate(R.layout.task_edit_bar_settings, null);
        final CheckBox restrictScroll = content.findViewById(R.id.restrict_scrolling);
        final CheckBox showEditBar = content.findViewById(R.id.show_bar);
        final Spinner hideSpinner = content.findViewById(R.id.hide_spinner);
        final int[] hideTimesInt = getResources().getIntArray(R.array.task_edit_bar_hide_times_int);

        final SharedPreferences prefs = MyApp.getDefaultPrefs();
        restrictScroll.setChecked(prefs.getBoolean("restrict_scrolling_to_project_bounds", true));
        showEditBar.setChecked(prefs.getBoolean("task_edit_bar_show", true));

        // Clamps the stored position into the spinner's range. With five entries a stored 7
        // becomes 4, a negative value becomes 0, and an unset value gives 3.
        int hideTimeIdx = Math.min(hideTimesInt.length - 1, prefs.getInt("task_edit_bar_delay", 3));
        hideTimeIdx = Math.max(0, hideTimeIdx);
        hideSpinner.setSelection(hideTimeIdx);

        return new AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final boolean scroll = restrictScroll.isChecked();
                    MyApp.getDefaultPrefs().edit()
                            .putBoolean("restrict_scrolling_to_project_bounds", scroll)
                            .putBoolean("task_edit_bar_show", showEditBar.isChecked())
                            .putInt("task_edit_bar_delay", hideSpinner.getSelectedItemPosition())
                            .apply();
                    // The activity is fetched again when OK is pressed. If the fragment is
                    // detached, getActivity returns null and only the preferences change.
                    final ScheduleActivity schedule = (ScheduleActivity) getActivity();
                    if (schedule != null) {
                        final AbstractProjectFragment prjFragment = schedule.getPrjFragment();
                        if (prjFragment instanceof GanttFragment)
                            ((GanttFragment) prjFragment).getGantt().setRestrictScrollToProjectBounds(scroll);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

}
