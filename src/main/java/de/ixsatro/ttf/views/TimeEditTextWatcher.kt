package de.ixsatro.ttf.views

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/**
 * Hands each change of a duration field to its listener as a whole number, with the field's id.
 * An empty or unreadable field counts as 0.
 */
class TimeEditTextWatcher private constructor(
    private val listener: OnTimeEditedListener,
    private val viewId: Int
) : TextWatcher {

    interface OnTimeEditedListener {
        fun onTimeEdited(viewId: Int, time: Int)
    }

    override fun afterTextChanged(s: Editable) {
        listener.onTimeEdited(viewId, s.toString().trim().toIntOrNull() ?: 0)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    companion object {
        /**
         * Finds the field [editTextId] below [root], shows [initialText] in it and then watches
         * it, so the initial text is not reported.
         */
        @JvmStatic
        fun init(listener: OnTimeEditedListener, root: View, editTextId: Int, initialText: String): EditText {
            val editText = root.findViewById<EditText>(editTextId)
            editText.setText(initialText)
            editText.addTextChangedListener(TimeEditTextWatcher(listener, editTextId))
            return editText
        }
    }
}
