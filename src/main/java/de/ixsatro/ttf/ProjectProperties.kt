/*
 * Shows and saves a project's properties: name, description, start time, colour palette and
 * overdue-list flag. Manual projects also get currency, resource and working-hours links. The
 * "_id" and "is_manual" arguments drive loading in onCreateView. onViewCreated fills the widgets
 * each time the activity-scoped ScheduleViewModel emits ppData. onPause reads the widgets back and
 * passes them to persistProjectPropertyData. Palette editing opens PaletteActivity and reloads the
 * palette list on return.
 */
package de.ixsatro.ttf

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import de.ixsatro.ttf.gantt.colors.Palette
import de.ixsatro.ttf.gantt.colors.PaletteActivity

class ProjectProperties : Fragment(), ITitled {

    private val viewModel: ScheduleViewModel by activityViewModels()
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment starts. Whatever result comes back, only the palette list is reloaded.
     */
    private val startPalette = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.loadPaletteAdapter()
    }

    /**
     * Set from the "is_manual" argument in onCreateView. For projects that are not manual, the
     * currency, resources, working-hours and overdue controls stay hidden.
     */
    private var isManual: Boolean = false
    /**
     * Holds the last emitted project data. onPause saves only once this is non-null, so leaving
     * before the first emission writes nothing.
     */
    private var ppData: ScheduleViewModel.PPData? = null

    override fun getTitle(): String = getString(R.string.edit_properties)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without arguments there is no view, so nothing is loaded, shown or saved.
        val args = arguments ?: return null
        isManual = args.getBoolean("is_manual")
        val id = args.getLong("_id")
        viewModel.loadProjectPropertyData(id, isManual)
        val view = inflater.inflate(R.layout.project_properties, container, false) as View
        val cbHasStartTime = view.findViewById<CheckBox>(R.id.schedule_edit_has_starttime)
        val cbShowResourceAssignments = view.findViewById<CheckBox>(R.id.show_resources)
        // Only toggles whether the start time buttons are visible. onPause reads the checked state
        // again to mark the start time as unknown.
        cbHasStartTime.setOnCheckedChangeListener { _, checked ->
            view.findViewById<View>(R.id.schedule_edit_starttime).visibility = if (checked) View.VISIBLE else View.GONE
        }
        val btnWorkingHours = view.findViewById<View>(R.id.working_hours)
        if (!isManual) {
            cbShowResourceAssignments.visibility = View.GONE
            view.findViewById<View>(R.id.resources).visibility = View.GONE
            btnWorkingHours.visibility = View.GONE
            view.findViewById<View>(R.id.is_in_overdue_list).visibility = View.GONE
        }
        viewModel.loadProjectPropertyData(id, isManual)
        viewModel.loadPaletteAdapter()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments == null) return
        // Runs on every ppData emission while the view exists, overwriting the widgets with the
        // stored values.
        viewModel.ppData.observe(viewLifecycleOwner, { ppData ->
            this.ppData = ppData
            val id = ppData.prjId

            val activity = activity as? ScheduleActivity
            if (isManual) {
                view.findViewById<View>(R.id.currency_layout).visibility = View.VISIBLE
                val changeCurrencySpinner = view.findViewById<Spinner>(R.id.change_currency)
                // Built from the first emission's currency code and symbol, then reused for later
                // emissions and later views of this fragment instance.
                if (mCurrencyAdapter == null) {
                    mCurrencyAdapter = CurrencyAdapter(ppData.curCode, ppData.curSymbol)
                }
                changeCurrencySpinner.adapter = mCurrencyAdapter
                val checkboxShowResourceAssignments =
                    view.findViewById<CheckBox>(R.id.show_resources)
                // Stored per project in the default preferences under "show_res_assign" plus the
                // project id, defaulting to true. It is written on each toggle, not in onPause.
                checkboxShowResourceAssignments.isChecked =
                    MyApp.getDefaultPrefs().getBoolean("show_res_assign$id", true)
                checkboxShowResourceAssignments.setOnCheckedChangeListener { _, checked ->
                    MyApp.getDefaultPrefs().edit().putBoolean("show_res_assign$id", checked).apply()
                }
                view.findViewById<Button>(R.id.working_hours).setOnClickListener {
                    activity?.editCalendars()
                }
                view.findViewById<View>(R.id.resources).setOnClickListener {
                    activity?.editResources()
                }
            }
            view.findViewById<EditText>(R.id.schedule_edit_name).setText(ppData.name)
            view.findViewById<EditText>(R.id.schedule_edit_description)
                .setText(ppData.description)
            val cbHasStartTime = view.findViewById<CheckBox>(R.id.schedule_edit_has_starttime)
            val btStartTime = view.findViewById<DateTimeButtons>(R.id.schedule_edit_starttime)
            val starttime = ppData.starttime
            // A start time of 0 means none is set. Manual projects always have one: the checkbox
            // is hidden and checked, and the buttons are shown. For other projects with starttime
            // 0, the box is unchecked and the buttons are hidden but preset to now, so checking
            // the box offers the current time.
            cbHasStartTime.visibility = if (isManual) View.GONE else View.VISIBLE
            cbHasStartTime.isChecked = starttime != 0L || isManual
            btStartTime.visibility = if (starttime == 0L && !isManual) View.GONE else View.VISIBLE
            if (starttime == 0L) {
                btStartTime.setTimeToNow()
            } else {
                btStartTime.setTime(starttime)
            }
            // Shown only when the project can sync. A click removes the sync file name at once and
            // hides the button.
            if (viewModel.mCanSync) {
                val button = view.findViewById<Button>(R.id.remove_mspdi_sync)
                button.setOnClickListener {
                    viewModel.removeSyncFilename()
                    button.visibility = View.GONE
                }
                button.visibility = View.VISIBLE
            }

            mPaletteSpinner = view.findViewById(R.id.color_palette)
            view.findViewById<View>(R.id.color_palette_edit).setOnClickListener {
                onEditPaletteClick() }
            // Selects the palette registered for the project, else position 1. onPause compares
            // against this same choice to detect a change.
            viewModel.palettes.observe(viewLifecycleOwner, { adapter ->
                mPaletteSpinner?.apply {
                    this.adapter = adapter
                    setSelection(
                        Palette.getRegistered(id)?.let { adapter.indexOf(it) } ?: 1
                    )
                }
            })

            view.findViewById<CheckBox>(R.id.is_in_overdue_list).isChecked = ppData.isInOverdueList
        })
    }

    private var mPaletteSpinner: Spinner? = null

    /**
     * Passes the spinner's selected item id as "_id". Does nothing before onViewCreated has bound
     * the spinner.
     */
    private fun onEditPaletteClick() {
        mPaletteSpinner?.apply {
            val id = selectedItemId
            startPalette.launch(
                Intent(this@ProjectProperties.context, PaletteActivity::class.java).putExtra("_id", id))
        }
    }

    /**
     * Makes the host rebuild its options menu so this fragment's help item is included.
     */
    override fun onResume() {
        activity?.invalidateOptionsMenu()
        super.onResume()
    }

    /**
     * Clears the action bar title first. Saving also needs a loaded project in the view model.
     */
    override fun onPause() {
        (activity as? ScheduleActivity)?.setActionBarTitle(null)
        view?.also { view ->
            if (viewModel.mProject != null) {
                val name = view.findViewById<EditText>(R.id.schedule_edit_name).text.toString()
                val description =
                    view.findViewById<EditText>(R.id.schedule_edit_description).text.toString()
                val starttime = view.findViewById<DateTimeButtons>(R.id.schedule_edit_starttime).time
                val unkownStartTime = !view.findViewById<CheckBox>(R.id.schedule_edit_has_starttime).isChecked
                var newUnit = ""
                var newCur = ""
                // Entry 0 of the selected currency becomes the unit and entry 1 the currency.
                // Without an adapter, as for projects that are not manual, both stay empty
                // strings.
                mCurrencyAdapter?.apply {
                    getEntry(view.findViewById<Spinner>(R.id.change_currency).selectedItemPosition)
                        ?.also {
                            newUnit = it[0]
                            newCur = it[1] }
                }
                val overdue = view.findViewById<CheckBox>(R.id.is_in_overdue_list).isChecked
                val selectedPaletteID =
                    mPaletteSpinner?.let { spinner ->
                        val selectedID = spinner.selectedItemId
                        // The result is -1 when there is no spinner or the selection equals the
                        // palette shown at first (the registered one, else position 1). Only a
                        // different selection passes its id on.
                        (Palette.getRegistered(viewModel.mProjectId)?.id ?: spinner.getItemIdAtPosition(1))
                            .let { shown -> if (shown != selectedID) selectedID else -1L } }
                        ?: -1L
                if (ppData != null)
                    viewModel.persistProjectPropertyData(name, description, newUnit, newCur, starttime, unkownStartTime, overdue, selectedPaletteID)
            }
        }
        super.onPause()
    }

    override fun onStop() {
        // Hides the soft keyboard left open by the text fields. Skipped when the view or its
        // window token is gone.
        view?.windowToken?.apply {
            (activity as? ThemedActivity)?.hideSoftInput(this)
        }
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.project_properties_options, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.context_help) {
            (activity as? ThemedActivity)?.showContextHelp(7)
            true
        } else
            super.onOptionsItemSelected(item)
    }

    /**
     * Created only in the ppData observer of a manual project, so it stays null for other
     * projects.
     */
    private var mCurrencyAdapter: CurrencyAdapter? = null
}
