/*
 * Underlines its text by adding the underline flag to the text paint when constructed.
 */
package com.melledor.common.widget

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView whose text is always underlined.
 */
class TextViewUnderLine @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        // The or keeps the paint's existing flags and only adds the underline bit.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }
}
