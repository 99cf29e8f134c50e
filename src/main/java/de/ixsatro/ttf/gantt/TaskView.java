/*
 * Draws one row of a Gantt chart and handles clicks and keys on that row. Each row shows
 * connection arrows passing through it, then a task bar (milestone diamond, parent bracket bar,
 * bar split by pauses, or plain block) with a progress line and a border for non-automatic tasks,
 * then star, stop and alarm icons, plus/minus connect icons and the task name. Sizes, shared
 * paints and icons are static, so changeViewHeight rescales every row at once. setTask,
 * setResAssignment and setPathInfo must run before drawing, because onDraw reads the task data and
 * resource string they set. onDraw computes and caches the connect bits and icon hotspots that
 * dispatchKeyEvent and wasTouched later use to call the holder's connect and disconnect methods.
 */
package de.ixsatro.ttf.gantt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.ixsatro.ttf.MyApp;
import de.ixsatro.ttf.R;
import de.ixsatro.ttf.core.Connection;
import de.ixsatro.ttf.core.Resource;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.core.TaskData;
import de.ixsatro.ttf.gantt.colors.Colors;
import de.ixsatro.ttf.util.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public final class TaskView extends View {

	/**
	 * Bit flags held in mConnectBits and computed in onDraw: which plus or minus icon sits at the
	 * bar's start and which at its end. A start bit and an end bit can combine, for example
	 * CONNECT_START | CONNECT_END = 3.
	 */
	private static final int CONNECT_BIT_CONNECT_START = 0x1;
	private static final int CONNECT_BIT_CONNECT_END = CONNECT_BIT_CONNECT_START << 1;
	private static final int CONNECT_BIT_REMOVE_START = CONNECT_BIT_CONNECT_END << 1;
	private static final int CONNECT_BIT_REMOVE_END = CONNECT_BIT_REMOVE_START << 1;

	/**
	 * Preference key for the arrow stroke width, stored unscaled; getArrowWidth reads it and
	 * changeArrowWidth writes it.
	 */
	public static final String KEY_ARROW_WIDTH = "arrow_width";

	/**
	 * Paints shared by all rows: updateColors sets their colors and shader, and changeViewHeight
	 * sets their text size and stroke widths.
	 */
	private static final Paint TASK_PAUSE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint PROGRESS_TASK_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint MANUAL_BORDER_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

	// arrow paints: [0] normal, [1] selected
	private final Paint[] mTwoPaintArray= {null, null};

	/**
	 * Fill for this row's bar, recolored on every setTask; it is also the fallback for parent
	 * group lines and the collapse dots.
	 */
	private final Paint mTaskPaint; // single paint per object
	/**
	 * When non-null, replaces PROGRESS_TASK_PAINT for this row's progress line.
	 */
	private Paint mProgressPaintOverride;

	/**
	 * These sizes are static pixel values shared by all rows; they keep these unscaled starting
	 * values until changeViewHeight runs.
	 */
	private static int BAR_HEIGHT = 20;
	public static final int DEFAULT_VIEW_HEIGHT = 40;
	public static final int VIEW_HEIGHT_MAX = 60;
	public static final int VIEW_HEIGHT_MIN = 20;
	private static int VIEW_HEIGHT = DEFAULT_VIEW_HEIGHT;

	private static float DOT_RADIUS = 2.0f;
	private static float DOT_DISTANCE = 10.0f;
	private static int ICON_WIDTH = 36;
	/**
	 * Arrow stroke width in pixels (stored width times density); it stays 0 until changeViewHeight
	 * or changeArrowWidth runs.
	 */
	private static float sArrowWidth;

	/**
	 * Icons shared by all rows and loaded by the first constructor call that finds sSVGPlus null.
	 */
	private static Drawable sSVGPlus = null;
	private static Drawable sSVGMinus = null;
	private static Drawable sSVGAlarm = null;
	private static Drawable sSVGStop = null;
	private static Drawable sSVGStar = null;

	private final GanttView.ViewValues mViewValues;

	private boolean mIsMarked;
	private long mTaskId;
	private String mResAsStr;

	/**
	 * Cache key for mConnectBits: the task id and the holder's connect timestamp at the last
	 * computation.
	 */
	private long lastId;
	private long mConnectTimestamp = 0;
	/**
	 * Left x of the start icon and left x of the end icon as last drawn; both are reset to -1
	 * whenever the connect bits are recomputed, and wasTouched hit-tests against them.
	 */
	private float mHotspotLeft;
	private float mHotspotRight;
	private int mConnectBits;

	// don't create inside onDraw
	private final RectF mBmpDstRect = new RectF();
	private final Rect mBmpDstRectI = new Rect();
	private final Rect mBmpSrcRect = new Rect();
	private final Rect mClipTect = new Rect();
	private final Path mReusablePath = new Path();

	/**
	 * Arrow segments crossing this row; null entries are skipped when drawing.
	 */
	private Schedule.PathInfo[] mPathInfo;
	private HashSet<Schedule.PathInfo> mSelectedPaths;
	private final MarkedConnectionPathInfoComparator mMarkedConnectionPathInfoComparator = new MarkedConnectionPathInfoComparator();
	/**
	 * X of the last touch in this view, recorded by onTouchEvent and read by wasTouched.
	 */
	private float mLastX;
	private Schedule mSchedule;
	private GanttView.OverrideColorProvider mOverrideColorProvider;
	private TaskData mTaskData;
	private int mTaskPosition;

	private static boolean sShowCollapsedMarker = true;
	private static boolean sShowGroupMarker = false;
	private static boolean sProgressCalculationAbsolute = true;
	private static boolean sShowParentProgress = true;

	/**
	 * Density from the last changeViewHeight call; changeArrowWidth scales with it.
	 */
	private static float mDensity = 1f;

	public static void setShowCollapsedMarker(boolean show) {
		sShowCollapsedMarker = show;
	}

	public static void setShowGroupMarker(boolean show) {
		sShowGroupMarker = show;
	}

	public static void setProgressCalculationAbsolute(boolean abs) {
		sProgressCalculationAbsolute = abs;
	}

	public static boolean getProgressCalculationAbsolute() {
		return sProgressCalculationAbsolute;
	}

	public static void setShowParentProgress(boolean showParentProgress) {
		sShowParentProgress = showParentProgress;
	}

	/**
	 * Sets the shared paints' colors from the palette; it runs from each constructor and from
	 * changeViewHeight.
	 */
	public static void updateColors() {
		TEXT_PAINT.setColor(Colors.getColor(4));
		TEXT_PAINT.setTextAlign(Paint.Align.CENTER);
		MANUAL_BORDER_PAINT.setStyle(Paint.Style.STROKE);
		MANUAL_BORDER_PAINT.setColor(Colors.getColor(6));
		{ // striped pattern for pauses
			int[] colArr = {-3355444, -3355444, 0, 0};

			int maxX = 5;
			int maxY = 2;

			float[] posArr = {0.0f, 0.2f, 0.201f, 1.0f};

			// The gradient runs from (5,2) back to the origin and repeats: positions 0 to 0.2 are
			// colored, 0.201 to 1 are transparent, so roughly a fifth of each repeat is a diagonal
			// colored stripe.
			TASK_PAUSE_PAINT.setShader(new LinearGradient(maxX, maxY, 0, 0, colArr, posArr, Shader.TileMode.REPEAT));
		}
		PROGRESS_TASK_PAINT.setStyle(Paint.Style.STROKE);
		{
			int color = Colors.getColor(5);
			// Same hue as palette color 5 at alpha 128, so the progress line is half transparent
			// over the bar.
			PROGRESS_TASK_PAINT.setColor(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color)));
		}
	}

	/**
	 * A height below VIEW_HEIGHT_MIN keeps the current VIEW_HEIGHT, which is already in pixels,
	 * unchanged. Otherwise the height is capped at VIEW_HEIGHT_MAX and multiplied by density.
	 * Example: height 50, density 2 gives 100 px and factor 2.5, so the bar is 50, the dot radius
	 * 5, the dot distance 25, the icon 80, the text size 35 and the progress stroke 5.
	 */
	public static void changeViewHeight(int height, float density) {
		mDensity = density;
		if (height < VIEW_HEIGHT_MIN)
			height = VIEW_HEIGHT;
		else
			height = Math.round(Math.min(height, VIEW_HEIGHT_MAX) * density);
		// Every other size scales with this ratio to the 40-unit default height.
		float factor = (height / (float) DEFAULT_VIEW_HEIGHT);
		VIEW_HEIGHT = height;
		BAR_HEIGHT = VIEW_HEIGHT / 2;
		DOT_RADIUS = 2f * factor;
		DOT_DISTANCE = 10f * factor;
		ICON_WIDTH = Math.round(32f * factor);

		updateColors();
		TEXT_PAINT.setTextSize(14f * factor);
		MANUAL_BORDER_PAINT.setStrokeWidth(1.5f * factor);
		PROGRESS_TASK_PAINT.setStrokeWidth(BAR_HEIGHT / 10f);

		// Re-reads the stored width from the default preferences so it follows the new density.
		sArrowWidth = (getArrowWidth(MyApp.getDefaultPrefs()) * density);
	}

	public static Paint getProgressPaint() {
		return PROGRESS_TASK_PAINT;
	}

	/**
	 * apply() persists asynchronously, but the scaled width changes immediately; onDraw sets the
	 * stroke width on every draw, so rows pick it up on their next redraw.
	 */
	public static void changeArrowWidth(SharedPreferences defPrefs, float arrowWidth) {
		defPrefs.edit().putFloat(TaskView.KEY_ARROW_WIDTH, arrowWidth).apply();
		sArrowWidth = (arrowWidth * mDensity);
	}

	/**
	 * Returns 2.5 when no width has been stored yet.
	 */
	public static float getArrowWidth(SharedPreferences prefs) {
		return prefs.getFloat(TaskView.KEY_ARROW_WIDTH, 2.5f);
	}

	public TaskView(Context context, GanttView.ViewValues holder) {
		super(context);

		this.mViewValues = holder;

		// the icons are shared by all task views, load them once
		if (sSVGPlus == null) {
			sSVGPlus = AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_add_green_24dp);
			sSVGMinus = AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_close_red_24dp);
			sSVGAlarm = AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_alarm_black_24dp);
			sSVGStop = AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_stop_sign);
			sSVGStar = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_star_24, context.getTheme());
			if (sSVGStar != null)
				DrawableCompat.setTint(sSVGStar, Colors.getColor(4));
		}

		// Arrow paints belong to each instance; index 1 copies index 0's stroke style and only
		// changes the color for selected paths.
		mTwoPaintArray[0] = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTwoPaintArray[0].setStyle(Paint.Style.STROKE);
		mTwoPaintArray[0].setStrokeCap(Paint.Cap.ROUND);
		mTwoPaintArray[0].setColor(0xFFCCCCCC);
		mTwoPaintArray[1] = new Paint(mTwoPaintArray[0]);
		mTwoPaintArray[1].setColor(Color.BLUE);

		mTaskPaint = new Paint();
		updateColors();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getMeasureValue(widthMeasureSpec, ViewGroup.LayoutParams.MATCH_PARENT),
				getMeasureValue(heightMeasureSpec, VIEW_HEIGHT));
	}

	/**
	 * Returns size for EXACTLY, the smaller of default and size for AT_MOST, and default
	 * otherwise; onMeasure passes VIEW_HEIGHT as the height default.
	 */
	private int getMeasureValue(int measureSpec, int default_) {
		int result;

		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		switch (mode) {
			case MeasureSpec.AT_MOST:
				result = Math.min(default_, size);
				break;

			case MeasureSpec.EXACTLY:
				result = size;
				break;

			case MeasureSpec.UNSPECIFIED:
			default:
				result = default_;
		}

		return result;
	}

	/**
	 * All x positions map a time t to (t - viewStart) * width / (viewEnd - viewStart). Example:
	 * view 1000..2000, width 500, so factor 0.5; a task 1200..2600 gives drawFrom 1200, drawTo
	 * 2000, left 100, right 500.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int centerY = VIEW_HEIGHT / 2;

		final GanttView.ViewValues holder = mViewValues;
		final int viewStart = holder.getStartTime();
		final int viewEnd = holder.getEndTime();

		final int start = mTaskData.getStart(mTaskPosition);
		final int end = mTaskData.getEnd(mTaskPosition);
		final int drawFrom = Math.max(start, viewStart);
		final int drawTo = Math.min(end, viewEnd);

		float factor = width / (float) (viewEnd - viewStart);
		float left = (drawFrom - viewStart) * factor;
		float right = (drawTo - viewStart) * factor;

		// draw the lines
		if (mPathInfo != null && mPathInfo.length > 0) {
			final HashSet<Schedule.PathInfo> selectedPaths = mSelectedPaths;

			// without clip bounds use the whole view height
			final boolean hasClip = canvas.getClipBounds(mClipTect);
			final int top = hasClip ? mClipTect.top : 0;
			final int bottom = hasClip ? mClipTect.bottom : VIEW_HEIGHT;
			final float triY = top + BAR_HEIGHT / 2f - 1;
			final float maxY = bottom - BAR_HEIGHT / 2f + 1;
			final float midY = (top + bottom) / 2f;
			mTwoPaintArray[0].setStrokeWidth(sArrowWidth);
			if (selectedPaths != null) {
				mTwoPaintArray[1].setStrokeWidth(sArrowWidth);
				mMarkedConnectionPathInfoComparator.selectedPaths = selectedPaths;
				// Sorts the array given to setPathInfo in place, moving selected paths to the end
				// so they are drawn on top. The comparator's set must be assigned before sorting.
				Arrays.sort(mPathInfo, mMarkedConnectionPathInfoComparator);
			}
			for (Schedule.PathInfo inf : mPathInfo) {
				if (inf == null)
					continue;
				final Paint p = mTwoPaintArray[(selectedPaths == null || !selectedPaths.contains(inf)) ? 0 : 1];
				final float x = (inf.timePosition - viewStart) * factor;
				Path path = null;

				// Type 0 is a line passing through. Going down, it runs from the top to triY with
				// two 3 px strokes forming a downward head. Otherwise it runs up from the bottom
				// to maxY with an upward head.
				switch (inf.type) {
					case 0: // vertical
						path = mReusablePath;
						if (inf.goesDown) {
							path.moveTo(x, top);
							path.lineTo(x, triY);
							path.lineTo(x - 3, triY - 3);
							path.moveTo(x, triY);
							path.lineTo(x + 3, triY - 3);
						} else {
							path.moveTo(x, bottom);
							path.lineTo(x, maxY);
							path.lineTo(x - 3, maxY + 3);
							path.moveTo(x, maxY);
							path.lineTo(x + 3, maxY + 3);
						}
						break;
					case 1: // leads to this task
						path = mReusablePath;
						// Type 1 leaves the bar's visible left at midY, goes to 5 px before the
						// task start, then turns to the midpoint between the arrow tip and the
						// edge, runs across to x and exits at the top or bottom.
						float afterPred = (inf.goesDown ? maxY + bottom : triY + top) / 2f;
						float afterSelf = (start - viewStart) * factor - 5;
						path.moveTo(left, midY);
						path.lineTo(afterSelf, midY);
						path.lineTo(afterSelf, afterPred);
						path.lineTo(x, afterPred);
						path.lineTo(x, inf.goesDown ? bottom : top);
						break;
					case 2: // leads from this task
						path = mReusablePath;
						// Type 2 with a target after the task end is a straight run at midY.
						// Otherwise it first detours 5 px past the end, mirroring type 1; Math.max
						// keeps the start at or right of 0.
						if (inf.timePosition > end) { // just a line, keep at center
							path.moveTo(Math.max(0, right), midY);
							path.lineTo(x, midY);
							path.lineTo(x, inf.goesDown ? bottom : top);
						} else {
							final float afterSelf2 = (end - viewStart) * factor + 5;
							final float afterPred2 = (inf.goesDown ? maxY + bottom : triY + top) / 2f;
							path.moveTo(Math.max(0, right), midY);
							path.lineTo(afterSelf2, midY);
							path.lineTo(afterSelf2, afterPred2);
							path.lineTo(x, afterPred2);
							path.lineTo(x, inf.goesDown ? bottom : top);
						}
						break;
					case 3: // timeline
						// Type 3 is drawn only when its time lies in the visible range.
						if (inf.timePosition >= viewStart && inf.timePosition <= viewEnd) {
							path = mReusablePath;
							path.moveTo(x, top);
							path.lineTo(x, bottom);
						}
						break;
				}

				if (path != null) {
					canvas.drawPath(path, p);
					// rewind clears the shared path for the next segment while keeping its
					// allocation.
					path.rewind();
				}
			}
		}

		// Walks up the parent chain until getParentPos returns -1, drawing full-height lines at
		// each ancestor's start and end in that ancestor's override paint, or in this row's paint
		// if there is none.
		if (sShowGroupMarker && mTaskData.getParentPos(mTaskPosition) != -1) {
			int pos = mTaskPosition;
			while ((pos = mTaskData.getParentPos(pos)) != -1) {
				long parentId = mTaskData.getId(pos);
				Paint pOverride = mOverrideColorProvider.getPaintForTask(parentId);

				final int startX = mTaskData.getStart(pos);
				final float left2 = (startX - viewStart) * factor;
				final float right2 = (mTaskData.getEnd(pos) - viewStart) * factor;

				final Paint paint = pOverride != null ? pOverride : mTaskPaint;
				canvas.drawLine(left2, 0, left2, VIEW_HEIGHT, paint);
				canvas.drawLine(right2, 0, right2, VIEW_HEIGHT, paint);
			}
		}

		// The bar and everything after it is drawn only when the task overlaps the visible range.
		if (drawTo >= drawFrom) {
			// BAR_HEIGHT / 2 is integer division before widening, so a bar of 25 gives 12.
			float halfBar = BAR_HEIGHT / 2;
			final Task selectedTask = holder.getSelectedTask();
			final long id = mTaskData.getId(mTaskPosition);
			final long selectedTaskId = selectedTask == null ? -1 : selectedTask.id;
			final int mode = holder.getMode();

			// check connect mode
			int connectBits;
			// Connect bits are recomputed only when the holder's connect timestamp or the task id
			// changes; otherwise the cached mConnectBits is reused.
			if (selectedTask != null && (mode == 1 || mode == 2)) {
				long ts = holder.getConnectTimestamp();
				if (ts == mConnectTimestamp && lastId == id) {
					connectBits = mConnectBits;
				} else {
					lastId = id;
					final boolean full = holder.getMode() == 1;

					mConnectTimestamp = ts;
					mHotspotRight = mHotspotLeft = -1;
					// highlight event start/end
					if (full && selectedTaskId == id)
						connectBits = CONNECT_BIT_CONNECT_START | CONNECT_BIT_CONNECT_END;
					else if (selectedTaskId == id) {
						// this is the selected task
						// so do nothing
						connectBits = 0;
					} else {
						// Looks for a connection from the selected task to this one first, then
						// the reverse; mSchedule.get(id) is dereferenced, so it must return a
						// task.
						Connection conn = selectedTask.connectionToTask(id);
						if (conn == null) {
							final Task task = mSchedule.get(id);
							conn = task.connectionToTask(selectedTaskId);
							if (conn == null) {
								if (!full) { // no connect icons in full mode
									int bits = 0;

									// With no connection, in mode 2 each plus icon appears only if
									// holder.canConnect allows it, and isConnectToStart decides
									// which type and flag arguments are checked. Mode 1 shows no
									// plus icons on other tasks.
									if (holder.isConnectToStart()) {
										if (holder.canConnect(task, 0, true))
											bits |= CONNECT_BIT_CONNECT_START;
										if (holder.canConnect(task, 2, true))
											bits |= CONNECT_BIT_CONNECT_END;
									} else {
										if (holder.canConnect(task, 2, false))
											bits |= CONNECT_BIT_CONNECT_START;
										if (holder.canConnect(task, 1, true))
											bits |= CONNECT_BIT_CONNECT_END;
									}
									connectBits = bits;
								} else
									connectBits = 0;
							} else if (conn.type == 0)
								connectBits = CONNECT_BIT_REMOVE_START;
							else if (conn.type == 1 || conn.type == 2)
								connectBits = CONNECT_BIT_REMOVE_END;
							else
								connectBits = 0;
						} else { // disconnect arrows
							int type = conn.type;
							if (type == 0 || type == 2)
								connectBits = CONNECT_BIT_REMOVE_START;
							else if (type == 1)
								connectBits = CONNECT_BIT_REMOVE_END;
							else
								connectBits = 0;
						}
					}
					// Cached for the next draw and for the key and touch handlers.
					mConnectBits = connectBits;
				}
			} else
				connectBits = 0;

			// highlight current if appropriate
			if (id == selectedTaskId && (mode == 2 || mode == 1 || mode == 4) || mIsMarked) {
				canvas.drawARGB(0x14, 0x0A, 0x0A, 0x0A);
			}

			Paint p = mTaskPaint;
			boolean border = false;
			// background depending on type
			if (mTaskData.isMilestone(mTaskPosition)) {
				// draw milestone-ish
				Path mPath = mReusablePath;
				mPath.moveTo(right - halfBar, centerY);
				mPath.lineTo(right, centerY - halfBar);
				mPath.lineTo(right + halfBar, centerY);
				mPath.lineTo(right, centerY + halfBar);
				mPath.close();
				canvas.drawPath(mPath, p);
				if (!mTaskData.isAutomatic(mTaskPosition)) {
					canvas.drawPath(mPath, MANUAL_BORDER_PAINT);
				}
				mPath.rewind();
			} else if (mTaskData.isParentTask(mTaskPosition)) {
				// draw brackets
				float left2 = (start - viewStart) * factor;
				float right2 = (end - viewStart) * factor;
				canvas.drawRect(left2, BAR_HEIGHT / 2f, right2, VIEW_HEIGHT - BAR_HEIGHT, p);

				// brackets
				Path mPath = mReusablePath;
				mPath.moveTo(left2, VIEW_HEIGHT - BAR_HEIGHT);
				mPath.lineTo(left2, VIEW_HEIGHT - BAR_HEIGHT / 2f);
				mPath.lineTo(left2 + BAR_HEIGHT / 4f, VIEW_HEIGHT - BAR_HEIGHT);
				mPath.close();
				canvas.drawPath(mPath, p);
				mPath.rewind();
				mPath.moveTo(right2, VIEW_HEIGHT - BAR_HEIGHT);
				mPath.lineTo(right2, VIEW_HEIGHT - BAR_HEIGHT / 2f);
				mPath.lineTo(right2 - BAR_HEIGHT / 4f, VIEW_HEIGHT - BAR_HEIGHT);
				mPath.close();
				canvas.drawPath(mPath, p);
				mPath.rewind();

				if (sShowParentProgress) {
					float right3;
					// In absolute mode a progress time inside [start, end] is used directly;
					// otherwise it falls back to start + duration * percent. Example: start 100,
					// end 300, 25 % and a progress time outside the range gives 150. Relative mode
					// scales the visible left-right span instead.
					if (sProgressCalculationAbsolute) {
						final int progressTime = mTaskData.getProgressTime(mTaskPosition);
						if (progressTime >= start && progressTime <= end) {
							right3 = (progressTime - viewStart) * factor;
						} else {
							right3 = ((start - viewStart) + (end - start) * mTaskData.getProgress(mTaskPosition) / 100f) * factor;
						}
					} else { // easier: left + (right-left)*progress
						right3 = left + (right - left) * mTaskData.getProgress(mTaskPosition) / 100f;
					}
					final Paint progressPaint = mProgressPaintOverride == null ? PROGRESS_TASK_PAINT : mProgressPaintOverride;
					// Offsets by half the stroke so the line sits inside the bar's top edge.
					float y = BAR_HEIGHT / 2f + progressPaint.getStrokeWidth() / 2;
					canvas.drawLine(left2, y, right3, y, progressPaint);
				}

				// Dots sit at (VIEW_HEIGHT + BAR_HEIGHT)/2 + radius and repeat every DOT_DISTANCE
				// while they fit before right2. Example: 40, 20 and radius 2 give y 32.
				if (mTaskData.isCollapsed(mTaskPosition)) {
					if (sShowCollapsedMarker) {
						// draw dots indicating this is collapsed
						float newY = VIEW_HEIGHT + BAR_HEIGHT;
						newY /= 2f;
						newY += DOT_RADIUS;
						float x = left2 + DOT_RADIUS;
						while (x < right2 - DOT_RADIUS) {
							canvas.drawCircle(x, newY, DOT_RADIUS, mTaskPaint);
							x += DOT_DISTANCE;
						}
					}
				} else if (sShowGroupMarker) {
					// draw lines to indicate this is a group task
					float newY = VIEW_HEIGHT - BAR_HEIGHT / 2f;
					canvas.drawLine(left2, newY, left2, VIEW_HEIGHT, p);
					canvas.drawLine(right2, newY, right2, VIEW_HEIGHT, p);
				}
			} else if (mTaskData.hasPauses(mTaskPosition)) {
				// if pauses, draw pauses
				border = !mTaskData.isAutomatic(mTaskPosition);
				final int now = (int) (System.currentTimeMillis() / 1000);

				// setup positions
				// pauses * 2 + two borders: visible start and visible end.
				int numBorders = mTaskData.getPauses(mTaskPosition) * 2 + 2;
				int[] pos = new int[numBorders];

				// fill in
				pos[0] = drawFrom;
				pos[pos.length - 1] = drawTo;

				{
					final int numPauses = (numBorders - 2) / 2;
					int i = 1;
					for (int b = 0; b < numPauses; b++) {
						pos[i++] = mTaskData.getPauseStart(mTaskPosition, b);
						pos[i++] = mTaskData.getPauseEnd(mTaskPosition, b);
					}
				}

				// now do it: alternate between work and pause segments
				boolean dark = true;
				for (int i = 0; i < numBorders - 1; i++) {
					int pp = pos[i];
					int end2 = pos[i + 1];
					pp = pp == 0 ? now : pp;
					end2 = end2 == 0 ? now : end2;
					float x = (pp - viewStart) * factor;
					float y = (end2 - viewStart) * factor;
					canvas.drawRect(x, BAR_HEIGHT / 2f, y, VIEW_HEIGHT - BAR_HEIGHT / 2f, dark ? p : TASK_PAUSE_PAINT);
					dark = !dark;
				}
			} else { // a normal block
				border = !mTaskData.isAutomatic(mTaskPosition);
				canvas.drawRect(left, BAR_HEIGHT / 2f, right, VIEW_HEIGHT - BAR_HEIGHT / 2f, p);

				// progress
				final boolean manualSchedule = holder.isManualSchedule();
				// The condition reduces to manual || absoluteStartTime > 0.
				if (manualSchedule || !manualSchedule && holder.getAbsoluteStartTime() > 0) {
					final Paint progressPaint = mProgressPaintOverride == null ? PROGRESS_TASK_PAINT : mProgressPaintOverride;
					float progressEndX;
					final float endY = BAR_HEIGHT / 2f + progressPaint.getStrokeWidth() / 2;
					// Manual schedules compute progress as for parent tasks. Otherwise the line
					// follows the current time clamped into [start, end], or reaches the end once
					// progress is 100.
					if (manualSchedule) {
						if (!sProgressCalculationAbsolute) {
							progressEndX = (right - left) * (mTaskData.getProgress(mTaskPosition) / 100f) + left;
						} else {
							// get progress along time by getting custom progress time or adding up start+duration.
							final int progressTime = mTaskData.getProgressTime(mTaskPosition);
							float along;
							if (progressTime >= start && progressTime <= end) { // set manually
								along = progressTime - viewStart;
							} else { // add
								along = (start - viewStart)
										+ (end - start) * (mTaskData.getProgress(mTaskPosition) / 100f);
							}
							progressEndX = along * factor;
						}
					} else {
						final int refDate = mTaskData.getProgress(mTaskPosition) < 100
								? Math.max(start, Math.min((int) (System.currentTimeMillis() / 1000), end))
								: end;

						progressEndX = (refDate - viewStart) * factor;
					}
					canvas.drawLine(left, // start
							endY, progressEndX, endY, // end
							progressPaint);
				}
			}

			// border
			if (border) {
				Path mPath = mReusablePath;
				mPath.moveTo(left, BAR_HEIGHT / 2f);
				mPath.lineTo(left, VIEW_HEIGHT - BAR_HEIGHT / 2f);
				mPath.lineTo(right, VIEW_HEIGHT - BAR_HEIGHT / 2f);
				mPath.lineTo(right, BAR_HEIGHT / 2f);
				mPath.close();
				canvas.drawPath(mPath, MANUAL_BORDER_PAINT);
				mPath.rewind();
			}

			// draw +/- icon if applicable
			float startIconLeft = 0;
			Drawable startIcon = null;
			// The start icon sits fully left of the bar, and the end icon begins at the bar's
			// right edge.
			if ((connectBits & CONNECT_BIT_CONNECT_START) != 0) {
				startIcon = sSVGPlus;
				startIconLeft = left - ICON_WIDTH;
			} else if ((connectBits & CONNECT_BIT_REMOVE_START) != 0) {
				startIcon = sSVGMinus;
				startIconLeft = left - ICON_WIDTH;
			}
			float endIconRight = 0;
			Drawable endIcon = null;
			if ((connectBits & CONNECT_BIT_CONNECT_END) != 0) {
				endIcon = sSVGPlus;
				endIconRight = right;
			} else if ((connectBits & CONNECT_BIT_REMOVE_END) != 0) {
				endIcon = sSVGMinus;
				endIconRight = right;
			}

			// handle conflict: icons overlap, center them
			if (startIcon != null && endIcon != null && (endIconRight - startIconLeft < ICON_WIDTH)) {
				float center = (startIconLeft + endIconRight) / 2.f;
				startIconLeft = center - ICON_WIDTH;
				endIconRight = center;
			}

			// make sure they're drawn within the canvas.
			if (startIconLeft < 0) {
				startIconLeft = 0;
				if (endIconRight < (0 + ICON_WIDTH)) {
					endIconRight = 0 + ICON_WIDTH;
				}
			}
			if (endIconRight > (width - ICON_WIDTH)) {
				endIconRight = width - ICON_WIDTH;
				if (startIconLeft > (endIconRight - ICON_WIDTH)) {
					startIconLeft = endIconRight - ICON_WIDTH;
				}
			}

			// get name string
			final String str = mTaskData.getName(mTaskPosition) + mResAsStr;

			// calculate start-x depending on star/metrics
			int starCount = Utils.priorityValueToStars(mTaskData.getPriority(mTaskPosition));
			int taskIconSize = ICON_WIDTH / 2;
			float starWidth = starCount == 0 ? 0 : ((starCount - 1) * taskIconSize * 2 / 3f + taskIconSize);
			float measureLenHalf = (TEXT_PAINT.measureText(str) + starWidth) / 2f;

			// horizontal position of the stars
			float nameOffset = 0.0f;

			// Text plus stars is centered on the visible bar when it fits. If it overflows left,
			// the text is left-aligned after the stars with the stars at 0. If it overflows right,
			// it is right-aligned at width with the stars starting at width minus the total.
			// TEXT_PAINT is shared, so its alignment is reset on every draw.
			float centerX = (right - left) / 2f + left; // this is where we want it...
			if (centerX - measureLenHalf < 0) {
				// string is too long to be centered and exceeds to left.
				centerX = 0 + starWidth;
				TEXT_PAINT.setTextAlign(Paint.Align.LEFT);
			} else if (centerX + measureLenHalf > width) {
				// string is too long to be centered and exceeds to right.
				centerX = width;
				TEXT_PAINT.setTextAlign(Paint.Align.RIGHT);
				nameOffset = width - 2 * measureLenHalf;
			} else {
				// string is okay to be centered, stars go left of it.
				TEXT_PAINT.setTextAlign(Paint.Align.CENTER);
				nameOffset = centerX - measureLenHalf - starWidth / 2f;
			}

			// draw stars if requested
			if (starCount > 0) {
				// Stars are half an icon tall and vertically centered.
				mBmpDstRect.top = VIEW_HEIGHT / 2f - ICON_WIDTH / 4f;
				mBmpDstRect.bottom = mBmpDstRect.top + ICON_WIDTH / 2f;
				mBmpDstRectI.set(0, Math.round(mBmpDstRect.top), 0, Math.round(mBmpDstRect.bottom));
				for (int i = 0; i < starCount; i++) {
					float off = i * taskIconSize * 2 / 3f;
					mBmpDstRectI.left = (int) (nameOffset + off);
					mBmpDstRectI.right = (int) (taskIconSize + nameOffset + off);
					sSVGStar.setBounds(mBmpDstRectI);
					sSVGStar.draw(canvas);

				}
			}

			// bitmap source and destination
			mBmpDstRect.top = VIEW_HEIGHT / 2f - ICON_WIDTH / 2f;
			mBmpDstRect.bottom = mBmpDstRect.top + ICON_WIDTH;
			mBmpSrcRect.top = mBmpSrcRect.left = 0;

			// draw "stop" icon if appropriate
			if (mTaskData.hasActiveManualStart(mTaskPosition)) {
				mBmpDstRect.left = left - taskIconSize;
				mBmpDstRect.right = left + taskIconSize;
				mBmpDstRectI.set(Math.round(mBmpDstRect.left), Math.round(mBmpDstRect.top), Math.round(mBmpDstRect.right), Math.round(mBmpDstRect.bottom));
				sSVGStop.setBounds(mBmpDstRectI);
				sSVGStop.draw(canvas);
			}

			// draw "alarm" icon if appropriate
			if (mTaskData.isNotifyStart(mTaskPosition)) {
				mBmpDstRect.left = left - taskIconSize;
				mBmpDstRect.right = left + taskIconSize;
				mBmpDstRectI.set(Math.round(mBmpDstRect.left), Math.round(mBmpDstRect.top), Math.round(mBmpDstRect.right), Math.round(mBmpDstRect.bottom));
				sSVGAlarm.setBounds(mBmpDstRectI);
				sSVGAlarm.draw(canvas);
			}
			if (mTaskData.isNotifyEnd(mTaskPosition)) {
				mBmpDstRect.left = right - taskIconSize;
				mBmpDstRect.right = right + taskIconSize;
				mBmpDstRectI.set(Math.round(mBmpDstRect.left), Math.round(mBmpDstRect.top), Math.round(mBmpDstRect.right), Math.round(mBmpDstRect.bottom));
				sSVGAlarm.setBounds(mBmpDstRectI);
				sSVGAlarm.draw(canvas);
			}

			// draw +/- icons
			if (startIcon != null) {
				mHotspotLeft = startIconLeft;
				mBmpDstRect.left = startIconLeft;
				mBmpDstRect.right = startIconLeft + ICON_WIDTH;
				mBmpDstRectI.set(Math.round(mBmpDstRect.left), Math.round(mBmpDstRect.top), Math.round(mBmpDstRect.right), Math.round(mBmpDstRect.bottom));
				startIcon.setBounds(mBmpDstRectI);
				startIcon.draw(canvas);
			}

			if (endIcon != null) {
				mHotspotRight = endIconRight;
				mBmpDstRect.left = endIconRight;
				mBmpDstRect.right = endIconRight + ICON_WIDTH;
				mBmpDstRectI.set(Math.round(mBmpDstRect.left), Math.round(mBmpDstRect.top), Math.round(mBmpDstRect.right), Math.round(mBmpDstRect.bottom));
				endIcon.setBounds(mBmpDstRectI);
				endIcon.draw(canvas);
			}

			// draw text
			canvas.drawText(str, centerX, (VIEW_HEIGHT + TEXT_PAINT.getTextSize() * 0.85f) / 2, TEXT_PAINT);
		}
	}

	/**
	 * Handles keys only in modes 1 and 2, consuming both down and up but acting only on up. Left
	 * or A uses the start icon and right or D the end icon: mode 2 connects, while mode 1 requests
	 * connect mode. Enter ends connect mode when pressed on the selected task in mode 1 and
	 * otherwise requests pre-connect for this task; DEL ends connect mode.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean up = event.getAction() == KeyEvent.ACTION_UP;

		final GanttView.ViewValues holder = mViewValues;
		final int mode = holder.getMode();

		if (mode == 2 || mode == 1) {

			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_A:
					if (up) {
						if ((mConnectBits & CONNECT_BIT_CONNECT_START) != 0) {
							if (mode == 2)
								holder.connect(mTaskId, true);
							else
								holder.requestConnectMode(mTaskId, true);
						} else {
							if ((mConnectBits & CONNECT_BIT_REMOVE_START) != 0)
								holder.disconnect(mTaskId);
						}
					}
					return true;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_D:
					if (up) {
						if ((mConnectBits & (CONNECT_BIT_CONNECT_END)) != 0) {
							if (mode == 2)
								holder.connect(mTaskId, false);
							else
								holder.requestConnectMode(mTaskId, false);
						} else if ((mConnectBits & (CONNECT_BIT_REMOVE_END)) != 0)
							holder.disconnect(mTaskId);
					}
					return true;

				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					if (up) {
						// in mode 1 the selected task ends connecting, otherwise select this task
						if (mode == 1 && mTaskId == holder.getSelectedTask().id)
							holder.endConnectMode();
						else
							holder.requestPreConnectMode(mTaskId);
					}
					return true;

				case KeyEvent.KEYCODE_DEL:
					if (up)
						holder.endConnectMode();
					return true;

			}
		}
		return false;
	}

	/**
	 * Returns false so touches keep flowing to the parent; it only records X for wasTouched.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mLastX = event.getX();
		return false;
	}

	/**
	 * signals, this task was touched and handles events like task-start/end
	 * connect clicks etc.
	 */
	public void wasTouched() {
		// Mode 3 ignores touches. The X is rounded and tested against [hotspot, hotspot +
		// ICON_WIDTH], start before end, and only when a matching connect bit is set. A miss ends
		// connect mode on the selected task in mode 1 and otherwise requests pre-connect.
		final GanttView.ViewValues holder = mViewValues;
		final int mode = holder.getMode();

		if (mode == 3) {
			return;
		}

		final boolean fullMode = mode == 1;
		if (fullMode || holder.getSelectedTask() != null) {
			// edit connect-arrow stuff
			int x = (int) (mLastX + 0.5f);

			if ((mConnectBits & (CONNECT_BIT_CONNECT_START | CONNECT_BIT_REMOVE_START)) != 0
					&& x >= mHotspotLeft && x <= mHotspotLeft + ICON_WIDTH) {
				// wants to be connected
				if ((mConnectBits & CONNECT_BIT_CONNECT_START) > 0) {
					if (fullMode)
						holder.requestConnectMode(mTaskId, true);
					else
						holder.connect(mTaskId, true);
				} else
					holder.disconnect(mTaskId);
			} else if ((mConnectBits & (CONNECT_BIT_CONNECT_END | CONNECT_BIT_REMOVE_END)) != 0
					&& x >= mHotspotRight && x <= mHotspotRight + ICON_WIDTH) {
				if ((mConnectBits & CONNECT_BIT_CONNECT_END) > 0) {
					if (fullMode)
						holder.requestConnectMode(mTaskId, false);
					else
						holder.connect(mTaskId, false);
				} else
					holder.disconnect(mTaskId);
			} else {
				if (fullMode && holder.getSelectedTask().id == mTaskId)
					holder.endConnectMode();
				else
					holder.requestPreConnectMode(mTaskId);
			}
		} else {
			holder.requestPreConnectMode(mTaskId);
		}
	}

	/**
	 * Binds the view to a task row. The connect cache is keyed by id, so a different id forces
	 * recomputation on the next draw.
	 */
	public void setTask(long id, int color, Paint progressPaintOverride, GanttView.OverrideColorProvider overrideColorProvider, Schedule schedule, TaskData taskData, int mTaskPosition, boolean isMarked) {
		mTaskId = id;
		this.mTaskPaint.setColor(color);
		mProgressPaintOverride = progressPaintOverride;
		mOverrideColorProvider = overrideColorProvider;
		mSchedule = schedule;
		mTaskData = taskData;
		this.mTaskPosition = mTaskPosition;
		mIsMarked = isMarked;
	}

	/**
	 * Stores " - " plus the assignment string for the name label, or an empty string when the list
	 * yields nothing.
	 */
	void setResAssignment(List<Resource> resAssignment) {
		String resAsStr = Resource.getResAssignmentStr(resAssignment);
		mResAsStr = resAsStr.length() > 0 ? " - " + resAsStr : "";
	}

	/**
	 * Keeps references rather than copies; onDraw sorts arrowPathInfo in place when a selected set
	 * is given.
	 */
	public void setPathInfo(Schedule.PathInfo[] arrowPathInfo, HashSet<Schedule.PathInfo> selectedPathInfos) {
		mPathInfo = arrowPathInfo;
		mSelectedPaths = selectedPathInfos;
	}

	/**
	 * Orders selected paths after unselected ones and ranks all others equal, so they are drawn
	 * last, on top; selectedPaths must be set before use.
	 */
	private static final class MarkedConnectionPathInfoComparator implements Comparator<Schedule.PathInfo> {
		HashSet<Schedule.PathInfo> selectedPaths = null;

		@Override
		public int compare(Schedule.PathInfo one, Schedule.PathInfo two) {
			final boolean a = selectedPaths.contains(one);
			final boolean b = selectedPaths.contains(two);
			// marked paths must be drawn last - greater than normal.
			return a && !b ? 1 : (!a && b ? -1 : 0);
		}
	}
}
