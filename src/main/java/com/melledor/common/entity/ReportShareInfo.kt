package com.melledor.common.entity

/**
 * How a work is shared as a link (GET hp-client/repeat-report/shareInfo/{id}).
 */
data class ReportShareInfo(
    var jumpUrl: String = "",
    var thumbUrl: String = "",
    var title: String = "",
    var description: String = ""
)
