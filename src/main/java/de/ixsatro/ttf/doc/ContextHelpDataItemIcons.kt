/*
 * Context help entry with an array resource of drawables, a description string and an optional
 * outline.
 */
package de.ixsatro.ttf.doc

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes

data class ContextHelpDataItemIcons(
    @ArrayRes val drawableIntArrayId : Int,
    @StringRes val descriptionStringId : Int,
    val docOutline : String?)
    : ContextHelpData()
