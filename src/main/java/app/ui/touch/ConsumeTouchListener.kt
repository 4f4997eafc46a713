package app.ui.touch

import android.view.MotionEvent
import android.view.View

/**
 * An on touch listener that consumes touch events.
 */
object ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true consumes the event, so the view's own onTouchEvent never runs.
     */
    override fun onTouch(view: View, event: MotionEvent?) = true
}
