package de.ixsatro.ttf.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.ixsatro.ttf.R;

/**
 * Asks which time interval to zoom to, offering only steps no longer than the current "duration"
 * argument in seconds. The chosen position maps to a length in seconds that is sent to the host
 * activity through ZoomPlusCallback, so the host must implement it.
 */
public final class ZoomPlusDialog extends DialogFragment {

    public interface ZoomPlusCallback {
        void zoom(int duration);
    }

    /**
     * Stays -1 until a row is tapped, so pressing OK with nothing chosen sends no zoom.
     */
    private int mSelectedItem = -1;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context ctx = getActivity();
        int duration = getArguments().getInt("duration");
        int index;
        // The number of offered steps grows with the duration. For example, 10 days is 864000
        // seconds, which is above the week limit of 604800 but not above 31 days, so the index is
        // 3 and the first three steps appear.
        if (duration > 365*24*3600) { // year
            index = 5;
        } else if (duration > 31*24*3600) { // month
            index = 4;
        } else if (duration > 7*24*3600) { // week
            index = 3;
        } else if (duration > 24*3600) { // day
            index = 2;
        } else {
            index = 1;
        }
        // Copies only the first index entries, so the resource array must hold at least five.
        final String[] items = new String[index];
        System.arraycopy(ctx.getResources().getStringArray(R.array.zoom_steps),
                         0, items, 0, index);
        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.set_time_interval)
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mSelectedItem = i;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Positions match the copied array order. In the 10-day example, choosing
                        // position 2 sends 604800.
                        int duration = switch (mSelectedItem) {
                            case 0 ->
                                3600; // 1h
                            case 1 ->
                                24 * 3600; // 1d
                            case 2 ->
                                7 * 24 * 3600; // 1w
                            case 3 ->
                                31 * 24 * 3600; // 1m
                            case 4 ->
                                365 * 24 * 3600; // 1y
                            default ->
                                -1;
                        };
                        if (duration != -1) {
                            ((ZoomPlusCallback) getActivity()).zoom(duration);
                        }
                    }
                })
                .create();
    }
}
