/*
 * Callers add the option views as children in alternating left and right order, link them by child
 * index with drawLine, and unlink them with removeLine. Each change only records the pair in
 * mLines and invalidates; dispatchDraw paints every recorded line over the children. onMeasure and
 * onLayout walk the same rows of two, so they must stay in step. setIsLookAnswer does not
 * invalidate, so its colour change shows at the next redraw.
 */
package com.melledor.hippo.ui.mycourse.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.min

import app.utils2.ScreenUtils

/**
 * 连线题的选项容器: children sit in two columns, even indices on the left and odd indices on the
 * right, one pair per row, and a line is drawn between each linked left and right option.
 */
class ConnectionQuestionLayout @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, def: Int = 0
) : ViewGroup(context, attributeSet, def) {

    // 左侧选项位置 -> (右侧选项位置, 是否正确; null 表示未判定)
    private val mLines = LinkedHashMap<Int, Pair<Int, Boolean?>>()
    /**
     * Affects only lines that are not yet judged.
     */
    private var mIsLookAnswer = false
    /**
     * 0 means there is no cap.
     */
    private var mMaxHeight = 0
    /**
     * Space between rows, never above the first row.
     */
    private val mRowGap = ScreenUtils.dp2px(16f)
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ScreenUtils.dp2px(3f).toFloat()
    }

    init {
        setWillNotDraw(false)
    }

    fun setIsLookAnswer(isLookAnswer: Boolean) {
        mIsLookAnswer = isLookAnswer
    }

    fun setMaxHeight(maxHeight: Int) {
        mMaxHeight = maxHeight
        requestLayout()
    }

    fun drawLine(leftIndex: Int, rightIndex: Int) {
        // Keyed by left index, so linking a left option again replaces its old line; two left
        // options can still point to the same right option.
        mLines[leftIndex] = Pair(rightIndex, null)
        invalidate()
    }

    fun drawLine(leftIndex: Int, rightIndex: Int, isCorrect: Boolean) {
        mLines[leftIndex] = Pair(rightIndex, isCorrect)
        invalidate()
    }

    fun removeLine(leftIndex: Int) {
        mLines.remove(leftIndex)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Half of the inner width, clamped to 0 when the padding is wider than the view.
        val columnWidth = max((width - paddingLeft - paddingRight) / 2, 0)
        var height = paddingTop + paddingBottom
        // (childCount + 1) / 2 rows; for example, 5 children give 3 rows, and the last row holds
        // only a left option.
        for (row in 0 until (childCount + 1) / 2) {
            var rowHeight = 0
            for (index in row * 2 until min(row * 2 + 2, childCount)) {
                val child = getChildAt(index)
                // Width is capped at the column width and height is left free, so each child
                // chooses its own height.
                child.measure(
                    MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                rowHeight = max(rowHeight, child.measuredHeight)
            }
            // Example: rows of 100 and 80 px with a 48 px gap give 100 + 80 + 48 = 228 px, plus
            // padding.
            height += rowHeight + if (row > 0) mRowGap else 0
        }
        // 超出最大高度时按最大高度显示
        if (mMaxHeight > 0) {
            // Rows past the cap are still laid out, below the visible height.
            height = min(height, mMaxHeight)
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val columnWidth = (width - paddingLeft - paddingRight) / 2
        var top = paddingTop
        for (row in 0 until (childCount + 1) / 2) {
            var rowHeight = 0
            for (index in row * 2 until min(row * 2 + 2, childCount)) {
                val child = getChildAt(index)
                // An even index goes in the left column and an odd index in the right column.
                val columnLeft = paddingLeft + (index % 2) * columnWidth
                // Each child is centred horizontally in its column.
                val left = columnLeft + (columnWidth - child.measuredWidth) / 2
                child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
                rowHeight = max(rowHeight, child.measuredHeight)
            }
            // Adding the gap after every row matches onMeasure, which adds it before every row but
            // the first.
            top += rowHeight + mRowGap
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        mLines.forEach { (leftIndex, line) ->
            val left = getChildAt(leftIndex) ?: return@forEach
            val right = getChildAt(line.first) ?: return@forEach
            // A judged line takes its result colour; an unjudged line turns gray while the answer
            // is being viewed.
            mPaint.color = when (line.second) {
                true -> Color.parseColor("#FF48DB4D")
                false -> Color.parseColor("#FFFF595F")
                null -> if (mIsLookAnswer) Color.GRAY else Color.parseColor("#FF1E88E5")
            }
            // Runs from the right edge of the left option to the left edge of the right option,
            // both at their vertical centres.
            canvas.drawLine(
                left.right.toFloat(), (left.top + left.bottom) / 2f,
                right.left.toFloat(), (right.top + right.bottom) / 2f, mPaint
            )
        }
    }
}
