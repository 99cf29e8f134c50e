/*
 * Shows context help as a collapsible list. Headers are always visible, and selecting a header
 * inserts the entries that follow it in the complete list, up to the next header. A SortedList
 * ordered by each entry's index in completeDataList holds the visible entries, so inserted
 * children land directly under their header, and its adapter callback sends the inserts and
 * removals to the RecyclerView. Item ids are those same indexes, which lets the key provider, the
 * selection predicate and the observer translate between selection keys and visible positions. The
 * caller builds a SelectionTracker from itemKeyProvider, selectionPredicate and selectionObserver
 * and assigns it to selectionTracker; until then no header can be selected.
 */
package de.ixsatro.ttf.doc

import android.content.Context
import android.content.res.TypedArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import de.ixsatro.ttf.R

/**
 * Entries in completeDataList are found with indexOf, so their order sets the display order and
 * each entry's index under equals is its id and selection key. Two equal entries would share the
 * first one's index.
 */
class ContextHelpRecyclerViewAdapter(
        val ctx: Context,
        private val completeDataList: List<ContextHelpData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Returns null until assigned. While it is null, the predicate refuses every state change and
     * headers are bound with the collapsed icon.
     */
    var selectionTracker: SelectionTracker<Long>? = null
    /**
     * Indexes in completeDataList, not visible positions, of every header entry, filled once in
     * init.
     */
    private val expandablePosList = mutableListOf<Int>()
    /**
     * Keys are completeDataList indexes. SCOPE_MAPPED means the tracker may ask for any position
     * or key, not only ones currently laid out.
     */
    inner class ContextHelpItemKeyProvider : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
        override fun getKey(position: Int): Long? = getItemId(position)

        // Returns -1 when the entry for the key is not visible, for example a child of a collapsed
        // header.
        override fun getPosition(key: Long): Int = getPositionForItemId(key)
    }
    val itemKeyProvider = ContextHelpItemKeyProvider()
    inner class ContextHelpSelectionPredicate : SelectionTracker.SelectionPredicate<Long>() {
        // Allows a change only for header rows that are not selected yet. Example: complete list
        // [H0, a, b, H3, c] with visible [H0, H3]: position 1 is H3, its index 3 is in
        // expandablePosList, so it is allowed if H3 is unselected.
        override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean =
                if (position == RecyclerView.NO_POSITION) false
                else expandablePosList.contains(completeDataList.indexOf(sortedDataList[position])) && selectionTracker?.isSelected(getItemId(position)) == false

        // A key that is not visible maps to -1, which equals RecyclerView.NO_POSITION, so it is
        // refused.
        override fun canSetStateForKey(key: Long, nextState: Boolean): Boolean =
                canSetStateAtPosition(itemKeyProvider.getPosition(key), nextState)

        override fun canSelectMultiple(): Boolean = false
    }
    val selectionPredicate = ContextHelpSelectionPredicate()
    inner class ContextHelpSelectionObserver : SelectionTracker.SelectionObserver<Long>() {
        // Walks forward from the header's index in completeDataList and adds or removes each
        // child. With [H0, a, b, H3, c], selecting H0 adds a and b, then stops at H3; deselecting
        // removes the same two.
        override fun onItemStateChanged(key: Long, selected: Boolean) {
            // The header's position must be looked up before the list is changed; the loop works
            // from its completeDataList index.
            val posAsPosition = getPositionForItemId(key)
            for (index in completeDataList.indexOf(sortedDataList[posAsPosition]) + 1 until completeDataList.size) { // children of the toggled header, up to the next header
                val data = completeDataList[index]
                if (data is ContextHelpDataHeader) break
                if (selected)
                    sortedDataList.add(data)
                else
                    sortedDataList.remove(data)
            }
        }
    }
    val selectionObserver = ContextHelpSelectionObserver()

    /**
     * Must be declared above the init block, since property initializers and init blocks run in
     * textual order and init adds to this list.
     */
    private val sortedDataList = SortedList(ContextHelpData::class.java, ContextHelpSortedListAdapterCallback(this))

    init {
        // Stable ids hold because an entry's id is its fixed index in completeDataList, whatever
        // its visible position.
        setHasStableIds(true)
        // Only headers start visible; children appear when their header is selected.
        completeDataList.forEachIndexed { index, item ->
            if (item is ContextHelpDataHeader) {
                sortedDataList.add(item)
                expandablePosList.add(index)
            }
        }
    }

    /**
     * Positions outside the visible range, such as NO_POSITION from an unbound holder, give NO_ID.
     */
    override fun getItemId(position: Int): Long {
        if (position in 0 until sortedDataList.size()) {
            val data = sortedDataList.get(position)
            return completeDataList.indexOf(data).toLong()
        } else return RecyclerView.NO_ID
    }

    /**
     * Inverse of getItemId: from a completeDataList index to the entry's visible position.
     */
    fun getPositionForItemId(id: Long): Int {
        return sortedDataList.indexOf(completeDataList.getOrNull(id.toInt()))
    }

    /**
     * SortedListAdapterCallback forwards each insert, remove and move in sortedDataList to the
     * adapter's notify methods.
     */
    private inner class ContextHelpSortedListAdapterCallback(adapter: ContextHelpRecyclerViewAdapter) : SortedListAdapterCallback<ContextHelpData>(adapter) {
        /**
         * Equality decides identity, so SortedList.add of an entry already present replaces it
         * instead of adding a duplicate.
         */
        override fun areItemsTheSame(item1: ContextHelpData?, item2: ContextHelpData?): Boolean =
                item1 == item2

        override fun areContentsTheSame(oldItem: ContextHelpData?, newItem: ContextHelpData?): Boolean =
                oldItem == newItem

        /**
         * Needed to show the childs under the same header
         */
        override fun compare(o1: ContextHelpData, o2: ContextHelpData): Int =
                completeDataList.indexOf(o1).compareTo(completeDataList.indexOf(o2))
    }

    /**
     * The click listener reads the view's tag, which onBindViewHolder sets to the item's
     * docOutline. A null or non-String tag makes the click do nothing.
     */
    open inner class ContextHelpViewHolder(headerView: View, onClickView: View? = null) : RecyclerView.ViewHolder(headerView) {
        init {
            onClickView?.setOnClickListener { view ->
                (view.tag as? String)?.let { urlExtension ->
                    DocumentationActivity.showDocumentation(view.context, urlExtension)
                }
            }
        }

        /**
         * Reports the bound position, and the entry's completeDataList index as the selection key,
         * or null when the holder has no valid position.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> = object : ItemDetailsLookup.ItemDetails<Long>() {
            override fun getPosition(): Int = bindingAdapterPosition

            override fun getSelectionKey(): Long? {
                val id =  getItemId(bindingAdapterPosition)
                return if (id == RecyclerView.NO_ID) null else id
            }
        }
    }

    inner class ViewBinderHeader(headerView: View) : ContextHelpViewHolder(headerView) {
        /**
         * The header layout's root view is itself the TextView.
         */
        val textView = headerView as TextView
    }

    inner class ViewBinderItemText(itemView: View) : ContextHelpViewHolder(itemView, itemView.findViewById(R.id.ctx_help_more_info)) {
        val textView = itemView.findViewById<TextView>(R.id.ctx_help_text)
        val descriptionView: TextView = itemView.findViewById(R.id.ctx_help_description)
        val moreInfoButton: ImageButton = itemView.findViewById(R.id.ctx_help_more_info)
    }

    inner class ViewBinderItemStringArray(itemView: View) : ContextHelpViewHolder(itemView, itemView.findViewById(R.id.ctx_help_more_info)) {
        /**
         * Reused across binds of this holder to join the string array without allocating a new
         * builder.
         */
        val sb = StringBuilder()
        val textView: TextView = itemView.findViewById(R.id.ctx_help_text)
        val descriptionView: TextView = itemView.findViewById(R.id.ctx_help_description)
        val moreInfoButton: ImageButton = itemView.findViewById(R.id.ctx_help_more_info)
    }

    inner class ViewBinderItemSimple(itemView: View) : ContextHelpViewHolder(itemView, itemView.findViewById(R.id.ctx_help_more_info)) {
        val textView: TextView = itemView.findViewById(R.id.ctx_help_text)
        val moreInfoButton: ImageButton = itemView.findViewById(R.id.ctx_help_more_info)
    }

    inner class ViewBinderItemAssetFile(itemView: View) : ContextHelpViewHolder(itemView, itemView.findViewById(R.id.ctx_help_more_info)) {
        val textView: TextView = itemView.findViewById(R.id.ctx_help_text)

        /**
         * Asset file rows never offer documentation. onBindViewHolder does not touch this button,
         * so it stays hidden.
         */
        init {
            itemView.findViewById<View>(R.id.ctx_help_more_info).apply {
                visibility = View.GONE
            }
        }
    }

    inner class ViewBinderItemIcons(itemView: View) : ContextHelpViewHolder(itemView, itemView.findViewById(R.id.ctx_help_more_info)) {
        val iconView1: ImageView = itemView.findViewById(R.id.ctx_help_icon1)
        val iconView2: ImageView = itemView.findViewById(R.id.ctx_help_icon2)
        val iconView3: ImageView = itemView.findViewById(R.id.ctx_help_icon3)
        val descriptionView: TextView = itemView.findViewById(R.id.ctx_help_description)
        val moreInfoButton: ImageButton = itemView.findViewById(R.id.ctx_help_more_info)
    }

    inner class ViewBinderItemIcon(itemView: View) : ContextHelpViewHolder(itemView, itemView.findViewById(R.id.ctx_help_more_info)) {
        val iconView: ImageView = itemView.findViewById(R.id.ctx_help_icon)
        val descriptionView: TextView = itemView.findViewById(R.id.ctx_help_description)
        val moreInfoButton: ImageButton = itemView.findViewById(R.id.ctx_help_more_info)
    }

    /**
     * These numbers must match the branches of onCreateViewHolder and onBindViewHolder. With no
     * else branch, this when expression compiles only if it covers every subtype of
     * ContextHelpData.
     */
    override fun getItemViewType(position: Int): Int =
            when (val data = sortedDataList.get(position)) {
                is ContextHelpDataHeader -> 0
                is ContextHelpDataItemIcon -> 1
                is ContextHelpDataItemText -> 2
                is ContextHelpDataItemSimple -> 3
                is ContextHelpDataItemStringArray -> 4
                is ContextHelpDataItemIcons -> 5
                is ContextHelpDataAssetFile -> 6
            }

    /**
     * Types 2 and 4 share the text layout, and 3 and 6 share the simple layout; only the holder
     * class differs.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view: View
        return when (viewType) {
            0 -> {
                view = layoutInflater.inflate(R.layout.ctx_help_item_header, parent, false)
                ViewBinderHeader(view)
            }
            1 -> {
                view = layoutInflater.inflate(R.layout.ctx_help_item_icon, parent, false)
                ViewBinderItemIcon(view)
            }
            2 -> {
                view = layoutInflater.inflate(R.layout.ctx_help_item_text, parent, false)
                ViewBinderItemText(view)
            }
            3 -> {
                view = layoutInflater.inflate(R.layout.ctx_help_item_simple, parent, false)
                ViewBinderItemSimple(view)
            }
            4 -> {
                view = layoutInflater.inflate(R.layout.ctx_help_item_text, parent, false)
                ViewBinderItemStringArray(view)
            }
            5 -> {
                view = layoutInflater.inflate(R.layout.ctx_help_item_icons, parent, false)
                ViewBinderItemIcons(view)
            }
            6 -> {
                view = layoutInflater.inflate(R.layout.ctx_help_item_simple, parent, false)
                ViewBinderItemAssetFile(view)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type is derived again from the entry, so each branch's casts of data and holder
        // agree with onCreateViewHolder.
        when (getItemViewType(position)) {
            0 -> {
                val data = sortedDataList.get(position) as ContextHelpDataHeader
                (holder as ViewBinderHeader).textView.apply {
                    // The trailing drawable shows the expanded icon while this header's id is
                    // selected in the tracker.
                    setText(data.titleStringId)
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            this,
                            0, 0,
                            if (selectionTracker?.isSelected(getItemId(position)) == true) R.drawable.ic_expand_less_black_24dp else R.drawable.ic_expand_more_black_24dp,
                            0
                    )
                }
            }
            1 -> {
                val data = sortedDataList.get(position) as ContextHelpDataItemIcon
                (holder as ViewBinderItemIcon).apply {
                    iconView.setImageResource(data.drawableId)
                    descriptionView.setText(data.descriptionStringId)
                    moreInfoButton.apply {
                        // The docOutline stored here is what ContextHelpViewHolder's click
                        // listener opens; the button is hidden when there is none.
                        tag = data.docOutline
                        visibility = if (data.docOutline != null) View.VISIBLE else View.GONE
                    }
                }
            }
            2 -> {
                val data = sortedDataList.get(position) as ContextHelpDataItemText
                (holder as ViewBinderItemText).apply {
                    textView.setText(data.textId)
                    descriptionView.setText(data.descriptionStringId)
                    moreInfoButton.apply {
                        tag = data.docOutline
                        visibility = if (data.docOutline != null) View.VISIBLE else View.GONE
                    }
                }
            }
            3 -> {
                val data = sortedDataList.get(position) as ContextHelpDataItemSimple
                (holder as ViewBinderItemSimple).apply {
                    textView.setText(data.descriptionStringId)
                    moreInfoButton.apply {
                        tag = data.docOutline
                        visibility = if (data.docOutline != null) View.VISIBLE else View.GONE
                    }
                }
            }
            4 -> {
                val data = sortedDataList.get(position) as ContextHelpDataItemStringArray
                (holder as ViewBinderItemStringArray).apply {
                    // Array entries are joined with line feeds. Example: ["a", "b"] builds
                    // "a\nb\n" (length 4), and cutting to 3 gives "a\nb". An empty array stays at
                    // length 0 through maxOf.
                    val stringArray: Array<String> = textView.context.resources.getStringArray(data.stringArrayId)
                    sb.setLength(0)
                    stringArray.forEach { sb.append(it).append('\n') }
                    sb.setLength(maxOf(0, sb.length.dec())) // Remove last LF
                    textView.text = sb.toString()
                    descriptionView.setText(data.descriptionStringId)
                    moreInfoButton.apply {
                        tag = data.docOutline
                        visibility = if (data.docOutline != null) View.VISIBLE else View.GONE
                    }
                }
            }
            5 -> {
                val data = sortedDataList.get(position) as ContextHelpDataItemIcons
                (holder as ViewBinderItemIcons).apply {
                    // Up to three drawables from the typed array are shown; any beyond the third
                    // are ignored. Icons 2 and 3 are hidden first, so a recycled holder does not
                    // keep earlier images: size 2 shows icon1 and icon2 and leaves icon3 gone.
                    val typedArray: TypedArray = iconView1.context.resources.obtainTypedArray(data.drawableIntArrayId)
                    val arraySize = typedArray.length()
                    iconView2.visibility = View.GONE
                    iconView3.visibility = View.GONE
                    if (arraySize > 0) {
                        iconView1.setImageResource(typedArray.getResourceId(0, 0))
                        if (arraySize > 1) {
                            iconView2.apply { setImageResource(typedArray.getResourceId(1, 0)); visibility = View.VISIBLE }
                            if (arraySize > 2) iconView3.apply { setImageResource(typedArray.getResourceId(2, 0)); visibility = View.VISIBLE }
                        }
                    }
                    // The TypedArray is recycled once the resource ids have been read and before
                    // any return from the branch.
                    typedArray.recycle()
                    descriptionView.setText(data.descriptionStringId)
                    moreInfoButton.apply {
                        tag = data.docOutline
                        visibility = if (data.docOutline != null) View.VISIBLE else View.GONE
                    }
                }
            }
            6 -> {
                val data = sortedDataList.get(position) as ContextHelpDataAssetFile
                (holder as ViewBinderItemAssetFile).apply {
                    // The asset is read in full on every bind; use closes the reader and with it
                    // the stream.
                    val inputStream = textView.context.assets.open(data.assetFile)
                    inputStream.bufferedReader().use { textView.text = it.readText() }
                }
            }
        }
    }

    /**
     * Only visible entries count: headers plus the children of selected headers.
     */
    override fun getItemCount(): Int = sortedDataList.size()
}
