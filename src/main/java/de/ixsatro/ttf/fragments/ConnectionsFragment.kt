/*
 * Shows a schedule's connections in a list, with a status line naming the sort order and any task
 * filter. Tapping a row opens an edit dialog, and a long press offers deletion through a
 * confirmation dialog. setProject stores the task data, rebuilds the sorted list and the status
 * text through update(prj), and then installs a fresh adapter. update(recalc) repeats that rebuild
 * only when asked and always refreshes the rows. Both dialogs receive the connection id under the
 * "conns" key, and deletion goes through the activity-scoped ScheduleViewModel.
 */
package de.ixsatro.ttf.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Connection
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.TaskData
import de.ixsatro.ttf.dialogs.SortConnectionsDialog
import de.ixsatro.ttf.gantt.AbstractProjectFragment
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

class ConnectionsFragment : AbstractProjectFragment(), AdapterView.OnItemClickListener {

	private var mAdapter: ConnectionsAdapter? = null
	private var mTaskData: TaskData? = null
	private var mConnections: ArrayList<Connection>? = null
	private var mListView: ListView? = null
	private val sb = StringBuilder()
	private var mStatusView: TextView? = null
	private lateinit var mSortArray: Array<String>
	private lateinit var mSortedByStr: String
	private lateinit var mFilterStr: String
	private lateinit var mStartStart: String
	private lateinit var mEndEnd: String
	private lateinit var mEndStart: String

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val rootView = inflater.inflate(R.layout.connections_overview, container, false)
		val listView = rootView.findViewById<ListView>(R.id.list)
		// The header reuses the row layout as column titles and is added as not selectable.
		// Because the ListView wraps the adapter, the ids passed to the click and context-menu
		// handlers still come from ConnectionsAdapter.getItemId.
		listView.addHeaderView(
			inflater.inflate(R.layout.list_item_connections_list, mListView, false),
			null, false
		)
		// mAdapter may still be null at this point; setProject installs the real adapter later.
		listView.adapter = mAdapter
		listView.emptyView = rootView.findViewById(R.id.empty)
		// Converts 5 dp to pixels: at density 2.0 this is 10 px, and at 1.5 it is 7.5, which
		// rounds to 8.
		listView.dividerHeight = (5 * resources.displayMetrics.density).roundToInt()
		listView.onItemClickListener = this
		registerForContextMenu(listView)
		mListView = listView
		// on large screens the connection types are written out, otherwise abbreviated
		val isLong = resources.getInteger(R.integer.screen_size) == 2
		mEndEnd = if (isLong) getString(R.string.connection_end_end) else "E-E"
		mEndStart = if (isLong) getString(R.string.connection_end_start) else "E-S"
		mStartStart = if (isLong) getString(R.string.connection_start_start) else "S-S"
		mStatusView = rootView.findViewById(R.id.sort_and_filter_status)
		mSortArray = resources.getStringArray(R.array.sort_connections)
		mSortedByStr = getString(R.string.sorted_by)
		mFilterStr = getString(R.string.filter)
		return rootView
	}

	override fun onCreateContextMenu(
		menu: ContextMenu,
		v: View,
		menuInfo: ContextMenu.ContextMenuInfo?
	) {
		val inflater = activity?.menuInflater
		inflater?.inflate(R.menu.connections_context, menu)
		return
	}

	override fun onContextItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == R.id.delete_connection) {
			val info: AdapterView.AdapterContextMenuInfo =
				item.menuInfo as AdapterView.AdapterContextMenuInfo
			val bundle = Bundle(1)
			// info.id is the connection id of the long-pressed row, taken from getItemId, not its
			// position.
			bundle.putLong("conns", info.id)
			val dialog = DeleteConnectionConfirmation()
			dialog.arguments = bundle
			dialog.show(childFragmentManager, "dcc")
			true
		} else {
			super.onContextItemSelected(item)
		}
	}

	override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
		val bundle = Bundle(1)
		bundle.putLong("conns", id)
		// Falls back to manual mode when no project is loaded.
		val manual = viewModel.mProject?.isManual ?: true
		bundle.putBoolean("manual", manual)
		val dialog = EditConnectionDialog()
		dialog.arguments = bundle
		dialog.show(childFragmentManager, "ecd")
		return
	}

	/**
	 * Passes a task chosen elsewhere to an open sort dialog as its filter. Nothing happens if no
	 * dialog has that tag or the id matches no task.
	 */
	override fun zoomToTask(taskId: Long, pos: Int, rezoom: Boolean) {
		val frg = activity?.supportFragmentManager?.findFragmentByTag("de.ixsatro.ttf.sort.conns")
		val sort = frg as? SortConnectionsDialog
		if (sort != null) {
			val task = viewModel.mProject?.get(taskId)
			if (task != null)
				sort.setFilterTaskId(taskId, task.name)
		}
	}

	/**
	 * The negative button only closes the dialog. The positive button deletes the connection whose
	 * id was stored in the arguments.
	 */
	class DeleteConnectionConfirmation: DialogFragment() {

		private val viewModel: ScheduleViewModel by activityViewModels()

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			return AlertDialog.Builder(activity)
				.setTitle(R.string.delete)
				.setNegativeButton(R.string.delete_no, null)
				.setPositiveButton(R.string.delete_yes) { _: DialogInterface, _: Int ->
					arguments?.let {
						val id = it.getLong("conns")
						viewModel.deleteConnection(id)
					}
				}
				.create()
		}
	}

	/**
	 * With a null project the hint is left as it is, but update still clears the list and an empty
	 * adapter is installed.
	 */
	override fun setProject(prj: Schedule?, recalcOnly: Boolean) {
		if (prj != null) {
			mTaskData = prj.taskData
			view?.findViewById<View?>(R.id.hint_deactivated_connections)?.
				visibility = if (prj.hasDeactivatedConnections()) View.VISIBLE else View.GONE
		}
		update(prj)
		// A new adapter is created on every call, so the list restarts from the freshly sorted
		// connections.
		mAdapter = ConnectionsAdapter()
		mListView?.adapter = mAdapter
	}

	override fun getSortClassName(): String? {
		return SortConnectionsDialog::class.java.name
	}

	// position of the sort mode in the sort names array, 0 if unknown
	private fun idx(s: Int): Int {
		// A mode found at index 2 yields 2. A mode missing from the list yields 0 instead of -1,
		// so indexing mSortArray stays in range.
		return Schedule.SORT_FOR_CONNECTIONS.indexOf(s).let { if (it == -1) 0 else it }
	}

	private fun update(prj: Schedule?) {
		// Cleared first so that a null project leaves the list empty.
		mConnections = null
		if (prj != null) {
			mConnections = prj.sortedConnections
			val pred = prj.predecessorSort
			val succ = prj.successorSort
			val ascPred = prj.isPredecessorSortAscending
			val ascSucc = prj.isSuccessorSortAscending
			val iPred = idx(pred)
			val iSucc = idx(succ)
			// Produces text such as the sorted-by label, the predecessor sort name with an up
			// arrow for ascending or a down arrow for descending, a comma, and the successor sort
			// name with its own arrow.
			sb.append(mSortedByStr).append(' ').append(mSortArray[iPred])
				.append(if (ascPred) '\u2191' else '\u2193').append(", ").append(mSortArray[iSucc])
				.append(if (ascSucc) '\u2191' else '\u2193')
			// The filter line is added only when connectionFilter resolves to an existing task.
			val task = prj[prj.connectionFilter]
			if (task != null) {
				sb.append('\n').append(mFilterStr).append(' ').append(task.name)
			}
			mStatusView?.text = sb.toString()
			// The builder is a shared field, so it is emptied here so that the next call starts
			// fresh.
			sb.setLength(0)
		}
	}

	/**
	 * When recalc is false, only the existing rows are redrawn from the current list.
	 */
	override fun update(recalc: Boolean) {
		if (recalc)
			update(viewModel.mProject)
		mAdapter?.notifyDataSetChanged()
	}

	override fun canSort(): Boolean {
		return true
	}

	override fun markTask(taskId: Long) {
	}

	inner class ConnectionsAdapter : BaseAdapter() {

		/**
		 * pos must lie within 0 until getCount(), or ArrayList.get throws.
		 */
		private fun getConnection(pos: Int): Connection? {
			return mConnections?.get(pos)
		}

		override fun getCount(): Int {
			return mConnections?.size ?: 0
		}

		override fun getItem(pos: Int): Any? {
			return getConnection(pos)
		}

		override fun getItemId(pos: Int): Long {
			// Long.MIN_VALUE marks a row with no connection behind it.
			return getConnection(pos)?.id ?: Long.MIN_VALUE
		}

		override fun getView(pos: Int, old: View?, parent: ViewGroup): View {
			val ctx = parent.context
			var v = old
			if (null == v) {
				v = LayoutInflater.from(ctx).inflate(
					R.layout.list_item_connections_list,
					parent, false
				)
				// Each child view is cached as a tag keyed by its own id, so recycled rows skip
				// findViewById.
				v.setTag(R.id.predecessor, v.findViewById(R.id.predecessor))
				v.setTag(R.id.successor, v.findViewById(R.id.successor))
				v.setTag(R.id.type, v.findViewById(R.id.type))
				v.setTag(R.id.delay, v.findViewById(R.id.delay))
				v.setTag(R.id.warning, v.findViewById(R.id.warning))
			}
			// Without task data, the row is returned without being filled in.
			if (mTaskData != null) {
				val conn = getConnection(pos)
				if (conn != null) {
					val pred = v.getTag(R.id.predecessor) as TextView
					val succ = v.getTag(R.id.successor) as TextView
					val type = v.getTag(R.id.type) as TextView
					val delay = v.getTag(R.id.delay) as TextView
					pred.text = conn.fromTask.name
					succ.text = conn.toTask.name
					// 0: start-start, 1: end-end, 2: end-start
					type.text = when (conn.type) {
						0 -> mStartStart
						1 -> mEndEnd
						2 -> mEndStart
						else -> ""
					}
					// A delay of 0 shows just "-", a delay of -90 shows "-" followed by
					// SplitTime(90), and a positive delay has no prefix.
					delay.text = if (conn.delay == 0)
						"-"
					else
						(if (conn.delay > 0) "" else "-") + Schedule.SplitTime(conn.delay.absoluteValue)
					(v.getTag(R.id.warning) as ImageView).let {
						// The warning icon appears only for inactive connections.
						it.visibility = if (conn.isActive) View.GONE else View.VISIBLE
					}
				}
			}
			return v
		}
	}

	companion object {
		private const val sArrowUp = '\u2191'
		private const val sArrowDown = '\u2193'
	}
}
