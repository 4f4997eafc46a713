/*
 * Gathers what the home page shows; the banners reuse BannerBean and each Course names one level
 * of a course.
 */
package com.melledor.common.entity

/**
 * Home page content (GET hp-client/index/getIndexPage/v2): slogan, banners and the courses on
 * sale, bought 1 when the student owns the course.
 */
data class CoursePageBean(
    var slogan: String = "",
    var bannerList: List<BannerBean> = listOf(),
    var courses: List<Course> = listOf()
) {
    /**
     * Identified by courseId and level; bought is an Int flag rather than a Boolean.
     */
    data class Course(
        var courseId: Int = 0,
        var level: Int = 0,
        var levelName: String = "",
        var name: String = "",
        var coverImage: String = "",
        var bought: Int = 0
    )
}
