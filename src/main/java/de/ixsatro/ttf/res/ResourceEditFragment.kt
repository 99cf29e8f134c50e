package de.ixsatro.ttf.res

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.ITitled
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.doc.ContextHelpFragment

/**
 * Edits the resource selected in ScheduleViewModel on a screen of its own, where the resources
 * layout has no room for the edit panes beside the list: ResEditFragment, ResCostFragment and
 * ResAvailFragment under the tabs of AbstractResFragment.initTabHost.
 */
class ResourceEditFragment : AbstractResFragment(), ITitled {

    override fun getTitle(): String = getString(R.string.resources)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.resource_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTabHost(view.findViewById<TabLayout>(R.id.res_tablayout))
    }

    /**
     * Only what concerns the one resource is offered; the list screen creates and sorts.
     */
    @Deprecated("Deprecated in Java")
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (id in intArrayOf(R.id.new_resource, R.id.new_from_contacts, R.id.sort_and_filter)) {
            menu.findItem(id)?.isVisible = false
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.assign_contact -> {
                if (hasContactsPermission())
                    assignFromContact()
                else
                    requestContactsPermission(REQUEST_CONTACTS_PERM_ASSIGN)
            }
            R.id.context_help -> (activity as? ScheduleActivity)?.showContextHelp(ContextHelpFragment.TOPIC_RES_EDIT_ONLY)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
