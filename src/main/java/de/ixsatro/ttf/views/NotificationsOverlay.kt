package de.ixsatro.ttf.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ToggleButton

import de.ixsatro.ttf.R

/**
 * Overlay whose buttons store notification preferences. A newly selected task gets those
 * preferences written into its notify bits.
 */
class NotificationsOverlay : AbstractOverlay(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    // apply the notification settings to the selected task
    override fun setTaskIdEvent(id: Long, newEvent: Boolean) {
        super.setTaskIdEvent(id, newEvent)
        // Only a new selection changes the task, so re-sending the same task leaves its state
        // alone.
        if (!newEvent)
            return

        // if the project or task doesn't exists, return
        val project = viewModel.mProject ?: return
        // State bits: 1 start, 2 finish, 4 vibrate, 8 beep, 0x20 TTS. Start and finish are never
        // both set. In start mode, state 2 becomes 1, and state 1 becomes 0.
        val task = project[id] ?: return
        // initialize with the last state
        var state = task.notify
        // update start and finish notification
        state = if (mPrefs.getBoolean(KEY_NOTI_START_OR_END, true)) {
            // toggle the start notification and remove the finish notification
            if ((state and 1) == 0) (state and 2.inv()) or 1 else state and 3.inv()
        } else {
            // toggle the finish notification and remove the start notification
            if ((state and 2) == 0) (state and 1.inv()) or 2 else state and 3.inv()
        }
        // update beep
        state = if (mPrefs.getBoolean(KEY_NOTI_BEEP, true)) {
            // set the beep-bit
            state or 8
        } else {
            // drop the beep-bit
            state and 8.inv()
        }
        // update TTS
        state = if (mPrefs.getBoolean(KEY_NOTI_TTS, true)) {
            // set the tts-bit
            state or 0x20
        } else {
            // drop the tts-bit
            state and 0x20.inv()
        }
        // update vibration
        state = if (mPrefs.getBoolean(KEY_NOTI_VIBRATE, false)) {
            // set the vibrate-bit
            state or 4
        } else {
            // drop the vibrate-bit
            state and 4.inv()
        }
        // set the notification state for the task
        task.setNotify(state, task.uri)
        // store the change
        project.updateTask(id)
        // if the project is a manual one, update the scheduled notifications
        if (!project.isManual)
            // Scheduled notifications are kept only for manual projects.
            return
        // With neither start nor finish left, the task's scheduled notification is removed rather
        // than added.
        if ((!task.isNotifyStart) && (!task.isNotifyEnd))
            viewModel.deleteNotification(task.id)
        else viewModel.addTaskNotification(task, state)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.noti_edit_overlay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // add the button callbacks
        view.findViewById<View>(R.id.beep).setOnClickListener(this)
        view.findViewById<View>(R.id.tts).setOnClickListener(this)
        view.findViewById<View>(R.id.vibrate).setOnClickListener(this)
        view.findViewById<View>(R.id.help).setOnClickListener(this)
        (view.findViewById<View>(R.id.toggle_start_end) as ToggleButton).let {
            it.setOnCheckedChangeListener(this)
            // The listener is attached first, so this assignment fires onCheckedChanged, which
            // writes the same value back.
            it.isChecked = mPrefs.getBoolean(KEY_NOTI_START_OR_END, true)
        }
        // update the state of the notification buttons
        updateNotiBeepButton(view.findViewById(R.id.beep) as ImageButton, false)
        // With update false, the icon only shows the stored value and nothing is toggled.
        updateNotiTTSButton(view.findViewById(R.id.tts) as ImageButton, false)
        updateNotiVibrateButton(view.findViewById(R.id.vibrate) as ImageButton, false)
    }

    // the notification toggle button which changes the notification between start and finish
    override fun onCheckedChanged(buttonView: CompoundButton, isOn: Boolean) {
        // Only stored here; it takes effect when the next task selection reaches setTaskIdEvent.
        mPrefs.edit().putBoolean(KEY_NOTI_START_OR_END, isOn).apply()
    }

    // the click method for notification buttons
    override fun onClick(v: View) {
        val button = v as ImageButton
        when (v.getId()) {
            R.id.beep -> updateNotiBeepButton(button, true)
            R.id.tts -> updateNotiTTSButton(button, true)
            R.id.vibrate -> updateNotiVibrateButton(button, true)
            R.id.help -> mActivity?.showContextHelp(4)
        }
    }

    // updates the TTS-notification-button
    private fun updateNotiTTSButton(view: ImageButton, update: Boolean) {
        // get the last state
        var noti = mPrefs.getBoolean(KEY_NOTI_TTS, true)
        if (update) {
            noti = !noti
            // save the toggled value
            mPrefs.edit().putBoolean(KEY_NOTI_TTS, noti).apply()
        }
        view.setImageResource(
            if (noti) R.drawable.ic_baseline_music_note_24 else R.drawable.ic_baseline_music_note_24dp_crossed
        )
    }

    // updates the beep-notification-button
    private fun updateNotiBeepButton(view: ImageButton, update: Boolean) {
        // get the last state
        var noti = mPrefs.getBoolean(KEY_NOTI_BEEP, true)
        if (update) {
            noti = !noti
            // save the toggled value
            mPrefs.edit().putBoolean(KEY_NOTI_BEEP, noti).apply()
        }
        // set the img accordingly
        view.setImageResource(
            if (noti) R.drawable.ic_notifications_black_24dp else R.drawable.ic_notifications_black_24dp_crossed
        )
    }

    // updates the vibrate-notification-button
    private fun updateNotiVibrateButton(view: ImageButton, update: Boolean) {
        // get the last state
        var noti = mPrefs.getBoolean(KEY_NOTI_VIBRATE, false)
        if (update) {
            noti = !noti
            // save the toggled value
            mPrefs.edit().putBoolean(KEY_NOTI_VIBRATE, noti).apply()
        }
        // set the img accordingly
        view.setImageResource(
            if (noti) R.drawable.ic_vibration_black_24dp else R.drawable.ic_vibration_black_24dp_crossed
        )
    }

    companion object {

        /**
         * Preference keys shared by the buttons and setTaskIdEvent. Both read with the same
         * defaults (vibrate false, the rest true) so icon and task agree.
         */
        private const val KEY_NOTI_START_OR_END = "noti_start_or_end"
        private const val KEY_NOTI_BEEP = "noti_beep"
        private const val KEY_NOTI_TTS = "noti_tts"
        private const val KEY_NOTI_VIBRATE = "noti_vibrate"

    }

}
