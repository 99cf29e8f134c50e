/*
 * Lets the user preview a CSV document handed over by intent and turn it into a result intent for
 * the caller. onCreate reads the URI from the "content" or "file" extra, wires the buttons, tabs
 * and view-model observers, and on a fresh start clicks the update button programmatically.
 * startImport works in two passes: the first asks the view model to cache the URI, and the
 * resulting UriCache calls startImport again to parse it with the chosen delimiter and title-line
 * count. Parsed data refills dateFormatMap and decimalValuesMap, which the header dialogs edit and
 * the import button passes to the view model along with the first sheet.
 */
package de.ixsatro.ttf.formats.csv

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab

import de.ixsatro.ttf.R
import de.ixsatro.ttf.formats.AbstractWorkbookImportActivity
import de.ixsatro.ttf.formats.ColumnTypes
import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.formats.HeaderClickDialog
import de.ixsatro.ttf.formats.tableview.SpreadsheetView
import de.ixsatro.ttf.util.Utils

import kotlinx.coroutines.launch

import org.apache.poi.ss.usermodel.Workbook

class CSVActivity : AbstractWorkbookImportActivity(), OnClickListener {

    private val mCSVViewModel: CSVViewModel by viewModels()
    /**
     * Stays Uri.EMPTY until the view model reports a non-empty cached URI; startImport and the raw
     * tab both test it to decide whether caching has already happened.
     */
    private var cachedUri = Uri.EMPTY
    /**
     * Set in onCreate from the intent extras, and "content" is checked before "file"; the update
     * button does nothing while this still equals Uri.EMPTY.
     */
    private var contentUri: Uri? = Uri.EMPTY

    /**
     * Saves the selected tab so onCreate can reselect it after recreation instead of running the
     * update again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        outState.putInt(CUR_TAB, tabLayout.selectedTabPosition)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csv)
        val toolbar: Toolbar? = this.findViewById(R.id.toolbar)
        toolbar?.setTitle(R.string.import_csv)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.toolbarNavigationClickListener = OnClickListener { onBackPressedDispatcher.onBackPressed() }
        toggle.isDrawerIndicatorEnabled = false
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only a "file" URI prefills the project name, using its last path segment; a "content"
        // URI leaves the field empty.
        var name = ""
        val extras = intent.extras
        if (extras != null && extras.containsKey("content")) {
            contentUri = extras.getParcelable("content")
        } else if (extras != null && extras.containsKey("file")) {
            contentUri = extras.getParcelable("file")
            name = contentUri?.lastPathSegment ?: ""
        } else {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        findViewById<EditText>(R.id.prj_name).setText(name)
        val doUpdate = findViewById<View>(R.id.csv_do_update)
        doUpdate.setOnClickListener(this)
        findViewById<View>(R.id.cancel).setOnClickListener(this)
        findViewById<View>(R.id.csv_import).setOnClickListener(this)
        findViewById<View>(R.id.import_cancel_button).setOnClickListener(this)
        // fill spinner for seperator list
        val aa = ArrayAdapter(this, android.R.layout.simple_spinner_item, DELIMITERS)
        // Specify the layout to use when the list of choices appears
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapter to the spinner
        findViewById<Spinner>(R.id.csv_delimiter).adapter = aa
        // Order matters: the indices stored in decimalValuesMap for relative-time columns select
        // from this array, so 0 is seconds and 3 is days. It must be set before any header update
        // reads it.
        relativeNumberTypeNames = arrayOf(
            getString(R.string.seconds), getString(R.string.minutes), getString(R.string.hours), getString(
                R.string.days
            )
        )
        workbookView?.apply {
            setColumnTypeClickListener(this@CSVActivity)
        }
        workbookView?.apply {
            setDateFormatClickListener(this@CSVActivity)
        }
        // The progress group is shown only when the value is true; null and false both hide it.
        mCSVViewModel.isUpdating.observe(this) { updating: Boolean? ->
            findViewById<View>(R.id.import_group).visibility =
                if (updating == true) View.VISIBLE else View.GONE
        }
        // A UriCache carrying Uri.EMPTY is ignored. A real URI is stored in cachedUri before
        // calling startImport, so startImport takes its parsing branch rather than caching again.
        mCSVViewModel.uriCache.observe(this) { uriCacheResult ->
            when (uriCacheResult) {
                is UriCacheException -> {
                    handleException(R.string.import_failure, R.string.import_failure_exception, uriCacheResult.exception)
                }
                is UriCacheIOException -> handleException(R.string.import_failure, R.string.import_failure_exception, uriCacheResult.ioException)
                is UriCache -> if (uriCacheResult.uri != Uri.EMPTY) {
                    cachedUri = uriCacheResult.uri
                    startImport(uriCacheResult.uri)
                }
            }
        }
        mCSVViewModel.data.observe(this, ::dataLoaded)
        mCSVViewModel.rawString.observe(this){
            findViewById<TextView>(R.id.csv_raw).text = it
        }
        // Fires once workbookToIntent has built the result, closing the activity with RESULT_OK.
        mCSVViewModel.intentResult.observe(this){
            setResult(RESULT_OK, it)
            finish()
        }
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val settingsLayout = findViewById<View>(R.id.settings_group)
        val tableLayout = findViewById<View>(R.id.spreadsheet)
        val rawLayout = findViewById<View>(R.id.csv_raw_parent)
        tabLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabReselected(tab: Tab) {
            }

            override fun onTabUnselected(tab: Tab) {
            }

            // Exactly one panel is visible for positions 0 to 2, and any other position hides all
            // three. On the raw tab, text already in the view model is shown directly. Otherwise
            // it is loaded once a cached URI exists, and the rawString observer fills the view
            // when loading finishes.
            override fun onTabSelected(tab: Tab) {
                val isSettings: Boolean
                val isTable: Boolean
                val isRaw: Boolean
                when (tab.position) {
                    0 -> {
                        isSettings = true
                        isTable = false
                        isRaw = false
                    }
                    1 -> {
                        isSettings = false
                        isTable = true
                        isRaw = false
                    }
                    2 -> {
                        isSettings = false
                        isTable = false
                        isRaw = true
                        val rawText = mCSVViewModel.rawString.value
                        if(rawText != null) {
                            findViewById<TextView>(R.id.csv_raw).text = rawText
                        }else if(cachedUri != Uri.EMPTY){
                            mCSVViewModel.loadRawString(cachedUri, this@CSVActivity)
                        }
                    }
                    else -> {
                        isSettings = false
                        isTable = false
                        isRaw = false
                    }
                }
                settingsLayout.visibility = if (isSettings) View.VISIBLE else View.GONE
                tableLayout.visibility = if (isTable) View.VISIBLE else View.GONE
                rawLayout.visibility = if (isRaw) View.VISIBLE else View.GONE
            }
        })
        // After recreation the saved tab is reselected, and an out-of-range index gives a null
        // tab, so nothing is selected. On a fresh start the click goes through onClick, which
        // starts the first import.
        if (savedInstanceState != null) {
            tabLayout.getTabAt(savedInstanceState.getInt(CUR_TAB))?.select()
        } else {
            findViewById<View>(R.id.csv_do_update).performClick()
        }
    }

    /**
     * Rebuilds both maps from scratch for every load. A column with a detected date format maps to
     * that format's index, while a number column without one maps to 0, the first relative unit.
     * Other columns get no header label. Example: types [date with formatIdx 3, number, text] give
     * dateFormatMap {0=3} and decimalValuesMap {1=0}.
     */
    private fun dataLoaded(data: Pair<CSVRawData, Workbook>) {
        val rawData = data.first
        dateFormatMap.clear()
        decimalValuesMap.clear()
        rawData.possibleColTypes.forEachIndexed { index, parameters ->
            if (parameters.dateFormat != null) {
                dateFormatMap[index] = parameters.dateFormat!!.formatIdx
            } else if (parameters.number) {
                decimalValuesMap[index] = 0
            }
        }
        setupWorkbook(data.second)
        updateDateFormatAndRelativeTimeHeaders(true, true)
    }

    var dateFormatMap = mutableMapOf<Int, Int>()
    val decimalValuesMap = mutableMapOf<Int, Int>()

    /**
     * withStarted runs the block only once the lifecycle is at least STARTED. Date columns open
     * the format dialog in mode 1. Number columns open the unit dialog in mode 2, but only while
     * assigned START or FINISH. Any other column opens nothing.
     */
    override fun onDateFormatClick(columnIndex: Int) {
        lifecycleScope.launch {
            lifecycle.withStarted {
                when {
                    dateFormatMap.containsKey(columnIndex) -> {
                        HeaderClickDialog.showWithArgs(
                            supportFragmentManager, columnIndex,
                            FormatUtils.DATE_FORMATS, dateFormatMap[columnIndex]?: 0,
                            getString(R.string.assign_date_format), 1
                        )
                    }
                    decimalValuesMap.containsKey(columnIndex) -> {
                        if(findColumnType(columnIndex) in relativeTimeColumnTypes) {
                            HeaderClickDialog.showWithArgs(
                                supportFragmentManager,
                                columnIndex, relativeNumberTypeNames,
                                decimalValuesMap[columnIndex]?: 0, getString(R.string.assign_date_format),
                                2
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Only columns that already have a date format are changed. The header is relabelled and the
     * loaded column is reformatted in the view model with the newly chosen format.
     */
    override fun changeDateFormat(columnIndex: Int, typeIndex: Int) {
        if (dateFormatMap.containsKey(columnIndex)) {
            dateFormatMap[columnIndex] = typeIndex
            updateDateFormatAndRelativeTimeHeaders(withDateFormat = true)
            val data = mCSVViewModel.data.value
            if(data != null){
                mCSVViewModel.reformatDateFormatColumn(data.first, data.second, 0, columnIndex, FormatUtils.DATE_FORMATS, typeIndex)
            }
        }
    }

    /**
     * Only updates the map and the header label; the chosen unit reaches the view model through
     * decimalValuesMap when the import button is pressed.
     */
    override fun changeRelativeTimeUnit(columnIndex: Int, typeIndex: Int) {
        if (decimalValuesMap.containsKey(columnIndex)) {
            decimalValuesMap[columnIndex] = typeIndex
            updateDateFormatAndRelativeTimeHeaders(withRelativeTime = true)
        }
    }

    override val isDateFormatChangeable: Boolean get() {
        return true
    }

    /**
     * Relative time units apply only to columns assigned one of these two types.
     */
    val relativeTimeColumnTypes = arrayOf(ColumnTypes.START, ColumnTypes.FINISH)
    lateinit var relativeNumberTypeNames: Array<String>

    override val isRelativeTimeAllowed: Boolean get() {
        return true
    }

    /**
     * Out-of-range indices get an empty label through getOrElse. Example: a START column with
     * value 2 is labelled hours. If that column is reassigned to a type outside
     * relativeTimeColumnTypes, its label is cleared to an empty string.
     */
    private fun updateDateFormatAndRelativeTimeHeaders(withDateFormat: Boolean = false, withRelativeTime: Boolean = false){
        workbookView?.apply {
            if(withDateFormat) {
                dateFormatMap.forEach { (index, value) -> setDateFormatName(index, FormatUtils.DATE_FORMATS.getOrElse(value){""}) }
            }
            if(withRelativeTime) {
                decimalValuesMap.forEach { (index, value) ->
                    if(findColumnType(index) in relativeTimeColumnTypes){
                        setDateFormatName(index, relativeNumberTypeNames.getOrElse(value){""})
                    }else{
                        setDateFormatName(index, "")
                    }
                }
            }
        }
    }

    /**
     * No sheet choice is offered, and the import always reads sheet 0.
     */
    override val sheetSpinner: Spinner? get() {
        return null
    }

    override val workbookView: SpreadsheetView? get() {
        return findViewById(R.id.spreadsheet)
    }

    override val assignedColumnsPrefsKey: String get() {
        return "de.ixsatro.tt.format.csv.acp"
    }

    /**
     * Lists the missing required types joined by ", " and trims the trailing separator, so two
     * missing types show as "A, B". Import stays disabled while any type is missing. Relative-time
     * labels are refreshed because a reassignment can move a number column into or out of START or
     * FINISH.
     */
    override fun onColumnTypeChange(unassignedColumnTypes: ArrayList<ColumnTypes>) {
        if (unassignedColumnTypes.isEmpty()) {
            findViewById<View>(R.id.required_group).visibility = View.GONE
            findViewById<View>(R.id.csv_import).isEnabled = true
        } else {
            val b = StringBuilder()
            for (ct in unassignedColumnTypes) {
                b.append(columnTypeNameMap[ct]).append(", ")
            }
            val length = b.length
            if (length >= 2) {
                b.setLength(length - 2)
            }
            (findViewById<View>(R.id.required_columns) as TextView).text = b.toString()
            findViewById<View>(R.id.required_group).visibility = View.VISIBLE
            findViewById<View>(R.id.csv_import).isEnabled = false
        }
        updateDateFormatAndRelativeTimeHeaders(withRelativeTime = true)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cancel -> {
                setResult(RESULT_CANCELED)
                finish()
            }
            // The click made in onCreate also lands here, so a fresh start imports without user
            // action.
            R.id.csv_do_update -> if (contentUri != Uri.EMPTY) {
                importOrRequestFilePermission(contentUri!!)
            }
            R.id.csv_import -> {
                // The workbook is null until data has loaded, and pressing import then only shows
                // a toast.
                val book = workbook
                if (book != null) {
                    val prjName = projectNameFromEditText(findViewById(R.id.prj_name))
                    // Spinner position 0 selects the Gregorian calendar, and any other position
                    // does not.
                    val gregorian = findViewById<Spinner>(R.id.calendar_selection).selectedItemPosition == 0
                    val sheet = book.getSheetAt(0)
                    mCSVViewModel.workbookToIntent(prjName, sheet, assignedColumnMap, gregorian, decimalValuesMap)
                } else {
                    Toast.makeText(
                        this,
                        R.string.msg_csv_impossible,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            R.id.import_cancel_button -> {
                mCSVViewModel.cancelImport()
            }
        }
    }

    override fun startImport(uri: Uri) {
        // First pass: cache the URI. The uriCache observer stores the result and calls back here
        // for the second pass.
        if (cachedUri == Uri.EMPTY) {
            mCSVViewModel.cacheContentUri(uri, this)
        } else {
            // Spinner reports -1 when nothing is selected, so the position is clamped to 0..2, a
            // valid index into DELIMITER_VALUES.
            val delim = findViewById<Spinner>(R.id.csv_delimiter).selectedItemPosition.coerceAtLeast(
                0
            ).coerceAtMost(
                DELIMITERS.size - 1
            )
            // Negative counts are raised to 0, and the result is kept in preferences under
            // TITLE_LINES.
            var lines = Utils.editTextToInt(findViewById<EditText>(R.id.csv_title_lines), 1)
            if (lines < 0) {
                lines = 0
            }
            prefs.edit().putInt(TITLE_LINES, lines).apply()
            val params = CSVRawDataSettings(DELIMITER_VALUES, delim, true, true, lines)
            mCSVViewModel.loadRawData(cachedUri, contentResolver, params, FormatUtils.DATE_FORMATS)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.csv_options, menu)
        return true
    }

    /**
     * Returns true for every item, including items other than help.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.help) {
            showDocumentation("4")
        }
        return true
    }

    companion object {
        private const val CUR_TAB = "cur_tab"
        /**
         * Display names run parallel to DELIMITER_VALUES, in the same order, so the spinner
         * position indexes both arrays. TAB is a const val and is inlined, so declaring it below
         * this line does not matter.
         */
        private val DELIMITERS = arrayOf(";", ",", TAB)
        val DELIMITER_VALUES = charArrayOf(';', ',', '\t')
        private const val TITLE_LINES = "lines"
        private const val TAB = "TAB"
    }
}
