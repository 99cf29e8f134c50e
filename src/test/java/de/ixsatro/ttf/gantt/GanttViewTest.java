package de.ixsatro.ttf.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;

import de.ixsatro.ttf.core.Connection;
import de.ixsatro.ttf.core.Schedule;
import de.ixsatro.ttf.core.Task;
import de.ixsatro.ttf.core.TaskData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GanttViewTest {

	private static final int WIDTH = 1000;
	private GanttView mGantt;

	/** A, then B after A, and a collapsed group G whose child C is hidden. */
	@Before
	public void setUp() {
		final Schedule schedule = new Schedule(null, "P", "", 0, false);
		final Task a = schedule.addTask("A", "", 3600);
		final Task b = schedule.addTask("B", "", 7200);
		final Task group = schedule.addTask("G", "", 0);
		final Task child = schedule.addTask("C", "", 1800);
		schedule.setParentTaskId(child.id, group.id);
		schedule.addConnection(a, b, Connection.TYPE_END_BEFORE_START, 0);
		schedule.calc();
		schedule.toggleGroupCollapsed(group.id);
		schedule.calcPathInfos();
		mGantt = new GanttView(RuntimeEnvironment.getApplication());
		mGantt.setSchedule(schedule);
		mGantt.setZoomFactorAndStarttime(1, -1);
		mGantt.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mGantt.layout(0, 0, WIDTH, 800);
	}

	@Test
	public void oneRowPerVisibleTaskWithItsBarAtItsTimes() {
		final ListView list = mGantt.getListView();
		final TaskData data = mGantt.getTaskData();
		assertEquals(3, list.getChildCount());
		final int start = mGantt.getStarttime();
		final float factor = WIDTH / (float) mGantt.getZoomInterval();
		for (int pos = 0; pos < 2; pos++) {
			final int color = mGantt.getTaskColor(data.getId(pos));
			final float[] bar = new float[2];
			list.getChildAt(pos).draw(new Canvas() {
				@Override
				public void drawRect(float left, float top, float right, float bottom, Paint paint) {
					if (paint.getColor() == color) {
						bar[0] = left;
						bar[1] = right;
					}
				}
			});
			assertEquals((data.getStart(pos) - start) * factor, bar[0], 1f);
			assertEquals((data.getEnd(pos) - start) * factor, bar[1], 1f);
		}
		assertEquals(3600, data.getStart(1));
	}

	@Test
	public void zoomStaysWithinItsBounds() {
		mGantt.zoomIn();
		assertEquals(2f, mGantt.getZoomFactor(), 0f);
		for (int i = 0; i < 20; i++)
			mGantt.zoomIn();
		// at most one minute in view
		assertTrue(mGantt.getZoomInterval() >= 60);
		for (int i = 0; i < 20; i++)
			mGantt.zoomOut();
		assertEquals(1f, mGantt.getZoomFactor(), 0f);
	}
}
