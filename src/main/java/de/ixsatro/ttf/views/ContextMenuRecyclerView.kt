/*
 * Supplies context menu info for a long-pressed child. showContextMenuForChild looks up the
 * child's adapter position and asks an AbstractRecyclerViewAdapter to build the info, and
 * getContextMenuInfo returns it while the menu is being created.
 */
package de.ixsatro.ttf.views

import android.content.Context
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that supplies context menu info for its children,
 * like the [android.widget.ListView] does. The info is created by an
 * [AbstractRecyclerViewAdapter].
 */
class ContextMenuRecyclerView : RecyclerView {
    /**
     * Holds the info from the latest long press. It becomes null when the adapter is not an
     * AbstractRecyclerViewAdapter.
     */
    private var contextMenuInfo: ContextMenu.ContextMenuInfo? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun getContextMenuInfo(): ContextMenu.ContextMenuInfo? {
        return contextMenuInfo
    }

    override fun showContextMenuForChild(originalView: View): Boolean {
        val longPressPosition = getChildAdapterPosition(originalView)
        // A child without an adapter position gets no menu, and false is returned.
        if (longPressPosition != RecyclerView.NO_POSITION) {
            val adapter = getAdapter()
            val rvadapter = adapter as? AbstractRecyclerViewAdapter<*>
            // The info is stored before calling super so that it is already in place when the menu
            // is built.
            contextMenuInfo = rvadapter?.getContextMenuAdapter(originalView, longPressPosition)
            return super.showContextMenuForChild(originalView)
        }
        return false
    }
}
