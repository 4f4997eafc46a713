/*
 * Channel names for an in-app LiveData event bus: the top-level companion holds general keys, and
 * the nested classes group the keys for live-class and test-question events.
 */
package app.constant

class LiveDataKey {
    companion object {
        const val courseSystemUrl = "course_system_url" //课程系统url
        const val changeMainTab = "change_main_tab" // 切换底部按钮Fragment key
        const val nextQuestion = "next_question" // 切换下一题Fragment key
        const val showStar = "show_star" // 获得星星 key
        const val hasShowStarDialogDismiss = "has_show_star_dialog_dismiss" // 获取星星弹窗是否关闭 key
        const val shareSuccess = "share_success" // 通知分享成功
        const val nextPage = "next_page" // 下一页
        const val loginSuccess = "login_success" // 登录成功
    }

    // 直播题目LiveData分类
    class LiveQuestion {
        /**
         * Keys here carry a live_ prefix, so their strings never collide with the general keys
         * above.
         */
        companion object {
            const val liveShowStar = "live_show_star" //直播获得星星弹窗
            const val liveVoteRank = "live_vote_rank" //直播投票排行榜
            const val liveScoreRank = "live_score_rank" //直播成绩排行榜
            const val liveSendFlower = "live_send_flower" //直播送花
            const val liveEvaluateResult = "live_evaluate_result" // 直播评分结果

        }
    }

    /**
     * Keys used between a test question and its container, to report completion and trigger answer
     * submission.
     */
    class TestQuestion {
        companion object {
            const val isQuestionComplete = "is_question_complete"  // 这道题完成
            const val submitAnswer = "submit_answer"  // 提交答题
        }
    }
}
