/*
 * Carries a started id, two flags and a start time together.
 */
package de.ixsatro.ttf

data class StartScheduleData(
    val startedId: Long,
    val show: Boolean,
    val addToCalendar: Boolean,
    val startTime: Long
)
