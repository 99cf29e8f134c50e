/*
 * Immutable bundle of a Schedule with its two flags, started id, and start and end times.
 */
package de.ixsatro.ttf

import de.ixsatro.ttf.core.Schedule

data class CompiledScheduleData(
    val schedule: Schedule,
    val now: Boolean,
    val withOptions: Boolean,
    val startedId: Long,
    val startTime: Long,
    val endTime: Long
)
