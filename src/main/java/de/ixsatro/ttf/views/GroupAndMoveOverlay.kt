/*
 * Shows an overlay that moves the selected task up or down, changes its level left or right, and
 * cuts it to wait for a paste. The four arrow buttons are enabled by the project's canMoveUp,
 * canMoveDown, canLevelUp and canLevelDown checks whenever setTaskIdEvent runs. A move, or
 * entering paste mode, disables them until setTaskIdEvent runs again. The task's visible position
 * is kept for the cut request to the activity, and both the position and the paste flag are saved
 * in the bundle and restored when the view is rebuilt.
 */
package de.ixsatro.ttf.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity

class GroupAndMoveOverlay : AbstractOverlay(), View.OnClickListener {

    private var mCut: ImageButton? = null
    private var mUp: View? = null
    private var mDown: View? = null
    private var mLeft: View? = null
    private var mRight: View? = null
    private var mWaitForPaste = false
    /**
     * Stays -1 until setTaskIdEvent finds a project.
     */
    private var mTaskPosition = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.group_edit_overlay, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(WAIT_FOR_PASTE, mWaitForPaste)
        outState.putInt(POSITION, mTaskPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // set the button listeners
        mUp = view.findViewById(R.id.up)
        mUp!!.setOnClickListener(this)
        mDown = view.findViewById(R.id.down)
        mDown!!.setOnClickListener(this)
        mLeft = view.findViewById(R.id.left)
        mLeft!!.setOnClickListener(this)
        mRight = view.findViewById(R.id.right)
        mRight!!.setOnClickListener(this)
        mCut = view.findViewById(R.id.cut)
        mCut!!.setOnClickListener(this)
        view.findViewById<View>(R.id.help).setOnClickListener(this)
        if (savedInstanceState != null) {
            // setTaskIdEvent below recomputes the position whenever a project exists. This
            // restored value only survives when there is none.
            mTaskPosition = savedInstanceState.getInt(POSITION)
            if (savedInstanceState.getBoolean(WAIT_FOR_PASTE))
                // This must run before setTaskIdEvent, so that call sees the paste flag and keeps
                // all arrows disabled.
                waitForPaste()
        }
        // initialize the button states for the current task
        setTaskIdEvent(viewModel.mTaskId, false)
    }

    private fun waitForPaste() {
        mWaitForPaste = true
        disableAll()
        mCut?.setImageResource(R.drawable.ic_close_black_24dp)
    }

    override fun onClick(v: View) {
        mActivity ?: return
        when (val viewID = v.id) {
            R.id.cut -> {
                // The cut button works as a toggle. A second press leaves paste mode both here and
                // in the activity.
                if (mWaitForPaste) {
                    endPaste()
                    mActivity?.endWaitForPaste()
                } else {
                    waitForPaste()
                    // The position passed is the one stored by the last setTaskIdEvent.
                    mActivity?.cutTaskAndWaitForPaste(mTaskPosition)
                }
            }
            R.id.up, R.id.down -> doGroupAndMove(true, viewID == R.id.up)
            // For horizontal moves the up flag means left.
            R.id.left, R.id.right -> doGroupAndMove(false, viewID == R.id.left)
            R.id.help -> {
                val activity = activity
                val themedActivity = if (activity is ThemedActivity) activity else null
                themedActivity?.showContextHelp(13)
            }
        }
    }

    private fun doGroupAndMove(vertical: Boolean, up: Boolean) {
        // Disabling first blocks repeated clicks until setTaskIdEvent re-enables the buttons for
        // the task's new place.
        disableAll()
        mActivity?.savePrjViewState()
        viewModel.doGroupAndMove(viewModel.mTaskId, vertical, up)
    }

    override fun setTaskIdEvent(id: Long, newEvent: Boolean) {
        super.setTaskIdEvent(id, newEvent)
        val project = viewModel.mProject
        project ?: return
        // remember the visible position of the task
        mTaskPosition = project.getVisiblePos(project[id])
        if (view == null) return
        // enable according to the possibilities of the selected task
        // special case: deactivate all buttons if there is no active task
        if (id == -1L || mWaitForPaste) {
            disableAll()
            return
        }
        mUp?.setEnabled(project.canMoveUp(id))
        mDown?.setEnabled(project.canMoveDown(id))
        mLeft?.setEnabled(project.canLevelUp(id))
        mRight?.setEnabled(project.canLevelDown(id))
    }

    /**
     * Only resets the flag and the icon. The arrows stay disabled until setTaskIdEvent runs.
     */
    fun endPaste() {
        mWaitForPaste = false
        mCut?.setImageResource(R.drawable.ic_content_cut_black_24dp)
    }

    private fun disableAll() {
        mUp?.setEnabled(false)
        mDown?.setEnabled(false)
        mLeft?.setEnabled(false)
        mRight?.setEnabled(false)
    }

    companion object {
        private const val WAIT_FOR_PASTE = "de.ixsatro.ttf.wait_for_paste"
        private const val POSITION = "de.ixsatro.ttf.task_position"
    }
}
