/*
 * Builds styled text in segments; segmentStart marks where the latest segment begins, and style
 * calls cover only from there to the end.
 */
package com.melledor.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt

/**
 * 富文本拼接：append 开始新的一段，随后的 setXxx 作用于刚追加的这一段，create 返回拼好的文本。
 */
class SpanUtils {

    private val builder = SpannableStringBuilder()
    private var segmentStart = 0

    fun append(text: CharSequence?): SpanUtils {
        segmentStart = builder.length
        // A null append adds nothing but still starts a new, empty segment.
        builder.append(text ?: "")
        return this
    }

    fun setForegroundColor(@ColorInt color: Int): SpanUtils {
        // Example: append("ab") then append("cd") leaves segmentStart at 2 and length at 4, so the
        // color covers "cd" only.
        builder.setSpan(ForegroundColorSpan(color), segmentStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun create(): SpannableStringBuilder {
        // Returns the live builder, not a copy, so appends made after create also change the
        // returned text.
        return builder
    }
}
