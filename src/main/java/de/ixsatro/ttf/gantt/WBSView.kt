/*
 * Draws a work breakdown structure as a scrollable tree of task boxes. The first
 * HIGHEST_PARENT_LEVEL rows hold parent levels, and tasks in later rows stack down the column of a
 * row-4 parent. setData supplies precomputed rows, the columns that hold children and an adapter.
 * onLayout places each item from its row and column span, attaches adapter views only near the
 * visible area and recycles the rest through a cache. After each requestLayout it also recollects
 * the connector ports that dispatchDraw turns into elbow lines beneath the views. Dragging scrolls
 * within clamped bounds, and a fling drives a Scroller from a runnable reposted every 16 ms.
 */
package de.ixsatro.ttf.gantt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.util.SparseArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Scroller
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.core.Resource
import de.ixsatro.ttf.core.Schedule
import de.ixsatro.ttf.core.Task
import java.text.NumberFormat
import kotlin.math.roundToInt

class WBSView @JvmOverloads constructor(val ctx: Context, attrs: AttributeSet? = null) :
        AdapterView<WBSSimpleAdapter>(ctx, attrs) {

    /**
     * Holds a snapshot of one task for the adapter: name, outline number, resource text and a
     * work-and-cost string are copied from the schedule at construction, while mRow, mFirstColumn
     * and mLastColumn are vars starting at 0, -1 and -1 that layout reads for placement.
     */
    class WBSViewItem(prj: Schedule, task: Task, pos: Int, hasChildren: Boolean,
                      mCostFormat: NumberFormat?, mWorkFormat: NumberFormat?,
                      private val color: Int) {
        val mName: String = task.name
        val mOutlineNumber: String = task.outlineNumber
        val resources: String = Resource.getResAssignmentStr(prj.getResAssignment(task.id))
        val mParentId: Long = task.parentTaskId
        val mTaskId: Long = task.id
        val mHasCildren: Boolean = hasChildren
        val mPosition: Int = pos
        var mRow: Int = 0
        var mFirstColumn: Int = -1
        var mLastColumn: Int = -1
        val resCostWork: String

        /**
         * Work from the schedule's map is divided by 60 before formatting; a missing map entry or
         * a null format yields an empty part, so with both parts empty resCostWork is just the two
         * separating spaces.
         */
        init {
            val work = prj.getTaskWorkMap()[task]?.let {
                if (mWorkFormat != null) mWorkFormat.format(it.toFloat() / 60) else ""
            } ?: ""
            val cost = prj.getTaskCostMap()[task]?.let {
                if (mCostFormat != null) mCostFormat.format(it.toFloat()) else ""
            } ?: ""
            resCostWork = "$work  $cost"
        }

        /**
         * Rows from HIGHEST_PARENT_LEVEL (5) downward hold children that hang from a column line
         * rather than from a parent's bottom port.
         */
        fun isChild(): Boolean = mRow >= HIGHEST_PARENT_LEVEL

        /**
         * Row 4 is the last parent row: its items with children own the column tops that child
         * lines attach to.
         */
        fun isLastParentRow(): Boolean = mRow == HIGHEST_PARENT_LEVEL - 1

        fun getColor(): Int = color

        override fun toString(): String {
            return "$mName  $mFirstColumn $mLastColumn"
        }
    }

    private var mAdapter: WBSSimpleAdapter? = null

    /** position of the selected view */
    private var mSelectedViewPos: Int = 0

    /** rows of items */
    private var mRowListOfItems = ArrayList<ArrayList<WBSViewItem>>()
    /**
     * Columns that contain children; an item's horizontal offset adds one gap per entry, found
     * through getLeftSpaceIdx.
     */
    private var mColumnsWithChildren = ArrayList<Int>()

    /**
     * Measured size of one item view; both zero means the next layout must inflate and measure a
     * sample view first.
     */
    private var mViewWidth: Int = 0
    private var mViewHeight: Int = 0
    /**
     * Extent of all item boxes plus padding, used for the scroll limits and the fling bounds.
     */
    private var mTotalWidth: Int = 0
    private var mTotalHeight: Int = 0
    private var mHasResources: Boolean = false

    /** the text size of the elements */
    private var mTextSize: Float = 0f

    /**
     * Set per layout; when the content fits an axis, the fling runnable pins that axis to 0.
     */
    private var mCanScrollX: Boolean = false
    private var mCanScrollY: Boolean = false

    private var mLastX: Float = 0f
    private var mLastY: Float = 0f
    private val mGestureDetector: GestureDetectorCompat

    private val mViewBox: Rect       // the visible area in scroll coordinates
    /**
     * Viewport grown by two item sizes per side; children wholly inside it are kept or added, all
     * others are recycled.
     */
    private val mLayoutBox: Rect
    /**
     * Viewport grown by one item size; once a scroll takes the viewport outside it, a new layout
     * is requested so views are in place before they become visible.
     */
    private val mReLayoutBox: Rect
    private var mScrollMaxX: Int = 0
    private var mScrollMaxY: Int = 0

    /**
     * Scratch rectangle reused for bounds tests during layout.
     */
    private val mViewTest: Rect
    private val mRemoveViews: ArrayList<View>
    /**
     * Detached views waiting to be passed back to the adapter as convertView.
     */
    private val mViewCache: ArrayList<View> = ArrayList()
    /**
     * Maps each attached view to its item; its values tell layout which items already have a view.
     */
    private val mViewItemMap: HashMap<View, WBSViewItem>

    /**
     * Bottom-centre point of each parent box above the last parent row, keyed by task id so
     * children can find it through their mParentId.
     */
    private val mParentBottomPorts: HashMap<Long, Point>
    /**
     * Left-middle point of every laid-out child, grouped by column; rebuilt on every layout.
     */
    private val mChildPorts: SparseArray<ArrayList<Point>>
    /**
     * Each Rect runs from a parent's bottom port (left, top) to a child's top centre (right,
     * bottom) and is drawn as an elbow.
     */
    private val mParentLines: ArrayList<Rect>
    /**
     * Per column, left/top is the bottom centre of the row-4 owner and right/bottom is where the
     * line turns down the column.
     */
    private val mColumnTop: SparseArray<Rect>

    private val mScroller: Scroller

    /**
     * Steps an active fling: each run moves to the scroller's current position and reposts itself
     * until the scroller finishes, so a forced finish from a touch ends the loop.
     */
    private val mScrollRunnable = object : Runnable {
        override fun run() {
            if (!mScroller.isFinished()) {
                mScroller.computeScrollOffset()
                val x = if (mCanScrollX) mScroller.currX else 0
                val y = if (mCanScrollY) mScroller.currY else 0
                scrollTo(x, y)
                this@WBSView.postDelayed(this, 16)   // 60 FPS
            }
        }
    }

    /**
     * Item width used for text size 14; addViewFromCache scales it linearly with mTextSize.
     */
    private var mWbsViewWidth: Int
    private var mSpacePx: Int
    private var mPadPx: Int
    private val mLinePaint: Paint

    init {
        val res = ctx.resources
        mWbsViewWidth = res.getDimension(R.dimen.wbs_task_width).roundToInt()
        mSpacePx = res.getDimension(R.dimen.wbs_space).roundToInt()
        mPadPx = res.getDimension(R.dimen.wbs_padding).roundToInt()
        mLinePaint = Paint().apply {
            strokeWidth = res.getDimension(R.dimen.wbs_line_width)
        }

        mGestureDetector = GestureDetectorCompat(ctx, WBSGestureListener())

        mLinePaint.strokeCap = Paint.Cap.ROUND

        mViewBox = Rect()
        mLayoutBox = Rect()
        mReLayoutBox = Rect()
        mViewTest = Rect()
        mRemoveViews = ArrayList<View>()
        mViewItemMap = HashMap()


        mParentBottomPorts = HashMap()
        mChildPorts = SparseArray()
        mParentLines = ArrayList()
        mColumnTop = SparseArray()

        mScroller = Scroller(getContext())

    }

    /**
     * set the text size of the elements
     *
     * @param textSize the new text size in sp
     */
    fun setTextSize(textSize: Int) {
        // Cached views keep their old text size, so the cache and the item map are dropped, and
        // the zero size forces a fresh sample measurement in the next layout.
        mTextSize = textSize.toFloat()
        mViewCache.clear()
        mViewItemMap.clear()
        mViewWidth = 0
        mViewHeight = 0
        requestLayout()
        invalidate()
    }

    /**
     * inits the view with new data from the ViewModel
     *
     * @param mData the new data from the ViewModel
     */
    fun setData(mData: ScheduleViewModel.WbsData) {
        // The adapter is set last because setAdapter requests the layout that reads the row lists
        // and column list assigned here.
        mRowListOfItems = mData.rowListOfItems
        mColumnsWithChildren = mData.columnsWithChildren
        mHasResources = mData.hasResources
        setAdapter(WBSSimpleAdapter(context, mData.data as List<WBSViewItem>))
    }

    private fun addColumnTop(column: Int, left: Int, top: Int, right: Int, bottom: Int) {
        mColumnTop.put(column, Rect(left, top, right, bottom))
    }


    private fun addParentBottomPorts(taskId: Long, x: Int, y: Int) {
        mParentBottomPorts[taskId] = Point(x, y)
    }

    /**
     * Connects a child to its parent's recorded bottom port; if the parent has no port, no line is
     * added. Parents sit in earlier rows, which layout visits first.
     */
    private fun addParentLines(taskId: Long, x: Int, y: Int) {
        val p: Point? = mParentBottomPorts[taskId]
        p?.let {
            mParentLines.add(Rect(p.x, p.y, x, y))
        }
    }

    /**
     * Creates the column's list on first use, so every list in mChildPorts holds at least one
     * point, which dispatchDraw relies on when reading the last one.
     */
    private fun addChildPort(column: Int, x: Int, y: Int) {
        var list: ArrayList<Point>? = mChildPorts[column]
        if (list == null) {
            list = ArrayList()
            mChildPorts.append(column, list)
        }
        list.add(Point(x, y))
    }


    /**
     * Clearing the parent ports, lines and column tops makes the next onLayout recollect them; the
     * null check covers calls that arrive during construction before these fields are assigned.
     */
    override fun requestLayout() {
        // reset port coordinates
        if (mParentBottomPorts != null && mParentLines != null && mColumnTop != null) {
            mParentBottomPorts.clear()
            mParentLines.clear()
            mColumnTop.clear()
        }
        super.requestLayout()
    }


    /** lays out the items near the visible area and collects the line ports */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        super.onLayout(changed, left, top, right, bottom)

        // Nothing is laid out without an adapter or with an empty one.
        if (mAdapter == null || mAdapter?.count ?: 0 <= 0) return

        // Inflates item 0 once to learn the item size, sets the view box from the current scroll,
        // then detaches the view into the cache for reuse.
        if (mViewWidth == 0 && mViewHeight == 0) {
            removeAllViewsInLayout()
            val v = addViewFromCache(0)
            mViewWidth = v.measuredWidth
            mViewHeight = v.measuredHeight
            val scrollX = scrollX
            val scrollY = scrollY
            mViewBox[scrollX, scrollY, scrollX + measuredWidth - 1] = scrollY + measuredHeight - 1
            removeViewInLayout(v)
            mViewCache.add(v)
        }

        // Example: a view box 0..1079 wide with items 300 px wide gives a layout box from -600 to
        // 1679 and a relayout box from -300 to 1379.
        mLayoutBox[mViewBox.left, mViewBox.top, mViewBox.right] = mViewBox.bottom
        mLayoutBox.inset(-2 * mViewWidth, -2 * mViewHeight)
        mReLayoutBox[mViewBox.left, mViewBox.top, mViewBox.right] = mViewBox.bottom
        mReLayoutBox.inset(-mViewWidth, -mViewHeight)

        // Views that left the layout box are detached and pushed into the cache; their map entries
        // go too, so their items get new views once back in range.
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            mViewTest[child.left, child.top, child.right] = child.bottom
            if (!mLayoutBox.contains(mViewTest)) {
                mRemoveViews.add(child)
                mViewItemMap.remove(child)
            }
        }

        val remCount = mRemoveViews.size
        for (i in 0 until remCount) {
            removeViewInLayout(mRemoveViews[i])
        }
        mViewCache.addAll(mRemoveViews)
        mRemoveViews.clear()

        mChildPorts.clear()

        // Parent ports, lines and column tops are collected only on the first layout after
        // requestLayout cleared them; later layouts keep the existing ones.
        val addPorts = (mColumnTop.size() == 0 && mParentLines.isEmpty() && mParentBottomPorts.isEmpty())

        mTotalWidth = 0
        mTotalHeight = 0

        val rowCount = mRowListOfItems.size
        for (i in 0 until rowCount) {
            // lay out children
            val list = mRowListOfItems[i]
            // Only the row gaps up to and below the last parent row get extra spacing, e.g. height
            // 100, space 20, pad 4: row 0 top 4, row 3 top 364, row 5 top 604.
            var top = i * mViewHeight + i.coerceAtMost(HIGHEST_PARENT_LEVEL) * mSpacePx + mPadPx
            // Bottom stops padding short of the next cell; e.g. height 100 and pad 4 put row 0 at
            // 4 to 100.
            var bottom = top + mViewHeight - mPadPx
            val center = (top + bottom) / 2
            mViewTest.top = top
            mViewTest.bottom = bottom

            mTotalHeight = mTotalHeight.coerceAtLeast(bottom)

            val colCount = list.size
            for (j in 0 until colCount) {
                val viewItem = list[j]

                // Centres the box between its first and last column. Column c starts at c*width
                // plus (getLeftSpaceIdx(c)+1) gaps; with width 200, space 20, pad 4 and columns
                // with children [0, 2], a span 1..2 gives 600+20+40=660, left 334, right 530.
                val anchorLeft = (getLeftSpaceIdx(viewItem.mFirstColumn) + 1) * mSpacePx
                val anchorRight = (getLeftSpaceIdx(viewItem.mLastColumn) + 1) * mSpacePx
                val centerX = (viewItem.mFirstColumn +  viewItem.mLastColumn) * mViewWidth + anchorLeft + anchorRight
                var left  = centerX / 2 + mPadPx
                var right = left + mViewWidth - mPadPx

                mViewTest.left = left; mViewTest.right = right
                mTotalWidth = mTotalWidth.coerceAtLeast(right)

                // Port collection covers every parent item, attached or not, so lines to parents
                // stay complete while scrolling.
                if (!viewItem.isChild() && addPorts) {
                    if (!viewItem.isLastParentRow()) {
                        addParentBottomPorts(viewItem.mTaskId, (left + right) / 2, bottom)
                    } else if (viewItem.mHasCildren) {
                        // For each column under a row-4 parent, the column top turns from the
                        // parent's bottom centre to half a gap left of the column's start, half a
                        // gap plus padding below the box.
                        val start = viewItem.mFirstColumn
                        val finish = viewItem.mLastColumn
                        for (col in start..finish) {
                            val l = col * mViewWidth + (getLeftSpaceIdx(col) + 1) * mSpacePx - mSpacePx / 2
                            addColumnTop(col, (left + right) / 2, bottom, l + mPadPx, bottom + mSpacePx / 2 + mPadPx)
                        }
                    }
                    // Row 0 items have no parent line.
                    if (i > 0) addParentLines(viewItem.mParentId, (left + right) / 2, top)
                }

                // Items whose box lies fully in the layout box get a view unless one is already
                // attached to them.
                if (mLayoutBox.contains(mViewTest)) {
                    if (!mViewItemMap.containsValue(viewItem)) {

                        val v: View = addViewFromCache(viewItem.mPosition)
                        mViewItemMap[v] = viewItem

                                // Positions are in scroll coordinates, so a view is laid out once
                                // when attached and stays put while scrolling.
                                v.layout(left, top, right, bottom)
                    }

                    // Child ports are collected only for items in the layout box, so the column
                    // line ends at the lowest such child.
                    if (viewItem.isChild()) {
                        // add the port of the line to the column top
                        addChildPort(viewItem.mFirstColumn, left, center)
                    }
                }
            }
        }
        mTotalWidth += mPadPx
        mTotalHeight += mPadPx

        mCanScrollX = mTotalWidth > measuredWidth
        mCanScrollY = mTotalHeight > measuredHeight
        // Limits are clamped at zero, so content smaller than the view cannot scroll; after a
        // port-collecting layout, a delayed checkedScroll(0, 0) pulls an out-of-range position
        // back inside them.
        mScrollMaxX = 0.coerceAtLeast(mTotalWidth - measuredWidth)
        mScrollMaxY = 0.coerceAtLeast(mTotalHeight - measuredHeight)

        // check if any view is in an unwanted scroll position
        if (addPorts) postDelayed({ checkedScroll(0, 0) }, 5)
    }

    /**
     * Walks left from col to the nearest column listed in mColumnsWithChildren and returns its
     * index there, or -1 when none is at or left of col; e.g. with [0, 2], column 1 gives 0 and
     * column 3 gives 1.
     */
    private fun getLeftSpaceIdx(col: Int): Int {
        var c = col
        while ( -1 < c ) {
            val left = mColumnsWithChildren.indexOf(c)
            if (left != -1) return left
            c--
        }
        return -1
    }

    /**
     * draws the lines between elements
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Lines are drawn before super.dispatchDraw, so the item views paint over them.
        var i: Int
        var iWas: Int

        // draw lines to the children
        i = 0
        // Each parent line goes down from the parent to the midpoint height, across to the child's
        // x, then down to the child's top.
        iWas = mParentLines.size
        while (i < iWas) {
            val r = mParentLines[i]
            val hY = ((r.top + r.bottom) / 2).toFloat()
            val hX = r.left.toFloat()
                    canvas.drawLine( hX, r.top.toFloat(), hX, hY, mLinePaint)
                    canvas.drawLine(hX, hY, r.right.toFloat(), hY, mLinePaint)
                    canvas.drawLine( r.right.toFloat(), hY, r.right.toFloat(), r.bottom.toFloat(), mLinePaint)

            i++
        }

        // draw lines to the parents
        i = 0
        // Per column with child ports, the line goes down from the owner box, across to the turn
        // point and down to the last, lowest child port, with a stub to each child's left edge.
        // Columns without a recorded top are skipped.
        iWas = mChildPorts.size()
        while (i < iWas) {
            val key = mChildPorts.keyAt(i)
            val pLst = mChildPorts[key]
            val r = mColumnTop[key]
            if (r != null) {
                canvas.drawLine( r.left.toFloat(), r.top.toFloat(), r.left.toFloat(), r.bottom.toFloat(), mLinePaint)
                canvas.drawLine(r.left.toFloat(), r.bottom.toFloat(), r.right.toFloat(), r.bottom.toFloat(), mLinePaint)
                canvas.drawLine(r.right.toFloat(), r.bottom.toFloat(), r.right.toFloat(), pLst[pLst.size - 1].y.toFloat(), mLinePaint)
                var j = 0
                val len = pLst.size
                while (j < len) {
                    val v: Point = pLst[j]
                    canvas.drawLine(r.right.toFloat(), v.y.toFloat(), v.x.toFloat(), v.y.toFloat(), mLinePaint)
                    j++
                }
            }
            i++
        }

        super.dispatchDraw(canvas)
    }

    /**
     * gets a wbs view item for a row
     *
     * @param pos row position
     * @return the inflated view for the row
     */
    private fun addViewFromCache(pos: Int): View {
        // A cached view goes back to the adapter keeping its earlier visibility, text sizes and
        // measurement; only a freshly inflated view is configured and measured.
        var v: View
        if (mViewCache.isNotEmpty()) {
            v = mAdapter?.getView(pos, mViewCache.removeAt(mViewCache.size - 1), this)
                    ?: throw IllegalStateException()
        } else {
            v = mAdapter?.getView(pos, null, this) ?: throw IllegalStateException()
            val res = v.findViewById<TextView>(R.id.ressources)
            val cst = v.findViewById<TextView>(R.id.cost)
            if (!mHasResources) {
                res.visibility = View.GONE
                cst.visibility = View.GONE
            }
            v.findViewById<TextView>(R.id.wbs_nr).textSize = mTextSize
            v.findViewById<TextView>(R.id.name).textSize = mTextSize
            res.textSize = mTextSize
            cst.textSize = mTextSize
            // Width scales with text size relative to 14, e.g. 140 px at size 21 becomes 210; the
            // height spec 0 is unspecified, so the content decides the height.
            val w = (mWbsViewWidth * mTextSize / 14).toInt()
            v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0)
        }
        var lp: ViewGroup.LayoutParams? = v.layoutParams
        if (lp == null) {
            lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Adds without requesting another layout, since this runs inside onLayout.
        addViewInLayout(v, -1, lp, true)
        return v
    }

    override fun setAdapter(adapter: WBSSimpleAdapter?) {
        mAdapter = adapter

        requestLayout()
    }

    override fun getAdapter(): WBSSimpleAdapter? = mAdapter

    /**
     * mSelectedViewPos is used as a child index, so it refers to attached views in attach order,
     * not to adapter positions.
     */
    override fun getSelectedView(): View? = getChildAt(mSelectedViewPos)

    override fun setSelection(pos: Int) {
        mSelectedViewPos = pos
    }

    /**
     * scrolls to a task
     *
     * @param pos table position
     */
    fun showTask(pos: Int) {
        // Scrolls only when the task's approximate box, computed from row and columns without gaps
        // or padding, is not fully in the view box, and then centres that box.
        val rd = mAdapter?.getItem(pos)
        val wbsD = if (rd is WBSViewItem) rd else null
        if (wbsD != null) {
            val x = mViewWidth * (wbsD.mFirstColumn + wbsD.mLastColumn) / 2
            val y = mViewHeight * wbsD.mRow
            val r = Rect(x, y, x + mViewWidth, y + mViewHeight)
            if (!mViewBox.contains(r)) {
                scrollTo(r.centerX() - measuredWidth / 2, r.centerY() - measuredHeight / 2)
            }
        }
    }

    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        // The view box uses inclusive right and bottom edges.
        mViewBox[left, top, left + measuredWidth - 1] = top + measuredHeight - 1
        if (!mReLayoutBox.contains(mViewBox)) requestLayout()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any touch stops a running fling. Drags the gesture detector does not consume scroll
        // opposite to the finger: moving from x=300 to 280 gives deltaX 20 and scrolls 20 px
        // right. Returning true keeps the events coming.
        mScroller.forceFinished(true)
        if (!mGestureDetector.onTouchEvent(event)) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastX = event.x
                    mLastY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val thisX = event.x
                    val thisY = event.y
                    val deltaX = (mLastX - thisX).roundToInt()
                    val deltaY = (mLastY - thisY).roundToInt()
                    mLastX = thisX
                    mLastY = thisY
                    checkedScroll(deltaX, deltaY)
                }
            }
        }
        return true
    }

    /**
     * handles flings on the screen
     */
    private inner class WBSGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Velocities are negated because content scrolls against the finger; the bounds are
         * content size minus view size, and the posted runnable animates the scroll.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {

            this@WBSView.mScroller.fling(mViewBox.left, mViewBox.top,
                    -velocityX.roundToInt(), -velocityY.roundToInt(),
                    0, mTotalWidth - measuredWidth,
                    0, mTotalHeight - measuredHeight)

            this@WBSView.post(mScrollRunnable)

            return true
        }
    }

    /**
     * Clamps the target to 0..max per axis and scrolls only if the position changes; e.g. scrollX
     * 50, delta -80 and max 400 give 0.
     */
    private fun checkedScroll(deltaX: Int, deltaY: Int) {
        val x = scrollX
        val y = scrollY
        val scrolledX = x + deltaX
        val scrolledY = y + deltaY
        val finalX = 0.coerceAtLeast(scrolledX.coerceAtMost(mScrollMaxX))
        val finalY = 0.coerceAtLeast(scrolledY.coerceAtMost(mScrollMaxY))
        if (x != finalX || y != finalY) scrollTo(finalX, finalY)
    }

    companion object {
        /**
         * Number of parent rows; rows 0 to 4 are parents, and only the gaps below them get the
         * extra spacing.
         */
        const val HIGHEST_PARENT_LEVEL = 5
    }

}
