/*
 * Lets the user edit a task's notification settings in a dialog. showWithArgs puts the current
 * flag word, the task name, an optional sound URI and the apply-to-all option into the fragment
 * arguments, and onCreateDialog reads them back to set the position spinner, the vibrate and TTS
 * checkboxes and the sound spinner. A custom sound is picked through a system chooser, whose
 * result goes into mUriString, which is kept across recreation. On OK, extractNotification
 * rebuilds the flags from the controls and sends them to a TaskEditFragment parent if there is
 * one, otherwise to the hosting ScheduleActivity; Test and Cancel reach only ScheduleActivity.
 */
package de.ixsatro.ttf

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.Spinner
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class ScheduleNotificationDialog : DialogFragment() {
    /**
     * Custom sound URI. It is set from saved state or the arguments in onCreateDialog, replaced by
     * the chooser result, and passed along with the flags on Test and OK.
     */
    private var mUriString: String? = null
    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the fragment is created. A cancelled pick has no result data, so it sets mUriString
     * to null and clears any earlier choice.
     */
    private val getAudioUri = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val data = result.data
        mUriString = data?.data?.toString()
    }

    fun showWithArgs(fm: FragmentManager,
                     notify: Int,
                     taskName: String,
                     uriString: String?,
                     hasApplyToAll: Boolean) {
        val bundle = Bundle()
        bundle.putString("name", taskName)
        bundle.putInt("notify", notify)
        uriString?.let {
            bundle.putString("uri", it) }
        bundle.putBoolean("applyToAll", hasApplyToAll)
        // Arguments must be set before show, because onCreateDialog reads them with
        // requireArguments, which throws if they are missing. The "uri" key is left out when
        // uriString is null, so reading it later gives null.
        arguments = bundle
        show(fm, this.javaClass.canonicalName)
    }

    // Builds the notification bit flags from the dialog's controls:
    // 1/2 = position, 4 = vibrate, 0x20 = TTS, 8 = default sound, 0x40 = custom sound
    private fun  extractNotification(parent : View) : Int {
        val x = parent.findViewById<Spinner>(R.id.dia_notify_position)
        // For example, spinner position 2 with vibrate checked gives 2 or 4 = 6; position 0 adds
        // no position bit.
        var notification = when (x.selectedItemPosition) {
            1 -> 1
            2 -> 2
            else -> 0
        }
        if (parent.findViewById<CheckBox>(R.id.dia_notify_start_vibrate).isChecked) {
            notification = notification or 4
        }
        if (parent.findViewById<CheckBox>(R.id.dia_notify_start_tts).isChecked) {
            notification = notification or 0x20
        }
        // Position 0 adds no sound bit, and only one of 8 or 0x40 can be set because the spinner
        // has a single selection.
        when (parent.findViewById<Spinner>(R.id.dia_notify_start_sound).selectedItemPosition) {
            1 -> {
                notification = notification or 8
            }
            2 -> {
                notification = notification or 0x40
            }
        }
        return notification
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same "uri" key as the arguments. onCreateDialog prefers this saved value, so a
        // picked sound survives recreation.
        outState.putString("uri", mUriString)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val bundle = requireArguments()
        val currentName = bundle.getString("name", "")
        val currentStart = bundle.getInt("notify")
        val applyToAll = bundle.getBoolean("applyToAll")
        // A null saved value falls back to the argument URI, so a cleared pick brings back the
        // original sound after recreation.
        mUriString = savedInstanceState?.getString("uri") ?: bundle.getString("uri")
        val view: View = layoutInflater.inflate(R.layout.dialog_task_notifications, null)
        view.findViewById<View>(R.id.dia_notify_start_tts).visibility = View.VISIBLE
        view.findViewById<Spinner>(R.id.dia_notify_start_sound).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // The choose-sound button is enabled only for the custom-sound item. This listener
                // also fires after the setSelection further down, so the button state matches the
                // restored flags.
                view.findViewById<View>(R.id.dia_notify_start_sel_sound).isEnabled = position == 2
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        view.findViewById<View>(R.id.dia_notify_start_sel_sound).setOnClickListener {
            getAudioUri.launch(
                Intent.createChooser(
                    Intent()
                        .setAction(Intent.ACTION_GET_CONTENT)
                        .setType("audio/*"), null
                )
            )
        }
        view.findViewById<View>(R.id.dia_notify_start_test).setOnClickListener {
            // Test does nothing unless the host activity is a ScheduleActivity.
            val activity = activity as? ScheduleActivity
            activity?.let {
                val notification = extractNotification(view)
                it.notificationTest(notification, currentName, mUriString)
            }
        }
        view.findViewById<CheckBox>(R.id.apply_to_all).visibility = if (applyToAll) View.VISIBLE else View.GONE
        builder.setTitle(R.string.edit_notifications)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(getString(android.R.string.cancel)
                ) { _, _ ->
                    val activity = activity as? ScheduleActivity
                    activity?.notiDialogCancelled()
                }
                .setPositiveButton(getString(android.R.string.ok)
                ) { _, _ ->
                    val parent = parentFragment
                    // A TaskEditFragment parent takes priority and never gets the apply-to-all
                    // checkbox value.
                    if (parent is TaskEditFragment) {
                        parent.updateNotification(extractNotification(view), mUriString)
                    } else {
                        val activity = activity as? ScheduleActivity
                        activity?.notiDialogOk(extractNotification(view), mUriString, view.findViewById<CheckBox>(R.id.apply_to_all).isChecked)
                    }
                }
        // Maps the stored bits to the spinner. Bit 1 set, or neither bit set, selects item 1; only
        // bit 2 selects item 2. For example 0 → 1, 2 → 2, 3 → 1, so item 0 is never preselected.
        val startSelPos = if (currentStart and 1 != 0 || currentStart and 2 == 0) {
            1
        } else {
            2
        }
        view.findViewById<Spinner>(R.id.dia_notify_position).setSelection(startSelPos)
        view.findViewById<CheckBox>(R.id.dia_notify_start_vibrate).isChecked = currentStart and 4 != 0
        view.findViewById<CheckBox>(R.id.dia_notify_start_tts).isChecked = currentStart and 0x20 != 0
        // If both sound bits are set, 8 wins: 0x48 gives 1.
        val snd = when {
            currentStart and 8 != 0 -> 1
            currentStart and 0x40 != 0 -> 2
            else -> 0
        }
        view.findViewById<Spinner>(R.id.dia_notify_start_sound).setSelection(snd)
        return builder.create()
    }
}
