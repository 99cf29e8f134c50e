/*
 * Moves schedule data from outside sources into the app database. workbookSheetToIntent reads a
 * spreadsheet sheet row by row into parallel lists and packs them as Intent extras under the KEY_
 * constants. createFromIntent reads the same keys back and writes a schedule with its calendars,
 * tasks, hierarchy, links, resources, costs and assignments inside one DB transaction. Tasks refer
 * to each other by the uids carried in the extras, which createFromIntent maps to database ids as
 * it inserts them, so calendars come first, tasks next, and parents, links and assignments only
 * after. The importers check cancellation between steps and report the outcome through the sealed
 * FromIntentResult and ImportNativeResult types, while small helpers copy content URIs into cache
 * files, sniff the root element of an XML stream and convert cell and JSON values.
 */
package de.ixsatro.ttf.formats

import android.content.Context
import android.net.Uri
import android.util.Xml
import de.ixsatro.ttf.DB
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import android.content.ContentValues
import android.content.Intent
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.calendar.CalendarCache
import de.ixsatro.ttf.core.ResourceCost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.json.JSONArray
import org.json.JSONException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Copies the content behind uri into file in 4 KiB chunks, checking the scope's isActive after
 * each read, so cancelling the scope leaves only the bytes written so far. An IOException is
 * stored in exception.element instead of being thrown, and when the resolver returns no stream
 * nothing is opened or written.
 */
internal suspend fun CoroutineScope.copyUriToFile(
        context: Context,
        uri: Uri,
        exception: Ref.ObjectRef<IOException?>,
        file: File) {
    try {
        val inStream = context.contentResolver.openInputStream(uri)
        if (inStream != null) {
            inStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(4 * 1024)
                    var read: Int
                    // stops early when the coroutine gets cancelled
                    do {
                        // read returns -1 at the end of the stream, which ends the loop; a chunk
                        // read just before cancellation is not written.
                        read = input.read(buffer)
                        if (read > 0 && isActive) {
                            output.write(buffer, 0, read)
                        }
                    } while (read > 0 && isActive)
                }
            }
        }
    } catch (e: IOException) {
        // The caller reads the failure from exception.element; by then the file may already hold
        // part of the data.
        exception.element = e
    }
}

/**
 * Starts a transaction on db, then parses the whole stream as UTF-8 XML, feeding its events to
 * NativeXmlImportHandler together with the coroutine context, the db and the flag holder; this
 * function itself does not end the transaction.
 */
suspend fun CoroutineScope.importNativeXmlFromStream(db: DB, inputStream: InputStream, hasStartedSchedules: Ref.BooleanRef) {
    db.beginTransaction()
    Xml.parse(inputStream, Xml.Encoding.UTF_8,
            NativeXmlImportHandler(coroutineContext, db, hasStartedSchedules))
}

object FormatUtils {
    /**
     * Reads every row of sheet, a header row included, using the column indexes in
     * assignedColumns. userAdjustedRelativeTimeMap maps a column index to an index into
     * RELATIVE_TIME_FACTORS and marks that column as holding plain numbers instead of dates.
     * guessCalendar derives working hours from the earliest start hour and the latest finish hour
     * seen. The returned Intent carries one calendar with uid 3 and the task, link and resource
     * extras that createFromIntent reads.
     */
    fun workbookSheetToIntent(
        projectName: String,
        sheet: Sheet,
        assignedColumns: Map<ColumnTypes, Int>,
        guessCalendar: Boolean,
        userAdjustedRelativeTimeMap: Map<Int, Int> = emptyMap()
    ): Intent {
        // Each role's column index, or -1 when the role has no column; name, start and finish are
        // read on every row without checking for -1.
        val intIdCol = assignedColumns[ColumnTypes.ID] ?: -1
        val outlineCol = assignedColumns[ColumnTypes.TASK_LEVEL] ?: -1
        val intNameCol = assignedColumns[ColumnTypes.TASK_NAME] ?: -1
        val intStartCol = assignedColumns[ColumnTypes.START] ?: -1
        val intFinishCol = assignedColumns[ColumnTypes.FINISH] ?: -1
        val intStartPlCol = assignedColumns[ColumnTypes.START_PLANNED] ?: -1
        val intFinishPlCol = assignedColumns[ColumnTypes.FINISH_PLANNED] ?: -1
        val intPredcol = assignedColumns[ColumnTypes.PREDECESSOR] ?: -1
        val intCommentCol = assignedColumns[ColumnTypes.COMMENT] ?: -1
        val intProgressCol = assignedColumns[ColumnTypes.PROGRESS] ?: -1
        val intResourcesCol = assignedColumns[ColumnTypes.RESOURCES] ?: -1
        val taskSet = ArrayList<Int>()
        val parentsIds = ArrayList<Int>()
        val outlineTask = ArrayList<String?>()
        val taskNames = ArrayList<String>()
        // Optional lists are null when their column is unassigned, and that null later decides
        // which extras are filled.
        val taskNotes = if (intCommentCol != -1) ArrayList<String>() else null
        val taskStart = ArrayList<Int>()
        val taskFinish = ArrayList<Int>()
        val taskStartPlanned = if (intStartPlCol != -1) ArrayList<Int>() else null
        val taskFinishPlanned = if (intFinishPlCol != -1) ArrayList<Int>() else null
        val taskProgress = if (intProgressCol != -1) ArrayList<Int>() else null
        val predSource = ArrayList<Int>()
        val predTarget = ArrayList<Int>()
        val predType = ArrayList<Int>()
        val taskResourceNames = if (intResourcesCol != -1) HashMap<Int, Array<String>>() else null
        val resourceNames = if (intResourcesCol != -1) HashSet<String>() else null
        // The project counts as absolute only when neither the start nor the finish column is
        // marked relative; the flag travels as KEY_HAS_ABSOLUTE_TIME.
        val absoluteTime = !userAdjustedRelativeTimeMap.containsKey(intStartCol) && !userAdjustedRelativeTimeMap.containsKey(
            intFinishCol
        )
        // Splits predecessor text on commas or semicolons, so "3,5;7" gives three sources.
        val commaSplit = Pattern.compile("[,;]")
        val numValMatcher = Pattern.compile("[0-9]+(.[0-9]+)*")
        // Resource names are split on semicolons only, so a comma stays part of a name.
        val outlineValMatcher = Pattern.compile("[;]")
        val cal = GregorianCalendar()
        // One formatter serves all date cells; autoDetectDate changes its pattern, and
        // lastUsedFormat remembers the index that matched last so the next string tries it first.
        val df = SimpleDateFormat(DATE_FORMATS[0], Locale.ROOT)
        // Earliest absolute start in milliseconds, sent as KEY_STARTTIME; stays Long.MAX_VALUE
        // when every start is relative.
        var minTime = Long.MAX_VALUE
        var lastUsedFormat = -1
        // maxFinHrs starts at 0 and minStartHrs at 24 so the first date sets both; if no absolute
        // date is read they stay there and the calendar guess falls back to a whole week.
        var maxFinHrs = 0
        var resUid = 0 // number of resource assignments
        var minStartHrs = 24
        for (row in sheet) {
            // Sizes before the row, so the catch can cut each list back to them and every list
            // keeps one entry per kept row, letting index i mean the same task everywhere.
            val taskCount = taskSet.size
            val outlineCount = outlineTask.size
            val taskNamesCount = taskNames.size
            val taskNotesCount = taskNotes?.size ?: 0
            val taskStartCount = taskStart.size
            val taskFinishCount = taskFinish.size
            val taskStartPlannedCount = taskStartPlanned?.size ?: 0
            val taskFinishPlannedCount = taskFinishPlanned?.size ?: 0
            val taskProgressCount = taskProgress?.size ?: 0
            val predSourceCount = predSource.size
            val predTargetCount = predTarget.size
            val predTypeCount = predType.size
            try {
                var intId = -1 // -1 means no id on this row
                if (intIdCol != -1) {
                    // A text id leaves intId at -1, so the row gets a generated uid and no
                    // predecessor links.
                    if (row.getCell(intIdCol).cellType == CellType.NUMERIC) {
                        intId = row.getCell(intIdCol).numericCellValue.toInt()
                    }
                    // Only positive IDs become task uids; other rows keep their place with 0 and
                    // get a free uid after the loop. intId keeps the read value for predecessors
                    // and resources.
                    taskSet.add(if (intId > 0) intId else 0)
                }
                if (outlineCol != -1) {
                    val cell = row.getCell(outlineCol)
                    // Numeric levels are cut to their integer part; empty text or text that fails
                    // numValMatcher is stored as null, which makes the task top-level in the
                    // parent pass.
                    val str = when (cell.cellType) {
                        CellType.NUMERIC -> cell.numericCellValue.toInt().toString()
                        CellType.STRING -> cell.stringCellValue
                        else -> ""
                    }
                    outlineTask.add(if (str.isNotEmpty() && numValMatcher.matcher(str).matches()) str else null)
                }
                taskNames.add(getStringFromCell(row, intNameCol))

                // Start and finish have no try of their own, so a start that cannot be read drops
                // the whole row; a text start that matches none of DATE_FORMATS, such as a header
                // label, throws from autoDetectDate.
                val startCell = row.getCell(intStartCol)
                if (userAdjustedRelativeTimeMap.containsKey(intStartCol)) {
                    val factorIdx = userAdjustedRelativeTimeMap[intStartCol] ?: 0
                    // Scaled before truncating: 2.5 with index 2 gives 2.5 * 3600 = 9000
                    // seconds.
                    taskStart.add((startCell.numericCellValue * RELATIVE_TIME_FACTORS[factorIdx]).toLong().toInt())
                } else {
                    // Text cells go through pattern detection; other cells use the cell's date
                    // value.
                    val date = if (startCell.cellType == CellType.STRING) {
                        autoDetectDate(startCell.stringCellValue, lastUsedFormat, df).let {
                            lastUsedFormat = it.second
                            it.first
                        }
                    } else startCell.dateCellValue
                    cal.time = date
                    val timeInMillis = cal.timeInMillis
                    // The hour of day of each absolute start feeds the calendar guess below.
                    minStartHrs = min(minStartHrs, cal.get(Calendar.HOUR_OF_DAY))
                    minTime = min(timeInMillis, minTime)
                    // Stored as whole seconds since the epoch: the calendar's milliseconds divided
                    // by 1000.
                    taskStart.add((timeInMillis / 1000L).toInt())
                }

                val finishCell = row.getCell(intFinishCol)
                // Finish uses the same relative or absolute handling as start, and its hour raises
                // maxFinHrs.
                if (userAdjustedRelativeTimeMap.containsKey(intFinishCol)) {
                    val factorIdx = userAdjustedRelativeTimeMap[intFinishCol] ?: 0
                    taskFinish.add((finishCell.numericCellValue * RELATIVE_TIME_FACTORS[factorIdx]).toLong().toInt())
                } else {
                    val date = if (finishCell.cellType == CellType.STRING) {
                        autoDetectDate(finishCell.stringCellValue, lastUsedFormat, df).let {
                            lastUsedFormat = it.second
                            it.first
                        }
                    } else finishCell.dateCellValue
                    cal.time = date
                    maxFinHrs = max(maxFinHrs, cal.get(Calendar.HOUR_OF_DAY))
                    taskFinish.add((cal.timeInMillis / 1000L).toInt())
                }

                // unreadable planned values are stored as 0
                if (taskStartPlanned != null) {
                    val cell = row.getCell(intStartPlCol)
                    taskStartPlanned.add(
                        try {
                            when {
                                // A blank planned cell gives 0, and createFromIntent skips planned
                                // times whose start is not above 0.
                                cell.cellType == CellType.BLANK -> 0
                                userAdjustedRelativeTimeMap.containsKey(intStartPlCol) ->
                                    (cell.numericCellValue *
                                            RELATIVE_TIME_FACTORS[userAdjustedRelativeTimeMap[intStartPlCol] ?: 0]).toLong().toInt()
                                else -> {
                                    cal.time = if (cell.cellType == CellType.STRING) {
                                        autoDetectDate(cell.stringCellValue, lastUsedFormat, df).let {
                                            lastUsedFormat = it.second
                                            it.first
                                        }
                                    } else cell.dateCellValue
                                    (cal.timeInMillis / 1000L).toInt()
                                }
                            }
                        } catch (e: Exception) {
                            0
                        }
                    )
                }
                // Same handling as the planned start; both planned lists are sent only when both
                // columns are assigned.
                if (taskFinishPlanned != null) {
                    val cell = row.getCell(intFinishPlCol)
                    taskFinishPlanned.add(
                        try {
                            when {
                                cell.cellType == CellType.BLANK -> 0
                                userAdjustedRelativeTimeMap.containsKey(intFinishPlCol) ->
                                    (cell.numericCellValue *
                                            RELATIVE_TIME_FACTORS[userAdjustedRelativeTimeMap[intFinishPlCol] ?: 0]).toLong().toInt()
                                else -> {
                                    cal.time = if (cell.cellType == CellType.STRING) {
                                        autoDetectDate(cell.stringCellValue, lastUsedFormat, df).let {
                                            lastUsedFormat = it.second
                                            it.first
                                        }
                                    } else cell.dateCellValue
                                    (cal.timeInMillis / 1000L).toInt()
                                }
                            }
                        } catch (e: Exception) {
                            0
                        }
                    )
                }
                // Links need a numeric id on the row; each parsed number becomes a link from that
                // predecessor id to this row's id with type 2, which createFromIntent turns into a
                // connection from source to target.
                if (intPredcol != -1 && intId != -1) {
                    val cell = row.getCell(intPredcol)
                    when (cell.cellType) {
                        CellType.NUMERIC -> {
                            predSource.add(cell.numericCellValue.toInt())
                            predTarget.add(intId)
                            predType.add(2)
                        }
                        CellType.STRING -> {
                            for (predecessor in commaSplit.split(cell.stringCellValue)) {
                                // Parts that are not plain integers, such as "5FS" or empty text,
                                // are skipped.
                                val p = predecessor.toIntOrNull() ?: -1
                                if (p != -1) {
                                    predSource.add(p)
                                    predTarget.add(intId)
                                    predType.add(2)
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
                if (taskNotes != null) {
                    // A comment that cannot be read becomes empty text instead of dropping the
                    // row.
                    val cmt = try {
                        getStringFromCell(row, intCommentCol)
                    } catch (e: Exception) {
                        ""
                    }
                    taskNotes.add(cmt)
                }
                if (taskProgress != null) {
                    // The cell is read as a fraction and scaled to percent, so 0.45 gives 45, and
                    // any failure gives 0; whole-percent cells are rescaled by
                    // adjustProgressValues after the loop.
                    val prog = try {
                        (100f * row.getCell(intProgressCol).numericCellValue.toFloat()).roundToInt()
                    } catch (e: Exception) {
                        0
                    }
                    taskProgress.add(prog)
                }
                if (taskResourceNames != null && resourceNames != null) {
                    // Trimming drops spaces and any control characters at both ends.
                    val resString = getStringFromCell(row, intResourcesCol).trim { it <= ' ' }
                    val taskResNamesThis: Array<String>? =
                        if (resString.isNotEmpty()) outlineValMatcher.split(resString) else null
                    if (taskResNamesThis != null) {
                        // Names are stored under intId, the raw id read from the row, so they
                        // match task uids only for rows with a positive id.
                        taskResourceNames[intId] = taskResNamesThis
                        for (i in taskResNamesThis.indices) {
                            taskResNamesThis[i] = taskResNamesThis[i].trim { it <= ' ' }
                            resourceNames.add(taskResNamesThis[i])
                            // resUid counts every name, repeated names included, and sizes the
                            // assignment arrays later.
                            resUid++
                        }
                    }
                }
            } catch (e: Exception) {
                // undo everything this row added
                taskSet.subList(taskCount, taskSet.size).clear()
                outlineTask.subList(outlineCount, outlineTask.size).clear()
                taskNames.subList(taskNamesCount, taskNames.size).clear()
                taskNotes?.subList(taskNotesCount, taskNotes.size)?.clear()
                taskStart.subList(taskStartCount, taskStart.size).clear()
                taskFinish.subList(taskFinishCount, taskFinish.size).clear()
                taskStartPlanned?.subList(taskStartPlannedCount, taskStartPlanned.size)?.clear()
                taskFinishPlanned?.subList(taskFinishPlannedCount, taskFinishPlanned.size)?.clear()
                taskProgress?.subList(taskProgressCount, taskProgress.size)?.clear()
                predSource.subList(predSourceCount, predSource.size).clear()
                predTarget.subList(predTargetCount, predTarget.size).clear()
                predType.subList(predTypeCount, predType.size).clear()
            }
        }
        // Rows without a positive id get uids after the largest one in use, so ids [4, 0, 2, 0]
        // become [4, 5, 2, 6].
        var freeUid = taskSet.maxOrNull() ?: 0
        for (i in taskSet.indices) if (taskSet[i] == 0) taskSet[i] = ++freeUid
        // Parents are only worked out when both the id and level columns are assigned, since
        // otherwise taskSet or outlineTask is empty; parentsIds then stays empty and
        // createFromIntent skips the parent pass.
        if (outlineTask.size == taskNames.size && outlineTask.size == taskSet.size) {
            // A task whose outline number starts with that of the previous task followed by a dot
            // is its child,
            // otherwise the parent is the task whose outline number lacks the last chunk.
            var prevOutline: String? = ""
            var prevId = -1
            // For levels "1", "1.1", "1.2", "2": "1.1" starts with "1." and takes the previous
            // task as parent, "1.2" does not start with "1.1." and looks up "1", and "1" and "2"
            // have no dot and get -1.
            for (i in outlineTask.indices) {
                val outline = outlineTask[i]
                var parent = prevId
                if (outline == null) {
                    parent = -1
                } else if (!outline.startsWith((prevOutline ?: "") + ".")) {
                    parent = -1
                    if (outline.contains('.')) {
                        try {
                            val parentTask = outline.substring(
                                0,
                                outline.lastIndexOf('.')
                            )
                            // indexOf gives -1 when no row has that level, and taskSet[-1] throws,
                            // leaving parent at -1.
                            parent = taskSet[outlineTask.indexOf(parentTask)]
                        } catch (e: IndexOutOfBoundsException) {
                            // no parent
                        }
                    }
                }
                parentsIds.add(parent)
                prevOutline = outline
                prevId = taskSet[i]
            }
        }

        // The sheet yields one calendar, uid 3 with no base; its periods go under
        // calendar_dates_start3 and calendar_dates_end3, which are KEY_CALENDAR_DATES_START and
        // KEY_CALENDAR_DATES_END with the uid appended, as createFromIntent looks them up.
        val tasksUidsArr = arrayListOf(3)
        val baseCalUidsArr = arrayListOf(-1)
        val taskCalNamesArr = arrayListOf("Standard")
        val calDateStartArr = java.util.ArrayList<Int>(1)
        val calDateEndArr = java.util.ArrayList<Int>(1)
        val excStartArr = java.util.ArrayList<Int>(0)
        val excEndArr = java.util.ArrayList<Int>(0)
        val hoursFirst = minStartHrs.coerceAtLeast(0)
        val hoursLast = maxFinHrs.coerceAtMost(24)
        // Periods are minutes from the start of the week. Without guessing, or when the earliest
        // start hour is not before the latest finish hour (for example no absolute dates at all,
        // leaving 24 and 0), one period covers the whole week, 0 to 10080.
        if (!guessCalendar || hoursFirst >= hoursLast) {
            calDateStartArr.add(0)
            calDateEndArr.add(7 * 60 * 24)
        } else {
            // five working days, with a lunch break for 8-17
            val fullEightWorking = hoursFirst == 8 && hoursLast == 17
            // Otherwise each of the first five days gets one period from hoursFirst to hoursLast:
            // with 7 and 16, the day with i = 1 runs from 1440 + 420 = 1860 to 1440 + 960 = 2400.
            for (i in 0 until 5) {
                val dayOffset = i * 60 * 24
                if (fullEightWorking) {
                    calDateStartArr.add(dayOffset + hoursFirst * 60)
                    calDateEndArr.add(dayOffset + 720)
                    calDateStartArr.add(dayOffset + 780)
                    calDateEndArr.add(dayOffset + hoursLast * 60)
                } else {
                    calDateStartArr.add(dayOffset + hoursFirst * 60)
                    calDateEndArr.add(dayOffset + hoursLast * 60)
                }
            }
        }
        // Runs after all rows because the choice to rescale depends on the maximum of the whole
        // column.
        taskProgress?.let { progress -> adjustProgressValues(progress) }
        val ret = Intent()
        ret.putExtra(KEY_NAME, projectName).putExtra(KEY_STARTTIME, minTime)
            .putExtra(KEY_HAS_ABSOLUTE_TIME, absoluteTime)

        ret.putExtra(KEY_TASK_NAMES, taskNames)
            .putExtra(KEY_START, taskStart.toIntArray())
            .putExtra(KEY_FINISH, taskFinish.toIntArray())
            .putExtra(KEY_NOTES, taskNotes)
            .putExtra(KEY_POSITION, null as ArrayList<*>?)
            .putExtra(KEY_PARENT_UID, parentsIds)
            .putExtra(KEY_PROGRESS, taskProgress)
        ret.putExtra(KEY_CALENDAR_UIDS, tasksUidsArr)
            .putExtra(KEY_CALENDAR_BASE_UIDS, baseCalUidsArr)
            .putExtra(KEY_CALENDAR_NAMES, taskCalNamesArr)
        ret.putExtra("calendar_dates_start3", calDateStartArr)
            .putExtra("calendar_dates_end3", calDateEndArr)
            .putExtra("calendar_exc_start3", excStartArr)
            .putExtra("calendar_exc_end3", excEndArr)
        ret.putExtra(KEY_PRED_SOURCE, predSource)
            .putExtra(KEY_PRED_TARGET, predTarget)
            .putExtra(KEY_PRED_TYPE, predType)
        // Without an id column no uids are sent, and createFromIntent numbers the tasks from 1.
        if (taskSet.isNotEmpty()) {
            ret.putExtra(KEY_UID, taskSet)
        }
        // Planned times go out only as a pair, which is also how createFromIntent reads them.
        if (taskStartPlanned != null && taskFinishPlanned != null) {
            ret.putExtra(KEY_START_PLANNED, taskStartPlanned.toIntArray())
                .putExtra(KEY_FINISH_PLANNED, taskFinishPlanned.toIntArray())
        }
        // Resources get uids 1 to n in the set's iteration order, all on calendar 3; each
        // assignment gets the next uid from 1 and links the stored task key to the resource uid
        // found by name.
        if (taskResourceNames != null && resourceNames != null) {
            val resourceCount = resourceNames.size
            val resourceUids = IntArray(resourceCount)
            val resourceCalendarUids = IntArray(resourceCount)
            val resourceNamesArray = arrayOfNulls<String>(resourceCount)
            val resourceNameMap = HashMap<String, Int>(resourceCount)
            Arrays.fill(resourceCalendarUids, 3)
            var k = 0
            for (resName in resourceNames) {
                // ++k both stores the 1-based uid and advances k, so k - 1 is the slot just
                // filled.
                resourceUids[k] = ++k
                resourceNamesArray[k - 1] = resName
                resourceNameMap[resName] = k
            }
            val assignUids = IntArray(resUid)
            val assignTaskUids = IntArray(resUid)
            val assignResUids = IntArray(resUid)
            k = 0
            for ((taskUid, resNames) in taskResourceNames) {
                for (resName in resNames) {
                    val resUidLookup = resourceNameMap[resName]
                    if (resUidLookup != null) {
                        assignUids[k] = ++k
                        assignTaskUids[k - 1] = taskUid
                        assignResUids[k - 1] = resUidLookup
                    }
                }
            }
            ret.putExtra(KEY_RESOURCE_UIDS, resourceUids)
            ret.putExtra(KEY_RESOURCE_CALENDAR_UIDS, resourceCalendarUids)
            ret.putExtra(KEY_RESOURCE_NAMES, resourceNamesArray)
            ret.putExtra(KEY_RES_ASSIGNMENT_UIDS, assignUids)
            ret.putExtra(KEY_RES_ASSIGNMENT_TASK_UIDS, assignTaskUids)
            ret.putExtra(KEY_RES_ASSIGNMENT_RES_UIDS, assignResUids)
        }
        return ret
    }

    /**
     * If any value exceeds 100, every entry is divided by 100 with integer division and clamped to
     * 0..100: cells 50 and 100 are read as 5000 and 10000 and end as 50 and 100, while cells 0.5
     * and 1 give 50 and 100 and are left alone.
     */
    private fun adjustProgressValues(progress: java.util.ArrayList<Int>) {
        val max = progress.maxOrNull()
        if (max != null && max > 100) {
            for (i in progress.indices) {
                progress[i] = (progress[i] / 100).coerceIn(0, 100)
            }
        }
    }

    /**
     * Parses s against DATE_FORMATS and returns the date with the index of the pattern that
     * matched, which the caller passes back as lastUsedFormat. When lastUsedFormat is set, sdf is
     * first tried with the pattern it already holds, which after a successful search is the one
     * that matched. Failing that, patterns are applied in list order until one parses, and a
     * RuntimeException is thrown when none does.
     */
    private fun autoDetectDate(
        s: String,
        lastUsedFormat: Int,
        sdf: SimpleDateFormat
    ): Pair<Date, Int> {
        var date: Date? = null
        var finalFormatIdx = lastUsedFormat
        if (finalFormatIdx != -1) {
            try {
                // The two-argument parse returns null instead of throwing and leaves in pos how
                // far it read.
                val pos = ParsePosition(0)
                date = sdf.parse(s, pos)
                // only a match that uses the whole string counts
                if (pos.index != s.length) date = null
            } catch (e: ParseException) {
                date = null
            }
        }
        if (date == null) {
            for (i in DATE_FORMATS.indices) {
                // Once a pattern has matched, later steps skip applying theirs, so sdf keeps the
                // matching pattern.
                if (date == null) {
                    try {
                        sdf.applyLocalizedPattern(DATE_FORMATS[i])
                        // This parse accepts a match that covers only the start of s, so the order
                        // of DATE_FORMATS decides which pattern wins.
                        date = sdf.parse(s)
                        if (date != null) {
                            finalFormatIdx = i
                        }
                    } catch (e: ParseException) {
                    }
                }
            }
        }
        if (date == null)
            throw RuntimeException("Cannot parse time string $s")
        return date to finalFormatIdx
    }

    /**
     * Multipliers picked by the index in userAdjustedRelativeTimeMap: 1, 60, 3600 and 86400. An
     * index outside 0..3 throws, which drops the row for start or finish and gives 0 for a planned
     * value.
     */
    private val RELATIVE_TIME_FACTORS = arrayOf(
        1, 60, 3600, 3600 * 24
    )

    /**
     * Tried in this order. A pattern with seconds comes before the same pattern without them, and
     * the bare date comes last in each group, because the search takes the first pattern whose
     * match covers the start of the text.
     */
    @JvmField
    val DATE_FORMATS = arrayOf(
        "yyyy-MM-dd hh:mm:ssaa", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "dd.MM.yy HH:mm:ss", "dd.MM.yy HH:mm", "dd.MM.yy",
        "MM/dd/yy hh:mm:ss aa", "MM/dd/yy hh:mm aa", "MM/dd/yy hh:mm:ssaa",
        "MM/dd/yy hh:mmaa", "MM/dd/yy"
    )

    /**
     * Character class of the separators used in DATE_FORMATS.
     */
    const val DATE_FORMAT_DELIMITERS = "[- :./]"
    /**
     * Extra names shared by workbookSheetToIntent and createFromIntent; both sides must use the
     * same key for each list.
     */
    const val KEY_UID = "uid"
    const val KEY_FINISH = "finish"
    const val KEY_COMMENT = "comment"
    const val KEY_NAME = "name"
    const val KEY_NOTES = "notes"
    const val KEY_START = "start"
    const val KEY_POSITION = "position"
    const val KEY_CURRENCY = "currency"
    const val KEY_PARENT_UID = "parentuid"
    const val KEY_PROGRESS = "progress"
    const val KEY_CALENDAR_UIDS = "calendar_uids"
    const val KEY_CALENDAR_BASE_UIDS = "calendar_base_uids"
    const val KEY_CALENDAR_NAMES = "calendar_names"
    /**
     * The calendar period and exception keys are prefixes followed by the calendar uid, as in
     * calendar_dates_start3.
     */
    const val KEY_CALENDAR_DATES_START = "calendar_dates_start"
    const val KEY_CALENDAR_DATES_END = "calendar_dates_end"
    const val KEY_CALENDAR_EXC_START = "calendar_exc_start"
    const val KEY_CALENDAR_EXC_END = "calendar_exc_end"
    const val KEY_CALENDAR_EXC_WORKING = "calendar_exc_working"
    private const val KEY_CURRENCY_CODE = "currency_code"
    const val KEY_STARTTIME = "starttime"
    const val KEY_HAS_ABSOLUTE_TIME = "has_absolute_time"
    private const val KEY_START_PLANNED = "start_planned"
    private const val KEY_FINISH_PLANNED = "finish_planned"
    const val KEY_CALENDAR_UID = "calendar_uid"
    const val KEY_PRED_SOURCE = "predsource"
    const val KEY_PRED_TARGET = "predtarget"
    const val KEY_PRED_TYPE = "predtype"
    const val KEY_PRED_LAG = "predlag"
    const val KEY_TASK_NAMES = "tasknames"
    const val KEY_TASK_MODE = "task_mode"
    const val KEY_RESOURCE_UIDS = "resource_uids"
    const val KEY_RESOURCE_CALENDAR_UIDS = "resource_calendar_uids"
    const val KEY_RESOURCE_NAMES = "resource_names"
    /**
     * The availability keys take the resource uid appended directly, as in resource_avail_units7.
     */
    const val KEY_RESOURCE_AVAIL_FROM = "resource_avail_from"
    const val KEY_RESOURCE_AVAIL_TO = "resource_avail_to"
    const val KEY_RESOURCE_AVAIL_UNITS = "resource_avail_units"
    const val KEY_RESOURCE_EMAILS = "resource_emails"
    const val KEY_RESOURCE_INITIALS = "resource_initials"
    const val KEY_RESOURCE_GROUPS = "resource_groups"
    const val KEY_RESOURCE_CODES = "resource_codes"
    const val KEY_RESOURCE_TYPES = "resource_types"
    /**
     * Keys ending in an underscore are prefixes: the rate and cpu keys take a resource uid, and
     * the resource_cost_ keys take the uid_level pair built by resCostId.
     */
    const val KEY_RESOURCE_STD_RATE = "resource_std_rate_"
    const val KEY_RESOURCE_STD_RATE_FMT = "resource_std_rate_fmt_"
    const val KEY_RESOURCE_OVR_RATE = "resource_ovr_rate_"
    const val KEY_RESOURCE_OVR_RATE_FMT = "resource_ovr_rate_fmt_"
    const val KEY_RESOURCE_COST_DATE = "resource_cost_date_"
    const val KEY_RESOURCE_COST_CPU = "resource_cost_cpu_"
    const val KEY_RESOURCE_COST_STD_RATE = "resource_cost_std_rate_"
    const val KEY_RESOURCE_COST_OVR_RATE = "resource_cost_ovr_rate_"
    const val KEY_RESOURCE_COST_STD_UNIT = "resource_cost_std_unit_"
    const val KEY_RESOURCE_COST_OVR_UNIT = "resource_cost_ovr_unit_"
    const val KEY_RESOURCE_CPU = "resource_cpu_"
    const val KEY_RES_ASSIGNMENT_UIDS = "res_assignment_uids"
    const val KEY_RES_ASSIGNMENT_RES_UIDS = "res_assignment_res_uids"
    const val KEY_RES_ASSIGNMENT_TASK_UIDS = "res_assignment_task_uids"
    const val KEY_RES_ASSIGNMENT_MILESTONES = "res_assignment_milestones"

    /**
     * Throws CancellationException when the Job in cc is no longer active; a context without a Job
     * counts as active. createFromIntent and importNativeXmlFromStream catch it and return their
     * cancelled result.
     */
    internal fun checkCancellation(cc: CoroutineContext) {
        if (!cc.isActive) throw CancellationException()
    }

    /**
     * Suffix for per-level cost keys: resource uid 7 and level 2 give "7_2", as in
     * resource_cost_date_7_2.
     */
    private fun resCostId(id: Int, nr: Int) = "${id}_$nr"

    /**
     * Writes one new schedule from the extras in data inside a single DB transaction and returns
     * FromIntent with its id, FromIntentFailure with the exception, or FromIntentCancelled. The
     * start and finish arrays are required and must hold at least one entry per task name; every
     * other extra may be missing and falls back to a default. The finally block ends the
     * transaction and recalculates the new schedule in every outcome, cancellation included.
     */
    suspend fun createFromIntent(data: Intent): FromIntentResult {
        val db = DB.get()
        val cc = coroutineContext
        var newSchedule = -1L
        var e: Exception? = null
        try {
            db.beginTransaction()
            val name = data.getStringExtra(KEY_NAME)
            val comment = data.getStringExtra(KEY_COMMENT)
            val starttime = data.getLongExtra(KEY_STARTTIME, 0)
            val hasAbsoluteTime = data.getBooleanExtra(KEY_HAS_ABSOLUTE_TIME, false)
            val currency = data.getStringExtra(KEY_CURRENCY)
            val currencyCode = data.getStringExtra(KEY_CURRENCY_CODE)
            // The schedule row is created first because calendars, tasks, links and resources all
            // take its id.
            newSchedule = db.addSchedule(
                name,
                comment,
                starttime,
                hasAbsoluteTime,
                "",
                currencyCode,
                currency
            )
            val names = data.getStringArrayListExtra(KEY_TASK_NAMES)
            val taskCount = names?.size ?: 0
            val notes = data.getStringArrayListExtra(KEY_NOTES)
            val uids = data.getIntegerArrayListExtra(KEY_UID) ?: arrayListOf()
            val positions = data.getIntegerArrayListExtra(KEY_POSITION)
            val parents = data.getIntegerArrayListExtra(KEY_PARENT_UID)
            val calendarUids = data.getIntegerArrayListExtra(KEY_CALENDAR_UID)
            val starts = data.getIntArrayExtra(KEY_START)!!
            val finishes = data.getIntArrayExtra(KEY_FINISH)!!
            val startsPlanned = data.getIntArrayExtra(KEY_START_PLANNED)
            val finishesPlanned = data.getIntArrayExtra(KEY_FINISH_PLANNED)
            val progress = data.getIntegerArrayListExtra(KEY_PROGRESS)
            val predSources = data.getIntegerArrayListExtra(KEY_PRED_SOURCE)
            val predTargets = data.getIntegerArrayListExtra(KEY_PRED_TARGET)
            val predTypes = data.getIntegerArrayListExtra(KEY_PRED_TYPE)
            val predLags = data.getIntegerArrayListExtra(KEY_PRED_LAG)
            val fixedDurations = data.getBooleanArrayExtra(KEY_TASK_MODE)
            val idMap = HashMap<Int, Long>(taskCount)
            val reverseIdMap = HashMap<Long, Int>(taskCount)
            val calUids = data.getIntegerArrayListExtra(KEY_CALENDAR_UIDS)
            val calNames = data.getStringArrayListExtra(KEY_CALENDAR_NAMES)
            val calBaseUids = data.getIntegerArrayListExtra(KEY_CALENDAR_BASE_UIDS)
            val calIdMap = HashMap<Int, Long>()
            val calUidCount = calUids?.size ?: 0
            val createdCalUids = HashSet<Int>(calUidCount)
            val cv = ContentValues()
            // defCal ends as the smallest calendar uid other than -1, or Int.MAX_VALUE when there
            // is none, in which case defCalId below is -1.
            var defCal = Int.MAX_VALUE
            if (calUids != null) {
                checkCancellation(cc)
                for (uid in calUids) {
                    if (uid != -1) defCal = min(uid, defCal)
                }
                for (i in 0 until calUidCount) {
                    checkCancellation(cc)
                    val uid = calUids[i]
                    val dateStart = data.getIntegerArrayListExtra("${KEY_CALENDAR_DATES_START}$uid")
                    val dateEnd = data.getIntegerArrayListExtra("${KEY_CALENDAR_DATES_END}$uid")
                    val excStart = data.getIntegerArrayListExtra("${KEY_CALENDAR_EXC_START}$uid")
                    val excEnd = data.getIntegerArrayListExtra("${KEY_CALENDAR_EXC_END}$uid")
                    val excWorking =
                        data.getBooleanArrayExtra("${KEY_CALENDAR_EXC_WORKING}$uid")
                    // A calendar is created only when all four period lists exist for its uid;
                    // otherwise its uid has no entry in calIdMap and tasks using it fall back to
                    // the default calendar.
                    if (dateStart != null && dateEnd != null && excStart != null && excEnd != null) {
                        val cal =
                            db.createCalendar(calNames?.get(i) ?: "", newSchedule, -1L, uid.toLong())
                        calIdMap[uid] = cal
                        // cv is reused: parent_id and working stay set across the inserts, and
                        // each exception overwrites working with its own flag until the next
                        // calendar sets it back to true.
                        cv.put("parent_id", cal)
                        cv.put("working", true)
                        for (j in dateStart.indices) {
                            cv.put("starttime", dateStart[j])
                            cv.put("endtime", dateEnd[j])
                            db.insertCalendarEntries(cv)
                        }
                        for (j in excStart.indices) {
                            val thisExcStart = excStart[j]
                            val thisExcEnd = excEnd[j]
                            // A missing flag array counts every exception as working.
                            val thisExcWorking = excWorking?.get(j) ?: true
                            // working exceptions beyond the first week are skipped
                            if ((!thisExcWorking || (thisExcStart <= 60 * 24 * 7 && thisExcEnd <= 60 * 24 * 7))) {
                                cv.put("starttime", thisExcStart)
                                cv.put("endtime", thisExcEnd)
                                cv.put("working", thisExcWorking)
                                db.insertCalendarEntries(cv)
                            }
                        }
                    }
                }
                cv.clear()
                // Base links are set in a second pass, so a calendar can refer to a base listed
                // after it; a calendar that was not created is skipped.
                for (i in 0 until calUidCount) {
                    checkCancellation(cc)
                    val baseCalendarUid = calBaseUids?.get(i) ?: -1
                    if (baseCalendarUid != -1) {
                        val dbCalendarId = calIdMap[calUids[i]] ?: continue
                        cv.put("parent_id", calIdMap[baseCalendarUid])
                        db.updateCalendar(dbCalendarId, cv)
                    }
                }
                cv.clear()
            }
            MyApp.getDefaultPrefs().edit().putBoolean("task_edit_time_type", false).apply()
            val defCalId = calIdMap[defCal] ?: -1L
            // The default calendar is marked used so the cleanup at the end never deletes it.
            createdCalUids.add(defCal)
            cv.put("working_id", defCalId)
            db.updateSchedule(newSchedule, cv)
            cv.clear()
            val calCache = CalendarCache()
            // Tasks beyond the end of uids get 1, 2, 3 in order and are appended to uids, so later
            // passes can find them by index.
            var nextUid = 1 // uid for tasks without one
            for (i in 0 until taskCount) {
                checkCancellation(cc)
                val start = starts[i]
                val finish = finishes[i]
                // Without a mode array every task uses working-time duration; a false entry uses
                // the raw span finish - start instead.
                val working = if (fixedDurations != null) fixedDurations[i] else true
                val uid = if (i >= uids.size) {
                    uids.add(nextUid)
                    nextUid++
                } else uids[i]
                val calUid = calendarUids?.get(i)
                if (calUid != null && calUid != -1) createdCalUids.add(calUid)
                val taskCalendarId = calIdMap[calUid] ?: defCalId
                // calcDuration runs on the task's calendar, or the default one; the same
                // CalendarCache serves tasks and links.
                val durWorkingTime = calCache.getCalendar(taskCalendarId).calcDuration(start, finish)
                val dur = if (working) (durWorkingTime * 60) else finish - start
                val prog = progress?.get(i) ?: 0
                // Actual finish is start plus the done share of the duration in integer math:
                // start 1000, dur 3600 and progress 50 give 1000 + 180000 / 100 = 2800.
                val actFinish = start + (dur * prog / 100)
                println("$prog  $actFinish  $finish")
                val name = names?.get(i) ?: ""
                val note = notes?.get(i) ?: ""
                val pos = positions?.get(i) ?: (i + 1)
                val dbId = db.addTask(
                    newSchedule,
                    uid.toLong(),
                    name,
                    note,
                    pos,
                    dur,
                    0,
                    "",
                    start,
                    actFinish,
                    prog,
                    0,
                    0L,
                    taskCalendarId,
                    working,
                    dur == 0
                )
                if (startsPlanned != null && finishesPlanned != null) {
                    // A planned start of 0, which workbookSheetToIntent writes for blank or
                    // unreadable cells, leaves the task without planned times.
                    if (startsPlanned[i] > 0) {
                        cv.put("starttime_planned", startsPlanned[i])
                        cv.put("endtime_planned", finishesPlanned[i])
                        cv.put("starttime_type", 1)
                        db.updateTask(dbId, cv)
                    }
                }
                // idMap maps import uid to database id and reverseIdMap maps database id back to
                // the task index; the link pass needs both to reach starts and finishes.
                idMap[uid] = dbId
                reverseIdMap[dbId] = i
            }
            cv.clear()
            checkCancellation(cc)
            // Parents are applied only when the list has one entry per task; -1 or a uid that was
            // not imported skips the task.
            if (parents != null && parents.size == taskCount) {
                for (i in 0 until taskCount) {
                    val parentUid = parents[i]
                    if (parentUid != null && parentUid != -1) {
                        val childId = idMap[uids[i]]
                        val parentId = idMap[parentUid]
                        if (childId != null && parentId != null) {
                            db.changeParentTask(childId, parentId)
                        }
                    }
                }
            }
            // All three link lists must exist and have the same length, or no links are created.
            if (predSources != null && predTargets != null && predTypes != null) {
                val predCount = predSources.size
                if (predCount == predTargets.size && predCount == predTypes.size) {
                    checkCancellation(cc)
                    for (i in 0 until predCount) {
                        val predType = predTypes[i]
                        val sourceId = idMap[predSources[i]]
                        val targetId = idMap[predTargets[i]]
                        if (sourceId != null && targetId != null) {
                            val sourceIdx = reverseIdMap[sourceId]
                            val targetIdx = reverseIdMap[targetId]
                            if (sourceIdx != null && targetIdx != null) {
                                // Lags are corrected on the target task's calendar, or the default
                                // one.
                                val predCalUid =
                                    if (calendarUids != null && calendarUids.size > targetIdx) calendarUids[targetIdx] else null
                                val calendar = calCache.getCalendar(calIdMap[predCalUid] ?: defCalId)
                                var lagFrom = starts[sourceIdx]
                                var lagTo = lagFrom
                                var connFrom: Long = targetId
                                var connTo: Long = sourceId
                                // Type mapping with the lag worked out from the imported times: 0
                                // gives type 1 from target to source with lag 0, 1 gives type 2
                                // from target to source with start(source) minus corrected
                                // finish(target), 2 gives type 2 from source to target with
                                // start(target) minus corrected finish(source), 3 gives type 0
                                // with lag 0, and other values are dropped. For type 2, a source
                                // finishing at 5000 and a target starting at 8600 give a lag of
                                // 3600 when correctStart returns 5000 unchanged.
                                val connType = when (predType) {
                                    0 -> 1
                                    1 -> {
                                        lagTo = calendar.correctStart(finishes[targetIdx])
                                        2
                                    }
                                    2 -> {
                                        lagTo = calendar.correctStart(finishes[sourceIdx])
                                        lagFrom = starts[targetIdx]
                                        connFrom = sourceId
                                        connTo = targetId
                                        2
                                    }
                                    3 -> 0
                                    else -> -1
                                }
                                if (connType != -1) {
                                    // A nonzero lag from KEY_PRED_LAG replaces the computed one; 0
                                    // or a missing list keeps the computed lag.
                                    val lag = predLags?.get(i) ?: 0
                                    db.addConnection(
                                        newSchedule,
                                        connFrom,
                                        connTo,
                                        connType,
                                        if (lag != 0) lag else lagFrom - lagTo
                                    )
                                }
                            }
                        }
                    }
                }
            }
            val resourceUids = data.getIntArrayExtra(KEY_RESOURCE_UIDS)
            val resTypes = data.getIntArrayExtra(KEY_RESOURCE_TYPES)
            val resCalendarUids = data.getIntArrayExtra(KEY_RESOURCE_CALENDAR_UIDS)
            val resNames = data.getStringArrayExtra(KEY_RESOURCE_NAMES)
            val resEmails = data.getStringArrayExtra(KEY_RESOURCE_EMAILS)
            val resInitials = data.getStringArrayExtra(KEY_RESOURCE_INITIALS)
            val resGroups = data.getStringArrayExtra(KEY_RESOURCE_GROUPS)
            val resCodes = data.getStringArrayExtra(KEY_RESOURCE_CODES)
            val resIdMap = HashMap<Int, Long>()
            if (resourceUids != null) {
                checkCancellation(cc)
                // Each resource maps its uid to the new database id in resIdMap for the assignment
                // pass; its calendar uid is marked used even when that calendar was never created,
                // and -1 is then stored as its calendar.
                for (resIdx in resourceUids.indices) {
                    val resUid = resourceUids[resIdx]
                    val resCalUid = resCalendarUids?.get(resIdx) ?: -1
                    if (resCalUid != -1) createdCalUids.add(resCalUid)
                    val resCal = calIdMap[resCalUid]
                    val resName = resNames?.get(resIdx) ?: ""
                    // Type defaults to 1 when no type array is sent.
                    val resType = resTypes?.get(resIdx) ?: 1
                    val email = resEmails?.get(resIdx) ?: ""
                    val initials = resInitials?.get(resIdx) ?: ""
                    val group = resGroups?.get(resIdx) ?: ""
                    val code = resCodes?.get(resIdx) ?: ""
                    val resId = db.addResource(
                        newSchedule,
                        resUid.toLong(),
                        resName,
                        resType,
                        email,
                        null,
                        initials,
                        group,
                        code,
                        resCal ?: -1L,
                        null
                    )
                    resIdMap[resUid] = resId
                    val costs = ArrayList<ResourceCost>() // cost rows for this resource
                    // Cost levels 0 to 4 are read from keys suffixed with resCostId; a level
                    // counts only when all six arrays exist and dates is not empty.
                    for (ccLevel in 0 until 5) {
                        checkCancellation(cc)
                        val resCostId = resCostId(resUid, ccLevel)
                        val dates = data.getLongArrayExtra(KEY_RESOURCE_COST_DATE + resCostId)
                        val cpus = data.getFloatArrayExtra(KEY_RESOURCE_COST_CPU + resCostId)
                        val costStdRates = data.getFloatArrayExtra(KEY_RESOURCE_COST_STD_RATE + resCostId)
                        val costOvtRates = data.getFloatArrayExtra(KEY_RESOURCE_COST_OVR_RATE + resCostId)
                        val costStdRateFormats = data.getIntArrayExtra(KEY_RESOURCE_COST_STD_UNIT + resCostId)
                        val costOvtRateFormats = data.getIntArrayExtra(KEY_RESOURCE_COST_OVR_UNIT + resCostId)
                        if (dates != null && dates.isNotEmpty() && cpus != null && costStdRates != null &&
                            costOvtRates != null && costStdRateFormats != null && costOvtRateFormats != null
                        ) {
                            // each entry is valid from the previous date up to its own date
                            var from = 441759600000L
                            for (i in dates.indices) {
                                val to = dates[i] * 1000L
                                // cpus[i] is stored times 100 and truncated, so 1.5 becomes 150;
                                // the unit arrays are stored as given, unlike the single-rate
                                // fallback below, which maps them through mppUnitToDbUnit.
                                costs.add(
                                    ResourceCost(
                                        -1L,
                                        from,
                                        to,
                                        costStdRates[i],
                                        costStdRateFormats[i],
                                        costOvtRates[i],
                                        costOvtRateFormats[i],
                                        (cpus[i] * 100.0).toInt(),
                                        ccLevel
                                    )
                                )
                                from = to
                            }
                        }
                    }
                    // Without any level data, one rate from the per-resource keys covers a fixed
                    // range, and only when cpu, standard rate or overtime rate is nonzero.
                    if (costs.isEmpty()) {
                        val cpu = data.getFloatExtra(KEY_RESOURCE_CPU + resUid, 0f)
                        val costStdRate = data.getFloatExtra(KEY_RESOURCE_STD_RATE + resUid, 0f)
                        val costOvtRate = data.getFloatExtra(KEY_RESOURCE_OVR_RATE + resUid, 0f)
                        val costStdRateFmt = data.getIntExtra(KEY_RESOURCE_STD_RATE_FMT + resUid, 0)
                        val costOvtRateFmt = data.getIntExtra(KEY_RESOURCE_OVR_RATE_FMT + resUid, 0)
                        if (cpu != 0f || costStdRate != 0f || costOvtRate != 0f) {
                            costs.add(
                                ResourceCost(
                                    -1L,
                                    441759600000L,
                                    2524600746000L,
                                    costStdRate,
                                    mppUnitToDbUnit(costStdRateFmt),
                                    costOvtRate,
                                    mppUnitToDbUnit(costOvtRateFmt),
                                    (cpu * 100.0).toInt(),
                                    0
                                )
                            )
                        }
                    }
                    if (costs.isNotEmpty()) {
                        db.addResCost(resId, costs)
                    }
                    val availUnits = data.getIntArrayExtra(KEY_RESOURCE_AVAIL_UNITS + resUid)
                    val availFrom = data.getLongArrayExtra(KEY_RESOURCE_AVAIL_FROM + resUid)
                    val availTo = data.getLongArrayExtra(KEY_RESOURCE_AVAIL_TO + resUid)
                    // Availability rows are written only when all three arrays exist, are not
                    // empty and match in length; from and to are seconds turned into milliseconds.
                    if (availUnits != null && availUnits.isNotEmpty() && availFrom != null && availTo != null &&
                        availUnits.size == availFrom.size && availUnits.size == availTo.size
                    ) {
                        for (i in availUnits.indices) {
                            db.addResAvailability(resId, availFrom[i] * 1000L, availTo[i] * 1000L, availUnits[i])
                        }
                    }
                }
                // Assignments are read only when resources were sent; one whose resource or task
                // uid was not imported is skipped, and a missing milestone array counts as false.
                val assignUids = data.getIntArrayExtra(KEY_RES_ASSIGNMENT_UIDS)
                val assignNewTaskUids = data.getIntArrayExtra(KEY_RES_ASSIGNMENT_TASK_UIDS)
                val assignNewResUids = data.getIntArrayExtra(KEY_RES_ASSIGNMENT_RES_UIDS)
                val assignMilestones = data.getBooleanArrayExtra(KEY_RES_ASSIGNMENT_MILESTONES)
                if (assignUids != null && assignNewTaskUids != null && assignNewResUids != null) {
                    for (i in assignUids.indices) {
                        checkCancellation(cc)
                        val newResId = resIdMap[assignNewResUids[i]] ?: continue
                        val newTaskId = idMap[assignNewTaskUids[i]] ?: continue
                        db.addResAssignment(
                            assignUids[i].toLong(),
                            newTaskId,
                            newResId,
                            assignMilestones?.get(i) ?: false
                        )
                    }
                }
            }
            // After removeAll, calUids holds only the uids that no task, resource or the default
            // marked as used, and those calendars are deleted.
            if (calUids != null) {
                checkCancellation(cc)
                // delete calendars that no task or resource uses
                calUids.removeAll(createdCalUids)
                for (calUid in calUids) {
                    calIdMap[calUid]?.let { db.deleteCalendar(it) }
                }
                db.removeUnusedMetaCalendars()
            }
            // Reached only when no step threw.
            db.setTransactionSuccessful()
        } catch (ce: CancellationException) {
            return FromIntentCancelled
        } catch (ce: Exception) {
            e = ce
        } finally {
            db.endTransaction()
            // Runs after every outcome; newSchedule is still -1 if addSchedule did not return.
            db.getSchedule(newSchedule)?.calc()
        }
        // The absolute-time flag is read again from data for the result.
        return if (e != null) FromIntentFailure(e) else FromIntent(
            newSchedule,
            data.getBooleanExtra(KEY_HAS_ABSOLUTE_TIME, false)
        )
    }

    /** Maps an MS Project rate unit to the unit stored in the database. */
    private fun mppUnitToDbUnit(rate: Int): Int {
        // rate is clamped to 0..12 before indexing, so values outside that range take the first or
        // last entry.
        return intArrayOf(1, 2, 3, 4, 5, 7, 1, 2, 3, 4, 5, 7, 1)[rate.coerceIn(0, 12)]
    }

    /**
     * Imports a file in the native XML format on the IO dispatcher.
     */
    suspend fun importNativeXmlFromStream(inputStream: InputStream): ImportNativeResult {
        val db = DB.get()
        var hasStartedSchedules = false
        return try {
            // The whole transaction, from beginTransaction to endTransaction, runs on the IO
            // dispatcher. importXml's result says whether the file held started schedules. On
            // cancellation the transaction ends without success.
            withContext(Dispatchers.IO) {
                db.beginTransaction()
                try {
                    hasStartedSchedules = db.importXml(inputStream)
                    checkCancellation(coroutineContext)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            ImportNativeSuccess(hasStartedSchedules)
        } catch (e: CancellationException) {
            ImportNativeCancelled
        } catch (e: Exception) {
            ImportNativeFailure(e)
        }
    }

    /**
     * Gives a fresh random name in the app cache directory on each call; the file is not created
     * here.
     */
    fun getCacheFile(context: Context): File {
        return File(context.cacheDir, UUID.randomUUID().toString())
    }

    /**
     * Copies a file which was opened by an external App to an internal file
     * so it can be parsed.
     * @return the exception that occurred while copying, or null
     */
    suspend fun copyUriToFile(uri: Uri, file: File, context: Context): IOException? {
        var exception: IOException? = null
        withContext(Dispatchers.IO) {
            try {
                // A null stream from the resolver skips the copy and still returns null. Unlike
                // the scope extension above, this copy does not check for cancellation while
                // copying.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: IOException) {
                exception = e
            }
        }
        return exception
    }

    /**
     * Determines the XML file type from the name of the first element.
     */
    @Throws(XmlPullParserException::class)
    fun getXmlType(stream: InputStream): XMLFileType? {
        // Only the first start tag is examined: root gives PSXMLFile, Project gives MSPDIXMLFile
        // and any other name OtherXMLFile. Malformed XML gives NoXMLFile, while any other error or
        // a stream with no start tag gives null; errors from creating the parser or setting its
        // input are thrown to the caller.
        val parserFactory = XmlPullParserFactory.newInstance()
        val parser = parserFactory.newPullParser()
        parser.setInput(stream, null)
        var eventType: Int
        try {
            eventType = parser.next()
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    val tagName = parser.name
                    return when (tagName) {
                        "root" -> PSXMLFile
                        "Project" -> MSPDIXMLFile
                        else -> OtherXMLFile
                    }
                }
                eventType = parser.next()
            } while (eventType != XmlPullParser.END_DOCUMENT)
        } catch (e: XmlPullParserException) {
            return NoXMLFile
        } catch (e: Throwable) {
        }
        return null
    }

    /**
     * Whole numbers lose their fraction, so 3.0 gives "3" and 3.5 gives "3.5"; formula cells yield
     * the formula text, not its result, and error or other types give empty text.
     */
    private fun getStringFromCell(row: Row, col: Int): String {
        val cell = row.getCell(col)
        return when (cell.cellType) {
            CellType.NUMERIC -> cell.numericCellValue.let {
                if (it == it.toInt().toDouble()) it.toInt().toString() else it.toString()
            }
            CellType.STRING, CellType.BLANK -> cell.stringCellValue
            CellType.FORMULA -> cell.cellFormula
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            else -> ""
        }
    }

    /**
     * Cuts s to its first maxTextLength characters when it is that long or longer; a shorter s is
     * written unchanged.
     */
    fun setCellStringValue(cell: Cell, s: String, maxTextLength: Int) {
        if (s.length < maxTextLength) cell.setCellValue(s)
        else
            cell.setCellValue(s.substring(0, maxTextLength))
    }

    /**
     * Returns the strings of a JSON array, or null when json is null, not a valid array, empty, or
     * yields no strings.
     */
    fun getEmailList(json: String?): ArrayList<String>? {
        json ?: return null
        val jsonArr: JSONArray
        val arrLength: Int
        try {
            jsonArr = JSONArray(json)
            arrLength = jsonArr.length()
        } catch (e: JSONException) {
            return null
        }
        if (arrLength <= 0) return null
        val list = ArrayList<String>(arrLength)
        repeat(arrLength) { i -> jsonArr.optString(i, null)?.let { list.add(it) } }
        return list.takeIf(ArrayList<String>::isNotEmpty)
    }
}
