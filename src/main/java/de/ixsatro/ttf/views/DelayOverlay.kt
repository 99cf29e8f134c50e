/*
 * Shows an overlay that shifts the delays of the selected task's connections by one step of a
 * chosen unit. The spinner picks the step and the toggle picks the side: checked means incoming
 * connections, unchecked means outgoing. Plus and minus add or subtract that many seconds on every
 * connection of that side, with a floor of zero, and then ask the activity to save its view state
 * and report a schedule change. Each toggle change or task selection marks the connections of the
 * side in effect, and destroying the view marks with task id -1.
 */
package de.ixsatro.ttf.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog

import de.ixsatro.ttf.R
import de.ixsatro.ttf.core.Connection

import java.util.ArrayList
import kotlin.math.max

class DelayOverlay : AbstractOverlay(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private lateinit var mDelayTimes: Spinner
    private lateinit var mInOrOut: ToggleButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.delay_overlay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val overlayView = view.findViewById<View>(R.id.delay_overlay)
        // set the button listeners
        overlayView.findViewById<View>(R.id.delay_minus).setOnClickListener(this)
        overlayView.findViewById<View>(R.id.delay_plus).setOnClickListener(this)
        overlayView.findViewById<View>(R.id.delay_edit).setOnClickListener(this)
        overlayView.findViewById<View>(R.id.delay_help).setOnClickListener(this)
        // delay-unit-spinner
        mDelayTimes = overlayView.findViewById<Spinner>(R.id.delay_time)
        // manual schedules offer only week, day and hour steps
        val manual = requireArguments().getBoolean("manual")
        // Spinner positions index straight into the seconds table in onClick, so both lists must
        // keep the same order. The manual list has three entries, so only the week, day and hour
        // multipliers can be reached.
        val list = if (manual) { arrayOf("1w", "1d", "1h") } else { arrayOf("1w", "1d", "1h", "1min", "1s") }
        val adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mDelayTimes.setAdapter(adapter)
        // in-out toggle
        mInOrOut = overlayView.findViewById<ToggleButton>(R.id.delay_in_out)
        // With no saved state the toggle starts checked, on the incoming side. A bundle that lacks
        // the key also yields true.
        val toggleButtonState = savedInstanceState == null || savedInstanceState.getBoolean(KEY_DELAY_DIRECTION, true)
        mInOrOut.isChecked = toggleButtonState
        mInOrOut.setOnCheckedChangeListener(this)
        // The listener is not yet registered when isChecked is set above, so this direct call
        // makes the first marking of connections.
        onCheckedChanged(mInOrOut, toggleButtonState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_DELAY_DIRECTION, mInOrOut.isChecked)
    }

    override fun onDestroyView() {
        // clear the marked connections
        markConnections(-1, true)
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        // Without a project every click is ignored, the help button included.
        val project = viewModel.mProject ?: return
        when (view.id) {
            R.id.delay_edit -> {
                mActivity?.switchToConnectionViewWithTaskId(viewModel.mTaskId)
            }
            R.id.delay_minus, R.id.delay_plus -> {
                val task = project[viewModel.mTaskId]
                // calculate the delay
                if (task != null) {
                    // get the delay value
                    val factor = if (view.id == R.id.delay_plus) 1 else -1
                    // conversion to seconds
                    val multips = intArrayOf(604800, 86400, 3600, 60, 1)
                    // Example: "1h" is position 2, so pressing minus gives 3600 * -1 = -3600
                    // seconds.
                    val delay = multips[mDelayTimes.selectedItemPosition] * factor
                    // add to all incoming or outgoing connections
                    val connections: ArrayList<Connection> = if (mInOrOut.isChecked) {
                        task.incomingConnection
                    } else {
                        task.outgoingConnection
                    }
                    for (i in connections.indices) {
                        val connection = connections[i]
                        // Each delay has a floor of zero. Example: 1800 - 3600 gives max(0, -1800)
                        // = 0.
                        project.updateConnectionDelay(connection.id, max(0, connection.delay + delay))
                    }
                    // Runs once after all connections are updated, not once per connection.
                    mActivity?.savePrjViewState()
                    mActivity?.scheduleChanged(true, false)
                }
            }
            R.id.delay_help -> {
                val builder = AlertDialog.Builder(view.context)
                builder.setView(R.layout.ctx_help_delay_overlay)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    override fun setTaskIdEvent(id: Long, newEvent: Boolean) {
        super.setTaskIdEvent(id, newEvent)
        // Checked means incoming, so the outgoing flag is the negation. The marks follow each
        // newly selected task.
        markConnections(id, !mInOrOut.isChecked)
    }

    private fun markConnections(taskId: Long, outgoing: Boolean) {
        // mark the incoming or outgoing connections of the task
        viewModel.markTaskConnections(taskId, outgoing)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // mark the connections for the chosen direction
        markConnections(viewModel.mTaskId, !isChecked)
    }

    companion object {
        private const val KEY_DELAY_DIRECTION = "de.ixsatro.ttf.views.DelayOverlay.direction"
    }
}
