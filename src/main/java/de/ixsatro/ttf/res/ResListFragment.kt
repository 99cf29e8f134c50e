/*
 * Shows the shared view model's sorted resources as a list, one row per resource with its name,
 * type label and cost range, under a header row built here. Each emission of the sorted list
 * replaces the adapter, which reads the currency symbol at that moment. A tap passes the resource
 * to the parent AbstractResFragment for editing. Deleting takes two context menu selections: the
 * delete item stores the row id, then the yes item asks the view model to delete that id.
 */
package de.ixsatro.ttf.res

import android.content.Context
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.ResourceCost
import de.ixsatro.ttf.util.Utils

import java.text.DecimalFormat

class ResListFragment : Fragment(R.layout.res_view), AdapterView.OnItemClickListener {
	private class ResAdapter(
		val ctx: Context,
		list: List<Resource>
	) : ArrayAdapter<Resource>(ctx, R.layout.res_listitem, list) {
		/**
		 * Indexed by Resource.type; getView falls back to an empty label when the type is outside
		 * the array.
		 */
		private val resourceTypeNames = ctx.resources.getStringArray(R.array.resource_types)
        /**
         * Assigned by the fragment right after construction; "?" stays when the view model has no
         * currency yet.
         */
        var currencySymbol : String = "?"
        private val resCostFormat: DecimalFormat = Utils.getResCostFormat()

		/**
		 * This id reaches AdapterContextMenuInfo.id, which the delete action stores; a null item
		 * gives Long.MIN_VALUE.
		 */
		override fun getItemId(position: Int): Long {
			val item = getItem(position)
			return item?.id ?: Long.MIN_VALUE
		}

        /**
         * Fills res_cost_formatted with the formatted standard rate, the currency symbol and the
         * unit text that AbstractResFragment.getFmtStr gives for rateStandardFormat.
         */
        private fun getCostString(adapter: ResAdapter, cost: ResourceCost) : String {
            return adapter.ctx.getString(R.string.res_cost_formatted,
                adapter.resCostFormat.format(cost.rateStandard),
                adapter.currencySymbol,
                AbstractResFragment.getFmtStr(cost.rateStandardFormat))
        }

        /**
         * Finds the cheapest and dearest entries by rateStandardPerMinute in one pass; with
         * per-minute rates 1, 0.5 and 2 it prints the 0.5 entry, " - ", then the 2 entry. A null
         * or empty list gives "-".
         */
        private fun getCostRange(res: Resource): String
        {
            return res.costList?.let { costList ->
                var cMin : ResourceCost? = null
                var cMax : ResourceCost? = null
                costList.forEach { cost ->
                    if (cMin == null || cost.rateStandardPerMinute < cMin!!.rateStandardPerMinute)
                        cMin = cost
                    if(cMax == null || cost.rateStandardPerMinute > cMax!!.rateStandardPerMinute)
                        cMax = cost
                }
                return cMin?.let { min ->
                    cMax?.let { max ->
                        if(min != max) {
                            getCostString(this, min) + " - " + getCostString(this, max)
                        } else {
                            getCostString(this, min)
                        }
                    }
                } ?: "-"
            } ?: "-"
        }

        override fun getView(
			position: Int,
			convertView: View?,
			parent: ViewGroup
		): View {
			var view = convertView
			// A recycled row is reused as is and only its three texts are overwritten below.
			if (view == null) {
				val lif = LayoutInflater.from(parent.context)
				view = lif.inflate(R.layout.res_listitem, parent, false)
			}
			val item = getItem(position)
			if (item != null) {
				(view!!.findViewById<View>(R.id.text1) as TextView).text = item.name
				(view.findViewById<View>(R.id.text2) as TextView).text =
					resourceTypeNames.getOrNull(item.type) ?: ""
                (view.findViewById<View>(R.id.text3) as TextView).text =
                    getCostRange(item)
            }
			return view!!
		}
	}

	private val viewModel: ScheduleViewModel by activityViewModels()
	/**
	 * Holds the row id from the delete selection until the yes selection uses it; -1L until then.
	 */
	private var mClickedItemId = -1L

	private lateinit var mAdapter: ResAdapter
	private lateinit var mListView: ListView

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
	    val ctx = view.context
		mListView = view.findViewById(android.R.id.list)
		val header = view.findViewById<View>(R.id.header)
		header.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.button_bar_background, ctx.theme))
		(header.findViewById<View>(R.id.text1) as TextView).setText(R.string.res_name)
		(header.findViewById<View>(R.id.text2) as TextView).setText(R.string.res_type)
        (header.findViewById<View>(R.id.text3) as TextView).setText(R.string.res_cost)

        mListView.onItemClickListener = this
		mListView.emptyView = view.findViewById(android.R.id.empty)
		registerForContextMenu(mListView)

		// The observer rebuilds the adapter and reads the currency symbol on every list emission,
		// so a currency change alone does not redraw the rows.
		viewModel.sortedResourceList.observe(viewLifecycleOwner) { list ->
		    mAdapter = ResAdapter(ctx, list)
            mAdapter.currencySymbol = viewModel.currency.value?.second ?: "?"
			mListView.adapter = mAdapter
		}
	}

	override fun onItemClick(
		parent: AdapterView<*>?,
		view: View?,
		position: Int,
		id: Long
	) {
        // Does nothing when the parent fragment is not an AbstractResFragment.
        mAdapter.getItem(position)?.let { (parentFragment as? AbstractResFragment)?.editResource(it) }
	}

	override fun onCreateContextMenu(
		menu: ContextMenu,
		v: View,
		menuInfo: ContextMenu.ContextMenuInfo?
	) {
		val mi = MenuInflater(v.context)
		mi.inflate(R.menu.res_delete_context, menu)
	}

	/**
	 * Any item in res_group is reported as handled; items from other groups return false so other
	 * handlers get them.
	 */
	override fun onContextItemSelected(item: MenuItem): Boolean {
		return if (item.groupId == R.id.res_group) {
			when (item.itemId) {
				R.id.delete -> {
					val aci =
						item.menuInfo as AdapterView.AdapterContextMenuInfo
					// Only records the id; nothing is deleted until the yes item is selected.
					mClickedItemId = aci.id
				}
				R.id.yes -> viewModel.deleteResource(mClickedItemId)
			}
			true
		} else false
	}
}
