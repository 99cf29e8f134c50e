/*
 * Adapts a TaskSource to list rows in either a full or a reduced layout, with colours from the
 * base class. The full row shows resources, a date range or duration, progress for projects or
 * running schedules, priority stars, alarm icons and a collapsed-children marker. The reduced row
 * shows only name, resources and time text. Each row's views are cached in a ViewHolder, and the
 * shared StringBuilder builds the text.
 */
package de.ixsatro.ttf.gantt;

import android.content.Context;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import de.ixsatro.ttf.R;
import de.ixsatro.ttf.core.Resource;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.util.Utils;

import java.util.List;

public class TaskListAdapter extends AbstractBaseAdapter {
	
	public interface TaskSource {
		List<Resource> getResAssignment(long taskid);
		long getId(int pos);
		Task get(int pos);
		int size();
	}
	/**
	 * Supplies the tasks and their resources; positions here are the adapter positions.
	 */
	protected final TaskSource mSource; 
	private final boolean mIsRunning;
	private final boolean mIsProject;
	private final boolean mIsScheduleWithStarttime;
	private final boolean mFullLayout;
	private final boolean mLevelIndentation;
	/** ID des Layouts */
	private int mLayoutId;
	
	/**
	 * The layout follows fullLayout, so the full-row code is used only with list_item_tasklist.
	 */
	public TaskListAdapter(final TaskSource source, 
			final boolean isProject, final boolean isRunning, final boolean scheduleWithStarttime, 
			final boolean fullLayout, final boolean levelIndentation) {
		mSource = source;
		mIsRunning = isRunning;
		mIsProject = isProject;
		mIsScheduleWithStarttime = scheduleWithStarttime;
		mFullLayout = fullLayout;
		mLevelIndentation = levelIndentation;
		mLayoutId = mFullLayout ? R.layout.list_item_tasklist : R.layout.list_item_tasklist_small;
	}
	
	/**
	 * mFullLayout is false here, so every row goes through getViewReduced with the given layout.
	 */
	public TaskListAdapter(final TaskSource source, 
			final boolean isProject, final boolean isRunning, final boolean scheduleWithStarttime, final int layout, final boolean levelIndentation) {
		mSource = source;
		mIsRunning = isRunning;
		mIsProject = isProject;
		mIsScheduleWithStarttime = scheduleWithStarttime;
		mFullLayout = false;
		mLayoutId = layout;
		mLevelIndentation = levelIndentation;
	}

	@Override
	public int getCount() {
		return mSource.size();
	}
	@Override
	public Object getItem(int position) {
		return mSource.get(position);
	}
	@Override
	public long getItemId(int position) {
		return mSource.getId(position);
	}
	
	/**
	 * Invalidating makes the list rebuild its rows; getViewFull inflates a fresh view when a
	 * recycled one came from another layout.
	 */
	void setLayoutId(final int id) {
		mLayoutId = id;
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mFullLayout ? getViewFull(position, convertView, parent) : getViewReduced(position, convertView, parent);
	}
	
	private static final int DEFAULT_DATE_FORMAT = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
			| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
	/**
	 * Loaded from resources on the first inflate and then shared by all adapters.
	 */
	private static String startIn;
	private static String started;
	private static String endIn;
	private static String ended;
	/**
	 * Reused for each row's text, so it is reset before every use.
	 */
	private final StringBuilder sb = new StringBuilder();

	private View getViewFull(int position, View convertView, ViewGroup parent) {
		final Context con = parent.getContext();
		View view = convertView;
		// The tag's layoutId lets a recycled view be kept only if it came from the current layout.
		if (view == null || ((ViewHolder)view.getTag()).layoutId != mLayoutId) {
			view = LayoutInflater.from(con).inflate(mLayoutId, null);
			
			if (startIn == null) {
				startIn = con.getString(R.string.start_in);
				started = con.getString(R.string.started);
				endIn = con.getString(R.string.end_in);
				ended = con.getString(R.string.ended);
			}
			ViewHolder vh = new ViewHolder();
			vh.progressFrame = (FrameLayout) view.findViewById(R.id.progress_frame);
			vh.progress = (ProgressBar) view.findViewById(R.id.progress);
			vh.priority = (RatingBar) view.findViewById(R.id.priority);
			vh.progressText = (TextView) view.findViewById(R.id.progress_text);
			vh.resAsText = (TextView) view.findViewById(R.id.resources);
			vh.text1 = (TextView) view.findViewById(R.id.text1);
			vh.text2 = (TextView) view.findViewById(R.id.text2);
			vh.text3 = (TextView) view.findViewById(R.id.text3);
			vh.childrenHidden = (TextView) view.findViewById(R.id.children_hidden);
			vh.layoutId = mLayoutId;
			view.setTag(vh);
		}
		final Task task = mSource.get(position);
		if (task != null) {
			final ViewHolder vh = (ViewHolder) view.getTag();
			if (mLevelIndentation) {
				// The outline level is clamped to 0..5 and indents by a twentieth of the parent
				// width per level. For example, level 3 in a 400 px parent gives 2*20=40 px.
				final int level = Math.max(0, Math.min(task.getOutlineLevel()-1,5));
				view.setPadding(level * (parent.getWidth() / 20), 0, 0, 0);
			}
			// Color comes from the palette, then the stored task colour, then light grey.
			if (hasColor()) view.setBackgroundColor(getColorForTask(mSource.getId(position)));
			if (mIsProject || mIsRunning) {
				vh.progressFrame.setVisibility(View.VISIBLE);
			} else {
				vh.progressFrame.setVisibility(View.GONE);
			}
			
			final long nowMillis = System.currentTimeMillis();
			final int now = (int)(nowMillis / 1000); 
			final int start = task.getCalculatedStartTime();
			final int end = task.getCalculatedEndTime();
			
			final TextView name = vh.text1;
			name.setText(task.getName());
			final TextView  resAsText = vh.resAsText;
			final List<Resource> resNames = mSource.getResAssignment(task.id);
			if (resNames != null && !resNames.isEmpty()) {
				sb.setLength(0);
				for (Resource res : resNames) sb.append(res.getName()).append("; ");
				// Removes the trailing "; ", so "A; B; " becomes "A; B".
				sb.setLength(sb.length() - 2);
				resAsText.setVisibility(View.VISIBLE);
				resAsText.setText(sb.toString());
			} else {
				resAsText.setVisibility(View.GONE);
			}
			sb.setLength(0);
			int progress;
			// Projects and start-time schedules show an absolute date range and the task's own
			// progress. Otherwise start and end are read as durations, and in the not-running case
			// progress is -1.
			if (mIsProject || mIsScheduleWithStarttime) {
				sb.append(DateUtils.formatDateRange(parent.getContext(), start*1000L, end*1000L, DEFAULT_DATE_FORMAT));
				progress = task.getProgress();
			} else {
				if (!mIsRunning) {
					sb.append(Utils.getDurationString(con, start))
					  .append(" - ")
					  .append(Utils.getDurationString(con, end));
					progress = -1;
				} else {
					final int total = end - start; 				// Gesamtanzahl Sekunden
					final int diff = now - start; 				// Vergangene Sekunden
					// Uses long math so diff*100 cannot overflow int, and max(1,total) avoids
					// division by zero. For example, start 100, end 300, now 200 gives 50.
					progress = (int) Math.max(0, Math.min(100, (diff*100L) / Math.max(1,total)));
					if (start > now) {
						// Task startet in der Zukunft
						sb
						  .append(startIn).append(' ').append(Utils.getDurationString(con, start-now))
						  .append(" - ")
						  .append(endIn).append(' ').append(Utils.getDurationString(con, end-now))
						  ;
						// Strike-through is cleared explicitly because recycled views may still
						// carry it from an ended task.
						name.setPaintFlags(name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						// Task hat bereits begonnen
						
						if (now > end) {
							sb.append(started).append(" - ").append(ended);
							name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							// Task laeuft grade
							if (diff < 0) {
								sb.append('-');
							} else {
								sb.append(new Schedule.SplitTime(Math.abs(diff)).toString()).append("  ");
							}

							if (total > 0) {
								// Shows elapsed time clamped to 0..total as a percent of the
								// total.
								sb.append(" / ").append((100L*Math.max(0, Math.min(total, diff)))/total).append('%');
								name.setPaintFlags(name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
							}
						}
					}
				}
			}
			final TextView text2 = vh.text2;
				text2.setText(sb.toString());
			// With -1 the progress frame is already hidden, so the bar is left untouched.
			if (-1 != progress) {
				final ProgressBar pb = vh.progress;
				pb.setMax(100);
				pb.setProgress(progress);
				vh.progressText.setText(con.getString(R.string.priority_value, progress));
			} 
			
			int priority = task.getPriority();
			// A zero star count hides the rating bar; otherwise stars and rating are set to the
			// same value.
			priority = Utils.priorityValueToStars(priority);
			if (priority == 0) {
				vh.priority.setVisibility(View.GONE);
			} else {
				vh.priority.setVisibility(View.VISIBLE);
				vh.priority.setNumStars(priority);
				vh.priority.setRating(priority);
			}
			// The alarm icon goes on the left for start notifications and on the right for end
			// notifications.
			text2.setCompoundDrawablesWithIntrinsicBounds(
					task.isNotifyStart()? R.drawable.ic_alarm_black_24dp : 0, 
					0, 
					task.isNotifyEnd() ? R.drawable.ic_alarm_black_24dp : 0, 
					0);
			// The marker is visible only for collapsed parent tasks.
			vh.childrenHidden.setVisibility(task.isParentTask() && task.isCollapsed() ? View.VISIBLE : View.GONE);
		}
		return view;
	}

	/**
	 * Recycled views are reused without a layout check, and only name, resources and time text are
	 * filled.
	 */
	public View getViewReduced(int position, View convertView, ViewGroup parent) {
		final Context con = parent.getContext();
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(con).inflate(mLayoutId, null);
			
			if (startIn == null) {
				startIn = con.getString(R.string.start_in);
				started = con.getString(R.string.started);
				endIn = con.getString(R.string.end_in);
				ended = con.getString(R.string.ended);
			}
			ViewHolder vh = new ViewHolder();
			vh.priority = (RatingBar) view.findViewById(R.id.priority);
			vh.resAsText = (TextView) view.findViewById(R.id.resources);
			vh.text1 = (TextView) view.findViewById(R.id.text1);
			vh.text2 = (TextView) view.findViewById(R.id.text2);
			view.setTag(vh);
		}
		final Task task = mSource.get(position);
		if (task != null) {
			if (mLevelIndentation) {
				final int level = Math.min(task.getOutlineLevel()-1,5);
				view.setPadding(level * (parent.getWidth() / 20), 0, 0, 0);
			}
			final ViewHolder vh = (ViewHolder) view.getTag();
			
			final int start = task.getCalculatedStartTime();
			final int end = task.getCalculatedEndTime();
			
			final TextView name = vh.text1;
			name.setText(task.getName());
			final TextView  resAsText = vh.resAsText;
			final List<Resource> resNames = mSource.getResAssignment(task.id);
			if (resNames != null && !resNames.isEmpty()) {
				sb.setLength(0);
				for (Resource res : resNames) sb.append(res.getName()).append("; ");
				sb.setLength(sb.length() - 2);
				resAsText.setVisibility(View.VISIBLE);
				resAsText.setText(sb.toString());
			} else {
				resAsText.setVisibility(View.GONE);
			}
			sb.setLength(0);
			if (mIsProject || mIsScheduleWithStarttime) {
				sb.append(DateUtils.formatDateRange(parent.getContext(), start*1000L, end*1000L, DEFAULT_DATE_FORMAT));
			} else {
				if (!mIsRunning) {
					sb.append(Utils.getDurationString(con, start))
					  .append(' ')
					  .append(Utils.getDurationString(con, end));
				} else {
					// The reduced row has no display for running timer tasks and rejects them.
					throw new IllegalStateException("Das gibts hier nich!");
				}
			}
			final TextView text2 = vh.text2;
			text2.setText(sb.toString());
		}
		return view;
	}

	/**
	 * Caches the row's child views; layoutId records which layout they were inflated from.
	 */
	private static final class ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
        TextView resAsText;
        ProgressBar progress;
        FrameLayout progressFrame;
        TextView progressText;
	    RatingBar priority;
        TextView childrenHidden;
	    int layoutId;
	}

}
