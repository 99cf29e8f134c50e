/*
 * Queries the device's calendar provider on a background coroutine and publishes the results
 * through LiveData as two parallel lists: display names and calendar ids. The caller passes in a
 * ContentResolver, and `isPrimary` limits the query to calendars owned by their own account. The
 * result is delivered with postValue because it is produced off the main thread. Calendars that
 * are not owned by their account get their name indented with five spaces.
 */
package de.ixsatro.ttf.gcalendar

import android.content.ContentResolver
import android.provider.CalendarContract
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceCalendarActivityViewModel : ViewModel() {
    val calendarAdapterData =
        MutableLiveData<Pair<ArrayList<String>, ArrayList<Long>>>()

    fun loadCalendarCursor(cr: ContentResolver, isPrimary: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            val projection = arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
            )
            // The selection compares the two columns with each other rather than with a bound
            // argument, so no selection args are needed. A null selection returns every calendar.
            val selection =
                if (isPrimary) {
                    CalendarContract.Calendars.ACCOUNT_NAME +
                            "=" + CalendarContract.Calendars.OWNER_ACCOUNT
                } else {
                    null
                }
            // Groups rows by account, and within each account the primary calendar comes first.
            val sortOrder = CalendarContract.Calendars.ACCOUNT_NAME + "," +
                    CalendarContract.Calendars.IS_PRIMARY + " desc"

            // Both lists stay index-aligned because an id and a name are always added together for
            // the same row.
            val calendarNames = ArrayList<String>()
            val calendarIds = ArrayList<Long>()
            cr.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder
            )?.use { cursorA ->
                if (cursorA.moveToFirst()) {
                    val idCol = cursorA.getColumnIndex(CalendarContract.Calendars._ID)
                    val displayNameCol = cursorA.getColumnIndex(CalendarContract.Calendars.NAME)
                    val accountNameCol =
                        cursorA.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
                    val ownerAccountCol =
                        cursorA.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT)
                    do {
                        val id = cursorA.getLong(idCol)
                        var displayName = cursorA.getString(displayNameCol)
                        // A column index of -1 means the provider did not return that column, and
                        // the code falls back to an empty string.
                        val accountName =
                            if (accountNameCol != -1) cursorA.getString(accountNameCol) else ""
                        val ownerName =
                            if (ownerAccountCol != -1) cursorA.getString(ownerAccountCol) else ""

                        // Inside a do-while, continue jumps to the loop condition, so moveToNext
                        // still runs. Rows without a name are dropped from both lists.
                        if (displayName == null) continue
                        // A null account name counts as not primary.
                        val isPrimaryCal = accountName?.let { it == ownerName } ?: false

                        calendarIds.add(id)
                        // For example, a calendar named "Work" whose owner differs from its
                        // account is shown as "     Work".
                        if (!isPrimaryCal) displayName = "     $displayName"
                        calendarNames.add(displayName)
                    } while (cursorA.moveToNext())
                }
            }
            // Also runs when the query returns null or no rows, in which case observers receive
            // two empty lists.
            calendarAdapterData.postValue(calendarNames to calendarIds)
        }
    }
}
