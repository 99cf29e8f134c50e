/*
 * Represents a numbered figure: a drawable with a caption string resolved through DocString,
 * sorted by figure number. getCaption puts the bold figure number before the caption and parses
 * the result as HTML.
 */
package de.ixsatro.ttf.doc

import android.content.Context
import android.text.Spanned

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat

class DocImg(
    val figureNr: Int,
    @DrawableRes
    val drawableId: Int,
    @StringRes
    captionId: Int
) : DocString(captionId), Comparable<DocImg> {
    override fun compareTo(other: DocImg) = figureNr.compareTo(other.figureNr)

    fun getCaption(context: Context): Spanned {
        return HtmlCompat.fromHtml(
            "<b>$figureNr</b>"
                    + ' ' + getText(context), 0
        )
    }
}
