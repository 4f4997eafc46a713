/*
 * String keys for putting and reading extras in intents and bundles between screens; the sender
 * and the receiver must use the same constant for a value to arrive.
 */
package app.constant

object IntentKey {
    const val chapterType = "chapter_type" // 课程类型
    const val h5Url = "h5_url" // h5链接
    const val h5Title = "h5_title" // h5标题
    const val isFromH5 = "is_from_h5" // 是否从H5页面跳转
    const val classActionUrl = "class_action_url" // 进入课堂的url
    const val classPlayUrl = "class_play_url" // 课程回放url
    const val classStartTime = "class_start_time" // 开课时间
    const val classRoomName = "class_room_name" // 教室名字
    const val classRoomId = "class_room_id" // 教室id
    const val classSchId = "class_sch_id" // 课节ID
    const val classCampId = "class_camp_id" // 训练营ID
    /**
     * The stored string has a capital I, and extra keys are case-sensitive, so only this constant
     * matches it.
     */
    const val courseDetailId = "course_detail_Id" // 课程详情ID
    const val classTaskId = "class_task_id" // 课时id
    /**
     * This key is distinct from isTest below; a value put under one is not found under the other.
     */
    const val classIsTest = "class_is_test" // 是否是考试
    const val mainFragmentPosition = "main_fragment_position" // 跳转到主页面的哪个Fragment
    const val missionData = "mission_data" // 任务数据
    const val wordType = "word_type" // 单词类型
    const val quizType = "quiz_type" // 小测类型
    /**
     * The string value differs from the property name, so a search for the literal in logs or
     * other code must use the value, not the name.
     */
    const val zalvaDorType = "pic_book_type" // 绘本类型
    const val editInfoType = "edit_info_type" // 修改信息类型
    const val isTest = "is_test" // 是否是考试
    const val isLookAnswer = "is_look_answer" //是否查看答案
    const val courseName = "course_name" // 课程名称
    const val courseCover = "course_cover" // 课程封面
    const val courseStarCount = "course_star_count" // 课程星星
    /**
     * This key and the next two share the ai_lesson prefix in their values even though the
     * property names differ.
     */
    const val dalvaLorCurrentLinkPosition = "ai_lesson_current_link_position" // 当前AI课程的课节
    const val dalvaLorSectionsData = "ai_lesson_sections_data" // AI课程的课节列表
    const val dalvaLorResourceData = "ai_lesson_resource_data" // AI课程当前资源数据
    const val zalvaDorResource = "pic_book_resource" // 绘本资源
    const val reportId = "report_id" // 报告Id
    const val speakingType = "speaking_type" // 口语类型
    const val isSelfReport = "is_self_report" //是否是自己的报告
    const val unitTestReportId = "unit_test_report_id" // 单元测试报告Id
    const val isTestEnter = "is_test_enter" // 是否是考试的入口
    const val reportDetail = "report_detail" // 报告详情
    /**
     * This key shares the pic_book prefix with zalvaDorType and zalvaDorResource, but all three
     * strings are distinct.
     */
    const val zalvaDorId = "pic_book_id" // 绘本ID
    const val userInfo = "user_info" // 用户信息
    const val currentFragmentPosition = "current_fragment_position" // 当前页面的位置
    const val spendTime = "spend_time" // 花费时间
    const val updateData = "update_data" // 更新数据
    const val storyType = "story_type" // 故事类型

}
