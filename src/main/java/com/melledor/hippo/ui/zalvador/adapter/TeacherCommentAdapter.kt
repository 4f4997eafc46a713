/*
 * Binds each teacher voice comment row of a report: teacher name and avatar from the shared
 * comment detail, the duration label and sized bubble, an unread dot, a play icon and a divider.
 * The owner calls setCommentInfo before rows bind, because convert reads the teacher data and the
 * own-work flag from what it stores. Taps on the bubble go to the adapter's item click listener
 * with the tapped view and position. The caller starts playback and then reports the playing url
 * back through updatePlayState, which rebinds every row.
 */
package com.melledor.hippo.ui.zalvador.adapter

import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.download.ViewUtil
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.CommentInfoBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.hippo.R

/**
 * 老师评论的adapter
 *
 */
class TeacherCommentAdapter :
    BaseQuickAdapter<CommentInfoBean, BaseViewHolder>(R.layout.item_teacher_comment) {

    //评论信息数据
    private var mCommentInfo: ReportDetailBean.CommentDetail? = null
    //正在播放的评论
    private var mPlayingUrl: String = ""
    // 是否是自己的作品
    private var mIsSelf: Boolean = false

    override fun convert(helper: BaseViewHolder, item: CommentInfoBean?) {
        item?.run {
            //老师的信息
            mCommentInfo?.run {
                // An empty or null English name falls back to the fixed name "Harry".
                if (TextUtils.isEmpty(tchInfo.enName)) {
                    helper.setText(R.id.tvTeacherName, "Harry")
                } else {
                    helper.setText(R.id.tvTeacherName, tchInfo.enName)
                }
                //老师头像
                ImageLoader.loadUrlWithPlaceholder(
                    mContext,
                    helper.getView(R.id.civTeacherHead),
                    tchInfo.portrait,
                    R.drawable.ic_teacher_default_avater
                )
            }
            //语音时长
            helper.setText(R.id.tvCommentTime, duration.toString() + "″")
            val rlVoice = helper.getView<RelativeLayout>(R.id.rlCommentContent)
            // The bubble view and the duration go to ViewUtil.applyWidth; for example, a duration
            // of 12 is also shown in the label as "12″".
            ViewUtil.applyWidth(rlVoice, duration)

            //未读小红点
            if (playStatus == 0 && mIsSelf) {
                // The dot shows only when playStatus is 0 and the work is the viewer's own. For
                // example, playStatus 1, or another user's work, hides it.
                helper.getView<View>(R.id.viewRedPoint).visibility = View.VISIBLE
            } else {
                helper.getView<View>(R.id.viewRedPoint).visibility = View.GONE
            }

            // 点击评论内容，交给条目点击监听处理
            val viewVoice = helper.getView<RelativeLayout>(R.id.rlCommentContent)
            viewVoice.setDebouncedClickListener {
                // The position is read from adapterPosition when the tap happens, not when the row
                // was bound.
                onItemClickListener.onItemClick(
                    this@TeacherCommentAdapter,
                    viewVoice,
                    helper.adapterPosition
                )
            }
            //语音图标
            val ivPlayComment = helper.getView<ImageView>(R.id.ivPlayComment)
            //正在播放
            if (mPlayingUrl == url) {
                // The cast relies on this resource being an AnimationDrawable, and start() runs
                // its frames. Rows that don't match get the static trumpet icon instead.
                ivPlayComment.setImageResource(R.drawable.animation_play_comment)
                val animationDrawable = ivPlayComment.drawable as AnimationDrawable
                animationDrawable.start()
            } else {
                ivPlayComment.setImageResource(R.drawable.ic_unread_reviews_trumpet_3)
            }
            //分割线
            if (helper.adapterPosition == mData.size - 1) {
                // The last row in mData hides its divider. Rows are recycled, so both branches
                // must set visibility.
                helper.getView<View>(R.id.viewLine).visibility = View.GONE
            } else {
                helper.getView<View>(R.id.viewLine).visibility = View.VISIBLE
            }
        }
    }

    /**
     * 报告详情中获取的老师评论信息
     */
    fun setCommentInfo(commentInfo: ReportDetailBean.CommentDetail, isSelf: Boolean) {
        // Values are only stored here and no rebind happens. Call this before setting data, or
        // refresh afterwards.
        mCommentInfo = commentInfo
        mIsSelf = isSelf
    }

    /**
     * 更新正在播放评论的音频
     */
    fun updatePlayState(url: String) {
        mPlayingUrl = url
        // A full rebind stops showing the animation on the previously playing row and starts it on
        // the row whose url matches.
        this.notifyDataSetChanged()
    }
}
