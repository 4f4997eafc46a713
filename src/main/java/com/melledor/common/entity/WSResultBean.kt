/*
 * Carries every kind of socket message in one flat class, so most fields keep their defaults in
 * any given message; list is a List<Any>, so its items need casting.
 */
package com.melledor.common.entity

/**
 * One message from the live-room socket; msgTag tells its kind (101 login, 11 heartbeat,
 * 5001 class start, 5002 class end, 5003 flowers, 5004 head count, ...).
 */
data class WSResultBean(
    var msgTag: Int = 0,
    var msg: String? = null,
    var heartbeatInterval: Int = 0,
    var isClassStarted: Boolean = false,
    var socketCloseTime: Int = 0,
    var reconnect: Int = 0,
    var currentTimestamp: Long = 0,
    var classStartTime: Long = 0,
    var tchInfo: TchInfo = TchInfo(),
    var roomStuCnt: Int = 0,
    var tchPresentCnt: Int = 0,
    var list: List<Any>? = null
) {
    data class TchInfo(
        var enName: String = ""
    )
}
