/*
 * Drives the manual, the context help sheets and the tutorial through Robolectric, starting each
 * from the place a user would reach it and checking where it lands. openManual checks that a
 * started intent aims at DocumentationActivity, builds the manual from it and, through
 * waitForSection, waits until the expected section is loaded and scrolled into view. Most tests
 * end by handing the intent their screen started to openManual. A link inside the manual produces
 * a new intent, which goes back to the same controller through newIntent, so the screen keeps its
 * back stack.
 */
package de.ixsatro.ttf.doc

import de.ixsatro.ttf.await
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Spanned
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/**
 * The manual (DocumentationActivity), the context help sheets and the tutorial, from where the app opens them; on a
 * tall screen, so that a context help sheet lays out all its rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ManualTest {

    /**
     * The list's entries, or null while the RecyclerView has no adapter or one of another type, so
     * waitForSection can poll before the manual has loaded.
     */
    private val DocumentationActivity.items
        get() = (findViewById<RecyclerView>(R.id.text_list).adapter as? DocumentationActivity.ItemsAdapter)?.items

    /** Starts the manual from [intent] and waits until it shows the chapter that holds [outline] highlighted. */
    private fun openManual(intent: Intent, outline: String): ActivityController<DocumentationActivity> {
        // The screen under test must have aimed its intent at the manual; without this check the
        // manual would be built from an intent meant for another screen.
        assertEquals(DocumentationActivity::class.java.name, intent.component?.className)
        // setup() takes the activity through create, start, resume and visible, so the list lays
        // out and has visible positions.
        val manual = Robolectric.buildActivity(DocumentationActivity::class.java, intent).setup()
        manual.get().waitForSection(outline)
        return manual
    }

    /**
     * A section counts as shown when three conditions hold: an entry with that outline string sits
     * at the heading level for its depth, the list's first entry is in the same chapter, and the
     * entry lies between the first and last visible positions. For "2.5" that means level 2 and a
     * first entry whose outline starts with 2.
     */
    private fun DocumentationActivity.waitForSection(outline: String) = await("section $outline") {
        // The level is the number of dots plus one, so "3" needs level 1 and "1.1" needs level 2.
        // Body text of a section shares its outline string but has another level, like the level 6
        // entry used below, so the level test picks the heading.
        val idx = items?.indexOfFirst { it.outlineString == outline && it.level == outline.count { c -> c == '.' } + 1 }
        // The chapter comes from the part before the first dot, so "2.5" needs a list whose first
        // entry has outline[0] == 2.
        idx != null && idx >= 0 && items!![0].outline[0] == outline.substringBefore('.').toInt() &&
            (findViewById<RecyclerView>(R.id.text_list).layoutManager as LinearLayoutManager).let {
                // Being in the adapter is not enough; the section must also be scrolled into view.
                idx in it.findFirstVisibleItemPosition()..it.findLastVisibleItemPosition()
            }
    }

    @Test
    fun manualFromTheDrawerFollowsALinkAndComesBack() {
        val main = startMain()
        main.drawer(R.id.documentation)
        // The drawer entry starts the manual at chapter 1.
        val manual = openManual(main.nextStarted(), "1")
        val doc = manual.get()
        // links open the manual again: only singleTop hands them to this screen, with its back stack
        val info = doc.packageManager.getActivityInfo(ComponentName(doc, DocumentationActivity::class.java), 0)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        // Right after opening there is no earlier position to return to, and chapter 1 has no
        // chapter before it.
        assertEquals(View.GONE, doc.findViewById<View>(R.id.go_back).visibility)
        assertFalse(doc.findViewById<View>(R.id.prev_chapter).isEnabled)

        // "(see chapter 3)" in section 1.1
        val text = doc.items!!.first { it.outlineString == "1.1" && it.level == 6 }.getText(doc) as Spanned
        // single() also asserts that the paragraph holds exactly one reference link.
        val link = text.getSpans(0, text.length, DocString.ReferenceClickableSpan::class.java).single()
        // The click does not scroll by itself but starts an intent for the manual, which the next
        // line hands back.
        link.onClick(TextView(doc))
        // newIntent delivers the intent to the running manual, as singleTop does on a device,
        // instead of building a second activity.
        manual.newIntent(doc.nextStarted())
        doc.waitForSection("3")
        // The jump left a position to return to, so the back button appears.
        await("back button") { doc.findViewById<View>(R.id.go_back).visibility == View.VISIBLE }

        // Back returns to section 1.1, and with nothing left to return to the button hides again.
        doc.findViewById<View>(R.id.go_back).performClick()
        doc.waitForSection("1.1")
        await("no back button") { doc.findViewById<View>(R.id.go_back).visibility == View.GONE }

        // the table of contents jumps to a section
        val toc = doc.findViewById<Spinner>(R.id.toc)
        // The spinner position for 2.5 is looked up by outline instead of being written as a
        // number, so sections added earlier in the table do not move the target.
        toc.setSelection((0 until toc.count).first { (toc.getItemAtPosition(it) as DocItem).outlineString == "2.5" })
        doc.waitForSection("2.5")

        // a chapter's figures stand in the strip; a figure link marks its figure, a tap shows it enlarged with its caption
        doc.findViewById<View>(R.id.prev_chapter).performClick()
        doc.waitForSection("1")
        doc.findViewById<View>(R.id.next_chapter).performClick()
        doc.waitForSection("2")
        // In chapter 2 a chapter before exists, so the button is enabled.
        assertTrue(doc.findViewById<View>(R.id.prev_chapter).isEnabled)
        // Only entries whose text is Spanned can carry links; the first one that mentions "(Figure
        // 1)" is taken.
        val figText = doc.items!!.map { it.getText(doc) }.filterIsInstance<Spanned>().first { it.contains("(Figure 1)") }
        val figLink = figText.getSpans(0, figText.length, DocString.ReferenceClickableSpan::class.java).single()
        // The link's span covers exactly the "(Figure 1)" text.
        assertEquals("(Figure 1)", figText.subSequence(figText.getSpanStart(figLink), figText.getSpanEnd(figLink)).toString())
        val strip = doc.findViewById<RecyclerView>(R.id.figure_list)
        // The strip must lay out its figures before a tap can hit one.
        await("figures") { strip.childCount > 0 }
        figLink.onClick(TextView(doc))
        manual.newIntent(doc.nextStarted())
        // The strip's selection tracker is expected to hold figure 1 under the key 1L.
        await("figure 1 marked") { (strip.adapter as DocumentationActivity.FiguresAdapter).selectionTracker!!.isSelected(1L) }
        strip.tap(strip.getChildAt(0))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        // The caption starts with the figure number and a space; substringAfter("1 ") drops that
        // prefix so that only the string resource's text is compared.
        assertEquals(doc.getString(R.string.doc_caption_1), popup.contentView.findViewById<TextView>(R.id.caption).text.toString().substringAfter("1 "))
    }

    @Test
    fun contextHelpFromTheMainMenuOpensTheManualAtItsSection() {
        val main = startMain()
        // The help item of the main menu shows the context help sheet under
        // ContextHelpFragment.TAG.
        shadowOf(main).clickMenuItem(R.id.help_mi_main)
        val sheet = main.dialogFragment(ContextHelpFragment.TAG)
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.context_help_list)
        // the first header (toolbar) is open; a tap on the project dialog's header opens it instead
        val projectDialog = (0 until list.childCount).map { list.getChildAt(it) }
            .first { (it as? TextView)?.text == main.getString(R.string.ctx_help_project_dialog) }
        list.tap(projectDialog)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // With the project dialog's header open, the row whose text is the add-to-calendar string
        // is among the list's children.
        val calendarRow = rows.first { it.findViewById<TextView?>(R.id.ctx_help_text)?.text == main.getString(R.string.add_to_calendar) }
        // The row's more-info button starts the manual, expected at chapter 7.
        list.tap(calendarRow.findViewById(R.id.ctx_help_more_info))
        openManual(main.nextStarted(), "7")
    }

    @Test
    fun scheduleHelpItemsOpenTheManualAtItsSectionAndTheContextHelp() {
        // An empty name and the manual flag start the editor as it is started for a new project.
        val intent = Intent(RuntimeEnvironment.getApplication(), ScheduleActivity::class.java).putExtra("name", "").putExtra("manual", true)
        val schedule = Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
        // From the schedule editor the drawer's manual entry opens at section 2.5, not at chapter
        // 1 as it does from the main screen.
        schedule.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.documentation, 0)
        openManual(schedule.nextStarted(), "2.5")
        // The schedule's help item shows the context help sheet, whose first row is the toolbar
        // header.
        schedule.onOptionsItemSelected(RoboMenuItem(R.id.schedule_help))
        val list = schedule.dialogFragment(ContextHelpFragment.TAG).requireView().findViewById<RecyclerView>(R.id.context_help_list)
        assertEquals(schedule.getString(R.string.ctx_help_toolbar), (list.getChildAt(0) as TextView).text)
    }

    @Test
    fun everyContextHelpTopicTheCodeOpensShowsItsRows() {
        // TutorialActivity only serves as a host that can show each context help topic.
        val activity = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        // Topics 0 through 16, seventeen in all.
        for (topic in 0..16) {
            activity.showContextHelp(topic)
            val sheet = activity.dialogFragment(ContextHelpFragment.TAG)
            val list = sheet.requireView().findViewById<RecyclerView>(R.id.context_help_list)
            val adapter = list.adapter as ContextHelpRecyclerViewAdapter
            // open each header in turn, binding every row as the list would (icons, arrays, licence texts)
            val headers = (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 0 }.map { adapter.getItemId(it) }
            for (header in headers) {
                adapter.selectionTracker!!.select(header)
                for (pos in 0 until adapter.itemCount) {
                    // Each position is bound into a freshly created holder, so any row of any
                    // topic whose binding throws fails the test.
                    adapter.bindViewHolder(adapter.createViewHolder(list, adapter.getItemViewType(pos)), pos)
                }
            }
            // After the headers were opened, more items than headers must exist, that is, at least
            // one row.
            assertTrue("topic $topic", adapter.itemCount > headers.size)
            // dismissNow removes the sheet at once, so the next topic's sheet is found under the
            // same tag.
            sheet.dismissNow()
        }
    }

    @Test
    fun tutorialFromTheDrawerPagesThroughTheFiguresToTheManual() {
        val main = startMain()
        main.drawer(R.id.tutorial)
        // The tutorial is built from the intent the drawer entry started.
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, main.nextStarted()).setup().get()
        val caption = tutorial.findViewById<TextView>(R.id.tutorial_caption)
        // The caption starts with the figure number, here "1 ".
        assertTrue(caption.text.startsWith("1 "))
        // On the first page there is no page before.
        assertFalse(tutorial.findViewById<View>(R.id.tutorial_prev).isEnabled)
        tutorial.findViewById<View>(R.id.tutorial_next).performClick()
        // The next page shows figure 2, its caption prefixed with "2 ".
        assertEquals("2 " + tutorial.getString(R.string.doc_caption_2), caption.text.toString())
        tutorial.findViewById<View>(R.id.tutorial_figure).performClick()
        // A tap on the figure opens the manual at the section whose images include figure 2,
        // looked up in DocuConst.docContent instead of being written out.
        openManual(tutorial.nextStarted(), DocuConst.docContent.first { it.images?.any { i -> i.figureNr == 2 } == true }.outlineString)
        // The help button shows the tutorial's context help, whose first row is the tutorial
        // header.
        tutorial.findViewById<View>(R.id.help).performClick()
        val list = tutorial.dialogFragment(ContextHelpFragment.TAG).requireView().findViewById<RecyclerView>(R.id.context_help_list)
        assertEquals(tutorial.getString(R.string.ctx_help_tutorial), (list.getChildAt(0) as TextView).text)
    }
}
