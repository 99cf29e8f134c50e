/*
 * Lets the user choose CSV export options for one schedule, saves each choice in preferences, and
 * passes the actual CSV building to ToCSVViewModel. onOnCreate wires the views, restores the saved
 * choices and registers listeners that set viewModel.changed; opening the second tab rebuilds the
 * preview only when that flag or the date buttons report a change. updateCSV collects the current
 * options and calls viewModel.toCSV with a destination code. Results come back through the
 * toCSVResult observer, which shows the preview, shows a toast for a saved file, or starts the
 * mail intent once toMail has asked for it.
 */
package de.ixsatro.ttf.formats.csv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import com.google.android.material.tabs.TabLayout
import de.ixsatro.ttf.AttachmentProvider
import de.ixsatro.ttf.DB
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.R
import de.ixsatro.ttf.formats.ExportActivity
import java.io.File

class ToCSVActivity : ExportActivity(), View.OnClickListener {

    companion object {
        /**
         * Destination codes passed to viewModel.toCSV; CSV_TO_TEXT is the default that updateCSV
         * uses for the preview.
         */
        const val CSV_TO_FILE = 0
        const val CSV_TO_MAIL = 1
        const val CSV_TO_TEXT = 2

        const val SUFFIX_CSV = ".csv"

        // preference keys for the export settings
        const val KEY_INCL_DURATION = "tocsv_include_duration"
        const val KEY_INCL_COMMENT = "tocsv_include_comment"
        const val KEY_INCL_RESOURCES = "tocsv_include_resources"
        const val KEY_INCL_PROGRESS = "tocsv_include_progress"
        const val KEY_SEPARATOR_IDX = "tocsv_separator"
        const val KEY_TIME_CHOICE_IDX = "tocsv_time_choice"
    }

    /**
     * The view model's changed flag marks the preview as stale; every option listener sets it, and
     * the tab listener clears it after rebuilding.
     */
    private val viewModel: ToCSVViewModel by viewModels()

    /**
     * One buffer, created in onOnCreate with capacity 2048, is passed to every toCSV call.
     */
    private lateinit var mSb: StringBuilder
    /**
     * Read from the "_id" intent extra, or -1 when the extra is absent.
     */
    private var mScheduleId = 0L
    private lateinit var mDateTimeButtons: DateTimeButtons
    private lateinit var mSeparatorSpinner: Spinner
    private lateinit var mTimeChoiceSpinner: Spinner

    private lateinit var mDurationCheckBox: CheckBox
    private lateinit var mResourcesCheckBox: CheckBox
    private lateinit var mCommentCheckBox: CheckBox
    private lateinit var mProgressCheckBox: CheckBox
    private lateinit var mFilenameView: EditText
    /**
     * Read from the "manual" extra, true when absent; it gates the time choice spinner and the
     * progress and resources options.
     */
    private var mIsProject = false
    private var mMailRequested = false

    override fun onClick(view: View) {
        when (view.id) {
            // The update button rebuilds the preview at once but leaves viewModel.changed as it
            // was.
            R.id.update -> updateCSV()
            else -> super.onClick(view)
        }
    }

    override fun getMimeType() = "text/csv"

    override fun canHandleSchedules() = true

    override fun onOnCreate(savedInstanceState: Bundle?, actionbar: ActionBar?) {
        actionbar?.setTitle(R.string.export_csv)
        val view = setMainLayout(R.layout.export_csv)
        val intent = intent

        mScheduleId = intent.getLongExtra("_id", -1)
        mIsProject = intent.getBooleanExtra("manual", true)
        // The time inclusion choice is shown only for projects.
        findViewById<View>(R.id.time_inclusion_choice).setVisibility(if (mIsProject) View.VISIBLE else View.GONE)
        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        mSb = StringBuilder(2048)
        val timespinner = view.findViewById<Spinner>(R.id.exp_sched_time_type)
        mDateTimeButtons = view.findViewById<DateTimeButtons>(R.id.exp_sched_time_buttons)
        mFilenameView = view.findViewById<EditText>(R.id.exp_sched_filename)
        mFilenameView.setText(DB.get().queryScheduleName(mScheduleId))
        // Starting with changed set forces the first visit to the second tab to build a preview.
        viewModel.changed = true


        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {

                val tab1 = findViewById<View>(R.id.exp_sched_tab1)
                val tab2 = findViewById<View>(R.id.exp_sched_tab2)
                // Position 0 shows the settings pane; any other position shows the preview pane.
                tab1.visibility = if (tab?.position == 0) View.VISIBLE else View.GONE
                tab2.visibility = if (tab?.position != 0) View.VISIBLE else View.GONE

                if (tab?.position == 1) {
                    // Rebuilding only on change avoids regenerating an unchanged CSV each time the
                    // tab is opened.
                    if (viewModel.changed || mDateTimeButtons.wasChanged()) {
                        updateCSV()
                        findViewById<View>(R.id.exp_sched_tab2).requestLayout()
                        viewModel.changed = false
                    }
                }
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {
                // Reselecting a tab runs the same show-and-rebuild logic as selecting it.
                onTabSelected(p0)
            }
        })
        tabLayout?.getTabAt(0)?.select()

        timespinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Position 0 hides the date buttons and gives isAbsoluteTime false, isStarttime true;
            // position 1 gives true, true; position 2 gives isAbsoluteTime true, isStarttime
            // false.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mDateTimeButtons.visibility = if (position == 0) View.GONE else View.VISIBLE
                viewModel.changed = true
                viewModel.isStarttime = (position != 2)
                viewModel.isAbsoluteTime = (position != 0)
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {
            }
        }

        mSeparatorSpinner = findViewById<Spinner>(R.id.data_separator)
        // Restores the stored separator index; the default 0 maps to ';' in the separator getter.
        mSeparatorSpinner.setSelection(prefs.getInt(KEY_SEPARATOR_IDX, 0))
        mSeparatorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {


            override fun onItemSelected(parent: AdapterView<*>?, view: View?, idx: Int, id: Long) {
                prefs.edit().putInt(KEY_SEPARATOR_IDX, idx).apply()
                viewModel.changed = true
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {

            }
        }

        mTimeChoiceSpinner = view.findViewById<Spinner>(R.id.time_inclusion_choice)
        mTimeChoiceSpinner.setSelection(prefs.getInt(KEY_TIME_CHOICE_IDX, 0))
        mTimeChoiceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, idx: Int, id: Long) {
                prefs.edit().putInt(KEY_TIME_CHOICE_IDX, idx).apply()
                viewModel.changed = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }


        val db = DB.get()

        mProgressCheckBox = findViewById(R.id.incl_progress)
        mResourcesCheckBox = findViewById(R.id.incl_resources)
        // For non-projects, progress and resources are hidden here, and updateCSV also forces them
        // to false.
        if (mIsProject) {
            mDateTimeButtons.visibility = View.GONE
            timespinner.visibility = View.GONE
        } else {
            mDateTimeButtons.visibility = View.VISIBLE
            timespinner.visibility = View.VISIBLE
            mProgressCheckBox.visibility = View.GONE
            mResourcesCheckBox.visibility = View.GONE
        }

        val starttime = db.queryScheduleStarttime(mScheduleId)
        // A stored start time of 0 selects spinner position 0 with the date buttons set to now;
        // any other value is loaded into the buttons and selects position 1.
        if (starttime == 0L) {
            mDateTimeButtons.setTimeToNow()
            timespinner.setSelection(0)

        } else {
            mDateTimeButtons.setTime(starttime)
            timespinner.setSelection(1)
        }
        val projectName = db.queryScheduleName(mScheduleId)
        setFilename(R.id.exp_sched_filename, projectName)

        // Maps the checkbox id to its preference key; an id not listed leaves key null, so nothing
        // is saved and the preview is not marked stale.
        val listener = CompoundButton.OnCheckedChangeListener { cb: CompoundButton, b: Boolean ->
            var key: String? = null

            when (cb.getId()) {
                R.id.incl_comment -> key = KEY_INCL_COMMENT
                R.id.incl_duration -> key = KEY_INCL_DURATION
                R.id.incl_progress -> key = KEY_INCL_PROGRESS
                R.id.incl_resources -> key = KEY_INCL_RESOURCES

            }
            if (key != null) {
                viewModel.changed = true
                prefs.edit().putBoolean(key, b).apply()
            }
        }

        mCommentCheckBox = findViewById(R.id.incl_comment)
        mDurationCheckBox = findViewById(R.id.incl_duration)

        // The checkboxes are restored before the listeners are attached, so restoring writes
        // nothing back to preferences and leaves changed as it was.
        mCommentCheckBox.setChecked(prefs.getBoolean(KEY_INCL_COMMENT, false))
        mDurationCheckBox.setChecked(prefs.getBoolean(KEY_INCL_DURATION, false))
        mProgressCheckBox.setChecked(prefs.getBoolean(KEY_INCL_PROGRESS, false))
        mResourcesCheckBox.setChecked(prefs.getBoolean(KEY_INCL_RESOURCES, false))

        mCommentCheckBox.setOnCheckedChangeListener(listener)
        mDurationCheckBox.setOnCheckedChangeListener(listener)
        mProgressCheckBox.setOnCheckedChangeListener(listener)
        mResourcesCheckBox.setOnCheckedChangeListener(listener)


        findViewById<View>(R.id.update).setOnClickListener(this)


        // Builds the first preview before the observer is registered; LiveData hands the latest
        // value to the observer once the activity is active.
        updateCSV()
        viewModel.toCSVResult.observe(this, {
            when (it) {
                is ToCSVText ->
                    findViewById<TextView>(R.id.exp_sched_preview).text = it.text
                is ToCSVFile ->
                    Toast.makeText(
                            this,
                            getString(R.string.msg_export_file_success, it.file.absolutePath),
                            Toast.LENGTH_LONG
                    ).show()
                is ToCSVMail -> {
                    // A mail result is acted on only after toMail set the flag; clearing it first
                    // stops a later delivery of the same result from starting a second mail.
                    if (mMailRequested) {
                        mMailRequested = false
                        // The attachment URI is the AttachmentProvider content URI with the
                        // current filename appended.
                        startActivity(sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(AttachmentProvider.getContentUri(), filename)))
                    }
                }
            }
        })
    }

    /**
     * With no arguments, the CSV goes to the preview text; toMail and performToFile pass their own
     * destination and target file.
     */
    private fun updateCSV(destination: Int = CSV_TO_TEXT, file: File? = null) {
        val deriveDurations: Boolean = mDurationCheckBox.isChecked()
        val incl_comment: Boolean = mCommentCheckBox.isChecked()
        // Progress, resources and switched times apply only to projects; for example, with
        // mIsProject false and every box checked, only duration and comment reach toCSV.
        val incl_progress: Boolean = mIsProject && mProgressCheckBox.isChecked()
        val incl_resources: Boolean = mIsProject && mResourcesCheckBox.isChecked()
        // switch_times is true only when the time inclusion spinner is at position 1.
        val switch_times: Boolean = mIsProject && mTimeChoiceSpinner.selectedItemPosition == 1
        viewModel.toCSV(destination, mScheduleId, dateTime, separator, mSb, deriveDurations, incl_comment, incl_progress, incl_resources, switch_times, file)
    }

    /**
     * The edit text plus the suffix, so "Plan" becomes "Plan.csv".
     */
    private val filename: String get() = StringBuilder().append(mFilenameView.text).append(SUFFIX_CSV).toString()

    private val dateTime: Long
        get() = mDateTimeButtons.time

    private val separator: Char
        get() {
            // The separator spinner position indexes this array: 0 gives ';', 1 gives ',', 2 gives
            // a tab.
            val separators = charArrayOf(';', ',', '\t')
            return separators[mSeparatorSpinner.selectedItemPosition]
        }

    override fun toMail() {
        // Set before the request so the observer knows the coming mail result was asked for.
        mMailRequested = true
        // The CSV is written to the attachment file named after the current filename, which the
        // mail intent then references through AttachmentProvider.
        updateCSV(CSV_TO_MAIL, AttachmentProvider.getAttachmentFile(this, filename))
    }


    override fun performToFile() {
        // The CSV is written to exportDir under the current filename; the observer then shows its
        // absolute path in a toast.
        updateCSV(CSV_TO_FILE, File(exportDir, filename))
    }
}
