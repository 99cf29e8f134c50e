package de.ixsatro.ttf

import android.content.ContentValues
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.core.TaskData
import de.ixsatro.ttf.gantt.WBSView
import de.ixsatro.ttf.gantt.colors.Palette
import de.ixsatro.ttf.gantt.colors.PaletteAdapter
import de.ixsatro.ttf.util.Utils
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel(), DefaultLifecycleObserver {
    /**
     * Jobs that read this do nothing while it is null.
     */
    private var mProject: Schedule? = null
    /**
     * Every launch in this class uses this dispatcher, so no two jobs touching the shared schedule
     * execute at the same time.
     */
    private val singleThreadDispatcher: CoroutineDispatcher
    val ppData = MutableLiveData<PPData>()
    val palettes = MutableLiveData<PaletteAdapter>()
    val costWorkCalculated = MutableLiveData<Triple<Schedule, NumberFormat, NumberFormat>>()
    val wbsItemList = MutableLiveData<WbsData>()
    fun changeConnectionDelay(project: Schedule, connectionId: Long, delay: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            changeConnectionDelayTask(project, connectionId, delay, this@ScheduleViewModel)
        }
    }

    fun finishConnectionDelayChange(project: Schedule, connectionId: Long, delay: Int) {
        viewModelScope.launch(singleThreadDispatcher) {
            finishConnectionDelayChangeTask(project, connectionId, delay, this@ScheduleViewModel)
        }
    }

    init {
        // Work runs one job at a time on the default dispatcher
        singleThreadDispatcher =
                Dispatchers.Default.limitedParallelism(1)
    }

    fun loadProjectPropertyData(prjId: Long, isManual: Boolean) {
        viewModelScope.launch(singleThreadDispatcher) {
            loadProjectPropertyDataTask(isManual, prjId, this@ScheduleViewModel)
        }
    }

    fun loadPaletteAdapter() {
        viewModelScope.launch(singleThreadDispatcher) { palettes.postValue(PaletteAdapter()) }
    }

    fun persistProjectPropertyData(
            name: String,
            description: String,
            currencyCode: String,
            currencySymbol: String,
            starttime: Long,
            clearDate: Boolean,
            isInOverdueList: Boolean,
            paletteId: Long
    ) {
        viewModelScope.launch(singleThreadDispatcher) {
            val prj = mProject
            if (prj != null) {
                val oName = prj.name
                val oDescription = prj.description
                val db = DB.get()
                // Read before any write; element 0 is compared with the currency code.
                val currencyData: Array<String> = db.getCurrencyCodeAndSymbol(prj.id)
                var isModified = name != oName || description != oDescription
                val oStarttime = prj.absoluteTime
                // The incoming value is in milliseconds and the schedule keeps seconds, e.g.
                // 90_500 becomes 90; clearing the date stores 0.
                val newTime = if (clearDate) 0 else (starttime / 1000).toInt()
                if (oStarttime != newTime) {
                    prj.absoluteTime = newTime
                    isModified = true
                }
                if (name != oName) {
                    prj.name = name
                    isModified = true
                }
                if (description != oDescription) {
                    prj.description = description
                    isModified = true
                }
                // Only the code is compared; a different symbol with the same code is not written.
                if (currencyCode != currencyData[0]) {
                    db.updateCurrencyCodeAndSymbol(prj.id, currencyCode, currencySymbol)
                    isModified = true
                }
                // clearDate forces the write even when the stored time is already 0.
                if (isModified || clearDate) {
                    // The database receives the millisecond value, or 0 when the date is cleared.
                    db.changeSchedule(prj.id, name, description, if (clearDate) 0L else starttime)
                    prj.setModifiedNow()
                }
                // Written on every save, whether or not anything else changed.
                db.updateIsInOverdueList(prj.id, isInOverdueList)
                // -1 leaves the palette untouched.
                if (paletteId != -1L) {
                    val palette: Palette? = Palette.get(paletteId, db)
                    // A missing palette, or one with no colour sets, falls back to palette 1 for
                    // the registered palette.
                    val theProjectPaletteId = if (palette == null || palette.sets <= 0) 1L else paletteId
                    Palette.registerPalette(prj.id, Palette.get(theProjectPaletteId))
                    val cv = ContentValues(1)
                    cv.put("palette_id", paletteId)
                    db.updateSchedule(prj.id, cv)
                }
                // Runs last, after every write above, and only under the same condition as the
                // schedule write.
                if (isModified || clearDate) {
                    recalculateProject(true, true)
                }
            }
        }
    }

    fun calcResCostWork() {
        viewModelScope.launch(singleThreadDispatcher) {
            // The local copy gives one non-null reference for the whole job.
            val mProject = mProject
            if (mProject != null) {
                mProject.calcResCosts()
                val currencyData = DB.get().getCurrencyCodeAndSymbol(mProject.id)
                // postValue hands the result to the main thread; if several posts arrive before it
                // runs, observers see only the last.
                costWorkCalculated.postValue(
                    Triple(
                        mProject,
                        Utils.getCurrencyFormat(currencyData[1]),
                        Utils.getWorkFormat(),
                    ),
                )
            }
        }
    }

    /**
     * mProject is read on the calling thread before launching; if it is null, no job is started.
     */
    fun updateTaskVisibility(isOnlyParentTasks: Boolean) {
        val mProject = mProject
        if (mProject != null) {
            viewModelScope.launch(singleThreadDispatcher) { updateTaskVisibilityTask(mProject, isOnlyParentTasks, this@ScheduleViewModel) }
        }
    }

    fun initWBSData() {
        viewModelScope.launch(singleThreadDispatcher) {
            val mProject = mProject
            if (mProject != null) {
                mProject.calcWBS()
                val currencyData = DB.get().getCurrencyCodeAndSymbol(mProject.id)
                val currencyFormat = Utils.getCurrencyFormat(currencyData[1])
                val workFormat = Utils.getWorkFormat()
                val sizeTI = mProject.size()
                val dataTI: ArrayList<WBSView.WBSViewItem> = ArrayList(sizeTI)
                var wbsWidth = 0
                val taskData: TaskData = mProject.taskData
                var task: Task
                val palette: Palette? = Palette.getRegistered(mProject.id)
                // Build Rows and finding first item with children
                val rowWithItems: ArrayList<ArrayList<WBSView.WBSViewItem>> = ArrayList()
                val columnWithChildren: ArrayList<Int> = ArrayList()
                val sizeTD = taskData.size() /* task data */
                for (idx in 0 until sizeTD) {
                    // A position that cannot be read is skipped, and the rest of the tree is still
                    // built.
                    try {
                        task = mProject.getByPosition(idx)
                        // Only top-level tasks start a layout; their descendants are added through
                        // iterateParent.
                        if (task.hasParentTask()) continue  // process tasks on branch 0 only
                        var color = -0x333334
                        if (palette != null) {
                            val rootGroup: Int = getRootGroup(taskData, idx)
                            color = palette.getColorOrNightColor(rootGroup)
                        }
                        val opt = task.childSize
                        val isOpt: Boolean = opt > 0
                        val item =
                            WBSView.WBSViewItem(
                                mProject,
                                task,
                                idx,
                                isOpt,
                                currencyFormat,
                                workFormat,
                                color,
                            )
                        // wbsWidth carries the next free column from one top-level subtree to the
                        // next.
                        wbsWidth =
                            iterateParent(
                                mProject,
                                task,
                                item,
                                dataTI,
                                color,
                                currencyFormat,
                                workFormat,
                                wbsWidth,
                                rowWithItems,
                                columnWithChildren,
                            )
                    } catch (ignored: IndexOutOfBoundsException) {
                    }
                }
                wbsItemList.postValue(
                    WbsData(
                        dataTI,
                        mProject.hasResources(),
                        rowWithItems,
                        columnWithChildren,
                    ),
                )
            }
        }
    }

    /**
     * Any failure to look up the group falls back to group 0.
     */
    private fun getRootGroup(taskData: TaskData, idx: Int): Int {
        var rootGroup = 0
        try {
            rootGroup = taskData.getRootGroup(idx)
        } catch (ignored: Exception) {
        }
        return rootGroup
    }

    /**
     * Lays out a task and its subtree and returns the next free column. A leaf takes one column; a
     * parent spans from its first child's column to its last child's. Example: a parent at column
     * 2 with two leaf children puts them at 2 and 3, spans 2 to 3 and returns 4.
     */
    private fun iterateParent(
        prj: Schedule,
        parentTask: Task,
        parentItem: WBSView.WBSViewItem,
        data: ArrayList<WBSView.WBSViewItem>,
        color: Int,
        costFormat: NumberFormat,
        workFormat: NumberFormat,
        colPar: Int,
        rowWithItems: ArrayList<ArrayList<WBSView.WBSViewItem>>,
        columnWithChildren: ArrayList<Int>,
    ): Int {
        var iCol = colPar
        parentItem.mLastColumn = iCol
        parentItem.mFirstColumn = parentItem.mLastColumn
        var level = parentTask.outlineLevel
        // Rows are indexed by outline level minus one, so top-level tasks go into row 0.
        addItemToRow(level - 1, parentItem, rowWithItems)
        data.add(parentItem)
        val childSize = parentTask.childSize
        val hasChild = childSize > 0
        if (!hasChild) {
            iCol++
            return iCol
        }
        // From outline level 5 down, children go through iterateChild with the same column, and
        // this subtree advances the column only once, so the parent and all its descendants share
        // one column.
        if (level < 5) {
            for (i in 0 until childSize) {
                val taskC: Task? = /* Task */ parentTask.getChild(i)
                val idxC: Int = /* index */ prj.getTaskPosition(
                    (taskC)!!
                )
                val optC: Int = /* number of child */ taskC.childSize
                val isOptC: Boolean = optC > 0
                /* create child */
                val childItem =
                    WBSView.WBSViewItem(prj, taskC, idxC, isOptC, costFormat, workFormat, color)
                iCol =
                    iterateParent(
                        prj,
                        taskC,
                        childItem,
                        data,
                        color,
                        costFormat,
                        workFormat,
                        iCol,
                        rowWithItems,
                        columnWithChildren,
                    )
                /* Add last subtask column to parent */
                parentItem.mLastColumn = childItem.mLastColumn
            }
            return iCol
        } else {
            for (i in 0 until childSize) {
                val taskC: Task = /* Task */ parentTask.getChild(i)
                val idxC: Int = /* index */ prj.getTaskPosition(
                    (taskC)!!
                )
                val optC: Int = /* number of child */ taskC.childSize
                val isOptC: Boolean = optC > 0
                /* create child */
                val childItem =
                    WBSView.WBSViewItem(prj, taskC, idxC, isOptC, costFormat, workFormat, color)
                level =
                    iterateChild(
                        prj,
                        taskC,
                        childItem,
                        data,
                        level,
                        color,
                        costFormat,
                        workFormat,
                        iCol,
                        rowWithItems,
                        columnWithChildren,
                    )
            }
        }
        iCol++
        return iCol
    }

}
