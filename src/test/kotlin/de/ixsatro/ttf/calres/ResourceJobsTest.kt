/*
 * Robolectric tests of a project's resource screens. They cover creating, renaming, deleting and
 * sorting resources, adding a cost and an availability, assigning a resource to a task through a
 * bottom sheet, and creating or linking a resource from a device contact. Fixtures are written
 * straight into db, and the UI is then driven by clicks, with await polling until lists or stored
 * rows match. The helpers build on each other: openResources reaches the list through the
 * properties screen, newResourceScreen starts from the list, and newResourceDialog starts from a
 * new resource's screen. Static sort state is reset in a finally block so later tests see the
 * default order.
 */
package de.ixsatro.ttf.calres

import de.ixsatro.ttf.await
import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.ToggleButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.PluginHost
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.TaskEditFragment
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.gantt.ResAssignFragment
import de.ixsatro.ttf.res.AbstractResFragment
import de.ixsatro.ttf.res.ResAssignBottomSheetFragment
import de.ixsatro.ttf.res.ResCostFragment
import de.ixsatro.ttf.res.ResourceEditFragment
import de.ixsatro.ttf.res.ResourceFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ResourceJobsTest {

    /** The project's resources as stored. */
    private fun stored(prjId: Long): List<Resource> = db.getSchedule(prjId)!!.getResourceList(false)

    /**
     * Each name becomes a resource in two steps: it is added, then renamed by id. The added
     * objects come back in argument order, so callers can destructure them, and only their ids are
     * used afterwards.
     */
    private fun storeResources(p: de.ixsatro.ttf.core.Schedule, vararg names: String) = names.map { n ->
        db.addResource(p.id, null).also { db.changeResource(it.id, n, -1, null, null, null, null, null, -1) }
    }

    private fun ScheduleActivity.openResources(): ResourceFragment {
        // The properties fragment must already have a view, otherwise the !! throws.
        openProperties().view!!.findViewById<View>(R.id.resources).performClick()
        // The fragment type for shown is inferred from the declared return type.
        return shown()
    }

    private fun ResourceFragment.listed(): List<String> {
        val list = requireView().findViewById<ListView>(android.R.id.list)
        // A missing adapter counts as zero rows, so the list reads as empty and callers keep
        // polling instead of failing.
        return (0 until (list.adapter?.count ?: 0)).map { (list.adapter.getItem(it) as Resource).name }
    }

    /** A new resource, created from the list's menu, on its own edit screen as phones show it. */
    private fun ScheduleActivity.newResourceScreen(): View {
        openResources()
        shadowOf(this).clickMenuItem(R.id.new_resource)
        val v = shown<ResourceEditFragment>().requireView()
        // The name field holding the default resource string is the sign that the new resource has
        // been stored and bound to the screen.
        await("new resource") { v.findViewById<EditText>(R.id.name).text.toString() == getString(R.string.resource) }
        return v
    }

    /**
     * Tab 1 holds the cost pane and tab 2 the availability pane, as the cost and availability
     * tests use them.
     */
    private fun View.tab(i: Int) = findViewById<TabLayout>(R.id.res_tablayout).let { it.selectTab(it.getTabAt(i)) }

    private fun ScheduleActivity.sheet(): ResAssignBottomSheetFragment = await("sheet") {
        // Fragments are searched two levels of child managers deep, so the sheet is found whether
        // the activity or a nested fragment hosts it.
        supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<ResAssignBottomSheetFragment>().firstOrNull()?.takeIf { it.view != null }
    }

    /** Taps the button of the sheet's first unassigned resource and closes the sheet. */
    private fun ResAssignBottomSheetFragment.assignFirst() {
        val list = requireView().findViewById<RecyclerView>(R.id.unassigned_res_list)
        // The row at position 0 only exists after RecyclerView has laid out, so it is awaited. Its
        // image view is the assign button.
        await("unassigned listed") { list.findViewHolderForAdapterPosition(0) }.itemView
            .findViewById<View>(R.id.image).performClick()
        // Exactly one assigned row confirms that the tap moved the resource.
        await("assigned") { requireView().findViewById<RecyclerView>(R.id.assigned_res_list).adapter!!.itemCount == 1 }
        dismiss()
    }

    @Test
    fun newResourceIsEditedOnItsOwnScreen() {
        val p = storeProject()
        val a = startSchedule(p.id)
        val v = a.newResourceScreen()
        v.findViewById<EditText>(R.id.name).setText("Anna")
        v.findViewById<EditText>(R.id.initials).setText("AN")
        // The type constant is used directly as the spinner position, so the spinner's order must
        // match the constants.
        v.findViewById<Spinner>(R.id.type).setSelection(Resource.TYPE_MATERIAL)
        v.findViewById<View>(R.id.apply).performClick()
        // the new screen stores a default resource first; Apply then renames it
        await("stored") { stored(p.id).singleOrNull()?.takeIf { it.name == "Anna" } }
            .let { assertEquals(listOf("AN", Resource.TYPE_MATERIAL), listOf(it.initials, it.type)) }
        // Back returns to the resource list, which must show only the renamed resource.
        a.onBackPressedDispatcher.onBackPressed()
        await("listed") { a.shown<ResourceFragment>().listed() == listOf("Anna") }
    }

    @Test
    @Config(qualifiers = "large")
    fun tabletEditsBesideTheListAndDeletes() {
        val p = storeProject()
        // Bob is stored before Al, but the list sorts by name, so Bob ends up at position 1.
        val (bob, _) = storeResources(p, "Bob", "Al")
        val a = startSchedule(p.id)
        val f = a.openResources()
        await("listed") { f.listed() == listOf("Al", "Bob") }
        val list = f.requireView().findViewById<ListView>(android.R.id.list)
        // The child view can be null before the ListView has laid out, so the adapter builds one
        // for the click.
        list.performItemClick(list.getChildAt(1) ?: list.adapter.getView(1, null, list), 1, bob.id)
        val name = f.requireView().findViewById<EditText>(R.id.name)
        // With the large qualifier, the edit pane sits in the same fragment as the list, so its
        // name field is found through f.
        await("Bob in the pane") { name.text.toString() == "Bob" }
        name.setText("Bea")
        f.requireView().findViewById<View>(R.id.apply).performClick()
        await("renamed") { f.listed() == listOf("Al", "Bea") }
        // Delete asks for confirmation, so Delete and then Yes are sent, both aimed at position 0,
        // which is Al after the rename.
        for (id in listOf(R.id.delete, R.id.yes)) {
            val item = object : RoboMenuItem(id) {
                override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(list, 0, list.adapter.getItemId(0))
            }.apply { groupId = R.id.res_group }
            // Passing FEATURE_CONTEXT_MENU makes the activity treat the item as a context-menu
            // choice.
            a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item)
        }
        await("deleted") { f.listed() == listOf("Bea") }
        assertEquals(listOf("Bea"), stored(p.id).map { it.name })
    }

    @Test
    @Config(qualifiers = "large")
    fun aStoredAddressMissingFromTheContactsAddressesIsKept() {
        val p = storeProject()
        val (bob) = storeResources(p, "Bob")
        // The stored address is deliberately not among the two addresses the resource also
        // carries.
        db.changeResource(bob.id, null, -1, "bob@old.org", arrayListOf("a@x.org", "b@x.org"), null, null, null, -1)
        val f = startSchedule(p.id).openResources()
        await("listed") { f.listed() == listOf("Bob") }
        val list = f.requireView().findViewById<ListView>(android.R.id.list)
        list.performItemClick(list.getChildAt(0) ?: list.adapter.getView(0, null, list), 0, bob.id)
        val name = f.requireView().findViewById<EditText>(R.id.name)
        await("Bob in the pane") { name.text.toString() == "Bob" }
        // Draining the looper lets the pane finish loading before the name is edited.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        name.setText("Bea")
        f.requireView().findViewById<View>(R.id.apply).performClick()
        await("renamed") { stored(p.id).single().takeIf { it.name == "Bea" } }
        // Saving must keep the stored address even though it is missing from the addresses list.
        assertEquals("bob@old.org", stored(p.id).single().eMail)
    }

    /** The project, a new resource's screen on tab [tab], and the dialog that [pane]'s add button opens. */
    private fun newResourceDialog(tab: Int, pane: Int): Triple<Long, View, android.app.AlertDialog> {
        val p = storeProject()
        val v = startSchedule(p.id).newResourceScreen()
        v.tab(tab)
        v.findViewById<View>(pane).findViewById<View>(R.id.add).performClick()
        // The dialog is cast to the framework AlertDialog, so it fails fast if the pane opened
        // another kind.
        return Triple(p.id, v, latestDialog() as android.app.AlertDialog)
    }

    @Test
    fun addsACost() {
        val (prjId, v, d) = newResourceDialog(1, R.id.res_cost)
        d.findViewById<EditText>(R.id.std_rate).setText("25")
        d.findViewById<EditText>(R.id.cost_per_use).setText("3")
        d.press()
        val cost = await("cost") { stored(prjId).single().costList?.singleOrNull() }
        // The rate 25 is stored as 25f, and the entered cost per use of 3 is stored as 300, which
        // is 3 × 100.
        assertEquals(listOf(25f, 2, 300), listOf(cost.rateStandard, cost.rateStandardFormat, cost.costPerUse))
        val costs = v.findViewById<ListView>(R.id.cost_list)
        // The adapter reports 2 rows for the single cost, which is why the cost is addressed at
        // position 1 below.
        await("cost listed") { costs.adapter?.count == 2 }
        // deleting the only cost leaves none
        val f = FragmentManager.findFragment<ResCostFragment>(costs)
        for (id in listOf(R.id.delete, R.id.yes)) f.onContextItemSelected(object : RoboMenuItem(id) {
            override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(costs, 1, cost.mId)
        }.apply { groupId = R.id.cost_group })
        // After deletion the cost list may be either null or empty.
        await("cost deleted") { stored(prjId).single().costList.isNullOrEmpty() }
    }

    @Test
    fun addsAnAvailability() {
        val (prjId, _, d) = newResourceDialog(2, R.id.res_avail)
        d.findViewById<DateTimeButtons>(R.id.start).time = monday
        // 86,400,000 ms is 24 hours, so the availability covers one day from monday.
        d.findViewById<DateTimeButtons>(R.id.end).time = monday + 86_400_000
        // Seek bar progress 50 is expected back unchanged as units 50.
        d.findViewById<SeekBar>(R.id.units).progress = 50
        d.press()
        val av = await("availability") { stored(prjId).single().getAvailabilityList()?.singleOrNull() }
        assertEquals(listOf<Any>(monday, monday + 86_400_000, 50), listOf(av.from, av.to, av.units))
    }

    @Test
    fun assignsAResourceInTheAssignmentView() {
        val p = storeProject()
        val (res) = storeResources(p, "Anna")
        val a = startSchedule(p.id)
        // Toolbar spinner position 2 switches the project to the assignment view, as the following
        // await checks.
        a.findViewById<Spinner>(R.id.toolbar_spinner).setSelection(2)
        val view = await("assignment view") { a.prjFragment as? ResAssignFragment }
        val list = await("tasks listed") { view.view?.findViewById<ListView>(R.id.list)?.takeIf { it.adapter != null } }
        val taskB = p.getByPosition(1).id
        // The row at list position 2 carries the id of the task at schedule position 1.
        list.performItemClick(list.adapter.getView(2, null, list), 2, taskB)
        a.sheet().assignFirst()
        // The stored assignment for that task must contain exactly the one resource.
        await("assigned") { db.getSchedule(p.id)!!.getResAssignment(taskB)?.map { it.id } == listOf(res.id) }
    }

    @Test
    fun assignsAResourceInTheTaskEditor() {
        val p = storeProject()
        val (res) = storeResources(p, "Anna")
        val a = startSchedule(p.id)
        val taskA = p.getByPosition(0).id
        a.onItemClick(taskA)
        val editor = a.shown<TaskEditFragment>()
        // The button is awaited until it is on screen, because a click on a hidden view would do
        // nothing.
        val button = await("resources button") { editor.view?.findViewById<View>(R.id.task_resources)?.takeIf { it.isShown } }
        button.performClick()
        a.sheet().assignFirst()
        // The button's text switches to the assigned resource's name before anything is saved.
        await("shown") { (button as android.widget.TextView).text == "Anna" }
        // OK saves the task, and only then is the assignment expected in the database.
        editor.requireView().findViewById<View>(R.id.ok).performClick()
        await("assigned") { db.getSchedule(p.id)!!.getResAssignment(taskA)?.map { it.id } == listOf(res.id) }
    }

    @Test
    fun sortsTheListByName() {
        val p = storeProject()
        storeResources(p, "Al", "Bob")
        val a = startSchedule(p.id)
        val f = a.openResources()
        // Ascending is the default order when the list opens.
        await("ascending") { f.listed() == listOf("Al", "Bob") }
        // The finally block restores the static ascending flag, because it outlives this test.
        try {
            shadowOf(a).clickMenuItem(R.id.sort_and_filter)
            val sheet = await("sheet") { a.supportFragmentManager.findFragmentByTag("de.ixsatro.ttf.res.sort_and_filter") as? DialogFragment }
            await("options") { sheet.view?.findViewById<ToggleButton>(R.id.toggle_name_direction) }.performClick()
            // Closing the sheet is enough for the list to re-sort in descending order.
            sheet.dismiss()
            await("descending") { f.listed() == listOf("Bob", "Al") }
        } finally {
            AbstractResFragment.sortNameAscending = true
        }
    }

    /** A contact with an e-mail address in the device's contacts (the stand-in). */
    private fun storeContact(): android.net.Uri {
        PluginHost.install()
        val cr = RuntimeEnvironment.getApplication().contentResolver
        // The inserted contact's URI ends in its row id, which is reused as CONTACT_ID for the
        // e-mail row.
        val contact = cr.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Contacts.DISPLAY_NAME, "Carla Contact")
        })!!
        cr.insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, contact.lastPathSegment)
            put(ContactsContract.CommonDataKinds.Email.ADDRESS, "carla@example.org")
        })
        // The contact's URI is what the picker result hands back as its data.
        return contact
    }

    @Test
    fun newResourceFromAContactAfterThePermissionIsGranted() {
        val contact = storeContact()
        val p = storeProject()
        val a = startSchedule(p.id)
        a.openResources()
        shadowOf(a).clickMenuItem(R.id.new_from_contacts)
        // The menu item must request READ_CONTACTS and nothing else before it opens the picker.
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // A result of 0 equals PackageManager.PERMISSION_GRANTED, so the activity goes on to start
        // the contact picker.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val pick = await("contact picker") { shadowOf(a).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(contact))
        // The e-mail check skips any moment when the resource exists but has not yet taken the
        // contact's address.
        val res = await("resource") { stored(p.id).singleOrNull()?.takeIf { it.eMail != null } }
        assertEquals(listOf("Carla Contact", "carla@example.org"), listOf(res.name, res.eMail))
        val v = a.shown<ResourceEditFragment>().requireView()
        await("contact shown") { v.findViewById<EditText>(R.id.name).text.toString() == "Carla Contact" }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.contact_group).visibility)
    }

    @Test
    fun assignsAndDetachesAContact() {
        val contact = storeContact()
        // The permission is granted up front, so assigning a contact opens the picker without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val p = storeProject()
        val a = startSchedule(p.id)
        val v = a.newResourceScreen()
        shadowOf(a).clickMenuItem(R.id.assign_contact)
        val pick = await("contact picker") { shadowOf(a).nextStartedActivityForResult }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(contact))
        // A linked resource carries both a lookup key and the contact's address.
        val res = await("assigned") { stored(p.id).single().takeIf { it.lookupKey != null && it.eMail != null } }
        assertEquals(listOf("Carla Contact", "carla@example.org"), listOf(res.name, res.eMail))
        await("contact shown") { v.findViewById<View>(R.id.contact_group).visibility == View.VISIBLE }
        v.findViewById<View>(R.id.detach_from_contact).performClick()
        // Detaching clears the lookup key and enables the name field again, so it must be disabled
        // while a contact is linked.
        await("detached") { stored(p.id).single().lookupKey == null && v.findViewById<EditText>(R.id.name).isEnabled }
    }
}
