/*
 * Shows a settings dialog with one spinner for the default reminder time, preselected at the
 * stored value. Each selection is saved at once through setDefaultReminderTime, so the OK button
 * only closes the dialog.
 */
package de.ixsatro.ttf.gcalendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import de.ixsatro.ttf.R;

public final class SettingsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View root = getLayoutInflater().inflate(R.layout.dialog_device_calendar_settings, null);

        final Spinner spinner = root.findViewById(R.id.default_reminder_spinner);

        final DeviceCalendarDetailsView.ReminderTimesAdapter adapter = new DeviceCalendarDetailsView.ReminderTimesAdapter();
        spinner.setAdapter(adapter);
        // The stored default is mapped to its spinner position through indexForValue.
        spinner.setSelection(adapter.indexForValue(DeviceCalendarDetailsView.getDefaultReminderTime()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are Integer reminder values, and the selected one becomes
                // the new default at once.
                DeviceCalendarDetailsView.setDefaultReminderTime((Integer) adapter.getItem(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        builder.setTitle(R.string.settings)
               .setView(root)
               .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
