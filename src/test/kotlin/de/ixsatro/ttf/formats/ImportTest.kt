/*
 * Drives each importer through its real screens and checks the schedule it leaves in the database.
 * A source file is either opened through an ACTION_VIEW intent or picked after a MainActivity menu
 * item. Spreadsheet imports then run in their own screen, where each column gets a type in the
 * grid. That screen's result is handed back to MainActivity with returnResult, and imported()
 * waits until MainActivity has marked the new schedule. Dates are built with jan2024, so the
 * expected durations can be worked out from the clock times.
 */
package de.ixsatro.ttf.formats

import de.ixsatro.ttf.await
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.R
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.formats.csv.CSVActivity
import de.ixsatro.ttf.formats.csv.CSVViewModel
import de.ixsatro.ttf.formats.excel.ExcelImportActivity
import java.io.File
import java.util.Date
import org.apache.poi.poifs.crypt.EncryptionInfo
import org.apache.poi.poifs.crypt.EncryptionMode
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** A phone-sized screen, with room for the grid's rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ImportTest {

    /**
     * Every test starts from an empty settings store with mounted storage, so earlier tests leave
     * no choices behind.
     */
    @Before
    fun device() = freshDevice()

    /**
     * Each grid column has its own header buttons, and a button's tag is its column index;
     * choose() relies on this tag to find the right one.
     */
    private fun AbstractWorkbookImportActivity.headers(button: Int = R.id.column_header_column_type) =
        findViewById<View>(R.id.spreadsheet).all().filter { it.id == button }

    /** Taps the header button [button] of [column] in the grid, picks [item] and confirms. */
    private fun AbstractWorkbookImportActivity.choose(column: Int, item: Int, button: Int = R.id.column_header_column_type) {
        // dialogAfter waits for a dialog other than the last one shown, so a dialog still left
        // from the previous column is never tapped. The item is an index into the dialog's list,
        // and idle() runs the confirm listener before the next column is changed.
        val dialog = dialogAfter { headers(button).single { it.tag == column }.performClick() }
        shadowOf(dialog).clickOnItem(item)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The schedule named [name], once the import has marked it in MainActivity's lists. */
    private fun imported(main: MainActivity, name: String): Schedule {
        // The schedule only counts once its id is MainActivity's marked project or template. This
        // means the result has gone back through MainActivity, not just been written to the
        // database.
        val model = main.mMainViewModel
        var found: Schedule? = null
        await("import of $name") {
            // singleOrNull yields null while two schedules share the name, so the wait goes on
            // instead of picking one of them.
            found = schedulesNamed(name).singleOrNull()
                ?.takeIf { it.id == model.markedProject.value?.first || it.id == model.markedTemplate.value?.first }
            found != null
        }
        return found!!
    }

    /** ID, task, start, finish and predecessors of "Design" and "Build", with a title row, then [more] rows. */
    private fun workbook(vararg more: List<Any>) = XSSFWorkbook().apply {
        // Int values are seconds from jan2024 and become Date cells. Without this style they would
        // show in the grid as bare serial numbers.
        val dateStyle = createCellStyle().apply { dataFormat = createDataFormat().getFormat("yyyy-mm-dd hh:mm") }
        // Design runs from 8 Jan 8:00 to 17:00. Build runs from 9 Jan 8:00 to 10 Jan 17:00 and
        // names ID 1, which is Design, as its predecessor.
        val rows = listOf(listOf("ID", "Task", "Start", "Finish", "Predecessors"),
            listOf(1.0, "Design", jan2024(8, 8), jan2024(8, 17), ""),
            listOf(2.0, "Build", jan2024(9, 8), jan2024(10, 17), "1")) + more
        val sheet = createSheet("Plan")
        rows.forEachIndexed { r, values ->
            val row = sheet.createRow(r)
            values.forEachIndexed { c, value ->
                val cell = row.createCell(c)
                // Any value that is not a Double, Int or String fails the cast and throws while
                // the workbook is built.
                when (value) {
                    is Double -> cell.setCellValue(value)
                    is Int -> cell.setCellValue(Date(value * 1000L)).also { cell.cellStyle = dateStyle }
                    else -> cell.setCellValue(value as String)
                }
            }
        }
    }

    /**
     * Only text that is on screen counts, so this becomes true once the grid has drawn its rows.
     */
    private fun AbstractWorkbookImportActivity.shows(text: String) = findViewById<View>(R.id.spreadsheet).texts().contains(text)

    @Test
    fun csvOpenedFromAnotherAppBecomesAProject() {
        // Fields are separated by semicolons. The first name is quoted because it contains a
        // semicolon, and the note doubles its inner quotes. Start and finish are day-first with
        // two-digit years, while the planned columns use ISO dates.
        val csv = file("plan.csv", "Name;Start;Finish;Planned start;Planned finish;Note\n" +
                "\"Plan; review\";08/01/24 08:00;08/01/24 12:00;2024-01-08 09:00;2024-01-08 13:00;\"say \"\"hi\"\"\"\n" +
                "Build;09/01/24 08:00;10/01/24 17:00;;;\n")
        // The file arrives as if another app had opened it, and MainActivity starts CSVActivity
        // with a request that nextScreen captures.
        val main = mainScreen(Intent(Intent.ACTION_VIEW, Uri.fromFile(csv)))
        val (screen, request) = nextScreen(CSVActivity::class.java)
        // The test selects the second tab and then waits for the first task name to appear in the
        // grid.
        screen.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        await("grid") { screen.shows("Plan; review") }
        // name, start, finish, planned start, planned finish, comment
        for ((column, type) in listOf(0 to 3, 1 to 4, 2 to 5, 3 to 6, 4 to 7, 5 to 10)) screen.choose(column, type)
        // the day-first dates read month-first until their columns get "dd.MM.yy HH:mm"
        val model = ViewModelProvider(screen)[CSVViewModel::class.java]
        // Each date-format change reloads the grid. The test waits until model.data holds a new
        // object before it changes the next column, so the second choice is not made on stale
        // headers.
        for (column in 1..2) {
            val loaded = model.data.value
            // Item 5 is the format that the assertion below reads back as "dd.MM.yy HH:mm".
            screen.choose(column, 5, R.id.column_header_date_format)
            await("reformatted column") { model.data.value !== loaded }
        }
        // Column 3, a planned start that was never changed, still shows its ISO pattern.
        assertEquals(listOf("dd.MM.yy HH:mm", "dd.MM.yy HH:mm", "yyyy-MM-dd HH:mm"),
            screen.headers(R.id.column_header_date_format).filter { it.tag in 1..3 }.map { (it as TextView).text.toString() })
        screen.findViewById<View>(R.id.csv_import).performClick()
        // CSVActivity finishes with a result, and that result is passed to MainActivity under the
        // original request.
        returnResult(screen, main, request)

        // The project takes its name from the file, since no name was typed.
        val plan = imported(main, "plan.csv")
        assertTrue(plan.isManual)
        // The project start is the first task's start of 8 Jan at 8:00, in milliseconds.
        assertEquals(jan2024(8, 8) * 1000L, db.queryScheduleStarttime(plan.id))
        val (review, build) = listOf(plan.getByPosition(0), plan.getByPosition(1))
        assertEquals(listOf("Plan; review", "Build"), plan.taskNames())
        assertEquals("say \"hi\"", review.description)
        // the working hours guessed from the times: 8 to 12 and 13 to 17
        assertEquals(listOf(4 * 3600, 16 * 3600), listOf(review.duration, build.duration))
        // Filled planned columns give the task start type 1, with 9:00 and 13:00 as its planned
        // times. Build's empty planned cells leave it at type 0.
        assertEquals(listOf(1, jan2024(8, 9), jan2024(8, 13)), listOf(review.starttimeType, review.plannedStartTime, review.plannedEndTime))
        assertEquals(0, build.starttimeType)
    }

    @Test
    fun excelWorkbookFromTheMenuBecomesAProject() {
        // a row without an ID takes a free uid, so Build's predecessor stays Design
        val check = listOf("", "Check", jan2024(11, 8), jan2024(11, 12), "")
        // The workbook gets the extra Check row and is written to a real file, so the importer
        // reads it from disk.
        val xlsx = File(app.filesDir, "plan.xlsx").apply { outputStream().use { workbook(check).write(it) } }
        val main = mainScreen()
        main.onOptionsItemSelected(RoboMenuItem(R.id.import_excel_mi_main))
        pick(main, xlsx)
        val (screen, request) = nextScreen(ExcelImportActivity::class.java)
        await("grid") { screen.shows("Design") }
        // Here the column types are Excel's own item indices, which differ from the CSV list
        // above.
        for ((column, type) in listOf(0 to 1, 1 to 3, 2 to 4, 3 to 5, 4 to 8)) screen.choose(column, type)
        screen.findViewById<EditText>(R.id.prj_name).setText("Workbook")
        screen.findViewById<View>(R.id.ok).performClick()
        returnResult(screen, main, request)

        // The typed name, not the file name, becomes the project's name.
        val plan = imported(main, "Workbook")
        assertEquals(listOf("Design", "Build", "Check"), plan.taskNames())
        // 8:00 to 17:00 on a single day counts as 8 hours, and Build's two such days count as 16
        // hours.
        assertEquals(listOf(8 * 3600, 16 * 3600), listOf(plan.getByPosition(0).duration, plan.getByPosition(1).duration))
        // Build names ID 1 as its predecessor and Check has no ID. Build's only incoming link
        // comes from Design, so Check's uid did not take 1.
        assertEquals(listOf("Design"), plan.getByPosition(1).incomingConnection.map { it.fromTask.name })
    }

    @Test
    fun encryptedWorkbookOpensWithItsPasswordOnly() {
        val xlsx = File(app.filesDir, "secret.xlsx")
        // The workbook goes into the encryptor's data stream. That stream is closed by use before
        // the container is written, so the encrypted package is complete in the file.
        POIFSFileSystem().use { fs ->
            val encryptor = EncryptionInfo(EncryptionMode.agile).encryptor
            encryptor.confirmPassword("right")
            encryptor.getDataStream(fs).use { workbook().write(it) }
            xlsx.outputStream().use { fs.writeFilesystem(it) }
        }
        val main = mainScreen()
        main.onOptionsItemSelected(RoboMenuItem(R.id.import_excel_mi_main))
        pick(main, xlsx)
        val (screen, _) = nextScreen(ExcelImportActivity::class.java)
        var sheet: Fragment? = null
        // a wrong password brings the password sheet back
        for (password in listOf("wrong", "right")) {
            val previous = sheet
            await("password sheet") {
                sheet = screen.supportFragmentManager.findFragmentByTag("excel.pwd")?.takeIf { it !== previous && it.isResumed }
                sheet != null
            }
            // While the password is still unknown, no grid headers may exist.
            assertTrue(screen.headers().isEmpty())
            sheet!!.requireView().findViewById<EditText>(R.id.pwd).setText(password)
            sheet!!.requireView().findViewById<View>(R.id.import_excel).performClick()
        }
        await("grid") { screen.shows("Design") }
    }

    @Test
    fun msProjectXmlFromTheMenuBecomesAProject() {
        // UID, ID and outline number all share one number. Every task falls on 8 Jan, and links
        // holds extra XML such as a priority or predecessor.
        fun task(uid: Int, name: String, start: String, finish: String, links: String = "") =
            "<Task><UID>$uid</UID><ID>$uid</ID><Name>$name</Name><OutlineNumber>$uid</OutlineNumber>" +
                    "<OutlineLevel>1</OutlineLevel><Start>2024-01-08T$start:00</Start><Finish>2024-01-08T$finish:00</Finish>$links</Task>"
        // The Project element's Name, "Office move", becomes the schedule name. Pack has priority
        // 1000, and Move links back to UID 1.
        val xml = file("move.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Project xmlns=\"http://schemas.microsoft.com/project\"><Name>Office move</Name>" +
                "<StartDate>2024-01-08T08:00:00</StartDate><Tasks>" + task(1, "Pack", "08:00", "12:00", "<Priority>1000</Priority>") +
                task(2, "Move", "13:00", "17:00", "<PredecessorLink><PredecessorUID>1</PredecessorUID><Type>1</Type></PredecessorLink>") +
                "</Tasks></Project>")
        val main = mainScreen()
        main.onOptionsItemSelected(RoboMenuItem(R.id.import_mspdi_mi_main))
        pick(main, xml)

        val move = imported(main, "Office move")
        assertEquals(listOf("Pack", "Move"), move.taskNames())
        // Pack runs from 8:00 to 12:00, which is 4 h.
        assertEquals(4 * 3600, move.getByPosition(0).duration)
        assertEquals(1000, move.getByPosition(0).priority)
        assertEquals(listOf("Pack"), move.getByPosition(1).incomingConnection.map { it.fromTask.name })
    }

    @Test
    fun ownBackupOpenedFromAnotherAppIsImported() {
        // The project is exported along with all tables and then opened as XML from another app.
        // The import adds a second "Plan" beside the original.
        storeProject()
        val backup = File(app.filesDir, "backup.xml").also { db.exportAllTables(it) }
        mainScreen(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "text/xml"))
        await("imported copy") { schedulesNamed("Plan").size == 2 }
        // Index 1 is the second "Plan" in query order, and it must carry the same tasks.
        assertEquals(listOf("Design", "Build"), schedulesNamed("Plan")[1].taskNames())
    }

    @Test
    fun filesOfAnotherKindEndInTheErrorDialog() {
        val main = mainScreen()
        main.onOptionsItemSelected(RoboMenuItem(R.id.import_mspdi_mi_main))
        val unknown = dialogAfter { pick(main, file("list.xml", "<shopping><item>milk</item></shopping>")) }
        assertEquals(app.getString(R.string.import_failure_unknown_file_type), unknown.message)
        // The first dialog is closed, so the second dialogAfter is waiting on a dialog that is
        // showing.
        unknown.dismiss()
        main.onOptionsItemSelected(RoboMenuItem(R.id.import_mpp_mi_main))
        val noProject = dialogAfter { pick(main, file("plan.mpp", "no project file")) }
        assertEquals(app.getString(R.string.import_failure_exception), noProject.message)
        assertEquals(emptyMap<String, Any>(), schedules())
    }
}
