/*
 * Shows a list of interaction modes and passes the picked mode to the host activity. onCreateView
 * inflates the layout. onViewCreated then reads two boolean arguments, picks a string array and a
 * matching id table, and wires the list, cancel and help views. The tapped row's position indexes
 * the id table, so each table must match its string array in length and order.
 */
package de.ixsatro.ttf.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.ThemedActivity

class ShowModesDialog :
    DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.interaction_modes, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // requireArguments throws if the dialog has no arguments. A missing key reads as false.
        val isManual = requireArguments()
            .getBoolean(KEY_IS_PROJECT)
        val isGantt = requireArguments()
            .getBoolean(KEY_IS_GANTT)
        // interaction mode ids, in the order of the entries of the chosen string array
        val modeValues: IntArray
        val arrayRes: Int
        // Four cases. Manual with Gantt gives eight ids, so the first row of R.array.modes sends
        // 7. Neither flag gives three ids for R.array.modes_schedule_tasklist.
        if(isManual) {
            modeValues =
                if(isGantt) intArrayOf(
                    7, 3, 0, 1, 2, 4, 5, 6
                ) else intArrayOf(
                    0, 1, 2, 4, 5
                )
            arrayRes = if(isGantt) R.array.modes else R.array.modes_tasklist
        } else {
            modeValues =
                if(isGantt) intArrayOf(
                    7, 3, 1, 2, 5, 6
                ) else intArrayOf(
                    1, 2, 5
                )
            arrayRes =
                if(isGantt) R.array.modes_schedule else R.array.modes_schedule_tasklist
        }
        val adapter = ArrayAdapter<String>(
            view.context, android.R.layout.simple_list_item_1, resources.getStringArray(
                arrayRes
            )
        )
        val listView = view.findViewById<ListView>(R.id.interaction_mode_list)
        listView.setAdapter(adapter)
        listView.onItemClickListener =
            OnItemClickListener { _, _, position, _ ->
                val activity: FragmentActivity? = activity
                // Only a ScheduleActivity host gets the mode, with -1 as the second argument. The
                // dialog closes after any tap either way.
                if(activity is ScheduleActivity) activity.setInteractionMode(
                    modeValues[position], -1
                )
                dismissAllowingStateLoss()
            }
        view.findViewById<View>(R.id.cancel)
            .setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.help)
            .setOnClickListener {
                val activity: FragmentActivity? = activity
                // Help leaves the dialog open and does nothing unless the host is a
                // ThemedActivity.
                if(activity is ThemedActivity) activity.showContextHelp(
                    3
                )
            }
    }

    companion object {
        const val KEY_IS_GANTT = "de.ixsatro.ttfis_gantt"
        const val KEY_IS_PROJECT = "de.ixsatro.ttfmanual"
    }
}
