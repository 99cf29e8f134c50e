/*
 * Builds the sort-and-filter dialog for task lists. getSortArguments packs a schedule's two sort
 * keys, their directions and its manual flag into a Bundle, and onCreateDialog reads these back
 * from the fragment arguments. Subclasses supply a label array and a parallel IntArray of sort
 * values, and a spinner position indexes both. On OK the chosen positions are mapped back to sort
 * values and passed to the host activity if it implements TaskSortable. The completed-tasks
 * checkbox writes its preference at once, so Cancel does not undo that change.
 */
package de.ixsatro.ttf.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.ToggleButton

import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.core.Schedule

import kotlin.math.min

abstract class AbstractTaskSortDialog : AbstractSortDialog() {

    /**
     * The host activity implements this to receive the result; it is called only from the OK
     * button, never on Cancel.
     */
    interface TaskSortable {
        fun sortChange(
            primary: Int,
            secondary: Int,
            primaryAscending: Boolean,
            secondaryAscending: Boolean,
            showCompletedTasks: Boolean,
        )
    }

    companion object {
        const val SORT_PRIMARY = "sort1"
        const val SORT_SECONDARY = "sort2"
        const val SORT_PRIMARY_ASC = "sort_asc1"
        const val SORT_SECONDARY_ASC = "sort_asc2"
    }

    /**
     * The "manual" entry has no constant, so its literal key must match the one read in
     * onCreateDialog.
     */
    override fun getSortArguments(prj: Schedule): Bundle {
        return Bundle(5).apply {
            putInt(SORT_PRIMARY, prj.sortPrimary)
            putInt(SORT_SECONDARY, prj.sortSecondary)
            putBoolean(SORT_PRIMARY_ASC, prj.isSortPrimaryAscending)
            putBoolean(SORT_SECONDARY_ASC, prj.isSortSecondaryAscending)
            putBoolean("manual", prj.isManual)
        }
    }

    /**
     * The labels shown in both spinners; their order must match getSortForArray, because a spinner
     * position is used as an index into that IntArray.
     */
    protected abstract fun getArrayResId() : Int

    /**
     * Sort values parallel to the label array; entry 0 is treated as having no direction, since
     * selecting it disables the related controls.
     */
    protected abstract fun getSortForArray() : IntArray

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity() as ThemedActivity
        val context: Context = activity
        @SuppressLint("InflateParams")
        val rootView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_sort_and_filter, LinearLayout(context), false)

        val sort_dir1 = rootView.findViewById<ToggleButton>(R.id.sort_dir1)
        val sort_dir2 = rootView.findViewById<ToggleButton>(R.id.sort_dir2)
        val sort1 = rootView.findViewById<Spinner>(R.id.sort1)
        val sort2 = rootView.findViewById<Spinner>(R.id.sort2)
        val items: Array<String> = resources.getStringArray(getArrayResId())
        val adapterSort1 =
            ArrayAdapter(context, android.R.layout.simple_spinner_item, android.R.id.text1, items)
        val adapterSort2 =
            ArrayAdapter(context, android.R.layout.simple_spinner_item, android.R.id.text1, items)
        adapterSort1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adapterSort2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Primary position 0 disables the primary direction toggle and the whole secondary group.
        // For example, primary 2 with secondary 0 enables sort_dir1 and sort2 but leaves sort_dir2
        // disabled.
        sort1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
                val enabled = position != 0
                sort_dir1.isEnabled = enabled
                sort2.isEnabled = enabled
                sort_dir2.isEnabled = enabled && sort2.selectedItemPosition != 0
                sort2.isEnabled = enabled
            }
        }
        sort2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
                // The same rule as the primary listener, so the secondary direction toggle ends in
                // the same state whichever spinner changed last.
                sort_dir2.isEnabled = position != 0 && sort1.selectedItemPosition != 0
            }
        }
        sort1.adapter = adapterSort1
        sort2.adapter = adapterSort2
        val args = requireArguments()

        // The show-completed checkbox is offered only for manual schedules; otherwise it is
        // hidden.
        val enableCompletedTasksCheckbox = args.getBoolean("manual")

        sort_dir1.isChecked = args.getBoolean(SORT_PRIMARY_ASC)
        sort_dir2.isChecked = args.getBoolean(SORT_SECONDARY_ASC)

        // Find sort order in the sort values array, use index for Spinner selection:
        val sort1index = getSortForArray().indexOf(args.getInt(SORT_PRIMARY)).coerceAtLeast(0)
        // indexOf returns -1 when the stored value is not in the array, and coercing that to 0
        // selects the first entry; a stored 7 that is absent gives -1 and then 0.
        val sort2index = getSortForArray().indexOf(args.getInt(SORT_SECONDARY)).coerceAtLeast(0)
        sort1.setSelection(sort1index)
        sort2.setSelection(sort2index)

        val showCompletedTasks: CheckBox = rootView.findViewById(R.id.show_completed_tasks)

        if (enableCompletedTasksCheckbox) {
            // The preference defaults to true. The listener is attached after the initial state is
            // set, so loading does not write the preference.
            showCompletedTasks.isChecked = activity.prefs.getBoolean("show_completed_tasks", true)
            showCompletedTasks.setOnCheckedChangeListener { _, isChecked ->
                activity.prefs.edit()
                    .putBoolean("show_completed_tasks", isChecked)
                    .apply()
            }
        } else {
            showCompletedTasks.visibility = View.GONE
        }

        return AlertDialog.Builder(context)
            .setTitle(R.string.sort_and_filter)
            .setView(rootView)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                (this@AbstractTaskSortDialog.activity as? TaskSortable)?.run {
                    // Positions are clamped to 0..size-1 so that a longer label array or
                    // INVALID_POSITION (-1) cannot index out of bounds; with 4 values and position
                    // 5, the index becomes 3.
                    val maxIndex = getSortForArray().size - 1
                    val index1 = min(maxIndex, sort1.selectedItemPosition)
                        .coerceAtLeast(0)
                    val index2 = min(maxIndex, sort2.selectedItemPosition)
                        .coerceAtLeast(0)
                    // This reads the stored preference rather than the checkbox, so it also works
                    // when the checkbox is hidden; it gives the last saved value, or true.
                    val showCompleted = activity.prefs.getBoolean("show_completed_tasks", true)
                    sortChange(
                        getSortForArray()[index1],
                        getSortForArray()[index2],
                        sort_dir1.isChecked,
                        sort_dir2.isChecked,
                        showCompleted
                    )
                }
            }
            .create()
    }
}
