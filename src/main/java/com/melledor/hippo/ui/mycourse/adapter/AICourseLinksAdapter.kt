/*
 * Adapter that draws one card per course section: the title, a left icon, a background colour and
 * a right-hand status icon that depend on whether the section is unlocked and complete. The left
 * icon comes from a local file when downloads are not needed and the file exists, and from its URL
 * otherwise. While binding, it records the layout position of an unlocked row, unless every
 * section is complete. startShakeAnimation later wobbles the child view at that index, and
 * cancelShakeAnimation stops it. setHasAllSectionComplete changes only the flag that the next
 * binds read.
 */
package com.melledor.hippo.ui.mycourse.adapter

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.download.FileUtils
import app.utils2.ImageLoader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.LessonResourceDetailBean.Section
import com.melledor.hippo.R

class AICourseLinksAdapter(private var hasAllSectionComplete: Boolean, private val courseDetailId: Int, private val isNeedDownload: Boolean, data: MutableList<Section>) :
    BaseQuickAdapter<Section, BaseViewHolder>(R.layout.item_ai_course_link, data) {


    /**
     * -1 means no row to shake. ViewGroup.getChildAt returns null for -1, so startShakeAnimation
     * then does nothing.
     */
    private var mUnlockPosition = -1


    override fun convert(helper: BaseViewHolder, section: Section?) {
        // Once all sections are complete, each bind clears the recorded position, so no row is
        // shaken.
        if (hasAllSectionComplete){
            mUnlockPosition = -1
        }

        section?.let {
            helper.setText(R.id.tvLinkName, it.title)
            val iv = helper.getView<ImageView>(R.id.ivLeft)
            val cl = helper.getView<CardView>(R.id.clLink)

            // Unlocked rows use mpIcon; locked rows use incompleteMpIcon.
            if (it.unlocked) {
                val lockedIcon = it.mpIcon
                if (lockedIcon != null) {
                    if (isNeedDownload) {
                        ImageLoader.loadUrl(mContext, iv, lockedIcon)
                    } else {
                        // A null from getHippoFileOrLog falls back to loading the same value as a
                        // URL.
                        val file = FileUtils.getHippoFileOrLog(courseDetailId, lockedIcon, false)
                        if (file == null) {
                            ImageLoader.loadUrl(mContext, iv, lockedIcon)
                        } else {
                            ImageLoader.loadFile(mContext, iv, file)
                        }
                    }
                }
                cl.setCardBackgroundColor(
                    Color.parseColor(
                        if (it.bgColor.isNullOrEmpty()) "#FFDF34" else it.bgColor//背景颜色
                    )
                )
                helper.setImageResource(
                    R.id.ivRight,
                    if (it.complete) {
                        R.drawable.ic_ai_course_link_complete_tick_white
                    } else {
                        R.drawable.ic_ai_course_link_unlock_white
                    }
                )
                if (!hasAllSectionComplete){
                    // Each unlocked row bound overwrites this, so the most recently bound unlocked
                    // row is the one that shakes.
                    mUnlockPosition = helper.layoutPosition
                    mCurrentShakeView = recyclerView.getChildAt(helper.layoutPosition)
                } else {
                    mCurrentShakeView = null
                }
            } else {
                val unlockedIcon = it.incompleteMpIcon
                if (unlockedIcon != null) {
                    if (isNeedDownload) {
                        ImageLoader.loadUrl(mContext, iv, unlockedIcon)
                    } else {
                        val file = FileUtils.getHippoFileOrLog(courseDetailId, unlockedIcon, false)
                        if (file == null) {
                            ImageLoader.loadUrl(mContext, iv, unlockedIcon)
                        } else {
                            ImageLoader.loadFile(mContext, iv, file)
                        }
                    }
                }

                cl.setCardBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.ai_course_locked_bg
                    )
                )
                helper.setImageResource(R.id.ivRight, R.drawable.ic_ai_course_link_lock_white)
            }
        }
    }

    private var mCurrentShakeView: View? = null
    private var mAnimator: ValueAnimator? = null

    fun startShakeAnimation() {
        // The view is looked up again on every call, because the child at that index can change
        // between binds.
        mCurrentShakeView = recyclerView.getChildAt(mUnlockPosition)
        mCurrentShakeView?.let {
            // The animator is built once, on the first call. Later calls retarget the same
            // animator to the current view and restart it, so the keyframes and duration are
            // shared.
            if (mAnimator == null) {
                // The rotation alternates between +2 and −2 degrees and returns to 0. Over 2000
                // ms, the first peak falls at about 167 ms (fraction 0.0833) and the next at 500
                // ms (fraction 0.25).
                mAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    it,
                    android.animation.PropertyValuesHolder.ofKeyframe(
                        android.view.View.ROTATION,
                        Keyframe.ofFloat(0f, 0f),
                        Keyframe.ofFloat(0.083333336f, 2f),
                        Keyframe.ofFloat(0.25f, -2f),
                        Keyframe.ofFloat(0.41666666f, 2f),
                        Keyframe.ofFloat(0.5833333f, -2f),
                        Keyframe.ofFloat(0.75f, 2f),
                        Keyframe.ofFloat(0.9166667f, -2f),
                        Keyframe.ofFloat(1f, 0f)
                    )
                ).apply {
                    // No repeat count is set, so each start plays the wobble once.
                    duration = 2000
                    interpolator = LinearInterpolator()
                    start()
                }
            } else {
                mAnimator?.apply {
                    setTarget(mCurrentShakeView)
                    start()
                }
            }
        }
    }

    /**
     * No rebind happens here, so mUnlockPosition and mCurrentShakeView keep their values until
     * convert runs again.
     */
    fun setHasAllSectionComplete(hasAllSectionComplete: Boolean) {
        this.hasAllSectionComplete = hasAllSectionComplete
    }

    fun cancelShakeAnimation() {
        // If the animation was never started, mAnimator is null and this does nothing.
        mAnimator?.cancel()
    }

}
