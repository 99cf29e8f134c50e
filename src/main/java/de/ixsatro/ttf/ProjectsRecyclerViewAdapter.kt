/*
 * Lists schedules in a RecyclerView, as projects or not according to isProject, and fills each row
 * asynchronously. updateCursor sets the row count and wipes the per-position caches.
 * onBindViewHolder resets the holder and asks MainViewModel.fetchProject to load that position,
 * and the holder's setData callback fills the views and records the name, completion, progress and
 * id under that position. getItemId, getProjectName and getContextMenuAdapter read those caches,
 * so they only have real values for positions whose data has already arrived. The shared sb, date
 * and dateTimeFormat are reused by every row instead of being allocated per bind.
 */
package de.ixsatro.ttf

import android.content.Context
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.util.SparseIntArray
import android.util.SparseLongArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.ixsatro.ttf.sync.GTasksSupport
import de.ixsatro.ttf.sync.SyncSupport
import de.ixsatro.ttf.util.Utils
import de.ixsatro.ttf.views.AbstractRecyclerViewAdapter

import java.text.DateFormat
import java.util.Date

internal class ProjectsRecyclerViewAdapter(
        private val ctx: Context,
        private val isProject: Boolean,
        private val onItemClickListener: OnProjectClicked,
        private val mainViewModel: MainViewModel
) : AbstractRecyclerViewAdapter<RecyclerView.ViewHolder>() {
    private val tasksLabel: String
    private val connsLabel: String
    private val unnamedLabel: String
    private val startTimeLabel: String
    private val progressLabel: String
    private val mUnmarkedColor: Int
    private val mMarkedColor: Int
    /**
     * Scratch buffer shared by all rows; each use starts with setLength(0) so text from earlier
     * rows is dropped.
     */
    private val sb = StringBuilder()
    private val dateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    /**
     * Reused for formatting; its time is overwritten just before each format call.
     */
    private val date = Date()
    /**
     * Caches keyed by adapter position, written in setData and wiped in updateCursor.
     */
    private val namesArray: SparseArray<String> = SparseArray()
    private val completedArray = SparseBooleanArray()
    private val progressArray = SparseIntArray()
    private val idArray = SparseLongArray()

    /**
     * A row whose entry id equals this value gets mMarkedColor as its background; the default -1
     * marks no row. A new value shows only on rows bound after it is set.
     */
    var markedId: Long = -1
    private var itemCount = 0

    interface OnProjectClicked {
        fun onProjectClicked(id: Long, tasks: Int, lastChanged: Long, calendarEntries: Int)
    }

    /**
     * Carries the entry's completion flag and progress besides position and id, so a context menu
     * can act without reloading the entry.
     */
    class ProjectContextMenuInfo(targetView: View, val position: Int, val id: Long, val completed: Boolean, val progress: Int)
        : AdapterView.AdapterContextMenuInfo(targetView, position, id)

    init {
        tasksLabel = ctx.getString(R.string.tasks)
        connsLabel = ctx.getString(R.string.connections)
        unnamedLabel = ctx.getString(R.string.unnamed_schedule)
        startTimeLabel = ctx.getString(R.string.start_time)
        progressLabel = ctx.getString(R.string.progress)
        mUnmarkedColor = ContextCompat.getColor(ctx, android.R.color.transparent)
        mMarkedColor = ContextCompat.getColor(ctx, R.color.ps_accent)
    }

    /**
     * The caches are cleared because a position may now refer to another entry; until a row is
     * bound again, getItemId returns -1 for it.
     */
    fun updateCursor(itemCount: Int) {
        namesArray.clear()
        completedArray.clear()
        progressArray.clear()
        idArray.clear()
        this.itemCount = itemCount
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.main_group, parent, false)
        return ProjectViewHolder(view, onItemClickListener)
    }

    override fun onBindViewHolder(holderR: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates ProjectViewHolder.
        val holder = holderR as ProjectViewHolder
        // Clearing first keeps a recycled view from showing the previous row while the fetch is
        // pending, and records the position that setData later uses as the cache key.
        holder.clear(position)
        mainViewModel.fetchProject(position, isProject, holder)
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun getItemId(position: Int): Long {
        // Returns -1 for a position whose data has not arrived since the last updateCursor.
        return idArray.get(position, -1)
    }

    fun getProjectName(position: Int): String {
        return namesArray.get(position)
    }

    override fun getContextMenuAdapter(targetView: View, position: Int): AdapterView.AdapterContextMenuInfo {
        // For a position not yet loaded, completed defaults to false and progress to 0.
        return ProjectContextMenuInfo(targetView, position, getItemId(position), completedArray.get(position),
                progressArray.get(position))
    }

    internal inner class ProjectViewHolder(val view: View, val onItemClickListener: OnProjectClicked)
        : RecyclerView.ViewHolder(view), MainViewModel.PrjEntryCallback {

        private val nameView: TextView
        private val cloudSyncGroup: View
        private val cloudSyncTimestamp: TextView
        private val cloudSyncUnsaved: TextView
        private val gTasksView: View
        private val calendarGroup: View
        private val calendarTextView: TextView
        private val filenameView: TextView
        private val startTimeView: TextView
        private val taskCountView: TextView
        private val durationView: TextView

        /**
         * Set by clear on each bind; used as the cache key when setData runs.
         */
        private var cursorPosition = -1
        private var cursorItemId: Long = -1
        private var tasks = 0
        private var lastChanged: Long = 0
        private var calendarEntries = 0

        init {
            nameView = view.findViewById(R.id.schedule_name)
            cloudSyncGroup = view.findViewById(R.id.simple_sync)
            cloudSyncTimestamp = view.findViewById(R.id.timestamp_app)
            cloudSyncUnsaved = view.findViewById(R.id.simple_sync_unsaved)
            gTasksView = view.findViewById(R.id.gtasks)
            calendarGroup = view.findViewById(R.id.gcalendar)
            calendarTextView = view.findViewById(R.id.gcalendar_text)
            filenameView = view.findViewById(R.id.schedule_filename)
            startTimeView = view.findViewById(R.id.schedule_starttime)
            taskCountView = view.findViewById(R.id.schedule_task_count)
            durationView = view.findViewById(R.id.schedule_duration)

            // Reports the values stored by setData; a click before the data arrives sends id -1
            // and zero counts.
            view.setOnClickListener {
                onItemClickListener.onProjectClicked(cursorItemId, tasks, lastChanged, calendarEntries)
            }
            view.isLongClickable = true
        }

        override fun setData(data: MainViewModel.PrjEntry) {
            cursorItemId = data.id
            tasks = data.tasks
            lastChanged = data.lastChanged
            calendarEntries = data.calendarEntries

            // An empty name is replaced by unnamedLabel, and that label is also what gets cached
            // for getProjectName.
            val name: String = data.name.ifEmpty { unnamedLabel }
            nameView.text = name
            namesArray.put(cursorPosition, name)
            completedArray.put(cursorPosition, data.completed)
            progressArray.put(cursorPosition, data.progress)
            idArray.put(cursorPosition, data.id)

            // The cloud-sync group is shown only when sync support is installed and this entry is
            // synced.
            if (SyncSupport.isInstalled() && SyncSupport.isSynced(data.id, false)) {
                cloudSyncGroup.visibility = View.VISIBLE
                // date of last app sync:
                try {
                    // The last argument is 1 for non-project entries and 0 for projects.
                    val timestamp = SyncSupport.getAppTimestamp(ctx, data.id, if (!isProject) 1 else 0)
                    date.time = timestamp
                    // A timestamp of 0 is shown as "-" instead of a formatted date.
                    cloudSyncTimestamp.text = ctx.getString(R.string.simple_sync_format,
                            if (timestamp != 0L) dateTimeFormat.format(date) else "-")
                    // Shows the unsaved marker when the entry changed after the last app sync,
                    // e.g. lastChanged 2000 with timestamp 1500. With timestamp 0, any positive
                    // lastChanged shows it.
                    if (lastChanged > timestamp) {
                        cloudSyncUnsaved.visibility = View.VISIBLE
                        cloudSyncUnsaved.setText(R.string.simple_sync_unsaved)
                        cloudSyncUnsaved.setTextColor(ContextCompat.getColor(ctx, R.color.cloud_sync_red))
                    } else {
                        cloudSyncUnsaved.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    // ignored, sync info stays incomplete
                }
            } else {
                cloudSyncGroup.visibility = View.GONE
                cloudSyncUnsaved.visibility = View.GONE
            }
            val isSynced = GTasksSupport.isLoggedIn(ctx) && GTasksSupport.isSynced(data.id, false)
            gTasksView.visibility = if (isSynced) View.VISIBLE else View.GONE
            // Any nonzero gCalStatus shows the calendar group; 1 gives the added-to-calendar text
            // and every other nonzero value gives the synchronized text.
            val isCalendarSynced = data.gCalStatus != 0
            calendarGroup.visibility = if (isCalendarSynced) View.VISIBLE else View.GONE
            if (isCalendarSynced) {
                calendarTextView.setText(if (data.gCalStatus == 1) R.string.added_to_calendar else R.string.gcalendar_synchronized)
            }
            if (data.filename.isNotEmpty()) {
                filenameView.text = data.filename
                filenameView.visibility = View.VISIBLE
            } else {
                filenameView.visibility = View.GONE
            }
            // A start time of 0 or less hides the line instead of showing a date.
            if (data.starttime > 0L) {
                date.time = data.starttime
                sb.setLength(0)
                sb.append(startTimeLabel).append(": ").append(dateTimeFormat.format(date))
                startTimeView.text = sb.toString()
                startTimeView.visibility = View.VISIBLE
            } else {
                startTimeView.visibility = View.GONE
            }
            sb.setLength(0)
            // Builds text such as "5 tasks, 3 connections" from the counts and labels.
            sb.append(data.tasks).append(' ').append(tasksLabel)
                    .append(", ").append(data.conns).append(' ').append(connsLabel)
            // Progress is added only for projects with a non-negative progress value, and a
            // completed entry always shows 100, e.g. progress 40 with completed set gives ",
            // progress 100%".
            if (isProject && data.progress >= 0) {
                sb.append(", ").append(progressLabel).append(' ')
                        .append(if (data.completed) 100 else data.progress).append('%')
            }
            taskCountView.text = sb.toString()
            durationView.text = Utils.getDurationString(ctx, data.duration)
            // Compares against markedId at bind time, so only the row holding that id is
            // highlighted.
            view.setBackgroundColor(if (data.id != markedId) mUnmarkedColor else mMarkedColor)
        }

        /**
         * Resets the click values and hides the optional groups so a recycled row shows nothing
         * stale until setData runs for newPosition.
         */
        fun clear(newPosition: Int) {
            cursorPosition = newPosition
            cursorItemId = -1
            tasks = 0
            lastChanged = 0
            calendarEntries = 0
            nameView.text = ""
            cloudSyncGroup.visibility = View.GONE
            cloudSyncUnsaved.visibility = View.GONE
            gTasksView.visibility = View.GONE
            calendarGroup.visibility = View.GONE
            filenameView.text = ""
            startTimeView.visibility = View.GONE
            taskCountView.text = ""
            durationView.text = ""
        }
    }
}
