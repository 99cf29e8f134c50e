/*
 * Imports a native XML export into the database as a SAX handler that turns each start tag, chosen
 * by its local name, into DB inserts and updates. Ids in the file are translated to newly created
 * database ids through the maps held as fields, which fill up as elements arrive. The order of
 * elements therefore matters: palettes before schedules, schedules before tasks, tasks before
 * connections, and so on. An element whose references are not yet mapped is skipped silently, and
 * one with a malformed number is dropped by the caught NumberFormatException. Calendars are
 * buffered and created in dependency order at the first work_hours_entries element, and
 * endDocument then recalculates every imported schedule.
 */
package de.ixsatro.ttf.formats

import android.content.ContentValues

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.calendar.CalendarCache
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.ResourceCost
import de.ixsatro.ttf.util.Utils

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * The caller passes the coroutine context used for cancellation checks, the target DB, and a
 * shared BooleanRef that this handler sets to true once any started record is imported.
 */
class NativeXmlImportHandler(
    private val cc: CoroutineContext,
    private val mDb: DB,
    private val hasStartedSchedules: Ref.BooleanRef
) : DefaultHandler() {
    /**
     * Set from the root element's v attribute and left at 0 when it is missing or not an integer;
     * it decides whether task priorities still need converting.
     */
    var dbVersion: Int = 0
    /**
     * Calendars read from work_hours elements wait here until their schedule, parent and meta
     * calendar are mapped; each is removed once it is created.
     */
    val mCalendarList = ArrayList<CDat>()
    /**
     * File schedule _id to new schedule id, filled by schedules elements and read by most other
     * elements and by endDocument.
     */
    val idMap = HashMap<Long, Long>()
    /**
     * Holds two kinds of entries: file schedule id to the started record made for a manual
     * schedule, and started _id to the record from importStarted. The notifications, pause,
     * tasks_st, conns_st and manual_start_st elements look up their scheduleid here.
     */
    val startIdMap = HashMap<Long, Long>()
    /**
     * File palette id to new palette id, seeded in startDocument so ids 1 and 2 map to themselves.
     */
    val paletteIdMap = HashMap<Long, Long>()
    /**
     * File task _id to new task id; parents, connections, assignments, colours and manual starts
     * resolve through it.
     */
    val taskIdMap = HashMap<Long, Long>()
    /**
     * File taskid of tasks_st elements to the id returned by importStartedTask.
     */
    val stTaskIdMap = HashMap<Long, Long>()
    /**
     * File calendar id to new calendar id, seeded with -1 and -2 in startDocument.
     */
    val calendarMap = HashMap<Long, Long>()
    /**
     * Maps a work-week parent _id in the file to the one created for it.
     */
    val workWeekMap = HashMap<Long, Long>()
    /**
     * Keyed by the new schedule id but holds the file's working_id. Calendars may not exist yet
     * when a schedule is read, so endDocument translates the value through calendarMap.
     */
    val calendarForScheduleMap = HashMap<Long, Long>()
    /**
     * File resource _id to new resource id, needed by res_assign, res_cost and res_avail.
     */
    val resIdMap = HashMap<Long, Long>()
    /**
     * Scratch list that holds one cost at a time for addResCost and is cleared after each use.
     */
    val resCostList = ArrayList<ResourceCost>()
    /**
     * Looked up by new calendar id when a task's progress time must be derived from a calendar.
     */
    val calendarCache = CalendarCache()

    /**
     * Runs once per start tag. A missing required attribute makes !! throw NullPointerException,
     * which the per-branch catches do not handle, so it leaves this method.
     */
    @Throws(SAXException::class)
    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        attributes: Attributes
    ) {
        // Called before every element, so a long import can stop between elements.
        FormatUtils.checkCancellation(cc)
        when (localName) {
            "root" -> {
                val dbv = attributes.getValue("v")
                if (dbv != null) {
                    try {
                        // A non-numeric v keeps the default 0.
                        dbVersion = dbv.toInt()
                    } catch (e: NumberFormatException) {
                    }

                }
            }
            "schedules" -> try {
                // Only _id is required here. The other attributes are optional and have defaults,
                // or are skipped when absent.
                val sid = attributes.getValue("_id")!!.toLong()
                val name = attributes.getValue("name")
                val desc = attributes.getValue("description")
                val stime = attributes.getValue("starttime")?.toLongOrNull() ?: 0L
                val manual = attributes.getValue("manual")?.toIntOrNull() == 1
                val fname = attributes.getValue("filename") ?: ""
                val lastChanged = attributes.getValue("last_changed")?.toLongOrNull()
                val workingId = attributes.getValue("working_id")?.toLongOrNull()
                val currencyCode = attributes.getValue("currency_code")
                val currencySym = attributes.getValue("currency_sym")
                val sorted = attributes.getValue("sorted")?.toIntOrNull()
                val paletteId = attributes.getValue("palette_id")?.toLongOrNull()
                val overdue = attributes.getValue("in_overdue_list")?.toIntOrNull() ?: 0

                val completed = attributes.getValue("completed")?.toIntOrNull() ?: 0
                val progress = attributes.getValue("progress")?.toIntOrNull() ?: 0
                // -1 stands for an absent or unparsable sorted_connections, so no connection sort
                // is written.
                val sortedRaw = attributes.getValue("sorted_connections")?.toIntOrNull() ?: -1

                val id = mDb.addSchedule(
                    name, desc, stime, manual, fname, currencyCode, currencySym
                )
                idMap[sid] = id
                if (manual)
                    // Manual schedules get a started record right away, under the file schedule
                    // id, so that later started-side elements can find it.
                    startIdMap[sid] = mDb.addStartedForManualSchedule(id)
                val cv = ContentValues()
                if (lastChanged != null)
                    cv.put("last_changed", lastChanged)
                if (paletteId != null)
                    // Goes through paletteIdMap, so color_palette elements must come before the
                    // schedules that use them.
                    cv.put("palette_id", paletteIdMap[paletteId])
                // The schedule row is only updated when last_changed or palette_id was present.
                if (cv.size() > 0)
                    mDb.updateSchedule(id, cv)
                mDb.updateIsInOverdueList(id, overdue == 1)
                mDb.changeTotalProgress(id, progress, completed == 1)
                if (sortedRaw != -1)
                    mDb.updateRawConnectionSort(id, sortedRaw)
                if (sorted != null)
                    mDb.updateRawTaskSort(id, sorted)
                if (workingId != null)
                    // Kept as a file calendar id and resolved in endDocument.
                    calendarForScheduleMap[id] = workingId
            } catch (e: NumberFormatException) {
            }

            "conns" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val source = attributes.getValue("source")!!.toLong()
                val dest = attributes.getValue("dest")!!.toLong()
                val type = attributes.getValue("type")!!.toInt()
                // An absent delay defaults to 0. A present but non-numeric one throws and drops
                // the connection.
                val delay = attributes.getValue("delay")?.toInt() ?: 0

                val scheduleId = idMap[sid]
                val sourceId = taskIdMap[source]
                val destId = taskIdMap[dest]
                // The connection is dropped when its schedule or either task was not imported
                // earlier in the file.
                if (scheduleId != null && sourceId != null && destId != null)
                    mDb.addConnection(scheduleId, sourceId, destId, type, delay)
            } catch (e: NumberFormatException) {
            }

            "compiled" -> try {
                // The remaining attributes are parsed only after the schedule resolves, so a
                // malformed time under an unknown schedule is ignored.
                val sid = attributes.getValue("scheduleid")!!.toLong()

                val scheduleId = idMap[sid]
                if (scheduleId != null) {
                    val time = attributes.getValue("time")!!.toLong()
                    val text = attributes.getValue("text")
                    val notify = attributes.getValue("notify")!!.toInt()
                    val uri = attributes.getValue("uri")

                    mDb.importCompiled(scheduleId, time, text, notify, uri)
                }
            } catch (e: NumberFormatException) {
            }

            "tasks" -> try {
                // Required attributes are _id, scheduleid, pos, duration and notify. The rest may
                // be absent and default below, but a present non-numeric value drops the task.
                val tid = attributes.getValue("_id")!!.toLong()
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val pos = attributes.getValue("pos")!!.toInt()
                val name = attributes.getValue("name")
                val desc = attributes.getValue("description")
                val duration = attributes.getValue("duration")!!.toInt()
                val notify = attributes.getValue("notify")!!.toInt()
                val url = attributes.getValue("uri")
                val starttime = attributes.getValue("starttime")
                val progressTime = attributes.getValue("progress_time")
                val progress = attributes.getValue("progress")
                val priority = attributes.getValue("priority")
                val parent = attributes.getValue("parent_id")
                val shrunken = attributes.getValue("shrunken")
                val externalId = attributes.getValue("external_uid")
                val workingId = attributes.getValue("working_id")
                val calcMode = attributes.getValue("calc_mode")
                val shouldBeMileStone = attributes.getValue("milestone")

                val scheduleId = idMap[sid]
                if (scheduleId != null) {
                    val eid = externalId?.toLong() ?: -1L
                    val st = starttime?.toInt() ?: 0
                    val prog = progress?.toInt() ?: 0
                    val prio = priority?.toInt() ?: 0
                    // Files below version 21 store priority differently. For example, with
                    // dbVersion 20 a priority of 3 becomes Utils.starsToPriority(3), while from 21
                    // on the 3 is kept.
                    val prio2 = if (dbVersion < 21) Utils.starsToPriority(prio) else prio
                    val prnt = parent?.toLong() ?: -1L
                    val shrnk = shrunken != null && shrunken.toInt() == 1
                    val wid = workingId?.toLong() ?: -1L
                    val cml = calcMode != null && calcMode.toInt() == 1
                    val shouldBeMileStone2 = shouldBeMileStone != null && shouldBeMileStone.toInt() == 1
                    // A working_id of -1 maps to itself through the seed, and an id that was never
                    // mapped also becomes -1.
                    val nwid = calendarMap[wid] ?: -1L

                    // Without a stored progress time, derive it from the progress percentage
                    val nprogess = if (progressTime != null)
                        // Example: st 100, duration 50, progress 40 gives 100 + 50*40/100 = 120,
                        // using integer division. With a cached calendar, st and the amount 20 go
                        // to correctEnd instead.
                        progressTime.toInt()
                    else if (nwid == -1L || calendarCache.getCalendar(nwid) == null)
                        st + duration * prog / 100
                    else
                        calendarCache.getCalendar(nwid)!!.correctEnd(st, duration * prog / 100)
                    // The parent is resolved through taskIdMap, so it must appear in the file
                    // before its children. An unmapped parent is passed as -1.
                    val taskId = mDb.addTask(
                        scheduleId,
                        eid,
                        name,
                        desc,
                        pos,
                        duration,
                        notify,
                        url,
                        st,
                        nprogess,
                        prog,
                        prio2,
                        taskIdMap[prnt] ?: -1L,
                        nwid,
                        cml,
                        shouldBeMileStone2
                    )

                    // Planned times default to the actual ones. For example, st 100 and duration
                    // 50 give planned start 100 and planned end 150.
                    val start_pl = attributes.getValue("starttime_planned")?.toIntOrNull() ?: st
                    val end_pl = attributes.getValue("endtime_planned")?.toIntOrNull()
                        ?: (st + duration)
                    val start_type = attributes.getValue("starttime_type")?.toIntOrNull() ?: 0
                    val cv = ContentValues()
                    cv.put("starttime_planned", start_pl)
                    cv.put("endtime_planned", end_pl)
                    cv.put("starttime_type", start_type)
                    mDb.updateTask(taskId, cv)

                    // The task is recorded only after it is inserted, so it cannot resolve itself
                    // as its own parent.
                    taskIdMap[tid] = taskId
                    if (prnt != -1L && taskIdMap[prnt] != null)
                        // The parent is also applied with changeParentTask when it is mapped, and
                        // the shrunken flag is always written, false when the attribute is absent.
                        mDb.changeParentTask(taskId, taskIdMap[prnt]!!)
                    mDb.changeGroupShrunken(taskId, shrnk)
                }
            } catch (e: NumberFormatException) {
            }

            "res_assign" -> try {
                val eid = attributes.getValue("external_uid")!!.toLong()
                val resId = attributes.getValue("res_id")!!.toLong()
                val taskId = attributes.getValue("taskid")!!.toLong()
                // Boolean.parseBoolean yields true only for the text "true" in any case; null or
                // anything else gives false.
                val milestone = java.lang.Boolean.parseBoolean(attributes.getValue("milestone"))

                val resId2 = resIdMap[resId]
                val taskId2 = taskIdMap[taskId]
                if (resId2 != null && taskId2 != null)
                    // Needs both the resource and the task from earlier elements, otherwise it is
                    // dropped.
                    mDb.addResAssignment(eid, taskId2, resId2, milestone)
            } catch (e: NumberFormatException) {
            }

            "manual_start" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val tid = attributes.getValue("taskid")!!.toLong()

                val scheduleId = idMap[sid]
                val taskId = taskIdMap[tid]
                if (scheduleId != null && taskId != null)
                    // Both the schedule and the task must already be imported.
                    mDb.addTaskManualStart(scheduleId, taskId)
            } catch (e: NumberFormatException) {
            }

            "color_palette" -> try {
                val pid = attributes.getValue("_id")!!.toLong()
                val name = attributes.getValue("name")
                val color = attributes.getValue("color")

                // The new palette id is recorded so that schedules read later can reference it.
                val paletteId = mDb.addColorPalette(color, name)
                paletteIdMap[pid] = paletteId

            } catch (e: NumberFormatException) {
            }

            "task_colors" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val tid = attributes.getValue("taskid")!!.toLong()

                val scheduleId = idMap[sid]
                val taskId = taskIdMap[tid]
                if (scheduleId != null && taskId != null) {
                    // The colour is required only once both ids resolve.
                    val color = attributes.getValue("color")!!.toInt()

                    mDb.changeTaskColor(scheduleId, taskId, color)
                }
            } catch (e: NumberFormatException) {
            }

            "res_cost" -> try {
                val resId = attributes.getValue("res_id")!!.toLong()

                val resId2 = resIdMap[resId]
                if (resId2 != null) {
                    val costStdV0 = attributes.getValue("rate_std_f")
                    // An unparsable rate_std_f becomes 0f rather than falling back to rate_std.
                    // Only an absent attribute uses the integer form.
                    val costStd0 = if (costStdV0 != null) parseFloat(costStdV0, 0f) else null
                    val costOvrV0 = attributes.getValue("rate_ovr_f")
                    val costOvr0 = if (costOvrV0 != null) parseFloat(costOvrV0, 0f) else null

                    // Older files store the rates as integers only
                    val costStdV = costStd0 ?: parseInt(attributes.getValue("rate_std") ?: "", 0).toFloat()
                    val costOvrV = costOvr0 ?: parseInt(attributes.getValue("rate_ovr") ?: "", 0).toFloat()
                    // These use the lenient helpers, so bad or missing times and formats take
                    // defaults instead of dropping the cost.
                    val starttime = parseLong(attributes.getValue("starttime") ?: "", 0L)
                    val endtime = parseLong(attributes.getValue("endtime") ?: "", 0L)
                    // The formats default to 2 when absent or unparsable.
                    val costStdC = parseInt(attributes.getValue("rate_std_fmt") ?: "", 2)
                    val costOvrC = parseInt(attributes.getValue("rate_ovr_fmt") ?: "", 2)
                    val costPerUse = parseInt(attributes.getValue("cost_per_use") ?: "", 0)
                    resCostList.add(
                        ResourceCost(
                            -1, starttime, endtime,
                            costStdV, costStdC, costOvrV, costOvrC, costPerUse, 0
                        )
                    )
                    // The list holds exactly this one cost, and clearing it keeps the next
                    // res_cost element from sending it again.
                    mDb.addResCost(resId2, resCostList)
                    resCostList.clear()
                }
            } catch (e: NumberFormatException) {
            }

            "manual_start_st" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val tid = attributes.getValue("taskid")!!.toLong()
                val time = attributes.getValue("starttime")!!.toLong()

                // The started record is found through startIdMap and the task through stTaskIdMap;
                // both must be present.
                val startId = startIdMap[sid]
                val taskId = stTaskIdMap[tid]
                if (startId != null && taskId != null)
                    mDb.importManualStartStarted(startId, tid, time)
            } catch (e: NumberFormatException) {
            }

            "pause" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val tid = attributes.getValue("taskid")!!.toLong()
                val starttime = attributes.getValue("starttime")!!.toLong()
                val endtime = attributes.getValue("endtime")!!.toLong()

                // Looked up in startIdMap, so only schedules that have a started record take
                // pauses.
                val scheduleId = startIdMap[sid]
                if (scheduleId != null)
                    mDb.importPause(scheduleId, tid, starttime, endtime)
            } catch (e: NumberFormatException) {
            }

            "work_hours" -> try {
                // Only buffered here. The calendar's schedule, parent or meta calendar may not be
                // created yet, so creation waits for work_hours_entries.
                val id = attributes.getValue("_id")!!.toLong()
                val scheduleId = attributes.getValue("scheduleid")!!.toLong()
                val externalId = attributes.getValue("external_uid")!!.toLong()
                val parentId = attributes.getValue("parent_id")!!.toLong()
                val metaId = attributes.getValue("meta_id")!!.toLong()
                val name = attributes.getValue("name")!!
                mCalendarList.add(CDat(id, scheduleId, externalId, parentId, metaId, name))
            } catch (e: NumberFormatException) {
            }

            "work_hours_entries" -> {
                // Calendars may depend on parents or metas not created yet, so repeat
                // until all are created or as many passes as there are calendars were made
                var i = 0
                // The number of passes is capped at the starting size. For example, calendars
                // listed as C (parent B), B (parent A), A need three passes: the first creates A,
                // the next B, the last C. Entries that can never be created stay in the list, and
                // the passes run again at each later work_hours_entries element.
                val s = mCalendarList.size
                while (!mCalendarList.isEmpty() && i < s) {
                    i++
                    val iterator = mCalendarList.iterator()
                    while (iterator.hasNext()) {
                        FormatUtils.checkCancellation(cc)
                        val cd = iterator.next()
                        val sid = idMap[cd.scheduleId]
                        val pid = calendarMap[cd.parentId]
                        val mid = calendarMap[cd.metaId]
                        // The parent must be -1 or created, and the meta must be negative or
                        // created. The schedule must be mapped unless the meta maps to -2. For
                        // example, metaId -2 resolves to -2 through the seed, so no schedule is
                        // needed, while metaId -1 still needs a mapped schedule.
                        if ((cd.parentId == -1L || pid != null) && (cd.metaId < 0L || mid != null) && (sid != null || mid == -2L)) {
                            val eid = mDb.createCalendar(
                                cd.name,
                                sid ?: -1,
                                pid ?: -1,
                                cd.externalUID,
                                mid ?: -1
                            )
                            // Recorded so that this calendar's entries, and children that name it
                            // as parent, can resolve.
                            calendarMap[cd.id] = eid
                            // Removing through the iterator keeps the inner loop valid while it
                            // walks the same list.
                            iterator.remove()
                        }
                    }
                }
                // The entry is parsed in its own try, so a malformed entry does not undo the
                // calendar creation above.
                try {
                    val parentId = attributes.getValue("parent_id")!!.toLong()
                    val starttime = attributes.getValue("starttime")!!.toLong()
                    val endtime = attributes.getValue("endtime")!!.toLong()
                    val working = attributes.getValue("working")!!.toInt()
                    val name = attributes.getValue("name")
                    val id = calendarMap[parentId]
                    if (id != null) {
                        val cv = ContentValues()
                        cv.put("parent_id", id)
                        cv.put("starttime", starttime)
                        cv.put("endtime", endtime)
                        // The file's 1 is stored as true and any other number as false.
                        cv.put("working", 1 == working)
                        cv.put("name", name)
                        mDb.insertCalendarEntries(cv)
                    }
                } catch (e: NumberFormatException) {
                }

            }

            "work_week_parents" -> try {
                // Periods of a calendar that could not be created are dropped, as are their
                // entries.
                val id = calendarMap[attributes.getValue("parent_id")!!.toLong()]
                // Calendars are created only in the work_hours_entries branch, so a period
                // resolves only if that branch ran earlier or its parent is a seeded id.
                if (id != null) {
                    val cv = ContentValues()
                    cv.put("parent_id", id)
                    cv.put("starttime", attributes.getValue("starttime")!!.toLong())
                    cv.put("endtime", attributes.getValue("endtime")!!.toLong())
                    cv.put("name", attributes.getValue("name"))
                    val fileId = attributes.getValue("_id")!!.toLong()
                    // Recorded so that work_week_entries can find their period.
                    workWeekMap[fileId] = mDb.insertWorkWeekParent(cv)
                }
            } catch (e: NumberFormatException) {
            }

            "work_week_entries" -> try {
                // The parent period must have been imported; otherwise the entry is dropped.
                val id = workWeekMap[attributes.getValue("parent_id")!!.toLong()]
                if (id != null) {
                    val cv = ContentValues()
                    cv.put("parent_id", id)
                    cv.put("starttime", attributes.getValue("starttime")!!.toLong())
                    cv.put("endtime", attributes.getValue("endtime")!!.toLong())
                    mDb.insertWorkWeekEntries(cv)
                }
            } catch (e: NumberFormatException) {
            }

            "res_avail" -> try {
                val resId = attributes.getValue("res_id")!!.toLong()
                val starttime = attributes.getValue("starttime")!!.toLong()
                val endtime = attributes.getValue("endtime")!!.toLong()
                val type = attributes.getValue("type")!!.toInt()

                val resourceId = resIdMap[resId]
                // Dropped unless the resource was imported earlier.
                if (resourceId != null)
                    mDb.addResAvailability(resourceId, starttime, endtime, type)
            } catch (e: NumberFormatException) {
            }

            "notifications" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val time = attributes.getValue("time")!!.toLong()
                val text = attributes.getValue("text")
                val notify = attributes.getValue("notify")!!.toInt()
                val uri = attributes.getValue("uri")

                // Notifications attach to the started record, not to the schedule.
                val scheduleId = startIdMap[sid]
                if (scheduleId != null)
                    mDb.importNotifications(scheduleId, time, text, notify, uri)
            } catch (e: NumberFormatException) {
            }

            "conns_st" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val source = attributes.getValue("source")!!.toLong()
                val dest = attributes.getValue("dest")!!.toLong()
                val type = attributes.getValue("type")!!.toInt()
                val delay = attributes.getValue("delay")?.toInt() ?: 0

                val scheduleId = startIdMap[sid]
                val sourceId = stTaskIdMap[source]
                val destId = stTaskIdMap[dest]
                // Both endpoints must have been imported by earlier tasks_st elements.
                if (scheduleId != null && sourceId != null && destId != null)
                    mDb.importStartedConnection(scheduleId, source, dest, type, delay)
            } catch (e: NumberFormatException) {
            }

            "tasks_st" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val tid = attributes.getValue("taskid")!!.toLong()
                val pos = attributes.getValue("pos")!!.toInt()
                val name = attributes.getValue("name")
                val desc = attributes.getValue("description")
                val dur = attributes.getValue("duration")!!.toInt()
                val notify = attributes.getValue("notify")!!.toInt()
                val uri = attributes.getValue("uri")
                val ms = attributes.getValue("milestone")
                val et = attributes.getValue("starttime")
                val set = attributes.getValue("endtime")
                val prog = attributes.getValue("progress")
                val parent = attributes.getValue("parent_id")

                val scheduleId = startIdMap[sid]
                if (scheduleId != null) {
                    val ms2 = ms != null && ms.toInt() == 1
                    // Without starttime, the start, end and progress are all -1. With it, endtime
                    // and progress become required.
                    val et2 = et?.toInt() ?: -1
                    val set2 = if (et != null) set!!.toInt() else -1
                    val prog2 = if (et != null) prog!!.toInt() else -1
                    val parentId = parent?.toLong() ?: -1L
                    // The parent resolves through stTaskIdMap, so started parents must come first.
                    // The result is stored under the file taskid for later children and
                    // connections.
                    stTaskIdMap[tid] = mDb.importStartedTask(
                        scheduleId,
                        tid,
                        stTaskIdMap[parentId] ?: -1L,
                        name,
                        desc,
                        pos,
                        dur,
                        notify,
                        uri,
                        ms2,
                        et2,
                        set2,
                        prog2
                    )
                }
            } catch (e: NumberFormatException) {
            }

            "started" -> try {
                val sid = attributes.getValue("scheduleid")!!.toLong()

                // The rest of the element is parsed only when the schedule was imported.
                val scheduleId = idMap[sid]
                if (scheduleId != null) {
                    val id = attributes.getValue("_id")!!.toLong()
                    val name = attributes.getValue("name")
                    val desc = attributes.getValue("description")
                    val stime = attributes.getValue("starttime")!!.toLong()
                    val etime = attributes.getValue("endtime")!!.toLong()
                    val lastChanged = attributes.getValue("last_changed")?.toLong() ?: 0

                    // Keyed by the started record's own _id, which later started-side elements
                    // give as their scheduleid.
                    startIdMap[id] = mDb.importStarted(
                        scheduleId, name, desc, stime, etime, lastChanged
                    )
                    // Set through the shared BooleanRef, so the caller sees it after parsing.
                    hasStartedSchedules.element = true
                }
            } catch (e: NumberFormatException) {
            }

            "resources" -> try {
                val id = attributes.getValue("_id")!!.toLong()
                val sid = attributes.getValue("scheduleid")!!.toLong()
                val eid = attributes.getValue("external_uid")!!.toLong()
                val calendarId = attributes.getValue("calendar_id")!!.toLong()
                val name = attributes.getValue("name")
                val email = attributes.getValue("email")
                val emailList = attributes.getValue("email_list")
                val initials = attributes.getValue("initials")
                val group = attributes.getValue("res_group")
                val code = attributes.getValue("code")
                val rtype = attributes.getValue("type")!!.toInt()
                val allowedMods = attributes.getValue("lookup_key")

                val scheduleId = idMap[sid]
                // A calendar that is unknown or was never created becomes -1.
                val calendarId2 = calendarMap[calendarId] ?: -1L
                if (scheduleId != null) {
                    // An empty lookup_key is passed as null.
                    val resId = mDb.addResource(
                        scheduleId,
                        eid,
                        name,
                        rtype,
                        email,
                        FormatUtils.getEmailList(emailList),
                        initials,
                        group,
                        code,
                        calendarId2,
                        allowedMods?.let { if (it.isEmpty()) null else it })
                    // Recorded for res_assign, res_cost and res_avail elements later in the file.
                    resIdMap[id] = resId
                }
            } catch (e: NumberFormatException) {
            }
        }
    }

    /**
     * SAX calls this before any element, so the seeds are in place for the lookups in the
     * schedules, tasks and calendar branches.
     */
    @Throws(SAXException::class)
    override fun startDocument() {
        // Predefined calendar and palette ids map onto themselves
        calendarMap[-1L] = -1L
        calendarMap[-2L] = -2L
        paletteIdMap[1L] = 1L
        paletteIdMap[2L] = 2L

    }

    /**
     * Text that does not parse yields def instead of throwing, so fields read through these
     * helpers never drop an element.
     */
    fun parseLong(str: String, def: Long): Long {
        return str.toLongOrNull() ?: def
    }

    /**
     * Text that does not parse yields def, for example the default format of 2 for res_cost.
     */
    fun parseInt(str: String, def: Int): Int {
        return str.toIntOrNull() ?: def
    }

    /**
     * Text that does not parse yields def, so a bad rate_*_f becomes 0f.
     */
    fun parseFloat(str: String, def: Float): Float {
        return str.toFloatOrNull() ?: def
    }

    /**
     * After all elements are read, every imported schedule is reloaded and recalculated. When any
     * schedule had a working_id, its base calendar is set first.
     */
    @Throws(SAXException::class)
    override fun endDocument() {
        if (!calendarForScheduleMap.isEmpty()) {
            for ((_, id) in idMap) {
                FormatUtils.checkCancellation(cc)
                val s = mDb.getSchedule(id)
                if (s != null) {
                    FormatUtils.checkCancellation(cc)
                    val calId = calendarForScheduleMap[id]
                    // Two lookups are needed: new schedule id to the file calendar id, then to the
                    // new calendar id. If either is missing, no base calendar is set, but the
                    // schedule is still recalculated.
                    val cal = if (calId == null) null else calendarMap[calId]
                    if (cal != null)
                        s.setBaseCalendar(PrjCalendar(cal, s.mCalendarCache))
                    s.calc()
                }
            }
        } else {
            // No schedule named a calendar, so each one is only recalculated; one that cannot be
            // loaded is skipped.
            for ((_, value) in idMap) {
                FormatUtils.checkCancellation(cc)
                val s = mDb.getSchedule(value)
                s?.calc()
            }
        }
    }

    /**
     * A pending calendar that still carries file ids for itself, its schedule, its parent and its
     * meta calendar until they can be translated.
     */
    inner class CDat(
        val id: Long,
        val scheduleId: Long,
        val externalUID: Long,
        val parentId: Long,
        val metaId: Long,
        val name: String
    )
}
