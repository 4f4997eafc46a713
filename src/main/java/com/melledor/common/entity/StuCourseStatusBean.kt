package com.melledor.common.entity

/**
 * Study status of the student (GET hp-client/index/getStuCourseStatus): status 0 no course,
 * 1 bought but not started, 2 studying.
 */
data class StuCourseStatusBean(
    var hasCourse: Int = 0,
    var courseCnt: Int = 0,
    var completeSectionCnt: Int = 0,
    var status: Int = 0
)
