/*
 * Declares the sorting, grouping and priority settings an adapter of current tasks exposes,
 * together with integer sort codes and preference key strings.
 */
package de.ixsatro.ttf.current

interface ICurrentTasksAdapter {
    var sortType: Int
    var isSortAscending: Boolean
    var isGroupByProject: Boolean
    var isShowPriorityTasks: Boolean

    companion object {
        /**
         * Sort codes are plain `Int` values kept in `sortType`.
         */
        const val SORT_STARTTIME = 0
        const val SORT_FINISHTIME = 1
        const val SORT_NAME = 2
        const val SORT_PROGRESS = 3

        const val PREF_SORT_TYPE = "pref_current_tasks_type"
        const val PREF_SORT_ASC = "pref_current_tasks_asc"
        const val PREF_GROUP_BY_PROJECT = "pref_group_by_project"
        const val PREF_SHOW_PRIO_TASKS = "pref_show_prio_tasks"
    }
}
