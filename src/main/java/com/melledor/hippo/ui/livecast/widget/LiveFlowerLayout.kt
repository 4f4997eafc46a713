/*
 * Drives the live room's flower bar from two counters: the teacher's total, which is replaced by
 * the login reply and by each flower push, and the child's own flowers, which addMyFlower raises
 * and each send tap lowers by one. Every change ends in refresh. refresh rewrites both numbers and
 * enables the send button only while the child has a flower left. The last-giver line is the one
 * piece refresh does not touch. It is written only when a push ends with a map entry.
 */
package com.melledor.hippo.ui.livecast.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.entity.WSResultBean
import com.melledor.hippo.R

/**
 * 小红花栏 of the live room: the teacher's flower total, the flowers this child has earned with
 * stars and can still give, and who gave the last ones. Tapping "send" gives one flower to the
 * teacher through the LiveEventBus event "live_send_flower" (the room sends it on the socket).
 */
class LiveFlowerLayout : LinearLayout {

    /**
     * The teacher's total as last reported. login and addFlowerList overwrite it rather than add
     * to it.
     */
    private var mTchFlowers = 0
    /**
     * Flowers the child can still give. It cannot go below zero through this class, because the
     * click handler decrements only while it is positive.
     */
    private var mMyFlowers = 0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.livecast_view_flower, this, true)
        findViewById<TextView>(R.id.tvFlowerSend).setOnClickListener {
            // Only flowers earned in this class can be given away.
            if (mMyFlowers > 0) {
                mMyFlowers--
                refresh()
                // The event is posted after the local decrement. The shown count therefore falls
                // at once, before the room sends anything.
                LiveEventBus.get<Int>("live_send_flower").post(1)
            }
        }
        // The first refresh shows 0 and 0 with send disabled, until login or addMyFlower supplies
        // real counts.
        refresh()
    }

    /**
     * The login reply carries the teacher's total so far.
     */
    fun login(bean: WSResultBean) {
        mTchFlowers = bean.tchPresentCnt
        refresh()
    }

    fun addMyFlower(count: Int) {
        mMyFlowers += count
        refresh()
    }

    /**
     * A flower push: the teacher's new total and the givers, the latest last.
     */
    fun addFlowerList(tchPresentCnt: Int, list: List<Any>?) {
        mTchFlowers = tchPresentCnt
        // Only the tail entry is read. A null or empty list, or a tail that is not a map, leaves
        // the previous last-giver text in place. For example, a tail of {enName: "Amy", count: 2}
        // gives Amy and 2. A missing count shows 0.
        val last = list?.lastOrNull() as? Map<*, *>
        if (last != null) {
            findViewById<TextView>(R.id.tvFlowerLast).text =
                context.getString(R.string.live_flower_from, last["enName"]?.toString() ?: "", (last["count"] as? Number)?.toInt() ?: 0)
        }
        refresh()
    }

    private fun refresh() {
        findViewById<TextView>(R.id.tvFlowerTeacher).text = mTchFlowers.toString()
        findViewById<TextView>(R.id.tvFlowerMine).text = mMyFlowers.toString()
        findViewById<TextView>(R.id.tvFlowerSend).isEnabled = mMyFlowers > 0
    }
}
