/*
 * Native XML import success, holding the flag that importXml returned.
 */
package de.ixsatro.ttf.formats

data class ImportNativeSuccess(val hasStartedSchedules: Boolean) : ImportNativeResult()
