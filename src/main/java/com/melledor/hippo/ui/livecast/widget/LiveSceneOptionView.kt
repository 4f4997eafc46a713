/*
 * Shows one answer option for a livecast question and switches it between three looks: enabled,
 * disabled, and revealed result. initParam stores whether the option is correct, and showResult
 * reads that flag to choose between the correct and wrong mask and icon, so initParam has to run
 * before showResult. Callers attach their click handling through getClickView. Each show method
 * enables or disables that same frame and looks its child views up by id on every call.
 */
package com.melledor.hippo.ui.livecast.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.melledor.hippo.R

class LiveSceneOptionView : FrameLayout {

    /**
     * Defaults to false, so an option that never received initParam is drawn as wrong in
     * showResult.
     */
    var isCorrect: Boolean = false
        private set
    private var mIndex = 0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        // attachToRoot is true, so the inflated views become children of this FrameLayout, which
        // is what lets the findViewById calls below find vFrame and the overlays.
        LayoutInflater.from(context).inflate(R.layout.livecast_view_q_scene_item, this, true)
    }

    /**
     * Only blocks clicks; unlike showDisable, it leaves the masks and result icon as they are.
     */
    fun disableClick() {
        findViewById<View>(R.id.vFrame).isEnabled = false
    }

    fun getClickView(): View {
        return findViewById(R.id.vFrame)
    }

    fun initParam(correct: Boolean, index: Int) {
        this.isCorrect = correct
        this.mIndex = index
    }

    fun showDisable() {
        findViewById<View>(R.id.vFrame).isEnabled = false
        findViewById<View>(R.id.vResultMask).visibility = GONE
        findViewById<ImageView>(R.id.ivResult).visibility = GONE
        findViewById<View>(R.id.vDisable).visibility = VISIBLE
    }

    /**
     * Hides every overlay so the option looks neutral again after showDisable or showResult.
     */
    fun showEnable() {
        findViewById<View>(R.id.vFrame).isEnabled = true
        findViewById<View>(R.id.vResultMask).visibility = GONE
        findViewById<ImageView>(R.id.ivResult).visibility = GONE
        findViewById<View>(R.id.vDisable).visibility = GONE
    }

    /**
     * Locks the option and shows the mask and icon together, with both drawables picked by
     * isCorrect.
     */
    fun showResult() {
        findViewById<View>(R.id.vFrame).isEnabled = false
        findViewById<View>(R.id.vDisable).visibility = GONE
        findViewById<View>(R.id.vResultMask).visibility = VISIBLE

        findViewById<ImageView>(R.id.ivResult).visibility = VISIBLE
        if (isCorrect) {
            findViewById<View>(R.id.vResultMask).setBackgroundResource(R.drawable.livecast_shape_bg_q_correct)
            findViewById<ImageView>(R.id.ivResult).setImageResource(R.drawable.livecast_icon_correct)
        } else {
            findViewById<View>(R.id.vResultMask).setBackgroundResource(R.drawable.livecast_shape_bg_q_wrong)
            findViewById<ImageView>(R.id.ivResult).setImageResource(R.drawable.livecast_icon_wrong)
        }
    }

}
