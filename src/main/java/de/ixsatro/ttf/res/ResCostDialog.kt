/*
 * Shows a dialog for editing a resource's cost settings: a start date, a standard and an overtime
 * rate each with a time unit, and a cost per use. Values come from the fragment arguments and are
 * prefilled into the inflated layout. On OK they are read back, converted and passed to the
 * activity-scoped view model's addOrUpdateResourceCost. Both unit spinners share one adapter, and
 * AbstractResFragment maps their positions to and from the stored format codes.
 */
package de.ixsatro.ttf.res

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.DateTimeButtons
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.util.Utils
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.roundToInt

class ResCostDialog : DialogFragment() {
    private val viewModel: ScheduleViewModel by activityViewModels()

    /**
     * The order of these labels sets the spinner positions, so the index that fmtToArrayIdx
     * returns and the position that fmtArrayIdxToFmt receives both refer to it; a symbol of "$"
     * puts "$/h" at position 1.
     */
    private fun getFmtStrArray(cs: String): Array<String> {
        return arrayOf(
            "$cs/min",
            "$cs/h",
            "$cs/d",
            "$cs/w",
            "$cs/mo",
            "$cs/y"
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val cs = args.getString("currency_sym", "?")
        // An id of -1 means a new entry, and a non-negative id loads the stored values from the
        // arguments. Any other negative id keeps every default below, including the marker start
        // time.
        val id = args.getLong("_id", -1)
        val type = args.getInt("type", 1)

        val dia = layoutInflater.inflate(R.layout.dialog_res_cost, null)

        val fmtStrArray = getFmtStrArray(cs)

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, fmtStrArray).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Init the 'format' spinners
        val stdFmtSpinner: Spinner = dia.findViewById<Spinner>(R.id.std_rate_fmt).apply { this.adapter = adapter }
        val ovrFmtSpinner: Spinner = dia.findViewById<Spinner>(R.id.ovr_rate_fmt).apply { this.adapter = adapter }

        // Init DateTimeButtons, only date button
        val startDateTimeButton = dia.findViewById<DateTimeButtons>(R.id.start)
        startDateTimeButton.setUseTimeButton(false)

        // Initialize the fields
        var startTime = 441759600000
        // Cost per use is held in hundredths of the currency; zero values leave their text fields
        // empty.
        var cpu = 0
        var stdRate = 0f
        var ovrRate = 0f
        var fmtInt_std = 1
        var fmtInt_ovr = 1
        when {
            (id >= 0) -> {
                startTime = args.getLong("starttime")
                stdRate = args.getFloat("rate_std")
                ovrRate = args.getFloat("rate_ovr")
                cpu = args.getInt("cost_per_use")
                val fmtInt: Int = args.getInt("rate_std_fmt")
                fmtInt_std = AbstractResFragment.fmtToArrayIdx(fmtInt)
                fmtInt_ovr = AbstractResFragment.fmtToArrayIdx(args.getInt("rate_ovr_fmt"))
            }
            id == -1L -> {
                // A new entry starts at local midnight of the current day, which is above the
                // marker, so the date group stays visible.
                startTime = GregorianCalendar().apply {
                    set(Calendar.MILLISECOND, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.HOUR_OF_DAY, 0)
                }.timeInMillis
            }
        }

        // A start time at or below this marker value means the resource has no start date
        val noStartDate = startTime <= 441759600000
        val startDateView = dia.findViewById<View>(R.id.res_start_time_group)
        startDateView.isVisible = !noStartDate
        startDateTimeButton.time = startTime
        startDateTimeButton.tag = startTime

        // Prefill the fields
        dia.findViewById<EditText>(R.id.std_rate).setText(if (stdRate == 0f) "" else stdRate.toString())
        dia.findViewById<EditText>(R.id.ovr_rate).setText(if (ovrRate == 0f) "" else ovrRate.toString())
        // Converts hundredths back for display, so 250 appears as "2.5".
        dia.findViewById<EditText>(R.id.cost_per_use).setText(if (cpu == 0) "" else (cpu / 100f).toString())
        dia.findViewById<Spinner>(R.id.std_rate_fmt).setSelection(fmtInt_std)
        dia.findViewById<Spinner>(R.id.ovr_rate_fmt).setSelection(fmtInt_ovr)
        dia.findViewById<TextView>(R.id.cost_per_use_unit).text = cs

        // For type 2 only the rate group is hidden; its fields are still read and saved on OK with
        // whatever values they were prefilled with.
        if (type == 2) {
            dia.findViewById<View>(R.id.res_rate_group).isVisible = false
        }


        return AlertDialog.Builder(context)
            .setView(dia)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                val res_start = if (noStartDate) 441759600000 else dia.findViewById<DateTimeButtons>(R.id.start).getTime()
                val rate_std = Utils.editTextToFloat(dia.findViewById<EditText>(R.id.std_rate), 0f)
                val rate_std_fmt = stdFmtSpinner.selectedItemPosition
                val rate_ovr = Utils.editTextToFloat(dia.findViewById<EditText>(R.id.ovr_rate), 0f)
                val rate_ovr_fmt = ovrFmtSpinner.selectedItemPosition
                // An entry of 2.5 is stored as 250; rounding instead of truncating keeps a float
                // product that lands just below a whole number from losing one hundredth.
                val cost_per_use = (Utils.editTextToFloat(dia.findViewById<EditText>(R.id.cost_per_use), 0f) * 100).roundToInt()
                viewModel.addOrUpdateResourceCost(
                    id, res_start, rate_std, AbstractResFragment.fmtArrayIdxToFmt(rate_std_fmt),
                    rate_ovr, AbstractResFragment.fmtArrayIdxToFmt(rate_ovr_fmt), cost_per_use
                )
            }.create()
    }

    companion object {
        const val TAG = "de.ixsatro.ttf.rescostdialog"
    }
}
