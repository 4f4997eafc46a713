package com.melledor.common.entity

/**
 * Sections of a lesson the student has completed (GET hp-client/course-section/list/{id}).
 */
data class CompleteLessonLinkBean(
    var sectionIds: List<Int> = listOf()
)
