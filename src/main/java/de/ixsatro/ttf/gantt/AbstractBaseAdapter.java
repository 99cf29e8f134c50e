package de.ixsatro.ttf.gantt;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.BaseAdapter;

import de.ixsatro.ttf.DB;
import de.ixsatro.ttf.core.TaskData;
import de.ixsatro.ttf.gantt.colors.Colors;
import de.ixsatro.ttf.gantt.colors.ComparableColor;
import de.ixsatro.ttf.gantt.colors.Palette;

import java.util.HashMap;

/**
 * Stellt Methoden fuer die Verarbeitung der Farben zur Verfuegung.
 * Farben werden folgendermassen ermittelt:
 * <ol>
 * <li>Als erstes wird die Farbe der Palette fuer die Wurzelgruppe genommen.
 * <li>Wenn diese nicht da ist, schauen wir nach der in der DB gespeicherten Farbe.
 * <li>Als Fallback wird grau zurueck gegeben.
 * </ol>
 * 
 */
abstract class AbstractBaseAdapter extends BaseAdapter implements GanttView.OverrideColorProvider {

	private Palette mPalette;
	private TaskData mTaskData;
	
	private HashMap<Long, ComparableColor> taskToCol;
	private HashMap<ComparableColor, Paint> colToPaint;
	
	/**
	 * This is true only after initColorData; getColorForTask must not be called before that,
	 * because its maps are still null.
	 */
	boolean hasColor() {
		return mTaskData != null;
	}
	
	/**
	 * Liefert die Farbe fuer eine Task ID. 
	 * <p/>
	 * Prioritaet: Palette > DB > Standard.
	 * 
	 * @param tid ID der Task
	 * @return Farbe fuer die Task
	 */
	int getColorForTask(final long tid) {
		// After initColorData the palette is never null, since calcNightColors is called on it.
		// The DB colour is used only when the task's position is out of range.
		ComparableColor cc = taskToCol.get(tid);
		Paint p = cc == null ? null : colToPaint.get(cc);
		
		int pos = mTaskData.getPosForId(tid);
		if (mPalette != null && pos >= 0 && pos < mTaskData.size()) {
			return mPalette.getColorOrNightColor(mTaskData.getRootGroup(pos));
		}
		return p == null ? Color.LTGRAY : p.getColor();
	}
	
	/**
	 * The colour stored for the task in the DB or set by hand, or null.
	 */
	@Override
	public Paint getPaintForTask(final long tid) {
		ComparableColor cc = taskToCol.get(tid);
		return cc == null ? null : colToPaint.get(cc);
	}

	private Paint getPaint(final ComparableColor cc) {
		Paint p = new Paint();
		p.setColor(cc.color);
		return p;
	}
	
	void initColorData(final TaskData data, final long proj, final Palette palette) {
		mTaskData = data;
		mPalette = palette;
		// A null palette falls back to Palette.get(1L), so the DB colours only serve tasks the
		// palette can't place.
		if (mPalette == null) mPalette = Palette.get(1L);
		mPalette.calcNightColors(Colors.getTaskColorNightDarkenFactor());
		taskToCol = new HashMap<>();
		colToPaint = new HashMap<>();
		// Try-with-resources closes the cursor. A later row for the same taskid overwrites the
		// earlier colour.
		try (Cursor cur = DB.get().queryTaskColor(proj)) {
			if (cur.moveToFirst()) {
				final int iTid = cur.getColumnIndex("taskid");
				final int iCol = cur.getColumnIndex("color");
				do {
					changeTaskColor(cur.getLong(iTid), cur.getInt(iCol));
				} while (cur.moveToNext());
			}
		}
		// Rows are redrawn so the new colours show.
		notifyDataSetChanged();
	}

	void removeTaskColor(final long tid) {
		taskToCol.remove(tid);
	}

	void changeTaskColor(final long tid, final int col) {
		ComparableColor cc = new ComparableColor(col);
		taskToCol.put(tid, cc);
		// There is one Paint per distinct ComparableColor key, shared by all tasks of that colour.
		if (!colToPaint.containsKey(cc)) {
			colToPaint.put(cc, getPaint(cc));
		}
	}
}
