/*
 * Shows an in-app documentation viewer with three parts: a vertical list of text items, a
 * horizontal strip of figure thumbnails and a table-of-contents spinner, all fed by LiveData from
 * DocumentationActivityViewModel. Scrolling the text list moves the topmost visible heading into
 * the spinner and scrolls the strip to that item's first figure. Spinner picks, the chapter
 * buttons and the back button ask the view model to move, and its observed values then scroll the
 * lists. The flag enableTocSpinnerListener is shared by both listeners so that selections made by
 * code do not start navigation. Intents built by the companion helpers carry an outline or figure
 * reference, handled both in onCreate and in onNewIntent.
 */
package de.ixsatro.ttf.doc

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.TextViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.ixsatro.ttf.R

class DocumentationActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The view model owns the table of contents, the current position and the back stack, and
     * keeps them across configuration changes.
     */
    private val viewModel by viewModels<DocumentationActivityViewModel>()

    private lateinit var figureRecyclerView: RecyclerView
    private lateinit var textRecyclerView: RecyclerView
    private lateinit var tocSpinner: Spinner
    private lateinit var tocAdapter: TocAdapter
    private var figureTextGuideline: Guideline? = null
    /**
     * Set to false just before the spinner is changed by code, so the next onItemSelected callback
     * is swallowed once and the flag is set back to true.
     */
    private var enableTocSpinnerListener = true
    /**
     * Holds the adapter from the latest figures emission and is replaced on each one; the key
     * provider, the scroll listener and showImage read it at call time.
     */
    private var figAdapter: FiguresAdapter? = null

    /**
     * Binds each DocImg as a scaled-down thumbnail with a one-line caption; item ids are figure
     * numbers, so they double as selection keys.
     */
    class FiguresAdapter(
        val figures: Array<DocImg>
    ) : RecyclerView.Adapter<FiguresAdapter.ViewHolder>() {

        init {
            // setHasStableIds is an open method called from the constructor, which is what the
            // suppressed warning is about.
            @Suppress("LeakingThis")
            setHasStableIds(true)
        }

        /**
         * Assigned by the activity after construction; until then it is null and every item binds
         * as unselected.
         */
        var selectionTracker: SelectionTracker<Long>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_doc_figure,
                    parent,
                    false,
                )
            )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The selection state becomes isActivated, so the item layout can draw selected
            // thumbnails differently.
            val isSelected = selectionTracker?.isSelected(getItemId(position)) == true
            val img = figures[position]
            // Thumbnails are decoded at half the original size: 540/2 by 865/2 gives 270 by 432
            // pixels.
            Glide.with(holder.figure)
                .load(img.drawableId)
                .override(PIC_WIDTH_ORIG / PIC_PREVIEW_SIZE_FACTOR, PIC_HEIGHT_ORIG / PIC_PREVIEW_SIZE_FACTOR)
                .into(holder.figure)
            holder.figure.contentDescription = img.getText(holder.caption.context)
            holder.figure.isActivated = isSelected
            holder.caption.text = img.getCaption(holder.caption.context)
        }

        override fun getItemCount(): Int = figures.size

        /**
         * An out-of-range position, such as NO_POSITION (-1), gives -1; getSelectionKey turns that
         * into a null key.
         */
        override fun getItemId(position: Int): Long = figures.getOrNull(position)?.figureNr?.toLong() ?: -1

        inner class ViewHolder(
            val view: View,
        ) : RecyclerView.ViewHolder(view) {

            val figure: ImageView = view.findViewById(R.id.figure)
            val caption: TextView = view.findViewById(R.id.caption)

            init {
                caption.setSingleLine()
            }

            /**
             * If the holder is not bound, bindingAdapterPosition is -1, getItemId(-1) returns -1
             * and the selection key becomes null.
             */
            fun getItemDetails() = object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = bindingAdapterPosition

                override fun getSelectionKey(): Long? =
                    this@FiguresAdapter.getItemId(bindingAdapterPosition).takeUnless { it == -1L }
            }
        }
    }

    /**
     * Views and listeners are set up before the observers because LiveData may deliver right away,
     * and the observers use both recycler views and the spinner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documentation)
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)?.also { toolbar ->
            toolbar.title = ""
        }
        setSupportActionBar(toolbar)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(drawerToggle)
        // With the drawer indicator turned off below, the toggle shows an up arrow, and its clicks
        // reach this listener, which goes to the back dispatcher.
        drawerToggle.toolbarNavigationClickListener = View.OnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        drawerToggle.isDrawerIndicatorEnabled = false
        drawerToggle.syncState()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Kept in a local so the chapter observer can enable or disable it.
        val prevBtn = findViewById<View>(R.id.prev_chapter)
        prevBtn.setOnClickListener(this)
        findViewById<View>(R.id.next_chapter)
            .setOnClickListener(this)
        findViewById<View>(R.id.go_back)
            .setOnClickListener(this)
        figureTextGuideline = findViewById(R.id.imgTextBorderGuideline)

        tocSpinner = findViewById<Spinner>(R.id.toc)
        tocAdapter = TocAdapter(this, viewModel.toc)
        tocSpinner.adapter = tocAdapter
        tocSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // When the flag is false, this callback comes from a selection made by code; it is
                // consumed and the flag is set again, without calling gotoOutline.
                if (enableTocSpinnerListener) {
                    tocAdapter.getItem(position)?.let { selected ->
                        viewModel.gotoOutline(selected.outline)
                    }
                } else {
                    enableTocSpinnerListener = true
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        textRecyclerView = findViewById<RecyclerView>(R.id.text_list).also { rv ->
            rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            rv.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    (rv.layoutManager as? LinearLayoutManager)?.let { lm ->
                        val topPos = lm.findFirstCompletelyVisibleItemPosition()
                        if (topPos != RecyclerView.NO_POSITION) {
                            viewModel.textRecyclerViewLastScrolledPosition = topPos
                        }
                        (rv.adapter as? ItemsAdapter)?.let { adapter ->
                            adapter.items.getOrNull(topPos)?.let { topItem ->
                                topItem.takeIf { it.level <= 3 }?.let {
                                    tocAdapter.toc.indexOf(it).takeIf { it != RecyclerView.NO_POSITION }
                                        ?.takeIf { it != tocSpinner.selectedItemPosition }
                                        ?.let { idx ->
                                            enableTocSpinnerListener = false
                                            tocSpinner.setSelection(idx, true)
                                        }
                                }
                                // The first image of the top item is located in the current figure
                                // adapter, and the strip scrolls smoothly to it.
                                topItem.images?.getOrNull(0)?.let { topImg ->
                                    figAdapter?.let { figAdapter ->
                                        figAdapter.figures.indexOf(topImg)
                                            .takeIf { it != RecyclerView.NO_POSITION }?.let {
                                                figureRecyclerView.smoothScrollToPosition(it)
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
                override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                    // Resets the flag when scrolling stops, so a stale false cannot swallow the
                    // user's next spinner pick.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        enableTocSpinnerListener = true
                    }
                }
            })
        }

        figureRecyclerView = findViewById<RecyclerView>(R.id.figure_list).also { recy ->
            recy.layoutManager = LinearLayoutManager(
                this,
                RecyclerView.HORIZONTAL,
                false
            )
        }

        // Each emission replaces the whole adapter, not its contents.
        viewModel.textItems.observe(this) { items ->
            textRecyclerView.adapter = ItemsAdapter(items)
        }
        viewModel.figures.observe(this) { imgs ->
            findViewById<Guideline>(R.id.imgTextBorderGuideline)
                .setGuidelinePercent(if (imgs.isEmpty()) 0f else .5f)
            // A new adapter and a new single-selection tracker are built for each emission; item
            // activation opens the full-size popup.
            FiguresAdapter(imgs).also { figAdapter ->
                this.figAdapter = figAdapter
                figureRecyclerView.adapter = figAdapter
                figAdapter.selectionTracker = SelectionTracker.Builder(
                    "doc-selection-id",
                    figureRecyclerView,
                    FiguresItemKeyProvider(),
                    FiguresItemDetailsLookup(figureRecyclerView).let { lookup ->
                        // Trackers of earlier adapters stay on the list, so only the current one answers.
                        object : ItemDetailsLookup<Long>() {
                            override fun getItemDetails(e: MotionEvent): ItemDetails<Long>? =
                                if (this@DocumentationActivity.figAdapter === figAdapter) lookup.getItemDetails(e) else null
                        }
                    },
                    StorageStrategy.createLongStorage()
                ).withSelectionPredicate(object : SelectionTracker.SelectionPredicate<Long>() {
                    override fun canSetStateForKey(key: Long, nextState: Boolean): Boolean = true
                    // Only one figure can be selected at a time, so selecting another clears the
                    // previous one.
                    override fun canSelectMultiple(): Boolean = false
                    override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean = true
                }).withOnItemActivatedListener { item, e ->
                    return@withOnItemActivatedListener if (e.action == MotionEvent.ACTION_UP) {
                        showImage(item.position)
                        true
                    } else false
                }
                    .build()
            }
        }
        // Jumps to the item without animation, unlike the figure strip below.
        viewModel.highlightIndex.observe(this) { idx ->
            textRecyclerView.scrollToPosition(idx)
        }
        viewModel.highlightFigureIndex.observe(this) { idx ->
            figureRecyclerView.smoothScrollToPosition(idx)
            figAdapter?.let { figAdapter ->
                figAdapter.selectionTracker?.select(figAdapter.getItemId(idx))
            }
        }
        // The pair holds whether a lower chapter and a higher chapter exist.
        viewModel.hasLowerHigherChapter.observe(this) { (lower, higher) ->
            prevBtn.isEnabled = lower
            findViewById<View>(R.id.next_chapter).isEnabled = higher
        }
        viewModel.isBackstackNotEmpty.observe(this) { show ->
            findViewById<View>(R.id.go_back).visibility = if (show) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // The spinner reports its first selection (chapter 1) once laid out, which may come after the
        // given outline is shown: that report is swallowed, so chapter 1 opens only without an outline.
        enableTocSpinnerListener = intent?.getStringExtra(EXTRA_REFERENCE) == null
        intentAction(intent)
    }

    /**
     * Resolves a reference intent into a view-model jump and passes the outline of the item last
     * at the top of the text list, so the view model can record where to return.
     */
    private fun intentAction(intent: Intent?) {
        val action = intent?.action
        if (intent != null && action == ACTION_REFERENCE_CLICK) {
            intent.getStringExtra(EXTRA_REFERENCE)?.let { ref ->
                val curScrollPos = (textRecyclerView.adapter as? ItemsAdapter)?.items
                    ?.getOrNull(viewModel.textRecyclerViewLastScrolledPosition)
                // The flag defaults to true, so intents from showDocumentation, which lack this
                // extra, are treated as outline references.
                if (intent.getBooleanExtra(EXTRA_IS_OUTLINE_REF, true)) {
                    viewModel.gotoOutline(viewModel.referenceToOutline(ref), curScrollPos?.outline)
                } else {
                    // A figure reference that is not a number returns early and nothing moves.
                    viewModel.gotoFigure(ref.toIntOrNull() ?: return, curScrollPos?.outline)
                }
            }
        }
    }

    /**
     * A reference that arrives while this instance already exists is handled as in onCreate, but
     * the spinner flag is not reset.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intentAction(intent)
    }

    /**
     * Opens a popup with the full image and its full caption; idx is an adapter position in the
     * current figure adapter.
     */
    private fun showImage(idx: Int) {
        figAdapter?.also { adapter ->
            adapter.figures.getOrNull(idx)?.also { figure ->
                val figReLayout = LayoutInflater.from(this).inflate(
                    R.layout.item_doc_figure,
                    null,
                )
                // 80% of screen height, divided first in integers: 2340 px gives 2340/100 = 23,
                // then 23*80 = 1840.
                val capHeight = Resources.getSystem().displayMetrics.heightPixels / 100 * 80
                figReLayout.findViewById<ImageView>(R.id.figure).apply {
                    setImageResource(figure.drawableId)

                }
                figReLayout.findViewById<TextView>(R.id.caption).let { caption ->
                    caption.text = figure.getCaption(caption.context)
                    caption.maxLines = 100
                    // Width is left unspecified and height is fixed, so the measured width comes
                    // from the content and both measured sizes size the popup.
                    figReLayout.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(capHeight, View.MeasureSpec.EXACTLY),
                    )
                }
                // The last argument makes the popup focusable; outside touches are also allowed.
                PopupWindow(figReLayout, figReLayout.measuredWidth, figReLayout.measuredHeight, true).apply {
                    isOutsideTouchable = true
                    // Elevation scales with width, for example 540 px wide gives 54.
                    elevation = (figReLayout.measuredWidth / 10).toFloat()
                    animationStyle = android.R.style.Animation_Dialog
                    // The strip only supplies a window token; the popup is placed at the top
                    // centre of the screen.
                    showAtLocation(figureRecyclerView, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.prev_chapter -> viewModel.prevChapter()
            R.id.next_chapter -> viewModel.nextChapter()
            R.id.go_back -> viewModel.goBack()
        }
    }

    /**
     * Spinner entries are rendered by ArrayAdapter from each DocItem, and toc stays public for the
     * index lookups in the scroll listener.
     */
    class TocAdapter(
        ctx: Context,
        val toc: List<DocItem>,
    ) : ArrayAdapter<DocItem>(ctx, android.R.layout.simple_spinner_item, toc) {

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    /**
     * Shows each DocItem as one TextView whose text style follows the item's level.
     */
    class ItemsAdapter(
        val items: Array<DocItem>,
    ) : RecyclerView.Adapter<ItemsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    android.R.layout.simple_list_item_1,
                    parent,
                    false,
                )
            )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = items[position].getText(holder.view.context)
            TextViewCompat.setTextAppearance(
                holder.text,
                when (items[position].level) {
                    1 -> R.style.DocSection
                    2 -> R.style.DocSubsection
                    3 -> R.style.DocSubsubsection
                    4 -> R.style.DocParagraph
                    5 -> R.style.DocSubparagraph
                    else -> R.style.DocStandard
                },
            )
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(
            val view: View,
        ) : RecyclerView.ViewHolder(view) {

            val text = view as TextView

            init {
                // Lets clickable spans in the item text respond to taps.
                text.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * SCOPE_MAPPED gives keys for any position on request; figAdapter is read at call time, so
     * keys always come from the latest adapter.
     */
    inner class FiguresItemKeyProvider : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
        override fun getKey(position: Int): Long? =
            figAdapter?.getItemId(position)?.takeUnless { it == RecyclerView.NO_ID }

        /**
         * A linear search over the figures; a key with no matching figure gives -1 (NO_POSITION).
         */
        override fun getPosition(key: Long): Int =
            figAdapter?.figures?.indexOfFirst { it.figureNr.toLong() == key } ?: RecyclerView.NO_POSITION
    }

    class FiguresItemDetailsLookup(
        private val recy: RecyclerView,
    ) : ItemDetailsLookup<Long>() {

        /**
         * The cast assumes every child of recy is a FiguresAdapter holder; touches outside any
         * child give null details.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetails<Long>? =
            recy.findChildViewUnder(e.x, e.y)?.let { view ->
                (recy.getChildViewHolder(view) as FiguresAdapter.ViewHolder).getItemDetails()
            }
    }

    companion object {
        /**
         * Outline numbers that callers pass to showDocumentation to open a given section.
         */
        const val OUTLINE_CALENDAR = "2.7"
        const val OUTLINE_CSV_XLS = "4"
        const val OUTLINE_DEVICE_CALENDAR = "7"
        const val OUTLINE_RUNNING_SCHEDULE = "3.2"
        const val OUTLINE_EDIT_TASK = "2.6.2"
        const val OUTLINE_SCHEDULE_ACTIVITY = "2.5"
        /**
         * Original figure size in pixels; previews use it divided by PIC_PREVIEW_SIZE_FACTOR.
         */
        private const val PIC_HEIGHT_ORIG = 865
        private const val PIC_WIDTH_ORIG = 540
        private const val PIC_PREVIEW_SIZE_FACTOR = 2

        private const val ACTION_REFERENCE_CLICK =
            "de.ixsatro.ttf.doc.reference.action"
        private const val EXTRA_REFERENCE =
            "de.ixsatro.ttf.doc.reference"
        private const val EXTRA_IS_OUTLINE_REF = "de.ixsatro.ttf.doc.is_ref"

        /**
         * With a null outline no reference is handled, and the spinner's first report opens
         * chapter 1.
         */
        fun showDocumentation(context: Context, outline: String? = null) {
            context.startActivity(
                Intent(context, DocumentationActivity::class.java)
                    .setAction(ACTION_REFERENCE_CLICK)
                    .putExtra(EXTRA_REFERENCE, outline)
            )
        }

        /**
         * isOutlineRef false means reference is a figure number given as text.
         */
        fun onReferenceClicked(context: Context, reference: String, isOutlineRef: Boolean) {
            context.startActivity(
                Intent(context, DocumentationActivity::class.java)
                    .setAction(ACTION_REFERENCE_CLICK)
                    .putExtra(EXTRA_REFERENCE, reference)
                    .putExtra(EXTRA_IS_OUTLINE_REF, isOutlineRef)
            )
        }
    }

    /**
     * Passes memory pressure to Glide so it can shrink its caches.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Glide.get(this).trimMemory(level)
    }
}
