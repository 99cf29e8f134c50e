/*
 * Lets the user choose the main list's sort key, direction and whether completed items go last.
 * Each control writes its preference immediately and asks MainActivity to re-sort, so the OK
 * button only closes the dialog. The stored key is an integer from 0 to 4 that both switches
 * translate to and from radio button ids.
 */
package de.ixsatro.ttf.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.MainActivity;
import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

public final class SortMainListDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        View v = getLayoutInflater().inflate(R.layout.dialog_main_sort, null);
        boolean manual = getArguments().getBoolean("manual");
        SharedPreferences prefs = MyApp.getDefaultPrefs();
        int idx;
        // Any stored value outside 1 to 4 falls back to sorting by name. For example, a stored 3
        // checks the start-time button.
        switch (prefs.getInt("sort_edit_key", 0)) {
            case 1:
                idx = R.id.main_sort_duration;
                break;
            case 2:
                idx = R.id.main_sort_creation;
                break;
            case 3:
                idx = R.id.main_sort_start_time;
                break;
            case 4:
                idx = R.id.sort_progress;
                break;
            case 0:
            default:
                idx = R.id.main_sort_name;
                break;
        }
        RadioGroup g = v.findViewById(R.id.main_sort_group);
        // Progress sorting can be chosen only for manual lists; the button stays visible but
        // disabled otherwise.
        g.findViewById(R.id.sort_progress).setEnabled(manual);
        // The initial state is applied before any listener is attached, so restoring it neither
        // writes preferences nor triggers a re-sort.
        if (idx != g.getCheckedRadioButtonId()) g.check(idx);
        ToggleButton b = v.findViewById(R.id.main_sort_direction);
        boolean state = prefs.getBoolean("sort_edit_dir", true);
        if (state != b.isChecked()) b.setChecked(state);
        CheckBox cb = v.findViewById(R.id.completed_to_end_of_list);
        cb.setChecked(prefs.getBoolean("sort_edit_completed_to_eol", false));
        b.setOnCheckedChangeListener((compoundButton, s) -> {
            MyApp.getDefaultPrefs().edit().putBoolean("sort_edit_dir", s).apply();
            MainActivity a = (MainActivity) getActivity();
            if (a != null) {
                a.sortChanged(-1, -1, -1);
            }
        });
        g.setOnCheckedChangeListener((radioGroup, i) -> {
            // This mapping must mirror the switch above; an unknown id stores 0, matching the name
            // fallback there.
            int key = switch (i) {
                case R.id.main_sort_duration -> 1;
                case R.id.main_sort_creation -> 2;
                case R.id.main_sort_start_time -> 3;
                case R.id.sort_progress -> 4;
                case R.id.main_sort_name -> 0;
                default -> 0;
            };
            MyApp.getDefaultPrefs().edit().putInt("sort_edit_key", key).apply();
            MainActivity a = (MainActivity) getActivity();
            if (a != null) {
                a.sortChanged(-1, -1, -1);
            }
        });
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                MyApp.getDefaultPrefs().edit().putBoolean("sort_edit_completed_to_eol",
                        isChecked).apply();
                MainActivity a = (MainActivity) getActivity();
                if (a != null) {
                    a.sortChanged(-1, -1, -1);
                }
            }
        });
        return new AlertDialog.Builder(act)
                .setTitle(getString(R.string.sort))
                .setView(v)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
