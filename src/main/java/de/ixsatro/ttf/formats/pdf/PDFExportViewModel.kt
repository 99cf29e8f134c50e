/*
 * Builds a grid layout of a schedule's work breakdown structure and passes it, with the schedule,
 * to a PDF writer. loadProject fetches and calculates the schedule on a background dispatcher,
 * then posts both the schedule and its layout. createPdf needs project to already hold a value,
 * and it recomputes the layout before writing. The layout walk keeps its running column in
 * mColumn, which all the recursive methods share, so getWBSData is synchronized and resets it
 * first.
 */
package de.ixsatro.ttf.formats.pdf

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PDFExportViewModel : ViewModel() {

    /**
     * Set only after loadProject finds the schedule; until then createPdf does nothing.
     */
    val project = MutableLiveData<Schedule>()

    val wbsData = MutableLiveData<WBSData>()

    val pdfResult = MutableLiveData<PdfResult>()

    fun loadProject (prjId: Long) {
        viewModelScope.launch(Dispatchers.Default) {
            // An unknown id gives null, so nothing is posted.
            DB.get().getSchedule(prjId)?.let {
                it.calc()
                val wbsData = it.calcWBS().run {
                    getWBSData(it)
                }
                project.postValue(it)
                this@PDFExportViewModel.wbsData.postValue(wbsData)
            }
        }
    }

    fun createPdf(file: File, prefs: SharedPreferences, pageWidth: Int, pageHeight: Int, marginLeft: Float, marginRight: Float, marginTop: Float, marginBottom: Float, docTitle: String, docAuthor: String, timeRangeStart: Int, timeRangeFinish: Int, isPageNumbersAllowed: Boolean, requestCode: Int) {
        viewModelScope.launch(Dispatchers.Default) {
            project.value?.let {
                // The layout is recomputed from the schedule here rather than read back from
                // wbsData.
                val pdfResult = PdfWriterTask.doInBackground(it, getWBSData(it), pageWidth, pageHeight, marginLeft, marginRight, marginTop, marginBottom, file, prefs, docTitle, docAuthor, timeRangeStart, timeRangeFinish, isPageNumbersAllowed, requestCode)
                this@PDFExportViewModel.pdfResult.postValue(pdfResult)
            }
        }
    }

    @Synchronized
    internal fun getWBSData(prj: Schedule): WBSData {
        // Every call starts columns from zero; without this reset a second call would shift all
        // items to the right.
        mColumn = 0
        prj.calcWBS()
        val wbsItemsList = arrayListOf<WBSItem?>()
        val columnsWithChildren = ArrayList<Int>()

        val max = prj.size()

        // One slot per task position, filled at that task's position during the walk, so tasks the
        // walk never reaches stay null.
        for (i in 0 until max) {
            wbsItemsList.add(null)
        }

        // Each root task starts a subtree in the next free column, so roots are laid out left to
        // right in position order.
        for (i in 0 until max) {
            val t = prj.getByPosition(i)
            if (!t.hasParentTask()) {
                val wbsItem = WBSItem()
                iterateParent(prj, t, wbsItem, wbsItemsList, columnsWithChildren)
            }
        }

        var maxRow = 0
        var maxCol = 0
        // maxRow ends as the deepest row used and maxCol as the rightmost column, both zero-based.
        for (i in 0 until max) {
            wbsItemsList[i]?.let {
                maxRow = Math.max(maxRow, it.mRow)
                maxCol = Math.max(maxCol, it.mLastColumn)
            }
        }

        // lastParentRow is fixed at 2, the row of level-3 tasks; their descendants are stacked
        // below it.
        return WBSData(wbsItemsList, columnsWithChildren, maxRow, maxCol, 2)
    }

    private var mColumn = 0

    /**
     * Places a task at row level-1 in the current column, then lays out its children.
     */
    private fun iterateParent(prj: Schedule, parentTask: Task, parentItem: WBSItem, data: ArrayList<WBSItem?>, columnsWithChildren: ArrayList<Int>) {
        parentItem.mLastColumn = mColumn
        parentItem.mFirstColumn = parentItem.mLastColumn

        val level = parentTask.getOutlineLevel()
        parentItem.mRow = level - 1
        parentItem.mOutline = parentTask.outlineNumber

        data[prj.getTaskPosition(parentTask)] = parentItem

        val max = parentTask.childSize
        if (max > 0) {
            parentItem.mHasChildren = true

            // Children of level-1 and level-2 tasks sit side by side: each recursion advances
            // mColumn, and the parent's last column follows the last child. For example, a root
            // with two leaf children spans columns 0 to 1, and the children sit in row 1 at
            // columns 0 and 1.
            if (level < 3) { // level 1+2 (row = 0, 1)
                for (i in 0 until max) {

                    val wbsChildItem = WBSItem()
                    wbsChildItem.mParentPos = prj.getTaskPosition(parentTask)

                    val thisTask = parentTask.getChild(i)
                    iterateParent(prj, thisTask, wbsChildItem, data, columnsWithChildren)
                    parentItem.mLastColumn = wbsChildItem.mLastColumn
                }
            } else { // level 3+ (row = 2)
                // deeper levels are stacked below the parent in its column
                var childRow = level

                for (i in 0 until max) {

                    val wbsChildItem = WBSItem()
                    wbsChildItem.mParentPos = prj.getTaskPosition(parentTask)

                    val thisTask = parentTask.getChild(i)
                    childRow = iterateChild(prj, thisTask, wbsChildItem, data, childRow, columnsWithChildren)
                }
                // A level-3 parent and its whole stack share one column, so the column advances
                // once, after the stack is placed.
                mColumn++
            }

        } else {
            // A leaf takes one column of its own.
            mColumn++
        }
    }

    /**
     * Puts a task at the given row in the current column, then its descendants depth-first in the
     * following rows, and returns the next free row. For example, starting at row 3 with one child
     * that has one child gives rows 3, 4 and 5, and 6 is returned.
     */
    private fun iterateChild(prj: Schedule, thisTask: Task, thisItem: WBSItem, data: ArrayList<WBSItem?>, row: Int, columnsWithChildren: ArrayList<Int>): Int {
        var childRow = row
        thisItem.mLastColumn = mColumn
        thisItem.mFirstColumn = thisItem.mLastColumn

        // Records each column that holds a stack, once.
        if (!columnsWithChildren.contains(mColumn)) {
            columnsWithChildren.add(mColumn)
        }

        thisItem.mRow = childRow
        thisItem.mOutline = thisTask.outlineNumber

        data[prj.getTaskPosition(thisTask)] = thisItem

        val max = thisTask.childSize
        // returns the next free row below this task and its children
        childRow++
        if (max > 0) {
            for (i in 0 until max) {
                val wbsChildItem = WBSItem()
                val foundTask = thisTask.getChild(i)
                childRow = iterateChild(prj, foundTask, wbsChildItem, data, childRow, columnsWithChildren)
            }
        }

        return childRow
    }

    /**
     * mParentPos is the parent's task position, or -1 for roots; mFirstColumn and mLastColumn give
     * the span of columns the item covers.
     */
    class WBSItem {
        var mHasChildren: Boolean = false
        var mRow: Int = 0
        var mOutline: String = ""
        var mParentPos = -1
        var mFirstColumn: Int = -1
        var mLastColumn: Int = -1
    }

    data class WBSData(val wbsItemsList : ArrayList<WBSItem?>, val columnsWithChildren : ArrayList<Int>, val maxRow : Int, val maxCol : Int, val lastParentRow : Int)
}
