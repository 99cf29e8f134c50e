/*
 * Editable list of reminder times in minutes, with an option to copy them into every list of group
 * reminders. setReminders takes the caller's lists by reference, keeps copies of them, and builds
 * one row per reminder: a spinner over a fixed table of times and a remove button. The rows are
 * followed by an add button while fewer than five reminders exist. Every edit changes the live
 * lists in place, keeps them sorted, copies them to the group lists when the checkbox is on, and
 * rebuilds all rows. revertChanges restores the copies into the same list objects.
 */
package de.ixsatro.ttf.gcalendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class DeviceCalendarDetailsView extends LinearLayout
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * The limit is checked only when drawing: at five rows the add button is left out, so the list
     * cannot grow past five through the UI.
     */
    private static final int MAX_NUMBER_OF_REMINDERS = 5;
    private final TextView mTitle, mSubTitle;
    private final LinearLayout mRemindersUI;
    private final CheckBox mApplyToGroup;
    private final ReminderTimesAdapter mTimesAdapter;
    /**
     * Copies taken in setReminders that revertChanges restores from. The group lists are copied
     * one by one so that later in-place edits do not reach them.
     */
    private final ArrayList<Integer> mOriginalReminders = new ArrayList<>();
    private final ArrayList<ArrayList<Integer>> mOriginalGroupReminders = new ArrayList<>();
    /**
     * Read from preferences once, when the view is built (10 if unset). It is used as the first
     * value when the list is empty.
     */
    private final int mDefaultReminderTime = getDefaultReminderTime();
    /**
     * These are the caller's own lists, not copies, so every edit made here is visible to whoever
     * passed them in.
     */
    private ArrayList<Integer> mReminders;
    private ArrayList<ArrayList<Integer>> mGroupReminders;
    private static final String PREF_APPLY_TO_GROUP = "DeviceCalendarDetailsView.mApplyToGroup";
    private static final String PREF_DEFAULT_REMINDER_TIME = "DeviceCalendarDetailsView" +
            ".mDefaultReminderTime";

    public DeviceCalendarDetailsView(@NonNull final Context context) {
        this(context, null);
    }

    public DeviceCalendarDetailsView(@NonNull final Context context,
                                     @Nullable final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTimesAdapter = new ReminderTimesAdapter();
        LayoutInflater.from(context).inflate(R.layout.device_calendar_details, this);
        mApplyToGroup = findViewById(R.id.apply_to_group);
        // The apply-to-group choice is kept in preferences and defaults to off.
        mApplyToGroup.setChecked(MyApp.getDefaultPrefs().getBoolean(PREF_APPLY_TO_GROUP, false));
        mApplyToGroup.setOnCheckedChangeListener(this);
        mTitle = findViewById(R.id.title);
        mSubTitle = findViewById(R.id.sub_title);
        mRemindersUI = findViewById(R.id.reminders);
    }

    void setTitle(final String title) {
        mTitle.setText(title);
    }

    void setSubTitle(final String subTitle) {
        mSubTitle.setText(subTitle);
    }

    void setReminders(final ArrayList<Integer> reminders,
                      final ArrayList<ArrayList<Integer>> groupReminders) {
        mOriginalReminders.clear();
        mOriginalReminders.addAll(reminders);
        mOriginalGroupReminders.clear();
        mReminders = reminders;
        mGroupReminders = groupReminders;
        if (groupReminders != null) {
            for (int i = 0; i < groupReminders.size(); ++i) {
                final ArrayList<Integer> original = new ArrayList<>(groupReminders.get(i));
                mOriginalGroupReminders.add(original);
            }
        }
        mApplyToGroup.setVisibility((mGroupReminders == null) ? GONE : VISIBLE);
        createRemindersUI();
    }

    /**
     * Restores the contents into the same list objects instead of replacing them, so the caller's
     * references see the originals again. It relies on the number of group lists matching the
     * snapshot.
     */
    void revertChanges() {
        if (mReminders != null) {
            mReminders.clear();
            mReminders.addAll(mOriginalReminders);
            if (mGroupReminders != null) {
                for (int i = 0; i < mGroupReminders.size(); ++i) {
                    final ArrayList<Integer> actual = mGroupReminders.get(i);
                    actual.clear();
                    actual.addAll(mOriginalGroupReminders.get(i));
                }
            }
            createRemindersUI();
        }
    }

    /**
     * Overwrites every group list with the current reminders while the checkbox is on. Unchecking
     * it later does not undo earlier copies.
     */
    private void applyToGroup() {
        if ((mGroupReminders != null) && mApplyToGroup.isChecked()) {
            for (int i = 0; i < mGroupReminders.size(); ++i) {
                final ArrayList<Integer> reminders = mGroupReminders.get(i);
                reminders.clear();
                reminders.addAll(mReminders);
            }
        }
    }

    /**
     * Rebuilds all rows from scratch after each change. Each row is tagged with its index so the
     * listeners can map a view back to its entry.
     */
    private void createRemindersUI() {
        if (mReminders == null)
            return;
        mRemindersUI.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final int count = mReminders.size();
        for (int i = 0; i < count; ++i) {
            final View current = inflater.inflate(R.layout.device_calendar_details_reminder,
                    mRemindersUI, false);
            mRemindersUI.addView(current);
            current.setTag(i);
            final int minutes = mReminders.get(i);
            final Spinner spinner = current.findViewById(R.id.spinner);
            final ImageButton remove = current.findViewById(R.id.button);
            spinner.setAdapter(mTimesAdapter);
            spinner.setSelection(mTimesAdapter.indexForValue(minutes));
            spinner.setOnItemSelectedListener(this);
            remove.setOnClickListener(this);
        }
        if (count < MAX_NUMBER_OF_REMINDERS) {
            final Button button = (Button) inflater.inflate(R.layout.device_calendar_details_add,
                    mRemindersUI, false);
            mRemindersUI.addView(button);
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                               final long id) {
        // The spinner's own tag holds its last position. Rows are freshly inflated, so the first
        // report after setSelection finds a null tag and is only recorded; building the UI
        // therefore does not count as an edit.
        final Integer oldPos = (Integer) parent.getTag();
        parent.setTag(position);
        if (oldPos == null || oldPos == position)
            return;
        parent.setTag(position);
        final View grandParent = (View) parent.getParent();
        // Relies on the spinner's direct parent being the row view that is tagged with its index.
        final int actualIdx = (Integer) grandParent.getTag();
        // Changing row 0 of [10, 30] to 60 gives [60, 30], which is sorted to [30, 60] before the
        // rows are rebuilt.
        mReminders.set(actualIdx, (Integer) mTimesAdapter.getItem(position));
        Collections.sort(mReminders);
        applyToGroup();
        createRemindersUI();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // nothing to do ...
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.add) {
            if (mReminders.isEmpty())
                mReminders.add(mDefaultReminderTime);
            else
                mReminders.add(mTimesAdapter.getNextValue(mReminders.get(mReminders.size() - 1)));
            Collections.sort(mReminders);
            applyToGroup();
            createRemindersUI();
        } else if (id == R.id.button) {
            final Object tag = ((View) v.getParent()).getTag();
            // actualIdx is an int, so remove deletes by position rather than searching for an
            // Integer value.
            final int actualIdx = (Integer) tag;
            mReminders.remove(actualIdx);
            applyToGroup();
            createRemindersUI();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Only stores the choice. The lists are copied to the group at the next edit.
        MyApp.getDefaultPrefs().edit()
                .putBoolean(PREF_APPLY_TO_GROUP, isChecked)
                .apply();
    }

    /**
     * Default minutes for a first reminder, 10 when never set. setDefaultReminderTime changes it
     * for views built afterwards.
     */
    public static int getDefaultReminderTime() {
        return MyApp.getDefaultPrefs().getInt(PREF_DEFAULT_REMINDER_TIME, 10);
    }

    public static void setDefaultReminderTime(final int minutes) {
        MyApp.getDefaultPrefs().edit()
                .putInt(PREF_DEFAULT_REMINDER_TIME, minutes)
                .apply();
    }

    /**
     * Fixed reminder table in minutes, from 1 up to 10080 (7 × 1440). It must stay ascending
     * because indexForValue uses a binary search.
     */
    public static final class ReminderTimesAdapter extends BaseAdapter {
        private final int[] mReminderTimes = new int[]{1, 5, 10, 15, 20, 25, 30, 45, 60, 120,
                360, 720, 1440, 1440 * 2, 10080};

        @Override
        public int getCount() {
            return mReminderTimes.length;
        }

        @Override
        public Object getItem(final int position) {
            return mReminderTimes[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            @SuppressLint("ViewHolder") final View res = convertView == null
                    ? LayoutInflater.from(parent.getContext()).inflate(
                    android.R.layout.simple_spinner_item, parent, false)
                    : convertView;
            final TextView view = (TextView) res;
            final String text =
                    Utils.getDurationString(parent.getContext(), mReminderTimes[position] * 60);
            view.setText(text);
            return res;
        }

        @Override
        public View getDropDownView(final int position, final View convertView,
                                    final ViewGroup parent) {
            @SuppressLint("ViewHolder") final View res = convertView == null
                    ? LayoutInflater.from(parent.getContext()).inflate(
                    android.R.layout.simple_spinner_dropdown_item, parent, false)
                    : convertView;
            final TextView view = (TextView) res;
            final String text =
                    Utils.getDurationString(parent.getContext(), mReminderTimes[position] * 60);
            view.setText(text);
            return res;
        }

        int indexForValue(final int minutes) {
            final int res = Arrays.binarySearch(mReminderTimes, minutes);
            // Any negative binary search result, meaning the value is not in the table, is reduced
            // to -1.
            return (res < 0) ? (-1) : res;
        }

        int getNextValue(final int minutes) {
            final int current = indexForValue(minutes);
            // An unknown value gives index -1 and therefore the first entry, 1. The last entry
            // maps to itself.
            return mReminderTimes[Math.min(current + 1, mReminderTimes.length - 1)];
        }
    }
}
