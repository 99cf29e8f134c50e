/*
 * Supplies list rows for the tasks of one schedule and tracks which rows get no calendar reminder.
 * Each row shows the task's name, its computed date range and its reminder times. The constructor
 * loads the schedule, computes its times and WBS, and gives each task a reminder list keyed by
 * task id that starts with the default reminder time. Exclusions are kept by row position in the
 * currently shown list, not by task id. getReminderResultMap drops the excluded tasks from that
 * shared map and returns it.
 */
package de.ixsatro.ttf.gcalendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceCalendarEventsAdapter extends BaseAdapter {
    private ArrayList<Task> mIncompleteTasks;
    private final Schedule mSchedule;
    private final HashMap<Long, ArrayList<Integer>> mReminders;
    private final SparseBooleanArray mItemsWithoutReminder; // all items are included unless excluded here
    private final View.OnClickListener mRemindersClickListener;
    /**
     * Scratch buffer that getReminderString reuses on each call, so its text is only valid until
     * the next call.
     */
    private final StringBuilder SB = new StringBuilder();

    /**
     * When isStartedId is false, scheduleId is still mapped through scheduleIdFromStartedId before
     * the schedule is loaded. In that case calc() computes the times instead of an absolute start
     * being set.
     */
    DeviceCalendarEventsAdapter(long scheduleId, boolean isStartedId, View.OnClickListener l) {
        final DB db = DB.get();
        mRemindersClickListener = l;
        if (isStartedId) {
            mSchedule = db.getStartedSchedule(scheduleId);
            // The stored start time is in milliseconds and is divided by 1000 to give seconds
            // before the int cast, e.g. 1,700,000,000,000 ms becomes 1,700,000,000 s.
            long startTime = db.startTimeFromStartedId(scheduleId) / 1000;
            mSchedule.setAbsoluteTime((int) startTime);
        } else {
            mSchedule = db.getSchedule(db.scheduleIdFromStartedId(scheduleId));
            mSchedule.calc();
        }
        mSchedule.calcWBS();
        final int defaultReminderTime = DeviceCalendarDetailsView.getDefaultReminderTime();
        final int size = mSchedule.size();
        mItemsWithoutReminder = new SparseBooleanArray(size);
        mReminders = new HashMap<>(size);
        for(int i = 0; i < size; ++i) {
            // Capacity 3 leaves room for added reminders, but each task starts with exactly one
            // entry, the current default.
            ArrayList<Integer> val = new ArrayList<>(3);
            val.add(defaultReminderTime);
            mReminders.put(mSchedule.getByPosition(i).id, val);
        }
    }

    /**
     * A null mIncompleteTasks means that positions index the whole schedule; otherwise they index
     * a snapshot of the incomplete tasks taken here.
     */
    void showCompletedTasks(boolean show) {
        if (show) {
            mIncompleteTasks = null;
        } else {
            mIncompleteTasks = mSchedule.getIncompleteTasks();
        }
        notifyDataSetChanged();
    }

    private Task getTaskByPosition(int position) {
        return mIncompleteTasks == null ? mSchedule.getByPosition(position) : mIncompleteTasks.get(position);
    }

    @Override
    public int getCount() {
        return mIncompleteTasks == null ? mSchedule.size() : mIncompleteTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return getTaskByPosition(position);
    }

    @Override
    public long getItemId(int position) {
        final Task task = getTaskByPosition(position);
        return task.id;
    }

    /**
     * Joins every reminder value as a duration string, multiplying each value by 60 first, e.g. 15
     * becomes 900. A task with no map entry or an empty list yields "".
     */
    private String getReminderString(Context context, long taskId) {
        final StringBuilder sb = SB;
        sb.setLength(0);
        final ArrayList<Integer> reminders = getRemindersForTaskId(taskId);
        if (reminders != null) {
            for(int r = 0; r < reminders.size(); ++r) {
                sb.append(Utils.getDurationString(context, reminders.get(r) * 60)).append(", ");
            }
            // Cuts off the trailing ", ", e.g. "A, B, " becomes "A, B"; the guard covers an empty
            // list, where nothing was appended.
            if (sb.length() >= 2) {
                sb.setLength(sb.length() - 2);
            }
        }
        return sb.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        // The three TextViews are cached in the view's tag so that recycled rows skip
        // findViewById. The click listener is attached only once per inflated view, and the task
        // it refers to comes from the per-bind tag on tv[2].
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_calendar_listitem, parent, false);
            TextView[] tv = new TextView[3];
            tv[0] = convertView.findViewById(R.id.text1);
            tv[1] = convertView.findViewById(R.id.text2);
            tv[2] = convertView.findViewById(R.id.reminders);
            convertView.setTag(tv);
            tv[2].setOnClickListener(mRemindersClickListener);
        }

        final Task task = getTaskByPosition(position);

        // indent by outline level, at most 5 steps
        int f = Math.min(task.getOutlineLevel() - 1, 5);
        // Each indent step is a twentieth of the list width, e.g. outline level 3 in a 400 px list
        // gives f = 2 and w = 20, so 40 px of left padding; level 1 gets none.
        final int w = parent.getWidth() / 20;
        convertView.setPadding(f * w, 0, 0, 0);

        TextView[] tv = (TextView[]) convertView.getTag();
        tv[0].setText(task.getName());
        // Task times are in seconds and DateUtils expects milliseconds, hence the factor 1000.
        final long taskStartUTC = task.getCalculatedStartTime() * 1000;
        final long taskEndUTC = task.getCalculatedEndTime() * 1000;

        tv[1].setText(DateUtils.formatDateRange(context, taskStartUTC, taskEndUTC, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

        tv[2].setText(getReminderString(context, task.id));

        // A set flag marks the row as excluded: its text turns light gray and the reminders field
        // is disabled.
        boolean checked = mItemsWithoutReminder.get(position);
        boolean enabled = !checked;
        int color = context.getResources().getColor(checked ? R.color.light_gray : R.color.black);
        tv[0].setTextColor(color);
        tv[1].setTextColor(color);
        tv[2].setTextColor(color);
        tv[2].setEnabled(enabled);
        // Rebinding the task id here lets the shared reminders click listener tell which task was
        // tapped.
        tv[2].setTag(task.id);


        return convertView;
    }

    void toggleItemState(int position) {
        boolean selected = mItemsWithoutReminder.get(position);
        mItemsWithoutReminder.put(position, !selected);
        notifyDataSetChanged();
    }

    /**
     * The values are used as row positions, the same keys that getCheckedItems returns, so a saved
     * list can be put back. Positions are only ever added, never cleared.
     */
    void setCheckedItems(ArrayList<Integer> ids) {
        if (ids != null) {
            for(Integer id : ids) {
                mItemsWithoutReminder.put(id, true);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Only keys whose value is true are returned; positions toggled back to false stay in the
     * array but are skipped.
     */
    ArrayList<Integer> getCheckedItems() {
        ArrayList<Integer> selItems = new ArrayList<>(mItemsWithoutReminder.size());
        final int size = mItemsWithoutReminder.size();
        for(int i = 0; i < size; ++i) {
            if (mItemsWithoutReminder.valueAt(i)) {
                selItems.add(mItemsWithoutReminder.keyAt(i));
            }
        }
        return selItems;
    }

    Schedule getSchedule() {
        return mSchedule;
    }

    ArrayList<Integer> getRemindersForTaskId(long taskId) {
        return mReminders.get(taskId);
    }

    /**
     * The group is the task itself if it is a parent, otherwise its parent. The parent id is added
     * if the group list lacks it. Reminder lists of every group member except taskId are returned,
     * and an entry is null for an id with no map entry. The result is null when the task has no
     * parent (-1).
     */
    ArrayList<ArrayList<Integer>> getGroupRemindersForTaskId(long taskId) {
        Task task = mSchedule.get(taskId);
        long parentId = task.isParentTask() ? task.id : task.getParentTaskId();
        if (parentId != -1L) {
            ArrayList<ArrayList<Integer>> reminders;
            ArrayList<Long> ids = mSchedule.getTaskIdsInGroup(parentId);
            if (!ids.contains(parentId)) {
                ids.add(parentId);
            }
            final int size = ids.size();
            reminders = new ArrayList<>(size);
            for(int i = 0; i < size; ++i) {
                if (taskId != ids.get(i))
                {
                    reminders.add(getRemindersForTaskId(ids.get(i)));
                }
            }
            return reminders;
        }
        return null;
    }

    /**
     * Removes the entries from mReminders itself and returns that same map, so the removals stay
     * in the adapter after the call.
     */
    HashMap<Long, ArrayList<Integer>> getReminderResultMap() {
        int size = getCount();
        for(int i = 0; i < size; ++i) {
            if (mItemsWithoutReminder.get(i)) {
                mReminders.remove(getTaskByPosition(i).id);
            }
        }
        return mReminders;
    }

    /**
     * An empty array means that no row is excluded, so every task gets reminders.
     */
    void selectAll() {
        mItemsWithoutReminder.clear();
        notifyDataSetChanged();
    }
    /**
     * Only positions below the current count are flipped, so entries beyond a shorter
     * incomplete-task list keep their state.
     */
    void invertSelection() {
        int size = getCount();
        for(int i = 0; i < size; ++i) {
            mItemsWithoutReminder.put(i, !mItemsWithoutReminder.get(i));
        }
        notifyDataSetChanged();
    }
}
