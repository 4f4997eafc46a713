/*
 * Names under which values are saved in MMKV persistent storage; the strings are what is stored on
 * disk, so renaming a value, not a property, leaves earlier saved data unreachable under the new
 * key.
 */
package app.constant

/**
 * 这里所定义的不同 Key 都分别对应了 [MMKV] 中存储的的不同值的 Key
 * 每一个 key 对应一个 Value
 */
class MMKVKey {
    companion object {
        /**
         * Each of these seven flags is a separate key, so the first-time prompt for each question
         * type is tracked independently.
         */
        const val hasListenAndChoosePrompted: String = "has_listen_and_choose_prompted"  // 查看这道题是否第一次做，弹出提示问题
        const val hasFillBlanksPrompted: String = "has_fill_blanks_prompted"  // 查看这道题是否第一次做，弹出提示问题
        const val hasTurnOverCardPrompted: String = "has_turn_over_card_prompted"  // 查看这道题是否第一次做，弹出提示问题
        const val hasConnectionQuestionPrompted: String = "has_connection_question_prompted"  // 查看这道题是否第一次做，弹出提示问题
        const val keyHasLiveChoosePrompted: String = "key_has_live_choose_prompted"  // 查看这道题是否第一次做，弹出提示问题
        const val keyHasLiveScenePrompted: String = "key_has_live_scene_prompted"  // 查看这道题是否第一次做，弹出提示问题
        const val keyHasLiveClickPrompted: String = "key_has_live_click_prompted"  // 查看这道题是否第一次做，弹出提示问题
        /**
         * A mode flag persisted across launches, unlike the one-shot prompt flags above.
         */
        const val isCheckLessonResourceMode: String = "is_check_lesson_resource_mode"  // 是否为检查课程资源模式

        /**
         * The user profile keys that follow use short, mixed-style strings such as "id" and
         * "name"; each must stay unique across this whole class, because every constant here
         * shares one namespace.
         */
        const val token: String = "token"  // 个人-token
        const val userId: String = "id"  // 个人-用户ID
        const val sex: String = "sex"  // 个人-性别
        const val userName: String = "name" // 用户昵称
        const val phone: String = "phone" // 手机号
        const val portrait: String = "portrait" // 头像
        const val isCompleteInfo: String = "is_complete_info" // 是否完善资料
        /**
         * The stored string is the abbreviated "birDate", not the property name.
         */
        const val birthDate: String = "birDate" // 出生年月
        const val age: String = "age" // 年龄
        /**
         * The coin keys mix camelCase strings with the snake_case used elsewhere; lookups must use
         * the exact string.
         */
        const val coinCount: String = "coinCnt" // 金币总数
        const val remainCoinCountToday: String = "remainCoinCntToday" // 今日可获得金币数量
        const val dailyGetCoinLimit: String = "dailyGetCoinLimit" // 每天获取金币上限
        const val coinLimitTime: String = "coinLimitTime" // 可获得金币时间界限
        const val hasTipCoinToLimitToday: String = "hasTipCoinToLimitToday" // 是否有提醒达到今日可获取金币上限
        const val showNewGuide: String = "show_new_guide" // 查看之前是否展示过新人引导
        const val showUpdateVersion: String = "show_update_version" // 查看之前是否展示过更新版本
        const val aheadEnterRoomTime: String = "aheadEnterRoomTime" // 提前进入教室时间
        const val appSlogan: String = "appSlogan" // 应用标语
        /**
         * Distinct from userSrtType further down; the two keys hold separate values.
         */
        const val userSrtTypeNew: String = "user_srt_type_new" // 最新字幕设置
        const val hasClickSubtitleTip: String = "has_click_subtitle_tip" // 字幕提示是否点过
        const val subtitleTipCount: String = "subtitle_tip_cnt" // 字幕提示次数
        const val lastSubtitleTipTime: String = "last_subtitle_tip_time" // 上次字幕提示时间
        const val userSrtType: String = "user_srt_type" // 用户的字幕设置
        /**
         * The check-notification date and its count are kept under two keys and are read as a
         * pair.
         */
        const val checkNotificationDate: String = "check_notification_date" // 上次检查系统通知的日期
        const val checkNotificationTimes: String = "check_notification_times" // 检查系统通知的次数

    }

    // 课程
    class Lesson {
        /**
         * Keys for the lesson currently being studied; as nested constants they are reached as
         * MMKVKey.Lesson.name, but they still share the one MMKV namespace with the keys above.
         */
        companion object {
            const val lessonEnName: String = "lesson_en_name" // 课程名字（英文）
            const val currentStudyClassSchId: String = "current_study_class_sch_id" // 当前学习的课次id
            const val currentStudyCourseDetailId: String = "current_study_course_detail_id" //当前学习的课程详情id
            const val currentStudyTaskId: String = "current_study_task_id" //当前学习的课时id
            const val currentStudyLinkPosition: String = "current_study_link_position" //当前学习的记录位置
            const val currentLessonResourceDetailData: String = "current_lesson_resource_detail_data" // 当前课程的资源详情
            /**
             * Three separate keys with numbered suffixes each hold their own map of record IDs, so
             * one map can be updated without touching the other two.
             */
            const val currentLinkStudyReportMap: String = "current_link_study_report_map" // 存放记录ID的MAP集合
            const val currentLinkStudyReportMapSecond: String = "current_link_study_report_map_second" // 存放记录ID的MAP集合
            const val currentLinkStudyReportMapThird: String = "current_link_study_report_map_third" // 存放记录ID的MAP集合

        }
    }
}
