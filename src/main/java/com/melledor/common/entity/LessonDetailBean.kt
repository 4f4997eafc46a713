/*
 * Holds the student's view of one AI lesson: the lesson itself in CourseDetail, plus its class
 * date, stars, clock-in flag and resource version.
 */
package com.melledor.common.entity

/**
 * Detail of one AI lesson of the student (GET hp-client/stu-course-detail/{courseDetailId}).
 * resourceVersion changes whenever the lesson's resource files change.
 */
data class LessonDetailBean(
    var courseDetail: CourseDetail = CourseDetail(),
    var classDate: Long = 0,
    var starCnt: Int = 0,
    var hasClocked: Int = 0,
    var resourceVersion: Int = 0
) {
    data class CourseDetail(
        var courseDetailId: Int = 0,
        var enName: String = "",
        var coverImage: String = ""
    )
}
