/*
 * Pairs a commented work with its lesson in CourseDetail and the teacher's comment block, where
 * the teacher and the voice comments may each be null.
 */
package com.melledor.common.entity

/**
 * One work that has teacher comments (GET hp-client/stu-visitable-report/listHasComment).
 */
data class CommentRecordBean(
    var id: Int = 0,
    var courseDetail: CourseDetail = CourseDetail(),
    var publishTime: Long = 0,
    var starCnt: Int = 0,
    var likeCnt: Int = 0,
    var isLike: Int = 0,
    var showDesc: String? = null,
    var commentInfo: CommentInfo = CommentInfo()
) {
    data class CourseDetail(
        var lessonInfo: String = "",
        var enName: String = "",
        var coverImage: String = "",
        var courseId: Int = 0
    )

    /**
     * Both tchInfo and comments are nullable, so readers must check them before use.
     */
    data class CommentInfo(
        var id: Int = 0,
        var tchInfo: TchInfo? = null,
        var comments: List<CommentInfoBean>? = null
    )

    data class TchInfo(
        var enName: String? = null,
        var portrait: String = ""
    )
}
