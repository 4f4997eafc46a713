package app.ui.touch

import android.view.MotionEvent
import android.view.View

/**
 * An on touch listener that passes and doesn't consume touch events.
 */
object PassTouchListener : View.OnTouchListener {
    /**
     * Returning false lets the view's onTouchEvent handle the event as usual.
     */
    override fun onTouch(view: View?, event: MotionEvent?) = false
}
