/*
 * Shows the schedule's visible tasks in a list, each beside the names of its assigned resources,
 * under a bold header row. setProject installs a ResAsAdapter only when the schedule has
 * resources, and otherwise removes the list's adapter. The adapter reads every row straight from
 * the Schedule. Tapping a row opens ResAssignBottomSheetFragment for that task id, and a long
 * press toggles collapsing. The zoom step picks one of three text sizes, is restored from the
 * activity's preferences and is saved there after each change.
 */
package de.ixsatro.ttf.gantt

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.res.ResAssignBottomSheetFragment
import kotlinx.coroutines.launch
import kotlin.math.min

class ResAssignFragment : AbstractProjectFragment() {
    private var listview: ListView? = null
    private var adapter: ResAsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.res_assign_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listview = view.findViewById(R.id.list)

        // setProject does nothing while listview is null, so this lookup must happen before any
        // project is set.
        val lv = listview!!

        val headerView = LayoutInflater.from(context)
            .inflate(R.layout.list_item_res_assign, lv, false)
        headerView.setBackgroundColor(
            ResourcesCompat.getColor(resources,
                R.color.button_bar_background,
                headerView.context.theme))
        headerView.findViewById<TextView>(android.R.id.text1).apply {
            setText(R.string.task)
            typeface = Typeface.DEFAULT_BOLD
        }
        headerView.findViewById<TextView>(android.R.id.text2).apply {
            setText(R.string.resources)
            typeface = Typeface.DEFAULT_BOLD
        }
        // Passing false makes the header row unselectable. The id handed to the click listeners
        // comes from getItemId, so it is the task id rather than a list position.
        lv.addHeaderView(headerView, null, false)

        lv.isScrollbarFadingEnabled = true
        lv.onItemClickListener = AdapterView.OnItemClickListener {
            parent: AdapterView<*>?, view: View?, pos: Int, l: Long ->
            lifecycleScope.launch {
                lifecycle.withStarted {
                    ResAssignBottomSheetFragment().apply {
                        arguments = Bundle().also {
                            it.putLong("taskid", l)
                        }
                    }.let {
                        it.show(childFragmentManager,
                            ResAssignBottomSheetFragment::class.qualifiedName)
                    }
                }
            }
        }

        lv.setOnItemLongClickListener {
            parent: AdapterView<*>?, view: View?, pos: Int, l: Long ->
            adapter?.mSchedule?.let {
                it.toggleGroupCollapsed(l)
                adapter?.notifyDataSetChanged()
            }
            true
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun setProject(schedule: Schedule?, recalcOnly: Boolean) {
        listview?.let { lv ->
            lv.adapter = schedule?.let {
                val hasResources = schedule.hasResources()
                if (hasResources) adapter =
                    ResAsAdapter(it).also {
                        (activity as? ThemedActivity)?.let {
                            // The stored value goes through the zoomStep setter, so an
                            // out-of-range preference is clamped to a valid style.
                            a -> it.zoomStep = a.prefs.getInt(PREF_ZOOM, DEFAULT_ZOOM)
                        }
                    }
                return@let if (hasResources) adapter else null
            }
        }
    }

    override fun update(recalc: Boolean) {
        // recalc is ignored here; invalidateViews only redraws the current rows, so a change in
        // the number of rows is not picked up.
        listview?.invalidateViews();
    }

    override fun markTask(taskId: Long) {
    }

    override fun canSort(): Boolean {
        return false
    }

    override fun zoomToTask(taskId: Long, pos: Int, rezoom: Boolean) {
    }

    override fun canZoom(): Boolean {
        return true
    }

    override fun zoomIn() {
        adapter?.zoomIn();
        listview?.invalidateViews()
        saveZoomValue()
    }

    override fun zoomOut() {
        adapter?.zoomOut();
        listview?.invalidateViews()
        saveZoomValue()
    }

    /**
     * Saves the value after the setter has clamped it, so repeated zooming past either end stores
     * 0 or 2.
     */
    private fun saveZoomValue() = adapter?.let {
        (activity as? ThemedActivity)?.let { a ->
            a.prefs.edit().putInt(PREF_ZOOM, it.zoomStep).apply()
        }
    }

    class ResAsAdapter(val mSchedule: Schedule) : BaseAdapter() {
        var zoomStep = DEFAULT_ZOOM
            set(value) {
                // Keeps the step a valid index into ZOOM_TEXT_STYLES, for example zoomIn at 2
                // gives 3, which is clamped back to 2.
                field = value.coerceIn(0, ZOOM_TEXT_STYLES.size -1)
            }

        private val sb = StringBuilder()
        override fun getCount(): Int {
            return mSchedule.visibleSize
        }

        override fun getItem(pos: Int): Any {
            return mSchedule.getVisibleByPosition(pos)
        }

        override fun getItemId(pos: Int): Long {
            return mSchedule.getVisibleByPosition(pos).id
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_item_res_assign, parent, false)

            // A recycled row remembers in a view tag which zoom step it was styled for, so
            // setTextAppearance runs only for new rows or after a zoom change.
            if ((view.getTag(R.id.zoom_to_task_mi_schedule) as? Int) != zoomStep) {
                view.setTag(R.id.zoom_to_task_mi_schedule, zoomStep)
                ZOOM_TEXT_STYLES[zoomStep].let {
                    TextViewCompat.setTextAppearance(view.findViewById<TextView>(android.R.id.text1), it)
                    TextViewCompat.setTextAppearance(view.findViewById<TextView>(android.R.id.text2), it)
                }
            }

            val t: Task = mSchedule.getVisibleByPosition(pos)

            // Level 1 gets no indent, and deeper levels are capped at 5 steps. With a parent 400
            // px wide, each step is 20 px, so level 3 is padded by 40 px.
            val ol = min(t.outlineLevel - 1, 5)
            val indent = parent.width / 20
            view.findViewById<TextView>(android.R.id.text1).let {
                it.setPadding(ol * indent, 0, 0, 0)
                // A collapsed parent is marked with a trailing ellipsis, since its children are
                // not among the visible rows.
                it.text = if (t.isParentTask() && t.isCollapsed) t.getName() + " …"
                    else t.getName()
            }

            // The one builder is shared by all rows, so it must be cleared for each row. An empty
            // or null assignment list then leaves it empty, and text2 shows nothing instead of the
            // previous text of a recycled view.
            sb.setLength(0)

            mSchedule.getResAssignment(t.id).takeIf { !it.isNullOrEmpty() }?.let {
                for (res in it) {
                    sb.append(res.name).append("; ")
                }
                // Drops the final separator, so the names A and B give "A; B; " and then "A; B".
                sb.setLength(sb.length - 2)
            }

            view.findViewById<TextView>(android.R.id.text2).let {
                it.text = sb.toString()
            }

            return view
        }

        fun zoomIn() {
            zoomStep++;
        }

        fun zoomOut() {
            zoomStep--;
        }
    }

    companion object {
        /**
         * Zoom steps 0, 1 and 2 select small, medium and large text, and the default step 1
         * selects medium.
         */
        private val ZOOM_TEXT_STYLES = intArrayOf(
            android.R.style.TextAppearance_Small,
            android.R.style.TextAppearance_Medium,
            android.R.style.TextAppearance_Large
        )
        private const val DEFAULT_ZOOM = 1
        private const val PREF_ZOOM = "res_assign_fragment_zoom"
    }
}
