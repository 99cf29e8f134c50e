package de.ixsatro.ttf.formats.pdf

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.R

/**
 * Class to set PDF Export Time Range.
 */
class PDFSelectTimeRangeDialog : DialogFragment(), OnItemSelectedListener, View.OnClickListener {
  private lateinit var mStartDTB: DateTimeButtons
  private lateinit var mFinishDTB: DateTimeButtons
  private var mStartRestriction = 0
  private var mFinishRestriction = 0
  private var mPrjStart = 0
  private var mPrjFinish = 0
  private lateinit var mSetProjectDefaults: Button
  private lateinit var mTextView: TextView

  val viewModel by activityViewModels<PDFExportViewModel>()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val pdfExportActivity = activity as PDFExportActivity
    val pdfTimeRangeDialog = layoutInflater.inflate(R.layout.dialog_pdf_select_time_range, null)

    // reference to the text view containing the time range
    mTextView = pdfTimeRangeDialog.findViewById(R.id.time_range)
    // set the current selection
    mTextView.text = timeRangeText
    // get the spinner containing the time range selection
    val spinner = pdfTimeRangeDialog.findViewById<Spinner>(R.id.time_range_selection)
    // and add the this class as listener
    spinner.onItemSelectedListener = this

    mStartDTB = pdfTimeRangeDialog.findViewById(R.id.starttime)
    mFinishDTB = pdfTimeRangeDialog.findViewById(R.id.endtime)
    // should the current time be used as default?
    mStartDTB.setNowMode()
    mFinishDTB.setNowMode()

    // Button to set the project start and finish time
    mSetProjectDefaults = pdfTimeRangeDialog.findViewById(R.id.set_project_defaults)
    mSetProjectDefaults.setOnClickListener(this)

    // Pickers report milliseconds and restrictions are kept in whole seconds, e.g.
    // 1_700_000_123_456 becomes 1_700_000_123.
    mStartDTB.setOnUpdate { _, newValue ->
      mStartRestriction = (newValue / 1000).toInt()
      mTextView.text = getTimeRangeText(mStartRestriction, mFinishRestriction)
    }
    mFinishDTB.setOnUpdate { _, newValue ->
      mFinishRestriction = (newValue / 1000).toInt()
      mTextView.text = getTimeRangeText(mStartRestriction, mFinishRestriction)
    }

    // Runs on each project emission and re-reads the restrictions from saved state, or from the
    // activity when there is none, so the pickers and spinner always start from stored values.
    viewModel.project.observe(this) { project ->
      mPrjStart = project.minimumTime
      mPrjFinish = project.maximumTime
      // Bundle.getInt yields a plain Int, so the elvis fallback only applies when there is no
      // saved state at all.
      mStartRestriction = savedInstanceState?.getInt(TIME_RANGE_START_KEY)
          ?: pdfExportActivity.getTimeRangeStart()
      mFinishRestriction = savedInstanceState?.getInt(TIME_RANGE_FINISH_KEY)
          ?: pdfExportActivity.getTimeRangeFinish()
      Log.d("WURFSF", "$mPrjStart  $mPrjFinish     $mStartRestriction  $mFinishRestriction")
      // -1 means unrestricted; the picker then shows the project bound. Seconds go to Long before
      // * 1000 because 1_700_000_000 * 1000 would overflow Int.
      mStartDTB.setTime(if (mStartRestriction == -1) mPrjStart.toLong() * 1000 else mStartRestriction.toLong() * 1000)
      mFinishDTB.setTime(if (mFinishRestriction == -1) mPrjFinish.toLong() * 1000 else mFinishRestriction.toLong() * 1000)
      // Times are set before the selection, because onItemSelected reads the pickers back into the
      // enabled restrictions.
      when {
        mStartRestriction == -1 && mFinishRestriction == -1 -> spinner.setSelection(NO_RESTRICTION)
        mStartRestriction == -1                             -> spinner.setSelection(
            FINISHTIME_RESTRICTED)
        mFinishRestriction == -1                            -> spinner.setSelection(
            STARTTIME_RESTRICTED)
        else                                                -> spinner.setSelection(RESTRICTED)
      }
    }

    // create an AlertDialog builder
    return AlertDialog.Builder(pdfExportActivity)
        .setTitle(R.string.pdf_time_range_set_time_range)
        .setView(pdfTimeRangeDialog)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(
            android.R.string.ok
        ) { _, _ -> setTimeRangeRestriction(mStartRestriction, mFinishRestriction) }
        .create()
  }

  /**
   * Seconds are saved as they are, -1 included, so a restored dialog keeps its unrestricted sides.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    // save the time selection
    outState.putInt(TIME_RANGE_START_KEY, mStartRestriction)
    outState.putInt(TIME_RANGE_FINISH_KEY, mFinishRestriction)
  }

  /**
   * Positions match the companion constants: 0 none, 1 start only, 2 finish only, 3 both. Any
   * other position counts as no restriction.
   */
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    var start = false
    var finish = false
    // set accordingly the start and finish Variables
    when (position) {
      0    -> {
        mFinishRestriction = -1; mStartRestriction = mFinishRestriction
      }
      1    -> {
        mFinishRestriction = -1; start = true
      }
      2    -> {
        mStartRestriction = -1; finish = true
      }
      3    -> {
        start = true; finish = start
      }
      else -> {
        mFinishRestriction = -1; mStartRestriction = mFinishRestriction
      }
    }
    // A newly enabled side takes the picker's current time, converted to seconds.
    if (start) mStartRestriction = (mStartDTB.time / 1000).toInt()
    if (finish) mFinishRestriction = (mFinishDTB.time / 1000).toInt()

    // enable the project defaults button if either Start or Finish is activated
    mSetProjectDefaults.isEnabled = start || finish
    // set the visibility of the Start Date Input field
    mStartDTB.visibility = if (start) View.VISIBLE else View.GONE
    // set the visibility of the Finish Date Input field
    mFinishDTB.visibility = if (finish) View.VISIBLE else View.GONE
    // update the text view containing the selected time range
    mTextView.text = getTimeRangeText(mStartRestriction, mFinishRestriction)
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {
    // do nothing here
  }

  /**
   * Sets the project start and finish times as start and finish restriction.
   */
  private fun setProjectDefaultTimes() {
    // check whether start restriction is enabled and set the start time to project start
    if (mStartRestriction != -1) {
      mStartRestriction = mPrjStart
      mStartDTB.setTime(mStartRestriction.toLong() * 1000)
    }
    // check whether finish restriction is enabled and set the finish time to project finish
    if (mFinishRestriction != -1) {
      mFinishRestriction = mPrjFinish
      mFinishDTB.setTime(mFinishRestriction.toLong() * 1000)
    }
    // update the text view containing the time range
    mTextView.text = getTimeRangeText(mStartRestriction, mFinishRestriction)
  }

  private fun setTimeRangeRestriction(mStartRestriction: Int, mFinishRestriction: Int) {
    (activity as PDFExportActivity).setTimeRangeRestriction(mStartRestriction, mFinishRestriction)
  }

  /**
   * Range text stored in the activity, shown before the project has loaded.
   */
  private val timeRangeText: String
    get() {
      val pdfExportActivity = activity as PDFExportActivity
      return pdfExportActivity.getTimeRangeText()
    }

  private fun getTimeRangeText(startTime: Int, finishTime: Int): String {
    val pdfExportActivity = activity as PDFExportActivity
    return pdfExportActivity.getTimeRangeText(startTime, finishTime)
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.set_project_defaults -> setProjectDefaultTimes()
    }
  }

  companion object {
    private const val TIME_RANGE_START_KEY = "pdf_time_range_starttime"
    private const val TIME_RANGE_FINISH_KEY = "pdf_time_range_finishtime"
    /**
     * Spinner positions, which must match the cases in onItemSelected.
     */
    private const val RESTRICTED = 3
    private const val FINISHTIME_RESTRICTED = 2
    private const val STARTTIME_RESTRICTED = 1
    private const val NO_RESTRICTION = 0
  }
}
