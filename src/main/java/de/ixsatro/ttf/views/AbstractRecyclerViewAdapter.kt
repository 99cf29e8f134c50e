package de.ixsatro.ttf.views

import android.view.View
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter for [ContextMenuRecyclerView]
 * As with the [android.widget.ListView], a context menu can appear when a view
 * (cell) is long clicked. The ListView provides
 * an [AdapterView.AdapterContextMenuInfo] for this menu containing the index in the
 * list. Because the RecyclerView is not an instance of
 * [android.widget.AdapterView], this class supplies it instead.
 */
abstract class AbstractRecyclerViewAdapter<VH : RecyclerView.ViewHolder?> : RecyclerView.Adapter<VH>() {
    /**
     * Returns a new instance of the context menu info that identifies the
     * position in the current ContextMenuRecyclerView that has long
     * click-focus.
     */
    abstract fun getContextMenuAdapter(targetView: View, position: Int): AdapterView.AdapterContextMenuInfo?
}
