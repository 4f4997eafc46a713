package com.melledor.common.entity

/**
 * How often and how long the student played each teacher comment of a work; the body of
 * POST hp-client/stu-report-comment-detail/saveAudioPlayDetail.
 */
data class SaveAudioPlayDetailBean(
    var reportId: Int = 0,
    var commentId: Int = 0,
    var platform: String = "",
    var commentAudioPlayDetails: MutableList<PlayDetail?> = mutableListOf()
) {
    /**
     * Plays of one comment: count, total time and each play's time (ms).
     */
    data class PlayDetail(
        var url: String = "",
        var playCnt: Int = 0,
        var totalPlayTime: Int = 0,
        var playTimes: MutableList<Int> = mutableListOf()
    )
}
