/*
 * Wraps the name list in an ArrayAdapter and keeps the matching ids, so positions and calendar ids
 * can be converted in both directions.
 */
package de.ixsatro.ttf.gcalendar

import android.content.Context
import android.widget.ArrayAdapter
import kotlin.math.max

class DeviceCalendarAdapter(
    context: Context,
    textViewResourceId: Int,
    names: ArrayList<String>,
    private val mIdList: ArrayList<Long>
) : ArrayAdapter<String>(context, textViewResourceId, names) {

    override fun getItemId(position: Int): Long =
        if (position in mIdList.indices) mIdList[position] else -1L

    /**
     * An unknown id makes indexOf return -1, and the result then falls back to position 0.
     */
    fun getPosForItemId(id: Long) = max(0, mIdList.indexOf(id))
}
