package com.melledor.common.entity

/**
 * Answer of POST hp-client/course-section/startStudy: the task id of this section's study.
 */
data class StartStudyBean(
    var taskId: String = ""
)
