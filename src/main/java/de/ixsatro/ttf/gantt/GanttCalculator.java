/*
 * Works out the time axis for the Gantt chart. Given a visible range in seconds and a pixel width,
 * it picks a label spacing and a sub-line count from the active spacing table, or month steps for
 * long ranges. It aligns a shared calendar to the first tick at or before the range start and
 * appends parallel tick times and labels. The tables are static and swapped by the set*Timeline
 * methods, so a change affects every later call.
 */
package de.ixsatro.ttf.gantt;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Hilfsklasse fuer die Gantt Chart Berechnungen.
 * 
 */
public final class GanttCalculator {
	
	private static final int UNIT_D = 86400;
	private static final int UNIT_S = 10;
	private static final int UNIT_MIN = 60;
	private static final int UNIT_H = 3600;
	private static final int UNIT_Y = 30758400;
	
	/**
	 * Label spacings are in seconds and must stay ascending for binarySearch. SUB_LINES1 is
	 * parallel and must have the same length. recalcRealtime picks seconds, minutes, hours or days
	 * from the spacing value itself.
	 */
	private static final int[] ABS_DISTS1 = { 1, 2, 5, 10, 20, 30,
		60, 60*2, 60*5, 60*10, 60*20, 60*30,
		3600, 3600*2, 3600*5, 3600*12,
		86400, 86400*2,
		86400*7,
	};
	/**
	 * The number of sub-lines drawn between two labels; entry i belongs to ABS_DISTS1[i].
	 */
	private static final int[] SUB_LINES1 = { 0, 3, 4, 3, 3, 2,
		3, 3, 4, 3, 3, 2,
		3, 3, 4, 5,
		3, 3,
		6,  
	};
	private static final int D1 = 86400;
	private static final int D2 = 2*D1;
	private static final int D7 = 7*D1;
	private static final int H1 = 3600;

	private static final int[] ABS_DISTS2 = { 1, 10, UNIT_MIN, 10*UNIT_MIN, H1, 6*H1, D1, 7*D1 };
	private static final int[] SUB_LINES2 = { 0, 3, 3, 3, 3, 5, 3, 6 };

	/**
	 * The tables currently in use; getAbsDistIndex and recalcRealtime read them, and the setters
	 * replace both together so the indexes stay paired.
	 */
	private static int[] ABS_DISTS = ABS_DISTS1;
	private static int[] SUB_LINES = SUB_LINES1;

	/**
	 * These getters return copies, so callers cannot change the shared tables.
	 */
	static int[] getDefaultTimeline() {
		return Arrays.copyOf(ABS_DISTS1, ABS_DISTS1.length);
	}
	static int[] getDefaultSublines() {
		return Arrays.copyOf(SUB_LINES1, SUB_LINES1.length);
	}
	static int[] getAlternativeTimeline() {
		return Arrays.copyOf(ABS_DISTS2, ABS_DISTS2.length);
	}
	static int[] getAlternativeSublines() {
		return Arrays.copyOf(SUB_LINES2, SUB_LINES2.length);
	}

	static {
		setDefaultTimeline();
	}
	
	static void setDefaultTimeline() {
		ABS_DISTS = ABS_DISTS1;
		SUB_LINES = SUB_LINES1;
	}
	static void setAlternativeTimeline() {
		ABS_DISTS = ABS_DISTS2;
		SUB_LINES = SUB_LINES2;
	}
	/**
	 * An empty list leaves the current tables in place. Each pair gives a spacing in seconds
	 * (first) and a sub-line count (second).
	 */
	static void setCustomTimeline(final ArrayList<Pair<Integer,Integer>> list) {
		int len = list.size();
		if (len > 0) {
			ABS_DISTS = new int[len];
			SUB_LINES = new int[len];
			for (int i = 0; i < len; ++i) {
				Pair<Integer,Integer> p = list.get(i);
				ABS_DISTS[i] = p.first;
				SUB_LINES[i] = p.second;
			}
		}
	}
	
	/**
	 * The number of labels allowed scales with width at 6 per 480 px: 960 gives 12, 240 gives 3. A
	 * width of 0 falls back to 6.
	 */
	private static int getMaxLabels(int width) {
		return width == 0 ? 6 : Math.round(width/480f*6);
	}
	
	/**
	 * Starts from a spacing near a tenth of the range, then moves to larger spacings until
	 * range/spacing fits maxLabels. Example: range 3600, width 480 (max 6): the search for 360
	 * misses with insertion point 9, so index 9 gives 600, and 3600/600=6 fits.
	 */
	private static int getAbsDistIndex(final int range, final int width) {
		int maxLabels = getMaxLabels(width);
		final int len = ABS_DISTS.length;
		final int last = len-1;
		// binarySearch returns -(insertion)-1 on a miss, so abs()-1 gives the insertion point. On
		// a hit it gives the index one below the match. The result is clamped to the table.
		int index = Math.max(0, Math.min(last, Math.abs(Arrays.binarySearch(ABS_DISTS, range/UNIT_S))-1));
		int absDist = ABS_DISTS[index];
		// If the loop runs off the end, index equals len and the clamp below falls back to the
		// largest spacing.
		if (range / absDist > maxLabels) {
			for (; range / absDist > maxLabels && ++index < len; absDist = ABS_DISTS[index]) {
				// naechst groesseren Abstand suchen, bis die Labels passen
			}
		}
		index = Math.min(index, last);
		return index;
	}
	
	/**
	 * Appends one time (epoch seconds) and one label per tick to times and labels, without
	 * clearing them, and returns {spacing in seconds, sub-lines}. Ticks before fromTime get an
	 * empty label.
	 */
	public static int[] recalcRealtime(final int fromTime, final int toTime, final ArrayList<String> labels, final ArrayList<Integer> times, final boolean bUse24HourFormat, final Context con, final int xWidth) {
		int[] res = { 0, 0 };
		
		int step = 0;
		int absDist = 0;
		int subLines = 0;
		int calendarUnit = UNIT_S;
		
		int range = toTime - fromTime;
		final long MON = 2592000L;
		// Ranges under seven weeks use the spacing table; longer ones use week steps, or month
		// steps when the range is over 52 weeks.
		if (range < 7*D7) {
			final int absDistIndex = getAbsDistIndex(range, xWidth);
			absDist = ABS_DISTS[absDistIndex];
			subLines = SUB_LINES[absDistIndex];
			if (absDist < UNIT_MIN) {
				calendarUnit = UNIT_S;
			} else {
				if (absDist < UNIT_H) {
					calendarUnit = UNIT_MIN;
				} else {
					if (absDist < UNIT_D) {
						calendarUnit = UNIT_H;
					} else {
						calendarUnit = UNIT_D;
					}
				}
			}
		} else {
			int rangeDays = range / D7;
			if (rangeDays > 52) {
				subLines = 11;
				calendarUnit = UNIT_Y;
			} else {
				subLines = 6;
				calendarUnit = UNIT_D;
			}
			// The count of whole weeks is reused here. For example, 10 weeks gives 10/4=2, so the
			// step is 14 days.
			absDist = D7 * (rangeDays/4);
		}
		
		// One builder and one calendar are shared by all calls; each call resets the calendar and
		// each tick resets the builder.
		final StringBuilder sb = GanttCalculator.sb;
		final long fromTimeMillis = fromTime*1000L;
		final GregorianCalendar gc = GanttCalculator.gregCalendar; 
		gc.setTimeInMillis(fromTimeMillis);
		switch (calendarUnit) {
		case UNIT_S:
			step = absDist;
			// The unary minus applies before %, so second 13 with a step of 5 gives -3, moving
			// back to :10.
			gc.add(Calendar.SECOND, -gc.get(Calendar.SECOND) % absDist);
			break;
		case UNIT_MIN:
			step = absDist/UNIT_MIN;
			if (!showSecInLabels(absDist)) gc.set(Calendar.SECOND, 0);
			gc.add(Calendar.MINUTE, -gc.get(Calendar.MINUTE) % step);
			break;
		case UNIT_H:
			step = absDist/UNIT_H;
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.add(Calendar.HOUR_OF_DAY, -gc.get(Calendar.HOUR_OF_DAY) % step);
			break;
		case UNIT_D:
			step = Math.max(1, absDist/UNIT_D);
			int firstDayOffset;
			// DAY_OF_WEEK is 1 for Sunday, so Sunday moves back 6 days and Monday stays put.
			if (step == 7) {
				// Wochenschritte beginnen am vorhergehenden Montag
				final int[] mondayOffsets = { -6, 0, -1, -2, -3, -4, -5 };
				firstDayOffset = mondayOffsets[gc.get(Calendar.DAY_OF_WEEK) - 1];
			} else {
				// For example, day 13 with a step of 2 gives -1, so ticks start on the 12th at
				// midnight.
				firstDayOffset = -gc.get(Calendar.DAY_OF_MONTH) % step;
			}
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.add(Calendar.DAY_OF_MONTH, firstDayOffset);
			break;
		case UNIT_Y:
			final int maxLabels = getMaxLabels(xWidth);
			final int monSteps[] = { 1, 2, 3, 4, 6, 12, 24 };
			int monIdx = 0;
			int monRange = range / (int) MON;
			// Takes the smallest month step whose label count fits. For example, 24 months with
			// max 6: 24, 12 and 8 are too many, so the step is 4. Index 6 (24 months) is the
			// ceiling.
			while (monRange / (step = monSteps[monIdx]) > maxLabels && monIdx < 6) {
				monIdx ++;
			}
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.DAY_OF_MONTH, 1);
			// MONTH counts from zero, so with a step of 4 June (5) moves back to May (4), on the
			// 1st at midnight.
			gc.add(Calendar.MONTH, -gc.get(Calendar.MONTH) % step);
			absDist = step * (int)MON;
			break;
		}
		res[0] = absDist;
		res[1] = subLines;
		int ii = 0;
		final long toTimeMillis = toTime*1000L;
		long curMillis;
		boolean isFirst = true;
		final int iMax = 20;
		do {
			curMillis = gc.getTimeInMillis();
			times.add((int)(curMillis/1000));
			final String date;
			sb.setLength(0);
			// Only the aligned first tick can fall before fromTime; it keeps its position but gets
			// no text.
			if (curMillis < fromTimeMillis) {
				date = "";
			} else {
				switch (calendarUnit) {
				case UNIT_S:
				case UNIT_MIN:
					// Only the first visible tick shows the full date; later ones show the time
					// only, with seconds for spacings under a minute.
					if (isFirst) {
						isFirst = false;
						sb.append(DateUtils.formatDateTime(con, curMillis, 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_ABBREV_ALL));
					} else {
						final boolean bShowSecInLabels = showSecInLabels(absDist);
						sb.append(
								DateFormat.format(bUse24HourFormat ? 
												(bShowSecInLabels ? "k:mm:ss" : "k:mm") 
											    : (bShowSecInLabels ? "h:mm:ssaa" : "h:mmaa"),
									curMillis));
					}
					break;
				case UNIT_H:
					sb.append(DateUtils.formatDateTime(con, curMillis, 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME 
								| DateUtils.FORMAT_ABBREV_ALL));
					break;
				case UNIT_D:
				case UNIT_Y:
					sb.append(DateUtils.formatDateTime(con, curMillis,
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
								| DateUtils.FORMAT_ABBREV_ALL));
					break;
				}
				date = sb.toString();
			}
			labels.add(date);
			switch (calendarUnit) {
			case UNIT_S: 
				gc.add(Calendar.SECOND, step);
				break;
			case UNIT_MIN: 
				gc.add(Calendar.MINUTE, step);
				break;
			case UNIT_H: 
				gc.add(Calendar.HOUR_OF_DAY, step);
				break;
			case UNIT_D:
				gc.add(Calendar.DAY_OF_MONTH, step);
				break;
			case UNIT_Y:
				gc.add(Calendar.MONTH, step);
				break;
			}
			// curMillis is read before the advance, so the last tick stored is the first one at or
			// past toTime, and at most 20 ticks are produced.
			ii++;
		} while (curMillis < toTimeMillis && ii < iMax);
		
		return res;
	}
	private static final StringBuilder sb = new StringBuilder();
	private static final GregorianCalendar gregCalendar = new GregorianCalendar();

	private static boolean showSecInLabels(final int absDist) {
		return absDist < 60;
	}
}
