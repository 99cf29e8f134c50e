/*
 * Reads a project file in MPP format from a content URI with MPXJ. It flattens the file's tasks,
 * calendars, resources, cost rate tables, availability and resource assignments into extras on one
 * Intent. Lists filled in the same loop are parallel, so index k in each task list describes the
 * same task, and the same holds for calendars, resources and assignments. Per-calendar and
 * per-resource data go under keys with the unique ID appended, so a reader first takes the ID list
 * and then looks up each keyed extra. Any exception during reading or conversion is returned as an
 * MPPExceptionResult instead of being thrown.
 */
package de.ixsatro.ttf.formats.mpp

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import java.time.DayOfWeek
import java.util.ArrayList
import java.util.HashSet
import kotlin.math.roundToInt
import net.sf.mpxj.Duration
import net.sf.mpxj.ProjectCalendar
import net.sf.mpxj.Rate
import net.sf.mpxj.ResourceType
import net.sf.mpxj.TaskMode
import net.sf.mpxj.TimeUnit
import net.sf.mpxj.mpp.MPPReader
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

object MPPLoader {

    fun loadMPPFromUri(uri: Uri, contentResolver: ContentResolver): MPPResult {
        return try {
            val result = Intent()
            val reader = MPPReader()
            // use closes the stream once read returns or throws, and all later work runs on the
            // in-memory project.
            val file = contentResolver.openInputStream(uri).use { reader.read(it) }
            val tasks = file.tasks
            // Tasks with unique ID 0 are left out everywhere, so size counts only the kept tasks
            // and fixes the length of starts and finishes.
            val size = tasks.count { it.uniqueID != 0 }
            val taskNames = ArrayList<String?>(size)
            val notes = ArrayList<String?>(size)
            val uids = ArrayList<Int?>(size)
            val positions = ArrayList<Int?>(size)
            val parentUids = ArrayList<Int?>(size)
            val calendarUids = ArrayList<Int?>(size)
            val starts = IntArray(size)
            val finishes = IntArray(size)
            val progress = ArrayList<Int?>(size)
            // The predecessor lists have no preset size because they get one entry per relation,
            // not per task, and they are parallel only to each other.
            val predSources = ArrayList<Int?>()
            val predTargets = ArrayList<Int?>()
            val predTypes = ArrayList<Int?>()
            val predLags = ArrayList<Int?>()
            val taskMode = ArrayList<Boolean>(size)
            // i indexes the primitive arrays and advances only for kept tasks, so it matches the
            // position reached in the appended lists.
            var i = 0
            for (task in tasks) {
                if (task.uniqueID == 0) continue
                taskNames += task.name
                notes += task.notes
                uids += task.uniqueID
                positions += task.id
                val isAutoScheduled = task.taskMode == TaskMode.AUTO_SCHEDULED
                taskMode += isAutoScheduled
                val calendar = task.calendar
                // -1 marks a task without its own calendar.
                calendarUids += calendar?.uniqueID ?: -1
                val parentTask = task.parentTask
                // A parent with unique ID 0 is also reported as -1, because that task is never
                // exported and has no entry to point at.
                parentUids += when {
                    parentTask == null -> -1
                    parentTask.uniqueID == 0 -> -1
                    else -> parentTask.uniqueID
                }
                // Manually scheduled tasks take their early start instead of their start.
                val start = if (isAutoScheduled) task.start else task.earlyStart
                val finish = task.finish
                // Times are whole seconds since the epoch, read as UTC through toMillis, and a
                // missing date becomes 0; for example, 90,500 ms gives 90.
                starts[i] = if (start != null) (start.toMillis / 1000).toInt() else 0
                finishes[i] = if (finish != null) (finish.toMillis / 1000).toInt() else 0
                // The percentage is truncated to Int, and null gives 0.
                progress += task.percentageComplete?.toInt() ?: 0
                task.predecessors?.forEach {
                    // Each relation stores both task unique IDs and the numeric value of its type,
                    // so links can be rebuilt without relying on task order.
                    predSources += it.sourceTask.uniqueID
                    predTargets += it.targetTask.uniqueID
                    predTypes += it.type.value
                    // For example, a lag that converts to 1.5 minutes is stored as 90, and the
                    // project properties supply the factors for converting units such as days.
                    val lag = it.lag
                    // lag converted to minutes, stored in seconds
                    predLags += if (lag != null) {
                        (Duration.convertUnits(
                            lag.duration,
                            lag.units,
                            TimeUnit.MINUTES,
                            file.projectProperties
                        ).duration * 60).roundToInt()
                    } else {
                        0
                    }
                }
                i++
            }
            // The set gathers every top-level calendar and, recursively, every calendar derived
            // from it, so a calendar reached twice is kept once. Set order is not fixed, so only
            // the parallel lists below tie each ID to its name.
            val calendarSet = HashSet<ProjectCalendar>()
            addSubCalendars(file.calendars, calendarSet)
            if (calendarSet.isNotEmpty()) {
                val count = calendarSet.size
                // This local shadows the task list of the same name, which is still the one stored
                // under calendar_uid further down.
                val calendarUids = ArrayList<Int?>(count)
                val baseCalendarUids = ArrayList<Int?>(count)
                val calendarNames = ArrayList<String?>(count)
                val weeks = arrayOf(
                    DayOfWeek.MONDAY,
                    DayOfWeek.TUESDAY,
                    DayOfWeek.WEDNESDAY,
                    DayOfWeek.THURSDAY,
                    DayOfWeek.FRIDAY,
                    DayOfWeek.SATURDAY,
                    DayOfWeek.SUNDAY
                )
                for (calendar in calendarSet) {
                    calendarNames += calendar.name
                    calendarUids += calendar.uniqueID
                    // -1 marks a calendar with no base calendar.
                    baseCalendarUids += calendar.parent?.uniqueID ?: -1
                    val calId = calendar.uniqueID
                    val datesStart = ArrayList<Int>()
                    val datesEnd = ArrayList<Int>()
                    // minutes since the start of the week, Monday first
                    for ((index, day) in weeks.withIndex()) {
                        // Days without hours add nothing, so a calendar can end up with empty
                        // start and end lists.
                        val ranges = calendar.getCalendarHours(day)
                        if (ranges != null) {
                            for (range in ranges) {
                                // Example: Tuesday 08:00 to 17:00 has index 1 and gives 1440 + 480
                                // = 1920 to 1440 + 1020 = 2460.
                                val start = index * 24 * 60 + range.start.toSecondOfDay() / 60
                                // An end of 0 means midnight at the close of the day and becomes
                                // 1440. So Friday until 00:00 gives 4 * 1440 + 1440 = 7200 rather
                                // than the start of Friday.
                                val end = index * 24 * 60 + (range.end.toSecondOfDay() / 60).let { if (it == 0) 24 * 60 else it }
                                datesStart += start
                                datesEnd += end
                            }
                        }
                    }
                    // The key joins name and ID with no separator, so calendar 5 gives
                    // calendar_dates_start5.
                    result.putExtra(
                        "calendar_dates_start" + calId,
                        datesStart
                    )
                    result.putExtra(
                        "calendar_dates_end" + calId,
                        datesEnd
                    )
                    val calendarExceptions = calendar.calendarExceptions
                    val excTimesStart = ArrayList<Int>()
                    val excTimesEnd = ArrayList<Int>()
                    val excTimesWorking = ArrayList<Boolean>()
                    for (calendarException in calendarExceptions) {
                        // Exception bounds are minutes since the epoch in UTC, truncated to Int.
                        excTimesStart += (calendarException.fromDate.toMillis / 60_000).toInt()
                        excTimesEnd += (calendarException.toDate.toMillis / 60_000).toInt()
                        excTimesWorking += calendarException.working
                    }
                    result.putExtra(
                        "calendar_exc_start" + calId,
                        excTimesStart
                    )
                    result.putExtra(
                        "calendar_exc_end" + calId,
                        excTimesEnd
                    )
                    // The boxed Booleans go through toArray to become a primitive BooleanArray.
                    result.putExtra(
                        "calendar_exc_working" + calId,
                        toArray(excTimesWorking)
                    )
                }
                // These are written once after the loop and stay parallel by index.
                result.putExtra("calendar_uids", calendarUids)
                result.putExtra("calendar_names", calendarNames)
                result.putExtra("calendar_base_uids", baseCalendarUids)
            }

            val resources = file.resources
            if (resources.isNotEmpty()) {
                // Resources with unique ID 0 are skipped, so count fixes the array lengths and i
                // advances only for exported resources.
                val count = resources.count { it.uniqueID != 0 }
                val resNames = Array<String?>(count) { null }
                val resEmails = Array<String?>(count) { null }
                val resGroups = Array<String?>(count) { null }
                val resCodes = Array<String?>(count) { null }
                val resInitials = Array<String?>(count) { null }
                val resUids = IntArray(count)
                val resTypes = IntArray(count)
                val resCalendarUids = IntArray(count)
                var i = 0
                for (resource in resources) {
                    if (resource.uniqueID == 0) continue
                    val uid = resource.uniqueID ?: continue
                    val standardRate = resource.standardRate
                    val overtimeRate = resource.overtimeRate

                    // Flat cost and rate values per resource are keyed by uid, and each rate's
                    // unit goes in a separate _fmt_ extra.
                    result.putExtra("resource_cpu_" + uid, resource.costPerUse.toFloat())
                    result.putExtra(
                        "resource_std_rate_" + uid,
                        standardRate.amount.toFloat()
                    )
                    result.putExtra(
                        "resource_std_rate_fmt_" + uid,
                        standardRate.getUnitValue()
                    )
                    result.putExtra(
                        "resource_ovr_rate_" + uid,
                        overtimeRate.amount.toFloat()
                    )
                    result.putExtra(
                        "resource_ovr_rate_fmt_" + uid,
                        overtimeRate.getUnitValue()
                    )

                    resUids[i] = uid
                    resNames[i] = resource.name
                    // A resource without a type is reported as WORK.
                    resTypes[i] = resource.type?.value ?: ResourceType.WORK.value
                    resEmails[i] = resource.emailAddress
                    resInitials[i] = resource.initials
                    resGroups[i] = resource.group
                    resCodes[i] = resource.code
                    val calendar = resource.calendar
                    resCalendarUids[i] = calendar?.uniqueID ?: -1
                    // Cost rate tables 0 to 4 are tried in turn, and a missing or empty table is
                    // skipped.
                    for (costRateTable in 0 until 5) {
                        val amounts = resource.getCostRateTable(costRateTable)
                        if (amounts == null || amounts.isEmpty()) continue
                        val arrayListSize = amounts.size
                        val dates = LongArray(arrayListSize)
                        val cpus = FloatArray(arrayListSize)
                        val standardRates = FloatArray(arrayListSize)
                        val overtimeRates = FloatArray(arrayListSize)
                        val standardUnits = IntArray(arrayListSize)
                        val overtimeUnits = IntArray(arrayListSize)
                        var allZeros = true
                        for (i in 0 until arrayListSize) {
                            // A null entry is skipped, which leaves its slot at 0 in every array.
                            val amount = amounts[i] ?: continue
                            // End dates are seconds since the epoch in UTC.
                            dates[i] = amount.endDate.toMillis / 1000
                            cpus[i] = amount.costPerUse.toFloat()
                            standardRates[i] = amount.standardRate.amount.toFloat()
                            overtimeRates[i] = amount.overtimeRate.amount.toFloat()
                            standardUnits[i] = amount.standardRate.getUnitValue()
                            overtimeUnits[i] = amount.overtimeRate.getUnitValue()
                            // allZeros stays true only if every non-null entry has a zero cost per
                            // use, standard rate and overtime rate; units and dates are not
                            // checked.
                            allZeros = allZeros && (cpus[i] == 0f) && (standardRates[i] == 0f) && (overtimeRates[i] == 0f)
                        }
                        // A table with only zero costs writes no extras, so a reader sees it as
                        // absent. Example: table 2 of resource 7 with one nonzero rate is written
                        // under keys ending in 7_2.
                        if (!allZeros) {
                            val resId = resCostId(uid, costRateTable)
                            result.putExtra("resource_cost_date_" + resId, dates)
                            result.putExtra("resource_cost_cpu_" + resId, cpus)
                            result.putExtra(
                                "resource_cost_std_rate_" + resId,
                                standardRates
                            )
                            result.putExtra(
                                "resource_cost_ovr_rate_" + resId,
                                overtimeRates
                            )
                            result.putExtra(
                                "resource_cost_std_unit_" + resId,
                                standardUnits
                            )
                            result.putExtra(
                                "resource_cost_ovr_unit_" + resId,
                                overtimeUnits
                            )
                        }
                    }
                    val availability = resource.availability
                    // Availability is sent only when present; units are truncated to Int, and both
                    // range ends are seconds since the epoch in UTC.
                    if (availability != null && !availability.isEmpty()) {
                        val availSize = availability.size
                        val units = IntArray(availSize)
                        val from = LongArray(availSize)
                        val to = LongArray(availSize)
                        for (j in 0 until availSize) {
                            val availableAt = availability[j]
                            units[j] = availableAt.units.toInt()
                            from[j] = availableAt.range.start.toMillis / 1000
                            to[j] = availableAt.range.end.toMillis / 1000
                        }
                        // Unlike the rate keys, these keys have no underscore before the uid, as
                        // in resource_avail_units7.
                        result.putExtra("resource_avail_units" + uid, units)
                        result.putExtra("resource_avail_from" + uid, from)
                        result.putExtra("resource_avail_to" + uid, to)
                    }
                    i++
                }

                // The arrays are written after the loop, and every one is indexed like resUids.
                result.putExtra("resource_uids", resUids)
                result.putExtra("resource_names", resNames)
                result.putExtra("resource_emails", resEmails)
                result.putExtra("resource_initials", resInitials)
                result.putExtra("resource_groups", resGroups)
                result.putExtra("resource_codes", resCodes)
                result.putExtra("resource_types", resTypes)
                result.putExtra("resource_calendar_uids", resCalendarUids)

                // Extension of Resource Assignments

                val resourceAssignments = file.resourceAssignments
                // Assignments are exported only inside the resources branch, so a file without
                // resources sends none, and unlike tasks no entries are skipped here.
                val assignmentUids = IntArray(resourceAssignments.size)
                val assignmentTaskUids = IntArray(resourceAssignments.size)
                val assignmentResUids = IntArray(resourceAssignments.size)
                val assignmentIsMilestone = BooleanArray(resourceAssignments.size)
                for (i in resourceAssignments.indices) {
                    val resourceAssignment = resourceAssignments[i]
                    assignmentUids[i] = resourceAssignment.uniqueID ?: -1
                    assignmentTaskUids[i] = resourceAssignment.task?.uniqueID ?: -1
                    // The assignment's stored resource ID is preferred, then the linked resource's
                    // ID, then -1.
                    assignmentResUids[i] = resourceAssignment.resourceUniqueID
                        ?: resourceAssignment.resource?.uniqueID ?: -1
                    // The milestone flag comes from the assigned task and is false when there is
                    // no task.
                    assignmentIsMilestone[i] = resourceAssignment.task?.milestone ?: false
                }
                result.putExtra("res_assignment_uids", assignmentUids)
                result.putExtra("res_assignment_task_uids", assignmentTaskUids)
                result.putExtra("res_assignment_res_uids", assignmentResUids)
                result.putExtra("res_assignment_milestones", assignmentIsMilestone)
            }

            val properties = file.projectProperties
            val fileStartDate = file.earliestStartDate
            val fileStartDateMillis = fileStartDate?.toMillis

            result.putExtra("has_absolute_time", true)

            // Missing properties give empty strings, so these text extras are never null.
            result.putExtra("name", properties?.projectTitle ?: "")
            result.putExtra("comment", properties?.comments ?: "")
            // starttime is in milliseconds, while task start and finish are in seconds; without an
            // earliest start date the current time is used.
            result.putExtra("starttime", fileStartDateMillis ?: System.currentTimeMillis())
            result.putExtra("currency", properties?.currencySymbol ?: "")

            result.putExtra("tasknames", taskNames)
            result.putExtra("notes", notes)
            result.putExtra("uid", uids)
            result.putExtra("position", positions)
            result.putExtra("parentuid", parentUids)
            result.putExtra("calendar_uid", calendarUids)
            result.putExtra("start", starts)
            result.putExtra("finish", finishes)
            result.putExtra("progress", progress)
            result.putExtra("predsource", predSources)
            result.putExtra("predtarget", predTargets)
            result.putExtra("predtype", predTypes)
            result.putExtra("predlag", predLags)
            // Task modes go through toArray, where true means auto scheduled.
            result.putExtra("task_mode", toArray(taskMode))
            MPPIntentResult(result)
        } catch (e: Exception) {
            // Any Exception thrown above ends up here, so a partly filled Intent is never
            // returned.
            MPPExceptionResult(e)
        }
    }

    /**
     * Gives the numeric value of the rate's time unit, or the value of HOURS when the rate or its
     * units are null.
     */
    private fun Rate?.getUnitValue(): Int {
        return (this?.units ?: TimeUnit.HOURS).value
    }

    /**
     * Walks depth first, adding each calendar before its derived calendars; a null list ends that
     * branch.
     */
    private fun addSubCalendars(
        projectCalendars: List<ProjectCalendar>?,
        calendarSet: HashSet<ProjectCalendar>,
    ) {
        if (projectCalendars == null) return
        for (projectCalendar in projectCalendars) {
            calendarSet += projectCalendar
            addSubCalendars(projectCalendar.derivedCalendars, calendarSet)
        }
    }

    /**
     * Copies the boxed list into a primitive BooleanArray in the same order.
     */
    private fun toArray(list: ArrayList<Boolean>) = BooleanArray(list.size).also {
        for (i in list.indices) {
            it[i] = list[i]
        }
    }

    /**
     * Joins the resource ID and table number with an underscore, so 7 and 2 give 7_2.
     */
    private fun resCostId(id: Int, nr: Int): String = "${id}_${nr}"
}

/**
 * Treats the date-time as UTC with offset 0, so the result does not depend on the device time
 * zone.
 */
val LocalDateTime.toMillis : Long
    get() = this.toInstant(ZoneOffset.ofTotalSeconds(0)).toEpochMilli()

/**
 * Takes midnight at the start of the date, then applies the same UTC conversion.
 */
val LocalDate.toMillis : Long
    get() = this.atStartOfDay().toMillis
