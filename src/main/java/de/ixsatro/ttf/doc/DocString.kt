/*
 * Resolves a string resource and turns its annotation tags into bold, tappable references. Key ref
 * marks a link into the documentation outline; key imgref marks a figure link and gets the
 * localized figure word inserted. Taps forward the annotation value and its kind to
 * DocumentationActivity.
 */
package de.ixsatro.ttf.doc

import android.content.Context
import android.graphics.Typeface
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View

import androidx.annotation.StringRes

import de.ixsatro.ttf.R

open class DocString(@StringRes private val stringId: Int) {

    /**
     * Keeps the annotation value and its kind so a tap hands both to the documentation screen
     * instead of opening a URL.
     */
    class ReferenceClickableSpan(
        private val reference: String,
        private val isOutlineRef: Boolean
    ) : URLSpan(reference) {
        override fun onClick(widget: View) {
            DocumentationActivity.onReferenceClicked(widget.context, reference, isOutlineRef)
        }
    }

    fun getText(context: Context): CharSequence {
        var text = context.getText(stringId)
        // Only styled resource text can carry annotations; plain strings are returned unchanged.
        if (text is SpannedString) {
            val spanned = text
            val annotations = spanned.getSpans(0, spanned.length, Annotation::class.java)
            if (annotations.isNotEmpty()) {
                val sp = SpannableStringBuilder(text)
                val figureText = context.getString(R.string.figure)
                // number of characters inserted so far, shifts the original span positions
                var inserted = 0
                for (annotation in annotations) {
                    val isOutlineRef = annotation.key == REF
                    // Annotations with other keys are skipped and get no link or bold styling.
                    if (isOutlineRef || annotation.key == IMGREF) {
                        val start = spanned.getSpanStart(annotation) + inserted
                        if (!isOutlineRef) {
                            // The figure word goes after an opening parenthesis, so an annotated
                            // "(3)" becomes "(" plus the figure word plus "3)", while the span
                            // start stays before the parenthesis.
                            sp.insert(start + if (sp[start] == '(') 1 else 0, context.getString(R.string.figure))
                            inserted += figureText.length
                        }
                        // End is read after the shift so the span also covers the inserted figure
                        // word.
                        val end = spanned.getSpanEnd(annotation) + inserted
                        val outline = annotation.value
                        val span = ReferenceClickableSpan(outline, isOutlineRef)
                        sp.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        sp.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                text = sp
            }
        }
        return text
    }

    companion object {
        private const val REF = "ref" //reference to internal doc
        private const val IMGREF = "imgref" //reference to figure
    }
}
