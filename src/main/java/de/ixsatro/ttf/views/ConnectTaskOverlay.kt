/*
 * Lets the user pick a predecessor task, a successor task and a connection type, then adds that
 * connection to the loaded project. The predecessor id comes from the "taskid" argument or from
 * saved state, and reinitTasks resolves it against the view model's project, either right after
 * the view is created or when setProject reports a load. Later task picks arrive through
 * setTaskIdEvent, which fills the predecessor slot first and the successor slot after that. Every
 * pick and every spinner change reruns checkConnection, which asks TaskConnectivity whether the
 * pair and type may be connected and enables the accept button only then.
 */
package de.ixsatro.ttf.views

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleActivity
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import de.ixsatro.ttf.core.TaskConnectivity

class ConnectTaskOverlay : AbstractOverlay(),
        View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    private var mPredId: Long = 0
    /**
     * -1 means no successor has been picked yet; reinitTasks and the restore path check for this
     * value.
     */
    private var mSuccId: Long = -1
    private var mPredTask: Task? = null
    private var mSuccTask: Task? = null
    private var mConnectivity: TaskConnectivity? = null
    private lateinit var mPredTV: TextView
    private lateinit var mSuccTV: TextView
    private lateinit var mTypeSpinner: Spinner
    private lateinit var mAccept: ImageButton
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.connect_task_overlay, container, false)
    }

    /**
     * Only the ids and the spinner position are saved, and the Task objects are looked up again
     * from the ids after the view is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(KEY_PRED, mPredId)
        outState.putLong(KEY_SUCC, mSuccId)
        outState.putInt(KEY_TYPE, mTypeSpinner.selectedItemPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAccept = view.findViewById(R.id.accept)
        mAccept.setOnClickListener(this)
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.help).setOnClickListener(this)
        mPredTV = view.findViewById<View>(R.id.predecessor) as TextView
        mSuccTV = view.findViewById<View>(R.id.successor) as TextView
        mTypeSpinner = view.findViewById<View>(R.id.type_spinner) as Spinner
        mTypeSpinner = view.findViewById<View>(R.id.type_spinner) as Spinner
        mTypeSpinner.onItemSelectedListener = this
        // On a fresh start the predecessor comes from the "taskid" argument and mSuccId keeps its
        // initial -1.
        if (savedInstanceState == null) {
            mPredId = requireArguments().getLong("taskid")
        } else {
            // restore saved values
            mPredId = savedInstanceState.getLong(KEY_PRED)
            mSuccId = savedInstanceState.getLong(KEY_SUCC)
            val i = savedInstanceState.getInt(KEY_TYPE)
            mTypeSpinner.setSelection(i)
        }
        reinitTasks()
    }

    private fun reinitTasks() {
        val mProject = viewModel.mProject

        // Task id given. Use Task object
        if (mProject != null && mPredTask == null) {
            val pred = mProject[mPredId]
            if (pred != null) {
                mPredTask = pred
                mPredTV.text = pred.name
                mPredTV.typeface = Typeface.DEFAULT
                mConnectivity = TaskConnectivity(pred)
                if (mSuccId != -1L && mSuccTask == null) {
                    setTaskIdEvent(mSuccId, true)
                }
            }
        }
    }

    override fun setProject(s: Schedule) {
        super.setProject(s)
        reinitTasks()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.accept -> end(true)
            R.id.cancel -> end(false)
            R.id.help -> AlertDialog.Builder(v.context)
                    .setTitle(R.string.help)
                    .setMessage(R.string.ctx_help_schedule_inter_modes_connection_mode)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        }
    }

    override fun setTaskIdEvent(id: Long, newEvent: Boolean) {
        if (newEvent) {
            super.setTaskIdEvent(id, newEvent)
            if (mPredTask != null) {
                // first is true only while no successor Task has been resolved, so the typeface is
                // switched only once, on the first successful pick.
                val first = mSuccTask == null
                mSuccId = id
                val mProject = viewModel.mProject
                val succ = mProject?.get(id)
                if (succ != null) {
                    mSuccTask = succ
                    if (first) {
                        mSuccTV.typeface = Typeface.DEFAULT
                    }
                    mSuccTV.text = succ.name
                }
            } else {
                // With no predecessor yet, the picked id becomes the predecessor. mPredId keeps
                // the id even when the project has no such task, and in that case mPredTask is set
                // back to null.
                mPredId = id
                val mProject = viewModel.mProject
                if (mProject != null && mProject[id].also { mPredTask = it } != null) {
                    mConnectivity = TaskConnectivity(mPredTask)
                    mPredTV.typeface = Typeface.DEFAULT
                    mPredTV.text = mPredTask!!.name
                }
            }
        }
        // This also runs for events whose newEvent is false, so the accept button state is
        // refreshed in every case.
        checkConnection()
    }

    private fun end(accept: Boolean) {
        // If the host is not a ScheduleActivity, nothing happens. Otherwise the mode is ended
        // whether the user accepts or cancels, and only accepting adds the connection and reports
        // the schedule change.
        val activity: ScheduleActivity? = activity as? ScheduleActivity
        if (activity != null) {
            activity.endModes()
            if (accept) {
                val mProject = viewModel.mProject
                mProject?.addConnection(mPredTask, mSuccTask, connectionType, 0)
                activity.scheduleChanged(true, true)
            }
        }
    }

    // maps the spinner position to the connection type
    private val connectionType: Int
        get() = when (mTypeSpinner.selectedItemPosition) {
            // For example, spinner position 0 gives type 2, 1 gives 0 and 2 gives 1. Any other
            // position, including no selection, gives -1, which checkConnection treats as invalid.
            0 -> 2
            1 -> 0
            2 -> 1
            else -> -1
        }

    private fun checkConnection() {
        val t = connectionType
        var valid = false
        // Accept stays disabled until a type, a predecessor's connectivity and a successor all
        // exist, and the toast appears only when a complete pair is rejected.
        if (t != -1 && mConnectivity != null && mSuccTask != null) {
            valid = mConnectivity!!.canConnect(mSuccTask, t, false)
            if (!valid) {
                Toast.makeText(mActivity,
                        R.string.toast_invalid_connection, Toast.LENGTH_SHORT).show()
            }
        }
        mAccept.isEnabled = valid
    }

    /**
     * Changing the type rechecks the pair that is already chosen.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                id: Long) {
        checkConnection()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * These are the bundle keys shared by onSaveInstanceState and the restore branch of
     * onViewCreated.
     */
    companion object {
        private const val KEY_SUCC = "cto_succ"
        private const val KEY_PRED = "cto_pred"
        private const val KEY_TYPE = "cto_type"
    }
}
