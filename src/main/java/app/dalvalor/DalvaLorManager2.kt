/*
 * Tracks which lesson and section a user is studying: the class and course-detail ids, the current
 * section position, the cached list of sections, and per-type study records. init stores the ids
 * in memory and in LessonPrefs, then reads the lesson's stored JSON from HippoDatabase in the
 * background. The section getters reload that list whenever it is null and index it by
 * mCurrentLinkPosition, so init and setCurrentLinkPosition must run before them. startStudy
 * records a start entry for the current section and, for some section types, asks the server for a
 * taskId.
 */
package app.dalvalor

import app.config.LessonPrefs
import app.config.UserSession
import app.dalvalor.DalvaLorManager.TestAnswerReportMapType
import app.download.launchCoroutine
import app.download.toJsonRequestBody
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.utils2.parseJson

import com.melledor.common.database.HippoDatabase
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonDetailBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.entity.StartStudyBean
import com.melledor.hippo.ui.mycourse.view.AIReportActivity
import com.melledor.hippo.ui.mycourse.view.ChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.EpisodeVideoPlayActivity
import com.melledor.hippo.ui.mycourse.view.LandscapeChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.LetterActivity
import com.melledor.hippo.ui.mycourse.view.QuizActivity
import com.melledor.hippo.ui.mycourse.view.SpeakingActivity
import com.melledor.hippo.ui.mycourse.view.SpeakingStartActivity
import com.melledor.hippo.ui.mycourse.view.StoryPlayActivity
import com.melledor.hippo.ui.mycourse.view.StoryStartActivity
import com.melledor.hippo.ui.mycourse.view.TestActivity
import com.melledor.hippo.ui.mycourse.view.TestReportActivity
import com.melledor.hippo.ui.mycourse.view.WordPlayActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.properties.Delegates

/**
 * A single shared instance holds this state for the whole process; the ids are mirrored into
 * LessonPrefs so the id getters can read them back from there.
 */
object DalvaLorManager2 {
    /** 当前环节在课程中的id(pos)*/
    private var mCurrentLinkPosition = 0

    /** 当前环节内容*/
    private var mLessonResourceDetailBean: LessonResourceDetailBean? = null

    /** ClassSchId 班级的核心标识ID*/
    private var mClassSchId: Int by Delegates.notNull()

    /** 课程详情ID*/
    private var mCourseDetailId: Int by Delegates.notNull()

    /** 当前正在学习的课程名（英文）*/
    private var mLessonEnName = ""

    /**
     * AI环节上报接口中的taskId
     * 实训和练习需要先调用开始接口，获取本次任务taskId，再提交完成接口时使用，学习和观看视频不需要这一步
     */
    private var mCurrentSectionTaskId:String? = null

    /** 保持学习上报上报请求数据，键为环节的类型*/
    private var mLinkStudyReportMap: MutableMap<Int, DalvaLorUploadLinkDataBean> = mutableMapOf()

    /** 获取当前学习的课程，课程名：英文*/
    fun getLessonEnName(): String {
        // An empty name means not yet loaded, so it is taken from LessonPrefs, which init fills
        // once the lesson detail row is read; while prefs also hold nothing, every call reads
        // prefs again.
        if (mLessonEnName.isEmpty()) {
            mLessonEnName = LessonPrefs.lessonEnName
        }
        return mLessonEnName
    }

    /**
     * Zeroing the notNull ids means later reads return 0 instead of throwing
     * IllegalStateException; dropping the cached sections makes the next getter reload them from
     * the database.
     */
    fun clearData() {
        mClassSchId = 0
        mCourseDetailId = 0
        mLessonResourceDetailBean = null
        LessonPrefs.clear()
    }

    fun getCourseDetailId(): Int {
        // The in-memory id is overwritten from LessonPrefs on every call rather than cached, so
        // the value persisted by init wins over the field.
        mCourseDetailId = LessonPrefs.courseDetailId
        return mCourseDetailId
    }

    fun getClassSchId(): Int {
        mClassSchId = LessonPrefs.classSchId
        return mClassSchId
    }

    /**  获取封面环节的界面*/
    private fun getCoverActivityByType(type: Int): Class<*>? {
        // Types 201 and 202 share the landscape cover, and 210 and 211 go to their report screens;
        // every other type falls back to ChapterCoverActivity, so this mapping never yields null.
        return when (type) {
            201, 202 -> {
                LandscapeChapterCoverActivity::class.java
            }
            210 -> {
                AIReportActivity::class.java
            }
            211 -> {
                TestReportActivity::class.java
            }
            else -> {
                ChapterCoverActivity::class.java
            }
        }
    }

    /**
     * 获取对应的环节的Activity
     */
    private fun getSectionActivityByType(type: Int): Class<*>? {
        // Types with no branch here yield null, so callers must handle a section type that has no
        // screen.
        return when (type) {
            201 -> {
                EpisodeVideoPlayActivity::class.java
            }
            202 -> {
                EpisodeVideoPlayActivity::class.java
            }
            203 -> {
                WordPlayActivity::class.java
            }
            204 -> {
                LetterActivity::class.java
            }
            205 -> {
                // 课堂练习
                QuizActivity::class.java
            }
            206 -> {
                // 过关测
                QuizActivity::class.java
            }
            207 -> {
                // 听力实训
                var clazz: Class<*> = StoryPlayActivity::class.java
                // Section types 207 and 208 pick their start screen when any resource of the
                // current link has type 1, and otherwise go straight to the player; the first
                // match ends the scan.
                for (i in TestAnswerReportMapType.getCurrentLinkResources()) {
                    if (i.type == 1) {
                        // 有类型为1的资源时进入开始界面
                        clazz = StoryStartActivity::class.java
                        break
                    }
                }
                return clazz
            }
            208 -> {
                // 口语实训
                var clazz: Class<*> = SpeakingActivity::class.java
                for (i in TestAnswerReportMapType.getCurrentLinkResources()) {
                    if (i.type == 1) {
                        // 有类型为1的资源时进入开始界面
                        clazz = SpeakingStartActivity::class.java
                        break
                    }
                }
                return clazz
            }
            209 -> {
                // 综合测试
                TestActivity::class.java
            }
            210 -> {
                // 单课AI报告
                AIReportActivity::class.java
            }
            211 -> {
                // 综合测试报告
                TestReportActivity::class.java
            }
            else -> {
                null
            }
        }
    }

    /** 从数据库获取当前环节*/
    suspend fun getCurrentLinkData(): LessonResourceDetailBean.Section = withContext(Dispatchers.IO) {
        // mCourseDetailId must already be set or the notNull delegate throws; if no stored row
        // exists, the !! throws as well.
        if (mLessonResourceDetailBean == null) {
            mLessonResourceDetailBean = getLessonResourceDetailFromDatabase(mCourseDetailId)
        }
        // With 6 sections, positions 0 to 5 are valid, and position 6 throws
        // IndexOutOfBoundsException.
        mLessonResourceDetailBean!!.sections[mCurrentLinkPosition]
    }

    /** 从数据库获取当前环节内容地址列表*/
    suspend fun getCurrentLinkResourceData() = withContext(Dispatchers.IO) {
        // This reuses getCurrentLinkData, so it has the same lazy load and the same index rules.
        val current = getCurrentLinkData()
        current.resources
    }

    /** 从数据库获取当前环节的类型*/
    suspend fun getCurrentLinkType() = withContext(Dispatchers.IO) {
        // This repeats the lazy load of getCurrentLinkData and returns only the type of the same
        // section.
        if (mLessonResourceDetailBean == null) {
            mLessonResourceDetailBean = getLessonResourceDetailFromDatabase(mCourseDetailId)
        }
        val current = mLessonResourceDetailBean!!.sections[mCurrentLinkPosition]
        current.type
    }

    /** 从数据库获取课程详情*/
    private suspend fun getLessonDetailFromDatabase(courseDetailId: Int): LessonDetailBean? =
        withContext(Dispatchers.IO) {
            val dao = HippoDatabase.getInstance().lessonDetailDao
            // Rows are keyed per user and course, e.g. user 12 with course 345 gives key "12_345".
            dao.getByKey("${UserSession.CoinManager.getUserId()}_$courseDetailId")?.lessonDetail?.let {
                // The parsed bean leaves the block through the labelled return; a missing row or a
                // null column falls through to null.
                return@withContext it.parseJson<LessonDetailBean>()
            }
            null
        }

    /** 从数据库获取所有环节内容*/
    private suspend fun getLessonResourceDetailFromDatabase(courseDetailId: Int): LessonResourceDetailBean? =
        withContext(Dispatchers.IO) {
            val dao = HippoDatabase.getInstance().lessonResourceDao
            dao.getByKey("${UserSession.CoinManager.getUserId()}_$courseDetailId")?.lessonResourceDetail?.let {
                return@withContext it.parseJson<LessonResourceDetailBean>()
            }
            null
        }

    /**
     * 初始化必要数据
     */
    fun init(
        classSchId: Int,
        courseDetailId: Int
    ) {
        // Ids and prefs are assigned before returning; the database rows are loaded in the
        // launched coroutine.
        mClassSchId = classSchId
        mCourseDetailId = courseDetailId
        // Persisting the ids lets getCourseDetailId and getClassSchId recover them later from
        // LessonPrefs.
        LessonPrefs.classSchId = mClassSchId
        LessonPrefs.courseDetailId = mCourseDetailId
        // Clearing the cache stops getters from serving the previous course's sections; a getter
        // called before the coroutine finishes loads the row itself.
        mLessonResourceDetailBean = null
        launchCoroutine(Dispatchers.IO) {
            mLessonResourceDetailBean = getLessonResourceDetailFromDatabase(courseDetailId)
            val lessonDetail = getLessonDetailFromDatabase(courseDetailId)
            lessonDetail?.let {
                // The name only changes when the detail row exists; otherwise the previous
                // lesson's name stays in memory and in prefs.
                mLessonEnName = it.courseDetail.enName
                LessonPrefs.lessonEnName = mLessonEnName
            }
        }
    }

    /** 获取下一个环节是否是单课报告或综合测试报告*/
    suspend fun nextLinkIsReport(): Boolean {
        if (mLessonResourceDetailBean == null) {
            mLessonResourceDetailBean = getLessonResourceDetailFromDatabase(mCourseDetailId)
        }
        // Example: with 5 sections at position 3, index 4 is checked; at position 4, 5 < 5 fails
        // and the result is false.
        if (mCurrentLinkPosition + 1 < (mLessonResourceDetailBean?.sections?.size ?: 0)) {
            val type = mLessonResourceDetailBean!!.sections[mCurrentLinkPosition + 1].type
            // 210 is the single-lesson AI report and 211 the comprehensive test report, as in
            // getSectionActivityByType.
            return type == 210 || type == 211
        }
        return false
    }

    /** 保存学习环节*/
    suspend fun saveStudyReport(spendTime: Long? = null, callVideoTime: Long? = null) {
        val currentLinkData = mLinkStudyReportMap[getCurrentLinkType()]
    }

    /**
     * 设置当前课程学习的环节
     * @param currentLinkPosition 环节在该课程的position
     */
    fun setCurrentLinkPosition(currentLinkPosition: Int) {
        mCurrentLinkPosition = currentLinkPosition
        // Position is persisted alongside the ids, but the getters read only the in-memory field.
        LessonPrefs.currentLinkPosition = currentLinkPosition
    }

    /** 开始环节
     * 主要用于实训和训练，开始环节时，需要调用开始接口，获取本次taskId，保存，再提交完成接口时使用
     */
    fun startStudy() {
        // 实训 课堂练习 过关测试 综合测试
        launchCoroutine {
            // Resetting first means a section that gets no taskId from the server does not carry
            // over the previous section's id.
            mCurrentSectionTaskId = null
            val current = getCurrentLinkData()
            val linkData = DalvaLorUploadLinkDataBean(
                courseDetailId = mCourseDetailId,
                classSchId = mClassSchId,
                spendTime = 0,
                speakCnt = 0,
                courseSectionId = current.id,
                starCnt = 0,
                taskId = "",
                startTime = System.currentTimeMillis(),
            )
            // Records are keyed by section type, so starting a second section of the same type
            // replaces the earlier record.
            mLinkStudyReportMap[current.type] = linkData
            when (current.type) {
                // Only these types call the start endpoint; for all other types the record keeps
                // its empty taskId.
                205, 206, 208, 209 -> {
                    // 课堂练习 过关测试 口语实训 综合测试
                    // 先调用开始接口，获取本次taskId，保存，再提交完成接口时使用
                    val params = mutableMapOf<String, Any?>(
                        "courseDetailId" to getCourseDetailId(),
                        "classSchId" to getClassSchId(),
                        "courseSectionId" to getCurrentLinkData().id,
                    )
                    // The ids sent here come from LessonPrefs through the getters, not from the
                    // fields used to build linkData.
                    val data = ACZRetrofitClient.iApiService2.startCourseStudy(params.toJsonRequestBody()).awaitData<StartStudyBean>()
                    mCurrentSectionTaskId = data.taskId
                    // linkData is the same object already stored in the map, so this also updates
                    // the map entry.
                    linkData.taskId = data.taskId
                }

                else -> {}
            }

        }
    }

}
