package de.ixsatro.ttf.modes

import de.ixsatro.ttf.core.Connection.TYPE_END_BEFORE_START as ES
import de.ixsatro.ttf.core.Connection.TYPE_END_END as EE
import de.ixsatro.ttf.core.Connection.TYPE_START_START as SS
import de.ixsatro.ttf.core.TaskConnectivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scheduling rules the connection jobs rest on, through Schedule, its database storage and TaskConnectivity. */
@RunWith(RobolectricTestRunner::class)
class ModesRulesTest {
    private val t0 = 1704700800

    @Test
    fun eachConnectionTypeTimesItsSuccessorWithTheDelay() {
        val p = storeProject()
        val d = p.addTask("D", "", 3600)
        p.addConnection(p.task("A"), p.task("B"), ES, 1800)
        p.addConnection(p.task("A"), p.task("C"), SS, 3600)
        p.addConnection(p.task("A"), d, EE, 900)
        p.calc()
        val s = stored(p.id)
        // A (2 h) from t0: B after its end plus 30 min, C after its start plus 1 h, D ends 15 min after it
        assertEquals(t0 + 7200 + 1800, s.task("B").calculatedStartTime)
        assertEquals(t0 + 3600, s.task("C").calculatedStartTime)
        assertEquals(t0 + 7200 + 900, s.task("D").calculatedEndTime)
        assertEquals(t0, s.task("A").calculatedStartTime)
        // a changed delay is stored and moves the successor
        s.updateConnectionDelay(s.task("B").incomingConnection.single().id, 7200)
        assertEquals(t0 + 7200 + 7200, stored(p.id).task("B").calculatedStartTime)
    }

    @Test
    fun aGroupPassesItsConnectionsToItsChildrenAndSpansThem() {
        val p = storeProject()
        val g = p.addTask("G", "", 0)
        val x = p.addTask("X", "", 3600)
        val y = p.addTask("Y", "", 10800)
        p.setParentTaskId(x.id, g.id)
        p.setParentTaskId(y.id, g.id)
        p.addConnection(p.task("A"), g, ES, 0)
        p.addConnection(g, p.task("C"), ES, 600)
        p.addConnection(x, y, SS, 1200)
        p.calc()
        val s = stored(p.id)
        assertEquals(t0 + 7200, s.task("X").calculatedStartTime)
        assertEquals(t0 + 7200 + 1200, s.task("Y").calculatedStartTime)
        assertEquals(listOf(t0 + 7200, t0 + 7200 + 1200 + 10800), listOf(s.task("G").calculatedStartTime, s.task("G").calculatedEndTime))
        assertEquals(s.task("G").calculatedEndTime + 600, s.task("C").calculatedStartTime)
        // a task may not be connected with its own group
        val cx = TaskConnectivity(s.task("X"))
        for (type in listOf(ES, SS, EE)) assertFalse(cx.canConnect(s.task("G"), type, false))
    }

    @Test
    fun cyclesAreRefusedAndDeactivatedWhenStored() {
        val p = storeProject()
        p.addConnection(p.task("A"), p.task("B"), ES, 0)
        p.addConnection(p.task("B"), p.task("C"), ES, 0)
        p.calc()
        val fromA = TaskConnectivity(p.task("A"))
        val fromC = TaskConnectivity(p.task("C"))
        // downstream tasks may follow, upstream ones only precede
        assertTrue(fromA.canConnect(p.task("C"), ES, false))
        assertFalse(fromC.canConnect(p.task("A"), ES, false))
        assertTrue(fromC.canConnect(p.task("A"), ES, true))
        // tasks on an end-to-start chain are no start-start or end-end partners, neighbours no partners at all
        assertFalse(fromC.canConnect(p.task("A"), SS, false))
        assertFalse(fromC.canConnect(p.task("B"), ES, true))
        // a cycle that reaches the store anyway (an old file) is switched off, and times stay finite
        p.addConnection(p.task("C"), p.task("A"), ES, 0)
        val s = stored(p.id)
        assertTrue(s.hasDeactivatedConnections())
        assertTrue(s.task("C").calculatedStartTime >= t0)
    }
}
