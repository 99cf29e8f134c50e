/*
 * Lets the user pick custom colors for groups and tasks in the device calendar view. The current
 * values are read from preferences, or the class defaults, into two fields and shown as swatch
 * backgrounds. Tapping a swatch opens a color picker whose callback updates the matching field and
 * swatch, and Reset puts both back to the defaults. Nothing is persisted until OK, which writes
 * both fields at once; Cancel drops every change. The open picker is tracked so that onStop can
 * dismiss it.
 */
package de.ixsatro.ttf.gcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.devmil.common.ui.color.ColorSelectorDialog;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

public final class ColorSelectionDialog extends DialogFragment implements View.OnClickListener {
    private View mGroupView, mTaskView;
    /**
     * Pending colors. The picker and Reset edit them, and they are saved only on OK.
     */
    private int mGroupColor, mTaskColor;
    private SharedPreferences mPrefs;
    /**
     * The picker currently shown, or null. Each swatch tap replaces it.
     */
    private ColorSelectorDialog mDialog;

    @Override @NonNull
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        @SuppressLint("InflateParams") final View content = getLayoutInflater()
                .inflate(R.layout.dialog_calendar_colors, null);
        mPrefs = MyApp.getDefaultPrefs();
        mGroupColor = mPrefs.getInt("DeviceCalendarActivity.PREF_COLOR_OPTION_GROUPS",
                DeviceCalendarActivity.DEFAULT_GROUPS_COLOR);
        mTaskColor = mPrefs.getInt("DeviceCalendarActivity.PREF_COLOR_OPTION_TASKS",
                DeviceCalendarActivity.DEFAULT_TASKS_COLOR);
        mGroupView = content.findViewById(R.id.groups);
        mGroupView.setBackgroundColor(mGroupColor);
        mTaskView = content.findViewById(R.id.tasks);
        mTaskView.setBackgroundColor(mTaskColor);
        mGroupView.setOnClickListener(this);
        mTaskView.setOnClickListener(this);
        content.findViewById(R.id.reset).setOnClickListener(this);

        final FragmentActivity activity = getActivity();

        return new AlertDialog.Builder(activity)
                .setView(content)
                .setTitle(R.string.calendar_opt_custom_colors)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        mPrefs.edit()
                                .putInt("DeviceCalendarActivity.PREF_COLOR_OPTION_GROUPS",
                                        mGroupColor)
                                .putInt("DeviceCalendarActivity.PREF_COLOR_OPTION_TASKS",
                                        mTaskColor)
                                .apply())
                .create();
    }


    @Override public void onStop() {
        super.onStop();
        // Dismisses a picker that is still showing when the fragment stops, so it does not stay
        // open after the fragment has stopped.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.groups) {
            // The picker starts at the pending group color, so reopening it shows the last choice
            // even before OK is pressed.
            mDialog = new ColorSelectorDialog(v.getContext(),
                    color -> {
                        mGroupColor = color;
                        mGroupView.setBackgroundColor(color);
                    }, mGroupColor);
            mDialog.show();
        } else if (id == R.id.tasks) {
            mDialog = new ColorSelectorDialog(v.getContext(),
                    color -> {
                        mTaskColor = color;
                        mTaskView.setBackgroundColor(color);
                    }, mTaskColor);
            mDialog.show();
        } else if (id == R.id.reset) {
            // Reset changes only the pending values and the swatches. The defaults reach
            // preferences only if OK follows.
            mGroupView.setBackgroundColor(DeviceCalendarActivity.DEFAULT_GROUPS_COLOR);
            mTaskView.setBackgroundColor(DeviceCalendarActivity.DEFAULT_TASKS_COLOR);
            mGroupColor = DeviceCalendarActivity.DEFAULT_GROUPS_COLOR;
            mTaskColor = DeviceCalendarActivity.DEFAULT_TASKS_COLOR;
        }
    }
}
