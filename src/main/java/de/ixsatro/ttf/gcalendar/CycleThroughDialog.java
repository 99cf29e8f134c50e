/*
 * Dialog that lets the user choose one entry of a color palette, showing each color as a row in a
 * single-choice list. The palette and the current index come from the fragment arguments under
 * "palette" and "palette_idx", and that index is checked at the start. On OK the checked position
 * is stored as the cycle-through palette index, but only if it lies inside the palette and differs
 * from the starting index.
 */
package de.ixsatro.ttf.gcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

import java.util.ArrayList;
import java.util.List;

public final class CycleThroughDialog extends DialogFragment {

    @Override @NonNull public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        @SuppressLint("InflateParams") final View content = getLayoutInflater()
                .inflate(R.layout.dialog_cycle_through_palette, null);
        final ArrayList<Integer> palette = requireArguments()
                .getIntegerArrayList("palette");
        final int paletteIdx = requireArguments()
                .getInt("palette_idx");
        final CycleThroughAdapter lvAdapter = new CycleThroughAdapter(activity,
                android.R.layout.simple_list_item_single_choice, palette);
        final ListView lv = content.findViewById(R.id.list);
        lv.setAdapter(lvAdapter);
        lv.setItemChecked(paletteIdx, true);

        return new AlertDialog.Builder(activity)
                .setView(content)
                .setTitle(R.string.calendar_opt_cycle_through_palette)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    final int checked = lv.getCheckedItemPosition();
                    // With a palette of four colors and a starting index of 1, choosing 3 stores
                    // 3. Choosing 1 again, or having no checked row (-1), writes nothing.
                    if ((checked >= 0) && ((palette != null) && (checked < palette.size()))
                            && (checked != paletteIdx)) {
                        MyApp.getDefaultPrefs().edit()
                                .putInt("DeviceCalendarActivity.PREF_CYCLE_THROUGH_PALETTE_IDX",
                                        checked)
                                .apply();
                    }
                })
                .create();
    }

    /**
     * Turns each palette entry into a bare color swatch.
     */
    private static final class CycleThroughAdapter extends ArrayAdapter<Integer> {

        CycleThroughAdapter(@NonNull final Context context, final int resource,
                            @NonNull final List<Integer> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable final View convertView,
                            @NonNull final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // A null entry falls back to white. The row text is cleared because ArrayAdapter would
            // otherwise show the integer's toString value.
            final Integer color = getItem(position);
            view.setBackgroundColor((color != null) ? color : Color.WHITE);
            ((TextView) view).setText("");
            return view;
        }
    }
}
