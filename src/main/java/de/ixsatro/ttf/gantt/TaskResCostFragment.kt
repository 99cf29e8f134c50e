/*
 * Shows a project's cost and work per task and per resource in two list views that a tab bar
 * switches between, above a totals row whose breakdown rows can be expanded or collapsed.
 * setProject asks the view model to recalculate and reload resources. The results come back
 * through LiveData observers: wasCalculated caches the cost and work maps and number formats and
 * fills the totals, and the sorted resource list goes into mResList. Both inner adapters read
 * these shared fields directly and show blank cells or no rows until the first calculation has
 * arrived. Every work value is divided by 60 before formatting, while cost values are formatted as
 * they are.
 */
package de.ixsatro.ttf.gantt

import android.content.SharedPreferences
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
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * Also acts as the long-click listener for the task list, where a long press toggles the collapsed
 * state of that task's group.
 */
class TaskResCostFragment : AbstractProjectFragment(), AdapterView.OnItemLongClickListener {
    /**
     * The formats and the four maps below stay null until wasCalculated runs, and the adapters
     * show empty strings while they are null.
     */
    private var mCurrencyFormat: NumberFormat? = null
    private var mWorkFormat: NumberFormat? = null
    private var mTaskCostMap: HashMap<Task, Float>? = null
    private var mTaskWorkMap: HashMap<Task, Float>? = null
    private var mResCostMap: HashMap<Resource, Float>? = null
    private var mResWorkMap: HashMap<Resource, Float>? = null
    private var mTaskCostAdapter: TaskCostAdapter? = null
    private var mResCostAdapter: ResCostAdapter? = null
    private lateinit var mTotalCostTextView: TextView
    private lateinit var mTotalMaterialCostTextView: TextView
    private lateinit var mTotalWorkCostTextView: TextView
    private lateinit var mTotalWorkTextView: TextView
    private lateinit var mTotalWorkWorkTextView: TextView
    private lateinit var mTotalCostCostTextView: TextView
    private lateinit var mTotalMaterialCostGroup: View
    private lateinit var mTotalWorkCostGroup: View
    private lateinit var mTotalCostCostGroup: View
    private lateinit var mMoreLessTextView : TextView
    /**
     * Filled by the sortedResourceList observer, and it sets both the row count and the row order
     * of the resource list.
     */
    private var mResList: List<Resource>? = null

    override fun getSortClassName(): String {
        return TaskResCostSortDialog::class.java.name
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.task_res_cost_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observers are bound to the view lifecycle, so they stop once the view is destroyed. The
        // triple carries the schedule, the currency format and the work format.
        viewModel.costWorkCalculated.observe(getViewLifecycleOwner(), { triple -> wasCalculated(triple.first, triple.second, triple.third) })
        // Redraws both lists from the cached maps without recalculating anything.
        viewModel.notifyGanttUpdate.observe(getViewLifecycleOwner(), {mTaskCostAdapter?.notifyDataSetChanged(); mResCostAdapter?.notifyDataSetChanged()})
        viewModel.sortedResourceList.observe(getViewLifecycleOwner(), { resList: List<Resource> ->
            mResList = resList
            mResCostAdapter?.notifyDataSetChanged()
        })
        val context = view.context
        // Setup list headers
        val taskHeader = view.findViewById<ViewGroup>(R.id.cost_work_header)
        // The header's first text view is reused as the expand/collapse indicator, and its text is
        // cleared so only the drawable shows.
        val moreLessView = taskHeader.findViewById<TextView>(android.R.id.text1)
        moreLessView.text = ""
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(moreLessView, R.drawable.ic_expand_more_black_24dp, 0, 0, 0)
        mMoreLessTextView = moreLessView
        taskHeader.findViewById<TextView>(android.R.id.text2).setText(R.string.res_cost)
        taskHeader.findViewById<TextView>(R.id.text3).setText(R.string.work)

        val totalCGHeader = view.findViewById<View>(R.id.total_res_cost_header)
        mTotalMaterialCostGroup = view.findViewById(R.id.material_res_values)
        mTotalWorkCostGroup = view.findViewById(R.id.work_res_values)
        mTotalCostCostGroup = view.findViewById(R.id.cost_res_values)
        mTotalMaterialCostGroup.findViewById<TextView>(android.R.id.text1).text = context.getString(R.string.res_material)
        mTotalWorkCostGroup.findViewById<TextView>(android.R.id.text1).text = context.getString(R.string.res_work)
        mTotalCostCostGroup.findViewById<TextView>(android.R.id.text1).text = context.getString(R.string.res_cost)
        mTotalMaterialCostTextView = mTotalMaterialCostGroup.findViewById(android.R.id.text2)
        mTotalWorkCostTextView = mTotalWorkCostGroup.findViewById(android.R.id.text2)
        mTotalCostCostTextView = mTotalCostCostGroup.findViewById(android.R.id.text2)
        mTotalWorkWorkTextView = mTotalWorkCostGroup.findViewById(R.id.text3)
        // The expanded state is read only from the material group's visibility, so all three
        // groups must change together. When it is GONE, one click shows all three rows and
        // switches the icon to expand_less. The next click hides them again.
        totalCGHeader.setOnClickListener{
            val showAll = mTotalMaterialCostGroup.visibility == View.GONE
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(mMoreLessTextView,
                if (showAll) R.drawable.ic_expand_less_black_24dp else R.drawable.ic_expand_more_black_24dp, 0, 0, 0)
            mTotalMaterialCostGroup.visibility = if (showAll) View.VISIBLE else View.GONE
            mTotalWorkCostGroup.visibility = if (showAll) View.VISIBLE else View.GONE
            mTotalCostCostGroup.visibility = if (showAll) View.VISIBLE else View.GONE
        }

        val totalCGValues = view.findViewById<ViewGroup>(R.id.cost_work_values)
        totalCGValues.findViewById<TextView>(android.R.id.text1).setText(R.string.total)
        mTotalCostTextView = totalCGValues.findViewById(android.R.id.text2)
        mTotalWorkTextView = totalCGValues.findViewById(R.id.text3)
        val taskListView = view.findViewById<ListView>(R.id.task_cost_list)
        val resListView= view.findViewById<ListView>(R.id.res_cost_list)
        // The ?.let skips the tab setup when the layout has no tab bar. Tab 0 shows the task list,
        // and any other position shows the resource list.
        view.findViewById<TabLayout>(R.id.tab_layout)?.let {
            it.addOnTabSelectedListener( object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val selected = tab?.position ?: 0
                    if (selected == 0) {
                        // Task costs
                        taskListView.visibility = View.VISIBLE
                        resListView.visibility = View.GONE
                    } else {
                        taskListView.visibility = View.GONE
                        resListView.visibility = View.VISIBLE
                    }
                    // The chosen tab is saved in the default preferences so it is restored when
                    // the view is next created.
                    MyApp.getDefaultPrefs().edit().putInt(PREF_TASK_RES_COST_TAB, selected).apply()
                }
                override fun onTabReselected(tab: TabLayout.Tab?) {}

                override fun onTabUnselected(tab: TabLayout.Tab?) {}
            })
            // The listener is added before this select, so restoring a saved tab also sets the
            // list visibility. If the saved tab is already the selected one, TabLayout calls
            // onTabReselected, and the layout's own visibility is kept. An out-of-range saved
            // index gives null, and then nothing is selected.
            it.getTabAt(MyApp.getDefaultPrefs().getInt(PREF_TASK_RES_COST_TAB, 0))?.select()
        }
        // Setup task list view
        val inflater = LayoutInflater.from(context)
        // The header rows are added as not selectable, so clicks on them are ignored. The ListView
        // then offsets adapter positions by one for its own listeners.
        val headerView = inflater.inflate(R.layout.list_item_three, taskListView, false) as ViewGroup
        (headerView.getChildAt(0) as TextView).setText(R.string.task)
        (headerView.getChildAt(1) as TextView).setText(R.string.res_cost)
        (headerView.getChildAt(2) as TextView).setText(R.string.work)
        headerView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.button_bar_background, context.theme))
        taskListView.addHeaderView(headerView, null, false)
        mTaskCostAdapter = TaskCostAdapter()
        taskListView.adapter = mTaskCostAdapter
        // Setup res cost list view
        val headerResCostView = inflater.inflate(R.layout.list_item_task_res_cost, resListView, false) as ViewGroup
        (headerResCostView.getChildAt(0) as TextView).setText(R.string.res_name)
        (headerResCostView.getChildAt(1) as TextView).setText(R.string.res_type)
        (headerResCostView.getChildAt(2) as TextView).setText(R.string.res_cost)
        (headerResCostView.getChildAt(3) as TextView).setText(R.string.work)
        headerResCostView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.button_bar_background, context.theme))
        resListView.addHeaderView(headerResCostView, null, false)
        mResCostAdapter = ResCostAdapter()
        resListView.adapter = mResCostAdapter
        // Set up listeners
        taskListView.onItemLongClickListener = this
        // The base class is called only after all views, adapters and listeners exist.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Both arguments are ignored. The results arrive later through the observers set up in
     * onViewCreated.
     */
    override fun setProject(prj: Schedule?, recalcOnly: Boolean) {
        viewModel.calcResCostWork()
        viewModel.loadResources()
    }

    /**
     * Caches the maps and formats used by both adapters, writes the totals, and then redraws both
     * lists.
     */
    private fun wasCalculated(prj: Schedule, cFormat: NumberFormat, wFormat: NumberFormat) {
        mCurrencyFormat = cFormat
        mWorkFormat = wFormat
        mTaskCostMap = prj.getTaskCostMap()
        mResCostMap = prj.getResCostMap()
        mTaskWorkMap = prj.getTaskWorkMap()
        mResWorkMap = prj.getResWorkMap()
        mTotalCostTextView.text = cFormat.format(prj.totalCost.toDouble())
        mTotalMaterialCostTextView.text = cFormat.format(prj.totalMaterialCost.toDouble())
        mTotalWorkCostTextView.text = cFormat.format(prj.totalWorkCost.toDouble())
        mTotalCostCostTextView.text = cFormat.format(prj.totalCostCost.toDouble())
        mTotalCostTextView.text = cFormat.format(prj.totalCost.toDouble())
        mTotalCostTextView.text = cFormat.format(prj.totalCost.toDouble())
        // Work is divided by 60.0 before formatting, so a totalWork of 150 is shown as 2.5 in the
        // work format.
        mTotalWorkTextView.text = wFormat.format(prj.totalWork / 60.0)
        // The work row in the breakdown repeats the overall total work text.
        mTotalWorkWorkTextView.text = mTotalWorkTextView.text
        mTaskCostAdapter?.notifyDataSetChanged()
        mResCostAdapter?.notifyDataSetChanged()
    }

    /**
     * Does nothing in this view.
     */
    override fun markTask(taskId: Long) {
    }

    /**
     * Does nothing in this view.
     */
    override fun zoomToTask(taskId: Long, pos: Int, rezoom: Boolean) {
    }

    /**
     * The id comes from TaskCostAdapter.getItemId, so it is a task id. Returning true consumes the
     * press, so no ordinary item click follows.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        viewModel.mTaskId = id
        viewModel.toggleGroupCollapsed(id)
        return true
    }

    override fun canSort(): Boolean {
        return true
    }

    /**
     * Its rows follow mResList, and cost and work are looked up per Resource in the cached maps.
     */
    private inner class ResCostAdapter : BaseAdapter() {
        /**
         * Resource.type is used as an index into this array. getOrNull in getView turns an unknown
         * or out-of-range type into a blank cell.
         */
        private val resourceTypeNames: Array<String> = requireContext().resources.getStringArray(R.array.resource_types)


        override fun getCount(): Int {
            // A null list and an empty list both give zero rows.
            return mResList?.let { if (it.isEmpty() ) null else it.size } ?: 0
        }

        override fun getItem(arg0: Int): Any? {
            // Rows are never fetched through getItem, because getView and getItemId read mResList
            // directly.
            throw UnsupportedOperationException()
        }

        override fun getItemId(pos: Int): Long {
            // Long.MIN_VALUE is returned when no resource list has arrived yet.
            return mResList?.get(pos)?.id ?: Long.MIN_VALUE
        }

        override fun getView(pos: Int, view: View?, parent: ViewGroup): View {
            val view = view ?: LayoutInflater.from(parent.context).inflate(R.layout.list_item_task_res_cost, parent, false)
            val res = mResList?.get(pos)
            view.findViewById<TextView>(R.id.text1).text = res?.name ?: ""
            view.findViewById<TextView>(R.id.text2).setText(resourceTypeNames.getOrNull(res?.type ?: -1) ?: "")
            // The cell stays blank when the map, the resource, its entry or the currency format is
            // missing. A resource with a zero cost still shows the formatted zero.
            view.findViewById<TextView>(R.id.text3).text = mResCostMap?.let{res?.let{r -> it.get(r)?.let{cost -> mCurrencyFormat?.format(cost) ?: ""} ?: ""} ?: ""} ?: ""
            // Work gets the same blank fallbacks, and the value is divided by 60 as it is for the
            // totals.
            view.findViewById<TextView>(R.id.text4).text = mResWorkMap?.let{res?.let{r -> it.get(r)?.let{work -> mWorkFormat?.format(work / 60.0) ?: ""} ?: ""} ?: ""} ?: ""
            return view
        }

    }

    /**
     * Its rows are the project's visible tasks, in the order given by getVisibleByPosition.
     */
    private inner class TaskCostAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // The count stays at zero until the first calculation sets the task cost map, even if
            // the project already has visible tasks.
            return if (mTaskCostMap != null) {
                viewModel.mProject?.getVisibleSize() ?: 0
            } else 0
        }

        override fun getItem(pos: Int): Any? {
            throw UnsupportedOperationException()
        }

        override fun getItemId(pos: Int): Long {
            // Uses the same visible-position lookup as getView, so a row's id matches the task it
            // shows. It falls back to Long.MIN_VALUE when there is no project or no task at that
            // position.
            return viewModel.mProject?.let { it.getVisibleByPosition(pos)?.let{ task -> return task.id } ?: Long.MIN_VALUE } ?: Long.MIN_VALUE
        }

        override fun getView(pos: Int, v: View?, parent: ViewGroup): View {
            var v = v
            if (v == null) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_three, parent, false)
            }
            // When there is no project or no task at this position, the view is returned without
            // its text being changed.
            val t = viewModel.mProject?.let { it.getVisibleByPosition(pos) } ?: return v!!
            val task1 = v!!.findViewById<TextView>(android.R.id.text1)
            // Indent by outline level, capped at 5 levels
            task1.setPadding( ((Math.min(t.outlineLevel-1,5)*parent.width)/40f).roundToInt(),0,0,0)
            // Appends an ellipsis to a collapsed parent task to show that it hides child rows.
            task1.text = if (t.isParentTask && t.isCollapsed) t.name + " \u2026" else t.name
            v.findViewById<TextView>(android.R.id.text2).text = mTaskCostMap?.let {t.let{e -> it.get(e)?.let{cost -> mCurrencyFormat?.format(cost) ?: ""} ?: ""} ?: ""} ?: ""
            val task3 = v.findViewById<TextView>(R.id.text3)
            // Work is divided by 60 before formatting, as it is for the totals and the resource
            // rows.
            task3.text = mTaskWorkMap?.let{t.let{e -> it.get(e)?.let{work -> mWorkFormat?.format(work / 60.0) ?: ""} ?: ""} ?: ""} ?: ""
            return v
        }

    }

    /**
     * Holds the preference keys and accessors used by this screen.
     */
    companion object {
        private const val PREF_RES_CW_ONLY_PARENT_TASKS = "de.ixsatro.ttf.res_cw_only_parent_tasks"
        const val PREF_TASK_RES_COST_TAB = "de.ixsatro.ttf.trcf_tab"

        /**
         * Defaults to false when the preference has never been written.
         */
        fun isOnlyParentTasks(): Boolean {
            return MyApp.getDefaultPrefs().getBoolean(PREF_RES_CW_ONLY_PARENT_TASKS, false)
        }

        /**
         * apply() writes the change to disk asynchronously, while later reads in this process
         * already see the new value.
         */
        fun setOnlyParentTasks(set: Boolean) {
            val editor: SharedPreferences.Editor = MyApp.getDefaultPrefs().edit()
            editor.putBoolean(PREF_RES_CW_ONLY_PARENT_TASKS, set)
            editor.apply()
        }
    }
}
