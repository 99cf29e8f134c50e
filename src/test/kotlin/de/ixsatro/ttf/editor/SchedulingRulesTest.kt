package de.ixsatro.ttf.editor

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.views.WorkingDaysTimeCalc
import de.ixsatro.ttf.views.WorkingTimeCalc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of groups and of durations in working time that the editor's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SchedulingRulesTest {

    private fun span(p: de.ixsatro.ttf.core.Schedule, name: String) =
        (0 until p.size()).map { p.getByPosition(it) }.first { it.name == name }
            .let { listOf(it.calculatedStartTime - MONDAY, it.calculatedEndTime - MONDAY) }

    /** A group spans its children, which wait for the group's predecessor; the database keeps it so. */
    @Test
    fun groupSpansItsChildrenThatFollowItsPredecessor() {
        val p = storeProject(2)
        val g = p.addTask("G", "", 0)
        val b = p.addTask("B", "", 3600)
        val c = p.addTask("C", "", 3 * 3600)
        p.setParentTaskId(b.id, g.id)
        p.setParentTaskId(c.id, g.id)
        p.addConnection(b, c, 2, 1800)
        p.addConnection(p.getByPosition(0), g, 2, 0)
        p.calc()
        val expected = listOf(listOf(2 * 3600, 6 * 3600 + 1800), listOf(2 * 3600, 3 * 3600),
            listOf(3 * 3600 + 1800, 6 * 3600 + 1800))
        assertEquals(expected, listOf("G", "B", "C").map { span(p, it) })
        assertEquals(4 * 3600 + 1800, g.duration)
        assertEquals(expected, listOf("G", "B", "C").map { span(stored(p.id), it) })
    }

    /** Lowering a task makes the one before it its group; collapsing hides, ungrouping frees the children. */
    @Test
    fun levelsCollapseUngroupAndDelete() {
        val p = storeProject()
        val (t1, t2, t3) = listOf("T1", "T2", "T3").map { p.addTask(it, "", 3600) }
        assertEquals(t1.id, p.changeLevel(t2.id, false))
        assertEquals(t1.id, p.changeLevel(t3.id, false))
        p.addConnection(t2, t3, 2, 0)
        p.calc()
        assertTrue(t1.isParentTask)
        assertEquals(listOf(0, 2 * 3600), span(p, "T1"))

        p.toggleGroupCollapsed(t2.id)
        assertEquals(listOf(t1.id), (0 until p.visibleSize).map { p.getVisibleTaskId(it) })
        val s = stored(p.id)
        assertTrue(s[t1.id].isCollapsed)
        assertEquals(listOf(t1.id, t1.id), listOf(t2.id, t3.id).map { s[it].parentTaskId })

        s.ungroup(t1.id)
        assertFalse(s[t1.id].isParentTask)
        assertEquals(listOf(-1L, -1L), listOf(t2.id, t3.id).map { stored(p.id)[it].parentTaskId })
        // the former group keeps its span
        assertEquals(2 * 3600, stored(p.id)[t1.id].duration)

        // deleting a group deletes its tasks
        s.changeLevel(t2.id, false)
        s.removeGroup(t1.id)
        assertEquals(listOf("T3"), names(stored(p.id)))
    }

    /** Sort keys, each ascending or descending, are read back from the database as they were set. */
    @Test
    fun descendingSortKeysAreReadBackAsSet() {
        val p = storeProject()
        p.setSort(1, 3, true, false)
        p.setConnectionSort(true, 4, false, 3, true)
        stored(p.id).run {
            assertEquals(listOf(1, 3, true, false), listOf(sortPrimary, sortSecondary, isSortPrimaryAscending, isSortSecondaryAscending))
            assertEquals(listOf(true, 4, false, 3, true), listOf(isConnectionSortPredecessorFirst, predecessorSort,
                isPredecessorSortAscending, successorSort, isSuccessorSortAscending))
        }
        p.setConnectionSort(true, 4, true, 3, false)
        assertEquals(listOf(true, 3, false), stored(p.id).run { listOf(isConnectionSortPredecessorFirst, successorSort, isSuccessorSortAscending) })
    }

    /** Working time counts months as 30 days; working days follow the calendar's day and week. */
    @Test
    fun durationsInWorkingTimeAndWorkingDays() {
        val time = WorkingTimeCalc()
        time.setDuration((40 * 24 + 5) * 3600)
        assertEquals(listOf(1, 1, 3, 5), listOf(time.months, time.weeks, time.days, time.hours))
        assertEquals((40 * 24 + 5) * 3600, time.getDuration(false))
        time.setDuration(0)
        assertEquals(24 * 3600, time.getDuration(false))
        assertEquals(0, time.getDuration(true))

        val p = storeProject()
        // Monday to Friday, 8 to 12 and 13 to 17
        val cal = PrjCalendar(DB.get().createDefaultCalendar(p.id), p.mCalendarCache)
        val days = WorkingDaysTimeCalc()
        days.setDuration(3 * 8 * 3600, cal)
        assertEquals(listOf(0, 0, 3, 0), listOf(days.months, days.weeks, days.days, days.hours))
        days.setDuration(5400, cal)
        assertEquals(listOf(0, 0, 0, 1), listOf(days.months, days.weeks, days.days, days.hours))
        // one week and a day from Monday 8:00: six working days of eight hours
        days.weeks = 1
        days.days = 1
        days.hours = 0
        assertEquals(6 * 8 * 3600, days.getDuration(MONDAY, cal, false))
        days.weeks = 0
        days.days = 0
        days.hours = 3
        assertEquals(3 * 3600, days.getDuration(MONDAY + 3 * 3600, cal, false))
        assertEquals("3 h", days.toString())
    }
}
