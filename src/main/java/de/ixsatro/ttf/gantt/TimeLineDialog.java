/*
 * Lets the user pick the default, alternative or custom Gantt time line, where each entry pairs a
 * time in seconds with a number of sub-lines, and edit the custom one. The custom list is stored
 * in preferences as two comma-separated strings of equal length, and the chosen time line is saved
 * as soon as the spinner changes. On OK the edited custom list is written back and the choice is
 * applied to GanttCalculator, then the host activity, which must implement TimeLineCallback, is
 * told. The nested EditDialog and CopyDialog run as child fragments and call add and copy on this
 * dialog through getParentFragment.
 */
package de.ixsatro.ttf.gantt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class TimeLineDialog extends DialogFragment implements View.OnClickListener {
	
	public static final String PREF_TIME_LINE = "time_line";
	
	public static final int TIME_LINE_DEFAULT = 0;
	public static final int TIME_LINE_ALTERNATIVE = 1;
	public static final int TIME_LINE_CUSTOM = 2;
	
	private static final String PREF_CUSTOM_TIME_LINE = "custom_time_line";
	private static final String PREF_CUSTOM_SUB_LINES = "custom_sub_lines";

	public interface TimeLineCallback {
		public void timeLineChanged();
	}
	
	private int mCurrentTimeLine;
	/**
	 * Read in onCreateDialog, so it is null before the dialog is created.
	 */
	public SharedPreferences mPrefs;
	private TimeLineAdapter mAdapter;
	/**
	 * Set by add, copy and delete; OK only writes the custom list to preferences when this is
	 * true.
	 */
	private boolean mCustomChanged = false;
	/**
	 * mOrigCustomTimeLine is a copy of the stored list and stays null when preferences held no
	 * valid list, so OK then saves any changed list.
	 */
	private ArrayList<Pair<Integer, Integer>> mCustomTimeLine, mOrigCustomTimeLine;
	private ListView mList;
	/**
	 * Shared by the adapter and the OK handler; once OK switches it to ascending, later adapter
	 * sorts use that direction too.
	 */
	private final PairComparator mPairComp = new PairComparator();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Orders entries by time alone; descending unless setAscending(true), by negating the Integer
	 * comparison.
	 */
	private static class PairComparator implements Comparator<Pair<Integer, Integer>>
	{
		private boolean mAscending = false;
		public void setAscending(boolean a) { mAscending = a; }
		@Override
		public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
			return (mAscending ? 1: -1) * ((Integer)o1.first).compareTo(o2.first);
		}
		
	}
	
	/**
	 * Returns null when no time line is stored, when the two strings split into different counts,
	 * or when any part is not an integer. For example "60,3600" and "4,2" give [(60,4),(3600,2)].
	 */
	public static ArrayList<Pair<Integer, Integer>> getListFromPrefs(SharedPreferences prefs) {
		final String timeLine = prefs.getString(PREF_CUSTOM_TIME_LINE, null);
		ArrayList<Pair<Integer, Integer>> res = null;
		if(timeLine != null) {
			final String subLines = prefs.getString(PREF_CUSTOM_SUB_LINES, null);
			final String[] tl = timeLine.split(",");
			final String[] sl = subLines.split(",");
			if(tl.length == sl.length && tl.length > 0) {
				res = new ArrayList<Pair<Integer,Integer>>(tl.length);
				try {
					for(int i = 0; i < tl.length; i++) {
						res.add(Pair.create(Integer.parseInt(tl[i]), Integer.parseInt(sl[i])));
					}
				} catch (NumberFormatException e) {
					res = null;
				}
			}
		}
		return res;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		final View userView = getLayoutInflater().inflate(R.layout.dialog_timeline, null);
		
		mPrefs = MyApp.getDefaultPrefs();
		mCurrentTimeLine = mPrefs.getInt(PREF_TIME_LINE, TIME_LINE_DEFAULT);
		
		mCustomTimeLine = getListFromPrefs(mPrefs);
		// An invalid stored list is removed from preferences, and the editor starts from a copy of
		// the default time line.
		if(mCustomTimeLine == null) {
			if(mPrefs.contains(PREF_CUSTOM_TIME_LINE))
				mPrefs.edit().putString(PREF_CUSTOM_TIME_LINE, null).putString(PREF_CUSTOM_SUB_LINES, null).apply();
			mCustomTimeLine = toList(GanttCalculator.getDefaultTimeline(), GanttCalculator.getDefaultSublines());
		} else {
			mOrigCustomTimeLine = new ArrayList<Pair<Integer,Integer>>(mCustomTimeLine);
		}
		
		final View copyView = userView.findViewById(R.id.copy);
		copyView.setOnClickListener(this);
		final View addView = userView.findViewById(R.id.add);
		addView.setOnClickListener(this);
		final View delView = userView.findViewById(R.id.delete);
		delView.setOnClickListener(this);
		
		((TextView)userView.findViewById(R.id.header)).setText(R.string.time_line_header);
		mList = (ListView)userView.findViewById(R.id.timeline_list);
		// The adapter is created and filled before it is attached to the list.
		setTimeLine(mAdapter = new TimeLineAdapter(), mCurrentTimeLine, copyView, addView, delView);
		mList.setAdapter(mAdapter);
		
		final Spinner timeLineSpinner = (Spinner)userView.findViewById(R.id.timeline_spinner);
		// Assumes the spinner's entries are in the order of the TIME_LINE_ constants, since
		// positions are stored as the time line id.
		timeLineSpinner.setSelection(mCurrentTimeLine);
		timeLineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrentTimeLine = position;
				mPrefs.edit().putInt(PREF_TIME_LINE, position).apply();
				setTimeLine(mAdapter, position, copyView, addView, delView);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		return new AlertDialog.Builder(activity).setTitle(R.string.time_line).setView(userView).setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					if(mCustomChanged) {
						// Entries are saved in ascending time order, matching what
						// getListFromPrefs reads back. An empty custom list is not saved, so the
						// preferences keep their previous value.
						if(mOrigCustomTimeLine == null || !mOrigCustomTimeLine.equals(mCustomTimeLine)) {
							if(mCustomTimeLine.size() > 0) {
								mPairComp.setAscending(true);
								Collections.sort(mCustomTimeLine, mPairComp);
								final StringBuilder timeLine = new StringBuilder(), sublines = new StringBuilder();
								for(int i = 0; i < mCustomTimeLine.size(); i++) {
									timeLine.append(mCustomTimeLine.get(i).first).append(',');
									sublines.append(mCustomTimeLine.get(i).second).append(',');
								}
								// Drops the trailing comma; the max guard keeps an empty builder
								// at length zero.
								timeLine.setLength(Math.max(0, timeLine.length() - 1));
								sublines.setLength(Math.max(0, sublines.length() - 1));
								mPrefs.edit().putString(PREF_CUSTOM_TIME_LINE, timeLine.toString())
										.putString(PREF_CUSTOM_SUB_LINES, sublines.toString())
										.apply();
							}
						}
					}
					
					switch(mCurrentTimeLine) {
					case TIME_LINE_DEFAULT:
						GanttCalculator.setDefaultTimeline();
						break;
					case TIME_LINE_ALTERNATIVE:
						GanttCalculator.setAlternativeTimeline();
						break;
					case TIME_LINE_CUSTOM:
						GanttCalculator.setCustomTimeline(mCustomTimeLine);
						break;
					}
					((TimeLineCallback)getActivity()).timeLineChanged();
				})
				.create();
	}
	
	/**
	 * For the custom line the adapter gets mCustomTimeLine itself, so its sorting and the deletes
	 * below act on the same list. Copy is enabled only for the read-only lines, and add and delete
	 * only for the custom one. An unknown id leaves the adapter's list unchanged and treats the
	 * line as read-only.
	 */
	void setTimeLine(TimeLineAdapter adapter, int timeLineId, View copyView, View addView, View removeView) {
		boolean readOnly;
		switch(timeLineId) {
		case TimeLineDialog.TIME_LINE_CUSTOM:
			adapter.setTimeLine(mCustomTimeLine);
			readOnly = false;
			break;
		case TimeLineDialog.TIME_LINE_ALTERNATIVE:
			adapter.setTimeLine(GanttCalculator.getAlternativeTimeline(), GanttCalculator.getAlternativeSublines());
			readOnly = true;
			break;
		case TimeLineDialog.TIME_LINE_DEFAULT:
			adapter.setTimeLine(GanttCalculator.getDefaultTimeline(), GanttCalculator.getDefaultSublines());
			readOnly = true;
			break;
		default:
			readOnly = true;
		}
		copyView.setEnabled(readOnly);
		addView.setEnabled(!readOnly);
		removeView.setEnabled(!readOnly);
	}
	
	/**
	 * The two arrays are parallel; subLines must be at least as long as timeLine.
	 */
	ArrayList<Pair<Integer, Integer>> toList(int[] timeLine, int[] subLines) {
		final ArrayList<Pair<Integer, Integer>> tl = new ArrayList<>(timeLine.length);
		for(int i = 0; i < timeLine.length; i++)
			tl.add(Pair.create(timeLine[i], subLines[i]));
		return tl;
	}
	
	/**
	 * Lists the entries of one time line, sorted with the shared comparator each time a list is
	 * set.
	 */
	final class TimeLineAdapter extends BaseAdapter {
		
		private ArrayList<Pair<Integer, Integer>> mTimeLine;
		
		public void setTimeLine(int[] timeLine, int[] subLines) {
			final ArrayList<Pair<Integer, Integer>> tl = new ArrayList<>(timeLine.length);
			for(int i = 0; i < timeLine.length; i++) {
				tl.add(Pair.create(timeLine[i], subLines[i]));
			}
			setTimeLine(tl);
		}
		
		public void setTimeLine(ArrayList<Pair<Integer, Integer>> timeLine) {
			mTimeLine = timeLine;
			Collections.sort(mTimeLine, mPairComp);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mTimeLine.size();
		}

		@Override
		public Object getItem(int position) {
			return mTimeLine.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The time in seconds serves as the row id, which is unique within the custom line
			// because add rejects duplicate times.
			return mTimeLine.get(position).first;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// The multiple-choice row layout lets the ListView track checked positions, which
				// the delete button reads.
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, null);
			}
			final Pair<Integer, Integer> p = mTimeLine.get(position);
			final String text = format(-1, p.first, p.second);
			((TextView)convertView).setText(text);
			return convertView;
		}
		
	}
	
	/**
	 * Scratch buffer reused by every format call, which clears it first.
	 */
	private final StringBuilder SB = new StringBuilder();
	
	/**
	 * Asks for a time in a chosen unit plus a number of sub-lines and, on OK, hands the time in
	 * seconds to the parent's add.
	 */
	public static final class EditDialog extends DialogFragment {
		
		/**
		 * Spinner position of the unit; stays 0 until the spinner reports a selection.
		 */
		private int mUnitPos;
		private int mTime;
		private int mSublines;
		private TimeLineDialog mParent;

		/**
		 * Builds the arguments read in onCreateDialog under the keys "time" and "sub".
		 */
		Bundle toBundle(int time, int subLines) {
			final Bundle b = new Bundle(2);
			b.putInt("time", time);
			b.putInt("sub", subLines);
			return b;
		}
		
		void update(TextView summary) {
			// Formats with the chosen unit so the summary shows what will be added; for example, 2
			// with a unit value of 3600 is formatted from 7200 seconds.
			summary.setText(mParent.format(mUnitPos, mTime * TimeUnits.getUnit(mUnitPos), mSublines));
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mParent = (TimeLineDialog)getParentFragment();
			
			final FragmentActivity activity = getActivity();
			final View dialog = getLayoutInflater().inflate(R.layout.dialog_timeline_edit, null);
			final EditText time, sublines;
			final TextView summary;
			time = (EditText)dialog.findViewById(R.id.time);
			sublines = (EditText)dialog.findViewById(R.id.sublines);
			summary = (TextView)dialog.findViewById(R.id.summary);
			
			final Bundle args = getArguments();
			if(args != null) {
				if(args.containsKey("time"))
					time.setText(Integer.toString(mTime= args.getInt("time")));
				if(args.containsKey("sub"))
					sublines.setText(Integer.toString(mSublines = args.getInt("sub")));
			}
			
			final Spinner unitSpinner = (Spinner)dialog.findViewById(R.id.unit);
			unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					mUnitPos = position;
					update(summary);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					mUnitPos = 0;
					update(summary);
				}
			});
			
			
			time.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						mTime = Integer.parseInt(s.toString().trim());
					} catch (NumberFormatException e) {
						// Empty or non-numeric text counts as 0, which add rejects when OK is
						// pressed.
						mTime = 0;
					}
					update(summary);
				}
				
			});
			
			sublines.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						mSublines = Integer.parseInt(s.toString().trim());
					} catch (NumberFormatException e) {
						mSublines = 0;
					}
					update(summary);
				}
				
			});
			
			return new AlertDialog.Builder(activity).setView(dialog).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (dialog1, which) -> mParent.add(mTime * TimeUnits.getUnit(mUnitPos), mSublines)).create();
		}
		
	}
	
	/**
	 * Confirms copying before the parent's copy runs.
	 */
	public static final class CopyDialog extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setTitle(android.R.string.copy).setMessage(R.string.time_line_copy)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						((TimeLineDialog)getParentFragment()).copy();
					}).create();
		}
		
	}

	/**
	 * With unitPos -1 the unit comes from TimeUnits.findUnitPos. Integer division truncates, so
	 * 5400 seconds shown in a 3600 unit with 4 sub-lines reads "1 <unit>  / 4".
	 */
	String format(int unitPos, int time, int subLines) {
		if(unitPos == -1)
			unitPos = TimeUnits.findUnitPos(time);
		SB.setLength(0);
		SB.append(time / TimeUnits.getUnit(unitPos))
		.append(' ')
		.append(TimeUnits.getUnitString(unitPos))
		.append("  / ")
		.append(subLines);
		return SB.toString();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(id == R.id.add) {
			new EditDialog().show(getChildFragmentManager(), "ed");
		} else if(id == R.id.copy) {
			new CopyDialog().show(getChildFragmentManager(), "copy");
		} else if(id == R.id.delete) {
			// The checked positions index mCustomTimeLine directly, which holds only because the
			// custom adapter shows that same list in that order.
			final SparseBooleanArray chosen = mList.getCheckedItemPositions();
			final ArrayList<Pair<Integer, Integer>> deletes = new ArrayList<>(chosen.size());
			int index;
			for(int i = 0; i < chosen.size(); i++) {
				if(chosen.valueAt(i)) {
					index = chosen.keyAt(i);
					// Entries are collected before any removal so that removing one does not shift
					// the positions of the rest.
					deletes.add(mCustomTimeLine.get(index));
				}
			}
			
			for(Pair<Integer, Integer> p: deletes) {
				// Removes by equality of both values; times are unique, so exactly the checked
				// entry is removed.
				mCustomTimeLine.remove(p);
			}
			if(!deletes.isEmpty()) {
				mCustomChanged = true;
				mAdapter.setTimeLine(mCustomTimeLine);
			}
			// Clears the checks so they do not refer to rows that moved after the delete.
			mList.clearChoices();
		}
	}
	
	void copy() {
		mCustomChanged = true;
		// Any current line other than the default is copied from the alternative one; the copy
		// button is only enabled while a read-only line is shown.
		mCustomTimeLine = toList(mCurrentTimeLine == TIME_LINE_DEFAULT ? GanttCalculator.getDefaultTimeline(): GanttCalculator.getAlternativeTimeline(),
				mCurrentTimeLine == TIME_LINE_DEFAULT ? GanttCalculator.getDefaultSublines(): GanttCalculator.getAlternativeSublines());
	}

	private void add(int timeInSeconds, int sublines) {
		// only accept times greater than zero and below one week
		if(!(timeInSeconds > 0 && timeInSeconds < (86400 * 7))) {
			return; 
		}
		// An entry with the same time is a duplicate even if its sub-line count differs, and it is
		// dropped without notice.
		for(Pair<Integer, Integer> p : mCustomTimeLine) {
			if(p.first == timeInSeconds) {
				return;
			}
		}
		mCustomChanged = true;
		mCustomTimeLine.add(Pair.create(timeInSeconds, sublines));
		// Re-sorts the list through the adapter and refreshes the rows.
		mAdapter.setTimeLine(mCustomTimeLine);
	}
}
