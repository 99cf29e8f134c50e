/*
 * Holds integer mode constants in a companion object; MODE_NO_MODE is -1, outside the 0 to 7 range
 * that the other eight modes use.
 */
package de.ixsatro.ttf

interface IModes {

    /**
     * Modes
     */
    companion object {
        const val MODE_NO_MODE = -1
        const val MODE_CALC_TOGGLE = 0
        const val MODE_GROUP_MOVE = 1
        const val MODE_NOTI_TOGGLE = 2
        const val MODE_CONNECT_DIRECT = 3
        const val MODE_PROGRESS = 4
        const val MODE_DELAY = 5
        const val MODE_TASK_COLORS = 6
        const val MODE_CONNECT_NEW = 7
    }
}
