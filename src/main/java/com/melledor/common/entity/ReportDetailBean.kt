/*
 * Combines the work (ids, recordings, stars, likes, publish time) with its book in CourseDetail,
 * its author and the teacher's comment block; authorInfo and commentInfo may be null.
 */
package com.melledor.common.entity

/**
 * Detail of a picture-book work: the book, the student's recordings (one per page), likes and
 * the teacher's comments.
 */
data class ReportDetailBean(
    var id: Int = 0,
    var reportId: Int = 0,
    var zalvaDorId: Int = 0,
    var userAudios: List<String> = listOf(),
    var starCnt: Int = 0,
    var likeCnt: Int = 0,
    var isLike: Int = 0,
    var publishTime: Long = 0,
    var courseDetail: CourseDetail = CourseDetail(),
    var authorInfo: AuthorInfo? = null,
    var commentInfo: CommentDetail? = null
) {
    data class CourseDetail(
        var coverImage: String = "",
        var enName: String = "",
        var courseId: Int = 0,
        var courseDetailId: Int = 0
    )

    /**
     * userId is a Long, like the id in LoginBean.
     */
    data class AuthorInfo(
        var userId: Long = 0,
        var enName: String = "",
        var birDate: Long = 0,
        var portrait: String = ""
    )

    /**
     * comments may be null even when the block exists; commentTime goes with the teacher in
     * tchInfo.
     */
    data class CommentDetail(
        var id: Int = 0,
        var commentTime: Long = 0,
        var tchInfo: TchInfo = TchInfo(),
        var comments: List<CommentInfoBean>? = null
    )

    data class TchInfo(
        var enName: String? = null,
        var portrait: String = ""
    )
}
