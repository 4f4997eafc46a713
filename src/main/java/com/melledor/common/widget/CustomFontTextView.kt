/*
 * Text view that reads a font asset path from its XML attributes during construction and applies
 * that typeface through setFont.
 */
package com.melledor.common.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.common.R

class CustomFontTextView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

	init {
		initAttr(context, attrs)
	}

	private fun initAttr(context: Context, attrs: AttributeSet?) {
		context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView).apply {
			val fontPath = getString(R.styleable.CustomFontTextView_font_path)
			// Null or blank paths keep the default typeface, so the !! below cannot fail.
			if (fontPath.isNullOrBlank().not()) {
				setFont(fontPath!!)
			}
			recycle()
		}
	}

	/**
	 * 设置自定义字体
	 */
	fun setFont(fontPath: String) {
		// A missing or unreadable asset only logs the stack trace, and the current typeface stays.
		try {
			val typeface = Typeface.createFromAsset(context.assets, fontPath)
			setTypeface(typeface)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
}
