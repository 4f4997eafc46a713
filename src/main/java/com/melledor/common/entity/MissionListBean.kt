/*
 * Describes one study card: type picks the card kind from the companion constants, and Mission
 * holds what the card opens, a lesson id, an h5Url or live info.
 */
package com.melledor.common.entity

/**
 * One study card of the "my course" list (GET hp-client/study-card/...). type is one of the
 * constants below; 0 is never used, the list keeps it for its footer row.
 */
data class MissionListBean(
    var id: Int = 0,
    var type: Int = 0,
    var unlock: Int = 0,
    var classCampId: Int = 0,
    var clocked: Int = 0,
    var showStar: Int = 0,
    var starCnt: Int = 0,
    var classDate: Long? = null,
    var name: String = "",
    var lessonInfo: String = "",
    var imageUrl: String = "",
    var mission: Mission = Mission()
) {
    data class Mission(
        var courseDetailId: Int = 0,
        var h5Url: String = "",
        var liveInfo: LiveInfoBean? = null
    )

    /**
     * Card kinds for type, 1 to 6; as const vals they compile into callers as literals.
     */
    companion object {
        const val NORMAL = 1
        const val TV_LIVE = 2
        const val UNIT_TEST = 3
        const val BUY_SYSTEM = 4
        const val RENEW = 5
        const val HOW_STUDY = 6
    }
}
