/*
 * Feeds an expandable list with one group per project, each holding that project's unfinished
 * tasks as ContentValues rows. Group rows show the project name, and child rows show priority
 * stars, name, time span and progress, like the flat adapter minus the project label. The data is
 * replaced by calling clear() and then addAll(), and only addAll() notifies the list. The same
 * four display settings are read from and written back to SharedPreferences under the same keys.
 */
package de.ixsatro.ttf.current

import android.content.SharedPreferences
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.RatingBar
import android.widget.TextView
import de.ixsatro.ttf.R
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.util.Utils

class CurrentTasksTreeAdapter(private val mPrefs: SharedPreferences) : BaseExpandableListAdapter(), ICurrentTasksAdapter {

    /**
     * Loaded from the stored preference on construction; the setter stores the value with apply().
     */
    override var isGroupByProject = mPrefs.getBoolean("pref_group_by_project", false)
        set(value) {
            field = value
            mPrefs.edit().putBoolean("pref_group_by_project", value).apply()
        }

    /**
     * Groups in display order; group and child positions index straight into this list and its
     * taskData, so an out-of-range position throws.
     */
    private val data = mutableListOf<CurrentTasksViewModel.UnfinishedTasks>()

    override var sortType = mPrefs.getInt("pref_current_tasks_type", 0)
        set(value) {
            field = value
            mPrefs.edit().putInt("pref_current_tasks_type", value).apply()
        }
    /**
     * Defaults are ascending order, sort type 0 and priority tasks hidden; each assignment is
     * saved with apply().
     */
    override var isSortAscending = mPrefs.getBoolean("pref_current_tasks_asc", true)
        set(value) {
            field = value
            mPrefs.edit().putBoolean("pref_current_tasks_asc", value).apply()
        }
    override var isShowPriorityTasks = mPrefs.getBoolean("pref_show_prio_tasks", false)
        set(value) {
            field = value
            mPrefs.edit().putBoolean("pref_show_prio_tasks", value).apply()
        }

    fun clear() {
        // Does not notify the list; the following addAll() call sends one notification for both
        // steps.
        data.clear()
    }

    fun addAll(list: List<CurrentTasksViewModel.UnfinishedTasks>) {
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun getGroupCount() = data.size

    /**
     * A project group with an empty taskData list has no children.
     */
    override fun getChildrenCount(groupPosition: Int) = data[groupPosition].taskData.size

    override fun getGroup(groupPosition: Int): Any {
        return data[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return data[groupPosition].taskData[childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group IDs are project IDs and child IDs are task "_id" values; hasStableIds() returning
        // true relies on these staying fixed for the same item.
        return data[groupPosition].prjId
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // A missing or non-numeric "_id" gives null, and returning null as Long throws.
        return data[groupPosition].taskData[childPosition].getAsLong("_id")
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) { // if it's not recycled, initialize some attributes
            val inflater = LayoutInflater.from(parent.context)
            convertView = inflater.inflate(R.layout.current_group, parent, false)
        }
        // If the inflated root is not a TextView, no text is set and the view is returned as it
        // is.
        val entry = convertView as? TextView
        entry?.text = data[groupPosition].prjName

        return convertView!!
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) { // if it's not recycled, initialize some attributes
            val inflater = LayoutInflater.from(parent.context)
            convertView = inflater.inflate(R.layout.current_child, parent, false)
        }

        val values = data[groupPosition].taskData[childPosition]

        // Every child row must carry priority, starttime, endtime and progress; a null value
        // assigned to Int throws.
        val priority: Int = values.getAsInteger("priority")

        val ratingBar: RatingBar = convertView.findViewById(R.id.priority)
        val stars = Utils.priorityValueToStars(priority)
        // Zero stars hides the bar; otherwise all stars are filled, e.g. a value mapping to 2
        // shows two full stars.
        if (stars == 0) {
            ratingBar.visibility = View.GONE
        } else {
            ratingBar.numStars = stars
            ratingBar.rating = stars.toFloat()
            ratingBar.visibility = View.VISIBLE
        }

        var tv: TextView = convertView.findViewById(R.id.name)
        tv.text = values.getAsString("name")

        val starttime: Int = values.getAsInteger("starttime")
        // Seconds to milliseconds, widened to Long before multiplying so large timestamps don't
        // overflow Int.
        val start: Long = starttime.toLong() * 1000
        val endtime: Int = values.getAsInteger("endtime")
        val end: Long = endtime.toLong() * 1000
        tv = convertView.findViewById(R.id.time)
        // An end of 0 means no end is set, so only the start time is shown; a range needs both
        // values.
        if (end != 0L) {
            tv.text = DateUtils.formatDateRange(convertView.context, start, end, 524305)
        } else {
            tv.text = DateUtils.formatDateTime(convertView.context, start, 524305)
        }

        val progress: Int = values.getAsInteger("progress")
        tv = convertView.findViewById(R.id.progress)
        tv.text = TaskEditFragment.progressToString(progress)

        // No assertion is needed here: Kotlin smart-casts the local to non-null after the inflate
        // branch.
        return convertView
    }

    /**
     * Children are enabled, so the list delivers their clicks to the child-click listener.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
