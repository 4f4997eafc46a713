/*
 * Describes one wall tile: the work's book, author, publish time, likes, stars, an optional
 * showDesc and the teacher's comment block.
 */
package com.melledor.common.entity

/**
 * One work on the works wall (GET hp-client/stu-visitable-report/list/{courseDetailId}).
 */
data class ReportWallBean(
    var id: Int = 0,
    var courseDetail: CourseDetail = CourseDetail(),
    var authorInfo: AuthorInfo = AuthorInfo(),
    var publishTime: Long = 0,
    var likeCnt: Int = 0,
    var isLike: Int = 0,
    var starCnt: Int = 0,
    var showDesc: String? = null,
    var commentInfo: CommentInfo = CommentInfo()
) {
    data class CourseDetail(
        var enName: String = "",
        var coverImage: String = "",
        var courseDetailId: Int = 0
    )

    /**
     * userId is a Long, unlike the Int ids of works and lessons.
     */
    data class AuthorInfo(
        var userId: Long = 0,
        var enName: String = "",
        var birDate: Long = 0,
        var portrait: String = ""
    )

    /**
     * tchInfo and comments are nullable, so a work without a teacher comment can still carry an
     * empty block.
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
