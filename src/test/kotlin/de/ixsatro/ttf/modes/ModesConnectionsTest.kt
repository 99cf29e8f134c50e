/*
 * Checks the two ways ScheduleActivity edits task connections on a project from storeProject. In
 * the first, ConnectionFragment is reached from task A's context menu; a successor is added there
 * and then deleted. In the second, the connections view is picked in the toolbar spinner, and a
 * connection's delay is changed in its dialog. Both tests act through the UI and then read the
 * project back with stored, comparing connections and computed times. clickRow, shared by both,
 * finds a list position by item id and clicks it.
 */
package de.ixsatro.ttf.modes

import de.ixsatro.ttf.await
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.ConnectionFragment
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.fragments.ConnectionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The task's connection editor (ConnectionFragment) and the connections view with its delay dialog. */
@RunWith(RobolectricTestRunner::class)
class ModesConnectionsTest {
    /**
     * Clicks the first position whose item id satisfies pred; first throws NoSuchElementException
     * when no row matches. A ListView only holds children for visible rows, so the child is taken
     * at pos minus firstVisiblePosition.
     */
    private fun ListView.clickRow(a: ScheduleActivity, pred: (Long) -> Boolean) {
        val pos = (0 until adapter.count).first { pred(adapter.getItemId(it)) }
        performItemClick(getChildAt(pos - firstVisiblePosition), pos, adapter.getItemId(pos))
        a.settle()
    }

    @Test
    fun connectionEditorAddsAndRemovesASuccessor() {
        val p = storeProject()
        val a = openEditor(p)
        a.contextItem(R.id.edit_connections, "A")
        val f = a.supportFragmentManager.findFragmentByTag("de.ixsatro.ttf.connections") as ConnectionFragment
        val tasks = f.requireView().findViewById<ListView>(R.id.tasklist)
        // The list must be enabled and have an adapter before a row can be clicked.
        await("connectable tasks") { tasks.isEnabled && tasks.adapter != null }
        // Clicking task C in A's connectable list opens the add dialog.
        tasks.clickRow(a) { it == p.task("C").id }
        // end before start is preselected; the database is busy for a moment, as it may be on a device
        db.beginTransaction()
        (dialogOf(f.childFragmentManager, ConnectionFragment.TAG_ADD) as android.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the main looper runs while the transaction is open, so the dialog's work meets a
        // busy database. settle comes after the transaction ends.
        shadowOf(Looper.getMainLooper()).idle()
        db.endTransaction()
        a.settle()
        val c = stored(p.id).task("C").incomingConnection.single()
        // Type 2 with delay 0 is the preselected end-before-start connection from A.
        assertEquals(listOf("A", 2, 0), listOf(c.fromTask.name, c.type, c.delay))
        // After recalculation, C starts no earlier than A ends.
        assertTrue(stored(p.id).task("C").calculatedStartTime >= stored(p.id).task("A").calculatedEndTime)

        // The list must be usable again before switching to the successors tab (position 1).
        await("list enabled") { tasks.isEnabled }
        f.requireView().findViewById<TabLayout>(R.id.tab_pred_succ).getTabAt(1)!!.select()
        a.settle()
        // The "no entries" note is gone, so C is listed as a successor.
        assertEquals(View.GONE, f.requireView().findViewById<View>(R.id.succ_no_entries).visibility)
        // Clicking C among the successors asks to delete that connection.
        f.requireView().findViewById<ListView>(R.id.succ_list).clickRow(a) { it == p.task("C").id }
        (dialogOf(f.childFragmentManager, ConnectionFragment.TAG_DELETE) as android.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.settle()
        assertTrue(stored(p.id).task("A").outgoingConnection.isEmpty())
    }

    @Test
    fun connectionsViewChangesADelay() {
        val p = storeProject()
        // The connection id is kept because the list's item ids are matched against it to find the
        // row.
        val ab = p.addConnection(p.task("A"), p.task("B"), 2, 0)
        val a = openEditor(p)
        // Position 5 selects the connections view; the wait lasts until that fragment is current.
        a.findViewById<Spinner>(R.id.toolbar_spinner).setSelection(5)
        await("connections view") { a.prjFragment is ConnectionsFragment }
        val view = (a.prjFragment as Fragment).requireView()
        val list = view.findViewById<ListView>(R.id.list)
        await("rows") { list.childCount > 1 }
        list.clickRow(a) { it == ab }
        // The delay dialog is looked up by its tag in the fragment's child manager.
        val dialog = dialogOf((a.prjFragment as Fragment).childFragmentManager, "ecd") as android.app.AlertDialog
        // The update button is only usable once the dialog has loaded the connection.
        await("delay prepared") { dialog.findViewById<View>(R.id.direct_delay_update).isEnabled }
        dialog.findViewById<EditText>(R.id.edit_hours).setText("2")
        dialog.findViewById<View>(R.id.direct_delay_update).performClick()
        a.settle()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.settle()
        val b = stored(p.id).task("B")
        // Two typed hours are stored as 7200 seconds, and B now starts that long after A ends.
        assertEquals(7200, b.incomingConnection.single().delay)
        assertEquals(stored(p.id).task("A").calculatedEndTime + 7200, b.calculatedStartTime)
    }
}
