package de.ixsatro.ttf

import android.content.ContentResolver
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.calendar.PrjCalendar
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.core.TaskConnectivity
import de.ixsatro.ttf.formats.MSPDISupport
import de.ixsatro.ttf.res.ResourceComparator
import de.ixsatro.ttf.sync.SyncSupport
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {

    companion object {

        private const val RES_NAME = 0
        private const val RES_ID = 1
        private const val RES_LOOKUP_KEY = 2
    }

    private class ContactData(val name: String?, val uid: String?,
        val phone: String?, val email: String?) {
    }

    enum class State { Idle, Error, Busy }

    private var mProject: Schedule? = null

    val mainActivity = MutableLiveData<MainActivity>()

    val sortedResourceList = MutableLiveData<List<Resource>>()
    val selectedResource = MutableLiveData<Resource?>()
    val selectedResourceCalendar = MutableLiveData<PrjCalendar?>()
    val currency = MutableLiveData<Pair<String, String>>()

    val undoRedoWrapper = DB.UndoRedoWrapper()
    val errorText = MutableLiveData("")

    val editTask = MutableLiveData<Task>()

    @OptIn(ExperimentalCoroutinesApi::class) // limitedParallelism
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)

    private val resourceComparator = ResourceComparator()

    fun getMProject() = mProject

    fun recalcConnectionTaskSource(task: Task, recalc: Boolean, outlineLevelThreshold: Int, ownGroupOnly: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            // With no project loaded, nothing is posted.
            mProject?.let { mProject ->
                val list = ArrayList<Task>()
                // Recalculation happens before the connectivity is built, so candidates are judged
                // on the updated schedule.
                if (recalc) {
                    mProject.calc()
                    mProject.calcPathInfos()
                }
                val connectivity = TaskConnectivity(task)
                val parentTaskId = task.parentTaskId
                for (i in 0 until mProject.size()) {
                    val tk = mProject.getByPosition(i)
                    // A candidate must be at or above the outline level threshold, share the
                    // parent when ownGroupOnly is set, not be the task itself, and not be
                    // forbidden by its connectivity.
                    if (tk.outlineLevel <= outlineLevelThreshold) {
                        if (!ownGroupOnly || tk.parentTaskId == parentTaskId) {
                            if (tk !== task && !connectivity.isForbidden(tk))
                                list.add(tk)
                        }
                    }
                }
                taskConnections.postValue(ConnectionFragment.ConnectionTaskSource(list, connectivity))
            }
        }
    }

    fun syncToFile() {
        viewModelScope.launch(singleThreadDispatcher) {
            val mProject = mProject
            if (mProject != null) {
                try {
                    val f = File(mProject.filename)
                    // Sync output goes to a sibling file with a "__" suffix, and the original is
                    // replaced only after synchronizeFile returns. If it throws, the original
                    // stays untouched.
                    val g = File(f.absolutePath + "__")
                    MSPDISupport.synchronizeFile(FileInputStream(f), FileOutputStream(g), null, mProject)
                    f.delete()
                    g.renameTo(f)
                    mProject.setModified(g.lastModified())
                } catch (fnfx: FileNotFoundException) {
                    // missing file: nothing to synchronize
                }
            }
        }
    }

    fun cloudSync() {
        mProject?.let { SyncSupport.syncProjectManual(MyApp.getInstance(), it) }
    }

    fun getSortedAndFilteredTaskSource(nameFilter: String, sortMode: Int) {
        fun sort(sortMode: Int, project: Schedule, list: ArrayList<Task>) {
            // Mode 1 sorts by name and mode 3 by calculated start time. Any other value keeps the
            // schedule's own task order.
            val sortCriterion: Comparator<Task> = when (sortMode) {
                1 ->
                    Comparator { t1, t2 ->
                        t1.name.compareTo(t2.name)
                    }
                3 ->
                    Comparator { t1, t2 ->
                        compareValues(t1.calculatedStartTime, t2.calculatedStartTime)
                    }
                else ->
                    Comparator { t1, t2 ->
                        compareValues(project.getTaskPosition(t1), project.getTaskPosition(t2))
                    }
            }
            list.sortWith(sortCriterion)
        }

        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { mProject ->
                val filterText = nameFilter.trim { it <= ' ' }
                val filterTextLength = filterText.length
                val lcFilterText = filterText.lowercase(Locale.getDefault())
                val sortedStartsWithMatch = ArrayList<Task>(mProject.size())
                val sorted = ArrayList<Task>(mProject.size())
                for (i in 0 until mProject.size()) {
                    val tk = mProject.getByPosition(i)
                    val taskName = tk.name
                    // An empty filter keeps every task, all in the first group.
                    if (filterTextLength == 0) {
                        sortedStartsWithMatch.add(tk)
                    } else {
                        val lcTaskName = taskName.lowercase(Locale.getDefault())
                        if (lcTaskName.contains(lcFilterText)) {
                            // exact-case matches come first, case-insensitive ones after
                            if (taskName.contains(filterText)) {
                                sortedStartsWithMatch.add(tk)
                            } else {
                                sorted.add(tk)
                            }
                        }
                    }
                }
                // Each group is sorted on its own, so exact-case matches stay ahead of
                // case-insensitive ones whatever the sort mode.
                sort(sortMode, mProject, sortedStartsWithMatch)
                sort(sortMode, mProject, sorted)
                sortedStartsWithMatch.addAll(sorted)
                sortedFilteredTaskSource.postValue(sortedStartsWithMatch)
            }
        }
    }

    fun checkDateTimeWithinWorkingTime(startTime: Int, calendar: PrjCalendar) {
        viewModelScope.launch(singleThreadDispatcher) {
            TaskUtils.checkWorkingTime(calendar, startTime, this@ScheduleViewModel)
        }
    }

    fun loadResources() {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val codeAndSymbol = DB.get().getCurrencyCodeAndSymbol(prj.id)
                currency.postValue(Pair(codeAndSymbol[0], codeAndSymbol[1]))
                // The comparator is refreshed before sorting, so the list uses its current
                // settings.
                resourceComparator.update()
                sortedResourceList.postValue(prj.getResourceList(false).sortedWith(resourceComparator))
            }
        }
    }

    fun selectResource(res: Resource) {
        viewModelScope.launch(singleThreadDispatcher) {
            selectedResource.postValue(res)
            selectedResourceCalendar.postValue(PrjCalendar(res.calendarId, null))
        }
    }

    fun newResource(lookupKey: String?, contentResolver: ContentResolver, hasContactsPermission: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            mProject?.let { prj ->
                val res = DB.get().addResource(prj.id, lookupKey)
                prj.addResourceFromData(res)
                prj.setModifiedNow()
                // Contact details are copied only when a lookup key is given.
                lookupKey?.let { contactDataToResource(res, contentResolver, it, hasContactsPermission) }
                // This launches on the same dispatcher, so the selection is posted only after this
                // coroutine finishes.
                selectResource(res)
            }
        }
    }

}
