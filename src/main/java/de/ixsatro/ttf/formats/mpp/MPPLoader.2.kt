package de.ixsatro.ttf.formats.mpp

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Treats the local date-time as UTC (offset 0), so the zone is ignored; 1970-01-02T00:00 gives
 * 86400000.
 */
val LocalDateTime.toMillis : Long
    get() = this.toInstant(ZoneOffset.ofTotalSeconds(0)).toEpochMilli()

/**
 * Midnight at the start of the day, read as UTC.
 */
val LocalDate.toMillis : Long
    get() = this.atStartOfDay().toMillis
