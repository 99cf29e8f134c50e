@file:JvmName("MainConvertToManualDialogKt")

package de.ixsatro.ttf

/**
 * Argument key for the schedule id passed to MainConvertToManualDialog.
 */
const val CONVERT_ID = "convert_id"
