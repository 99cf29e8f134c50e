/*
 * Packs a compiled schedule and its launch details into CompiledScheduleData and passes it to the
 * callback, which compileScheduleAction runs on the main dispatcher.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.Schedule

internal fun compileScheduleNotifyAction(
    handleCompiled: (CompiledScheduleData) -> Unit,
    schedule: Schedule,
    now: Boolean,
    withOptions: Boolean,
    startedId: Long,
    scheduleStarttime: Long,
    scheduleEndtime: Long
) {
    handleCompiled(
        CompiledScheduleData(
            schedule,
            now,
            withOptions,
            startedId,
            scheduleStarttime,
            scheduleEndtime
        )
    )
}
