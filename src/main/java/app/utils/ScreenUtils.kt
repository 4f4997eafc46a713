/*
 * Converts between pixels, sp and dip using the context's display metrics, and reports the screen
 * size in pixels.
 */
package app.utils

import android.content.Context
import android.util.TypedValue

class ScreenUtils {
    companion object {
        @JvmStatic
        fun getScreenWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }

        @JvmStatic
        fun getScreenHeight(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }

        @JvmStatic
        fun pxToSp(context: Context, pxValue: Float): Int {
            val fontScale = context.resources.displayMetrics.scaledDensity
            // Truncates the result: 100 px with a scale of 2.625 gives 38.09, returned as 38.
            return (pxValue / fontScale).toInt()
        }

        @JvmStatic
        fun spToPx(context: Context, spValue: Float): Int {
            val fontScale = context.resources.displayMetrics
            // applyDimension multiplies by the scaled density; the result is then truncated, not
            // rounded.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, fontScale).toInt()
        }

        @JvmStatic
        fun dipToPx(context: Context, dipValue: Float): Int {
            val scale = context.resources.displayMetrics
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, scale).toInt()
        }

        @JvmStatic
        fun pxToDip(context: Context, pxValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Adds 0.5 so the result rounds: 100 px at density 2.625 gives 38.1 + 0.5, which
            // becomes 38.
            return (pxValue / scale + 0.5).toInt()
        }
    }
}
