/*
 * Shared by the schedule, mission, live cover and live report beans as the live part of a class;
 * liveRooms and classConfig may be null.
 */
package com.melledor.common.entity

/**
 * Live schedule of a class: its rooms with start and end times (ms), whether the student
 * attended (1) and the class's action/playback addresses.
 */
data class LiveInfoBean(
    var attended: Int = 0,
    var liveRooms: List<LiveRoom>? = null,
    var classConfig: ClassConfig? = null
) {
    data class LiveRoom(
        var roomId: Int = 0,
        var startTime: Long = 0,
        var endTime: Long = 0
    )

    data class ClassConfig(
        var actionUrl: String? = null,
        var videoUrlLinux: String? = null
    )
}
