/*
 * Binds one row per live room. The row shows the room number, the start and end time, and a state
 * label. Each state is judged against currentTimestamp, which only refreshTime sets. Each
 * refreshTime call sets the time and then rebinds every row.
 */
package com.melledor.hippo.ui.livecast.adapter

import android.content.Context
import android.widget.TextView
import app.config.UserSession
import app.utils2.DateUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melledor.common.entity.LiveInfoBean
import com.melledor.hippo.R

/**
 * 直播课房间列表: each room's start-end time and its state at the time last given to refreshTime
 * (not started, starting soon within the early-entry window, live, ended).
 */
class LiveRoomInfoAdapter(private val context: Context) :
    BaseQuickAdapter<LiveInfoBean.LiveRoom, BaseViewHolder>(R.layout.live_room_info_item) {

    /**
     * Stays 0 until the first refreshTime. Until then, any room whose early-entry start is after
     * the epoch shows as not started.
     */
    private var currentTimestamp: Long = 0L

    override fun convert(helper: BaseViewHolder, room: LiveInfoBean.LiveRoom?) {
        if (room == null) {
            return
        }
        helper.getView<TextView>(R.id.tvRoomName).text =
            context.getString(R.string.live_room_name, helper.adapterPosition + 1)
        helper.getView<TextView>(R.id.tvRoomTime).text =
            DateUtils.formatDate(room.startTime, "HH:mm") + " - " + DateUtils.formatDate(room.endTime, "HH:mm")
        val state = when {
            // Times are in milliseconds. Take a room from 10:00 to 10:40 with 300 pre-start
            // seconds: before 9:55 it is not started, and from 9:55 it is starting. From 10:00
            // through 10:40 inclusive it is live, and after that it is ended.
            currentTimestamp < room.startTime - UserSession.getPreStartSeconds() * 1000L -> R.string.live_room_not_start
            currentTimestamp < room.startTime -> R.string.live_room_starting
            currentTimestamp <= room.endTime -> R.string.live_room_living
            else -> R.string.live_room_ended
        }
        helper.getView<TextView>(R.id.tvRoomState).setText(state)
    }

    fun setRoomList(rooms: List<LiveInfoBean.LiveRoom>?) {
        setNewData(rooms)
    }

    /**
     * Called on every countdown tick with the server-based time.
     */
    fun refreshTime(nowMillis: Long) {
        currentTimestamp = nowMillis
        // Every tick rebinds all rows, because any room's state may change with the new time.
        notifyDataSetChanged()
    }
}
