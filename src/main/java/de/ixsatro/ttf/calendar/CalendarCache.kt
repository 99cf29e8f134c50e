/*
 * Keeps PrjCalendar objects by id and attaches them to schedule entries. getCalendar builds a
 * missing calendar on demand, passing the cache to it, and stores the result. An id whose
 * construction throws IllegalArgumentException gets the default calendar, or sAlwaysWork when no
 * default is set. These fallbacks are not cached, so later lookups for that id try construction
 * again.
 */
package de.ixsatro.ttf.calendar

import de.ixsatro.ttf.core.Schedule

class CalendarCache {
    private var mDefault: PrjCalendar? = null
    private val mCalendarCache: HashMap<Long, PrjCalendar>

    init {
        mCalendarCache = HashMap()
    }

    fun setDefaultCalendar(c: PrjCalendar) {
        mDefault = c
    }

    fun putCalendar(c: PrjCalendar) {
        mCalendarCache[c.mId] = c
    }

    fun getCalendar(calendarId: Long): PrjCalendar {
        var calendar = mCalendarCache[calendarId]
        if (calendar == null) {
            try {
                // The entry is stored only after construction succeeds, so a failing id never
                // enters the map.
                calendar = PrjCalendar(calendarId, this)
                mCalendarCache[calendarId] = calendar
            } catch (e: IllegalArgumentException) {
                // unknown calendar id: fall back to the default calendar
                calendar = mDefault ?: PrjCalendar.sAlwaysWork
            }
        }
        return calendar ?: PrjCalendar.sAlwaysWork
    }

    /**
     * Only the cached calendars are dropped; the default set by setDefaultCalendar stays.
     */
    fun clear() {
        mCalendarCache.clear()
    }

    fun update(s: Schedule) {
        val l = s.size()
        for (i in 0 until l) {
            val se = s.getByPosition(i)
            se.calendar = getCalendar(se.calendarId)
        }
    }
}
