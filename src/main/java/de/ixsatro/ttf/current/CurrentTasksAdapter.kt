/*
 * Binds a flat list of task rows, each a ContentValues, to the current_child layout, showing
 * project, priority stars, name, time span and progress for each row. Rows live in ArrayAdapter's
 * own backing list, which starts empty, and getView reads them by position. Four display settings
 * are read from SharedPreferences at construction, and each assignment writes its setting back
 * under the same key.
 */
package de.ixsatro.ttf.current

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RatingBar
import android.widget.TextView
import de.ixsatro.ttf.R
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.util.Utils

class CurrentTasksAdapter(context: Context,
                          private val mPrefs: SharedPreferences) : ArrayAdapter<ContentValues>(context, R.layout.current_child, ArrayList<ContentValues>()), ICurrentTasksAdapter {

    /**
     * Loaded from the stored preference on construction; the setter stores the value with apply(),
     * which writes to disk asynchronously.
     */
    override var isGroupByProject = mPrefs.getBoolean("pref_group_by_project", false)
        set(value) {
            field = value
            mPrefs.edit().putBoolean("pref_group_by_project", value).apply()
        }

    /**
     * The other three settings follow the same pattern, with defaults of sort type 0, ascending
     * order and priority tasks hidden; the in-memory field changes at once, while apply() saves
     * the value later.
     */
    override var sortType = mPrefs.getInt("pref_current_tasks_type", 0)
        set(value) {
            field = value
            mPrefs.edit().putInt("pref_current_tasks_type", value).apply()
        }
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

    override fun getItemId(position: Int): Long {
        val data = getItem(position)
        // Uses the row's "_id" column; gives -1 when there is no row or the column is absent or
        // not numeric, e.g. a row with _id 42 yields 42.
        return if (data == null) -1 else data.getAsLong("_id")?:-1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) { // if it's not recycled, initialize some attributes
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because the list adds the returned view itself.
            convertView = inflater.inflate(R.layout.current_child, parent, false)
        }
        val data = getItem(position)
        // With no row the view is returned unchanged, so a recycled view keeps whatever it last
        // showed.
        if (data != null) {
            // markup the view to display this values details
            var tv: TextView = convertView.findViewById(R.id.project)
            // Set visible on every bind so a recycled view always shows the project label.
            tv.visibility = View.VISIBLE
            tv.text = data.getAsString("project")

            // Each row must carry priority, starttime, endtime and progress; a missing value gives
            // null, and assigning that to Int throws.
            val priority: Int = data.getAsInteger("priority")

            val stars = Utils.priorityValueToStars(priority)
            val ratingBar: RatingBar = convertView.findViewById(R.id.priority)
            // Zero stars hides the bar; otherwise numStars and rating are equal, so the bar is
            // fully filled, e.g. 3 gives three filled stars.
            if (stars == 0) {
                ratingBar.visibility = View.GONE
            } else {
                ratingBar.numStars = stars
                ratingBar.rating = stars.toFloat()
                ratingBar.visibility = View.VISIBLE
            }

            tv = convertView.findViewById(R.id.name)
            tv.text = data.getAsString("name")

            val starttime: Int = data.getAsInteger("starttime")
            // Seconds become milliseconds, widened to Long first, since 1,700,000,000 × 1000 would
            // overflow Int.
            val start: Long = starttime.toLong() * 1000
            val endtime: Int = data.getAsInteger("endtime")
            val end: Long = endtime.toLong() * 1000
            tv = convertView.findViewById(R.id.time)
            // An end of 0 shows only the start time; otherwise the range is shown. Both branches
            // use the same flag value.
            if (end!=0L) {
                tv.text = DateUtils.formatDateRange(parent.context, start, end, 524305)
            } else {
                tv.text = DateUtils.formatDateTime(parent.context, start, 524305)
            }

            val progress: Int = data.getAsInteger("progress")
            tv = convertView.findViewById(R.id.progress)
            tv.text = TaskEditFragment.progressToString(progress)
        }
        // The non-null assertion cannot fail because a null view was inflated above.
        return convertView!!
    }
}
