/*
 * Dialog for adjusting the reminders of one task in the device calendar screen. It looks up the
 * task by the "taskid" argument through the activity's events adapter. It then fills a
 * DeviceCalendarDetailsView with the task name, its date range and the adapter's reminder lists,
 * and lets that view edit the lists. Apply refreshes the adapter; Revert or cancelling restores
 * the lists to their state when the dialog was built.
 */
package de.ixsatro.ttf.gcalendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.R;
import de.ixsatro.ttf.core.Task;

public final class DetailsDialog extends DialogFragment {

    /**
     * Set only when the dialog was built with content, so onCancel has nothing to revert
     * otherwise.
     */
    @Nullable private DeviceCalendarDetailsView mContent;

    @Override public void onCancel(@NonNull final DialogInterface dialog) {
        if (mContent != null) {
            mContent.revertChanges();
        }
        super.onCancel(dialog);
    }

    @Override @NonNull public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        final DeviceCalendarDetailsView content = new DeviceCalendarDetailsView(getContext());
        final FragmentActivity a = getActivity();
        final Bundle args = getArguments();

        // When the host is not a DeviceCalendarActivity or there are no arguments, an empty dialog
        // with no title or buttons is returned.
        if ((a instanceof DeviceCalendarActivity) && (args != null)) {
            final long taskId = args.getLong("taskid");
            final DeviceCalendarEventsAdapter adapter =
                    ((DeviceCalendarActivity) a).getMEventsListAdapter();
            final Task task = adapter.getSchedule().get(taskId);
            content.setTitle(task.getName());
            // The task times are multiplied by 1000 because formatDateRange takes milliseconds, so
            // they are held in seconds.
            content.setSubTitle(DateUtils.formatDateRange(getContext(),
                    task.getCalculatedStartTime() * 1000L,
                    task.getCalculatedEndTime() * 1000L,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            content.setReminders(adapter.getRemindersForTaskId(taskId),
                    adapter.getGroupRemindersForTaskId(taskId));
            mContent = content;

            final DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    adapter.notifyDataSetChanged();
                } else {
                    content.revertChanges();
                }
            };
            b.setTitle(R.string.adjust_reminders)
                    .setView(content)
                    .setPositiveButton(R.string.apply, onClickListener)
                    .setNegativeButton(R.string.revert, onClickListener);
        }
        return b.create();
    }
}
