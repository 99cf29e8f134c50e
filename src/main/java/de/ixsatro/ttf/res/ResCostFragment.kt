/*
 * Shows the cost entries of the resource selected in the shared activity view model as a list with
 * a column header row, and opens a ResCostDialog to add or edit an entry. Two observers drive it:
 * the currency observer sets the number format and symbol, and the resource observer builds a new
 * adapter that shares that same format object. Item clicks and the add button both go through
 * editCost. Deletion takes two context menu picks, delete and then yes, which must come in that
 * order because the first stores the id the second uses.
 */
package de.ixsatro.ttf.res

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.ResourceCost
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency

class ResCostFragment : Fragment(R.layout.res_cost), AdapterView.OnItemClickListener,
    View.OnClickListener {

    private lateinit var mAdapter: ResCostAdapter
    private lateinit var mListView: ListView
    private val viewModel: ScheduleViewModel by activityViewModels()
    /**
     * Set by the delete menu item and read by the yes item; it stays -1 until delete has been
     * picked.
     */
    private var mClickedItemId: Long = -1
    /**
     * One instance is shared with every adapter, so changing its digits in the currency observer
     * changes how existing rows format.
     */
    private var mFloatFormat = DecimalFormat.getNumberInstance()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = view.context

        mListView = view.findViewById(R.id.cost_list)
        // The header reuses the row layout so its labels line up with the row columns; the first
        // column has no label.
        val costHeader =
            LayoutInflater.from(context).inflate(R.layout.res_cost_listitem, mListView, false)
        costHeader.findViewById<TextView>(R.id.text1).text = ""
        costHeader.findViewById<TextView>(R.id.text2).setText(R.string.res_rate_std)
        costHeader.findViewById<TextView>(R.id.text3).setText(R.string.res_rate_ovr)
        costHeader.findViewById<TextView>(R.id.text4).setText(R.string.res_cost_per_use)
        mListView.addHeaderView(costHeader)
        mListView.onItemClickListener = this
        mListView.emptyView = view.findViewById(R.id.cost_empty)
        registerForContextMenu(mListView)
        val add = view.findViewById<View>(R.id.add)
        add.setOnClickListener(this)
        // The first value of the pair is passed to Currency.getInstance and the second is used as
        // the symbol. An unknown code makes getInstance throw, so the format falls back to 2
        // digits, showing 3.5 as 3.50.
        viewModel.currency.observe(viewLifecycleOwner) { pair ->
            var digits = 2
            try {
                digits = Currency.getInstance(pair.first).defaultFractionDigits
            } catch (ignored: Exception) {
            }
            mFloatFormat.maximumFractionDigits = digits
            mFloatFormat.minimumFractionDigits = digits
            // The currency can arrive before any resource, when no adapter exists yet; the adapter
            // reads the symbol later when it is built.
            if (::mAdapter.isInitialized) {
                mAdapter.currencySymbol = pair.second
                mAdapter.notifyDataSetChanged()
            }
        }
        viewModel.selectedResource.observe(viewLifecycleOwner) { resource ->
            if (resource != null) {
                // A new adapter is built for each emitted resource, and a null cost list shows as
                // an empty list.
                mAdapter = ResCostAdapter(context, mFloatFormat, resource.costList ?: emptyList())
                mAdapter.currencySymbol = viewModel.currency.value?.second ?: "?"
                mListView.adapter = mAdapter
                // Any type other than 2 shows both rate columns; type 2 shows "-" in them.
                mAdapter.mIsNoCost = resource.type != 2
            } else {
                mListView.adapter = null
            }
            // Add is disabled only for a selected resource with id -1; it stays enabled when
            // nothing is selected.
            add.isEnabled = !(resource != null && resource.id == -1L)
        }
    }

    /**
     * A null cost means a new entry. Its _id is -2 when the list has no adapter or no rows,
     * otherwise -1, and no rate or start time arguments are set.
     */
    private fun editCost(cost: ResourceCost?) {
        val args = Bundle()
        args.putString("currency_sym", viewModel.currency.value?.second ?: "?")
        args.putLong("_id", cost?.mId ?: if (mListView.adapter?.isEmpty != false) -2L else -1L)
        args.putInt("type", viewModel.selectedResource.value?.type ?: 1)
        cost?.also {
            args.putLong("starttime", it.startTime)
            args.putFloat("rate_std", it.rateStandard)
            args.putFloat("rate_ovr", it.rateOvertime)
            args.putInt("rate_std_fmt", it.rateStandardFormat)
            args.putInt("rate_ovr_fmt", it.rateOvertimeFormat)
            args.putInt("cost_per_use", it.costPerUse)
        }
        val dialog = ResCostDialog()
        dialog.arguments = args
        dialog.show(parentFragmentManager, "de.ixsatro.ttf.rescostdialog")
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The adapter maps ids to mId, so the clicked id finds its cost; a header or unmatched id
        // finds nothing and opens no dialog.
        mAdapter.list.find { it.mId == id }?.also(::editCost)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.add -> editCost(null)
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        MenuInflater(v.context).inflate(R.menu.res_cost_delete_context, menu)
    }

    /**
     * Items outside cost_group return false so other handlers still get them.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.groupId != R.id.cost_group) return false
        when (item.itemId) {
            R.id.delete -> {
                mClickedItemId = (item.menuInfo as AdapterView.AdapterContextMenuInfo).id
            }
            R.id.yes -> {
                viewModel.deleteResourceCost(mClickedItemId)
            }
        }
        return true
    }

    /**
     * Rows show the start date, the two rates with their format strings, and the cost per use.
     */
    private class ResCostAdapter(ctx: Context, val floatFormat: NumberFormat, val list: List<ResourceCost>) :
        ArrayAdapter<ResourceCost>(ctx, R.layout.res_cost_listitem, list) {
        var mIsNoCost = true
        var currencySymbol = "?"

        /**
         * An item that is missing gives Long.MIN_VALUE, which no lookup by id is meant to match.
         */
        override fun getItemId(position: Int): Long = getItem(position)?.mId ?: Long.MIN_VALUE

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val context = parent.context
            val v = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.res_cost_listitem, parent, false)
            getItem(position)?.also {
                // earlier start times are shown blank
                v.findViewById<TextView>(R.id.text1).text =
                    if (it.startTime > 441759600000L) DateUtils.formatDateTime(
                        context, it.startTime,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL
                    ) else ""
                // Each rate is formatted with the shared digits, e.g. 12.5 with 2 digits becomes
                // "12.50" before the symbol and format string are added.
                v.findViewById<TextView>(R.id.text2).text =
                    if (mIsNoCost) context.getString(
                        R.string.res_cost_formatted,
                        floatFormat.format(it.rateStandard.toDouble()),
                        currencySymbol,
                        AbstractResFragment.getFmtStr(it.rateStandardFormat)
                    ) else "-"
                v.findViewById<TextView>(R.id.text3).text =
                    if (mIsNoCost) context.getString(
                        R.string.res_cost_formatted,
                        floatFormat.format(it.rateOvertime.toDouble()),
                        currencySymbol,
                        AbstractResFragment.getFmtStr(it.rateOvertimeFormat)
                    ) else "-"
                // Cost per use is stored in hundredths, so 250 is shown as 2.50 with 2 digits.
                v.findViewById<TextView>(R.id.text4).text = context.getString(
                    R.string.res_cost_per_use_formatted,
                    floatFormat.format(it.costPerUse * 0.01f), currencySymbol
                )
            }
            return v
        }
    }
}
