/*
 * Nests the schedule three deep: weeks hold tasks, and each task carries its lesson name in
 * CourseDetail and, for live classes, a LiveInfoBean.
 */
package com.melledor.common.entity

/**
 * Class schedule of a course level (GET hp-client/stu-course/task), grouped by week.
 */
class ClassScheduleListBean {
    /**
     * An empty list by default, so a schedule with no weeks can be iterated without a null check.
     */
    var weeks: List<Week> = listOf()

    data class Week(
        var unit: Int = 0,
        var weekNum: Int = 0,
        var tasks: List<Task> = listOf()
    ) {
        /**
         * One lesson of the week: type 0 is an AI lesson, any other type a live class.
         */
        data class Task(
            var unlock: Int = 0,
            var type: Int = 0,
            var courseDetailId: Int = 0,
            var classSchId: Int = 0,
            var classCampId: Int = 0,
            var classDate: Long = 0,
            var starCnt: Int = 0,
            var courseDetail: CourseDetail = CourseDetail(),
            var liveInfo: LiveInfoBean? = null
        ) {
            data class CourseDetail(
                var enName: String = ""
            )
        }
    }
}
