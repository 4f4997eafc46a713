/*
 * Draws a radar chart with one axis per label, evenly spaced around the view centre. It draws four
 * layers in order: the concentric web rings, the axis lines, the filled value polygon and the
 * labels. All polygons share one Path that buildShape refills. Each drawPath call must therefore
 * follow its own buildShape call. Setting new labels or values calls invalidate to redraw.
 */
package com.melledor.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 雷达图: one axis per text, starting at the top and going clockwise. Each progress value (stars,
 * 0 to 3) sets how far along its axis the value shape reaches.
 */
class RadarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * This is the default outer ring value. A larger progress value raises the scale instead of
     * being clipped.
     */
    private val mMaxProgress = 3
    private var mTextArray: List<String> = emptyList()
    private var mProgressList: List<Int> = emptyList()

    private val mDensity = resources.displayMetrics.density
    private val mWebPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = mDensity
        color = Color.parseColor("#CCCCCC")
    }
    private val mValuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#80FFA000")
    }
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#333333")
        textSize = 14 * mDensity
        textAlign = Paint.Align.CENTER
    }
    private val mPath = Path()

    fun setTextArray(textArray: List<String>) {
        mTextArray = textArray
        invalidate()
    }

    fun setProgressList(progressList: List<Int>) {
        mProgressList = progressList
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = mTextArray.size
        if (count == 0) {
            return
        }
        val cx = width / 2f
        val cy = height / 2f
        // Room is left around the web for the labels.
        val radius = min(width, height) / 2f - mTextPaint.textSize * 2
        if (radius <= 0) {
            return
        }
        // For progress values [1, 5, 2], maxProgress becomes 5. The web then gets five rings, and
        // the value 5 reaches the outer ring. An empty progress list keeps the scale at 3.
        val maxProgress = max(mMaxProgress, mProgressList.maxOrNull() ?: 0)
        // The web: one ring per star level, and the axes.
        for (level in 1..maxProgress) {
            // Ring number `level` sits at level / maxProgress of the radius, so with a scale of 3
            // the rings fall at one, two and three thirds.
            buildShape(cx, cy, count) { radius * level / maxProgress }
            canvas.drawPath(mPath, mWebPaint)
        }
        for (i in 0 until count) {
            canvas.drawLine(cx, cy, x(cx, radius, i, count), y(cy, radius, i, count), mWebPaint)
        }
        // The values; an axis without a value stays at the centre.
        buildShape(cx, cy, count) { radius * (mProgressList.getOrNull(it) ?: 0) / maxProgress }
        canvas.drawPath(mPath, mValuePaint)
        // The labels, just outside the web.
        val labelRadius = radius + mTextPaint.textSize
        for (i in 0 until count) {
            canvas.drawText(
                mTextArray[i],
                x(cx, labelRadius, i, count),
                y(cy, labelRadius, i, count) + mTextPaint.textSize / 3,
                mTextPaint
            )
        }
    }

    /**
     * Joins one point per axis, at the radius radiusOf gives for that axis index, and closes the
     * shape back to the first point.
     */
    private fun buildShape(cx: Float, cy: Float, count: Int, radiusOf: (Int) -> Float) {
        mPath.reset()
        for (i in 0 until count) {
            val r = radiusOf(i)
            if (i == 0) mPath.moveTo(x(cx, r, i, count), y(cy, r, i, count))
            else mPath.lineTo(x(cx, r, i, count), y(cy, r, i, count))
        }
        mPath.close()
    }

    /**
     * Index 0 points straight up at -90 degrees. On screen y grows downward, so increasing angles
     * run clockwise; with 4 axes the points go top, right, bottom, left.
     */
    private fun angle(i: Int, count: Int) = Math.toRadians(-90.0 + 360.0 * i / count)

    private fun x(cx: Float, r: Float, i: Int, count: Int) = cx + (r * cos(angle(i, count))).toFloat()

    private fun y(cy: Float, r: Float, i: Int, count: Int) = cy + (r * sin(angle(i, count))).toFloat()
}
