/*
 * Context help entry with only a description string and an optional outline.
 */
package de.ixsatro.ttf.doc

import androidx.annotation.StringRes

data class ContextHelpDataItemSimple(
    @StringRes val descriptionStringId : Int,
    val docOutline : String?)
    : ContextHelpData()
