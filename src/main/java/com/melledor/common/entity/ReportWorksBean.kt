/*
 * Lists one of the student's works with its book, creation time and stars; courseId in
 * CourseDetail names the course it belongs to.
 */
package com.melledor.common.entity

/**
 * One of the student's own works (GET hp-client/repeat-report/myReports).
 */
data class ReportWorksBean(
    var id: Int = 0,
    var zalvaDorId: Int = 0,
    var createTime: Long = 0,
    var starCnt: Int = 0,
    var courseDetail: CourseDetail = CourseDetail()
) {
    data class CourseDetail(
        var enName: String = "",
        var coverImage: String = "",
        var courseId: Int = 0
    )
}
