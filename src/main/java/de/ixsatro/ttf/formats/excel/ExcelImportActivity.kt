/*
 * Loads a workbook through a view model from a Uri in the launching intent, previews its sheets in
 * a SpreadsheetView, lets the user assign column types, and returns the chosen sheet as the
 * activity result. onCreate wires the views and observes the view model's uriCache, workbook and
 * isUpdating data, then either requests file permission for an external Uri or calls startImport
 * directly. An encrypted workbook opens a password sheet, and a password reaches the view model
 * through loadWithPassword. onColumnTypeChange keeps OK disabled while required column types are
 * unassigned. OK packs the selected sheet, the assigned column map and the calendar choice into
 * the result intent.
 */
package de.ixsatro.ttf.formats.excel

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.formats.AbstractWorkbookImportActivity
import de.ixsatro.ttf.formats.ColumnTypes
import de.ixsatro.ttf.formats.FileHelper
import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.formats.csv.UriCache
import de.ixsatro.ttf.formats.csv.UriCacheException
import de.ixsatro.ttf.formats.csv.UriCacheIOException
import de.ixsatro.ttf.formats.csv.UriCacheResult
import de.ixsatro.ttf.formats.tableview.SpreadsheetView

import kotlinx.coroutines.launch

/** Imports Excel workbooks. */
class ExcelImportActivity : AbstractWorkbookImportActivity(), View.OnClickListener,
    SpreadsheetView.ColumnTypeClickListener {

    /**
     * Obtained with viewModels(), so it is scoped to this activity and outlives configuration
     * changes such as rotation.
     */
    private val mViewModel: ExcelImportViewModel by viewModels()

    /**
     * Always false for this importer, overriding the base class flag.
     */
    override val isRelativeTimeAllowed: Boolean get() {
        return false
    }

    /**
     * Looked up on each access, so it is null until setContentView has run.
     */
    override val workbookView: SpreadsheetView? get() {
        return findViewById(R.id.spreadsheet)
    }

    override val sheetSpinner: Spinner? get() {
        return findViewById(R.id.sheet_selection)
    }

    /**
     * Preferences key for previously assigned columns, taken from ACP in the companion object.
     */
    override val assignedColumnsPrefsKey: String get() {
        return ACP
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.excel_import)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        toolbar?.setTitle(R.string.import_excel)
        setSupportActionBar(toolbar)
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val drawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(drawerToggle)
        // The drawer indicator is turned off below, so the toolbar's navigation button works as Up
        // and is routed through the back dispatcher.
        drawerToggle.setToolbarNavigationClickListener {
            this.onBackPressedDispatcher.onBackPressed()
        }
        drawerToggle.setDrawerIndicatorEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<View>(R.id.send_cell_value_exceptions).setOnClickListener(this)
        findViewById<View>(R.id.cancel).setOnClickListener(this)
        findViewById<View>(R.id.ok).setOnClickListener(this)
        findViewById<View>(R.id.import_cancel_button).setOnClickListener(this)
        val spreadsheet = workbookView
        spreadsheet?.let {
            it.setSelectedColor(ContextCompat.getColor(this, R.color.ps_background))
            it.setUnSelectedColor(ContextCompat.getColor(this, R.color.ps_background))
            // The exceptions group is only ever made visible here; a null or empty map leaves it
            // as it was.
            it.setOnLayoutCompletedListener {
                val exceptionMap = it.cellValueExceptionMap
                if (exceptionMap?.isNotEmpty() == true) {
                    // enable group showing cell value exceptions
                    findViewById<View>(R.id.cell_value_exceptions_group).visibility = View.VISIBLE
                }
            }
            it.setColumnTypeClickListener(this)
            sheetSpinner?.apply {
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Each sheet change reapplies the previously assigned column types, then
                        // shows either the spreadsheet or the empty-sheet placeholder.
                        spreadsheet.setSheet(position, false)
                        initPreviouslyAssignedColumnTypes()
                        spreadsheet.visibility =
                            if (spreadsheet.isSheetNotEmpty) View.VISIBLE else View.GONE
                        this@ExcelImportActivity.findViewById<View>(R.id.is_empty).visibility =
                            if (spreadsheet.isSheetNotEmpty) View.GONE else View.VISIBLE
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
        }
        // A UriCache result needs no UI; both failure types report an import failure and differ
        // only in which exception they carry.
        mViewModel.uriCache.observe(this) {
            when (it) {
                is UriCache -> {}

                is UriCacheException ->
                    handleException(
                        R.string.import_failure,
                        R.string.import_failure_exception,
                        it.exception
                    )

                is UriCacheIOException ->
                    handleException(
                        R.string.import_failure,
                        R.string.import_failure_exception,
                        it.ioException
                    )
            }
        }
        mViewModel.workbook.observe(this) {
            when (it) {
                ExcelHasEncryption -> {
                    // withStarted waits until the lifecycle is at least STARTED, so the dialog's
                    // fragment transaction is not committed after state has been saved.
                    lifecycleScope.launch {
                        lifecycle.withStarted {
                            ExcelImportPwdBottomSheetDialog()
                                .show(supportFragmentManager, "excel.pwd")
                        }
                    }
                }

                is ExcelWorkbookResult -> setupWorkbook(it.workbook)
                is ExcelUnknownFailureResult ->
                    handleException(
                        R.string.import_failure,
                        R.string.import_excel_failed_unknown_reason,
                        null
                    )

                is ExcelExceptionResult ->
                    handleException(
                        R.string.import_failure,
                        R.string.import_failure_exception,
                        it.exception
                    )
            }
        }
        mViewModel.isUpdating.observe(this) {
            // The import group, which holds the import cancel button, is shown only while the view
            // model reports that it is updating.
            findViewById<View>(R.id.import_group).visibility = if (it) View.VISIBLE else View.GONE
        }
        val fileUri =
            IntentCompat.getParcelableExtra(this.intent, KEY_FILE, Uri::class.java)
        // An external file Uri fills in the project name from its last path segment and goes
        // through the permission path. Any other case calls startImport directly, with Uri.EMPTY
        // as the argument.
        if (fileUri?.let { FileHelper.isExternalFileUri(it) } == true) {
            findViewById<EditText>(R.id.prj_name).setText(fileUri.lastPathSegment)
            importOrRequestFilePermission(fileUri)
        } else {
            startImport(Uri.EMPTY)
        }
    }

    /**
     * Called with the column types that are still unassigned; an empty list hides the notice and
     * enables OK.
     */
    override fun onColumnTypeChange(unassignedColumnTypes: ArrayList<ColumnTypes>) {
        when {
            unassignedColumnTypes.isEmpty() -> {
                findViewById<View>(R.id.required_group).visibility = View.GONE
                findViewById<View>(R.id.ok).isEnabled = true
            }

            else -> {
                // Builds a comma list of display names, e.g. types named "Date" and "Hours" give
                // "Date, Hours, " before the trailing separator is cut.
                val text = StringBuilder()
                for (types in unassignedColumnTypes) {
                    val name = columnTypeNameMap[types]
                    text.append(name).append(", ")
                }
                val length = text.length
                // Drops the final ", " so the example above ends as "Date, Hours".
                if (length >= 2) {
                    text.setLength(length - 2)
                }
                val requiredColumnsView = findViewById<TextView>(R.id.required_columns)
                requiredColumnsView.text = text.toString()
                findViewById<View>(R.id.required_group).visibility = View.VISIBLE
                findViewById<View>(R.id.ok).isEnabled = false
            }
        }
    }

    /**
     * The Uri comes from the intent, not from the parameter: a data Uri overrides the KEY_FILE
     * extra, and if neither is present nothing is loaded.
     */
    override fun startImport(uri: Uri) {
        var fileUri =
            IntentCompat.getParcelableExtra(this.intent, KEY_FILE, Uri::class.java)
        this.intent.data?.let { fileUri = it }
        if (null != fileUri) {
            mViewModel.loadWorkbook(fileUri, this, contentResolver)
        }
    }

    override val isDateFormatChangeable: Boolean
        get() = false

    /**
     * Reloads through the view model with the given password; public so it can be called from
     * outside this activity.
     */
    fun loadWithPassword(pwd: String) {
        mViewModel.loadWorkbook(pwd, contentResolver)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.send_cell_value_exceptions -> {
                // log each collected cell value exception
                workbookView?.cellValueExceptionMap?.forEach { map ->
                    val cause = map.value.first
                    // Each map value is a pair whose first element is the cause; entries without a
                    // cause are skipped.
                    if (null != cause) {
                        MyApp.logExceptionSilently(cause)
                    }
                }
            }

            R.id.import_cancel_button -> {
                // Cancels the running load in the view model; the activity stays open.
                mViewModel.cancelImport()
            }

            R.id.cancel -> {
                this.setResult(Activity.RESULT_CANCELED)
                finish()
            }

            R.id.ok -> {
                // Without a loaded workbook, OK ends the activity with RESULT_CANCELED instead of
                // a result intent.
                val workbook = workbook
                if (null != workbook) {
                    val calendarSelectionIndex =
                        findViewById<Spinner>(R.id.calendar_selection).selectedItemPosition
                    // Falls back to the first sheet if no sheet spinner is found.
                    val sheetIndex = sheetSpinner?.selectedItemPosition ?: 0
                    val prjNameArg = projectNameFromEditText(findViewById(R.id.prj_name))
                    // The calendar choice is sent as a boolean that is true only when the first
                    // calendar entry is selected.
                    this.setResult(
                        Activity.RESULT_OK,
                        FormatUtils.workbookSheetToIntent(
                            prjNameArg,
                            workbook.getSheetAt(sheetIndex),
                            assignedColumnMap.toMap(),
                            calendarSelectionIndex == 0
                        )
                    )
                } else {
                    this.setResult(Activity.RESULT_CANCELED)
                }
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.xls_import_options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.help) {
            // The help item opens the documentation with the argument "4" and consumes the event;
            // other items go to the superclass.
            showDocumentation("4")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Intent extra key read both in onCreate and in startImport.
         */
        private const val KEY_FILE = "file"
        private const val ACP = "de.ixsatro.tt.format.excel.acp"
    }
}
