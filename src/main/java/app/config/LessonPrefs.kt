/*
 * Reads and writes the current lesson's progress and cached JSON in the MMKV instance with id
 * "lesson_prefs", kept apart from the default instance UserSession uses. Scalar properties read as
 * 0 or an empty string when absent. The JSON properties read as null when absent, and assigning
 * null deletes the key instead of storing it. clear wipes every key in this instance at once,
 * while remove drops a single key.
 */
package app.config

import app.constant.MMKVKey
import com.tencent.mmkv.MMKV

/**
 * 当前学习的 AI 课的本地记录（MMKV，独立存储，clear 只清课程数据），键见 MMKVKey.Lesson
 */
object LessonPrefs {

    /**
     * Fetched through mmkvWithID on each access rather than held in a field, so loading this
     * object never touches MMKV by itself.
     */
    private val kv: MMKV
        get() = MMKV.mmkvWithID("lesson_prefs")

    /**
     * These two keys are declared here rather than in MMKVKey.Lesson.
     */
    private const val KEY_QUESTION = "current_test_link_question_map"
    private const val KEY_TEST_ANSWER = "current_test_link_answer_map"

    /**
     * decodeString returns a nullable String, so a missing key reads as an empty string.
     */
    var lessonEnName: String
        get() = kv.decodeString(MMKVKey.Lesson.lessonEnName, "") ?: ""
        set(value) {
            kv.encode(MMKVKey.Lesson.lessonEnName, value)
        }

    var classSchId: Int
        get() = kv.decodeInt(MMKVKey.Lesson.currentStudyClassSchId, 0)
        set(value) {
            kv.encode(MMKVKey.Lesson.currentStudyClassSchId, value)
        }

    var courseDetailId: Int
        get() = kv.decodeInt(MMKVKey.Lesson.currentStudyCourseDetailId, 0)
        set(value) {
            kv.encode(MMKVKey.Lesson.currentStudyCourseDetailId, value)
        }

    var currentLinkPosition: Int
        get() = kv.decodeInt(MMKVKey.Lesson.currentStudyLinkPosition, 0)
        set(value) {
            kv.encode(MMKVKey.Lesson.currentStudyLinkPosition, value)
        }

    var taskId: String
        get() = kv.decodeString(MMKVKey.Lesson.currentStudyTaskId, "") ?: ""
        set(value) {
            kv.encode(MMKVKey.Lesson.currentStudyTaskId, value)
        }

    /** 整节课的资源详情 */
    var lessonResourceDetailJson: String?
        get() = getString(MMKVKey.Lesson.currentLessonResourceDetailData)
        set(value) = putString(MMKVKey.Lesson.currentLessonResourceDetailData, value)

    /** 各环节的学习报告（按环节类型） */
    var linkStudyReportJson: String?
        get() = getString(MMKVKey.Lesson.currentLinkStudyReportMap)
        set(value) = putString(MMKVKey.Lesson.currentLinkStudyReportMap, value)

    /** 测试环节各题的作答数据（按题目id） */
    var questionJson: String?
        get() = getString(KEY_QUESTION)
        set(value) = putString(KEY_QUESTION, value)

    /** 测试环节各题的答案（按题目id） */
    var testAnswerJson: String?
        get() = getString(KEY_TEST_ANSWER)
        set(value) = putString(KEY_TEST_ANSWER, value)

    private fun getString(key: String): String? = kv.decodeString(key, null)

    /** null 删除该键 */
    private fun putString(key: String, value: String?) {
        if (value == null) kv.removeValueForKey(key) else kv.encode(key, value)
    }

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }

    fun clear() {
        kv.clearAll()
    }
}
