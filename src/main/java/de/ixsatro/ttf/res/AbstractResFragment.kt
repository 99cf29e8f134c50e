/*
 * Base fragment for resource screens that shares the activity-scoped ScheduleViewModel. It builds
 * a three-tab layout that shows one of the edit, cost and availability panes at a time, and it
 * starts creating or editing a resource. When the current layout has no embedded edit pane, it
 * attaches a ResourceEditFragment to ScheduleActivity instead. Creating a resource from a contact
 * and assigning a contact both go through PickContact launchers, and a granted permission request
 * with code 5 or 6 launches the matching picker again. The companion object converts unit-format
 * codes to and from spinner indices and keeps sort and grouping settings that are saved to the
 * default preferences on every set.
 */
package de.ixsatro.ttf.res

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.net.Uri
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.fragments.AbstractFragment

abstract class AbstractResFragment : AbstractFragment() {
    /**
     * Scoped to the activity, so every fragment of the activity sees the same selection and new
     * resource.
     */
    val viewModel by activityViewModels<ScheduleViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    protected var mIsEditFragmentVisible = false

    fun initTabHost(tabHost: TabLayout) {
        tabHost.addTab(tabHost.newTab().setText(R.string.edit))
        tabHost.addTab(tabHost.newTab().setText(R.string.res_cost))
        tabHost.addTab(tabHost.newTab().setText(R.string.available))
        tabHost.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            // The order matches the tabs added above: position 0 shows res_edit, 1 shows res_cost
            // and 2 shows res_avail. Each of the other panes is set to GONE.
            val views = intArrayOf(R.id.res_edit, R.id.res_cost, R.id.res_avail)
            override fun onTabSelected(tab: TabLayout.Tab) {
                val i = tab.position
                for (viewsI in views.indices) {
                    // If the fragment's view is null, or the pane is missing from the layout,
                    // nothing changes.
                    view?.findViewById<View>(views[viewsI])?.visibility =
                        if (viewsI == i) VISIBLE else GONE
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.resource_options, menu)
    }

    fun editResource(res: Resource) {
        // The selection is stored before any fragment is attached, so the edit screen can read it
        // from the shared view model.
        viewModel.selectResource(res)
        // A null result means this layout has no embedded edit pane, so a separate edit fragment
        // is opened instead.
        if (view?.findViewById<View>(R.id.res_edit) == null) {
            (activity as? ScheduleActivity)?.let {
                val resEditF = ResourceEditFragment()
                it.attachFragment(resEditF, "de.ixsatro.ttf.res.edit")
            }
        }
    }

    /**
     * With no contact URI, a blank resource is created. With a URI, the resource is prefilled from
     * that contact.
     */
    fun newResource(contactUri: Uri? = null) {
        context?.contentResolver?.let { cr ->
            if (contactUri == null) {
                viewModel.newResource(null, cr, hasContactsPermission())
            } else viewModel.newResourceFromContact(
                cr,
                contactUri,
                hasContactsPermission()
            )
        }
        if (view?.findViewById<View>(R.id.res_edit) == null) {
            (activity as? ScheduleActivity)?.let {
                val frag = ResourceEditFragment()
                // A new resource is passed as -1 for both ids, together with the contact URI,
                // which may be null.
                frag.arguments = Bundle().apply {
                    putLong("res_id", -1)
                    putLong("calendar_id", -1)
                    putParcelable("uri", contactUri)
                }
                it.attachFragment(frag, "de.ixsatro.ttf.res.edit")
            }
        }
    }

    /**
     * The launcher is registered in a property initializer because registerForActivityResult must
     * be called before the fragment is created.
     */
    private val newFromContactsContract =
        registerForActivityResult(ActivityResultContracts.PickContact()) {
            // The picker returns null when the user cancels, and nothing is created in that case.
            it?.let { newResource(it) }
        }

    fun newFromContact() {
        newFromContactsContract.launch(null)
    }

    private val assignFromContactsContract =
        registerForActivityResult(ActivityResultContracts.PickContact()) {
            it?.let {
                // The permission is checked again when the result arrives, not when the picker is
                // launched.
                context?.contentResolver?.let { cr ->
                    viewModel.assignContact(cr, it,
                        hasContactsPermission()
                    )
                }
            }
        }

    fun assignFromContact() {
        assignFromContactsContract.launch(null)
    }

    /**
     * requireContext throws if the fragment is not attached.
     */
    fun hasContactsPermission() = ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_CONTACTS) == PERMISSION_GRANTED
    fun requestContactsPermission(requestId: Int) {
        // Asked through the fragment, so that the answer reaches onRequestPermissionsResult below.
        @Suppress("DEPRECATION")
        requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), requestId)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked, because each request asks for the single
        // READ_CONTACTS permission.
        when (requestCode) {
            REQUEST_CONTACTS_PERM_CREATE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    newFromContact()
                }
            }
            REQUEST_CONTACTS_PERM_ASSIGN -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    assignFromContact()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        const val REQUEST_CONTACTS_PERM_CREATE = 5
        const val REQUEST_CONTACTS_PERM_ASSIGN = 6

        // bounds of the availability date range, epoch milliseconds
        const val AVAILABILITY_MIN_TIME = 441759600000L
        const val AVAILABILITY_MAX_TIME = 2524600746000L

        /**
         * array1 maps a spinner index to a format code, and array2 maps a format code back to its
         * index. For example, index 5 maps to code 7, and code 7 maps back to 5.
         */
        private val array1 = intArrayOf(
            1, 2, 3, 4, 5, 7
        )
        private val array2 = intArrayOf(
            0, 0, 1, 2, 3, 4, 0, 5
        )

        /**
         * An out-of-range index, including a negative one, returns 0, which getFmtStr turns into
         * an empty string.
         */
        fun fmtArrayIdxToFmt(idx: Int): Int {
            var ret = 0
            try {
                ret = array1[idx]
            } catch (ignored: ArrayIndexOutOfBoundsException) { }
            return ret
        }

        /**
         * For example, code 3 maps to index 2. Codes 0, 6 and anything outside 0 to 7 map to index
         * 0.
         */
        fun fmtToArrayIdx(fmt: Int): Int {
            var ret = 0
            try {
                ret = array2[fmt]
            } catch (ignored: ArrayIndexOutOfBoundsException) { }
            return ret
        }

        /**
         * Covers exactly the codes in array1. Any other code gives an empty string.
         */
        fun getFmtStr(fmt: Int): String {
            return when (fmt) {
                1 -> "min"
                2 -> "h"
                3 -> "d"
                4 -> "w"
                5 -> "mo"
                7 -> "y"
                else -> ""
            }
        }

        private const val PREFS_RESOURCES_SORT_NAME_DIRECTION = "de.ixsatro.ttf.res.sort_name_dir"
        private const val PREFS_RESOURCES_GROUP_BY_TYPE = "de.ixsatro.ttf.res.group_by_type"
        private const val PREFS_RESOURCES_GROUP_ORDER = "de.ixsatro.ttf.res.group_order"

        // true is ascending, false is descending
        var sortNameAscending = MyApp.getDefaultPrefs().getBoolean(PREFS_RESOURCES_SORT_NAME_DIRECTION, true)
            set(value) {
                field = value
                MyApp.getDefaultPrefs().edit().putBoolean(PREFS_RESOURCES_SORT_NAME_DIRECTION, value).apply()
            }
        var groupByType = MyApp.getDefaultPrefs().getBoolean(PREFS_RESOURCES_GROUP_BY_TYPE, false)
            set(value) {
                field = value
                MyApp.getDefaultPrefs().edit().putBoolean(PREFS_RESOURCES_GROUP_BY_TYPE, value).apply()
            }
        /**
         * Clamped to 0..5 both when read and when written, so an out-of-range stored value becomes
         * 0 or 5.
         */
        var groupOrder = MyApp.getDefaultPrefs().getInt(PREFS_RESOURCES_GROUP_ORDER, 0).coerceIn(0..5)
            set(value) {
                field = value.coerceIn(0..5)
                MyApp.getDefaultPrefs().edit().putInt(PREFS_RESOURCES_GROUP_ORDER, field).apply()
            }
    }
}
