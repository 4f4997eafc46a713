package com.melledor.common.entity

/**
 * One voice comment of a teacher: the audio url, its length in seconds and whether the
 * student has played it (0 = not yet).
 */
data class CommentInfoBean(
    var url: String = "",
    var duration: Int = 0,
    var playStatus: Int = 0
)
