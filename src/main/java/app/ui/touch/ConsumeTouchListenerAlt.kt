package app.ui.touch

import android.view.MotionEvent
import android.view.View

/**
 * Alternate instance of consume touch listener.
 */
object ConsumeTouchListenerAlt : View.OnTouchListener {
    /**
     * Same as ConsumeTouchListener, but also accepts a null view.
     */
    override fun onTouch(view: View?, event: MotionEvent?) = true
}
