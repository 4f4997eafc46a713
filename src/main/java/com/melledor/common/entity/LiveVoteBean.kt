/*
 * Holds only counts, so which option a count belongs to follows from its position in the list.
 */
package com.melledor.common.entity

/**
 * Vote result of a live question (GET hp-client/live-question-rank/voting/{questionId}): one
 * count per option.
 */
data class LiveVoteBean(
    var optionResultList: List<OptionResult> = listOf()
) {
    data class OptionResult(
        var count: Int = 0
    )
}
