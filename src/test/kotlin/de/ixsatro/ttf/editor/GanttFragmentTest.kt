/*
 * Checks the Gantt chart of the schedule editor against a stored project. project() builds T1 (1
 * h), T2 (2 h) after T1 and a collapsed group G with a hidden child C, so that three rows show.
 * The drawing test hands a row a Canvas subclass that records where the bar in the task's color is
 * drawn and compares that with the task times scaled by row width over the seconds in view. It
 * then reaches the protected onDraw by reflection to check that the time line labels do not
 * overlap. The zoom test checks the limits of the zoom buttons and that a recalculation keeps the
 * zoom.
 */
package de.ixsatro.ttf.editor

import de.ixsatro.ttf.await
import android.graphics.Canvas
import android.graphics.Paint
import de.ixsatro.ttf.R
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.gantt.GanttView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Gantt chart of ScheduleActivity: GanttFragment with its GanttView. */
@RunWith(RobolectricTestRunner::class)
class GanttFragmentTest {

    /** T1, T2 after T1, and a collapsed group G whose child C is hidden. */
    private fun project() = storeProject(1, 2).also { p ->
        val g = p.addTask("G", "", 0)
        // C lasts 1800 s, half an hour.
        val c = p.addTask("C", "", 1800)
        p.setParentTaskId(c.id, g.id)
        // Collapsing G hides C, so the chart shows T1, T2 and G only.
        p.toggleGroupCollapsed(g.id)
        p.updateTask(g.id)
        p.calc()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsOneRowPerVisibleTaskWithItsBarAtItsTimesAndATapOpensTheEditor() {
        val p = project()
        val a = openEditor(p.id).get()
        val gantt = a.gantt()!!
        val data = gantt.taskData
        // C is hidden, so there are three rows for four tasks.
        assertEquals(3, gantt.listView.childCount)
        assertEquals(listOf("T1", "T2", "G"), (0 until 3).map { p[data.getId(it)].name })
        // T2 waits for T1, which lasts one hour, so it starts 3600 s after MONDAY.
        assertEquals(MONDAY + 3600, data.getStart(1))
        for (pos in 0 until 2) {
            val row = gantt.listView.getChildAt(pos)
            // Pixels per second: row width over the seconds in view. With a width of 1000 px and
            // 100000 s in view, T2 at 3600 s after the chart start begins at 36 px.
            val factor = row.width / gantt.zoomInterval.toFloat()
            val color = gantt.getTaskColor(data.getId(pos))
            val bar = FloatArray(2)
            // Only rectangles in the task's color are kept, and the last one drawn counts as the
            // bar.
            row.draw(object : Canvas() {
                override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                    if (paint.color == color) {
                        bar[0] = left
                        bar[1] = right
                    }
                }
            })
            // Both bar edges may be off by up to one pixel.
            assertEquals((data.getStart(pos) - gantt.starttime) * factor, bar[0], 1f)
            assertEquals((data.getEnd(pos) - gantt.starttime) * factor, bar[1], 1f)
        }
        // the time line draws its labels apart from each other, at the real text widths
        val labels = ArrayList<Pair<Float, Float>>()
        // onDraw is protected, so reflection makes it callable and the time line's text calls
        // reach the recording Canvas.
        GanttView::class.java.getDeclaredMethod("onDraw", Canvas::class.java).apply { isAccessible = true }
            .invoke(gantt, object : Canvas() {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                    labels += x to x + paint.measureText(text)
                }
            })
        assertTrue(labels.size > 1)
        // Sorted by left edge, each label must end before the next one begins.
        labels.sortedBy { it.first }.zipWithNext { left, right -> assertTrue("$left, $right", left.second <= right.first) }

        // The edit bar's Edit button opens the task editor with T2's id as its taskid argument.
        a.editFromBar(data.getId(1))
        await("the task editor") { a.fragment("task_edit") != null }
        assertEquals(data.getId(1), (a.fragment("task_edit") as TaskEditFragment).requireArguments().getLong("taskid"))
    }

    @Test
    fun zoomButtonsStayWithinTheBounds() {
        val a = openEditor(project().id).get()
        val gantt = a.gantt()!!
        a.click(R.id.zoom_plus)
        // One step of zoom_plus takes the factor from 1 to 2.
        assertEquals(2f, gantt.zoomFactor, 0f)
        // a recalculation keeps the zoom the user chose
        val shown = gantt.taskData
        Thread.sleep(2)
        a.scheduleChanged(true, false)
        // The recalculated chart gets a new taskData object, which the identity comparison
        // detects.
        await("the recalculated chart") { gantt.taskData !== shown }
        assertEquals(2f, gantt.zoomFactor, 0f)
        // Twenty more steps drive the zoom to its upper limit.
        repeat(20) { a.click(R.id.zoom_plus) }
        // at most one minute in view
        assertTrue(gantt.zoomInterval >= 60)
        // The factor must still have grown past 2 before the limit held it.
        assertTrue(gantt.zoomFactor > 2f)
        // A long press on zoom_minus resets the factor to 1.
        a.findViewById<android.view.View>(R.id.zoom_minus).performLongClick()
        assertEquals(1f, gantt.zoomFactor, 0f)
        // At 1, further zoom_minus clicks leave the factor unchanged.
        repeat(3) { a.click(R.id.zoom_minus) }
        assertEquals(1f, gantt.zoomFactor, 0f)
    }
}
