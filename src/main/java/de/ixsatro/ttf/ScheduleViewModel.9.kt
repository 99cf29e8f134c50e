package de.ixsatro.ttf

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.core.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {
    /**
     * Limited to one thread, so at most one of the blocks launched below runs at a time and
     * project or resource changes never interleave.
     */
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    fun newResourceFromContact(
        contentResolver: ContentResolver,
        uri: Uri,
        hasContactsPermission: Boolean
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            // -1 means no project is open, so nothing is created.
            if (getMProjectId() != -1L) {
                // The query may return null, which skips everything; use closes the cursor even if
                // a step throws.
                contentResolver.query(uri, null, null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                            val lkupIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                            // getColumnIndex gives -1 for a missing column, and no resource is
                            // created without both parts of the key.
                            if (idIdx != -1 && lkupIdx != -1)
                                // The key joins the lookup key and the contact id with '/', so
                                // lookup "L" and id "7" give "L/7".
                                newResource(
                                    cursor.getString(lkupIdx) + '/' + cursor.getString(idIdx),
                                    contentResolver,
                                    hasContactsPermission
                                )
                        }
                    }
            }
        }
    }

    fun deleteResource(resId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            val proj = getMProject()
            if (proj != null) {
                proj.deleteResource(resId)
                proj.setModifiedNow()
                // The deleted resource can no longer stay selected. postValue is used because this
                // runs off the main thread.
                getSelectedResource().postValue(null)
                loadResources()
            }
        }
    }

    fun assignContact(contentResolver: ContentResolver, uri: Uri, hasContactsPermission: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            val resource = getSelectedResource().value
            if (resource != null) {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                        val lkupIdx =
                            cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                        // Without both columns, the stored key and the resource are left
                        // untouched.
                        if (idIdx != -1 && lkupIdx != -1) {
                            val newKey =
                                cursor.getString(lkupIdx) + '/' + cursor.getString(idIdx)
                            // The database is updated before the in-memory resource, so the stored
                            // row carries the new key.
                            DB.get().changeResourceLookupKey(resource.id, newKey)
                            resource.lookupKey = newKey
                            getMProject()?.setModifiedNow()
                            contactDataToResource(
                                resource,
                                contentResolver,
                                newKey,
                                hasContactsPermission
                            )
                            selectResource(resource)
                        }
                    }
                }
            }
        }
    }

    private fun contactDataToResource(
        res: Resource,
        contentResolver: ContentResolver,
        newKey: String?,
        hasContactsPermission: Boolean
    ) {
        // This is queued on the same single-thread dispatcher, so it never runs concurrently with
        // the block that called it.
        viewModelScope.launch(singleThreadDispatcher) {
            contactDataToResourceTask(
                hasContactsPermission,
                contentResolver,
                newKey,
                res,
                this@ScheduleViewModel
            )
        }
    }

    @Suppress("KotlinConstantConditions")
    fun changeResource(
        name: String?,
        type: Int,
        email: String?,
        initials: String?,
        group: String?,
        code: String?
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            val res = getSelectedResource().value
            if (res != null) {
                // Null arguments and a type of -1 mark fields to leave as they are; the in-memory
                // copy below follows the same rule.
                DB.get().changeResource(
                    res.id,
                    name,
                    type,
                    email,
                    null,
                    initials,
                    group,
                    code,
                    -1L
                )
                if (name != null)
                    res.name = name
                if (type != -1)
                    res.type = type
                if (email != null)
                    res.eMail = email
                if (initials != null)
                    res.initials = initials
                if (group != null)
                    res.group = group
                if (code != null)
                    res.code = code
                // The resource's calendar is renamed only when the name itself changed.
                if (name != null) {
                    ContentValues().let { values: ContentValues ->
                        values.put(CalendarContract.Calendars.NAME, name)
                        DB.get().updateCalendar(res.calendarId, values)
                    }
                }
                getMProject()?.setModifiedNow()
                // The same object is posted again so observers see the in-place changes.
                getSelectedResource().postValue(res)
                loadResources()
            }
        }
    }

    fun addOrUpdateResourceCost(
        id: Long,
        from: Long,
        stdRate: Float,
        stdRateFmt: Int,
        ovrRate: Float,
        ovrRateFmt: Int,
        costPerUse: Int
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            val res = getSelectedResource().value
            if (res != null) {
                val activeProject = getMProject()
                if (activeProject != null) {
                    // The selected resource's id is passed ahead of the cost id.
                    activeProject.addOrUpdateResourceCost(res.id, id, from, stdRate, stdRateFmt, ovrRate, ovrRateFmt, costPerUse)
                    activeProject.setModifiedNow()
                    getSelectedResource().postValue(res)
                }
            }
        }
    }

    fun deleteResourceCost(costId: Long) {
        viewModelScope.launch(singleThreadDispatcher) {
            val activeProject = getMProject()
            if (activeProject != null) {
                val res = getSelectedResource().value
                if (res != null) {
                    activeProject.deleteResourceCost(res.id, costId)
                    activeProject.setModifiedNow()
                    getSelectedResource().postValue(res)
                }
            }
        }
    }

    fun addOrUpdateAvailability(availId: Long, start: Long, end: Long, units: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            val res = getSelectedResource().value
            if (res != null) {
                val activeProject = getMProject()
                if (activeProject != null) {
                    activeProject.addOrUpdateResourceAvailability(availId, res.id, start, end, units)
                    activeProject.setModifiedNow()
                    getSelectedResource().postValue(res)
                }
            }
        }
    }
}
