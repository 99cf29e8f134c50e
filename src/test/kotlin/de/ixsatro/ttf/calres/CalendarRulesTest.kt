package de.ixsatro.ttf.calres

import de.ixsatro.ttf.await
import android.content.ContentValues
import android.widget.Spinner
import android.widget.TextView
import de.ixsatro.ttf.R
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.gantt.TaskResCostFragment
import de.ixsatro.ttf.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarRulesTest {
    /** Seconds of [day] days after the test Monday, at [hour]. */
    private fun at(day: Int, hour: Int) = (monday / 1000).toInt() + day * 86400 + hour * 3600

    private fun loaded(id: Long) = db.getSchedule(id)!!.apply { calc() }

    private fun times(p: Schedule) = (0 until p.size()).map {
        p.getByPosition(it).let { t -> t.calculatedStartTime to t.calculatedEndTime }
    }

    /** Adds a free period (from and to in seconds) to the stored calendar. */
    private fun addFree(calendarId: Long, from: Int, to: Int) =
        PrjCalendar(calendarId, null).apply { addPeriod(from / 60, to / 60, "off", false); updateDB() }

    @Test
    fun workingHoursAndFreePeriodsMoveTasks() {
        val p = storeProject()
        p.addConnection(p.getByPosition(0), p.getByPosition(1), 2, 0)
        // A's 8 hours take Monday 8-12 and 13-17; B follows on Tuesday morning
        assertEquals(listOf(at(0, 8) to at(0, 17), at(1, 8) to at(1, 10)), times(loaded(p.id)))
        addFree(p.baseCalendarId, at(1, 0), at(1, 9))
        assertEquals(listOf(at(0, 8) to at(0, 17), at(1, 9) to at(1, 11)), times(loaded(p.id)))
        // a free Monday moves A to Tuesday and B, over the lunch break, into the afternoon
        addFree(p.baseCalendarId, at(0, 0), at(1, 0))
        assertEquals(listOf(at(1, 9) to at(2, 9), at(2, 9) to at(2, 11)), times(loaded(p.id)))
    }

    @Test
    fun startsLeaveFreeTimeAndAnEmptyCalendarEndsTheSearch() {
        val p = storeProject()
        // a start before working time moves to 8:00, then past the free period to 9:00
        addFree(p.baseCalendarId, at(0, 7), at(0, 9))
        assertEquals(at(0, 9), PrjCalendar(p.baseCalendarId, null).correctStart(at(0, 6)))
        // two hours ending in a free Tuesday start on Monday at 15:00
        addFree(p.baseCalendarId, at(1, 0), at(2, 0))
        assertEquals(at(0, 15), PrjCalendar(p.baseCalendarId, null).startOfTask(at(1, 12), 2 * 3600))
        val empty = PrjCalendar(db.createCalendar("Empty", p.id, -1, -1), null)
        assertEquals(at(0, 12), empty.startOfTask(at(0, 12), 3600))
    }

    @Test
    fun aPeriodBridgingTwoOthersMergesThemIntoOne() {
        val saturday = 5 * 1440
        PrjCalendar(storeProject().baseCalendarId, null).apply {
            addPeriod(saturday + 18 * 60, saturday + 19 * 60, true)
            addPeriod(saturday + 20 * 60, saturday + 21 * 60, true)
            addPeriod(saturday + 19 * 60, saturday + 20 * 60, true)
            updateDB()
            val stored = PrjCalendar(mId, null).workingHours.timePeriods.filter { it.start >= saturday }
            assertEquals(listOf(saturday + 18 * 60 to saturday + 21 * 60), stored.map { it.start to it.end })
        }
    }

    @Test
    fun aSharedCalendarsChangeReachesEveryProjectThatUsesIt() {
        val one = storeProject("One")
        db.convertToMetaCalendar(one.baseCalendarId)
        val meta = db.getCalendar(one.baseCalendarId).use { it.moveToFirst(); it.getLong(4) }
        val two = storeProject("Two")
        val shared = two.mCalendarCache.getCalendar(db.createCalendar("Shared", two.id, -1, -1, meta))
        two.setBaseCalendar(shared)
        for (i in 0 until two.size()) two.getByPosition(i).let { it.calendar = shared; two.updateTask(it.id) }

        addFree(one.baseCalendarId, at(0, 0), at(1, 0))
        assertEquals(at(1, 8), times(loaded(two.id))[0].first)
        // once detached, project two keeps the periods it had
        db.detachFromMetaCalendar(shared.mId)
        addFree(one.baseCalendarId, at(1, 0), at(2, 0))
        assertEquals(at(2, 8), times(loaded(one.id))[0].first)
        assertEquals(at(1, 8), times(loaded(two.id))[0].first)
    }

    @Test
    fun theBaseCalendarStandsInForAMissingOrEmptyCalendar() {
        val p = storeProject()
        val b = p.getByPosition(1)
        db.updateTask(b.id, ContentValues().apply { put("working_id", 9999L) })
        loaded(p.id).let {
            assertSame(it.baseCalendar, it.getByPosition(1).calendar)
            assertEquals(at(0, 8) to at(0, 10), times(it)[1])
        }
        // a base calendar without working time falls back to working around the clock
        p.setBaseCalendar(p.mCalendarCache.getCalendar(db.createCalendar("Empty", p.id, -1, -1)))
        loaded(p.id).let {
            assertSame(PrjCalendar.sAlwaysWork, it.baseCalendar)
            assertEquals(at(0, 0) to at(0, 2), times(it)[1])
        }
    }

    @Test
    fun costAndWorkAsTheCostViewShowsThem() {
        val p = storeProject()
        val (a, b) = p.getByPosition(0) to p.getByPosition(1)
        val work = db.addResource(p.id, null).also { p.addResourceFromData(it) }
        // 30/h, overtime 60/h, 5.00 a use; available at half units from Monday 10:00
        p.addOrUpdateResourceCost(work.id, -1, 0, 30f, 2, 60f, 2, 500)
        p.addOrUpdateResourceAvailability(-1, work.id, at(0, 10) * 1000L, at(1, 0) * 1000L, 50)
        p.addResAssignement(a.id, work.id)
        val cost = db.addResource(p.id, null).also { p.addResourceFromData(it) }
        db.changeResource(cost.id, null, Resource.TYPE_COST, null, null, null, null, null, -1)
        p.addOrUpdateResourceCost(cost.id, -1, 0, 100f, 2, 0f, 2, 1000)
        p.addResAssignement(b.id, cost.id)

        val act = startSchedule(p.id)
        act.findViewById<Spinner>(R.id.toolbar_spinner).setSelection(4)
        val view = await("cost view") { act.prjFragment as? TaskResCostFragment }
        val totals = await("totals") { view.view?.findViewById<android.view.View>(R.id.cost_work_values) }
        // A: 10-12 and 13-17 at half units (180 min, 90.00) plus the use (5.00), and 8-10 at the
        // overtime rate, half units (60 min, 60.00); B: its use (10.00) only
        val money = Utils.getCurrencyFormat("€")
        await("calculated") { totals.findViewById<TextView>(android.R.id.text2).text == money.format(165.0) }
        assertEquals(Utils.getWorkFormat().format(4.0), totals.findViewById<TextView>(R.id.text3).text)
        val costGroup = view.requireView().findViewById<android.view.View>(R.id.cost_res_values)
        assertEquals(money.format(10.0), costGroup.findViewById<TextView>(android.R.id.text2).text)
    }
}
