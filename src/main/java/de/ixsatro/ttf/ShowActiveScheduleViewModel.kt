/*
 * Holds one schedule in memory. It is loaded either as an already started schedule or as a preview
 * built from intent extras, and the class then applies manual task starts, pauses, resumes,
 * start-time shifts and sorting to it, saving changes through DB. Every operation is launched on
 * the single-threaded scheduleDispatcher, so they run one after another, and each reports its
 * result by posting to one of the LiveData fields. Operations on the held schedule do nothing
 * until loadSchedule has stored one. Loading also starts a loop that reposts the schedule every
 * second.
 */
package de.ixsatro.ttf

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.core.Schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShowActiveScheduleViewModel : ViewModel() {

    /**
     * Every change and the loading run one at a time on this dispatcher, so no two of them work on
     * the schedule at once.
     */
    private val scheduleDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * Set by loadSchedule: true when the schedule came from a schedule id rather than a started
     * id. It is reposted with the schedule by scheduleChanged.
     */
    private var isSchedulePreview = false
    /**
     * Only loadSchedule assigns this; the other methods read and change the same instance in
     * place.
     */
    private var schedule: Schedule? = null

    /**
     * Receives (null, false) when a started id has no start time, and (null, true) when a preview
     * schedule id is not found.
     */
    val scheduleLoaded =
        MutableLiveData<Pair<Schedule?, Boolean>>()  // data to initialize, isPreview
    val manualTaskStarted = MutableLiveData<Schedule>()
    val schedulePaused = MutableLiveData<Schedule>()
    val scheduleResumed = MutableLiveData<Schedule>()
    /**
     * Carries the start-time shift in seconds.
     */
    val timeChange = MutableLiveData<Int>()
    val invalidate = MutableLiveData<Schedule>()
    /**
     * setSort always posts false here.
     */
    val updateGantt = MutableLiveData<Boolean>()

    fun loadSchedule(intent: Intent) {
        viewModelScope.launch(scheduleDispatcher) {
            val db = DB.get()
            var isPreview = false
            // A present "_id" extra means an already started schedule; the default -1 marks it as
            // absent and selects the preview path.
            val startedScheduleId = intent.getLongExtra("_id", -1)
            var schedule: Schedule? = null
            var actualTime: Long
            if (startedScheduleId != -1L) {
                // bereits eingeplant
                actualTime = db.startTimeFromStartedId(startedScheduleId)
                // A start time of -1 means the started schedule cannot be resolved: loading stops
                // here, and the one-second invalidation loop is never started.
                if (-1L == actualTime) {
                    scheduleLoaded.postValue(Pair(null, false))
                    return@launch
                }
                schedule = db.getStartedSchedule(startedScheduleId)
            } else {
                // Start time in milliseconds; it is divided by 1000 before being stored as
                // absoluteTime.
                actualTime = intent.getLongExtra("starttime", 0)
                val scheduleId = intent.getLongExtra("scheduleid", -1)
                schedule = db.getSchedule(scheduleId)
                if (null != schedule) {
                    // Option 2 stretches the schedule to fit between starttime and endtime, and
                    // option 1 treats starttime as the end and moves the start back. Any other
                    // value keeps the schedule unchanged.
                    val option = intent.getIntExtra("duration", 0)
                    if (2 == option) {
                        val endtime = intent.getLongExtra("endtime", 0)
                        // skalieren
                        schedule.calc()
                        // calc() must run first so that duration, which is in seconds, is current.
                        // Example: starttime 0, endtime 7,200,000 ms and duration 3600 s give a
                        // scale factor of 2.0.
                        val scalefactor =
                            (endtime - actualTime) / 1000 / schedule.duration.toFloat()

                        schedule = Schedule(schedule, null, scalefactor)
                        schedule.calc()
                    }
                    if (1 == option) {
                        schedule.calc()
                        val duration = schedule.duration
                        // Example: starttime 10,000,000 ms with duration 600 s gives 9,400,000 ms,
                        // so the schedule finishes at the given time.
                        actualTime = actualTime - duration * 1000L
                    }
                }
                // Set even when no schedule was found for the id.
                isPreview = true
            }
            this@ShowActiveScheduleViewModel.schedule = schedule
            isSchedulePreview = isPreview
            schedule?.let {
                // Schedule times are kept in whole seconds.
                it.absoluteTime = (actualTime / 1000).toInt()
                it.calcWBS()
                it.calcPathInfos()
                it.calcTaskData()
                it.initDelaysWithPauses()
            }
            scheduleLoaded.postValue(Pair(schedule, isPreview))
            // Runs on the same dispatcher; the loop suspends in delay, so the other operations
            // still get their turn. Each call to loadSchedule starts another loop.
            startInvalidater()
        }
    }

    fun scheduleChanged() {
        viewModelScope.launch(scheduleDispatcher) {
            schedule?.let {
                // Recalculates the in-memory schedule only, without writing to DB, and reposts it
                // through scheduleLoaded so observers initialize again.
                it.calc()
                it.calcPathInfos()
                it.calcTaskData()
                scheduleLoaded.postValue(Pair(it, isSchedulePreview))
            }
        }
    }

    // posts the current schedule every second so the view gets redrawn
    private fun startInvalidater() {
        viewModelScope.launch(scheduleDispatcher) {
            // Ends when viewModelScope is cancelled.
            while (isActive) {
                delay(1000)
                schedule?.let {
                    invalidate.postValue(it)
                }
            }
        }
    }

    fun startManualStartTask(id: Long) {
        schedule?.let { schedule ->
            viewModelScope.launch(scheduleDispatcher) {
                val scheduleId = schedule.id
                val db = DB.get()
                val actualTime = (System.currentTimeMillis() / 1000).toInt()
                val task = schedule.get(id)
                // A manual start is never earlier than the calculated start. Example: now 1000 and
                // calculated start 1200 give 1200.
                val starttime = actualTime.coerceAtLeast(task.calculatedStartTime)
                task.manualStartTime = starttime
                // All DB writes for this start commit together or not at all; if one throws, the
                // transaction ends without success and manualTaskStarted is not posted.
                db.beginTransaction()
                try {
                    db.startManualTask(scheduleId!!, id, starttime.toLong())
                    // The calculation only reruns when the schedule reports a manual start task.
                    if (schedule.hasManualStartTask()) {
                        schedule.calc()
                    }
                    for (sn in schedule.manualStartNotifications) {
                        // Notifications that are already in the past are skipped.
                        if (sn.time >= actualTime)
                            db.addNotification(
                                scheduleId,
                                sn.text,
                                sn.notifications,
                                sn.uri,
                                sn.time
                            )
                    }
                    schedule.setModifiedNow()
                    db.updateStartedSchedule(
                        scheduleId,
                        1000L * schedule.minimumTime,
                        1000L * schedule.maximumTime,
                        schedule.lastModified
                    )
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                manualTaskStarted.postValue(schedule)
            }
        }
    }

    fun pauseSchedule(timeInMillis: Long) {
        val atTimeSecs = (timeInMillis / 1000).toInt()
        this.schedule?.let { schedule ->
            if (atTimeSecs >= schedule.minimumTime && atTimeSecs <= (schedule.maximumTime))
                viewModelScope.launch(scheduleDispatcher) {
                    val db = DB.get()
                    val scheduleId = schedule.id
                    val size = schedule.size()
                    // Future notifications are dropped here; resumeSchedule adds them again from
                    // the recalculated times.
                    db.deleteNotificationsInFuture(scheduleId!!)
                    for (i in 0 until size) {
                        val task = schedule.getByPosition(i)
                        // Only tasks that are strictly running at the pause moment get their own
                        // pause record.
                        if (task.calculatedStartTime < atTimeSecs && task.calculatedEndTime > atTimeSecs) {
                            db.addPause(scheduleId, task.id, timeInMillis)
                            task.startPause(atTimeSecs)
                        }
                    }
                    // Task id -1 stands for the pause of the schedule as a whole, which
                    // resumeSchedule ends the same way.
                    db.addPause(scheduleId, -1, timeInMillis)
                    schedule.addPause(atTimeSecs, 0)
                    schedule.calc()
                    schedulePaused.postValue(schedule)
                }
        }
    }

    fun resumeSchedule(timeInMillis: Long) {
        schedule?.let { schedule ->
            if (schedule.isPaused)
                viewModelScope.launch(scheduleDispatcher) {
                    val atTimeSecs = (timeInMillis / 1000).toInt()
                    val db = DB.get()
                    val scheduleId = schedule.id
                    val size = schedule.size()
                    db.endPause(scheduleId!!, -1, timeInMillis)
                    schedule.updatePause(atTimeSecs)
                    for (i in 0 until size) {
                        val task = schedule.getByPosition(i)
                        if (task.isPaused) {
                            task.stopPause(atTimeSecs)
                            db.endPause(scheduleId, task.id, timeInMillis)
                        }
                    }
                    schedule.calc()
                    // notifications
                    val tasklist = schedule.notBlockedByManualStart
                    for (task in tasklist) {
                        if (task.isNotifyStart || task.isNotifyEnd)
                            // && binds tighter than ||: a notification is added when the task ends
                            // after now and notifies on end, or when it starts after now with
                            // either flag set.
                            if (task.calculatedEndTime > atTimeSecs && task.isNotifyEnd || task.calculatedStartTime > atTimeSecs)
                                db.addNotification(scheduleId, task)
                    }
                    schedule.setModifiedNow()
                    db.updateStartedSchedule(
                        scheduleId,
                        1000L * schedule.minimumTime,
                        1000L * schedule.maximumTime,
                        schedule.lastModified
                    )
                    scheduleResumed.postValue(schedule)
                }
        }
    }

    fun changeScheduleStarttime(previousStarttime: Long, newStarttime: Long) {
        schedule?.let { schedule ->
            viewModelScope.launch(scheduleDispatcher) {
                // The difference is in milliseconds. Example: a new start 1,800,000 ms later gives
                // a change of 1,800,000 and changeSecs of 1800.
                val change: Long = newStarttime - previousStarttime
                val changeSecs = (change / 1000L).toInt()
                // restore absolute time in schedule
                schedule.absoluteTime = (newStarttime / 1000L).toInt()
                val scheduleId = schedule.id
                val db = DB.get()
                val systemtimeSecs = (System.currentTimeMillis() / 1000).toInt()
                try {
                    db.beginTransaction()
                    // Pauses are moved by milliseconds, while manual starts are moved by seconds.
                    db.movePauses(scheduleId!!, change)
                    db.moveManualStartedTasks(scheduleId, changeSecs)
                    db.deleteNotificationsInFuture(scheduleId)
                    db.deletePauses(scheduleId)
                    for (i in 0 until schedule.size()) {
                        val task = schedule.getByPosition(i)
                        // A started manual start moves by the same number of seconds as the
                        // schedule.
                        if (task.hasStartedManualStart()) task.manualStartTime = task.manualStartTime + changeSecs
                        if (task.hasPauses()) task.deletePauses()
                    }
                    schedule.calc()
                    for (i in 0 until schedule.size()) {
                        val task = schedule.getByPosition(i)
                        db.updateStartedTask(
                            task.id,
                            task.calculatedStartTime,
                            task.calculatedEndTime,
                            task.duration
                        )
                        // Only unfinished tasks get notifications, and they are checked against
                        // the current system time rather than the new start.
                        if (task.progress < 100)
                            if (task.isNotifyStart || task.isNotifyEnd)
                                if (task.calculatedEndTime > systemtimeSecs && task.isNotifyEnd || task.calculatedStartTime > systemtimeSecs)
                                    db.addNotification(scheduleId, task)
                    }
                    schedule.setModifiedNow()
                    db.updateStartedSchedule(
                        scheduleId,
                        1000L * schedule.minimumTime,
                        1000L * schedule.maximumTime,
                        schedule.lastModified
                    )
                    // The notification service receives the schedule id and is started before the
                    // transaction is committed.
                    MyApp.getInstance().startService(
                        Intent(MyApp.getInstance(), TaskNotificationService::class.java).putExtra(
                            "_id",
                            scheduleId
                        )
                    )
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                timeChange.postValue(changeSecs)
            }
        }
    }

    /**
     * Works on the schedule it is given, not on the one held in this class, and reports completion
     * by posting false to updateGantt.
     */
    fun setSort(
        project: Schedule,
        primary: Int,
        secondary: Int,
        primaryAscending: Boolean,
        secondaryAscending: Boolean,
        showCompletedTasks: Boolean
    ) {
        viewModelScope.launch(scheduleDispatcher) {
            project.showCompletedTasks(showCompletedTasks)
            project.setSort(
                primary,
                secondary,
                primaryAscending,
                secondaryAscending
            )
            updateGantt.postValue(false)
        }
    }
}
