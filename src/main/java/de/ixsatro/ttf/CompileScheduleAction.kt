/*
 * Loads a schedule, recalculates it from an absolute time of zero, stores its compiled form and
 * reports it with start and end times to handleCompiled on the main dispatcher. An unknown
 * schedule id does nothing.
 */
package de.ixsatro.ttf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun compileScheduleAction(
    scope: CoroutineScope,
    scheduleId: Long,
    handleCompiled: (CompiledScheduleData) -> Unit,
    now: Boolean,
    withOptions: Boolean,
    startedId: Long
) {
    val db = DB.get()
    db.getSchedule(scheduleId)?.let { s ->
        val start = db.queryScheduleStarttime(scheduleId)
        s.setAbsoluteTimeNoCalc(0)
        s.calc()
        // a start time of 0 means "not started yet", so the end is computed from now
        val end = (if (start == 0L) System.currentTimeMillis() else start) + s.duration * 1000L
        val l = s.compile()
        db.addCompiledSchedule(scheduleId, l)
        scope.launch(Dispatchers.Main) {
            compileScheduleNotifyAction(
                handleCompiled,
                s,
                now, withOptions,
                startedId,
                start,
                end
            )
        }
    }
}
