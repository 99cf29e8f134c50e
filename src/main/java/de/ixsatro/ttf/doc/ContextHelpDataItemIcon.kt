/*
 * Context help entry pairing one drawable resource with a description string and an optional
 * outline string.
 */
package de.ixsatro.ttf.doc

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class ContextHelpDataItemIcon(
    @DrawableRes val drawableId : Int,
    @StringRes val descriptionStringId : Int,
    val docOutline : String?)
    : ContextHelpData()
