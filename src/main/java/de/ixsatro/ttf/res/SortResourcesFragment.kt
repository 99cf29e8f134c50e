/*
 * Binds a name-direction toggle, a group-by-type checkbox and a group-order spinner to static sort
 * settings held on AbstractResFragment. Each control is first set from the stored value and only
 * then given its listener. Every user change writes the new value back and then notifies the
 * parent fragment through ChangeListener so it can re-sort.
 */
package de.ixsatro.ttf.res

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import de.ixsatro.ttf.R

class SortResourcesFragment : Fragment(R.layout.res_sort_and_filter) {

    /**
     * Implemented by the hosting parent fragment. If the parent does not implement it, the safe
     * cast yields null and the change is stored without any re-sort callback.
     */
    interface ChangeListener {
        fun sortChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ToggleButton>(R.id.toggle_name_direction).apply {
            // A checked toggle means ascending name order. Unchecking it stores false, meaning
            // descending.
            isChecked = AbstractResFragment.sortNameAscending
            setOnCheckedChangeListener { _, isChecked ->
                AbstractResFragment.sortNameAscending = isChecked
                (parentFragment as? ChangeListener)?.apply { sortChanged() }
            }
        }
        view.findViewById<CheckBox>(R.id.group_by_type).apply {
            isChecked = AbstractResFragment.groupByType
            setOnCheckedChangeListener { _, isChecked ->
                AbstractResFragment.groupByType = isChecked
                (parentFragment as? ChangeListener)?.apply { sortChanged() }
            }
        }
        view.findViewById<Spinner>(R.id.group_order).apply {
            // The stored group order is used directly as a spinner position, so it must stay
            // within the range of the spinner's entries.
            setSelection(AbstractResFragment.groupOrder)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The raw position is saved, so position 2 becomes groupOrder 2. Reordering
                    // the spinner entries changes what existing stored values mean.
                    AbstractResFragment.groupOrder = position
                    (parentFragment as? ChangeListener)?.apply { sortChanged() }
                }

                // An empty selection leaves the previously stored group order in place.
                override fun onNothingSelected(parent: AdapterView<*>?) {}

            }
        }
    }

    companion object {
        const val TAG = "de.ixsatro.ttf.res.sortresourcesfragment"
    }
}
