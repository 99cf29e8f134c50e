/*
 * Shows the selected resource's availability entries in one list and its calendar's free times,
 * valid periods and working-hours overrides in a second list. Both lists are rebuilt whenever the
 * shared activity view model emits a new resource or calendar. Clicking an availability row or the
 * add button opens ResAvailDialog, with the entry's fields as arguments when its id is found.
 * Deleting takes two context-menu steps: "delete" remembers the long-pressed row id, and a later
 * "yes" passes that id to the view model.
 */
package de.ixsatro.ttf.res

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Pair
import android.view.ContextMenu
import android.view.ContextMenu.ContextMenuInfo
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.AdapterContextMenuInfo
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.calendar.Period
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.calendar.WorkWeekEntryPeriods
import de.ixsatro.ttf.calendar.WorkWeekParentPeriods
import de.ixsatro.ttf.core.Resource

class ResAvailFragment : Fragment(R.layout.res_avail), OnItemClickListener, OnClickListener {

    private val viewModel: ScheduleViewModel by activityViewModels()

    private lateinit var mListView: ListView
    /**
     * Row id remembered by the "delete" context item until "yes" is chosen; it stays
     * Long.MIN_VALUE until a delete has been picked.
     */
    private var mClickedItemId = Long.MIN_VALUE

    /**
     * The list is kept public so editAvailability can look an entry up by id instead of by list
     * position.
     */
    private class ResAvAdapter(ctx: Context, val list: List<Resource.Availability>) :
        ArrayAdapter<Resource.Availability>(
            ctx, R.layout.res_av_listitem,
            list
        ) {
        /**
         * Returns the availability's own id, so the id ListView reports in clicks and context-menu
         * info is that id; a missing item gives Long.MIN_VALUE.
         */
        override fun getItemId(position: Int): Long {
            return getItem(position)?.id ?: Long.MIN_VALUE
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val ctx = parent.context

            // A recycled row is reused as is; its texts are overwritten below only when an item
            // exists.
            val view = convertView ?: LayoutInflater.from(ctx)
                .inflate(R.layout.res_av_listitem, parent, false)

            val item = getItem(position)
            // Shows the entry's from/to range and its units through the percent_value format
            // string.
            if (item != null) {
                (view.findViewById(R.id.text1) as TextView).text = DateUtils.formatDateRange(
                    ctx, item.from, item.to,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                            or DateUtils.FORMAT_ABBREV_ALL
                )
                (view.findViewById(R.id.text2) as TextView).text =
                    ctx.resources.getString(R.string.percent_value, item.units)
            }
            return view
        }
    }

    /**
     * Concatenates three sources into one position space: free times first, then valid periods,
     * then overrides. For example, with 2 free, 3 valid and 1 override, the count is 6, position 4
     * maps to mValidList[2] and position 5 maps to mOverrideList[0].
     */
    private class WwAdapter(private val mCalendar: PrjCalendar) : BaseAdapter() {
        private val mValidList: ArrayList<Period>
        private val mOverrideList: ArrayList<Pair<WorkWeekParentPeriods, WorkWeekEntryPeriods>>
        /**
         * This is a getter, not a stored list, so every access asks the calendar for its free
         * times again; the counts and offsets depend on that result staying stable between calls.
         */
        private val free: ArrayList<Period>
            get() = mCalendar.getFreeTimes().timePeriods

        override fun getCount(): Int {
            return free.size + mValidList.size + mOverrideList.size
        }

        override fun getItem(pos: Int): Any {
            val fSize = free.size
            val lSize = mValidList.size
            return when {
                pos < fSize -> free[pos]
                pos < fSize + lSize -> mValidList[pos - fSize]
                else -> mOverrideList[pos - (fSize + lSize)]
            }
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getView(pos: Int, convertView: View?, group: ViewGroup): View {
            val ctx = group.context

            val view = convertView ?: LayoutInflater.from(ctx)
                .inflate(R.layout.res_ww_listitem, group, false)

            val item = getItem(pos)

            val text1 = view.findViewById(R.id.text1) as TextView
            val text2 = view.findViewById(R.id.text2) as TextView
            val text3 = view.findViewById(R.id.text3) as TextView

            if (item is Period) {
                // Free-time values are multiplied by 60000 and the other periods by 1000 to get
                // milliseconds. For example, a free start of 30 becomes 1,800,000 ms, while a
                // valid-period start of 30 becomes 30,000 ms.
                val isFree = pos < free.size
                text1.text = item.name
                text2.text = DateUtils.formatDateRange(
                    ctx,
                    item.start * if (isFree) 60000L else 1000L,
                    item.end * if (isFree) 60000L else 1000L,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                            or DateUtils.FORMAT_ABBREV_ALL
                )
                text3.setText(if (isFree) R.string.available_not else R.string.available)
            } else {
                // Anything that is not a Period is an override pair; the row shows the parent's
                // name and only its first time period.
                item as Pair<WorkWeekParentPeriods, WorkWeekEntryPeriods>
                val period = item.first.timePeriods[0]
                text1.text = item.first.name
                text2.text = DateUtils.formatDateRange(
                    ctx, period.start * 1000L,
                    period.end * 1000L,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                            or DateUtils.FORMAT_ABBREV_ALL
                )
                text3.setText(R.string.changed_work_hours)
            }

            return view
        }

        /**
         * When there are no valid periods, an empty list is used. The override map is copied into
         * a list in its iteration order so that it can be indexed by position.
         */
        init {
            val validPeriods = mCalendar.getValidPeriods()
            mValidList = validPeriods?.timePeriods ?: ArrayList(1)

            val woHours = mCalendar.getWorkingHoursOverrides()
            mOverrideList = ArrayList<Pair<WorkWeekParentPeriods, WorkWeekEntryPeriods>>(woHours.size)
            for (entry in woHours.entries) {
                mOverrideList.add(Pair(entry.key, entry.value))
            }
        }
    }

    /**
     * Assigned only when a non-null resource arrives, so readers must check isInitialized first.
     */
    private lateinit var mAdapter: ResAvAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = view.context
        mListView = view.findViewById(R.id.avail_list)
        val mInflater = LayoutInflater.from(ctx)
        val header = mInflater
            .inflate(R.layout.res_av_listitem, mListView, false)
        (header.findViewById(R.id.text1) as TextView).setText(R.string.res_from_to_available)
        (header.findViewById(R.id.text2) as TextView).setText(R.string.res_units)
        // The header occupies list position 0, so click positions are shifted by one; clicks are
        // resolved by id instead.
        mListView.addHeaderView(header)

        mListView.setOnItemClickListener(this)
        mListView.setEmptyView(view.findViewById(R.id.avail_empty))

        registerForContextMenu(mListView)

        val wwListView = view.findViewById<ListView>(R.id.list_exceptions)
        val wwHeader = mInflater
            .inflate(R.layout.res_ww_listitem, wwListView, false)
        (wwHeader.findViewById(R.id.text1) as TextView).setText(R.string.name)
        (wwHeader.findViewById(R.id.text2) as TextView).setText(R.string.res_from_to)
        (wwHeader.findViewById(R.id.text3) as TextView).setText(R.string.res_type)
        wwListView.addHeaderView(wwHeader)

        val add = view.findViewById<View>(R.id.add)
        add.setOnClickListener(this)

        // Each emission builds a fresh adapter from the resource's availability list, treating a
        // null list as empty; a null resource clears the list.
        viewModel.selectedResource.observe(viewLifecycleOwner) { resource ->
            if (resource != null) {
                val list: List<Resource.Availability> = resource.getAvailabilityList() ?: emptyList()
                mAdapter = ResAvAdapter(ctx, list)
                mListView.adapter = mAdapter
            } else {
                mListView.adapter = null
            }
            // The add button is disabled only for a resource whose id is -1; it stays enabled when
            // no resource is selected.
            add.isEnabled = !(resource != null && resource.id == -1L)
        }

        viewModel.selectedResourceCalendar.observe(viewLifecycleOwner) { calendar ->
            if (calendar != null) {
                val free = calendar.getFreeTimes()
                val valid = calendar.getValidPeriods()
                val woHours =
                    calendar.getWorkingHoursOverrides()
                // The exceptions list is hidden when free times, valid periods (absent or empty)
                // and overrides are all empty.
                if (free.timePeriods.isEmpty() &&
                    (valid == null || valid.timePeriods.isEmpty())
                    && woHours.isEmpty()
                ) {
                    wwListView.visibility = View.GONE
                } else {
                    wwListView.adapter = getWwAdapter(calendar)
                    wwListView.visibility = View.VISIBLE
                }
            } else {
                wwListView.adapter = null
                wwListView.visibility = View.GONE
            }
        }
    }

    private fun getWwAdapter(c: PrjCalendar): WwAdapter {
        return WwAdapter(c)
    }

    private fun editAvailability(id: Long) {
        val dialog = ResAvailDialog()
        val args = Bundle()
        // If no adapter has been set yet or the id is not found, the dialog gets an empty bundle.
        val avlbl = if (::mAdapter.isInitialized) mAdapter.list.firstOrNull { it.id == id } else null
        if (avlbl != null) {
            args.putLong("_id", avlbl.id)
            args.putLong("starttime", avlbl.from)
            args.putLong("endtime", avlbl.to)
            args.putInt("type", avlbl.units)
        }
        dialog.arguments = args
        dialog.show(parentFragmentManager, "de.ixsatro.ttf.resavaildialog")
    }

    /**
     * The id comes from ResAvAdapter.getItemId, i.e. the availability id rather than the row
     * position.
     */
    override fun onItemClick(a: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        editAvailability(id)
    }

    /**
     * Passes Long.MIN_VALUE, which matches no entry unless one has that id, so the dialog opens
     * without entry fields.
     */
    override fun onClick(v: View?) {
        // add item
        if (v?.id == R.id.add) editAvailability(Long.MIN_VALUE)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menu_info: ContextMenuInfo?) {
        // The menu is inflated fresh for every long press on the registered availability list.
        val inflater = MenuInflater(v.context)
        inflater.inflate(R.menu.res_avail_delete_context, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Only items in avail_group are consumed; both steps of the delete sequence are handled
        // here.
        if (item.groupId == R.id.avail_group) {
            when (item.itemId) {
                R.id.delete -> {
                    // The id from the context-menu info is the availability id, because
                    // ResAvAdapter.getItemId returns it.
                    mClickedItemId = (item.menuInfo as AdapterContextMenuInfo).id
                }
                R.id.yes -> {
                    // Uses the id stored by an earlier "delete"; if none was chosen,
                    // Long.MIN_VALUE is passed.
                    viewModel.deleteAvailability(mClickedItemId)
                }
            }
            return true
        }
        // Items from other groups are returned unconsumed so other handlers can process them.
        return false
    }
}
