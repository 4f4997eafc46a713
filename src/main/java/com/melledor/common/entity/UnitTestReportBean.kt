/*
 * Holds the test result as header values (report id, QR code, coins, stars, child) and a
 * chapterReports list that doubles as the rows of a multi-type list, each part holding
 * QuestionReport rows of its own.
 */
package com.melledor.common.entity

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * Report of a unit test (GET hp-client/stu-course-detail-report/test/{courseDetailId}).
 */
data class UnitTestReportBean(
    var reportId: Int = 0,
    var qrCodeUrl: String = "",
    var coinCnt: Int = 0,
    var currentStudyCoinCnt: Int = 0,
    var starCnt: Int = 0,
    var userInfo: User = User(),
    var chapterReports: MutableList<ChapterReport> = mutableListOf()
) {
    data class User(
        var portrait: String = "",
        var enName: String = ""
    )

    /**
     * One part of the test (type 1 listening, 2 speaking, 3 reading, 4 writing) with its
     * questions. A list row of viewType 1; the radar row at the top (viewType 0) carries the
     * part names and average stars instead.
     */
    data class ChapterReport(
        var type: Int? = null,
        var starCnt: Int? = null,
        var questionReports: List<QuestionReport>? = null,
        var totalStarCnt: Int? = null,
        var radarTypeList: List<String>? = null,
        var radarStarCntList: List<Int>? = null,
        var viewType: Int = 1
    ) : MultiItemEntity {
        /**
         * A multi-type adapter calls getItemType to pick the row layout, so viewType 0 must be set
         * on the radar row; every other row keeps the default 1.
         */
        override fun getItemType(): Int = viewType

        /**
         * One question of a part: type 1 a word, 2 a word group (a full row).
         */
        data class QuestionReport(
            var text: String = "",
            var starCnt: Int = 0,
            var type: Int = 1
        ) : MultiItemEntity {
            /**
             * Reuses type as the item type, so a word (1) and a word group (2) get different
             * layouts in a multi-type adapter.
             */
            override fun getItemType(): Int = type
        }
    }
}
