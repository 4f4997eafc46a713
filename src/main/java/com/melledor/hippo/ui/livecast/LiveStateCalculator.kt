/*
 * Maps the current time against a day's live-room list to a state code stored under "state",
 * adding "roomId" and "startTime" while a room is waiting, starting or live. The device clock is
 * first checked against the cloud time, then rooms are scanned in list order using a pre-start
 * lead from UserSession.
 */
package com.melledor.hippo.ui.livecast

import app.config.UserSession
import app.utils2.DateUtils
import com.melledor.common.entity.LiveInfoBean

/**
 * Description: 单位是毫秒timeMillis转日期可以用DateUtils里的方法
 */
object LiveStateCalculator {

    const val STATE_NOT_STARTED = 0

    // 倒计时
    const val STATE_WAITING = 1

    // 即将开始直播
    const val STATE_STARTING = 2

    // 正在直播
    const val STATE_LIVE = 3

    // 直播结束
    const val STATE_ENDED = 4

    /**
     * @param timeMillis 当前时间
     * @param syncCloudTime 云端运营时间
     * @return 直播状态信息
     */
    fun getLiveState(
        timeMillis: Long,
        syncCloudTime: Long,
        liveRooms: List<LiveInfoBean.LiveRoom>?
    ): Map<String, Any> {

        var mMap = mutableMapOf<String, Any>()

        if (liveRooms == null || liveRooms.isEmpty()) {
            mMap["state"] = STATE_ENDED
            return mMap
        }

        val liveRoomDate = liveRooms.first().startTime

        // An earlier device date is taken as a changed phone clock.
        if (DateUtils.isBeforeDay(timeMillis, syncCloudTime)) {
            //如果用户修改了手机系统的时间
            mMap["state"] = STATE_NOT_STARTED
            return mMap
        }


        // A device date later than the cloud date skips this block and ends up as STATE_ENDED.
        if (DateUtils.isSameDay(timeMillis, syncCloudTime)) {

            // With a 300 s lead and a first room at 10:00, anything before 09:55 is not started.
            // The loop repeats this test, so STATE_WAITING only comes from later rooms.
            if (timeMillis < liveRoomDate - UserSession.getPreStartSeconds() * 1000 ) {
                // 只返回状态，倒计时组件需要自行获取开始时间，再进行计算
                mMap["state"] = STATE_NOT_STARTED
                return mMap
            }

            val size = liveRooms.size
            // For example, with rooms at 10:00–11:00 and 14:00–15:00, at 12:00 the first room is
            // passed and the second is waiting; at 13:57 the second is starting.
            for (i in 0 until size) {
                val liveRoomStart = liveRooms[i].startTime
                val liveRoomEnd = liveRooms[i].endTime

                if (timeMillis < liveRoomStart - UserSession.getPreStartSeconds() * 1000) {
                    mMap["state"] = STATE_WAITING
                    mMap["roomId"] = liveRooms[i].roomId
                    mMap["startTime"] = liveRooms[i].startTime
                    return mMap
                }

                if (timeMillis < liveRoomStart) {
                    mMap["state"] = STATE_STARTING
                    mMap["roomId"] = liveRooms[i].roomId
                    mMap["startTime"] = liveRooms[i].startTime
                    return mMap
                }

                if (timeMillis <= liveRoomEnd) {
                    mMap["state"] = STATE_LIVE
                    mMap["roomId"] = liveRooms[i].roomId
                    mMap["startTime"] = liveRooms[i].startTime
                    return mMap
                }
            }
        }
        mMap["state"] = STATE_ENDED
        return mMap
    }
}
