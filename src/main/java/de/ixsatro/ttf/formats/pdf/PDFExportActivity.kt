/*
 * Lets the user set every option for exporting a loaded schedule as a PDF, then starts the export
 * through the view model and acts on its result. Each widget listener writes its value to
 * SharedPreferences as soon as it changes, and the getters and properties read the values back
 * from there, so prefs are the only state the widgets and createPDF share. The project arrives
 * asynchronously from PDFExportViewModel, and preview and export stay disabled until the project
 * observer has run. createPDF gathers page size, orientation, margins, title, author and time
 * range and hands them to viewModel.createPdf. The pdfResult observer then shows a saved dialog,
 * opens a mail chooser or starts the preview activity, depending on the request code.
 */
package de.ixsatro.ttf.formats.pdf

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.AttachmentProvider
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.formats.ExportActivity
import java.io.File
import java.text.NumberFormat
import java.text.ParseException
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Is the activity to export a schedule as pdf document.
 */
class PDFExportActivity : ExportActivity() {

    /**
     * Null until viewModel.project emits. createPDF returns early while it is null, and the time
     * range text and fitPageSize skip their project-dependent parts.
     */
    private var mProject: Schedule? = null
    /**
     * Latest WBS data from the view model. fitPageSize only sizes the page for the WBS once this
     * is non-null.
     */
    private var mWBSData: PDFExportViewModel.WBSData? = null
    /**
     * Shared by parsing and formatting. onOnCreate turns grouping off, and toUnit resets
     * maximumFractionDigits on every call, so the fraction setting always comes from the most
     * recent toUnit.
     */
    private val mFormat = NumberFormat.getNumberInstance()

    /**
     * The margin fields show values in the current pageUnit, while the prefs behind them always
     * hold pixels.
     */
    private lateinit var mMarginTop: EditText
    private lateinit var mMarginBottom: EditText
    private lateinit var mMarginLeft: EditText
    private lateinit var mMarginRight: EditText
    private lateinit var mFilenameET: EditText
    lateinit var mWidthET: EditText
    lateinit var mHeightET: EditText

    private lateinit var mPreviewButton: Button
    private lateinit var mTaskFilterSelection: Button

    /**
     * Activity-scoped, so it survives recreation. Its project, wbsData and pdfResult LiveData
     * drive the observers at the end of onOnCreate.
     */
    val viewModel: PDFExportViewModel by viewModels()

    /**
     * -1 means that side of the range is unrestricted. Other values are seconds, because
     * getTimeRangeText multiplies them by DateUtils.SECOND_IN_MILLIS.
     */
    fun getTimeRangeStart() = prefs.getInt(PREF_TIME_RANGE_STARTTIME, -1)
    fun getTimeRangeFinish() = prefs.getInt(PREF_TIME_RANGE_FINISHTIME, -1)
    fun getTimeRangeText() =
        getTimeRangeText(getTimeRangeStart(), getTimeRangeFinish())

    /**
     * Both bounds are written in one edit, then the button label and warning icon are refreshed.
     * Pass -1 for a side that should stay open.
     */
    fun setTimeRangeRestriction(start: Int, finish: Int) {
        prefs.edit()
                .putInt(PREF_TIME_RANGE_STARTTIME, start)
                .putInt(PREF_TIME_RANGE_FINISHTIME, finish)
                .apply()
        updateTimeRangeText()
    }

    /**
     * Picks one of four texts, depending on which bound is -1. Only when both bounds are set does
     * it also recompute the project's visible tasks, which is a side effect that
     * updateTimeRangeText relies on.
     */
    fun getTimeRangeText(start: Int, finish: Int) = buildString {
        if (start == -1 && finish == -1) {
            append(getString(R.string.pdf_time_range_not_restricted))
        } else if (start == -1) {
            append(getString(R.string.pdf_time_range_starttime_not_restricted))
            append('\n')
            append(getString(R.string.finish_time))
            append(": ")
            append(DateUtils.formatDateTime(this@PDFExportActivity,
                    finish.toLong() * DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_TIME))
        } else if (finish == -1) {
            append(getString(R.string.start_time))
            append(": ")
            append(DateUtils.formatDateTime(this@PDFExportActivity,
                    start.toLong() * DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_TIME))
            append('\n')
            append(getString(R.string.pdf_time_range_finishtime_not_restricted))
        } else {
            append(getString(R.string.pdf_time_range_restricted))
            append('\n')
            append(DateUtils.formatDateRange(
                this@PDFExportActivity, start.toLong() * DateUtils.SECOND_IN_MILLIS,
                finish.toLong() * DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
        }
        // With both bounds set, for example start=1000 and finish=2000, the project filters its
        // visible tasks to that span (parents only if that pref is on), and the resulting
        // visibleSize is added as a final line.
        if (start != -1 && finish != -1) {
            mProject?.let {
                it.updateVisibleTasks(false, true, prefs.getBoolean(
                        PREF_PARENT_TASKS_ONLY, false), start, finish)
                append('\n')
                append(getString(R.string.number_of_visible_tasks,
                        it.visibleSize))
            }
        }
    }

    /**
     * The label must be set first: building it refreshes mProject.visibleSize, which the icon
     * decision below reads.
     */
    private fun updateTimeRangeText() {
        mTaskFilterSelection.text = getTimeRangeText()
        // The warning icon appears only when both bounds are set, the project is loaded and the
        // filtered range leaves zero visible tasks. In every other case no icon is shown.
        val drawable = if (getTimeRangeStart() == -1 || getTimeRangeFinish() == -1 ||
                mProject == null || mProject!!.visibleSize != 0) 0 else
                R.drawable.ic_warnschild
        mTaskFilterSelection.setCompoundDrawablesRelativeWithIntrinsicBounds(
                drawable, 0, 0, 0)
    }

    /**
     * Falls back to tab 0 when the layout has no TabLayout.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED_TAB, (findViewById<TabLayout>(R.id.pdf_tab_layout)?.selectedTabPosition ?: 0))
    }

    /**
     * Buttons start disabled and are enabled only by the project observer. loadProject can run
     * before the observers are registered because LiveData hands its latest value to observers
     * added later.
     */
    override fun onOnCreate(savedInstanceState: Bundle?, actionbar: ActionBar?) {
        actionbar?.setTitle(R.string.pdf_document)

        val verticalLayout = setMainLayout(R.layout.pdf_export)
        exportButtonsEnabled = false

        mPreviewButton = verticalLayout.findViewById(R.id.preview)
        mPreviewButton.setOnClickListener(this)
        mPreviewButton.isEnabled = false

        // The schedule id comes from the "_id" extra, and -1 is passed when the extra is absent.
        viewModel.loadProject(intent.getLongExtra("_id", -1))

        mTaskFilterSelection = findViewById(R.id.task_filter_selection)
        mTaskFilterSelection.setOnClickListener(this)
        findViewById<View>(R.id.import_cancel_button).setOnClickListener(this)

        // Without grouping, values such as 1191 are formatted and parsed without thousands
        // separators.
        mFormat.isGroupingUsed = false

        (verticalLayout.findViewById<View>(R.id.pdf_tab_layout) as TabLayout?)?.let {
            val contentBox = verticalLayout.findViewById<View>(R.id.tab_content)
            val infoBox = verticalLayout.findViewById<View>(R.id.tab_info)
            val formatBox = verticalLayout.findViewById<View>(R.id.tab_format)
            // Tab positions 0, 1 and 2 show the content, info and format panes respectively. Any
            // other position hides all three.
            it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    var content = View.GONE
                    var info = View.GONE
                    var format = View.GONE
                    when (tab.position) {
                        0 -> content = View.VISIBLE
                        1 -> info = View.VISIBLE
                        2 -> format = View.VISIBLE
                        else -> {}
                    }
                    contentBox.visibility = content
                    infoBox.visibility = info
                    formatBox.visibility = format
                }
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
            // Selecting the tab after the listener is attached lets the listener set pane
            // visibility. If the tab is already selected, TabLayout reports a reselection, which
            // is ignored here, so the layout's own visibility stays.
            val tab = it.getTabAt(savedInstanceState?.getInt(STATE_SELECTED_TAB) ?: 0)
            tab?.select()
        }

        val sizeFixedGroup = verticalLayout.findViewById<View>(R.id.fixed_size_group)
        val sizeFreeGroup = verticalLayout.findViewById<View>(R.id.free_size_group)
        val marginsGroup = verticalLayout.findViewById<View>(R.id.margins_group)

        val ganttBox = verticalLayout.findViewById<CheckBox>(R.id.include_gantt)
        val ganttResBox = verticalLayout.findViewById<CheckBox>(R.id.show_gantt_resources)
        val tasklistBox = verticalLayout.findViewById<CheckBox>(R.id.include_task_list)
        val tasklistResBox = verticalLayout.findViewById<CheckBox>(R.id.show_tasklist_resources)
        val tasklistIndentBox = verticalLayout.findViewById<CheckBox>(R.id.indent_tasklist)

        val resourceBox = verticalLayout.findViewById<CheckBox>(R.id.include_resource_cost_work)
        val wbsBox = verticalLayout.findViewById<CheckBox>(R.id.include_wbs)
        val wbsResBox = verticalLayout.findViewById<CheckBox>(R.id.show_wbs_resources)
        val wbsWorkBox = verticalLayout.findViewById<CheckBox>(R.id.show_wbs_cost_work)
        val parentTasksBox = verticalLayout.findViewById<CheckBox>(R.id.parent_tasks_only)

        ganttBox.requestFocus()
        // The dependent boxes are set up before the boxes that enable them, so the enable
        // callbacks of the later calls act on boxes that already have their stored state.
        initCheckBox(ganttResBox, prefs, PREF_RES_ASSIGNMENTS_GANTT, false)
        initCheckBox(tasklistResBox, prefs, PREF_RES_ASSIGNMENTS_TASKLIST, false)
        initCheckBox(tasklistIndentBox, prefs, PREF_TASKLIST_INDENTATION, false)
        initCheckBox(ganttBox, prefs, PREF_INCLUDE_GANTT, true) { ganttResBox.isEnabled = it }
        initCheckBox(tasklistBox, prefs, PREF_INCLUDE_TASKLIST, false) { b -> tasklistResBox.isEnabled = b; tasklistIndentBox.isEnabled = b }
        initCheckBox(resourceBox, prefs, PREF_INCLUDE_RESOURCES, false)
        initCheckBox(wbsBox, prefs, PREF_INCLUDE_WBS, false) { b -> wbsResBox.isEnabled = b; wbsWorkBox.isEnabled = b }
        initCheckBox(wbsResBox, prefs, PREF_RES_ASSIGNMENTS_WBS, false)
        initCheckBox(wbsWorkBox, prefs, PREF_WBS_COST_WORK, false)
        initCheckBox(parentTasksBox, prefs, PREF_PARENT_TASKS_ONLY, false)

        val plannedTimeSpinner = verticalLayout.findViewById<Spinner>(R.id.time_inclusion_choice)
        // Clamped to 0..1 before it is used as the spinner position.
        val pref = prefs.getInt(PREF_PLANNED_TIME_CHOICE, 0).coerceIn(0, 1)
        plannedTimeSpinner.setSelection(pref)
        plannedTimeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, idx: Int, id: Long) {
                prefs.edit().putInt(PREF_PLANNED_TIME_CHOICE, idx).apply()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        mWidthET = verticalLayout.findViewById(R.id.width)
        // Typed width and height are stored as pixels, converted from the current unit by
        // toPixels.
        mWidthET.addTextChangedListener(PDFTextWatcher(PREF_PAGE_WIDTH))
        mHeightET = verticalLayout.findViewById(R.id.height)
        mHeightET.addTextChangedListener(PDFTextWatcher(PREF_PAGE_HEIGHT))

        verticalLayout.findViewById<View>(R.id.del_filename).setOnClickListener(this)
        verticalLayout.findViewById<View>(R.id.default_margins).setOnClickListener(this)

        val sizeSpinner = verticalLayout.findViewById<Spinner>(R.id.page_size)
        // Positions 0–3 (A3, A4, A5, Letter) show the fixed-size group, 4 shows the free-size
        // fields, and 5 (fit diagram) shows neither.
        sizeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?,
                                        selectedView: View?, pos: Int, id: Long) {
                sizeFixedGroup.visibility = if (pos < PAGE_SIZE_USER_DEFINED) View.VISIBLE else View.GONE
                sizeFreeGroup.visibility = if (pos == PAGE_SIZE_USER_DEFINED) View.VISIBLE else View.GONE
                // pageSizeType still holds the previous choice here, so the fields are seeded with
                // the old size. For example, switching from A4 in pixels writes 595 and 842, and
                // the text watchers then store these as the user-defined size.
                if (pos == PAGE_SIZE_USER_DEFINED) {
                    val pdfSize = getPageSize()
                    mWidthET.setText(toUnit(pdfSize.width, pageUnit))
                    mHeightET.setText(toUnit(pdfSize.height, pageUnit))
                }
                pageSizeType = pos
                updateUnitGroupVisibility()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // The listener is set first, so this initial selection also applies visibility and seeds
        // the fields.
        sizeSpinner.setSelection(pageSizeType)

        val orientationSpinner = verticalLayout.findViewById<Spinner>(R.id.orientation)
        // Position 0 means portrait and 1 means landscape. The listener writes only when the
        // position differs from the stored value.
        orientationSpinner.setSelection(if (prefs.getBoolean(PREF_PAGE_IS_PORTRAIT, true)) 0 else 1)
        orientationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?,
                                        view: View?, pos: Int, id: Long) {
                val prefPos = if (prefs.getBoolean(PREF_PAGE_IS_PORTRAIT, true)) 0 else 1
                if (prefPos != pos) {
                    prefs.edit().putBoolean(PREF_PAGE_IS_PORTRAIT, pos == 0).apply()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val mUnitSpinner = findViewById<Spinner>(R.id.unit)
        mUnitSpinner.setSelection(pageUnit)
        // On a unit change, the margin fields are re-rendered from their pixel prefs. Their
        // watchers then parse the new text and store it back, so rounding can shift values by a
        // pixel.
        mUnitSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                if (pageUnit != pos) {
                    pageUnit = pos
                    updateMarginsViews(getMarginLeft(), getMarginRight(), getMarginTop(), getMarginBottom())
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        initCheckBox(findViewById(R.id.colorset), prefs, PREF_COLORSET_IN_APP, true)

        // Both text-size spinners share one adapter built from the resource array. binarySearch
        // requires that array to be sorted ascending.
        val sizes = resources.getIntArray(R.array.gantt_text_size)
        val sizesStrings = sizes.map { value -> value.toString() }
        val sizesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sizesStrings)
        sizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.gantt_text_size).let {
            it.adapter = sizesAdapter
            it.setSelection(sizes.binarySearch(ganttTextSize))
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, pos: Int, arg3: Long) {
                    // An out-of-range position falls back to DEFAULT_GANTT_TEXT_SIZE (13).
                    ganttTextSize = sizes.getOrNull(pos) ?: DEFAULT_GANTT_TEXT_SIZE
                }
                override fun onNothingSelected(arg0: AdapterView<*>?) {}
            }
        }

        findViewById<Spinner>(R.id.other_text_size).let {
            it.adapter = sizesAdapter
            it.setSelection(sizes.binarySearch(otherTextSize))
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, pos: Int, arg3: Long) {
                    // The other-text size uses the same fallback constant as the Gantt size.
                    otherTextSize = sizes.getOrNull(pos) ?: DEFAULT_GANTT_TEXT_SIZE
                }
                override fun onNothingSelected(arg0: AdapterView<*>?) {}
            }
        }



        mMarginTop = findViewById(R.id.margin_top)
        mMarginBottom = findViewById(R.id.margin_bottom)
        mMarginLeft = findViewById(R.id.margin_left)
        mMarginRight = findViewById(R.id.margin_right)

        // The fields are filled before the watchers are attached, so this initial fill does not
        // write anything back to prefs.
        updateMarginsViews(getMarginLeft(), getMarginRight(), getMarginTop(),
                getMarginBottom())

        // Only the top field propagates. In identical mode its text is copied to the other three,
        // which are disabled.
        mMarginTop.addTextChangedListener(MarginTextWatcher(
                PREF_MARGIN_TOP, true))
        mMarginBottom.addTextChangedListener(MarginTextWatcher(
                PREF_MARGIN_BOTTOM, false))
        mMarginLeft.addTextChangedListener(MarginTextWatcher(
                PREF_MARGIN_LEFT, false))
        mMarginRight.addTextChangedListener(MarginTextWatcher(
                PREF_MARGIN_RIGHT, false))

        val marginTypeSpinner = findViewById<Spinner>(R.id.margins)
        marginTypeSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?,
                                        arg1: View?, pos: Int, arg3: Long) {
                // Changing the margin type changes whether the unit group is shown and whether
                // page numbers fit, so both are recomputed below.
                marginType = pos
                when (pos) {
                    MARGINS_NO -> marginsGroup.visibility = View.GONE
                    MARGINS_IDENTICAL -> {
                        marginsGroup.visibility = View.VISIBLE
                        mMarginBottom.isEnabled = false
                        mMarginLeft.isEnabled = false
                        mMarginRight.isEnabled = false
                    }
                    MARGINS_INDIVIDUAL -> {
                        marginsGroup.visibility = View.VISIBLE
                        mMarginBottom.isEnabled = true
                        mMarginLeft.isEnabled = true
                        mMarginRight.isEnabled = true
                    }
                }
                updateUnitGroupVisibility()
                updateWarnings()
            }
            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        marginTypeSpinner.setSelection(marginType)

        mFilenameET = verticalLayout.findViewById(R.id.filename)

        val authorET = findViewById<EditText>(R.id.author)
        authorET.setText(prefs.getString(PREF_AUTHOR, ""))
        // The author is stored trimmed of leading and trailing whitespace and control characters.
        authorET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(arg0: Editable) {
                val pref = arg0.toString().trim { it <= ' ' }
                prefs.edit().putString(PREF_AUTHOR, pref).apply()
            }
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
            override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
        })

        val titleInfoSpinner = findViewById<Spinner>(R.id.title_spinner)
        val titleInfoText = resources.getStringArray(R.array.pdf_title_exp)
        titleInfoSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, pos: Int, arg3: Long) {
                // The bounds check keeps a position without a matching explanation string from
                // indexing the array or being stored.
                if (pos >= 0 && pos < titleInfoText.size) {
                    findViewById<TextView>(R.id.title_text).text = titleInfoText[pos]
                    prefs.edit().putInt(PREF_TITLE_MODE, pos).apply()
                }
            }
            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        titleInfoSpinner.setSelection(prefs.getInt(PREF_TITLE_MODE, TITLE_MODE_METADATA))
        val showPageNumbers = findViewById<CheckBox>(R.id.page_numbers)
        // Stored as an int, with MARGINS_IDENTICAL (1) for on and MARGINS_NO (0) for off, so any
        // other value also reads as checked.
        showPageNumbers.isChecked = prefs.getInt(PREF_SHOW_PAGE_NUMBERS, MARGINS_NO) != MARGINS_NO

        showPageNumbers.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putInt(PREF_SHOW_PAGE_NUMBERS, if (isChecked) MARGINS_IDENTICAL else MARGINS_NO).apply()
            updateWarnings()
        }

        // Runs before the project exists, so the label has no task count and no warning icon yet.
        updateTimeRangeText()
        updateWarnings()

        // Every emission, including redelivery after recreation, overwrites the filename and title
        // fields with the project name and enables filtering, export and preview.
        viewModel.project.observe(this) { project ->
            mProject = project
            mTaskFilterSelection.isEnabled = true
            setFilename(R.id.filename, project.name)
            findViewById<EditText>(R.id.doc_title).setText(project.name)
            updateTimeRangeText()
            exportButtonsEnabled = true
            mPreviewButton.isEnabled = true
        }

        viewModel.wbsData.observe(this) { mWBSData = it }

        // Every outcome hides the progress view and re-enables export. The request code set by
        // createPDF decides whether to show a dialog, open a mail chooser or start the preview
        // activity.
        viewModel.pdfResult.observe(this) { result ->
            hideExportView()
            exportButtonsEnabled = true
            when (result) {
                is PdfFileResult -> {
                    when (result.requestCode) {
                        REQUEST_CREATE_FILE -> showMsgDialog(getString(R.string.file_saved), result.file.toString())
                        // The mail attachment is addressed by file name under AttachmentProvider's
                        // content URI. The file name also becomes the subject, and the activity
                        // finishes after the chooser starts.
                        REQUEST_CREATE_MAIL -> {
                            val name = result.file.name
                            val uri = Uri.withAppendedPath(AttachmentProvider.getContentUri(), name)
                            startActivity(Intent.createChooser(sendIntent
                                .putExtra(Intent.EXTRA_SUBJECT, name)
                                .putExtra(Intent.EXTRA_STREAM, uri), null))
                            finish()
                        }
                        REQUEST_PREVIEW_FILE -> {
                            // The File is passed as a serializable extra, and the preview's result
                            // comes back through startPreview.
                            startPreview.launch(Intent(this, PDFPreviewActivity::class.java).putExtra("filename", result.file))
                        }
                    }
                }
                is PdfError -> MyApp.logException(result.throwable)
                PdfEmpty -> AlertDialog.Builder(this).setMessage(R.string.msg_pdf_empty).setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    /**
     * Reacts only when the preview activity returns data that carries a "filename" File.
     */
    private val startPreview = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Launch the external app listening to the content intent
        it.data?.let { data ->
            IntentCompat.getSerializableExtra(data, "filename", File::class.java)?.let {
                startPreLollipopPreview(it)
            }
        }
    }

    private fun startPreLollipopPreview(file: File) {
        // This URI appends the file's full path to the provider URI, while the mail branch appends
        // only the file name. The read-permission flag lets the chosen viewer open it.
        val uri = Uri.withAppendedPath(AttachmentProvider.getContentUri(), Uri.fromFile(file).path)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, getMimeType())
            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    }

    /**
     * True when page numbers are off, or when margins are on and the stored bottom margin is at
     * least 12 pixels. For example, numbers on with a bottom margin of 10 pixels gives false,
     * which shows a warning and is also passed to createPdf.
     */
    private val isPageNumbersAllowed: Boolean get() =
        (prefs.getInt(PREF_SHOW_PAGE_NUMBERS, MARGINS_NO) == MARGINS_NO || marginType != MARGINS_NO && !(prefs.getInt(PREF_MARGIN_BOTTOM, 0) < MIN_BOTTOM_MARGIN_FOR_PAGE_NUMBERS))

    private fun updateWarnings() {
        // Each message ends with a newline, which substring removes before display. With no
        // messages, the view is hidden.
        val list = buildString {
            if (!isPageNumbersAllowed) {
                append(getString(R.string.pdf_warning_page_numbers_margin)).append('\n')
            }
        }
        findViewById<TextView>(R.id.warning).let {
            if (list.isNotEmpty()) {
                it.visibility = View.VISIBLE
                it.text = list.substring(0, list.length-1)
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Sizes are in pixels and given in portrait, because createPDF swaps them for landscape.
     * hasLandscape is true for the four fixed paper sizes and false for fitted and user-defined
     * sizes.
     */
    data class PageSize(val width : Int, val height : Int, val hasLandscape: Boolean)

    /**
     * An unknown stored index falls back to A4.
     */
    fun getPageSize() = when (pageSizeType) {
        PAGE_SIZE_A3 -> A3
        PAGE_SIZE_A4 -> A4
        PAGE_SIZE_A5 -> A5
        PAGE_SIZE_LETTER -> LETTER
        PAGE_SIZE_FIT_DIAGRAM -> fitPageSize()
        PAGE_SIZE_USER_DEFINED -> PageSize(prefs.getInt(
            PREF_PAGE_WIDTH, DEFAULT_WIDTH),
            prefs.getInt(PREF_PAGE_HEIGHT, DEFAULT_HEIGHT),
            false
        )
        else -> A4
    }

    /**
     * Without a project, or with neither Gantt nor WBS included, this returns the default 595×842.
     */
    private fun fitPageSize(): PageSize {
        var height = DEFAULT_HEIGHT
        var width = DEFAULT_WIDTH
        mProject?.let { project ->
            if (prefs.getBoolean(PREF_INCLUDE_GANTT, true)) {
                // Each task row is twice the bar height. At text size 13 that is 13×1.23×2=31.98,
                // so 20 tasks give round(639.6+48)=688 high and round(688/√2)=486 wide, which
                // replaces the defaults even when smaller.
                val rh = (ganttTextSize * TEXT_SIZE_TO_BAR_HEIGHT_FACTOR * 2) // Bar height + distance
                height = (rh * project.visibleSize + 48).roundToInt()
                width = (height / sqrt(2.0)).roundToInt()
            }
            val wbs = mWBSData
            if (prefs.getBoolean(PREF_INCLUDE_WBS, false) && wbs != null) {
                // Counts two base lines plus one for each optional WBS detail, giving 2 to 4 lines
                // per node.
                val shownResources = 2 +
                        (if (prefs.getBoolean(PREF_RES_ASSIGNMENTS_WBS, false)) 1 else 0) +
                        (if (prefs.getBoolean(PREF_WBS_COST_WORK, false)) 1 else 0)
                val resourceListHeight = wbs.maxRow * ganttTextSize * 2 * shownResources
                // The WBS can only enlarge the Gantt-based size. For example, maxCol 6 gives 720,
                // which beats a width of 486.
                width = max(width, wbs.maxCol * 120)
                height = max(height, resourceListHeight)
            }
        }
        return PageSize(width, height, false)
    }

    override fun onClick(button: View) {
        when (button.id) {
            R.id.default_margins -> setDefaultMargins()
            R.id.del_filename -> mFilenameET.setText("")
            R.id.preview -> createPDF(true, true)
            R.id.task_filter_selection -> {
                // withStarted defers showing the dialog until the lifecycle is at least STARTED,
                // so the fragment transaction is not attempted while the activity is stopped.
                lifecycleScope.launch {
                    lifecycle.withStarted {
                        val dialog = PDFSelectTimeRangeDialog()
                        dialog.show(supportFragmentManager,
                                "pdf_select_time_range")
                    }
                }
            }
            // The cancel button takes no action here, and its id does not reach super.onClick.
            R.id.import_cancel_button -> {}
            else -> super.onClick(button)
        }
    }

    /**
     * Converts a value in the current unit to pixels by dividing by the factor. For example, 2 cm
     * gives 2/0.0352941≈56.67, which rounds to 57, and 1 inch gives ≈72.0003, which rounds to 72.
     */
    private fun toPixels(value: Float): Int {
        return when (pageUnit) {
            UNIT_CM -> (value / PIXEL_CM_CONST).roundToInt()
            UNIT_INCH -> (value / PIXEL_IN_CONST).roundToInt()
            else -> value.roundToInt()
        }
    }

    /**
     * Converts pixels to the given unit by multiplying by the factor, with one fraction digit for
     * cm and inch and none for pixels. For example, 842 px in inches is ≈11.69, shown as "11.7"
     * with the locale's separator, and 57 px in cm is ≈2.01, shown as "2".
     */
    fun toUnit(value: Int, modeOfUnit: Int): String {
        val res: Float
        val digits: Int
        when (modeOfUnit) {
            UNIT_CM -> {
                res = value * PIXEL_CM_CONST
                digits = 1
            }
            UNIT_INCH -> {
                res = value * PIXEL_IN_CONST
                digits = 1
            }
            else -> {
                res = value.toFloat()
                digits = 0
            }
        }
        mFormat.maximumFractionDigits = digits
        return mFormat.format(res)
    }

    /**
     * Each setText triggers that field's watcher, which stores the parsed value back as pixels.
     */
    private fun updateMarginsViews(left: Int, right: Int, top: Int, bottom: Int) {
        mMarginLeft.setText(toUnit(left, pageUnit))
        mMarginRight.setText(toUnit(right, pageUnit))
        mMarginTop.setText(toUnit(top, pageUnit))
        mMarginBottom.setText(toUnit(bottom, pageUnit))
    }

    fun updateUnitGroupVisibility() {
        // The unit only matters for user-defined sizes or margins, so the group is hidden only
        // when neither applies.
        val i = if (pageSizeType != PAGE_SIZE_USER_DEFINED && marginType == MARGINS_NO) View.GONE else View.VISIBLE
        findViewById<View>(R.id.unit_group).visibility = i
    }

    /**
     * Writes 57 px into all four fields in the current unit, and the watchers store them.
     */
    private fun setDefaultMargins() {
        updateMarginsViews(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN,
                DEFAULT_MARGIN)
    }

    /**
     * Saved files go to exportDir, while mail and preview use the AttachmentProvider location. The
     * ".pdf" extension is passed to the filename helper.
     */
    private fun getPDFFile(toFile: Boolean): File {
        val filename = getFilenameFromEditText(mFilenameET, ".pdf")
        return if (toFile) File(exportDir, filename) else AttachmentProvider.getAttachmentFile(this, filename)
    }

    /**
     * A preview must go through the file path (toFile=true), otherwise this throws. Without a
     * project it returns silently, before any progress view is shown.
     */
    private fun createPDF(toFile: Boolean, isPreview: Boolean) {
        if (isPreview && !toFile) {
            throw IllegalArgumentException()
        }
        if (mProject == null) return
        showExportView(R.string.pdf_export_msg)
        exportButtonsEnabled = false

        val marginTop: Float
        val marginBottom: Float
        val marginLeft: Float
        val marginRight: Float

        // With margins off, all four are zero, whatever the stored margin prefs hold.
        if (prefs.getInt(PREF_MARGIN_TYPE, 0) == MARGINS_NO) {
            marginTop = 0f
            marginBottom = 0f
            marginLeft = 0f
            marginRight = 0f
        } else {
            marginTop = getMarginTop().toFloat()
            marginBottom = getMarginBottom().toFloat()
            marginLeft = getMarginLeft().toFloat()
            marginRight = getMarginRight().toFloat()
        }
        val fitToUserSize = pageSizeType == PAGE_SIZE_FIT_DIAGRAM
        val pdfSize = getPageSize()
        // Only a fitted page grows by its margins, so the computed diagram area stays intact. For
        // example, 486×688 with 57 px margins becomes 600×802, while fixed sizes keep their size
        // and lose the margins from the content.
        val width = pdfSize.width + (if (fitToUserSize) marginLeft + marginRight else 0f).toInt()
        val height = pdfSize.height + (if (fitToUserSize) marginTop + marginBottom else 0f).toInt()
        // Landscape swaps the portrait size, so A4 becomes w=842 and h=595.
        val w = if (isPortrait()) width else height
        val h = if (isPortrait()) height else width
        val documentTitle = findViewById<EditText>(R.id.doc_title).text.toString().trim { it <= ' ' }
        val author = findViewById<EditText>(R.id.author).text.toString().trim { it <= ' ' }
        // Preview gives 3, saving to a file gives 1 and mail gives 2. pdfResult dispatches on this
        // code.
        val requestCode = if (isPreview) REQUEST_PREVIEW_FILE else if (toFile) REQUEST_CREATE_FILE else REQUEST_CREATE_MAIL
        // A preview goes where AttachmentProvider serves it, so "open externally" can hand it on.
        viewModel.createPdf(getPDFFile(toFile && !isPreview), prefs,
            w, h,
            marginLeft, marginRight, marginTop, marginBottom,
            documentTitle, author,
            getTimeRangeStart(), getTimeRangeFinish(),
            isPageNumbersAllowed,
            requestCode = requestCode)
    }

    /**
     * Writes to the attachment location, and the result observer then opens the mail chooser.
     */
    override fun toMail() = createPDF(false, false)

    override fun performToFile() {
        createPDF(true, false)
    }

    override fun getMimeType() = "application/pdf"

    /**
     * Parses the text in the current unit and stores pixels under prefKey. Empty or unparsable
     * text leaves the stored value as it was.
     */
    private inner class MarginTextWatcher(private val prefKey: String,
                                          private val commitToOthers: Boolean) : TextWatcher {
        override fun afterTextChanged(e: Editable) {
            val pref = e.toString().trim { it <= ' ' }
            if (pref.isNotEmpty()) {
                try {
                    mFormat.parse(pref)?.let { value ->
                        prefs.edit().putInt(prefKey,
                                toPixels(value.toFloat())).apply()
                    }
                } catch (e1: ParseException) {
                }

                // The copies trigger the other fields' watchers, which have commitToOthers=false,
                // so the copying does not recurse.
                if (commitToOthers && marginType == MARGINS_IDENTICAL) {
                    mMarginBottom.setText(e)
                    mMarginLeft.setText(e)
                    mMarginRight.setText(e)
                }
                // Only the bottom margin affects whether page numbers fit.
                if (prefKey == PREF_MARGIN_BOTTOM) {
                    updateWarnings()
                }
            }
        }
        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
        override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
    }

    /**
     * Margins are returned in pixels and default to 0.
     */
    fun getMarginTop() = prefs.getInt(PREF_MARGIN_TOP, 0)
    fun getMarginBottom() = prefs.getInt(PREF_MARGIN_BOTTOM, 0)
    fun getMarginLeft() = prefs.getInt(PREF_MARGIN_LEFT, 0)
    fun getMarginRight() = prefs.getInt(PREF_MARGIN_RIGHT, 0)

    /**
     * Each property reads prefs on every access and writes with apply(). apply() updates the
     * in-memory values at once, so a read straight after a write sees the new value.
     */
    var pageSizeType
        get() = prefs.getInt(PREF_PAGE_SIZE, PAGE_SIZE_A4)
        set(pageSizeType) {
            prefs.edit().putInt(PREF_PAGE_SIZE, pageSizeType).apply()
        }

    fun isPortrait() = prefs.getBoolean(PREF_PAGE_IS_PORTRAIT, true)
    var pageUnit
        get() = prefs.getInt(PREF_PAGE_UNIT, UNIT_PIXELS)
        set(pageUnit) {
            prefs.edit().putInt(PREF_PAGE_UNIT, pageUnit).apply()
        }
    var marginType
        get() = prefs.getInt(PREF_MARGIN_TYPE, MARGINS_NO)
        set(marginType) {
            prefs.edit().putInt(PREF_MARGIN_TYPE, marginType).apply()
        }
    /**
     * Both text sizes default to DEFAULT_GANTT_TEXT_SIZE.
     */
    var ganttTextSize
        get() = prefs.getInt(PREF_GANTT_TEXT_SIZE, DEFAULT_GANTT_TEXT_SIZE)
        set(size) {
            prefs.edit().putInt(PREF_GANTT_TEXT_SIZE, size).apply()
        }
    var otherTextSize
        get() = prefs.getInt(PREF_OTHER_TEXT_SIZE, DEFAULT_GANTT_TEXT_SIZE)
        set(size) {
            prefs.edit().putInt(PREF_OTHER_TEXT_SIZE, size).apply()
        }



    /**
     * Stores the page dimension as positive pixels. Empty or non-numeric text throws
     * ParseException and leaves the stored value as it was.
     */
    inner class PDFTextWatcher(private val key: String) : TextWatcher {
        override fun afterTextChanged(edtbl: Editable) {
            try {
                // The value is converted to pixels from the unit selected at the moment of typing.
                mFormat.parse(edtbl.toString().trim())?.let { value ->
                    prefs.edit().putInt(key, toPixels(value.toFloat().absoluteValue)).apply()
                }
            } catch (ignored: ParseException) {

            }
        }
        override fun beforeTextChanged(cs: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(cs: CharSequence, i: Int, i1: Int, i2: Int) {}
    }

    override fun canHandleSchedules() = false

    class OnCheckedChangedListenerWithPrefs(
            private val prefs: SharedPreferences,
            private val prefsKey: String,
            private val onOnCheckedChanged: ((Boolean) -> Unit)?) : CompoundButton.OnCheckedChangeListener {
        /**
         * The pref is written before the callback runs, so callback code that reads prefs sees the
         * new state.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            prefs.edit().putBoolean(prefsKey, isChecked).apply()
            onOnCheckedChanged?.invoke(isChecked)
        }
    }

    private fun initCheckBox(view: CompoundButton, prefs: SharedPreferences,
                             prefsKey: String, defaultValue: Boolean,
                             onOnCheckedChanged: ((Boolean) -> Unit)? = null) {
        // The listener is attached before the state is set. setChecked notifies only on an actual
        // change, so the stored value is written back and dependents updated only when it differs
        // from the layout state.
        view.setOnCheckedChangeListener(OnCheckedChangedListenerWithPrefs(
                prefs, prefsKey, onOnCheckedChanged))
        view.isChecked = prefs.getBoolean(prefsKey, defaultValue)
    }

    /**
     * Keys under which the export options are kept in prefs. The PAGE_SIZE, MARGINS and UNIT
     * values are compared with spinner positions, so they must match the order of the spinners'
     * entries.
     */
    companion object {

        const val STATE_SELECTED_TAB = "de.ixsatro.ttf.pdf_tab"

        const val PREF_TIME_RANGE_STARTTIME = "pdf_time_range_starttime"
        const val PREF_TIME_RANGE_FINISHTIME = "pdf_time_range_finishtime"
        const val PREF_PAGE_SIZE = "pdf_page_size"
        const val PREF_PAGE_IS_PORTRAIT = "pdf_page_is_portrait"
        const val PREF_PARENT_TASKS_ONLY = "pdf_parent_tasks_only"
        const val PREF_PLANNED_TIME_CHOICE = "pdf_planned_time_choice"
        const val PREF_RES_ASSIGNMENTS_GANTT = "pdf_res_assign_gantt"
        const val PREF_RES_ASSIGNMENTS_TASKLIST = "pdf_res_assign_tasklist"
        const val PREF_RES_ASSIGNMENTS_WBS = "pdf_res_assign_wbs"
        const val PREF_INCLUDE_RESOURCES = "pdf_include_resources"
        const val PREF_WBS_COST_WORK = "pdf_wbs_cost_work"
        const val PREF_INCLUDE_WBS = "pdf_include_wbs"
        const val PREF_TASKLIST_INDENTATION = "pdf_res_tasklist_indentation"
        const val PREF_INCLUDE_TASKLIST = "pdf_include_tasklist"
        const val PREF_INCLUDE_GANTT = "pdf_include_gantt"
        const val PREF_PAGE_UNIT = "pdf_page_unit"
        const val PREF_MARGIN_TYPE = "pdf_margin_type"
        const val PREF_GANTT_TEXT_SIZE = "pdf_gantt_text_size"
        const val PREF_OTHER_TEXT_SIZE = "pdf_other_text_size"
        const val PREF_MARGIN_TOP = "pdf_margin_top"
        const val PREF_MARGIN_BOTTOM = "pdf_margin_bottom"
        const val PREF_MARGIN_LEFT = "pdf_margin_left"
        const val PREF_MARGIN_RIGHT = "pdf_margin_right"
        const val PREF_PAGE_WIDTH = "pdf_page_width"
        const val PREF_PAGE_HEIGHT = "pdf_page_height"
        const val PREF_AUTHOR = "pdf_author"
        const val PREF_TITLE_MODE = "pdf_title_mode"

            /**
             * These codes tell the pdfResult observer which follow-up action to take.
             */
            private const val REQUEST_CREATE_MAIL = 2
            private const val REQUEST_CREATE_FILE = 1
            private const val REQUEST_PREVIEW_FILE = 3

        const val PREF_COLORSET_IN_APP = "pdf_in_app_colorset"
        const val PREF_SHOW_PAGE_NUMBERS = "pdf_show_page_numbers"

        const val DEFAULT_GANTT_TEXT_SIZE = 13

        /**
         * Page-size spinner positions: A3 0, A4 1, A5 2, Letter 3, user-defined 4, fit to diagram
         * 5.
         */
        const val PAGE_SIZE_A5 = 2
        private const val PAGE_SIZE_A4 = 1
        const val PAGE_SIZE_A3 = 0
        const val PAGE_SIZE_LETTER = 3
        const val PAGE_SIZE_USER_DEFINED = 4
        const val PAGE_SIZE_FIT_DIAGRAM = 5
        const val MARGINS_NO = 0
        const val MARGINS_IDENTICAL = 1
        const val MARGINS_INDIVIDUAL = 2
        const val UNIT_PIXELS = 0
        const val UNIT_CM = 1
        const val UNIT_INCH = 2
        /**
         * Pixels multiplied by a factor give centimetres or inches, and dividing converts back.
         */
        const val PIXEL_CM_CONST = 0.0352941f
        const val PIXEL_IN_CONST = 0.0138888f
        const val TITLE_MODE_METADATA = 1
        const val TEXT_SIZE_TO_BAR_HEIGHT_FACTOR = 1.23f
        /**
         * Compared against the stored bottom margin in pixels.
         */
        const val MIN_BOTTOM_MARGIN_FOR_PAGE_NUMBERS = 12.0f

        /**
         * These A4 dimensions are reused as A3's width and A5's height below.
         */
        const val DEFAULT_WIDTH = 595
        const val DEFAULT_HEIGHT = 842
        const val DEFAULT_MARGIN = 57

        val A3 = PageSize(DEFAULT_HEIGHT, 1191, true)
        val A4 = PageSize(DEFAULT_WIDTH, DEFAULT_HEIGHT, true)
        val A5 = PageSize(420, DEFAULT_WIDTH, true)
        val LETTER = PageSize(612, 792, true)
    }
}
