/*
 * Loads three sets of current-task data from `DB` on a background coroutine and publishes each as
 * LiveData for observers. Each loader walks one or more cursors, copies every row into its own
 * `ContentValues`, and posts the finished list in one go. The three loaders share no state, each
 * fills only its own LiveData, and they can be called in any order.
 */
package de.ixsatro.ttf.current

import android.content.ContentValues
import android.database.DatabaseUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.DB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CurrentTasksViewModel : ViewModel() {
    /**
     * Holds one project's id and name together with the rows of its unfinished tasks.
     */
    data class UnfinishedTasks(val prjId: Long, val prjName: String, val taskData: List<ContentValues>)

    val overdueTasksData = MutableLiveData<List<ContentValues>>()
    val prjWithUnfinishedTasksData = MutableLiveData<List<UnfinishedTasks>>()
    val unfinishedTasksData = MutableLiveData<List<ContentValues>>()

    fun loadOverdueData(withLimit: Boolean, withGroups: Boolean, withUnstarted: Boolean) {
        /**
         * The work runs on `Dispatchers.Default`, off the main thread, so results must be
         * published with `postValue` rather than `setValue`.
         */
        viewModelScope.launch(Dispatchers.Default) {
            val tasks = mutableListOf<ContentValues>()
            DB.get().queryOverdueTasks(withLimit, withGroups, withUnstarted)
                    .use {
                        // `moveToFirst` returns false on an empty cursor, so an empty list is
                        // still posted.
                        if (it.moveToFirst()) {
                            do {
                                val cv = ContentValues()
                                // A fresh `ContentValues` is made for each row, so list entries
                                // never share storage.
                                DatabaseUtils.cursorRowToContentValues(it, cv)
                                tasks += cv
                            } while (it.moveToNext())
                        }
                    }
            overdueTasksData.postValue(tasks)
        }
    }

    fun loadPrjsWithUnfinishedTasksData(time: Int, sortType: Int,
                                        sortAscending: Boolean, showPrioTasks: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            val prjList = mutableListOf<UnfinishedTasks>()
            DB.get().queryProjectsWithRunningUnfinishedTasks(time, showPrioTasks).use {
                if (it.moveToFirst()) {
                    // Column indexes are looked up once per cursor, not once per row.
                    val idxPrjId = it.getColumnIndex("_id")
                    val idxPrjName = it.getColumnIndex("name")
                    do {
                        val prjId = it.getLong(idxPrjId)
                        val prjName = it.getString(idxPrjName)
                        val taskList = mutableListOf<ContentValues>()
                        // This runs one more query per project row, opening and closing a nested
                        // cursor inside the outer loop.
                        DB.get()
                                .queryUnfinishedTasks(prjId, time, sortType, sortAscending, showPrioTasks)
                                .use {
                                    if (it.moveToFirst()) {
                                        do {
                                            val cv = ContentValues()
                                            DatabaseUtils.cursorRowToContentValues(it, cv)
                                            taskList += cv
                                        } while (it.moveToNext())
                                    }
                                }
                        // A project is added even when its task query returns no rows, so it
                        // appears with an empty task list.
                        prjList += UnfinishedTasks(prjId, prjName, taskList)
                    } while (it.moveToNext())
                }
            }
            // List order follows the project cursor's row order.
            prjWithUnfinishedTasksData.postValue(prjList)
        }
    }

    fun loadUnfinishedTasksData(time: Int, sortType: Int, sortAscending: Boolean, showPrioTasks: Boolean, groupProjectTasks: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            val tasks = mutableListOf<ContentValues>()
            // This overload takes no project id and queries tasks across projects, with
            // `groupProjectTasks` passed to the query.
            DB.get()
                .queryUnfinishedTasks(time, sortType, sortAscending, showPrioTasks, groupProjectTasks)
                .use {
                    if (it.moveToFirst()) {
                        do {
                            val cv = ContentValues()
                            DatabaseUtils.cursorRowToContentValues(it, cv)
                            tasks += cv
                        } while (it.moveToNext())
                    }
                }
            unfinishedTasksData.postValue(tasks)
        }
    }
}
