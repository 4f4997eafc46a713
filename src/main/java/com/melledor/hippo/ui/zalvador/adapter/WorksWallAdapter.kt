/*
 * Binds each work on the works wall: book title and cover, author name, age and avatar, a relative
 * publish time, like count and state, star rating, an optional report tag and a preview of the
 * first teacher comment. Three pieces of adapter state drive the binding. The playing work id and
 * the playing comment id are set by update methods that rebind every row, while the reference time
 * is set by setTime without a rebind. A tap on the row opens the detail screen directly. Taps on
 * the play button, like area and comment bubble go to the adapter's item click listener with the
 * tapped view and position, and the caller reports back through the update methods.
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
import app.config.UserSession
import app.download.ViewUtil
import app.utils2.DateUtils
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.ReportWallBean
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.view.WorksWallDetailActivity

/**
 * 作品墙的adapter
 *
 */
class WorksWallAdapter :
    BaseQuickAdapter<ReportWallBean, BaseViewHolder>(R.layout.item_works_wall) {

    //正在播放的作品id
    private var mPlayingId: Int = 0
    //正在播放的评论id
    private var mPlayingCommentId: Int = 0
    //当前时间
    private var mTimeStamp: Long = 0
    //是否是自己的作品
    private var mIsSelf: Boolean = false

    /**
     * 更新播放
     */
    fun updatePlayState(id: Int) {
        // A full rebind moves the pause icon to the newly playing row and returns the old row to
        // the play icon.
        mPlayingId = id
        this.notifyDataSetChanged()
    }

    /**
     * 设置当前时间
     */
    fun setTime(timeStamp: Long) {
        // No rebind happens here, so set this before the data arrives or refresh afterwards.
        // getTimeAgo measures publishTime against this value, not against the clock at bind time.
        this.mTimeStamp = timeStamp
    }

    /**
     * 更新评论的播放状态
     */
    fun updatePlayCommentState(id: Int) {
        // Rebinding moves the comment animation to the row whose compared id matches.
        mPlayingCommentId = id
        this.notifyDataSetChanged()
    }

    /**
     * Views whose state varies are set in both branches, or reset first, because rows are
     * recycled.
     */
    override fun convert(helper: BaseViewHolder, item: ReportWallBean?) {
        item?.run {
            courseDetail?.run {
                //绘本名称
                helper.setText(R.id.tvCourse, enName)
                //绘本封面
                ImageLoader.loadUrlWithRadius(
                    mContext, helper.getView(R.id.ivCover), 4f, coverImage
                )
            }
            authorInfo?.run {
                // The own-work flag is recomputed for each row from the author id and the session
                // user. It later gates the comment's unread dot.
                mIsSelf = userId == UserSession.getUserId()

                helper.setText(R.id.tvNickName, enName)
                // Age is computed from the current clock and the birth date, unlike the post time,
                // which uses mTimeStamp.
                val age = DateUtils.getAge(System.currentTimeMillis(), birDate)
                //年龄
                helper.setText(R.id.tvAge, age)
                //用户头像
                ImageLoader.loadUrl(mContext, helper.getView(R.id.civHead), portrait)
            }
            //时间
            helper.setText(
                R.id.tvTime,
                DateUtils.getTimeAgo(mTimeStamp, publishTime)
            )
            //点赞数
            if (likeCnt == 0) {
                // Zero likes shows the word "Like"; for example, likeCnt 5 shows "5".
                helper.setText(R.id.tvLikeCount, "Like")
            } else {
                helper.setText(R.id.tvLikeCount, likeCnt.toString())
            }
            //几颗星
            helper.getView<StarBar>(R.id.sbStar).setStarMark(starCnt)
            // The tag row appears only when showDesc is non-empty; null counts as empty.
            if (TextUtils.isEmpty(showDesc)) {
                helper.getView<RelativeLayout>(R.id.rlReportTag).visibility = View.GONE
            } else {
                helper.getView<RelativeLayout>(R.id.rlReportTag).visibility = View.VISIBLE
                helper.setText(R.id.tvReportTag, showDesc)
            }

            val ivLike = helper.getView<ImageView>(R.id.ivLike)
            val llLike = helper.getView<LinearLayout>(R.id.llLike)
            // isLike 1 shows the liked icon; any other value shows the default icon.
            if (isLike == 1){
                ivLike.setImageResource(R.drawable.icon_like_24)
            }else{
                ivLike.setImageResource(R.drawable.icon_like_1)
            }

            //点击进入作品详情
            helper.itemView.setDebouncedClickListener {

                // The adapter's context must be an Activity for this cast to hold. The detail
                // screen receives the work id under the key "report_id".
                val activity = mContext as Activity
                val bundle = bundleOf(
                    "report_id" to id
                )
                activity.startActivityForResult(
                    Intent(activity, WorksWallDetailActivity::class.java).apply {
                        bundle?.also {
                            putExtras(it)
                        }
                    }, Activity.RESULT_OK
                )
            }

            val ivPlay = helper.getView<ImageView>(R.id.ivPlayRecord)
            //点击播放音频
            ivPlay.setDebouncedClickListener {
                // Play and like taps share one listener. The caller tells them apart by the view
                // passed, ivPlay or llLike.
                onItemClickListener.onItemClick(
                    this@WorksWallAdapter, ivPlay, helper.adapterPosition
                )
            }

            //点击点赞
            llLike.setDebouncedClickListener {
                onItemClickListener.onItemClick(
                    this@WorksWallAdapter, llLike, helper.adapterPosition
                )
            }


            // mPlayingId starts at 0. A row shows the pause icon only after updatePlayState is
            // given its id, or if its own id is 0.
            if (mPlayingId == id) {
                ivPlay.setImageResource(R.drawable.zalvador_pause_record)
            } else {
                ivPlay.setImageResource(R.drawable.zalvador_play_record)
            }

            val tvCommentCount = helper.getView<TextView>(R.id.tvTeacherCommentCount)
            val rlCommentContent = helper.getView<RelativeLayout>(R.id.rlCommentContent)
            val viewCommentContent = helper.getView<View>(R.id.viewCommentContent)
            //评论数为0的时候 隐藏评论数据和内容
            tvCommentCount.visibility = View.GONE
            // Both views are reset first, so a recycled row hides the comment block when
            // commentInfo or its comments list is null.
            rlCommentContent.visibility = View.GONE

            commentInfo?.run {
                tchInfo?.run {
                    //老师名称
                    if (TextUtils.isEmpty(enName)) {
                        // An empty teacher name falls back to "Harry", the same fallback used by
                        // the comment list.
                        helper.setText(R.id.tvTeacherName, "Harry")
                    } else {
                        helper.setText(R.id.tvTeacherName, enName)
                    }
                    //老师头像
                    ImageLoader.loadUrlWithPlaceholder(
                        mContext,
                        helper.getView(R.id.civTeacherHead),
                        portrait,
                        R.drawable.ic_teacher_default_avater
                    )
                }
                //评论列表
                comments?.let { comments ->
                    //返回的评论数据
                    if (comments.isNotEmpty()) {
                        // For example, 3 comments give "共3条老师评论" and show the all-comments entry,
                        // while 1 comment shows the count and bubble only.
                        tvCommentCount.text = "共" + comments.size + "条老师评论"
                        tvCommentCount.visibility = View.VISIBLE
                        rlCommentContent.visibility = View.VISIBLE
                        //只显示老师评论的第一条数据
                        //显示时长
                        helper.setText(R.id.tvCommentTime, comments[0].duration.toString() + "″")
                        //根据时长改变显示的长度
                        ViewUtil.applyWidth(viewCommentContent, comments[0].duration)

                        // The dot needs the first comment's playStatus to be 0 and the work to be
                        // the viewer's own.
                        if (comments[0].playStatus == 0 && mIsSelf) {
                            //未读状态是显示红点
                            helper.getView<View>(R.id.viewRedPoint).visibility = View.VISIBLE
                        } else {
                            helper.getView<View>(R.id.viewRedPoint).visibility = View.GONE
                        }

                        // 超过一条数据才显示全部评论入口
                        if (comments.size > 1) {
                            helper.getView<TextView>(R.id.tvAllComment).visibility = View.VISIBLE
                        } else {
                            helper.getView<TextView>(R.id.tvAllComment).visibility = View.GONE
                        }

                    } else {
                        //评论为空的时候 隐藏
                        tvCommentCount.visibility = View.GONE
                        rlCommentContent.visibility = View.GONE
                    }
                }

                // The animation runs only on the row whose id equals the value given to
                // updatePlayCommentState. The cast relies on the resource being an
                // AnimationDrawable.
                val ivPlayComment = helper.getView<ImageView>(R.id.ivPlayComment)
                //正在播放的评论显示播放动画
                if (mPlayingCommentId == id) {
                    ivPlayComment.setImageResource(R.drawable.animation_play_comment)
                    val animationDrawable = ivPlayComment.drawable as AnimationDrawable
                    animationDrawable.start()
                } else {
                    ivPlayComment.setImageResource(R.drawable.ic_unread_reviews_trumpet_3)
                }
            }

            //点击评论内容
            viewCommentContent.setDebouncedClickListener {
                // Bubble taps also go to the item click listener. viewCommentContent is the view
                // passed, which tells them apart from play and like taps.
                onItemClickListener.onItemClick(
                    this@WorksWallAdapter, viewCommentContent, helper.adapterPosition
                )
            }
        }
    }
}
