/*
 * Builds a spreadsheet from one project's schedule on the IO dispatcher and writes it to the given
 * file. A call to write picks a binary (.xls) or OOXML (.xlsx) workbook by fileType and
 * recalculates the schedule. It then fills a task sheet and, for paid users, task and resource
 * cost sheets, and posts the file Uri with the caller's requestCode to writeResult. Any exception
 * skips writeResult and goes to exceptionResult instead. Every text cell goes through
 * createAndSetStringCell with the workbook's text limit.
 */
package de.ixsatro.ttf.formats.excel

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.formats.FormatUtils
import java.io.File
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExportViewModel : ViewModel() {
    /**
     * Holds the written file's Uri paired with the requestCode given to write. The Uri is null
     * when fileType is neither "hssf" nor "xssf", or when no schedule exists for prjId.
     */
    val writeResult = MutableLiveData<Pair<Uri?, Int>>()
    /**
     * Receives any exception thrown while the workbook is built or written; writeResult is then
     * not posted for that call.
     */
    val exceptionResult = MutableLiveData<Exception>()

    /**
     * timeType 1 adds the plan columns, and requestCode is only echoed back. Each call runs in its
     * own coroutine, so overlapping calls may finish in any order.
     */
    fun write(prjId: Long, fileType: String, timeType: Int, file: File, requestCode: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var wb: Workbook? = null
                if ("hssf" == fileType) {
                    wb = HSSFWorkbook()
                } else if ("xssf" == fileType) {
                    wb = XSSFWorkbook()
                }
                var uri: Uri? = null
                if (wb != null) {
                    val schedule = DB.get().getSchedule(prjId)
                    if (schedule != null) {
                        // The schedule is recalculated before any value is read from it.
                        schedule.calc()
                        schedule.calcWBS()
                        // One builder serves both the predecessor and the resource strings, and it
                        // is cleared after each use.
                        val sb = StringBuilder()
                        // One mutable Date is reset before every date cell.
                        val date = Date()
                        val app = MyApp.getInstance()
                        val sheet = wb.createSheet(app.getString(R.string.project))
                        val cdfString = wb.createCellStyle()
                        val creationHelper = wb.creationHelper
                        val df = creationHelper.createDataFormat()
                        cdfString.dataFormat = df.getFormat("m/d/yy h:mm")
                        // cdfString formats the date columns, while cdfPct shows fractions as
                        // percent, so 0.5 appears as 50%.
                        val cdfPct: CellStyle = wb.createCellStyle()
                        val pctDf = wb.createDataFormat()
                        cdfPct.dataFormat = pctDf.getFormat("0%")
                        val maxTextLength: Int = wb.spreadsheetVersion.maxTextLength

                        // time type 1 adds the planned start and finish columns
                        val isWithPlan = timeType == 1
                        val delta = if (isWithPlan) 2 else 0
                        // Without plan columns the predecessors sit in column 5; with them they
                        // sit in column 7, and every later column moves by two.
                        val predCol = 5 + delta
                        val durCol = 6 + delta
                        val pctCol = 7 + delta
                        val resCol = 8 + delta
                        val commentCol = 9 + delta

                        val header: Row = sheet.createRow(0)
                        header.createCell(0).setCellValue(app.getString(R.string.id))
                        header.createCell(1).setCellValue(app.getString(R.string.outline))
                        header.createCell(2).setCellValue(app.getString(R.string.task_name))
                        header.createCell(3).setCellValue(app.getString(R.string.start))
                        header.createCell(4).setCellValue(app.getString(R.string.finish))
                        header.createCell(predCol).setCellValue(app.getString(R.string.predecessors))
                        header.createCell(durCol).setCellValue(app.getString(R.string.duration_h))
                        header.createCell(pctCol).setCellValue(app.getString(R.string.progress))
                        header.createCell(resCol).setCellValue(app.getString(R.string.resources))
                        header.createCell(commentCol).setCellValue(app.getString(R.string.comment))
                        if (isWithPlan) {
                            // These headers are written after the shifted ones and fill columns 5
                            // and 6, which delta left free.
                            header.createCell(5).setCellValue(app.getString(R.string.start_planned))
                            header.createCell(6).setCellValue(app.getString(R.string.finish_planned))
                        }
                        val taskList = schedule.size()
                        // The two widths start at 6 and 9 characters and grow to the longest task
                        // name; null tasks are not counted.
                        var maxNameLen = 6
                        var maxResAssSubLen = 9
                        for (i in 0 until taskList) {
                            val t: Task? = schedule.getByPosition(i)
                            if (t != null) {
                                maxNameLen = max(maxNameLen, t.name.length)
                                maxResAssSubLen = max(maxResAssSubLen, t.name.length)
                            }
                        }
                        // Widths are listed for columns 0–9 without plan columns. Entries from 5 on
                        // shift with delta, and the plan columns reuse the start and finish widths.
                        val colWidths = intArrayOf(
                                4,
                                9,
                                maxNameLen,
                                14, 18, 18,
                                8,
                                10,
                                10,
                                maxResAssSubLen
                        )
                        // Indexed by connection type: 0 gives "SS", 1 gives "EE", and 2 adds no
                        // suffix.
                        val conCodes: Array<String?> = arrayOf("SS", "EE", "")

                        for (i in 0 until taskList) {
                            val t: Task? = schedule.getByPosition(i)
                            if (t != null) {
                                // The row index is i + 1 because row 0 is the header, and a null
                                // task leaves its row absent.
                                val r: Row = sheet.createRow(i + 1)
                                // The ID column is position + 1, and predecessors list their
                                // own ID cell.
                                r.createCell(0).setCellValue(i + 1.0)
                                createAndSetStringCell(r, 1, t.outlineNumber, maxTextLength)
                                createAndSetStringCell(r, 2, t.name, maxTextLength)
                                // Task times are in seconds, hence the * 1000 for the milliseconds
                                // Date expects.
                                date.time = (t.calculatedStartTime * 1000L)
                                r.createCell(3).let {
                                    it.setCellStyle(cdfString)
                                    it.setCellValue(date)
                                }
                                date.time = (t.calculatedEndTime * 1000L)
                                r.createCell(4).let {
                                    it.setCellStyle(cdfString)
                                    it.setCellValue(date)
                                }
                                if (isWithPlan) {
                                    r.createCell(5).let {
                                        it.setCellStyle(cdfString)
                                        // Only tasks with starttimeType 1 get planned dates; for
                                        // the others the cell keeps the date style but has no
                                        // value.
                                        if (t.starttimeType == 1) {
                                            date.time = (t.plannedStartTime * 1000L)
                                            it.setCellValue(date)
                                        }
                                    }
                                    r.createCell(6).let {
                                        it.setCellStyle(cdfString)
                                        if (t.starttimeType == 1) {
                                            date.time = (t.plannedEndTime * 1000L)
                                            it.setCellValue(date)
                                        }
                                    }
                                }

                                for (c in t.incomingConnection) {
                                    // getTaskPosition + 1 matches the ID written in column 0 of
                                    // the predecessor's own row.
                                    sb.append(schedule.getTaskPosition(c.fromTask) + 1).append(conCodes[c.type]).append(", ")
                                }
                                // Drops the trailing ", ", so IDs 3 (type 0) and 7 (type 2) become
                                // "3SS, 7". max keeps an empty builder at length 0.
                                sb.setLength(max(0, sb.length - 2))
                                val conStr = sb.toString()
                                createAndSetStringCell(r, predCol, conStr, maxTextLength)
                                sb.setLength(0)

                                // Seconds become hours, so 5400 is written as 1.5.
                                r.createCell(durCol).setCellValue((t.duration / 3600f).toDouble())
                                r.createCell(pctCol).let {
                                    it.setCellStyle(cdfPct)
                                    it.setCellValue((t.progress / 100f).toDouble())
                                }
                                // A null assignment list leaves the builder empty, which gives an
                                // empty cell; names are joined with "; ".
                                schedule.getResAssignment(t.id)?.let {
                                    for (res in it) {
                                        sb.append(res.name).append("; ")
                                    }
                                }
                                sb.setLength(max(0, sb.length - 2))
                                val resAssStr = sb.toString()
                                createAndSetStringCell(r, resCol, resAssStr, maxTextLength)
                                sb.setLength(0)

                                createAndSetStringCell(r, commentCol, t.description, maxTextLength)
                            }
                        }
                        for (c in colWidths.indices) {
                            // POI widths are in 1/256 of a character, and min caps them at 255
                            // characters, so a 300-character name gives 255 * 256 = 65280. Indices
                            // from 5 on shift by delta, so index 6 lands on column 8 when plan
                            // columns are present.
                            sheet.setColumnWidth(if (c >= 5) c + delta else c, min(255, colWidths[c]) * 256)
                        }
                        if (isWithPlan) {
                            sheet.setColumnWidth(5, min(255, colWidths[3]) * 256)
                            sheet.setColumnWidth(6, min(255, colWidths[4]) * 256)
                        }

                        // The cost sheets are only added for paid users, and calcResCosts runs
                        // before the cost and work maps are read.
                        if (MyApp.getInstance().isPaid()) {
                            schedule.calcResCosts()

                            // Task cost and work sheet
                            val cucd: Array<String> = DB.get().getCurrencyCodeAndSymbol(prjId)
                            // The cost header shows the second entry of the currency array in
                            // brackets.
                            val cost = app.getString(R.string.cost) + " [" + cucd[1] + "]"
                            val work = app.getString(R.string.work_h)
                            val sheet4 = wb.createSheet(app.getString(R.string.task_cost_and_work))
                            // Either map may be null, and a task that is missing from a map is
                            // written as 0.
                            val tasksCost: HashMap<Task, Float>? = schedule.getTaskCostMap()
                            val tasksWork: HashMap<Task, Float>? = schedule.getTaskWorkMap()
                            sheet4.createRow(0).let {
                                it.createCell(0).setCellValue(app.getString(R.string.task))
                                createAndSetStringCell(it, 1, cost, maxTextLength)
                                createAndSetStringCell(it, 2, work, maxTextLength)
                            }
                            for (i in 0 until taskList) {
                                val task = schedule.getByPosition(i)
                                if (task != null) {
                                    val row = sheet4.createRow(i + 1)
                                    createAndSetStringCell(row, 0, task.name, maxTextLength)
                                    val taskCost = tasksCost?.get(task)?.toDouble() ?: 0.0
                                    val taskWork = tasksWork?.get(task)?.toDouble() ?: 0.0
                                    row.createCell(1).setCellValue(taskCost)
                                    // Work is divided by 60, so 90 appears as 1.5 in the hours
                                    // column.
                                    row.createCell(2).setCellValue(taskWork / 60.0)
                                }
                            }

                            // Resource cost and work sheet
                            val sheet5 = wb.createSheet(app.getString(R.string.res_cost_and_work))
                            val resWork: HashMap<Resource, Float>? = schedule.getResWorkMap()
                            val resCost: HashMap<Resource, Float>? = schedule.getResCostMap()
                            val resourceTypes: Array<String> = app.resources.getStringArray(R.array.resource_types)
                            sheet5.createRow(0).let {
                                it.createCell(0).setCellValue(app.getString(R.string.resource))
                                createAndSetStringCell(it, 1, app.getString(R.string.res_type), maxTextLength)
                                createAndSetStringCell(it, 2, cost, maxTextLength)
                                createAndSetStringCell(it, 3, work, maxTextLength)
                            }
                            val resList = schedule.getResourceList(true)
                            for (i in resList.indices) {
                                val res = resList[i]
                                // Rows follow the list order, and unlike the task sheet no entry
                                // is skipped.
                                val row = sheet5.createRow(i + 1)
                                createAndSetStringCell(row, 0, res.name, maxTextLength)
                                // A type outside the resource_types array gives an empty cell.
                                row.createCell(1).setCellValue(resourceTypes.getOrNull(res.type) ?: "")
                                val taskCost = resCost?.get(res)?.toDouble() ?: 0.0
                                val taskWork = resWork?.get(res)?.toDouble() ?: 0.0
                                row.createCell(2).setCellValue(taskCost)
                                row.createCell(3).setCellValue(taskWork / 60.0)
                            }
                        }

                        uri = Uri.fromFile(file)
                        // Written before the result is posted, so a share finds the whole file. If
                        // openOutputStream returns null, nothing is written.
                        MyApp.getInstance().contentResolver.openOutputStream(uri)?.use { wb.write(it) }
                    }
                }
                // This is also posted when nothing was written, and then the Uri is null.
                writeResult.postValue(Pair(uri, requestCode))
            } catch (e: Exception) {
                exceptionResult.postValue(e)
            }
        }
    }

    /**
     * Creates the cell at pos and leaves the string and the workbook's length limit to
     * FormatUtils.setCellStringValue.
     */
    internal fun createAndSetStringCell(r: Row, pos: Int, text: String, maxTextLength: Int) {
        val cell = r.createCell(pos)
        FormatUtils.setCellStringValue(cell, text, maxTextLength)
    }
}
