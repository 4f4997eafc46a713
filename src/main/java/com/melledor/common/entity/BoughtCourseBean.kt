/*
 * Wraps the bought-course list as UserLesson rows of course id, level and level name.
 */
package com.melledor.common.entity

/**
 * Bought courses (GET /hp-client/stu-course/list).
 */
data class BoughtCourseBean(
    var userLessons: List<UserLesson> = listOf()
) {
    data class UserLesson(
        var levelName: String = "",
        var courseId: Int = 0,
        var level: Int = 0
    )
}
