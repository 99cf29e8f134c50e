package de.ixsatro.ttf.gantt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.calendar.PrjCalendar;
import de.ixsatro.ttf.core.Connection;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.core.TaskConnectivity;
import de.ixsatro.ttf.core.TaskData;
import de.ixsatro.ttf.gantt.colors.Colors;
import de.ixsatro.ttf.gantt.colors.Palette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Gantt chart: a time line above a list with one TaskView row per visible task of a Schedule.
 * Times are seconds as the Schedule gives them. The zoom factor is the project span divided by the
 * visible span, so 1 shows the whole project, and the start time is the time at the left edge.
 */
public final class GanttView extends LinearLayout {

	/**
	 * Tap modes. 0 to 2 are the steps of connecting (no task chosen, choose start or end of the
	 * chosen task, choose the other task), as TaskView and OnGanttEvent.onModeChanged read them.
	 */
	private static final int MODE_CONNECT_SELECT = 0;
	private static final int MODE_CONNECT_FULL = 1;
	private static final int MODE_CONNECT = 2;
	private static final int MODE_IGNORE_TAPS = 3;
	private static final int MODE_HIGHLIGHT = 4;
	private static final int MODE_RETURN_ID = 5;
	private static final int MODE_DO_NOTHING = 6;
	private static final int MODE_MOVE = 7;

	private static final float ZOOM_STEP = 2f;
	private static final float MIN_ZOOM = 1f;
	/** The smallest visible span in seconds; it bounds zooming in. */
	private static final int MIN_VISIBLE_SECONDS = 60;
	private static final int DAY = 86400;
	public static final String KEY_NOW_LINE_WIDTH = "gantt_now_line_width";

	public interface OnGanttEvent {
		void onItemClick(long taskId);

		void onHighlightedTaskChanged(long taskId, boolean newEvent);

		void onReturnId(long taskId, View view);

		void onModeChanged(int mode);

		void onGanntMoveToPosition(int from, int to);

		void recalcTaskConnections(long taskId, ViewValues vv, boolean isPreConnect);

		void connectTasks(long fromTaskId, long toTaskId, int type, ViewValues vv);

		void disconnectTasks(long connectionId, ViewValues vv);
	}

	/** Ignores every event; subclasses override the ones they handle. */
	public static class BasicOnGanttEvent implements OnGanttEvent {
		public void onItemClick(long taskId) {
		}

		public void onHighlightedTaskChanged(long taskId, boolean newEvent) {
		}

		public void onReturnId(long taskId, View view) {
		}

		public void onModeChanged(int mode) {
		}

		public void onGanntMoveToPosition(int from, int to) {
		}

		public void recalcTaskConnections(long taskId, ViewValues vv, boolean isPreConnect) {
		}

		public void connectTasks(long fromTaskId, long toTaskId, int type, ViewValues vv) {
		}

		public void disconnectTasks(long connectionId, ViewValues vv) {
		}
	}

	public interface GanttListViewListener {
		void scrollStarted();
	}

	/** Gives the paint of a task whose colour was set by hand, or null. */
	public interface OverrideColorProvider {
		Paint getPaintForTask(long taskId);
	}

	/** Gets the taps on rows after setDoNothingMode. */
	public interface GLListener {
		void onTaskClick(View row, long taskId);
	}

	private final GanttListView mListView;
	private final TextView mEmptyView;
	private final ViewValues mViewValues = new ViewValues();
	private final RowAdapter mAdapter = new RowAdapter();

	private Schedule mSchedule;
	private TaskData mTaskData;
	private Schedule.PathInfos mPathInfos;
	private OnGanttEvent mListener;
	private GLListener mGLListener;

	/**
	 * A new chart hands taps to OnGanttEvent.onReturnId (the editor's task edit bar, the running
	 * schedule's task menu) until a mode is set; setDoNothingMode leaves them to the GLListener.
	 */
	private int mMode = MODE_RETURN_ID;
	private long mSelectedId = -1;
	private long mMarkedId = -1;
	private int mMoveFrom = -1;
	private TaskConnectivity mConnectivity;
	private boolean mConnectToStart;
	private long mConnectTimestamp;

	private int mBaseStart;
	private int mBaseSpan = DAY;
	private float mZoomFactor = MIN_ZOOM;
	private int mStarttime = -1;
	private boolean mAutoZoom;
	private boolean mRestrictScroll = true;
	private int mPendingFirst = -1;

	private boolean mShowResAs;
	private boolean mShowNonWorkingTime;
	private boolean mShowNowLine;
	private boolean mEyeGuideMain = true;
	private boolean mEyeGuideSub;
	private float mDensity = 1f;

	private int mBackgroundColor;
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFreePaint = new Paint();
	private final Paint mNowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<String> mLabels = new ArrayList<>();
	private final ArrayList<Integer> mTimes = new ArrayList<>();
	/** Start and end of each non-working stretch, in seconds. */
	private final ArrayList<Integer> mFreeTimes = new ArrayList<>();

	private final int mTouchSlop;
	private float mDownX, mDownY;
	private int mPanStarttime;
	private boolean mPanning;

	public GanttView(Context context) {
		this(context, null);
	}

	public GanttView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mListView = new GanttListView(context);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener((parent, view, position, id) -> onRowClick(view, position, id));
		addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		mEmptyView = new TextView(context);
		mEmptyView.setGravity(Gravity.CENTER);
		addView(mEmptyView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		mListView.setEmptyView(mEmptyView);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mNowPaint.setStyle(Paint.Style.STROKE);
		setDisplayDensity(getResources().getDisplayMetrics().density);
		updateColors();
	}

	/** The list of rows. Its item ids are the task ids. */
	public final class GanttListView extends ListView implements AbsListView.OnScrollListener {
		private GanttListViewListener mGanttListViewListener;

		GanttListView(Context context) {
			super(context);
			setOnScrollListener(this);
		}

		public void setGanttListViewListener(GanttListViewListener listener) {
			mGanttListViewListener = listener;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL && mGanttListViewListener != null)
				mGanttListViewListener.scrollStarted();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mAutoZoom)
				fitVisibleRows();
		}
	}

	/** What the rows read from the chart, and the steps of connecting tasks. */
	public final class ViewValues {
		public int getStartTime() {
			return mStarttime;
		}

		public int getEndTime() {
			return mStarttime + getZoomInterval();
		}

		public Task getSelectedTask() {
			return mSelectedId == -1 || mSchedule == null ? null : mSchedule.get(mSelectedId);
		}

		public int getMode() {
			return mMode;
		}

		public long getConnectTimestamp() {
			return mConnectTimestamp;
		}

		public boolean isConnectToStart() {
			return mConnectToStart;
		}

		public boolean canConnect(Task task, int type, boolean incomingAllowed) {
			return mConnectivity != null && mConnectivity.canConnect(task, type, incomingAllowed);
		}

		public boolean isManualSchedule() {
			return mSchedule != null && mSchedule.isManual();
		}

		public int getAbsoluteStartTime() {
			return mSchedule == null ? 0 : mSchedule.getAbsoluteTime();
		}

		/** Chooses the task to connect; taps wait until its connections are known. */
		public void requestPreConnectMode(long taskId) {
			mSelectedId = taskId;
			mConnectivity = null;
			changeMode(MODE_IGNORE_TAPS);
			if (mListener != null)
				mListener.recalcTaskConnections(taskId, this, true);
		}

		public void onConnectionRecalcFinished(TaskConnectivity connectivity, boolean isPreConnect) {
			mConnectivity = connectivity;
			++mConnectTimestamp;
			if (isPreConnect)
				changeMode(MODE_CONNECT_FULL);
			if (mSchedule != null)
				applyData(mSchedule.getTaskData(), mSchedule.getPathInfos(), mSchedule.getId());
		}

		/** The chosen task connects at its start (toStart) or at its end. */
		public void requestConnectMode(long taskId, boolean toStart) {
			mConnectToStart = toStart;
			changeMode(MODE_CONNECT);
		}

		/**
		 * Connects the chosen task to the start or end of the task with the given id. From the
		 * chosen task's start it becomes the successor, from its end the predecessor, except for an
		 * end-to-end connection, which TaskView offers as incoming.
		 */
		public void connect(long taskId, boolean toStart) {
			if (mListener == null || mSelectedId == -1)
				return;
			if (mConnectToStart)
				mListener.connectTasks(taskId, mSelectedId, toStart ? Connection.TYPE_START_START : Connection.TYPE_END_BEFORE_START, this);
			else if (toStart)
				mListener.connectTasks(mSelectedId, taskId, Connection.TYPE_END_BEFORE_START, this);
			else
				mListener.connectTasks(taskId, mSelectedId, Connection.TYPE_END_END, this);
		}

		/** Removes the connection between the chosen task and the given one, in either direction. */
		public void disconnect(long taskId) {
			final Task selected = getSelectedTask();
			if (selected == null || mListener == null)
				return;
			Connection connection = selected.connectionToTask(taskId);
			final Task other = mSchedule.get(taskId);
			if (connection == null && other != null)
				connection = other.connectionToTask(mSelectedId);
			if (connection != null)
				mListener.disconnectTasks(connection.id, this);
		}

		public void endConnectMode() {
			mSelectedId = -1;
			mConnectivity = null;
			changeMode(MODE_CONNECT_SELECT);
		}

		/** A connection was added or removed: the chosen task's connections are asked for again. */
		public void onConnectionChange() {
			if (mSelectedId != -1 && mListener != null)
				mListener.recalcTaskConnections(mSelectedId, this, false);
			else
				scheduleChanged();
		}
	}

	private final class RowAdapter extends AbstractBaseAdapter {
		@Override
		public int getCount() {
			return mTaskData == null ? 0 : mTaskData.size();
		}

		@Override
		public Object getItem(int position) {
			return mSchedule == null ? null : mSchedule.get(mTaskData.getId(position));
		}

		@Override
		public long getItemId(int position) {
			return mTaskData.getId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TaskView row = convertView instanceof TaskView ? (TaskView) convertView : new TaskView(getContext(), mViewValues);
			final long id = mTaskData.getId(position);
			row.setTask(id, getTaskColor(id), null, this, mSchedule, mTaskData, position, id == mMarkedId);
			row.setResAssignment(mShowResAs && mSchedule != null ? mSchedule.getResAssignment(id) : null);
			final Schedule.PathInfos paths = mPathInfos;
			row.setPathInfo(paths != null && position < paths.mPathInfo.length ? paths.mPathInfo[position] : null,
					paths == null ? null : paths.mSelectedSet);
			// The row height follows TaskView.changeViewHeight, so reused rows are measured again.
			row.forceLayout();
			return row;
		}
	}

	public void setSchedule(Schedule schedule) {
		mSchedule = schedule;
		if (schedule == null) {
			mTaskData = null;
			mPathInfos = null;
			mAdapter.notifyDataSetChanged();
		} else {
			final Schedule.PathInfos paths = schedule.getPathInfos();
			applyData(schedule.getTaskData(), paths != null ? paths : schedule.calcPathInfos(), schedule.getId());
		}
	}

	/** Shows task data that was calculated again for the same schedule. */
	public void setTaskData(TaskData data, long scheduleId) {
		applyData(data, mSchedule != null ? mSchedule.getPathInfos() : mPathInfos, scheduleId);
	}

	public void setPathInfo(Schedule.PathInfos pathInfos) {
		mPathInfos = pathInfos;
		mAdapter.notifyDataSetChanged();
	}

	/** The schedule changed in place: its task data and connection lines are calculated again. */
	public void scheduleChanged() {
		if (mSchedule != null) {
			mSchedule.calcTaskData();
			applyData(mSchedule.getTaskData(), mSchedule.calcPathInfos(), mSchedule.getId());
		} else {
			invalidate();
		}
	}

	private void applyData(TaskData data, Schedule.PathInfos paths, long scheduleId) {
		mTaskData = data;
		mPathInfos = paths;
		if (data.getEndTime() >= data.getStartTime()) {
			mBaseStart = data.getStartTime();
			mBaseSpan = Math.max(MIN_VISIBLE_SECONDS, data.getEndTime() - data.getStartTime());
		} else if (mSchedule != null) {
			// no tasks: one day from the schedule's start
			mBaseStart = mSchedule.getAbsoluteTime();
			mBaseSpan = DAY;
		}
		mZoomFactor = Math.max(MIN_ZOOM, Math.min(maxZoom(), mZoomFactor));
		updateFreeTimes();
		mAdapter.initColorData(data, scheduleId, Palette.getRegistered(scheduleId));
		if (mPendingFirst >= 0 && mPendingFirst < data.size()) {
			mListView.setSelection(mPendingFirst);
			mPendingFirst = -1;
		}
		if (mAutoZoom)
			fitVisibleRows();
		else
			setStart(mStarttime < 0 ? mBaseStart : mStarttime);
	}

	public TaskData getTaskData() {
		return mTaskData;
	}

	public GanttListView getListView() {
		return mListView;
	}

	// zoom and scrolling

	public float getZoomFactor() {
		return mZoomFactor;
	}

	public int getStarttime() {
		return mStarttime;
	}

	/** A negative start shows the project from its start. Without tasks both wait for them. */
	public void setZoomFactorAndStarttime(float zoom, int start) {
		mZoomFactor = zoom;
		if (mTaskData == null) {
			mStarttime = start;
		} else {
			mZoomFactor = Math.max(MIN_ZOOM, Math.min(maxZoom(), zoom));
			setStart(start < 0 ? mBaseStart : start);
		}
	}

	private float maxZoom() {
		return Math.max(MIN_ZOOM, mBaseSpan / (float) MIN_VISIBLE_SECONDS);
	}

	public void zoomIn() {
		zoomTo(mZoomFactor * ZOOM_STEP);
	}

	public void zoomOut() {
		zoomTo(mZoomFactor / ZOOM_STEP);
	}

	/** The visible span in seconds. */
	public int getZoomInterval() {
		return Math.max(1, Math.round(mBaseSpan / mZoomFactor));
	}

	public void setZoomInterval(int seconds) {
		zoomTo(mBaseSpan / (float) Math.max(1, seconds));
	}

	/** Keeps the time in the middle of the chart in place. */
	private void zoomTo(float zoom) {
		final int center = mStarttime + getZoomInterval() / 2;
		mZoomFactor = Math.max(MIN_ZOOM, Math.min(maxZoom(), zoom));
		setStart(center - getZoomInterval() / 2);
	}

	/**
	 * Restricted, the chart stays within the project; otherwise at least one edge of the project
	 * stays in view.
	 */
	private void setStart(int start) {
		final int span = getZoomInterval();
		final int min = mRestrictScroll ? mBaseStart : mBaseStart - span;
		final int max = mRestrictScroll ? mBaseStart + mBaseSpan - span : mBaseStart + mBaseSpan;
		mStarttime = Math.max(min, Math.min(max, start));
		invalidate();
	}

	public void setRestrictScrollToProjectBounds(boolean restrict) {
		mRestrictScroll = restrict;
		if (mTaskData != null)
			setStart(mStarttime);
	}

	public boolean isAutoZoom() {
		return mAutoZoom;
	}

	/** Auto zoom fits the time line to the rows in view whenever the list scrolls. */
	public void setAutoZoom(boolean autoZoom) {
		mAutoZoom = autoZoom;
		if (autoZoom)
			fitVisibleRows();
	}

	private void fitVisibleRows() {
		final TaskData data = mTaskData;
		if (data == null || data.size() == 0)
			return;
		final int first = Math.min(mListView.getFirstVisiblePosition(), data.size() - 1);
		final int last = Math.min(data.size() - 1, first + Math.max(1, mListView.getChildCount()) - 1);
		int from = Integer.MAX_VALUE;
		int to = Integer.MIN_VALUE;
		for (int pos = first; pos <= last; pos++) {
			from = Math.min(from, data.getStart(pos));
			to = Math.max(to, data.getEnd(pos));
		}
		showTimes(from, to);
	}

	/** Zooms so that from..to fills the chart with a small margin on each side. */
	private void showTimes(int from, int to) {
		final int span = Math.max(MIN_VISIBLE_SECONDS, to - from);
		final int margin = span / 20;
		mZoomFactor = Math.max(MIN_ZOOM, Math.min(maxZoom(), mBaseSpan / (float) (span + 2 * margin)));
		setStart(from - margin);
	}

	/**
	 * Scrolls to the row at pos, or to the row of taskId when pos is negative. The chart then
	 * zooms to the task (rezoom) or only moves its start into view.
	 */
	public void zoomToTask(long taskId, int pos, boolean rezoom) {
		final TaskData data = mTaskData;
		if (data == null)
			return;
		if (pos < 0 && taskId != -1)
			pos = data.getPosForId(taskId);
		if (pos < 0 || pos >= data.size())
			return;
		mListView.setSelection(pos);
		if (rezoom)
			showTimes(data.getStart(pos), data.getEnd(pos));
		else
			setStart(data.getStart(pos) - getZoomInterval() / 10);
	}

	public void setFirstVisibleItem(int position) {
		if (position < mAdapter.getCount()) {
			mListView.setSelection(position);
		} else {
			mPendingFirst = position;
		}
	}

	// modes

	private void changeMode(int mode) {
		mMode = mode;
		++mConnectTimestamp;
		if (mode <= MODE_CONNECT && mListener != null)
			mListener.onModeChanged(mode);
		invalidate();
	}

	public void setConnectMode() {
		mViewValues.endConnectMode();
	}

	public boolean isConnectMode() {
		return mMode <= MODE_IGNORE_TAPS;
	}

	public void setReturnIdMode() {
		changeMode(MODE_RETURN_ID);
	}

	public boolean isReturnIdMode() {
		return mMode == MODE_RETURN_ID;
	}

	public void setDoNothingMode() {
		mConnectivity = null;
		changeMode(MODE_DO_NOTHING);
	}

	/** Highlights the task; the caller tells its listener itself. */
	public void setHighlightEventState(long taskId) {
		mSelectedId = taskId;
		changeMode(MODE_HIGHLIGHT);
	}

	/** True keeps highlighting the last task and reports it again; false ends highlighting. */
	public void setHighlightEventState(boolean enable) {
		if (enable) {
			changeMode(MODE_HIGHLIGHT);
			if (mListener != null)
				mListener.onHighlightedTaskChanged(mSelectedId, false);
		} else {
			changeMode(MODE_DO_NOTHING);
		}
	}

	/** The next tap chooses the position to move the row at position to. */
	public void requestMoveMode(int position) {
		mMoveFrom = position;
		changeMode(MODE_MOVE);
	}

	private void onRowClick(View row, int position, long id) {
		switch (mMode) {
			case MODE_CONNECT_SELECT:
			case MODE_CONNECT_FULL:
			case MODE_CONNECT:
				((TaskView) row).wasTouched();
				break;
			case MODE_IGNORE_TAPS:
				break;
			case MODE_HIGHLIGHT:
				mSelectedId = id;
				invalidate();
				if (mListener != null)
					mListener.onHighlightedTaskChanged(id, true);
				break;
			case MODE_RETURN_ID:
				if (mListener != null)
					mListener.onReturnId(id, row);
				break;
			case MODE_MOVE:
				changeMode(MODE_HIGHLIGHT);
				if (mListener != null)
					mListener.onGanntMoveToPosition(mMoveFrom, position);
				break;
			default:
				if (mGLListener != null)
					mGLListener.onTaskClick(row, id);
				else if (mListener != null)
					mListener.onItemClick(id);
		}
	}

	public void setOnGanttEventListener(OnGanttEvent listener) {
		mListener = listener;
	}

	public void setGLLitener(GLListener listener) {
		mGLListener = listener;
	}

	/** Shades the row of the task; -1 shades none. */
	public void markTask(long taskId) {
		mMarkedId = taskId;
		mAdapter.notifyDataSetChanged();
	}

	// colours

	/** A colour set by hand comes first, then the palette's. */
	public int getTaskColor(long taskId) {
		if (!mAdapter.hasColor())
			return Color.LTGRAY;
		final Paint paint = mAdapter.getPaintForTask(taskId);
		return paint != null ? paint.getColor() : mAdapter.getColorForTask(taskId);
	}

	public void changeTaskColor(long taskId, int color) {
		if (mAdapter.hasColor()) {
			mAdapter.changeTaskColor(taskId, color);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void removeTaskColor(long taskId) {
		if (mAdapter.hasColor()) {
			mAdapter.removeTaskColor(taskId);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void updateColors() {
		TaskView.updateColors();
		mBackgroundColor = Colors.getColor(Colors.BACKGROUND_COLOR);
		mLinePaint.setColor(Colors.getColor(Colors.LINE_COLOR));
		mTextPaint.setColor(Colors.getColor(Colors.TEXT_COLOR));
		mEmptyView.setTextColor(mTextPaint.getColor());
		mFreePaint.setColor(Colors.getColor(Colors.FREE_COLOR));
		mNowPaint.setColor(Colors.getColor(Colors.NOW_LINE_COLOR));
		invalidate();
	}

	// what else is drawn

	public void setDisplayDensity(float density) {
		mDensity = density;
		mTextPaint.setTextSize(12f * density);
		mLinePaint.setStrokeWidth(density);
		mNowPaint.setStrokeWidth(MyApp.getDefaultPrefs().getFloat(KEY_NOW_LINE_WIDTH, 2f) * density);
		// the time line takes the top padding
		setPadding(0, Math.round(mTextPaint.getTextSize() * 2f), 0, 0);
		mAdapter.notifyDataSetChanged();
	}

	/** Stores the width of the now line, which VisualizationActivity reads. */
	public void changeNowLineWidth(float width) {
		MyApp.getDefaultPrefs().edit().putFloat(KEY_NOW_LINE_WIDTH, width).apply();
		mNowPaint.setStrokeWidth(width * mDensity);
		invalidate();
	}

	/** Shows the now line. */
	public void enableTimeline() {
		mShowNowLine = true;
		invalidate();
	}

	public void showNonWorkingTime(boolean show) {
		mShowNonWorkingTime = show;
		updateFreeTimes();
		invalidate();
	}

	public void setEyeGuideMainEnabled(boolean enabled) {
		mEyeGuideMain = enabled;
		invalidate();
	}

	public void setEyeGuideSubEnabled(boolean enabled) {
		mEyeGuideSub = enabled;
		invalidate();
	}

	public void showResourceAssignment(boolean show) {
		mShowResAs = show;
		mAdapter.notifyDataSetChanged();
	}

	public void setGanttEmptyString(@StringRes int resId) {
		mEmptyView.setText(resId);
	}

	/** Covers everything the chart can scroll to. */
	private void updateFreeTimes() {
		mFreeTimes.clear();
		if (mShowNonWorkingTime && mSchedule != null)
			addFreeTimes(mSchedule.getBaseCalendar(), mBaseStart - mBaseSpan, mBaseStart + 2 * mBaseSpan, mFreeTimes);
	}

	/**
	 * Adds start and end of the non-working stretches between from and to: the gaps between the
	 * calendar's working blocks.
	 */
	private static void addFreeTimes(PrjCalendar calendar, int from, int to, ArrayList<Integer> times) {
		if (!PrjCalendar.isValidCalendar(calendar))
			return;
		int free = from;
		for (PrjCalendar.Timephase block : calendar.getTimephasedData(from * 1000L, to * 1000L)) {
			if (block.start > free) {
				times.add(free);
				times.add(block.start);
			}
			free = calendar.correctEnd(block.start, block.work);
		}
		// the minute rounding of the last block's work leaves no free stretch before to
		if (free < to && calendar.correctStart(free) > free) {
			times.add(free);
			times.add(to);
		}
	}

	/** Fills freeTimes with start/stop pairs of x offsets for a chart widthPx wide. */
	@Deprecated
	public static void calculateFreeTimes(PrjCalendar calendar, int minTime, int maxTime, int widthPx, ArrayList<Float> freeTimes) {
		final ArrayList<Integer> times = new ArrayList<>();
		addFreeTimes(calendar, minTime, maxTime, times);
		final float factor = widthPx / (float) Math.max(1, maxTime - minTime);
		for (int time : times)
			freeTimes.add((time - minTime) * factor);
	}

	/** The rows draw progress up to now, so they are drawn again with the chart. */
	@Override
	public void invalidate() {
		super.invalidate();
		if (mListView != null) {
			for (int i = 0; i < mListView.getChildCount(); i++)
				mListView.getChildAt(i).invalidate();
		}
	}

	/** Background, non-working time, time line and eye guides; the rows are drawn on top. */
	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		final int top = getPaddingTop();
		final int start = mStarttime;
		final int end = start + getZoomInterval();
		final float factor = width / (float) (end - start);
		canvas.drawColor(mBackgroundColor);
		for (int i = 0; i + 1 < mFreeTimes.size(); i += 2) {
			canvas.drawRect((mFreeTimes.get(i) - start) * factor, top, (mFreeTimes.get(i + 1) - start) * factor, height, mFreePaint);
		}
		mLabels.clear();
		mTimes.clear();
		final int[] steps = GanttCalculator.recalcRealtime(start, end, mLabels, mTimes,
				DateFormat.is24HourFormat(getContext()), getContext(), width);
		final int subLines = steps[1];
		final float subDistance = steps[0] * factor / (subLines + 1);
		final float tick = mTextPaint.getTextSize() / 2;
		// a label that would overlap the one drawn before it is left out; its tick stays
		float labelsEnd = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < mTimes.size(); i++) {
			final float x = (mTimes.get(i) - start) * factor;
			if (x >= 0 && x <= width) {
				canvas.drawLine(x, top - tick, x, top, mLinePaint);
				if (mEyeGuideMain || mEyeGuideSub)
					canvas.drawLine(x, top, x, height, mLinePaint);
				final String label = mLabels.get(i);
				final float labelWidth = mTextPaint.measureText(label);
				final float left = Math.max(0, Math.min(width - labelWidth, x - labelWidth / 2));
				if (left >= labelsEnd) {
					canvas.drawText(label, left, mTextPaint.getTextSize(), mTextPaint);
					labelsEnd = left + labelWidth + tick;
				}
			}
			for (int sub = 1; sub <= subLines; sub++) {
				final float x2 = x + sub * subDistance;
				if (x2 >= 0 && x2 <= width) {
					canvas.drawLine(x2, top - tick / 2, x2, top, mLinePaint);
					if (mEyeGuideSub)
						canvas.drawLine(x2, top, x2, height, mLinePaint);
				}
			}
		}
		canvas.drawLine(0, top, width, top, mLinePaint);
	}

	/** The now line lies above the rows. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShowNowLine) {
			final float x = ((int) (System.currentTimeMillis() / 1000) - mStarttime) * (getWidth() / (float) getZoomInterval());
			if (x >= 0 && x <= getWidth())
				canvas.drawLine(x, getPaddingTop(), x, getHeight(), mNowPaint);
		}
	}

	/** W and S move through the rows like up and down. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int code = event.getKeyCode();
		if (code == KeyEvent.KEYCODE_W || code == KeyEvent.KEYCODE_S) {
			return mListView.dispatchKeyEvent(new KeyEvent(event.getAction(),
					code == KeyEvent.KEYCODE_W ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN));
		}
		return super.dispatchKeyEvent(event);
	}

	/** A sideways drag moves the time line; the list keeps the vertical ones. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mPanStarttime = mStarttime;
				mPanning = false;
				break;
			case MotionEvent.ACTION_MOVE:
				final float dx = Math.abs(event.getX() - mDownX);
				if (!mPanning && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
					mPanning = true;
					if (mListView.mGanttListViewListener != null)
						mListView.mGanttListViewListener.scrollStarted();
				}
				break;
		}
		return mPanning;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPanning && event.getActionMasked() == MotionEvent.ACTION_MOVE && getWidth() > 0) {
			setStart(mPanStarttime - Math.round((event.getX() - mDownX) * getZoomInterval() / getWidth()));
		} else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
			mPanStarttime = mStarttime;
			mPanning = true;
		}
		return true;
	}

	/** Writes the chart at the given size as a PNG file. */
	public static void writeBitmap(Context context, GanttView view, File file, Schedule schedule, int width, int height,
			boolean showResAs, boolean showNonWorkingTime) throws IOException {
		final Bitmap bitmap = paintBitmap(context, view, schedule, width, height, showResAs, showNonWorkingTime);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			bitmap.recycle();
		}
	}

	/** Draws the whole project onto a bitmap of the given size, with the rows that fit. */
	public static Bitmap paintBitmap(Context context, GanttView view, Schedule schedule, int width, int height,
			boolean showResAs, boolean showNonWorkingTime) {
		final GanttView gantt = view != null ? view : new GanttView(context);
		gantt.setSchedule(schedule);
		gantt.showResourceAssignment(showResAs);
		gantt.showNonWorkingTime(showNonWorkingTime);
		gantt.setZoomFactorAndStarttime(MIN_ZOOM, -1);
		gantt.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		gantt.layout(0, 0, width, height);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		gantt.draw(new Canvas(bitmap));
		return bitmap;
	}
}
