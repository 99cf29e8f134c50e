/*
 * Builds a CSV export of one schedule on a background coroutine and reports where it went through
 * LiveData. toCSV loads the schedule through getScheduleForExport, writes a header row, then one
 * row per task. The optional columns follow the same order in the header and in every row, so the
 * column counts always match. The finished text replaces the contents of the caller's
 * StringBuilder. Depending on the destination, it is then written to a file or posted as text. The
 * mode flags isStarttime and isAbsoluteTime are fields, and the job reads them only once it runs.
 */
package de.ixsatro.ttf.formats.csv

import android.text.format.DateFormat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.DecimalFormat

class ToCSVViewModel : ViewModel() {

    /**
     * Results are posted from the IO thread with postValue. Nothing is posted when the file is
     * null, when writing fails, or when the destination code is unknown.
     */
    val toCSVResult = MutableLiveData<ToCSV>()

    var changed: Boolean = true

    /**
     * This only matters in absolute mode. When true, the given time anchors the schedule's start;
     * when false, it anchors the schedule's end.
     */
    var isStarttime: Boolean = true
    /**
     * When true, every time is printed as a formatted date. When false, the schedule's raw time
     * numbers are printed unchanged.
     */
    var isAbsoluteTime: Boolean = true

    fun toCSV(
            destination: Int,
            scheduleId: Long,
            time: Long,
            sep: Char,
            sb: StringBuilder,
            withDuration: Boolean,
            withComment: Boolean,
            withProgress: Boolean,
            withResources: Boolean,
            withPlannedTimes: Boolean,
            file: File?
    ) {
        // This keeps a handle on the caller's builder, because the local sb inside the coroutine
        // shadows the parameter.
        val target = sb
        viewModelScope.launch(Dispatchers.IO) {
            val projectStartLabel: String?
            val projectEndLabel: String?
            var start: String
            var end: String
            var startPlanned: String
            var endPlanned: String
            var comment: String?
            // UTF-8 byte order mark
            val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

            // Each job builds into its own builder and copies the result to the caller's builder
            // at the end; if no schedule is found the empty string is still delivered to the
            // destination.
            val sb = StringBuilder()
            val schedule = getScheduleForExport(
                scheduleId,
                time,
                isStarttime,
                isAbsoluteTime
            )
            if (schedule != null) {
                val app = MyApp.getInstance()
                val isFormat24Hours = Utils.is24HourFormat(app)
                val timeFormat: String = if (isFormat24Hours) {
                    "yyyy-MM-dd kk:mm:ss"
                } else {
                    "yyyy-MM-dd h:mm:ssaa"
                }
                // This rounds to at most two decimals and drops trailing zeros, so 7.50 prints as
                // "7.5" and 0.9375 prints as "0.94".
                val df = DecimalFormat("0.##")
                val prjStart = schedule.minimumTime
                val prjEnd = schedule.maximumTime
                // Project start and end are the schedule's minimum and maximum times. They are
                // computed once and repeated in every task row.
                if (isAbsoluteTime) {
                    projectStartLabel =
                        DateFormat.format(timeFormat, prjStart.toLong() * 1000).toString()
                    projectEndLabel =
                        DateFormat.format(timeFormat, prjEnd.toLong() * 1000).toString()
                } else {
                    projectStartLabel = prjStart.toString()
                    projectEndLabel = prjEnd.toString()
                }
                sb.append(String(bom))
                    .append(app.getString(R.string.tasks))
                    .append(sep)
                    .append(app.getString(R.string.project_start))
                    .append(sep)
                    .append(app.getString(R.string.project_end))
                    .append(sep)
                    .append(app.getString(R.string.start))
                    .append(sep)
                    .append(app.getString(R.string.end))
                // The optional header columns must stay in the same order as the optional row
                // fields appended below.
                if (withPlannedTimes) {
                    sb.append(sep)
                        .append(app.getString(R.string.start_planned))
                        .append(sep)
                        .append(app.getString(R.string.finish_planned))
                }
                if (withDuration) {
                    sb.append(sep).append(app.getString(R.string.csv_working_time)).append(sep)
                        .append(app.getString(R.string.csv_working_days))
                }
                if (withProgress) {
                    sb.append(sep)
                        .append(app.getString(R.string.progress))
                }
                if (withComment) {
                    sb.append(sep)
                        .append(app.getString(R.string.description))
                }
                if (withResources) {
                    sb.append(sep)
                        .append(app.getString(R.string.resources))
                }
                sb.append("\n")
                for (i in 0 until schedule.size()) {
                    val task = schedule.getByPosition(i)
                    if (isAbsoluteTime) {
                        start =
                            DateFormat.format(timeFormat, task.calculatedStartTime * 1000L)
                                .toString()
                        end =
                            DateFormat.format(timeFormat, task.calculatedEndTime * 1000L).toString()
                    } else {
                        start = task.calculatedStartTime.toString()
                        end = task.calculatedEndTime.toString()
                    }
                    // Only the task name is quoted up front, with inner quotes doubled, so a"b
                    // becomes "a""b".
                    sb.append('"')
                        .append(task.name.toString().replace("\"", "\"\""))
                        .append('"')
                        .append(sep)
                        .append(projectStartLabel)
                        .append(sep)
                        .append(projectEndLabel)
                        .append(sep)
                        .append(start)
                        .append(sep)
                        .append(end)
                    if (withPlannedTimes) {
                        // Planned times are printed only for tasks whose starttimeType is 1. Other
                        // tasks get two empty fields so the columns stay aligned with the header.
                        if (task.starttimeType == 1) {
                            startPlanned =
                                DateFormat.format(timeFormat, task.plannedStartTime * 1000L)
                                    .toString()
                            endPlanned =
                                DateFormat.format(timeFormat, task.plannedEndTime * 1000L).toString()
                            sb.append(sep).append(startPlanned).append(sep).append(endPlanned)
                        } else {
                            sb.append(sep).append("").append(sep).append("")
                        }
                    }

                    if (withDuration) {
                        val duration = task.duration
                        // A task without its own calendar is measured against the always-working
                        // calendar.
                        val calendar = task.calendar ?: PrjCalendar.sAlwaysWork
                        val avgMinutePerDay = calendar.avgMinutesPerWorkingDay
                        // Duration is divided by 3600 for hours, and by 60 and then by minutes per
                        // working day for days. For example, 27000 gives "7.5" hours, and with 480
                        // minutes per day it gives "0.94" days.
                        sb.append(sep)
                            .append(df.format((duration / 3600f).toDouble()))
                            .append(sep)
                            .append(df.format((duration / 60f / avgMinutePerDay).toDouble()))
                    }

                    if (withProgress) {
                        sb.append(sep)
                            .append(task.progress.toString())
                    }

                    if (withComment) {
                        // CSV escapes a quote inside a quoted field by doubling it
                        comment = task.description?.replace("\"", "\"\"")
                        sb.append(sep)
                            .append('"')
                            .append(comment ?: "")
                            .append('"')
                    }
                    if (withResources) {
                        // Tasks without a resource assignment get an empty quoted field.
                        val assignment = schedule.getResAssignment(task.id)
                        sb.append(sep)
                            .append('"')
                            .append(if (assignment == null) "" else Resource.getResAssignmentStr(assignment))
                            .append('"')
                    }
                    sb.append("\n")
                }
            }

            val csv = sb.toString()
            // The builder is locked so that clearing it and appending the new text happen as one
            // step for anyone else synchronizing on the same builder.
            synchronized(target) {
                target.setLength(0)
                target.append(csv)
            }
            // Code 0 writes the file and reports ToCSVFile. Code 1 writes the file and reports
            // ToCSVMail. Code 2 posts the text itself.
            when (destination) {
                0 -> {
                    if (file != null) {
                        try {
                            FileWriter(file).use { it.write(csv) }

                            toCSVResult.postValue(ToCSVFile(file))
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }

                }
                1 -> {
                    if (file != null) {
                        try {
                            FileWriter(file).use { it.write(csv) }

                            toCSVResult.postValue(ToCSVMail(file))
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
                2 -> toCSVResult.postValue(ToCSVText(csv))
            }
        }
    }

    /**
     * Loads the schedule and positions it in time before export, and returns null if the database
     * has no schedule with that id.
     */
    private fun getScheduleForExport(
            scheduleId: Long,
            time: Long,
            isStartTime: Boolean,
            isAbsoluteTime: Boolean
    ): Schedule? {
        val schedule = DB.get().getSchedule(scheduleId)
        if (schedule != null) {
            if (isAbsoluteTime) {
                // The incoming time is in milliseconds and is truncated to seconds, so
                // 1700000000500 becomes 1700000000.
                val timeToSet = (time / 1000).toInt()
                if (isStartTime) {
                    schedule.absoluteTime = timeToSet
                } else {
                    // calc must run first so that duration is known. The start is then moved back
                    // from the given end, so an end of 100000 with a duration of 36000 sets the
                    // start to 64000.
                    schedule.calc()
                    schedule.absoluteTime = timeToSet - schedule.duration
                }
            } else {
                // In relative mode the schedule is only calculated; the time argument is ignored.
                schedule.calc()
            }
        }
        return schedule
    }

}
