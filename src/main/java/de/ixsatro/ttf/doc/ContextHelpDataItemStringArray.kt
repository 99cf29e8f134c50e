/*
 * Context help entry combining a string array resource, a description string and an optional
 * outline string.
 */
package de.ixsatro.ttf.doc

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes

data class ContextHelpDataItemStringArray(
    @ArrayRes val stringArrayId : Int,
    @StringRes val descriptionStringId : Int,
    val docOutline : String?)
    : ContextHelpData()
