/*
 * Shows a schedule's visible tasks in a list and turns row clicks into calls on a
 * GanttView.OnGanttEvent listener, chosen by the current click mode. setSchedule builds a
 * TaskListAdapter over a source that reads the schedule on every call, adds colour data when the
 * schedule has task data, and installs the adapter. The mode setters only change how later clicks
 * are reported, so the listener and mode should be set before clicks arrive.
 */
package de.ixsatro.ttf.gantt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.ixsatro.ttf.core.Resource;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.core.TaskData;
import de.ixsatro.ttf.gantt.colors.Palette;

import java.util.List;

public final class TaskListView extends ListView implements AdapterView.OnItemClickListener {
	
	public final static int DEFAULT_DATE_FORMAT = 65557;
	
	// click modes: 4 = highlight, 5 = return id, 6 = do nothing
	private static final int MODE_HIGHLIGHT = 4;
	private static final int MODE_RETURN_ID = 5;
	private static final int MODE_DO_NOTHING = 6;
	
	protected GanttView.OnGanttEvent mOnGanttEventListener;
	private int mMode;
	private TaskListAdapter mAdapter;
	
	/**
	 * With no listener, clicks in every mode and highlight changes are silently dropped.
	 */
	public void setOnGanttEventListener(GanttView.OnGanttEvent l) {
		mOnGanttEventListener = l;
	}
	
	public void setHighlightEventState(boolean b) {
		if(b) {
			mMode = MODE_HIGHLIGHT;
			if(mOnGanttEventListener != null) {
				// ListView reports Long.MIN_VALUE (INVALID_ROW_ID) when no row is selected, which
				// is passed on as -1.
				final long itemId = getSelectedItemId();
				mOnGanttEventListener.onHighlightedTaskChanged(itemId == Long.MIN_VALUE ? -1 : itemId, false);
			}
		} else {
			mMode = MODE_DO_NOTHING;
		}
	}
	
	public void setHighlightEventState(long taskId) {
		mMode = MODE_HIGHLIGHT;
		if(mOnGanttEventListener != null)
			mOnGanttEventListener.onHighlightedTaskChanged(taskId, true);
	}
	
	public void setReturnIdMode() {
		mMode = MODE_RETURN_ID;
	}
	
	public void setDoNothingMode() {
		mMode = MODE_DO_NOTHING;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(mMode) {
		case MODE_HIGHLIGHT:
			if(mOnGanttEventListener != null) {
				mOnGanttEventListener.onHighlightedTaskChanged(id, true);
			}
			break;
		case MODE_RETURN_ID:
			if(mOnGanttEventListener != null) {
				mOnGanttEventListener.onReturnId(id, view);
			}
			break;
		case MODE_DO_NOTHING:
		default:
			if(mOnGanttEventListener != null) {
				mOnGanttEventListener.onItemClick(id);
			}
			break;
		}
		
		
	}
	
	public TaskListView(Context context) {
		this(context, null);
	}
	
	public TaskListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Each call replaces the adapter, so the fields of the previous adapter are not carried over.
	 */
	public void setSchedule(Schedule schedule, boolean useFilledData) {
		
		// The source queries the schedule on every call instead of copying it, so a
		// notifyDataSetChanged is enough to show later changes to the visible tasks.
		mAdapter = new TaskListAdapter(new TaskListAdapter.TaskSource() {
			
			@Override
			public int size() {
				return schedule.getVisibleSize();
			}

			@Override
			public long getId(int pos) {
				// Positions at or past the visible size yield -1 here and null from get, rather
				// than reaching the schedule.
				return pos < size() ? schedule.getVisibleTaskId(pos) : -1;
			}

			@Override
			public Task get(int pos) {
				return pos < size() ? schedule.getVisibleByPosition(pos): null;
			}

			@Override
			public List<Resource> getResAssignment(long taskId) {
				return schedule.getResAssignment(taskId);
			}

		}, schedule.isManual(), useFilledData, useFilledData || (!schedule.isManual() && schedule.getAbsoluteTime() != 0), true, true);
		
		
		
		// Colour data is only set up when the schedule has task data; the palette is looked up by
		// the schedule's id.
		final TaskData data = schedule.getTaskData();
		if(data != null) {
			mAdapter.initColorData(data, schedule.getId(), Palette.getRegistered(schedule.getId()));
		}
		setAdapter(mAdapter);
	}
	
	public TaskListAdapter getTaskListAdapter() {
		return mAdapter;
	}
	
	public void notifyDataSetChanged() {
		// Does nothing until setSchedule has installed an adapter.
		if(getAdapter() != null)
			((TaskListAdapter)getAdapter()).notifyDataSetChanged();
	}
	

}
