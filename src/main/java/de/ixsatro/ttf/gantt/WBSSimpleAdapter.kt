/*
 * Fills one R.layout.wbs_item row for each WBSViewItem in a fixed list. A recycled row is reused
 * when one is given. Each row gets the item's background color, and its four text fields share one
 * text color.
 */
package de.ixsatro.ttf.gantt

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import de.ixsatro.ttf.R
import de.ixsatro.ttf.gantt.colors.Colors

class WBSSimpleAdapter(val context: Context, val data: List<WBSView.WBSViewItem>) : BaseAdapter() {

    override fun getCount(): Int = data.size

    /**
     * getOrNull returns null for a position outside the list, so getView returns the row without
     * filling it.
     */
    override fun getItem(position: Int): Any? = data.getOrNull(position)

    /**
     * Ids are just positions, so they do not follow an item if the list order changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row still holds the previous item's values; they are all overwritten below.
        val rowView = convertView 
            ?: LayoutInflater.from(context).inflate(R.layout.wbs_item, parent, false)
        
        (getItem(position) as? WBSView.WBSViewItem)?.let { item ->
            rowView.setBackgroundColor(item.getColor())
            
            // One color from Colors is used for the text of all four fields, whatever the
            // background color.
            val color = Colors.getColor(4)
            
            rowView.findViewById<TextView>(R.id.wbs_nr).apply {
                text = item.mOutlineNumber
                setTextColor(color)
            }
            rowView.findViewById<TextView>(R.id.name).apply {
                text = item.mName
                setTextColor(color)
            }
            rowView.findViewById<TextView>(R.id.ressources).apply {
                text = item.resources
                setTextColor(color)
            }
            rowView.findViewById<TextView>(R.id.cost).apply {
                text = item.resCostWork
                setTextColor(color)
            }
        }
        
        return rowView
    }
}
