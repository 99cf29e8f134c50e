/*
 * Configures the inherited task sort dialog with Schedule.SORT_FOR_SCHEDULE as sort values and
 * R.array.sort_tasks_schedule as their labels.
 */
package de.ixsatro.ttf.dialogs

import de.ixsatro.ttf.R
import de.ixsatro.ttf.core.Schedule

class SortScheduleDialog :
    AbstractTaskSortDialog() {
    override val fragmentTag: String
        get() = "de.ixsatro.ttf.sort.schd"
    override fun getSortForArray(): IntArray =
        Schedule.SORT_FOR_SCHEDULE
    override fun getArrayResId(): Int =
        R.array.sort_tasks_schedule
}
