/*
 * Documentation entry placed by a numeric outline, with its text resolved through DocString and
 * optional figures. Equality and hash codes use only the outline array contents, so items with
 * equal numbers match whatever their text or images.
 */
package de.ixsatro.ttf.doc

import androidx.annotation.StringRes

import de.ixsatro.ttf.MyApp

class DocItem(
    val outline: IntArray,
    @StringRes
    stringId: Int,
    val images: Array<DocImg>? = null
) : DocString(stringId), Comparable<DocItem> {

    val level = outline.size
    val outlineString = StringBuilder().let { string ->
        // outline numbers end at the first non-positive entry
        for (number in outline) {
            if (number > 0) {
                string.append(number).append('.')
            } else
                break
        }
        // Removes the trailing dot, so outline [2, 1, 0] gives "2.1" while level stays 3.
        string.dropLast(1).toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DocItem
        return outline.contentEquals(other.outline)
    }

    override fun hashCode(): Int {
        return outline.contentHashCode()
    }

    override fun compareTo(other: DocItem): Int {
        TODO()
    }

    override fun toString(): String = getText(MyApp.getInstance()).toString()
}
