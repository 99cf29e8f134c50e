/*
 * Shows one sheet of an Apache POI workbook in a table view with row headers hidden. A workbook is
 * set first, then setSheet builds a new TableViewAdapter for the chosen sheet and passes it both
 * header click listeners. The adapter is kept so that column type and date format names can be
 * changed and their header cells redrawn, and so that per-cell exceptions can be read.
 */
package de.ixsatro.ttf.formats.tableview

import android.content.Context
import android.util.AttributeSet
import androidx.core.util.Pair
import java.util.HashMap
import org.apache.poi.ss.usermodel.Workbook

class SpreadsheetView : PSTableView {
  private var mTableViewAdapter: TableViewAdapter? = null

  private var mWb: Workbook? = null
  private var mSheetIdx = -1
  private var mColumnTypeClickListener: ColumnTypeClickListener? = null
  private var mDateFormatClickListener: DateFormatClickListener? = null

  interface ColumnTypeClickListener {
    fun onColumnTypeClick(columnIndex: Int)
  }

  interface DateFormatClickListener {
    fun onDateFormatClick(columnIndex: Int)
  }

  constructor(ctx: Context) : this(ctx, null)
  constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
    // Row headers are hidden
    this.rowHeaderWidth = 0
  }

  /**
   * Null until setSheet has built an adapter.
   */
  val cellValueExceptionMap: HashMap<Pair<Int, Int>, Pair<Exception, String>>?
    get() = mTableViewAdapter?.cellValueExceptionMap

  /**
   * Set this before setSheet: listeners are only handed over when the adapter is built, so later
   * changes miss the current adapter.
   */
  fun setColumnTypeClickListener(hcc: ColumnTypeClickListener) {
    mColumnTypeClickListener = hcc
  }

  fun setDateFormatClickListener(hcc: DateFormatClickListener) {
    mDateFormatClickListener = hcc
  }

  /**
   * Does nothing before setSheet; only the header item at idx is rebound.
   */
  fun setColumnTypeName(idx: Int, name: String) {
    val tva = mTableViewAdapter
    if (tva != null) {
      tva.setColumnTypeName(idx, name)
      val adapter = mColumnHeaderRecyclerView.adapter
      adapter?.notifyItemChanged(idx)
    }
  }

  fun setDateFormatName(idx: Int, name: String) {
    val tva = mTableViewAdapter
    if (tva != null) {
      tva.setDateFormatName(idx, name)
      val adapter = mColumnHeaderRecyclerView.adapter
      adapter?.notifyItemChanged(idx)
    }
  }

  fun setWorkbook(wb: Workbook) {
    mWb = wb
    // Resetting to -1 makes the next setSheet rebuild, even for the index shown before.
    mSheetIdx = -1
  }

  fun setSheet(idx: Int, isDateFormatChangeable: Boolean) {
    // Repeating the current idx is a no-op, so a changed isDateFormatChangeable alone builds
    // nothing.
    if (mWb != null && mSheetIdx != idx) {
      mSheetIdx = idx
      val adapter = TableViewAdapter(context)
      adapter.setTableView(this)
      val sheet = mWb!!.getSheetAt(mSheetIdx)
      adapter.setWorkbookSheet(sheet, isDateFormatChangeable, mColumnTypeClickListener, mDateFormatClickListener)
      this.adapter = adapter
      mTableViewAdapter = adapter
    }
  }

  /**
   * True with no workbook; a sheet whose first and last row numbers match, such as rows 0 to 0,
   * counts as empty.
   */
  val isSheetNotEmpty: Boolean
    get() {
      val sheet = mWb?.getSheetAt(mSheetIdx)
      return sheet == null || sheet.lastRowNum != sheet.firstRowNum
    }
}
