/*
 * Drives a project's properties screen to change its name, description, currency and colour
 * palette, then presses Back and polls the database until each value is stored. The static palette
 * register is emptied first, because it outlives a single test in the same process. The waits run
 * in order. First the currency adapter must exist. Then the serial AsyncTask executor must have
 * passed the sorting task, and the main looper is drained. Last, the palette adapter must hold
 * more than two entries before any selection is made.
 */
package de.ixsatro.ttf.calres

import de.ixsatro.ttf.await
import android.os.AsyncTask
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import de.ixsatro.ttf.CurrencyAdapter
import de.ixsatro.ttf.R
import de.ixsatro.ttf.gantt.colors.Palette
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PropertiesJobsTest {
    @Test
    fun editsNameDescriptionCurrencyAndPalette() {
        // the palettes known by id are static: forget those of other tests' projects
        (Palette::class.java.getDeclaredField("sRegister").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val p = storeProject()
        // The returned row id is kept as mine, because the palette spinner is searched by item id
        // further down.
        val mine = db.addColorPalette("#112233\t#445566", "Mine").also { Palette.clear(it) }
        val a = startSchedule(p.id)
        val v = a.openProperties().requireView()
        v.findViewById<EditText>(R.id.schedule_edit_name).setText("Renamed")
        v.findViewById<EditText>(R.id.schedule_edit_description).setText("About it")
        val currency = v.findViewById<Spinner>(R.id.change_currency)
        val adapter = await("currencies") { currency.adapter as? CurrencyAdapter }
        // the list is sorted when its task ends: wait until the serial task executor has passed it
        val passed = CountDownLatch(1).also { l -> AsyncTask.SERIAL_EXECUTOR.execute { l.countDown() } }
        // The latch reaches zero only after every task queued before it on the serial executor has
        // run.
        await("sorted currencies") { passed.count == 0L }
        // The sorting task hands its result to the main thread, so the main looper is drained
        // before positions are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Each entry holds the code at index 0 and the symbol at index 1, as the assertion further
        // down relies on.
        val usd = (0 until adapter.count).first { adapter.getEntry(it)!![0] == "USD" }
        currency.setSelection(usd)
        val palette = v.findViewById<Spinner>(R.id.color_palette)
        val palettes = await("palettes") { palette.adapter?.takeIf { it.count > 2 } }
        // the project has no palette yet: the second is shown
        assertEquals(1, palette.selectedItemPosition)
        // The palette is picked by its database id, not by position, so the order of the list does
        // not matter.
        palette.setSelection((0 until palettes.count).first { palettes.getItemId(it) == mine })
        // Back leaves the screen, which is what stores the edits.
        a.onBackPressedDispatcher.onBackPressed()
        // The new name is polled as the sign that the save has landed, and the description is
        // checked once it has.
        await("saved") { db.getSchedule(p.id)?.takeIf { it.name == "Renamed" } }.let {
            assertEquals("About it", it.description)
        }
        assertEquals(listOf("USD", adapter.getEntry(usd)!![1]), db.getCurrencyCodeAndSymbol(p.id).toList())
        // The palette id is polled on its own rather than asserted once.
        await("palette") { db.queryPaletteIdForSchedule(p.id) == mine }
    }
}
