/*
 * Column meanings; labels and dialog order come from the activity's own array.
 */
package de.ixsatro.ttf.formats

enum class ColumnTypes {
    NO_TYPE,
    ID,
    TASK_LEVEL,
    TASK_NAME,
    START,
    FINISH,
    PREDECESSOR,
    PROGRESS,
    COMMENT,
    RESOURCES,
    START_PLANNED,
    FINISH_PLANNED
}
