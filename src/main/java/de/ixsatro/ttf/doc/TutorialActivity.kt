/*
 * Builds one step for every figure of every manual item, in manual order, and shows one step at a
 * time. Every button tap and the figure tap arrive in onClick. Every move goes through showStep,
 * which clamps the index and then updates the figure, the caption and the enabled state of the
 * buttons. The current step is kept in the saved instance state.
 */
package de.ixsatro.ttf.doc

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity

/**
 * Walks through the figures of the manual one at a time, each with its caption: next, previous
 * and replay from the first; tapping a figure opens its section of the manual.
 */
class TutorialActivity : ThemedActivity(), View.OnClickListener {
    /**
     * Items without images add no steps. Each step keeps its item so that a tap on the figure can
     * open that item's section.
     */
    private val steps: List<Pair<DocItem, DocImg>> = DocuConst.docContent.flatMap { item ->
        item.images?.map { Pair(item, it) } ?: emptyList()
    }
    private var mStep = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tutorial)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.ctx_help_tutorial)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        for (id in intArrayOf(R.id.tutorial_prev, R.id.tutorial_next, R.id.tutorial_replay, R.id.tutorial_figure, R.id.help)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        // A recreated activity shows the saved step again; a fresh start shows the first figure.
        showStep(savedInstanceState?.getInt(KEY_STEP) ?: 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_STEP, mStep)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tutorial_prev -> showStep(mStep - 1)
            R.id.tutorial_next -> showStep(mStep + 1)
            R.id.tutorial_replay -> showStep(0)
            // Opens the section of the item that owns the figure now shown.
            R.id.tutorial_figure -> showDocumentation(steps[mStep].first.outlineString)
            R.id.help -> showContextHelp(ContextHelpFragment.TOPIC_TUTORIAL)
        }
    }

    private fun showStep(step: Int) {
        // Clamping lets prev and next pass mStep ± 1 unchecked. With 5 steps, next at step 4 asks
        // for 5 and stays at 4. A restored step beyond the list lands on the last.
        mStep = step.coerceIn(steps.indices)
        val img = steps[mStep].second
        findViewById<ImageView>(R.id.tutorial_figure).apply {
            setImageResource(img.drawableId)
            contentDescription = img.getText(context)
        }
        findViewById<TextView>(R.id.tutorial_caption).text = img.getCaption(this)
        findViewById<View>(R.id.tutorial_prev).isEnabled = mStep > 0
        findViewById<View>(R.id.tutorial_next).isEnabled = mStep < steps.size - 1
    }

    companion object {
        private const val KEY_STEP = "de.ixsatro.ttf.doc.tutorial_step"
    }
}
