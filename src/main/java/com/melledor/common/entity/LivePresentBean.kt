/*
 * Lists each child's flower count with rank and profile, gives the current user's own Rank in
 * self, and the room's total.
 */
package com.melledor.common.entity

/**
 * Flower ranking of a live room (GET hp-client/live-question-rank/present/{roomId}).
 */
data class LivePresentBean(
    var rankList: List<Rank> = listOf(),
    var self: Rank = Rank(),
    var totalPresentCnt: Int = 0
) {
    data class Rank(
        var rank: Int = 0,
        var presentCnt: Int = 0,
        var userInfo: User = User()
    )

    data class User(
        var enName: String = "",
        var birDate: Long = 0,
        var portrait: String = ""
    )
}
