/*
 * Context help entry with a text string id, a description string id and an optional outline.
 */
package de.ixsatro.ttf.doc

import androidx.annotation.StringRes

data class ContextHelpDataItemText(
    @StringRes val textId : Int,
    @StringRes val descriptionStringId : Int,
    val docOutline : String?)
    : ContextHelpData()
