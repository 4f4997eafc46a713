/*
 * GONE children are left out of both measuring and layout. The column count is worked out from the
 * visible count, and the cell size from onMeasure is stored in mCellWidth and mCellHeight for
 * onLayout to reuse, so layout must follow a measure of the same children. Setting maxHeight
 * requests a new layout.
 */
package com.melledor.hippo.ui.mycourse.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * 翻牌卡片容器: lays the cards out in a grid of equal cells with equal gaps, two columns for up to
 * four cards, three for up to six, four beyond. Cells are 3:4 (width:height) and shrink so that all
 * rows fit within maxHeight.
 */
class TurnOverCardLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * 12 dp converted to pixels.
     */
    private val mGap = (12 * resources.displayMetrics.density).toInt()

    /** Pixels; 0 means no limit besides the parent's. */
    var maxHeight: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Written only by onMeasure and read by onLayout.
     */
    private var mCellWidth = 0
    private var mCellHeight = 0

    private fun columns(count: Int) = when {
        // Example: 5 cards give 3 columns and 2 rows.
        count <= 4 -> 2
        count <= 6 -> 3
        else -> 4
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val children = visibleChildren()
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val columns = columns(children.size)
        // At least one row, so the gap term below never goes negative when there are no children.
        val rows = max(ceil(children.size / columns.toFloat()).toInt(), 1)
        // An UNSPECIFIED parent sets no height limit.
        var heightLimit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(heightMeasureSpec)
        if (maxHeight > 0) heightLimit = min(heightLimit, maxHeight)
        // Example: 360 px wide, no padding, a 36 px gap and 2 columns give (360 - 36) / 2 = 162 px
        // wide and 216 px tall.
        mCellWidth = max((width - paddingLeft - paddingRight - mGap * (columns - 1)) / columns, 0)
        mCellHeight = mCellWidth * 4 / 3
        if (heightLimit != Int.MAX_VALUE) {
            // Example: a 400 px limit with 2 rows and a 36 px gap gives (400 - 36) / 2 = 182 px,
            // below 216, so the cell becomes 182 px tall and 136 px wide.
            val fitHeight = max((heightLimit - paddingTop - paddingBottom - mGap * (rows - 1)) / rows, 0)
            if (mCellHeight > fitHeight) {
                mCellHeight = fitHeight
                mCellWidth = fitHeight * 3 / 4
            }
        }
        children.forEach {
            it.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY))
        }
        // With no children, the height is only the padding.
        val contentHeight = if (children.isEmpty()) 0 else rows * mCellHeight + mGap * (rows - 1)
        setMeasuredDimension(width, resolveSize(contentHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val children = visibleChildren()
        val columns = columns(children.size)
        children.forEachIndexed { index, child ->
            val row = index / columns
            val column = index % columns
            // Each row is centred, so a short last row sits in the middle.
            val inRow = min(columns, children.size - row * columns)
            val rowWidth = inRow * mCellWidth + mGap * (inRow - 1)
            // The spare width is split on both sides of the row.
            val left = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2 + column * (mCellWidth + mGap)
            val top = paddingTop + row * (mCellHeight + mGap)
            child.layout(left, top, left + mCellWidth, top + mCellHeight)
        }
    }

    private fun visibleChildren(): List<View> = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
}
