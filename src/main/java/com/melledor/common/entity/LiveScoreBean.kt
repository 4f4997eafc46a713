package com.melledor.common.entity

/**
 * Score ranking of a live question (GET hp-client/live-question-rank/score/{questionId}).
 */
data class LiveScoreBean(
    var rankList: List<Any>? = null
)
