/*
 * Carries the room and schedule ids needed to enter a live class, with the class's action and
 * video addresses nested in ClassConfig.
 */
package com.melledor.common.entity

/**
 * Answer of POST hp-client/stu-live-lesson/checkEnter: the room the student may enter and the
 * class's action/video addresses.
 */
data class CheckEnterBean(
    var classConfig: ClassConfig = ClassConfig(),
    var roomId: Int = 0,
    var classSchId: Int = 0,
    var classCampId: Int = 0,
    var courseDetailId: Int = 0
) {
    data class ClassConfig(
        var actionUrl: String? = null,
        var videoUrl: String? = null
    )
}
