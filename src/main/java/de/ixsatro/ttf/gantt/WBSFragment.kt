/*
 * Shows the work breakdown structure in a WBSView and lets zoom change its font size, which is
 * saved in the default preferences. onViewCreated loads the saved size and subscribes the view to
 * the view model's item list. setProject makes the view model rebuild that list, and the new list
 * reaches the view through the observer.
 */
package de.ixsatro.ttf.gantt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.core.Schedule

import kotlin.math.max
import kotlin.math.min

class WBSFragment : AbstractProjectFragment() {

    /**
     * Current font size; it is loaded in onViewCreated and saved again after every zoom step.
     */
    private var mTextSize = 0
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return WBSView(inflater.context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        (view as? WBSView)?.let {
            mTextSize = MyApp.getDefaultPrefs().getInt(PREF_WBS_FONT_SIZE, DEFAULT_FONT_SIZE)
            it.setTextSize(mTextSize)
        }
        
        // The observer is bound to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.wbsItemList.observe(viewLifecycleOwner) { data ->
            (view as? WBSView)?.setData(data!!)
        }
    }

    override fun markTask(taskId: Long) {
        
    }

    /**
     * Only pos is used to scroll the view; taskId and rezoom are ignored.
     */
    override fun zoomToTask(taskId: Long, pos: Int, rezoom: Boolean) {
        (view as? WBSView)?.showTask(pos)
    }

    /**
     * Ignores its arguments and rebuilds the WBS list in the view model.
     */
    override fun setProject(schedule: Schedule?, recalcOnly: Boolean) {
        viewModel.initWBSData()
    }

    override fun zoomIn() {
        // Grows by 4 up to 30: from 14 it goes 18, 22, 26, 30, then stays at 30.
        mTextSize = min(mTextSize + FONT_INC, MAX_FONT_SIZE)
        updateTextSize()
    }

    override fun zoomOut() {
        // Shrinks by 4 down to 10: from 14 it goes to 10, then stays at 10.
        mTextSize = max(mTextSize - FONT_INC, MIN_FONT_SIZE)
        updateTextSize()
    }
    
    private fun updateTextSize() {
        MyApp.getDefaultPrefs().edit().putInt(PREF_WBS_FONT_SIZE, mTextSize).apply()
        (view as? WBSView)?.setTextSize(mTextSize)
    }

    override fun canSort(): Boolean {
        return false
    }

    override fun canZoom(): Boolean {
        return true
    }

    companion object {
        const val DEFAULT_FONT_SIZE = 14
        private const val MIN_FONT_SIZE = 10
        private const val MAX_FONT_SIZE = 30
        private const val FONT_INC = 4
        private const val PREF_WBS_FONT_SIZE = "wbs_font_size"
    }
}
