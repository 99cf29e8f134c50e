/*
 * Provides a compound view that holds one date and time in a calendar and edits it through date
 * and time buttons, picker dialogs, a "now" button and a popup of presets such as today, tomorrow,
 * next week, next month and an optional calculated time. Every change goes through
 * internalSetTime, which updates the calendar and the button labels. Changes from the pickers and
 * presets also set a changed flag that wasChanged reads and clears, and they notify an optional
 * OnUpdate listener with the old and new times in milliseconds. The buttons are looked up in
 * setupButtons after inflation, so the methods that use them need inflation to have finished
 * first.
 */
package de.ixsatro.ttf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import de.ixsatro.ttf.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateTimeButtons extends LinearLayout implements OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, PopupMenu.OnMenuItemClickListener {
	
	private DatePickerDialog mDatePicker;
	private TimePickerDialog mTimePicker;
	private Button mMoreButton;
	private Button mNowButton;
	private Button mDateButton;
	private Button mTimeButton;
	private OnUpdate mOnUpdate;
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;
	private DateFormat mDateTimeFormat;
	/**
	 * Set by every date or time change and cleared by wasChanged.
	 */
	private boolean mChanged = false;
	private final GregorianCalendar mCalendar = new GregorianCalendar();
	/**
	 * Optional extra time offered as the "calculated" popup entry; while null that entry stays
	 * hidden and cannot be chosen.
	 */
	private Long mCustomTime = null;
	/**
	 * Blocks the single listener call from setTime and setTimeToNow only; picker changes still
	 * notify.
	 */
	private boolean mAllowOnUpdate = true;
	
	public interface OnUpdate {
		void dateTimeUpdate(long oldTime, long newTime);
	}
	
	public DateTimeButtons(Context context) {
		this(context, null);
	}
	
	public DateTimeButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.date_time_buttons, this);
	}
	
	public void setOnUpdate(OnUpdate onUpdate) {
		mOnUpdate = onUpdate;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final GregorianCalendar now = new GregorianCalendar();
		switch (item.getItemId()) {
			// "now" leaves the current instant unchanged, including seconds.
			case R.id.now: {
				break;
			}
			case R.id.today: {
				setDefaultCalendarFields(now);
				break;
			}
			case R.id.tomorrow: {
				now.add(Calendar.DATE, 1);
				setDefaultCalendarFields(now);
				break;
			}
			case R.id.next_week: {
				// Moves to the next Monday that is strictly after today. DAY_OF_WEEK runs from
				// Sunday=1 to Saturday=7, so on a Sunday dow is 0 and 1 day is added. On a Monday
				// dow is 1 and 7 days are added, and on a Saturday dow is 6 and 2 days are added.
				final int dow = now.get(Calendar.DAY_OF_WEEK) - 1;
				final int [] map = {1, 7, 6, 5, 4, 3, 2};
				now.add(Calendar.DATE, map[dow]);
				setDefaultCalendarFields(now);
				break;
			}
			case R.id.next_month: {
				// Setting the day to 1 before adding the month avoids the month-length clamping;
				// from 31 January the result is 1 February, not the last day of February.
				now.set(Calendar.DATE, 1);
				now.add(Calendar.MONTH, 1);
				setDefaultCalendarFields(now);
				break;
			}
			case R.id.calculated: {
				// Returns false so the menu item is not consumed when no calculated time exists.
				if (mCustomTime == null) {
					return false;
				}
				now.setTimeInMillis(mCustomTime);
				break;
			}
			default: {
				return false;
			}
		}
		setTime(now.getTimeInMillis());
		return true;
	}
	
	private void setDefaultCalendarFields(GregorianCalendar now) {
		// Presets land on 08:00:00.000 of the chosen day.
		now.set(Calendar.HOUR_OF_DAY, 8);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
	}
	
	private DatePickerDialog getDatePicker() {
		// The dialog is created once with the calendar's value at that moment; onClick calls
		// updateDate before each show so the dialog starts from the current value.
		if (mDatePicker == null) {
			mDatePicker = new DatePickerDialog(getContext(), this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
		}
		return mDatePicker;
	}
	
	private TimePickerDialog getTimePicker() {
		if (mTimePicker == null) {
			mTimePicker = new TimePickerDialog(getContext(), this, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), Utils.is24HourFormat(getContext()));
		}
		return mTimePicker;
	}
	
	@NonNull
	private DateFormat getDateFormat() {
		if (mDateFormat == null) {
			mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		return mDateFormat;
	}
	
	@NonNull
	private DateFormat getTimeFormat() {
		if (mTimeFormat == null) {
			mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		}
		return mTimeFormat;
	}
	
	@NonNull
	private DateFormat getDateTimeFormat() {
		if (mDateTimeFormat == null) {
			mDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		}
		return mDateTimeFormat;
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// Wraps the superclass state together with the current time in milliseconds so the value
		// survives recreation.
		final Bundle bundle = new Bundle();
		bundle.putParcelable("instance_state", super.onSaveInstanceState());
		bundle.putLong("date_time", mCalendar.getTimeInMillis());
		return bundle;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle)state;
			// Restores the time without notifying the listener or marking the view as changed.
			internalSetTime(bundle.getLong("date_time"));
			Parcelable parcelable = bundle.getParcelable("instance_state");
			super.onRestoreInstanceState(parcelable);
		} else {
			super.onRestoreInstanceState(state);
		}
	}
	
	public void setUseTimeButton(boolean state) {
		mTimeButton.setVisibility(state ? VISIBLE : GONE);
	}
	
	public void setNowMode() {
		mNowButton.setVisibility(VISIBLE);
		mMoreButton.setVisibility(GONE);
	}
	
	public void setCustomTime(long customTime) {
		mCustomTime = Long.valueOf(customTime);
	}
	
	private void internalSetTime(long value) {
		mCalendar.setTimeInMillis(value);
		// The buttons are null until setupButtons has run, so only the calendar is set before
		// then.
		if (mDateButton != null) {
			mDateButton.setText(getDateFormat().format(mCalendar.getTime()));
		}
		if (mTimeButton != null) {
			mTimeButton.setText(getTimeFormat().format(mCalendar.getTime()));
		}
	}
	
	/**
	 * Sets the time and then makes exactly one listener call. The listener is detached while the
	 * two update helpers run, so they only set the changed flag. It is then reattached and called
	 * once with the old and new times, unless setAllowOnUpdate(false) was set.
	 */
	public void setTime(long value) {
		final long oldTime = mCalendar.getTimeInMillis();
		internalSetTime(value);
		final OnUpdate onUpdate = mOnUpdate;
		mOnUpdate = null;
		updateDateButton(oldTime);
		updateTimeButton(oldTime);
		mOnUpdate = onUpdate;
		if (onUpdate != null && mAllowOnUpdate) {
			onUpdate.dateTimeUpdate(oldTime, value);
		}
	}
	
	public void setTimeToNow() {
		final long oldTime = mCalendar.getTimeInMillis();
		// Truncates to the minute; for example 10:15:42.317 becomes 10:15:00.000. The rest follows
		// the same single-notification pattern as setTime.
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		final long now = mCalendar.getTimeInMillis();
		internalSetTime(now);
		final OnUpdate onUpdate = mOnUpdate;
		mOnUpdate = null;
		updateDateButton(oldTime);
		updateTimeButton(oldTime);
		mOnUpdate = onUpdate;
		if (onUpdate != null && mAllowOnUpdate) {
			onUpdate.dateTimeUpdate(oldTime, now);
		}
	}
	
	public void setAllowOnUpdate(boolean allowOnUpdate) {
		mAllowOnUpdate = allowOnUpdate;
	}
	
	public long getTime() {
		return mCalendar.getTimeInMillis();
	}
	
	@NonNull
	public GregorianCalendar getCalendar() {
		// Returns a copy, so callers cannot change the stored time without going through the
		// setters.
		return (GregorianCalendar)(mCalendar.clone());
	}
	
	/**
	 * Must run after the layout is inflated, because every button method and setEnabled
	 * dereference these fields.
	 */
	public void setupButtons() {
		mMoreButton = (Button)findViewById(R.id.more);
		mNowButton = (Button)findViewById(R.id.now);
		mDateButton = (Button)findViewById(R.id.date);
		mTimeButton = (Button)findViewById(R.id.time);
		mMoreButton.setOnClickListener(this);
		mNowButton.setOnClickListener(this);
		mDateButton.setOnClickListener(this);
		mTimeButton.setOnClickListener(this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupButtons();
	}
	
	@Override
	public void onClick(View v) {
		final GregorianCalendar calendar = mCalendar;
		if (v == mMoreButton) {
			// The popup is rebuilt on every click. When a custom time exists, the hidden
			// "calculated" item is shown, titled with that time in medium date and short time
			// format.
			final PopupMenu popup = new PopupMenu(getContext(), v);
			popup.setOnMenuItemClickListener(this);
			final Menu menu = popup.getMenu();
			final MenuInflater i = popup.getMenuInflater();
			i.inflate(R.menu.date_time_buttons, menu);
			if (mCustomTime != null) {
				final MenuItem mi = menu.findItem(R.id.calculated);
				if (mi != null) {
					final String text = getDateTimeFormat().format(new Date(mCustomTime.longValue()));
					mi.setTitle(text);
					mi.setVisible(true);
				}
			}
			popup.show();
		} else if (v == mNowButton) {
			setTimeToNow();
		} else if (v == mDateButton) {
			getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			getDatePicker().show();
		} else if (v == mTimeButton) {
			getTimePicker().updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			getTimePicker().show();
		}
	}

	/**
	 * Despite its name, it does not relabel the button; internalSetTime does that. It marks the
	 * view as changed and reports the calendar's current time to the listener, if one is attached.
	 */
	private void updateDateButton(long oldTime) {
		mChanged = true;
		final OnUpdate onUpdate = mOnUpdate;
		if (onUpdate != null) {
			onUpdate.dateTimeUpdate(oldTime, mCalendar.getTimeInMillis());
		}
	}

	private void updateTimeButton(long oldTime) {
		mChanged = true;
		final OnUpdate onUpdate = mOnUpdate;
		if (onUpdate != null) {
			onUpdate.dateTimeUpdate(oldTime, mCalendar.getTimeInMillis());
		}
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		final GregorianCalendar calendar = mCalendar;
		final long oldTime = calendar.getTimeInMillis();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		final long newTime = calendar.getTimeInMillis();
		internalSetTime(newTime);
		updateDateButton(oldTime);
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
		final GregorianCalendar calendar = mCalendar;
		final long oldTime = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final long newTime = calendar.getTimeInMillis();
		internalSetTime(newTime);
		updateTimeButton(oldTime);
	}
	
	public boolean wasChanged() {
		// Reading the flag clears it, so a second call returns false until another change happens.
		final boolean changed = mChanged;
		mChanged = false;
		return changed;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mMoreButton.setEnabled(enabled);
		mNowButton.setEnabled(enabled);
		mDateButton.setEnabled(enabled);
		mTimeButton.setEnabled(enabled);
	}
}
