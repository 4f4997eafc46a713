package com.melledor.common.entity

/**
 * AI report of one lesson (GET hp-client/stu-course-detail-report/repeat/{courseDetailId}):
 * the lesson, the student's stars and coins (coinAdded 1 once the report has paid them), and the
 * reading work (reportId, 0 when none) that can be published to the works wall.
 */
data class AIReportData(
    var courseDetailId: Int = 0,
    var enName: String = "",
    var coverImage: String = "",
    var starCnt: Int = 0,
    var coinCnt: Int = 0,
    var userInfo: UnitTestReportBean.User = UnitTestReportBean.User(),
    var reportId: Int = 0,
    var published: Int = 0,
    var qrCodeUrl: String = "",
    var coinAdded: Int = 0
)
