package com.melledor.common.entity

/**
 * Score ranking of a live question (GET hp-client/live-question-rank/score/{questionId}).
 */
data class LiveScoreBean(
    var rankList: List<Rank>? = null
) {
    /** One answer's place: rank, score (0-100), the child and whether it is the current user. */
    data class Rank(
        var rank: Int = 0,
        var score: Int = 0,
        var userInfo: LivePresentBean.User = LivePresentBean.User(),
        var self: Boolean = false
    )
}
