/*
 * Lays out its visible children side by side in one row, 16 dp apart, and centres the row both
 * ways inside the padding. onMeasure works out one cell width from the width the parent grants,
 * measures every child against it, then adds up the widths and gaps. onLayout places the row using
 * those measured sizes, so it relies on onMeasure having run first. Children marked GONE are
 * skipped by both passes, so they take neither a cell nor a gap.
 */
package com.melledor.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.min

/**
 * 听音选图的卡片容器: lays the picture cards out in one centred row with equal gaps. A card keeps
 * its own width while the row fits, otherwise all cards shrink to share the width.
 */
class ChoosePicLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Gap between neighbouring cards: 16 dp converted to pixels once, at construction; at density
     * 3 it is 48 px.
     */
    private val mGap = (16 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val children = visibleChildren()
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Without a width limit every card keeps its own width.
        val cellWidth = if (children.isEmpty() || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Int.MAX_VALUE means no cap. With no children it also avoids the division by zero
            // below.
            Int.MAX_VALUE
        } else {
            // Each card's share of the width once the gaps are taken out, never below zero.
            // Example: 1000 px available, three cards and 48 px gaps give (1000 - 96) / 3 = 301 px
            // per card.
            max((availableWidth - mGap * (children.size - 1)) / children.size, 0)
        }
        var rowWidth = 0
        var rowHeight = 0
        children.forEach { child ->
            val lp = child.layoutParams
            val childWidthSpec = when {
                // A fixed width is kept when it fits the cell and cut down to the cell when it
                // does not. With a 301 px cell, a 280 px card stays 280 and a 400 px card becomes
                // 301.
                lp.width > 0 -> MeasureSpec.makeMeasureSpec(min(lp.width, cellWidth), MeasureSpec.EXACTLY)
                cellWidth == Int.MAX_VALUE -> getChildMeasureSpec(widthMeasureSpec, 0, lp.width)
                // Wrapping cards may end up narrower than the cell. MATCH_PARENT and a zero width
                // fall through to the last branch and fill the cell exactly.
                lp.width == LayoutParams.WRAP_CONTENT -> MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST)
                else -> MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)
            }
            val childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, lp.height)
            child.measure(childWidthSpec, childHeightSpec)
            rowWidth += child.measuredWidth
            rowHeight = max(rowHeight, child.measuredHeight)
        }
        // n cards have n - 1 gaps; max keeps the count at zero for an empty row.
        rowWidth += mGap * max(children.size - 1, 0)
        // resolveSize takes the spec's size under EXACTLY, the smaller of the two under AT_MOST,
        // and the content size otherwise.
        setMeasuredDimension(
            resolveSize(rowWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val children = visibleChildren()
        val rowWidth = children.sumOf { it.measuredWidth } + mGap * max(children.size - 1, 0)
        // Half the spare width goes to the left so the row is centred; integer division leaves an
        // odd spare pixel on the right.
        var left = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2
        children.forEach { child ->
            val top = paddingTop + (height - paddingTop - paddingBottom - child.measuredHeight) / 2
            // Each card is centred vertically on its own, so shorter cards sit mid-row.
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            left += child.measuredWidth + mGap
        }
    }

    private fun visibleChildren(): List<View> =
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
}
