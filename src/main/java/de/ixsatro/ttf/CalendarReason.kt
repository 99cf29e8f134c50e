package de.ixsatro.ttf

/**
 * Why a calendar is created for a project: types 0 (standard) and 1 (24/7), the two that
 * AskToCreateCalendarDialog offers, create its base calendar; any other type none.
 */
enum class CalendarReason {
    BASE, NONE;

    companion object {
        fun from(type: Int) = if (type == 0 || type == 1) BASE else NONE
    }
}
