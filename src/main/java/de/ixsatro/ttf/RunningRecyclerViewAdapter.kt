/*
 * Shows running schedules as a list of rows that fill in as their data arrives. When a row is
 * bound, its holder is reset to the new position and handed to mainViewModel.fetchRunning as the
 * RunEntryCallback, whose setData fills the views. setData also records the row's id and start
 * time by position in two sparse arrays, which getItemId and getContextMenuAdapter read.
 * updateCursor empties those arrays and sets the row count, so stale ids are not served after the
 * data changes.
 */
package de.ixsatro.ttf

import android.content.Context
import android.text.format.DateUtils.FORMAT_ABBREV_ALL
import android.text.format.DateUtils.FORMAT_ABBREV_MONTH
import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_TIME
import android.text.format.DateUtils.FORMAT_SHOW_YEAR
import android.text.format.DateUtils.formatDateRange
import android.text.format.DateUtils.formatDateTime
import android.util.SparseLongArray
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.ixsatro.ttf.ShowActiveScheduleActivity.Companion.updateProgressBar
import de.ixsatro.ttf.sync.SyncSupport.getAppTimestamp
import de.ixsatro.ttf.sync.SyncSupport.isSynced
import de.ixsatro.ttf.views.AbstractRecyclerViewAdapter

class RunningRecyclerViewAdapter
(
	private val ctx: Context,
	private val onRunningClicked: OnRunningClicked,
	private val mainViewModel: MainViewModel
) : AbstractRecyclerViewAdapter<RecyclerView.ViewHolder>() {

	// Carries the row's start time along with the usual position and id, so context menu handlers
	// can read it without another lookup.
	class RunningContextMenuInfo(targetView: View, val position: Int, val id: Long, val starttime: Long) : AdapterView.AdapterContextMenuInfo(targetView, position, id)

	interface OnRunningClicked {
		fun onRunningClicked(id: Long, lastChanged: Long, calendarEntries: Int)
	}

	// Set only by updateCursor and returned by getItemCount.
	private var itemCount = 0
	var isSiSyInstalled = false
	// Keyed by adapter position and written only in setData, so a position that has not received
	// its data yet has no entry.
	private val idArray = SparseLongArray()
	private val startTimeArray = SparseLongArray()
	private val mUnmarkedColor = ContextCompat.getColor(ctx, android.R.color.transparent)
	private val mMarkedColor = ContextCompat.getColor(ctx, R.color.ps_accent)
	// The row whose id equals this gets the accent background. setData reads it, so a change shows
	// only once rows are rebound.
	var markedId: Long = -1

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		val holder = inflater.inflate(R.layout.main_started, parent, false)
		return RunningViewHolder(holder, onRunningClicked)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as RunningViewHolder).clear(position)
		mainViewModel.fetchRunning(position, holder)
	}

	inner class RunningViewHolder(val view: View, val onItemClickListener: OnRunningClicked) : RecyclerView.ViewHolder(view), MainViewModel.RunEntryCallback {
		private val nameView: TextView = view.findViewById(R.id.schedule_name)

		private val descriptionView: TextView = view.findViewById(R.id.schedule_description)

		private val timesView: TextView = view.findViewById(R.id.schedule_times)

		private val cloudSyncGroup: View = view.findViewById(R.id.simple_sync)
		private val cloudSyncTimestamp: TextView = view.findViewById(R.id.timestamp_app)
		private val cloudSyncUnsaved: TextView = view.findViewById(R.id.simple_sync_unsaved)

		private val calendarGroup: View = view.findViewById(R.id.gcalendar)
		private val calendarText: TextView = view.findViewById(R.id.gcalendar_text)

		private val progressBar: ProgressBar = view.findViewById(R.id.schedule_started_progress)
		private val progressText: TextView = view.findViewById(R.id.schedule_started_progress_text)

		private var cursorPosition = -1
		private var cursorItemId: Long = -1
		private var lastChanged: Long = 0

		private var calendarEntries = 0

		init {
			// Reads the fields at click time, so a click before setData arrives passes id -1.
			view.setOnClickListener { onItemClickListener.onRunningClicked(cursorItemId, lastChanged, calendarEntries) }
			view.isLongClickable = true
		}

		override fun setData(data: MainViewModel.RunEntry) {
			val id = data.id
			idArray.put(cursorPosition, id)
			cursorItemId = id
			lastChanged = data.lastChanged
			calendarEntries = data.calendarEntries
			val startTime = data.startTime
			startTimeArray.put(cursorPosition, startTime)
			val finishTime = data.finishTime
			nameView.text = data.name

			// The cloud sync block appears only when isSiSyInstalled is true and isSynced reports
			// the id as synced.
			val showCloudSync = isSiSyInstalled && isSynced(id, true)
			cloudSyncGroup.visibility = if (showCloudSync) VISIBLE else GONE
			if (showCloudSync) {
				val appTs = getAppTimestamp(ctx, id, 2)
				val lastChanged = data.lastChanged
				// A zero app timestamp is shown as "-" rather than as a formatted date.
				val s = if (appTs != 0L) formatDateTime(ctx, appTs, FORMAT_SHOW_TIME or FORMAT_SHOW_DATE or FORMAT_ABBREV_ALL) else "-"
				cloudSyncTimestamp.text = ctx.getString(R.string.simple_sync_format, s)
				// The unsaved marker appears when the entry changed after the app timestamp. For
				// example, lastChanged 5000 and appTs 4000 show it. With appTs 0, any positive
				// lastChanged shows it.
				cloudSyncUnsaved.visibility = if (lastChanged > appTs) VISIBLE else GONE
			}

			val entries = data.gCalStatus
			val showCalendarSync = entries != 0
			calendarGroup.visibility = if (showCalendarSync) VISIBLE else GONE
			// A gCalStatus of 1 shows the added text; any other nonzero value shows the
			// synchronized text.
			if (showCalendarSync) calendarText.setText(if (entries == 1) R.string.added_to_calendar else R.string.gcalendar_synchronized)

			val description = data.description
			if (description.isEmpty()) {
				descriptionView.visibility = GONE
			} else {
				descriptionView.visibility = VISIBLE
				descriptionView.text = description
			}

			timesView.text = formatDateRange(ctx, startTime, finishTime, FORMAT_SHOW_TIME or FORMAT_SHOW_YEAR or FORMAT_SHOW_DATE or FORMAT_ABBREV_MONTH)
			// Passes the schedule length as finishTime minus startTime. The paused label is given
			// only when the entry is paused, otherwise null.
			updateProgressBar(progressBar, progressText, finishTime - startTime, startTime, if (data.isPaused) ctx.getString(R.string.is_paused) else null)

			view.setBackgroundColor(if (id != markedId) mUnmarkedColor else mMarkedColor)
		}

		fun clear(newPosition: Int) {
			cursorPosition = newPosition
			cursorItemId = -1
			lastChanged = 0
			calendarEntries = 0
		}
	}

	override fun getItemId(position: Int): Long {
		// Gives -1 for positions not yet bound since the last updateCursor.
		return idArray[position, -1]
	}

	override fun getContextMenuAdapter(targetView: View, position: Int): AdapterView.AdapterContextMenuInfo {
		// The start time defaults to 0 when the position has not been bound.
		val starttime = startTimeArray[position, 0]
		return RunningContextMenuInfo(targetView, position, getItemId(position), starttime)
	}

	// Clearing drops ids and start times stored for the old data; notifyDataSetChanged rebinds the
	// rows, which fills both arrays again.
	fun updateCursor(itemCount: Int) {
		idArray.clear()
		startTimeArray.clear()
		this.itemCount = itemCount
		notifyDataSetChanged()
	}

	override fun getItemCount(): Int = itemCount
}
