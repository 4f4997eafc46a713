/*
 * Draws a horizontal progress bar as a rounded rectangle in the background color, then a rounded
 * region clipped on the left and tiled with a foreground bitmap. The width of that region is
 * proportional to progress. init reads the corner radius, colors, foreground drawable and starting
 * progress from XML attributes. onDraw recomputes the filled width on every pass, and setProgress
 * stores the new value and requests a redraw.
 */
package com.melledor.common.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import app.common.R

/**
 * 圆角进度条
 */
class RoundProgressView@JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
	val path = Path()
	var mBitmap: Bitmap? = null
	var mCornerRadius: Float = 0f
	var mDrawBitmapCount = 0
	val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
	var mMaxWidth = 0f
	var mProgress = 0
	var mMaxProgress = 100
	var mProgressBackgroundColor = 0
	var mProgressWidth = 0f
	lateinit var mRoundArray: FloatArray
	val mRoundRectF: RectF = RectF(0F, 0F, 0F, 0F)

	init {
		initAttrs(context, attrs)
		initPaint()
		// Uses the same radius for all four corners, with an x and y value per corner; this runs
		// after initAttrs so mCornerRadius is already read.
		mRoundArray = floatArrayOf(
			mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius,
			mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius
		)
		setLayerType(
			LAYER_TYPE_SOFTWARE, null
		)
	}

	/**
	 * Drawable 转 bitmap
	 */
	private fun drawableToBitmap(drawable: Drawable): Bitmap? {
		val width = drawable.intrinsicWidth // 宽度
		val height = drawable.intrinsicHeight // 高度
		drawable.setBounds(0, 0, width, height)
		// Non-opaque drawables need an alpha channel; opaque ones use the smaller RGB_565 format.
		val config = if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888
		else Bitmap.Config.RGB_565
		val bitmap = Bitmap.createBitmap(width, height, config)

		val canvas = Canvas(bitmap)
		drawable.draw(canvas)
		return bitmap
	}

	private fun initAttrs(context: Context, attrs: AttributeSet?) {
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressView)
		mCornerRadius =
			typedArray.getDimension(R.styleable.RoundProgressView_rpv_corner_radius, 0F)
		mProgressBackgroundColor = typedArray.getColor(
			R.styleable.RoundProgressView_rpv_progress_background_color,
			Color.BLACK
		)
		val foregroundDrawable =
			typedArray.getDrawable(R.styleable.RoundProgressView_rpv_progress_foreground_drawable)

		if (foregroundDrawable != null) {
			mBitmap = drawableToBitmap(foregroundDrawable)
		}

		// Falls back to a bundled resource when no foreground drawable attribute is given.
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(
				context.resources, R.drawable.bg_ai_lesson_progress
			)
		}

		mProgress = typedArray.getInt(R.styleable.RoundProgressView_rpv_progress, 0)
		typedArray.recycle()
	}

	private fun initPaint() {
		mPaint.color = mProgressBackgroundColor
		mPaint.style = Paint.Style.FILL
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		canvas?.let {
			it.drawRoundRect(
				0F,
				0F,
				measuredWidth.toFloat(),
				measuredHeight.toFloat(),
				mCornerRadius,
				mCornerRadius,
				mPaint
			)

			// save and restore keep the clip path below from affecting later drawing.
			it.save()
			// For example, progress 30 of 100 on a 200px-wide view fills 60px.
			this.mProgressWidth = (this.mProgress * 1.0f / this.mMaxProgress) * measuredWidth
			mRoundRectF.right = mProgressWidth
			mRoundRectF.bottom = measuredHeight.toFloat()
			path.reset()
			path.addRoundRect(mRoundRectF, mRoundArray, Path.Direction.CW)
			it.clipPath(path)
			mBitmap?.let { bitmap ->
				mDrawBitmapCount = (mProgressWidth / bitmap.width + 1).toInt()
				for (i in 0 until mDrawBitmapCount) {
					it.drawBitmap(bitmap, (bitmap.width * i).toFloat(), 0F, mPaint)
				}
			}
			it.restore()
		}
	}

	fun setProgress(progress: Int) {
		this.mProgress = progress
		// invalidate schedules onDraw, which recalculates the filled width from the new value.
		this.invalidate()
	}
}
