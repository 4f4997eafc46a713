package com.melledor.common.entity

/**
 * Answer of POST hp-client/stu-live-lesson/startStudy: the task id of this study.
 */
data class LiveStartBean(
    var taskId: Int = 0
)
