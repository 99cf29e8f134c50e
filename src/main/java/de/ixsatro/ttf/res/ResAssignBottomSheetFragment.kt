/*
 * Shows a bottom sheet where the user moves resources between an assigned list and an unassigned
 * list for the task given by the "taskid" argument. Two ListAdapters hold the working lists, and
 * each button click moves one resource across and re-sorts both lists with resourceComparator. On
 * a fresh start the lists are filled from the project or from the parent TaskEditFragment. After
 * recreation they come from ResAssignViewModel, which onSaveInstanceState fills. onDismiss writes
 * the result back to the parent, and the tabs switch which list is visible.
 */
package de.ixsatro.ttf.res

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.gantt.ResAssignFragment

class ResAssignBottomSheetFragment : BottomSheetDialogFragment(),
		SortResourcesFragment.ChangeListener {
    /**
     * Fragment-scoped state that outlives recreation: the selected tab and the two lists saved in
     * onSaveInstanceState.
     */
    private val viewModel: ResAssignViewModel by viewModels()
    private lateinit var resourceTypeNames: Array<String>
    private lateinit var assignedResRecyclerView: RecyclerView
    private lateinit var unassignedResRecyclerView: RecyclerView

	private val scheduleViewModel: ScheduleViewModel by activityViewModels()

	/**
	 * The two adapters differ only in their button icon and in which move the button performs.
	 */
	private val assignedAdapter = ResourceListAdapter(R.drawable.ic_remove_black_24dp) { onUnassignButtonClick(it) }
	private val unassignedAdapter = ResourceListAdapter(R.drawable.ic_add_black_24dp) { onAssignButtonClick(it) }

    /**
     * currentList cannot be changed in place, so both lists are copied, edited and resubmitted.
     * For example, clicking C in unassigned [A, C] with assigned [B] gives unassigned [A] and
     * assigned [B, C], after sorting.
     */
    fun onAssignButtonClick(res: Resource) {
        val unassigned = ArrayList(unassignedAdapter.currentList)
        val assigned = ArrayList(assignedAdapter.currentList)
        unassigned.remove(res)
        assigned.add(res)
        unassignedAdapter.submitList(unassigned.sortedWith(resourceComparator))
        assignedAdapter.submitList(assigned.sortedWith(resourceComparator))
    }

	/**
	 * Reverse of onAssignButtonClick; remove() drops only the first equal element and does nothing
	 * if res is absent.
	 */
	fun onUnassignButtonClick(res: Resource){
		val assigned = ArrayList(assignedAdapter.currentList)
		val unassigned = ArrayList(unassignedAdapter.currentList)
		assigned.remove(res)
		unassigned.add(res)
		assignedAdapter.submitList(assigned.sortedWith(resourceComparator))
		unassignedAdapter.submitList(unassigned.sortedWith(resourceComparator))
	}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.res_assign_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // expand the sheet
        ((dialog as? BottomSheetDialog)?.behavior)?.state = BottomSheetBehavior.STATE_EXPANDED


        // onBindViewHolder indexes this array by Resource.type, so it must be loaded before the
        // lists are submitted below.
        resourceTypeNames = view.context.resources.getStringArray(R.array.resource_types)
        assignedResRecyclerView = view.findViewById<RecyclerView>(R.id.assigned_res_list).apply {
            adapter = assignedAdapter
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        }
        unassignedResRecyclerView = view.findViewById<RecyclerView>(R.id.unassigned_res_list).apply {
            adapter = unassignedAdapter
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        }

		// getLong returns 0 when the key is absent, and requireArguments throws if the fragment
		// has no arguments at all.
		val taskid = requireArguments().getLong("taskid")

        val tabs = view.findViewById<TabLayout>(R.id.res_tabs)
		tabs.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            // Position 0 shows the assigned list and every other position shows the unassigned
            // one; INVISIBLE keeps both lists occupying the same space.
            private fun selectTab(tab: TabLayout.Tab?){
                tab?.let {
                    when(it.position){
                        0 ->{
                            assignedResRecyclerView.visibility = View.VISIBLE
                            unassignedResRecyclerView.visibility = View.INVISIBLE
                        }
                        else -> {
                            assignedResRecyclerView.visibility = View.INVISIBLE
                            unassignedResRecyclerView.visibility = View.VISIBLE
                        }
                    }
                    viewModel.selectedTabPosition = it.position
                }
            }
            override fun onTabSelected(tab: TabLayout.Tab?) {
                selectTab(tab)
            }

            // Also handled here because selecting an already-selected tab, as the restore call
            // below can do, reports a reselection rather than a selection, and the visibility must
            // still be applied.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                selectTab(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
        // Restores the tab remembered in the view model, which also sets the initial list
        // visibility through the listener.
        tabs.selectTab(tabs.getTabAt(viewModel.selectedTabPosition))



		if (savedInstanceState == null){
			// fresh start -> initialize lists
			scheduleViewModel.mProject?.also { project ->

				project.getResourceList(false)?.also { allResources ->
					val ass = if (parentFragment is ResAssignFragment) {
						(project.getResAssignment(taskid) ?: emptyList<Resource>())
					} else {
						(parentFragment as? TaskEditFragment)?.mAssignedResources
								?: emptyList<Resource>()
					}

					// Submitted in the order the source provides, while the restore branch sorts
					// its lists.
					assignedAdapter.submitList(ass)
					// Unassigned means every project resource not contained in the assigned list,
					// matched by equals.
					unassignedAdapter.submitList(allResources.filter { !ass.contains(it) })
				}
			}
		} else {
			// restore lists
			assignedAdapter.submitList(viewModel.assignedResources.sortedWith(resourceComparator))
			unassignedAdapter.submitList(viewModel.unassignedResources.sortedWith(resourceComparator))
		}

    }

    /**
     * The view model survives a configuration change, so the lists stored here are what the
     * restore branch reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel.assignedResources = assignedAdapter.currentList
        viewModel.unassignedResources = unassignedAdapter.currentList
    }

    /**
     * If the project is null, or the parent is neither supported fragment type, nothing is written
     * back.
     */
    override fun onDismiss(dialog: DialogInterface) {
		val fragment = parentFragment

		scheduleViewModel.mProject?.also { project ->
			if (fragment is ResAssignFragment){
				val taskid = requireArguments().getLong("taskid")
				val ass = ArrayList(project.getResAssignment(taskid) ?: emptyList<Resource>())
				// Assigned resources not in the stored assignment are added. If the stored
				// assignment is {A, B} and the sheet ends with assigned {B, C} and unassigned {A},
				// C is added here and A is removed below.
				val new = ArrayList(assignedAdapter.currentList).apply { removeAll(ass) }
				for (res in new) project.addResAssignement(taskid, res.id)

				val removed = ArrayList(ass)
				// Only stored resources that now sit in the unassigned list are removed.
				removed.retainAll(unassignedAdapter.currentList)
				for (res in removed) project.removeResAssignment(taskid, res.id)
				fragment.update(false)
			} else if (fragment is TaskEditFragment ){
				// copy first, the adapter's list may be backed by mAssignedResources
				val assigned = ArrayList(assignedAdapter.currentList)
				// The parent's list is refilled in place, so other holders of that list see the
				// change; if it is null, updateResAssignments still runs.
				fragment.mAssignedResources.also {
					it?.clear()
					it?.addAll(assigned)
				}
				fragment.updateResAssignments()
			}
		}
        super.onDismiss(dialog)
    }

    override fun onResume() {
        super.onResume()
        // getDimension returns pixels; the width is applied only when the resource value exceeds
        // 1, otherwise the dialog keeps its default width.
        val preferredFragmentWidth = resources.getDimension(R.dimen.bottom_sheet_max_width_default)
        if (preferredFragmentWidth > 1) {
            dialog?.window?.setLayout(preferredFragmentWidth.toInt(),
                    FrameLayout.LayoutParams.MATCH_PARENT)
        }

    }

    /**
     * Holds the row's views. resource is set on each bind, and a click before the first bind does
     * nothing.
     */
    class ResourceViewHolder(val adapter: ResourceListAdapter, itemView: View, drawableId: Int) : RecyclerView.ViewHolder(itemView) {
        var resource: Resource? = null
        val nameView: TextView = itemView.findViewById(R.id.text1)
        val typeView: TextView = itemView.findViewById(R.id.text2)
        val imageView: ImageButton = itemView.findViewById(R.id.image)

        init {
            imageView.setImageResource(drawableId)
            imageView.setOnClickListener {
                resource?.let { adapter.onButtonClick(it) }
            }
        }
    }

    /**
     * Declared inner so that binding can read resourceTypeNames from the fragment.
     */
    inner class ResourceListAdapter(private val drawableId: Int, val onButtonClick: (Resource) -> Any) :
            ListAdapter<Resource, ResourceViewHolder>(ResourceDiffUtil()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResourceViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.res_assign_listitem, parent, false)
            return ResourceViewHolder(this, layout, drawableId)
        }

        override fun onBindViewHolder(holder: ResourceViewHolder, position: Int) {
            val res = getItem(position)
            holder.resource = res
            holder.nameView.text = res.name
            // A type outside the array's range shows an empty label instead of throwing.
            holder.typeView.text = if (res.type in resourceTypeNames.indices) {
				resourceTypeNames[res.type]
			} else ""
        }
    }



    /**
     * Items match by id, and contents are treated as equal whenever ids match, so a resource whose
     * name changes but whose id stays the same is not rebound.
     */
    class ResourceDiffUtil : DiffUtil.ItemCallback<Resource>(){
        override fun areItemsTheSame(oldItem: Resource, newItem: Resource): Boolean =
                oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Resource, newItem: Resource): Boolean =
                areItemsTheSame(oldItem, newItem)
    }

	/**
	 * Initialised after the adapters, but it is read only inside click callbacks and lifecycle
	 * methods, which run after construction.
	 */
	private val resourceComparator = ResourceComparator()

	/**
	 * Called when the sort setting changes: the comparator refreshes its criteria first, then both
	 * lists are re-sorted and resubmitted.
	 */
	override fun sortChanged() {
		resourceComparator.update()
		assignedAdapter.submitList(assignedAdapter.currentList.sortedWith(resourceComparator))
		unassignedAdapter.submitList(unassignedAdapter.currentList.sortedWith(resourceComparator))
	}

    companion object {
		const val TAG = "de.ixsatro.ttf.res.ResAssignBottomSheetFragment"
    }

}
