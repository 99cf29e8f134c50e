/*
 * Shows one text line over the schedule while tasks are connected directly; it starts with the
 * connect message, and the hosting code can swap it for another string resource through
 * updateText.
 */
package de.ixsatro.ttf.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.ixsatro.ttf.R

class ConnectTaskDirectOverlay : AbstractOverlay() {
    private var textview: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.connect_task_directly_overlay,
                container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textview = view.findViewById<View>(R.id.text) as TextView
        textview!!.setText(R.string.msg_connect)
    }

    fun updateText(stringId: Int) {
        // Does nothing if called before onViewCreated has looked up the text view.
        textview?.setText(stringId)
    }
}
