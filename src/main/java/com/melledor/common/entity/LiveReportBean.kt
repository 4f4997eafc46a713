/*
 * Bundles a live class's report: the lesson (id, name, cover, date), the child in User, the
 * speaking counts in StudyStats, the share QR code and flag, and the class's LiveInfoBean.
 */
package com.melledor.common.entity

/**
 * Report of a live class (GET hp-client/stu-live-lesson/liveReport/...).
 */
data class LiveReportBean(
    var coverHPhoto: String? = null,
    var userInfo: User = User(),
    var studyStats: StudyStats = StudyStats(),
    var qrCodeUrl: String = "",
    var liveInfo: LiveInfoBean? = null,
    var courseDetailId: Int = 0,
    var enName: String = "",
    var shared: Int = 0,
    var classDate: Long = 0
) {
    data class User(
        var portrait: String = "",
        var enName: String = ""
    )

    data class StudyStats(
        var hasLessonCnt: Int = 0,
        var totalSpeakTimes: Int = 0,
        var currentSpeakTimes: Int = 0
    )
}
