/*
 * Configures the inherited task sort dialog with Schedule.SORT_FOR_PROJECT as sort values and
 * R.array.sort_tasks as their labels.
 */
package de.ixsatro.ttf.dialogs

import de.ixsatro.ttf.R
import de.ixsatro.ttf.core.Schedule

class SortProjectDialog :
    AbstractTaskSortDialog() {
    override val fragmentTag: String
        get() = "de.ixsatro.ttf.sort.prj"
    override fun getSortForArray(): IntArray =
        Schedule.SORT_FOR_PROJECT
    override fun getArrayResId(): Int =
        R.array.sort_tasks
}
