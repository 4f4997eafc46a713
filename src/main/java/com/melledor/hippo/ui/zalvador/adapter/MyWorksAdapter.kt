/*
 * Binds each ReportWorksBean to an item_my_works row with course name, creation time, cover and
 * stars. A row tap logs an event and opens ZalvaDorDownloadActivity; share and play taps are
 * logged and then passed to the item click listener with the tapped view. The host marks the
 * playing row with updatePlayState.
 */
package com.melledor.hippo.ui.zalvador.adapter

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf

import app.oss.analytics.UmengAnalytics
import app.utils2.DateUtils
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.ReportWorksBean
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.view.ZalvaDorDownloadActivity

class MyWorksAdapter : BaseQuickAdapter<ReportWorksBean, BaseViewHolder>(R.layout.item_my_works) {
    /**
     * Compared with item.id on each bind to choose the pause or play icon.
     */
    private var mPlayingId = 0
    override fun convert(helper: BaseViewHolder, item: ReportWorksBean?) {
        if (item == null) {
            return
        }
        helper.setText(R.id.tvCourseName, item.courseDetail.enName)
        // Shows month, day, hour and minute, without the year.
        helper.setText(R.id.tvTime, DateUtils.formatDate(item.createTime, "MM-dd HH:mm"))
        ImageLoader.loadUrlWithRadius(mContext, helper.getView(R.id.ivCover), 10f, item.courseDetail.coverImage)
        helper.getView<StarBar>(R.id.sbStar).setStarMark(item.starCnt)
        helper.itemView.setDebouncedClickListener() {
            UmengAnalytics.trackEventWithParams(
                mContext,
                "btn_speaking_card",
                mapOf(
                    Pair("course_id", item.courseDetail.courseId.toString())
                )
            )

            // Passes cover, name, star count, report id, zalvaDorId as pic_book_id, pic_book_type
            // 0 and is_self_report true.
            val bundle = bundleOf(
                Pair("course_cover", item.courseDetail.coverImage),
                Pair("course_name", item.courseDetail.enName),
                Pair("course_star_count", item.starCnt),
                Pair("report_id", item.id),
                Pair("pic_book_type", 0),
                Pair("pic_book_id", item.zalvaDorId),
                Pair("is_self_report", true)
            )
            // mContext is cast to Activity, so the adapter needs an Activity context.
            val intent = Intent(mContext as Activity, ZalvaDorDownloadActivity::class.java)
            intent.putExtras(bundle)
            (mContext as Activity).startActivityForResult(intent, -1)
        }

        val tvShare = helper.getView<TextView>(R.id.tvShare)
        tvShare.setDebouncedClickListener() {
            UmengAnalytics.trackEventWithParams(
                mContext,
                "btn_speaking_share",
                mapOf(
                    Pair("course_id", item.courseDetail.courseId.toString())
                )
            )
            onItemClickListener.onItemClick(this, tvShare, helper.adapterPosition)
        }

        val ivPlay = helper.getView<ImageView>(R.id.ivPlay)
        ivPlay.setDebouncedClickListener() {
            UmengAnalytics.trackEventWithParams(
                mContext,
                "btn_speaking_play",
                mapOf(
                    Pair("course_id", item.courseDetail.courseId.toString())
                )
            )
            onItemClickListener.onItemClick(this, ivPlay, helper.adapterPosition)
        }
        if (mPlayingId == item.id) {
            ivPlay.setImageResource(R.drawable.zalvador_pause_record)
        } else {
            ivPlay.setImageResource(R.drawable.zalvador_play_record)
        }
    }

    /**
     * Rebinds every row; an id that matches no item puts the play icon on every row.
     */
    fun updatePlayState(id: Int) {
        mPlayingId = id
        notifyDataSetChanged()
    }
}
