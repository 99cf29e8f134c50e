/*
 * Lets the user pick a task's progress percentage in 5-point steps. The value can be set by
 * dragging a seek bar or by typing an exact number in a dialog, which opens from the button that
 * shows the current value. The chosen value is kept in mCurrentProgress and survives recreation
 * through the saved-instance bundle. When the base class reports a new task event, the project
 * view state is saved and the value is applied to that task.
 */
package de.ixsatro.ttf.views

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import de.ixsatro.ttf.R
import de.ixsatro.ttf.TaskEditFragment
import java.util.Locale

class ProgressOverlay : AbstractOverlay() {

    private lateinit var mProgressSB: SeekBar
    private lateinit var mProgressTV: Button

    /**
     * Percentage from 0 to 100; 100 is used until the user or the saved state changes it.
     */
    private var mCurrentProgress = 100

    override fun setTaskIdEvent(id: Long, newEvent: Boolean) {
        super.setTaskIdEvent(id, newEvent)
        // Only a new event applies the stored percentage, so reporting the same task id again
        // leaves its progress alone.
        if (newEvent) {
            mActivity?.savePrjViewState()
            viewModel.changeTaskProgress(id, mCurrentProgress)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PROGRESS, mCurrentProgress)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.progress_overlay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mProgressSB = view.findViewById(R.id.progress_overlay_bar)
        mProgressTV = view.findViewById(R.id.progress_overlay_button)
        // With a max of 20, each bar step is worth 5 percent, e.g. position 13 stands for 65.
        mProgressSB.max = 20
        mProgressSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(arg0: SeekBar, prog: Int, fromUser: Boolean) {
                // Programmatic progress changes are ignored here, so a typed value such as 47 is
                // not overwritten by the bar's rounded 45.
                if (fromUser) {
                    mCurrentProgress = prog * 5
                    mProgressTV.text = TaskEditFragment.progressToString(mCurrentProgress)
                }
            }

            override fun onStartTrackingTouch(arg0: SeekBar) {
            }

            override fun onStopTrackingTouch(arg0: SeekBar) {
            }
        })
        // The saved value is read back only when a bundle exists; a fresh overlay starts at 100
        // with the bar at position 20.
        mCurrentProgress = savedInstanceState?.getInt(KEY_PROGRESS) ?: 100
        mProgressSB.progress = mCurrentProgress / 5
        mProgressTV.text = TaskEditFragment.progressToString(mCurrentProgress)
        mProgressTV.setOnClickListener {
            val l = LayoutInflater.from(context).inflate(R.layout.edittext_int, null) as EditText
            // The field is pre-filled from the bar position rather than mCurrentProgress, so a
            // typed 47 reappears as 45 the next time.
            l.setText(String.format(Locale.getDefault(), "%d", mProgressSB.progress * 5))
            AlertDialog.Builder(context)
                    .setTitle(getString(R.string.progress_with_value, String.format(Locale.getDefault(), "%d-%d", 0, 100)))
                    .setView(l)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
                        try {
                            // Out-of-range input is clamped, e.g. 150 becomes 100 and -3 becomes
                            // 0; text that is not an integer leaves all state unchanged.
                            mCurrentProgress = Integer.parseInt(l.text.toString().trim { it <= ' ' }).coerceIn(0, 100)
                            // Integer division puts the bar on the nearest lower step, e.g. 47
                            // gives position 9.
                            mProgressSB.progress = mCurrentProgress / 5
                            mProgressTV.text = TaskEditFragment.progressToString(mCurrentProgress)
                        } catch (e: NumberFormatException) {
                            //ignore
                        }
                    }
                    .show()
        }
    }

    companion object {
        const val KEY_PROGRESS = "de.ixsatro.ttf.prog_overlay"
    }
}
