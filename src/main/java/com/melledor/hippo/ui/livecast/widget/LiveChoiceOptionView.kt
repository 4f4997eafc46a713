/*
 * Each instance inflates one option layout into itself. Callers call one initParam overload to set
 * the content and type, then setWidthHeight to size it. After that they switch the view between
 * three states with showEnable, showDisable and showResult. Every state method toggles the same
 * children: the frame's enabled flag, the disable overlay, and the result mask with its icon.
 * showResult reads the correct, vote and yes/no flags that initParam set.
 */
package com.melledor.hippo.ui.livecast.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.constant.PathConst
import app.utils2.ImageLoader
import com.melledor.hippo.R
import java.io.File

/**
 * One option tile of the live-cast choice, vote and yes/no questions, with the states of
 * LiveSceneOptionView (enabled, disabled, result) plus a vote count. An option that names a file of
 * the course's downloaded resources shows that picture, any other option shows as text.
 */
class LiveChoiceOptionView : FrameLayout {

    private var mCorrect: Boolean = false
    private var mIndex = 0
    private var mIsVote = false
    private var mIsYesNo = false

    /**
     * Every constructor inflates the same layout into this view with attachToRoot set. That is why
     * the findViewById calls below find their children from the start.
     */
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
        LayoutInflater.from(context).inflate(R.layout.livecast_view_q_choice_item, this, true)
    }

    fun isCorrect(): Boolean = mCorrect

    /**
     * Callers attach click handling to this frame. The state methods turn that same frame's
     * enabled flag on and off.
     */
    fun getClickView(): View {
        return findViewById(R.id.vFrame)
    }

    fun disableClick() {
        findViewById<View>(R.id.vFrame).isEnabled = false
    }

    /**
     * Choice and vote options: the option text, or the name of a picture under the course's
     * resource folder.
     */
    fun initParam(correct: Boolean, index: Int, courseDetailId: Int, option: String, isVote: Boolean) {
        mCorrect = correct
        mIndex = index
        mIsVote = isVote
        mIsYesNo = false
        // For course 12, the option "img/apple.png" looks for apple.png under the resource
        // folder's 12 subfolder. A plain word like "apple" looks for a file named apple there.
        val file = File(PathConst.tvResourceDir + "/" + courseDetailId, option.substringAfterLast("/"))
        // An empty option, or a name with no file behind it, falls to the text branch, so the raw
        // option string is shown.
        if (option.isNotEmpty() && file.isFile) {
            findViewById<TextView>(R.id.tvOption).visibility = GONE
            findViewById<ImageView>(R.id.ivOption).visibility = VISIBLE
            ImageLoader.loadFile(context, findViewById(R.id.ivOption), file)
        } else {
            findViewById<ImageView>(R.id.ivOption).visibility = GONE
            findViewById<TextView>(R.id.tvOption).visibility = VISIBLE
            findViewById<TextView>(R.id.tvOption).text = option
        }
        // The vote count stays hidden until showVoteCount.
        findViewById<TextView>(R.id.tvVoteCount).visibility = GONE
    }

    /**
     * Yes/no options: index 0 is "yes", index 1 is "no".
     */
    fun initParam(correct: Boolean, index: Int, isYesNo: Boolean) {
        mCorrect = correct
        mIndex = index
        // The vote flag is cleared here, so a reused view cannot carry vote behaviour into
        // showResult.
        mIsVote = false
        mIsYesNo = isYesNo
        findViewById<ImageView>(R.id.ivOption).visibility = GONE
        findViewById<TextView>(R.id.tvOption).visibility = VISIBLE
        // Any index other than 0 shows the "no" text.
        findViewById<TextView>(R.id.tvOption).setText(if (index == 0) R.string.live_option_yes else R.string.live_option_no)
        findViewById<TextView>(R.id.tvVoteCount).visibility = GONE
    }

    /**
     * Sizes the tile as a share of the question area: values below 1 are fractions, larger ones
     * per mille (rootW 1920 and w 250 give 480 px).
     */
    fun setWidthHeight(rootW: Int, rootH: Int, w: Float, h: Float) {
        val params = layoutParams
        // Exactly 1 is not below 1, so it is read as per mille and gives a thousandth of the root
        // size. The view must already have layout params before this is called. Assigning them
        // back makes the new size take effect.
        params.width = (rootW * (if (w < 1f) w else w / 1000f)).toInt()
        params.height = (rootH * (if (h < 1f) h else h / 1000f)).toInt()
        layoutParams = params
    }

    fun showDisable() {
        findViewById<View>(R.id.vFrame).isEnabled = false
        findViewById<View>(R.id.vResultMask).visibility = GONE
        findViewById<ImageView>(R.id.ivResult).visibility = GONE
        // The disable overlay replaces any result mask from an earlier showResult.
        findViewById<View>(R.id.vDisable).visibility = VISIBLE
    }

    fun showEnable() {
        findViewById<View>(R.id.vFrame).isEnabled = true
        findViewById<View>(R.id.vResultMask).visibility = GONE
        findViewById<ImageView>(R.id.ivResult).visibility = GONE
        findViewById<View>(R.id.vDisable).visibility = GONE
    }

    /**
     * Locks the tile. A chosen vote or yes/no tile is marked as chosen; a choice tile shows
     * whether it is the correct one.
     */
    fun showResult() {
        findViewById<View>(R.id.vFrame).isEnabled = false
        findViewById<View>(R.id.vDisable).visibility = GONE
        findViewById<View>(R.id.vResultMask).visibility = VISIBLE
        findViewById<ImageView>(R.id.ivResult).visibility = VISIBLE
        // Vote and yes/no tiles always get the correct-style mask and icon. Only a choice tile
        // that is not the correct one gets the wrong-style pair.
        if (mCorrect || mIsVote || mIsYesNo) {
            findViewById<View>(R.id.vResultMask).setBackgroundResource(R.drawable.livecast_shape_bg_q_correct)
            findViewById<ImageView>(R.id.ivResult).setImageResource(R.drawable.livecast_icon_correct)
        } else {
            findViewById<View>(R.id.vResultMask).setBackgroundResource(R.drawable.livecast_shape_bg_q_wrong)
            findViewById<ImageView>(R.id.ivResult).setImageResource(R.drawable.livecast_icon_wrong)
        }
    }

    /**
     * 投票结果: how many children chose this option.
     */
    fun showVoteCount(count: Int) {
        // Only the count text changes, so this can follow showResult without undoing the result
        // mask.
        findViewById<TextView>(R.id.tvVoteCount).visibility = VISIBLE
        findViewById<TextView>(R.id.tvVoteCount).text = count.toString()
    }
}
