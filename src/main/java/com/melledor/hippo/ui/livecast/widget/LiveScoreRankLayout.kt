/*
 * Shows a short ranking text after a question and hides itself again. show picks the rows, writes
 * them as one line each, makes the view visible and schedules hideAction. Showing again restarts
 * the 5 second wait, and detaching drops a pending hide.
 */
package com.melledor.hippo.ui.livecast.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.melledor.common.entity.LiveScoreBean
import com.melledor.hippo.R

/**
 * 课堂成绩条 of the live room: after a question, the best three answers (rank, name, score) and,
 * when the child is not among them, the child's own place. It hides itself after 5 seconds.
 */
class LiveScoreRankLayout : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init(context)
    }

    private val hideAction = Runnable { visibility = GONE }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.livecast_view_score_rank, this, true)
    }

    fun show(rankList: List<LiveScoreBean.Rank>) {
        // For example, with ten ranks and the child at rank 7, the rows are 1, 2, 3 and 7. With
        // the child at rank 2, the rows are only 1, 2 and 3, because the child's entry is already
        // among them. The `in` check relies on equals.
        val rows = rankList.take(3).toMutableList()
        rankList.firstOrNull { it.self }?.let { if (it !in rows) rows.add(it) }
        findViewById<TextView>(R.id.tvScoreRank).text = rows.joinToString("\n") {
            context.getString(R.string.live_score_rank_row, it.rank, it.userInfo.enName, it.score)
        }
        visibility = VISIBLE
        // This clears a hide left by an earlier show, so every new result stays up for the full
        // 5000 ms.
        removeCallbacks(hideAction)
        postDelayed(hideAction, 5000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing the pending hide here keeps the runnable from running after the view has left
        // the window.
        removeCallbacks(hideAction)
    }
}
