package com.melledor.common.entity

/**
 * Cover information of a live class (GET hp-client/stu-live-lesson/liveInfo/{id}/{classCampId}).
 */
data class LiveDetailBean(
    var classDate: Long = 0,
    var liveInfo: LiveInfoBean? = null,
    var courseDetailId: Int = 0,
    var enName: String = "",
    var coverHPhoto: String? = null,
    var description: String? = null
)
