/*
 * Hosts the resource screen on top of AbstractResFragment. After the view is built it sets up tabs
 * when the layout has a tab bar and notes whether an edit pane is present, which controls the
 * assign-contact menu item and the help page. Resources are reloaded whenever projectLoaded emits.
 * On stop it asks the view model to recompute resource cost work and refreshes the activity's sync
 * button.
 */
package de.ixsatro.ttf.res

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.google.android.material.tabs.TabLayout

import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity

class ResourceFragment : AbstractResFragment() {
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.resources, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val tabLayout = view.findViewById<TabLayout>(R.id.res_tablayout)
		// Only layouts that contain res_tablayout get tabs.
		if (tabLayout != null) initTabHost(tabLayout)
		mIsEditFragmentVisible = view.findViewById<View>(R.id.res_edit) != null
		// LiveData also delivers its current value when the observer becomes active, so resources
		// load once on view creation if a project is already loaded.
		viewModel.projectLoaded.observe(viewLifecycleOwner) {
            viewModel.loadResources()
		}
	}

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.assign_contact).isVisible = mIsEditFragmentVisible
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.new_resource -> newResource()
			R.id.new_from_contacts -> {
                // Each contact action asks for permission with its own request code, so the
                // permission result can be matched to the action.
                if (hasContactsPermission())
					newFromContact()
                else
                    requestContactsPermission(5) // request code: new from contact
			}
			R.id.assign_contact -> {
                if (hasContactsPermission())
					assignFromContact()
                else
                    requestContactsPermission(6) // request code: assign from contact
            }
			R.id.context_help -> {
                // context help page: 10 = edit view, 11 = list view
                (activity as? ScheduleActivity)?.showContextHelp(
					if (mIsEditFragmentVisible) 10 else 11
				)
			}
            R.id.sort_and_filter ->
            {
                SortResourcesBottomSheetFragment().show(parentFragmentManager, "de.ixsatro.ttf.res.sort_and_filter")
            }
			else -> return super.onOptionsItemSelected(item)
		}
		// Every branch except else counts as handled.
		return true
	}

    override fun onStop()
    {
        // Runs before super.onStop(), while the fragment is still in its started state.
        viewModel.calcResCostWork()
        super.onStop()
        (activity as? ScheduleActivity)?.updateSyncButton()
    }

	companion object {
		const val TAG = "de.ixsatro.ttf.res.list"
	}
}
