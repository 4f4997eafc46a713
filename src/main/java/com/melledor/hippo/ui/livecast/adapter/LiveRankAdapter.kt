/*
 * Binds one row of a live-stream ranking list: the rank badge, the user's name, an age text, a
 * present count and an avatar. The top three ranks get a medal background with empty text. Any
 * other rank shows its number on a transparent background. setDataList stores the reference
 * timestamp and then replaces the list, so the rows bound after it compute ages against that time.
 */
package com.melledor.hippo.ui.livecast.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import app.utils2.DateUtils
import app.utils2.ImageLoader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.LivePresentBean
import com.melledor.hippo.R

class LiveRankAdapter(private val context: Context) :
    BaseQuickAdapter<LivePresentBean.Rank, BaseViewHolder>(R.layout.live_rank_recycle_item) {

    /**
     * Reference time passed with birDate to DateUtils.getAgeDescription; it stays 0 until
     * setDataList is first called.
     */
    private var currentTimestamp: Long = 0L

    override fun convert(helper: BaseViewHolder, rankDto: LivePresentBean.Rank?) {
        if (rankDto != null) {
            // Every branch sets both the background and the text, so a reused row view never keeps
            // the medal or the number of the row it showed before.
            when (rankDto.rank) {
                1 -> {
                    helper.getView<TextView>(R.id.tvRank).setBackgroundResource(R.drawable.live_rank_gold)
                    helper.getView<TextView>(R.id.tvRank).text = ""
                }
                2 -> {
                    helper.getView<TextView>(R.id.tvRank).setBackgroundResource(R.drawable.live_rank_silver)
                    helper.getView<TextView>(R.id.tvRank).text = ""

                }
                3 -> {
                    helper.getView<TextView>(R.id.tvRank).setBackgroundResource(R.drawable.live_rank_bronze)
                    helper.getView<TextView>(R.id.tvRank).text = ""

                }
                else -> {

                    helper.getView<TextView>(R.id.tvRank).setBackgroundResource(R.drawable.transparent)
                    // For example, rank 4 gets a transparent background with the text "4".
                    helper.getView<TextView>(R.id.tvRank).text = "${rankDto.rank}"
                }
            }

            helper.getView<TextView>(R.id.tvName).text = rankDto.userInfo.enName
            // The age is derived from currentTimestamp rather than the device clock, so every row
            // uses the time given in the last setDataList call.
            helper.getView<TextView>(R.id.tvAge).text =
                DateUtils.getAgeDescription(currentTimestamp, rankDto.userInfo.birDate)
            helper.getView<TextView>(R.id.tvFlowers).text = "${rankDto.presentCnt}"
            ImageLoader.loadUrlWithPlaceholderAndError(
                context,
                helper.getView<ImageView>(R.id.ivAvatar),
                rankDto.userInfo.portrait,
                R.drawable.common_icon_default_avatar_small,
                R.drawable.common_icon_default_avatar_small
            )

        }
    }


    fun setDataList(timestamp: Long, rankList: List<LivePresentBean.Rank>) {
        // Must be assigned before setNewData, because replacing the data rebinds the rows through
        // convert, which reads this field.
        currentTimestamp = timestamp
        setNewData(rankList)

    }

}
