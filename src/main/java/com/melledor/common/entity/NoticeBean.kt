package com.melledor.common.entity

/**
 * One notice (GET hp-client/notice/list).
 */
data class NoticeBean(
    var id: Int = 0,
    var type: Int = 0,
    var title: String = "",
    var content: String = "",
    var createTime: Long = 0
)
