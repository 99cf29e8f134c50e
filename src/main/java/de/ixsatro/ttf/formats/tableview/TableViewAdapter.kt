/*
 * Shows an Apache POI sheet in a TableView grid, with buttons in each column header for choosing a
 * column type and, optionally, a date format. setWorkbookSheet sizes the grid from the sheet,
 * builds a ColumnList for the headers and a CellListList for the cells, and passes both to
 * setAllItems with no row headers. Cells are formatted only when the table asks for them, and each
 * row's list is cached on first access. Cells that cannot be read are recorded in an exception
 * map, which onBindCellViewHolder checks to colour them red. Header buttons carry their column
 * index as a tag, so clicks can be passed on to the listeners stored by setWorkbookSheet.
 */
package de.ixsatro.ttf.formats.tableview

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.evrencoskun.tableview.adapter.AbstractTableAdapter
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder
import de.ixsatro.ttf.R
import java.util.AbstractList
import java.util.HashMap
import kotlin.math.max
import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFCell

@Suppress("DuplicatedCode")
class TableViewAdapter(ctx: Context) :
    AbstractTableAdapter<Pair<String, String>, String, String>() {
    /**
     * Both colours are resolved once from the constructor context and reused for every bound cell.
     */
    private val defaultColor = ContextCompat.getColor(ctx, R.color.ps_text_primary)
    private val redColor = ContextCompat.getColor(ctx, R.color.cloud_sync_red)

    override fun onCreateCellViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val layout =
            LayoutInflater.from(parent.context).inflate(
                R.layout.table_view_cell_layout, parent, false
            )
        return MyCellViewHolder(layout)
    }

    override fun onBindCellViewHolder(
        holder: AbstractViewHolder, cellItemModel: String?,
        columnPosition: Int, rowPosition: Int,
    ) {
        // The cast holds because every cell view type is 0 and onCreateCellViewHolder always
        // returns a MyCellViewHolder.
        val viewHolder = holder as MyCellViewHolder

        viewHolder.cellTextview.text = cellItemModel
        // Cells that failed to be read are shown in red
        val color = when (cellItemModel?.takeIf { it == WARNING_STRING }
            ?.takeIf { cellValueExceptionMap?.get(Pair(columnPosition, rowPosition)) != null }) {
            // The result is null unless the text equals WARNING_STRING and an error was recorded
            // for (column, row). A cell whose real text happens to match the marker therefore
            // keeps the default colour.
            null -> defaultColor
            else -> redColor
        }
        viewHolder.cellTextview.setTextColor(color)

        // The container is reset to wrap its content and layout is requested, so a recycled holder
        // is measured again for its new text.
        viewHolder.cellContainer.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        viewHolder.cellTextview.requestLayout()
    }

    override fun onCreateColumnHeaderViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val layout =
            LayoutInflater.from(parent.context).inflate(
                R.layout.table_view_column_header_layout, parent, false
            )
        return MyColumnHeaderViewHolder(layout)
    }

    override fun onBindColumnHeaderViewHolder(
        holder: AbstractViewHolder, columnHeaderItemModel: Pair<String, String>?,
        position: Int,
    ) {
        val viewHolder = holder as MyColumnHeaderViewHolder

        // The first value is the column type name and the second is the date format. A null model
        // gives two empty strings.
        val newItemModel = columnHeaderItemModel?.first ?: ""
        viewHolder.columnTypeButton.text = newItemModel
        // The column index is stored in the tag so onClick can report which column was pressed.
        viewHolder.columnTypeButton.tag = position
        val dateFormat = columnHeaderItemModel?.second ?: ""
        viewHolder.dateFormatButton.text = dateFormat
        viewHolder.dateFormatButton.tag = position
        // The date format button is enabled only when both values are set. For example, type
        // "Date" with format "" leaves it disabled.
        viewHolder.dateFormatButton.isEnabled =
            ((newItemModel.isNotEmpty() && dateFormat.isNotEmpty()))
        viewHolder.columnHeaderContainer.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        viewHolder.columnTypeButton.requestLayout()
        viewHolder.dateFormatButton.requestLayout()
    }


    override fun onCreateRowHeaderViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val layout =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.table_view_row_header_layout, parent, false)
        return MyRowHeaderViewHolder(layout)
    }

    override fun onBindRowHeaderViewHolder(
        holder: AbstractViewHolder, rowHeaderItemModel: String?,
        position: Int,
    ) {
        val rowHeaderViewHolder = holder as MyRowHeaderViewHolder

        val row = rowHeaderItemModel
        rowHeaderViewHolder.cellTextview.text = row
    }

    override fun onCreateCornerView(parent: ViewGroup): View {
        val layout =
            LayoutInflater.from(parent.context).inflate(
                R.layout.table_view_corner_layout, parent, false
            )
        return layout
    }

    /**
     * There is one view type for every cell, column header and row header, so each create method
     * serves every position.
     */
    override fun getCellItemViewType(columnPosition: Int): Int {
        return 0
    }

    override fun getColumnHeaderItemViewType(columnPosition: Int): Int {
        return 0
    }

    override fun getRowHeaderItemViewType(rowPosition: Int): Int {
        return 0
    }

    /**
     * A fixed-size list of header pairs, one per sheet column. elements2 exists only when the date
     * format column is wanted, and both setters ignore indexes outside 0 until size.
     */
    private class ColumnList(columns: Int, val withSecondColumn: Boolean)
        : AbstractList<Pair<String, String>>() {
        override val size: Int
            get() = elements.size

        private val elements = Array(columns) { "" }
        private val elements2 = if (withSecondColumn) Array(columns) { "" } else null

        fun setColumnTypeName(index: Int, name: String) {
            if (index >= 0 && index < elements.size)
                elements[index] = name
        }

        fun setDateFormatName(index: Int, format: String) {
            elements2?.apply {
                if (index >= 0 && index < size)
                    this[index] = format
            }
        }

        /**
         * A new Pair is built on each call. Out-of-range indexes, or a missing second array, yield
         * "".
         */
        override fun get(index: Int): Pair<String, String> {
            return Pair(
                elements.getOrNull(index) ?: "",
                (elements2?.getOrNull(index) ?: ""),
            )
        }
    }

    /**
     * These fields are replaced by setWorkbookSheet. They stay null before its first call, which
     * makes the public setters do nothing.
     */
    private var mColumnList: ColumnList? = null
    private var mCellListList: CellListList? = null
    private var mColumnTypeClickListener: SpreadsheetView.ColumnTypeClickListener? = null
    private var mDateFormatClickListener: SpreadsheetView.DateFormatClickListener? = null

    /**
     * Width of the widest row. lastCellNum is one past the last cell, so a row with cells 2..5
     * gives 6. A sheet with no rows gives 0.
     */
    private fun Sheet.columnCountOfSheet(): Int = fold(0) { c, row ->
        max(c, row.lastCellNum.toInt())
    }

    /**
     * Presents the sheet as rows × columns strings. Both sizes are fixed at construction, and
     * positions with no POI row or cell read as "".
     */
    private class CellListList(private val sheet: Sheet, private val rows: Int, private val columns: Int)
        : AbstractList<List<String>>() {
        override val size: Int
            get() = rows

        private val dataFormatter = DataFormatter()
        /**
         * RowCellList objects are created on demand and kept here, so each row's list is built
         * only once.
         */
        private val rowCellListSparseArray = SparseArray<RowCellList?>(rows)

        private inner class RowCellList(private val row: Int) : AbstractList<String>() {
            // Every row reports the full sheet width, even if its own lastCellNum is smaller.
            // Missing cells fall through to "".
            override val size: Int
                get() = columns

            // Falls back to the raw cell value if formatting fails; if that fails too,
            // the error is recorded and a warning marker is shown instead
            override fun get(index: Int) =
                sheet.getRow(row)?.getCell(index)?.let {
                    try {
                        dataFormatter.formatCellValue(it)
                    } catch (e: Exception) {
                        try {
                            when (it.cellType) {
                                CellType.STRING -> it.stringCellValue
                                CellType.BOOLEAN -> it.booleanCellValue.toString()
                                CellType.NUMERIC -> it.numericCellValue.toString()
                                // Only the numeric error code is shown, not its name.
                                CellType.ERROR -> "Error: ${it.errorCellValue.toInt()}"
                                CellType.FORMULA -> it.cellFormula
                                else -> ""
                            }
                        } catch (e: Exception) {
                            // A textual form of the cell is captured for diagnosis: toString for
                            // HSSF cells, the underlying XML object for XSSF cells, and the class
                            // name otherwise. If that fails as well, the exception text is used
                            // instead.
                            val apacheXmlObjectString = try {
                                when (it) {
                                    is HSSFCell -> it.toString()
                                    is XSSFCell -> it.ctCell.toString()
                                    else -> it.javaClass.name
                                }
                            } catch (e: Exception) {
                                e.toString()
                            }
                            // The key is (column, row), the same order onBindCellViewHolder uses
                            // for its lookup. The stored exception is the one from the fallback
                            // attempt, and entries are never removed, so a failing cell is
                            // recorded again on each read.
                            cellValueExceptionMap[Pair(index, row)] = Pair(e, apacheXmlObjectString)
                            WARNING_STRING
                        }
                    }
                } ?: ""
        }

        /**
         * Initialised when the CellListList is constructed, before any get can run. A new sheet
         * brings a new, empty map.
         */
        val cellValueExceptionMap = HashMap<Pair<Int, Int>, Pair<Exception, String>>()

        /**
         * SparseArray returns null for a missing key, so the row list is created and cached on
         * first access.
         */
        override fun get(index: Int): List<String> = rowCellListSparseArray[index]
            ?: RowCellList(index).also { rowCellListSparseArray.put(index, it) }

    }

    /**
     * This is null until setWorkbookSheet has run.
     */
    val cellValueExceptionMap get() = mCellListList?.cellValueExceptionMap

    fun setWorkbookSheet(
        sh: Sheet, withDateFormat: Boolean,
        columnTypeClickListener: SpreadsheetView.ColumnTypeClickListener?,
        dateFormatClickListener: SpreadsheetView.DateFormatClickListener?,
    ) {
        // The listeners are stored before the items are set, so headers bound afterwards forward
        // clicks to the new listeners.
        mColumnTypeClickListener = columnTypeClickListener
        mDateFormatClickListener = dateFormatClickListener
        // For example, lastRowNum 9 gives 10 rows.
        val rows = sh.lastRowNum + 1
        // This walks every row to find the widest one, so its cost grows with the number of rows.
        val columns = sh.columnCountOfSheet()
        // Header holders read mColumnList in their init to decide whether to show the date format
        // button, so it is assigned before the items are handed over.
        mColumnList = ColumnList(columns, withDateFormat)
        mCellListList = CellListList(sh, rows, columns)
        // The row header list is null, so no row headers are supplied.
        setAllItems(mColumnList, null, mCellListList)
    }

    fun setColumnTypeName(idx: Int, name: String) {
        mColumnList?.also {
            // This bounds check also guards changeColumnHeader. it[idx] builds the updated pair
            // passed to the header refresh.
            if (idx >= 0 && idx < it.size) {
                it.setColumnTypeName(idx, name)
                changeColumnHeader(idx, it[idx])
            }
        }
    }

    fun setDateFormatName(idx: Int, name: String) {
        mColumnList?.also {
            if (idx >= 0 && idx < it.size) {
                // Without a date format column the list ignores the value, but the header is still
                // refreshed with an empty format.
                it.setDateFormatName(idx, name)
                changeColumnHeader(idx, it[idx])
            }
        }
    }

    class MyCellViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        val cellContainer = itemView.findViewById<LinearLayout>(R.id.cell_container)
        val cellTextview = itemView.findViewById<TextView>(R.id.cell_data)
    }

    /**
     * This is an inner class so it can read mColumnList and the adapter's current click listeners.
     */
    inner class MyColumnHeaderViewHolder(itemView: View) :
        AbstractViewHolder(itemView), View.OnClickListener {
        val columnHeaderContainer = itemView.findViewById<LinearLayout>(R.id.column_header_container)
        val columnTypeButton = itemView.findViewById<Button>(R.id.column_header_column_type)
        val dateFormatButton = itemView.findViewById<Button>(R.id.column_header_date_format)

        /**
         * The button is only ever made visible here. Otherwise it keeps its visibility from the
         * layout.
         */
        init {
            if (mColumnList?.withSecondColumn == true)
                dateFormatButton.visibility = View.VISIBLE
            columnTypeButton.setOnClickListener(this)
            dateFormatButton.setOnClickListener(this)
        }

        /**
         * Views whose tag is not an Int are ignored. The view id decides which listener receives
         * the column.
         */
        override fun onClick(view: View) {
            (view.tag as? Int)?.also { column ->
                when (view.id) {
                    R.id.column_header_column_type ->
                        mColumnTypeClickListener?.onColumnTypeClick(column)
                    R.id.column_header_date_format ->
                        mDateFormatClickListener?.onDateFormatClick(column)
                }
            }
        }
    }


    class MyRowHeaderViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        val cellTextview = itemView.findViewById<TextView>(R.id.row_header_textView)
    }

    companion object {
        /**
         * This marker text replaces the value of any cell that could not be read, and
         * onBindCellViewHolder compares against it.
         */
        const val WARNING_STRING = "\u26A0\u26A0\u26A0"
    }
}
