/*
 * Displays a spreadsheet workbook in a SpreadsheetView and lets the user assign a column type to
 * each column, storing the assignments as JSON in the default preferences under a key each
 * subclass supplies. setupWorkbook loads the workbook and either fills the sheet spinner or shows
 * the first sheet and restores the saved assignments. A header click opens HeaderClickDialog, and
 * its result returns through onHeaderClickResult. changeColumnType then updates assignedColumnMap,
 * the header labels and the preferences. Each change and each restore calls onColumnTypeChange
 * with the required types that still have no column.
 */
package de.ixsatro.ttf.formats

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.formats.tableview.SpreadsheetView
import kotlinx.coroutines.launch
import org.apache.poi.ss.usermodel.Workbook
import org.json.JSONObject

abstract class AbstractWorkbookImportActivity : ImportActivity(), SpreadsheetView.ColumnTypeClickListener, SpreadsheetView.DateFormatClickListener {
    
    /**
     * Kept in the same order as columnTypes, so one dialog index picks both the label and the
     * type; the getter reads the string resources again on every access.
     */
    internal val columnTypeNames: Array<String>
        get() = arrayOf(getString(R.string.no_type), getString(R.string.id), getString(R.string.outline_level),
            getString(R.string.task_name), getString(R.string.start), getString(R.string.finish),
            getString(R.string.start_planned), getString(R.string.finish_planned),
            getString(R.string.predecessors), getString(R.string.progress), getString(R.string.comment),
            getString(R.string.resources))
    
    protected abstract val workbookView: SpreadsheetView?
    protected abstract val assignedColumnsPrefsKey: String
    protected abstract val isRelativeTimeAllowed: Boolean
    protected abstract val isDateFormatChangeable: Boolean
    protected abstract val sheetSpinner: Spinner?
    
    abstract fun onColumnTypeChange(unassignedColumnTypes: ArrayList<ColumnTypes>)
    
    protected lateinit var columnTypeNameMap: Map<ColumnTypes, String>
    protected var workbook: Workbook? = null
    /**
     * Dialog indices point into this array, not into ColumnTypes ordinals; the two orders differ
     * for START_PLANNED and FINISH_PLANNED.
     */
    private val columnTypes = arrayOf(ColumnTypes.NO_TYPE, ColumnTypes.ID, ColumnTypes.TASK_LEVEL, ColumnTypes.TASK_NAME,
        ColumnTypes.START, ColumnTypes.FINISH, ColumnTypes.START_PLANNED, ColumnTypes.FINISH_PLANNED,
        ColumnTypes.PREDECESSOR, ColumnTypes.PROGRESS, ColumnTypes.COMMENT, ColumnTypes.RESOURCES)
    /**
     * Maps each assigned type to its column index; changeColumnType keeps at most one column per
     * type and one type per column.
     */
    protected val assignedColumnMap = mutableMapOf<ColumnTypes, Int>()
    
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // columnTypeNames calls getString, so the map can only be built once the activity is
        // created, not at construction.
        columnTypeNameMap = columnTypes.zip(columnTypeNames).toMap()
    }
    
    protected fun setupWorkbook(wb: Workbook) {
        workbook = wb
        val wbv = workbookView
        wbv?.apply {
            setWorkbook(wb)
            // With a spinner, this branch only fills in the sheet names; it neither shows a sheet
            // nor restores saved assignments.
            sheetSpinner?.apply {
                val sheetNo = wb.numberOfSheets
                val sheets = Array(sheetNo){ "" }
                
                for (i in 0 until sheetNo) {
                    sheets[i] = wb.getSheetName(i)
                }
                
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, sheets).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
            } ?: run {
                if (wb.numberOfSheets > 0) {
                    setSheet(0, isDateFormatChangeable)
                    initPreviouslyAssignedColumnTypes()
                }
            }
        }
    }
    
    fun initPreviouslyAssignedColumnTypes() {
        workbookView?.apply {
            // Saved JSON maps enum names to column indices, e.g. {"TASK_NAME":2}; a parse error or
            // unknown name silently stops the loop, and the entries already applied stay.
            MyApp.getDefaultPrefs().getString(assignedColumnsPrefsKey, null)?.let {
                try {
                    val jo = JSONObject(it)
                    jo.keys().forEach { typeName ->
                        val colType = ColumnTypes.valueOf(typeName)
                        val col = jo.optInt(typeName, -1)
                        if (col != -1) {
                            assignedColumnMap[colType] = col
                            setColumnTypeName(col, columnTypeNames[columnTypes.indexOf(colType)])
                        }
                    }
                } catch (_: Exception) {
                }
            }
            // Runs even when nothing was saved, so the subclass always learns which required types
            // are still missing.
            onColumnTypeChange(unassignedColumnTypes)
        }
    }
    
    /**
     * Trims all characters up to and including space; blank input falls back to the default
     * project name string.
     */
    protected fun projectNameFromEditText(editText: EditText) = editText.text.toString().trim { it <= ' ' }.let {
        it.ifBlank { getString(R.string.project_name) }
    }
    
    override fun onDateFormatClick(columnIndex: Int) {
    }
    
    override fun onColumnTypeClick(columnIndex: Int) {
        lifecycleScope.launch {
            // Suspends until the lifecycle is at least STARTED, so the dialog is only shown in
            // that state.
            withStarted {
                // -1 when no type is assigned to the column.
                val colTypeIndex = findColumnTypeIndex(columnIndex)
                HeaderClickDialog.showWithArgs(supportFragmentManager, columnIndex, columnTypeNames, colTypeIndex,
                    getString(R.string.assign_column_type), TYPE_COLUMN_TYPE)
            }
        }
    }
    
    /**
     * type tells which dialog produced the result; typeIndex indexes the list that dialog showed.
     */
    fun onHeaderClickResult(type: Int, columnIndex: Int, typeIndex: Int) {
        when(type) {
            TYPE_COLUMN_TYPE -> changeColumnType(columnIndex, typeIndex)
            TYPE_DATE_FORMAT -> changeDateFormat(columnIndex, typeIndex)
            TYPE_RELATIVE_TIME -> changeRelativeTimeUnit(columnIndex, typeIndex)
        }
    }
    
    // required column types that have no column assigned yet
    private val unassignedColumnTypes: ArrayList<ColumnTypes>
        get() {
            // An empty list means task name, start and finish all have columns.
            return arrayListOf<ColumnTypes>().apply {
                if (!assignedColumnMap.containsKey(ColumnTypes.TASK_NAME))
                    add(ColumnTypes.TASK_NAME)
                if (!assignedColumnMap.containsKey(ColumnTypes.START))
                    add(ColumnTypes.START)
                if (!assignedColumnMap.containsKey(ColumnTypes.FINISH))
                    add(ColumnTypes.FINISH)
            }
        }
    
    /**
     * E.g. column 3 assigned START gives 4, its position in columnTypes.
     */
    internal fun findColumnTypeIndex(columnIndex: Int) = findColumnType(columnIndex)?.let { columnTypes.indexOf(it) } ?: -1
    
    /**
     * Linear scan of the map; null when no type is assigned to the column.
     */
    fun findColumnType(columnIndex: Int) = assignedColumnMap.entries.firstOrNull { it.value == columnIndex }?.key
    
    protected open fun changeRelativeTimeUnit(columnIndex: Int, typeIndex: Int) = Unit
    
    protected open fun changeDateFormat(columnIndex: Int, typeIndex: Int) = Unit
    
    /**
     * E.g. START on column 1 and TASK_NAME on column 4, then START chosen for column 4: START maps
     * to 4, TASK_NAME is removed, column 1 shows the no-type label, column 4 shows start. NO_TYPE
     * is stored like any other type.
     */
    private fun changeColumnType(column: Int, item: Int) {
        val newType = columnTypes[item]
        val prevAssignedType = findColumnType(column)
        val prevColumn = assignedColumnMap[newType]
        
        // Choosing the type a column already has skips everything, including saving.
        if (prevColumn == null || column != prevColumn) {
            assignedColumnMap[newType] = column
            prevAssignedType?.let {
                assignedColumnMap -= it
            }
            // The type's former column loses its label; its map entry was already overwritten
            // above.
            prevColumn?.let {
                val c = columnTypeNameMap[ColumnTypes.NO_TYPE]
                c?.let { workbookView?.setColumnTypeName(prevColumn, it) }
            }
            
            workbookView?.setColumnTypeName(column, columnTypeNames[item])
            MyApp.getDefaultPrefs().edit().putString(assignedColumnsPrefsKey, assignedColumnMapToString()).apply()
            onColumnTypeChange(unassignedColumnTypes)
        }
    }
    
    /**
     * E.g. {"START":4,"TASK_NAME":2}, the format initPreviouslyAssignedColumnTypes reads back.
     */
    private fun assignedColumnMapToString(): String {
        return JSONObject().let { jo ->
            assignedColumnMap.forEach {
                jo.put(it.key.name, it.value)
            }
            jo
        }.toString()
    }
    
    /**
     * Identify which dialog a result came from, matched in onHeaderClickResult.
     */
    companion object {
        const val TYPE_COLUMN_TYPE = 0
        const val TYPE_DATE_FORMAT = 1
        const val TYPE_RELATIVE_TIME = 2
    }
}
