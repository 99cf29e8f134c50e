/*
 * Exercises each export format that the main screen's export dialog offers for a project. It
 * covers CSV to a file, to the preview and by mail; an Excel workbook; MS Project XML as template
 * and OpenProj forms; PDF with its paid gate and preview; and a PNG of the Gantt chart. Each test
 * reaches its screen through exportScreen and triggers a file or share action. It then parses the
 * output with a real reader (CSVReader, POI, a DOM parser, PdfReader or ImageIO) to check names,
 * times and sizes. The stored project writes Plan.csv, Plan.xml and Plan.png, and its tasks are
 * Design and Build.
 */
package de.ixsatro.ttf.formats

import de.ixsatro.ttf.await
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Xml
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.android.material.tabs.TabLayout
import com.lowagie.text.pdf.PdfReader
import de.ixsatro.ttf.AttachmentProvider
import de.ixsatro.ttf.R
import de.ixsatro.ttf.formats.csv.CSVReader
import de.ixsatro.ttf.formats.csv.ToCSVActivity
import de.ixsatro.ttf.formats.csv.UnicodeReader
import de.ixsatro.ttf.formats.excel.ExcelExportActivity
import de.ixsatro.ttf.formats.pdf.PDFExportActivity
import de.ixsatro.ttf.formats.pdf.PDFPreviewActivity
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element

@RunWith(RobolectricTestRunner::class)
class ExportTest {

    @Before
    fun device() {
        freshDevice()
        // Fixing the 24-hour setting keeps formatted times from depending on the device default.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
    }

    /**
     * Clears any purchase a test set, so the paid state does not reach the next test.
     */
    @After
    fun unpaid() = BillingClient.setOwnedProductsForTests()

    /** The screen that [format] in the export dialog starts, the dialog opened for the project (a new one unless given) as ProjectDialog does. */
    private fun <T : Activity> exportScreen(cls: Class<T>, format: Int, projectId: Long = storeProject()): T {
        // Unless a project id is passed, the default argument stores a new project on each call.
        // Tapping the format's view in the dialog starts the export activity, which nextScreen
        // returns as the first of its pair.
        val main = mainScreen()
        dialogAfter { main.showExportDialog(projectId, true) }.findViewById<View>(format).performClick()
        return nextScreen(cls).first
    }

    /** "To file", then OK in the folder dialog. */
    private fun ExportActivity.toFile() =
        dialogAfter { findViewById<View>(R.id.to_file).performClick() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Files written with To file land in FileHelper's export root.
     */
    private fun exported(name: String) = File(FileHelper.getExportRootDir(), name)

    private fun Intent.stream(): InputStream = app.contentResolver.openInputStream(getParcelableExtra(Intent.EXTRA_STREAM)!!)!!

    /**
     * Rows are split on ';' and read as UTF-8.
     */
    private fun csvRows(input: InputStream) = input.use { CSVReader(UnicodeReader(it, "UTF-8"), ';').readAll().map { row -> row.toList() } }

    @Test
    fun csvGoesToAFileAndToThePreview() {
        val screen = exportScreen(ToCSVActivity::class.java, R.id.csv)
        // incl_comment adds the description column. Tab 1 shows the preview, which is ready once
        // the quoted "hi" appears.
        screen.findViewById<View>(R.id.incl_comment).performClick()
        screen.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val preview = screen.findViewById<TextView>(R.id.exp_sched_preview)
        await("preview") { preview.text.contains("hi") }
        screen.toFile()
        val file = exported("Plan.csv")
        // The toast quotes the full path, so it confirms both that the file was written and where
        // it went.
        await("file") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_export_file_success, file.absolutePath) }

        assertEquals(preview.text.toString(), file.readText())
        val header = listOf(R.string.tasks, R.string.project_start, R.string.project_end, R.string.start, R.string.end,
            R.string.description).map { app.getString(it) }
        // On 8 January 2024 Design runs 8:00 to 12:00 and Build runs 12:00 to 20:00, and the
        // project spans both. The description's quotes come back as plain characters after
        // parsing.
        val (start, noon, end) = listOf("2024-01-08 08:00:00", "2024-01-08 12:00:00", "2024-01-08 20:00:00")
        assertEquals(listOf(header, listOf("Design", start, end, start, noon, "say \"hi\""), listOf("Build", start, end, noon, end, "")),
            csvRows(file.inputStream()))
    }

    @Test
    fun csvByMailIsSharedThroughTheAttachmentProvider() {
        val screen = exportScreen(ToCSVActivity::class.java, R.id.csv)
        // the screen builds its preview first, into the same text the mail is then built in
        await("preview") { screen.findViewById<TextView>(R.id.exp_sched_preview).text.isNotEmpty() }
        screen.findViewById<View>(R.id.to_mail).performClick()
        val send = nextStarted { it.action == Intent.ACTION_SEND }
        assertEquals("text/csv", send.type)
        // The header row is dropped, and the first column holds the task names.
        assertEquals(listOf("Design", "Build"), csvRows(send.stream()).drop(1).map { it[0] })
        // the provider serves the cache folder and nothing beside it
        val outside = file("secret", "x")
        // Both an absolute path outside the cache and a path that climbs out of the cache with ..
        // must fail to open.
        for (path in listOf(outside.path, "${app.cacheDir.path}/../files/secret")) assertThrows(FileNotFoundException::class.java) {
            app.contentResolver.openInputStream(Uri.withAppendedPath(AttachmentProvider.getContentUri(), path))
        }
    }

    @Test
    fun excelWorkbookIsSharedWithItsRows() {
        // an earlier project takes the first task ids, so ids and positions differ
        storeProject("Scrap")
        // The office option starts ExcelExportActivity. Mail starts a chooser whose inner intent
        // carries the workbook stream.
        val screen = exportScreen(ExcelExportActivity::class.java, R.id.office)
        screen.findViewById<View>(R.id.to_mail).performClick()
        val send = nextStarted { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val sheet = send.stream().use { XSSFWorkbook(it) }.getSheetAt(0)
        // Row 0 is the header, and rows 1 and 2 hold Design and Build, with the name in column 2.
        assertEquals(listOf("Design", "Build"), (1..2).map { sheet.getRow(it).getCell(2).stringCellValue })
        // Build starts at 12:00 on 8 January 2024. jan2024 gives seconds and the cell gives
        // milliseconds, hence the * 1000.
        assertEquals(jan2024(8, 12) * 1000L, sheet.getRow(2).getCell(3).dateCellValue.time)
        // Column 6 holds durations in hours: 4 for Design and 8 for Build.
        assertEquals(listOf(4.0, 8.0), (1..2).map { sheet.getRow(it).getCell(6).numericCellValue })
        // the predecessor is named by its ID cell
        assertEquals(listOf("", "1"), (1..2).map { sheet.getRow(it).getCell(5).stringCellValue })
    }

    @Test
    fun msProjectXmlIsWrittenFromTheTemplateOrForOpenProj() {
        // a resource as the editor's + makes it, with no calendar, on the first task
        val project = storeProject()
        // The resource is built from data and assigned to the first task only, so the second task
        // stays unassigned.
        db.getSchedule(project)!!.apply {
            addResAssignement(getByPosition(0).id, db.addResource(project, "k1/1").also { addResourceFromData(it) }.id)
        }
        val screen = exportScreen(MSPDIExportActivity::class.java, R.id.mspdi, project)
        val file = exported("Plan.xml")
        // The same Plan.xml is written twice, first as a template and then OpenProj compatible,
        // and the dialog's message is the written path.
        for (openProj in listOf(false, true)) {
            screen.findViewById<CompoundButton>(R.id.openproj_compatible).isChecked = openProj
            assertEquals(file.absolutePath, dialogAfter { screen.toFile() }.message)
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(file)
            // Elements are looked up in the MSPDI namespace, which is why the parser is made
            // namespace aware.
            fun Element.all(tag: String) = getElementsByTagNameNS(MSPDIExportViewModel.NAMESPACE, tag)
                .let { list -> (0 until list.length).map { list.item(it) as Element } }
            fun Element.text(tag: String) = all(tag).first().textContent
            // Entries with UID 0 are set aside, so only the project's own tasks are compared.
            val tasks = doc.documentElement.all("Task").filter { it.text("UID") != "0" }
            assertEquals(listOf("Design", "Build"), tasks.map { it.text("Name") })
            // Build's only predecessor is Design's UID.
            assertEquals(listOf(tasks[0].text("UID")), tasks[1].all("PredecessorUID").map { it.textContent })
            // only the template carries the format version and the resources
            assertEquals(if (openProj) emptyList() else listOf(app.getString(R.string.resource) to "-1"),
                doc.documentElement.all("Resource").filter { it.text("UID") != "0" }.map { it.text("Name") to it.text("CalendarUID") })
            // The template names the resource with CalendarUID -1, meaning no calendar. The
            // OpenProj file has no resource and no SaveVersion.
            assertEquals(!openProj, doc.documentElement.all("SaveVersion").isNotEmpty())
            // read back, the template's file keeps the resource and its assignment
            val back = file.inputStream().use { MSPDISupport.load(it, null, true, Xml.Encoding.UTF_8) }
            // Loading the file back through MSPDISupport must give the resource by name and the
            // first task's assignment, while the second task has no assignment in either form.
            val names = if (openProj) emptyList() else listOf(app.getString(R.string.resource))
            assertEquals(names, back.getResourceList(false).map { it.name })
            assertEquals(listOf(names.takeIf { !openProj }, null), (0..1).map { i -> back.getResAssignment(back.getByPosition(i).id)?.map { it.name } })
        }
    }

    @Test
    fun pdfIsWrittenAndPreviewedBehindThePaidGate() {
        // This owned product unlocks PDF export.
        BillingClient.setOwnedProductsForTests("paid_feature_set")
        val screen = exportScreen(PDFExportActivity::class.java, R.id.pdf)
        // Waits until preview is enabled, which is taken here as the sign that the project has
        // been loaded.
        await("project") { screen.findViewById<View>(R.id.preview).isEnabled }
        val saved = dialogAfter { screen.toFile() }.message
        // The path from the dialog opens with PdfReader, and a page count above zero shows a
        // readable PDF was written.
        val pages = PdfReader(saved).numberOfPages
        assertTrue(pages > 0)

        screen.findViewById<View>(R.id.preview).performClick()
        val (preview, request) = nextScreen(PDFPreviewActivity::class.java)
        // The external item makes the preview return a result. returnResult hands it to the export
        // screen under the request code that started the preview, and the screen then offers the
        // PDF through a chooser.
        preview.onOptionsItemSelected(RoboMenuItem(R.id.external))
        returnResult(preview, screen, request)
        val view = nextStarted { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        // The shared URI serves a PDF with the same page count as the saved file.
        assertEquals(pages, app.contentResolver.openInputStream(view.data!!)!!.use { PdfReader(it).numberOfPages })
    }

    @Test
    fun pdfNeedsThePaidVersionAndSomethingToPrint() {
        val main = mainScreen()
        dialogAfter { main.showExportDialog(storeProject(), true) }.findViewById<View>(R.id.pdf).performClick()
        // Without a purchase, the tap shows the only_for_paying_users fragment and starts no PDF
        // export screen. The sequence drains every started activity to check that.
        await("full version hint") { main.supportFragmentManager.findFragmentByTag("only_for_paying_users") != null }
        assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == PDFExportActivity::class.java.name })

        BillingClient.setOwnedProductsForTests("paid_feature_set")
        val screen = exportScreen(PDFExportActivity::class.java, R.id.pdf)
        // With all four parts unchecked there is nothing to print, so To file answers with
        // msg_pdf_empty.
        for (part in listOf(R.id.include_gantt, R.id.include_task_list, R.id.include_resource_cost_work, R.id.include_wbs)) {
            screen.findViewById<CompoundButton>(part).isChecked = false
        }
        await("project") { screen.findViewById<View>(R.id.preview).isEnabled }
        assertEquals(app.getString(R.string.msg_pdf_empty), dialogAfter { screen.toFile() }.message)
    }

    /**
     * NATIVE graphics mode draws the chart for real, so the written image must have pixels and be
     * exactly 640 wide and 960 high.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pngOfTheGanttChartIsWrittenAtItsSize() {
        val screen = exportScreen(ToPNGActivity::class.java, R.id.png)
        screen.toFile()
        await("image") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.export_png_success) }
        val png = ImageIO.read(exported("Plan.png"))
        assertEquals(640 to 960, png.width to png.height)
    }
}
