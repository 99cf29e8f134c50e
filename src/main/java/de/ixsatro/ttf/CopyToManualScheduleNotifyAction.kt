/*
 * Passes the started id straight to the supplied notify callback.
 */
package de.ixsatro.ttf

internal fun copyToManualScheduleNotifyAction(
    notifyMethod: (Long) -> Unit,
    startedId: Long
) {
    notifyMethod(startedId)
}
