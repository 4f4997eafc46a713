/*
 * Binds each CommentRecordBean to an item_comment_record row showing the course, a relative
 * publish time, stars, likes, an optional tag and, when present, the teacher's voice comments.
 * Taps on play, like and the comment bubble go to the adapter's item click listener along with the
 * tapped view, so the host can tell them apart by view and find the item by position. The host
 * sets playback icons with updatePlayState and updatePlayCommentState, which redraw every row, and
 * should call setTime before rows bind.
 */
package com.melledor.hippo.ui.zalvador.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.os.bundleOf

import app.download.ViewUtil
import app.oss.analytics.UmengAnalytics
import app.utils2.DateUtils
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.CommentRecordBean
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.view.WorksWallDetailActivity

class CommentsRecordAdapter :
    BaseQuickAdapter<CommentRecordBean, BaseViewHolder>(R.layout.item_comment_record) {
    /**
     * Id of the record whose audio is playing; the row whose item.id equals it shows the pause
     * icon.
     */
    private var mPlayingId = 0
    private var mPlayingCommentId = 0
    /**
     * Reference time that DateUtils.getTimeAgo measures each publishTime against; it is 0 until
     * setTime runs.
     */
    private var mTimeStamp: Long = 0

    /**
     * Runs on every bind, including recycled holders, so view states and listeners are set again
     * here for the current item.
     */
    override fun convert(helper: BaseViewHolder, item: CommentRecordBean?) {
        if (item == null) {
            return
        }
        item.courseDetail?.apply {
            helper.setText(R.id.tvCourse, lessonInfo)
            helper.setText(R.id.tvCourseName, enName)
            ImageLoader.loadUrlWithRadius(
                mContext,
                helper.getView(R.id.ivCover),
                4f,
                coverImage
            )
        }
        helper.setText(
            R.id.tvTime,
            DateUtils.getTimeAgo(mTimeStamp, item.publishTime)
        )
        helper.getView<StarBar>(R.id.sbStar).setStarMark(item.starCnt)
        // A count of 0 shows the word Like instead of a number, while 12 shows "12".
        if (item.likeCnt == 0) {
            helper.setText(R.id.tvLike, "Like")
        } else {
            helper.setText(R.id.tvLike, item.likeCnt.toString())
        }
        if (TextUtils.isEmpty(item.showDesc)) {
            helper.getView<RelativeLayout>(R.id.rlReportTag).visibility = View.GONE
        } else {
            helper.getView<RelativeLayout>(R.id.rlReportTag).visibility = View.VISIBLE
            helper.setText(R.id.tvReportTag, item.showDesc)
        }
        val ivLikeIcon = helper.getView<ImageView>(R.id.ivLikeIcon)
        val llLike = helper.getView<LinearLayout>(R.id.llLike)

        if (item.isLike == 1) {
            ivLikeIcon.setImageResource(R.drawable.icon_like_24)
        } else {
            ivLikeIcon.setImageResource(R.drawable.icon_like_1)
        }
        val ivPlay: ImageView = helper.getView(R.id.ivPlay)
        // The position is read when the tap happens, so the host gets the row's current index even
        // after items shift.
        ivPlay.setDebouncedClickListener {
            UmengAnalytics.trackEventWithParams(
                mContext,
                "btn_record_play",
                mapOf(
                    Pair("course_id", item.courseDetail.courseId.toString())
                )
            )
            onItemClickListener.onItemClick(this, ivPlay, helper.adapterPosition)
        }
        llLike.setDebouncedClickListener {
            onItemClickListener.onItemClick(this, llLike, helper.adapterPosition)
        }
        if (mPlayingId == item.id) {
            ivPlay.setImageResource(R.drawable.zalvador_pause_record)
        } else {
            ivPlay.setImageResource(R.drawable.zalvador_play_record)
        }

        // 老师评论
        val tvCommentCount = helper.getView<TextView>(R.id.tvComments)
        val rlCommentContent = helper.getView<RelativeLayout>(R.id.rlCommentContent)
        val viewCommentContent = helper.getView<View>(R.id.viewCommentContent)

        // Both comment views start hidden on each bind, so a recycled row does not keep another
        // item's comments.
        tvCommentCount.visibility = View.GONE
        rlCommentContent.visibility = View.GONE
        item.commentInfo?.apply {
            tchInfo?.let {
                if (TextUtils.isEmpty(it.enName)) {
                    helper.setText(R.id.tvTeacherName, "Harry")
                } else {
                    helper.setText(R.id.tvTeacherName, it.enName)
                }
                ImageLoader.loadUrlWithPlaceholder(
                    mContext,
                    helper.getView<ImageView>(R.id.civTeacherHead),
                    it.portrait,
                    R.drawable.ic_teacher_default_avater
                )
            }
            comments?.run {
                // Only the first comment is shown: its duration labels the bubble and sets its
                // width through ViewUtil.applyWidth. With 3 comments, the count label uses 3 and
                // the all-comments link is shown.
                if (isNotEmpty()) {
                    tvCommentCount.text = "共" + this.size + "条老师评论"
                    tvCommentCount.visibility = View.VISIBLE
                    rlCommentContent.visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.tvCommentTime).text =
                        this[0].duration.toString() + "″"
                    ViewUtil.applyWidth(viewCommentContent, this[0].duration)
                    if (this[0].playStatus == 0) {
                        helper.getView<View>(R.id.viewRedPoint).visibility = View.VISIBLE
                    } else {
                        helper.getView<View>(R.id.viewRedPoint).visibility = View.GONE
                    }
                    if (this.size > 1) {
                        helper.getView<TextView>(R.id.tvAllComment).visibility = View.VISIBLE
                    } else {
                        helper.getView<TextView>(R.id.tvAllComment).visibility = View.GONE
                    }
                } else {
                    tvCommentCount.visibility = View.GONE
                    rlCommentContent.visibility = View.GONE
                }
            }
            val ivPlayComment = helper.getView<ImageView>(R.id.ivPlayComment)
            // When the id in this commentInfo block equals mPlayingCommentId, the speaker switches
            // to the animated drawable and starts it; otherwise it shows the static icon.
            if (mPlayingCommentId == id) {
                ivPlayComment.setImageResource(R.drawable.animation_play_comment)
                (ivPlayComment.drawable as AnimationDrawable).start()
            } else {
                ivPlayComment.setImageResource(R.drawable.ic_unread_reviews_trumpet_3)
            }
        }

        // Opens WorksWallDetailActivity with the record id under report_id; mContext is cast to
        // Activity, so the adapter needs an Activity context.
        helper.itemView.setOnClickListener {
            val bundle = bundleOf(
                Pair("report_id", item.id)
            )
            val intent =
                Intent(mContext as Activity, WorksWallDetailActivity::class.java)
            intent.putExtras(bundle)
            (mContext as Activity).startActivityForResult(intent, -1)
        }

        viewCommentContent.setDebouncedClickListener() {
            UmengAnalytics.trackEventWithParams(
                mContext,
                "btn_play_record",
                mapOf(
                    Pair("course_id", item.courseDetail.courseId.toString())
                )
            )
            onItemClickListener.onItemClick(this, viewCommentContent, helper.adapterPosition)
        }
    }

    /**
     * Rebinds every row so only the matching one animates; an id that matches no row stops every
     * animation.
     */
    fun updatePlayCommentState(id: Int) {
        mPlayingCommentId = id
        notifyDataSetChanged()
    }

    fun updatePlayState(id: Int) {
        mPlayingId = id
        notifyDataSetChanged()
    }

    /**
     * Only stores the timestamp, so rows already bound keep their labels until they are rebound.
     */
    fun setTime(timeStamp: Long) {
        mTimeStamp = timeStamp
    }
}
