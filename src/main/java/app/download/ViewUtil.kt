/*
 * Resizes a view's width from a progress value, using larger dp bounds on tablets, and writes the
 * layout params back so the new width takes effect.
 */
package app.download

import android.view.View
import android.view.ViewGroup
import app.utils2.ScreenUtils

class ViewUtil {
    companion object{
        // Width grows linearly from the min size at progress 10 to the max size at progress 60
        fun applyWidth(tick: View, progress:Int) {
            val is_tabler = AppUtils.isTablet()
            val drawable_min = if (is_tabler) 71.0f else 59.0f
            val drawable_max = if (is_tabler) 204.0f else 159.0f

            val params: ViewGroup.LayoutParams = tick.layoutParams
            // On a phone, progress 35 gives 59 + 100 × 0.5 = 109 dp. Values below 10 or above 60
            // keep the current width.
            if (progress == 10) {
                params.width = ScreenUtils.dp2px(drawable_min)
            } else if (progress > 10 && progress < 60) {
                params.width = ScreenUtils.dp2px(drawable_min +
                        (drawable_max - drawable_min) * ((progress - 10.0f) / (60 - 10.0f))
                )
            } else if (progress == 60) {
                params.width = ScreenUtils.dp2px(drawable_max)
            }
            // Assigning the params back, rather than only changing their fields, makes the view
            // request a new layout.
            tick.layoutParams = params
        }
    }
}
