/*
 * Keeps the state of one lesson in progress: the lesson's sections (called links), the index of
 * the current one, and a study report for each section type. Each value is also written to
 * LessonPrefs, and most getters rebuild a field from there when it is null, -1 or empty, so the
 * preferences are the lasting store and the fields act as caches. init seeds everything, and
 * startStudy opens a fresh report and asks the server for a task id. The save methods then add
 * questions, times or test answers to that report and persist the whole map. nextLink and restart
 * move to a section or repeat it by starting a screen chosen from the section type.
 */
package app.dalvalor

import android.content.Intent
import android.util.Log
import app.config.LessonPrefs
import app.download.ToastUtil
import app.download.launchCoroutine
import app.download.toJsonRequestBody
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.oss.analytics.UmengAnalytics
import app.utils2.ActivityManager as ActivityStack
import app.utils2.PackageUtils
import app.utils2.getGson
import app.utils2.parseJson
import app.utils2.toJson
import com.google.gson.reflect.TypeToken
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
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

object DalvaLorManager {
    /**
     * Set only by init and reset; unlike the two ids, it is never restored from LessonPrefs.
     */
    var lessonEnName = ""
        /**
         * The JvmName keeps the generated Java getter from clashing with the explicit
         * getLessonEnName() below.
         */
        @JvmName("lessonEnNameValue") get
        private set

    //课的id
    private var classSchId = -1

    //一节课的id
    var courseDetailId = -1
        /**
         * Renamed for the same getter clash with getCourseDetailId(). On -1 it copies the value
         * from LessonPrefs into the field, so the preferences are read only once.
         */
        @JvmName("courseDetailIdValue") get() {
            if (field == -1) {
                field = LessonPrefs.courseDetailId
            }
            return field
        }
        private set

    /**
     * Runs once, when the object is first touched.
     */
    init {
        Log.e("DalvaLorManager","DalvaLorManager init")
    }

    // The members below under the names and forms other callers use.
    val instance: DalvaLorManager
        get() = this

    /**
     * Each read re-resolves the section from the current position rather than holding one section
     * object.
     */
    val currentLinkData: LessonResourceDetailBean.Section
        @JvmName("currentLinkDataValue") get() = getCurrentLinkData()

    /**
     * For a test section (type 209), each read returns resources taken from a newly made copy of
     * the lesson, not from the cached bean.
     */
    val currentLinkResourceData: MutableList<LessonResourceDetailBean.Section.Resource>
        @JvmName("currentLinkResourceDataValue") get() = getCurrentLinkResourceData()

    /**
     * Null when no report exists yet for the current section's type.
     */
    val currentLinkStudyReport: DalvaLorUploadLinkDataBean?
        @JvmName("currentLinkStudyReportValue") get() = getCurrentLinkStudyReport()

    /** 课程资源目录按课程详情id区分（FileUtils.getHippoFileOrLog 的第一个参数） */
    val testAnswerReportMapType: Int
        get() = getCourseDetailId()

    fun getLessonEnName(): String = lessonEnName

    /**
     * Returns the same value as getResourceDir and testAnswerReportMapType: the course detail id.
     */
    fun getLessonId(): Int = getCourseDetailId()

    fun getResourceDir(): Int = getCourseDetailId()

    /**
     * Same result as getCurrentQuestion; both return the whole current section.
     */
    fun getCurrentSection(): LessonResourceDetailBean.Section = getCurrentLinkData()

    fun getCurrentQuestion(): LessonResourceDetailBean.Section = getCurrentLinkData()

    /**
     * saveQuestion, saveQuizAnswer and upload all run the same local save. None of them makes a
     * network call; they only update the report map and LessonPrefs.
     */
    fun saveQuestion(questionData: DalvaLorUploadLinkDataBean.Question) = saveLinkStudyReportWithQuestion(questionData)

    fun saveQuizAnswer(questionData: DalvaLorUploadLinkDataBean.Question) = saveLinkStudyReportWithQuestion(questionData)

    fun upload(questionData: DalvaLorUploadLinkDataBean.Question) = saveLinkStudyReportWithQuestion(questionData)

    /**
     * Delegates to saveTestLinkAnswerData, which rebuilds the report only once every resource of
     * the section has an answer.
     */
    fun saveTestAnswer(questionData: DalvaLorUploadLinkDataBean.Question, testAnswer: LessonResourceDetailBean.Section.Resource.TestAnswer) =
        saveTestLinkAnswerData(questionData, testAnswer)

    /**
     * 设置当前学习的环节
     */
    fun setLinkPosition(position: Int) {
        // Written to both places so that the position survives after reset sets the field to -1
        // and getCurrentLinkPosition falls back to the preferences.
        currentLinkPosition = position
        LessonPrefs.currentLinkPosition = position
    }

    /**
     * The manager's members under the names the test and story screens use.
     */
    object TestAnswerReportMapType {
        /**
         * The JvmName avoids a clash with the explicit getCourseDetailId() in this object.
         */
        val courseDetailId: Int
            @JvmName("courseDetailIdValue") get() = DalvaLorManager.getCourseDetailId()

        val currentLinkData: LessonResourceDetailBean.Section
            get() = DalvaLorManager.getCurrentLinkData()

        val currentLinkResourceData: MutableList<LessonResourceDetailBean.Section.Resource>
            get() = DalvaLorManager.getCurrentLinkResourceData()

        fun getCourseDetailId(): Int = DalvaLorManager.getCourseDetailId()

        fun resourceDir(): Int = DalvaLorManager.getCourseDetailId()

        fun getCurrentLinkResources(): MutableList<LessonResourceDetailBean.Section.Resource> = DalvaLorManager.getCurrentLinkResourceData()

        /**
         * Despite its name, this returns the current section's resources, the same list as
         * getCurrentLinkResources.
         */
        fun getTestAnswerReportMap(): List<LessonResourceDetailBean.Section.Resource> = DalvaLorManager.getCurrentLinkResourceData()

        fun saveQuestion(questionData: DalvaLorUploadLinkDataBean.Question) = DalvaLorManager.saveLinkStudyReportWithQuestion(questionData)

        fun saveTestQuestion(questionData: DalvaLorUploadLinkDataBean.Question, testAnswer: LessonResourceDetailBean.Section.Resource.TestAnswer) =
            DalvaLorManager.saveTestLinkAnswerData(questionData, testAnswer)
    }

    /**
     * Empty until the coroutine in startStudy receives the server reply. Reports created before
     * then carry an empty taskId.
     */
    var currentSectionTaskId = ""

    //所有环节资源
    private var lessonResourceDetailBean: LessonResourceDetailBean? = null

    //一节课的资源（副本）
    private var lessonResourceDetailCopy: LessonResourceDetailBean? = null

    //当前环节的资源
    fun getCurrentLinkResourceData(): MutableList<LessonResourceDetailBean.Section.Resource> {
        // Test sections read from a copy; all other sections read the cached bean directly.
        return if (currentLinkIsTest()) {
            getTestLinkResourceData()
        } else {
            getOtherLinkResourceData()
        }
    }


    //获取当前环节（取缓存）
    fun getCurrentLinkData(): LessonResourceDetailBean.Section {
        // Lazy reload from the saved JSON. If the preferences hold none, the bean stays null and
        // the `!!` below throws a NullPointerException. A position outside the list throws
        // IndexOutOfBoundsException.
        if (lessonResourceDetailBean == null) {
            val lessonStr = LessonPrefs.lessonResourceDetailJson
            lessonResourceDetailBean = lessonStr?.parseJson(LessonResourceDetailBean::class.java)
        }
        return lessonResourceDetailBean!!.sections[getCurrentLinkPosition()]
    }


    //非测试类环节
    private fun getOtherLinkResourceData(): MutableList<LessonResourceDetailBean.Section.Resource> {
        // Same lazy reload as getCurrentLinkData, with the same failure when no JSON is stored.
        if (lessonResourceDetailBean == null) {
            val lessonStr = LessonPrefs.lessonResourceDetailJson
            lessonResourceDetailBean = lessonStr?.parseJson(LessonResourceDetailBean::class.java)
        }
        return lessonResourceDetailBean!!.sections[getCurrentLinkPosition()].resources
    }

    //test class link
    private fun getTestLinkResourceData(): MutableList<LessonResourceDetailBean.Section.Resource> {
        if (lessonResourceDetailBean == null) {
            val lessonStr = LessonPrefs.lessonResourceDetailJson
            lessonResourceDetailBean = lessonStr?.parseJson(LessonResourceDetailBean::class.java)
        }
        // The copy is made again on every call and replaces the previous one held in
        // lessonResourceDetailCopy.
        lessonResourceDetailCopy = lessonResourceDetailBean?.copy()
        return lessonResourceDetailCopy!!.sections[getCurrentLinkPosition()].resources
    }


    //每个环节的答案映射（测试类专用）
    private var testLinkQuestionDataMap = mutableMapOf<Int, DalvaLorUploadLinkDataBean.Question>()
    /**
     * Keyed by question id and filled alongside testLinkQuestionDataMap. The two maps are
     * persisted as testAnswerJson and questionJson so that answers survive process loss.
     */
    private var testLinkQuestionAnswerMap = mutableMapOf<Int, LessonResourceDetailBean.Section.Resource.TestAnswer>()
    /**
     * Starts at 0. reset sets it to -1, which makes getCurrentLinkPosition read LessonPrefs
     * instead.
     */
    private var currentLinkPosition = 0
    
    // 保存没有问题的环节学习报告
    fun saveLinkStudyReportWithoutQuestion() {
        // Used for sections without questions: reuses the existing report, or creates one with
        // zero counts and an empty taskId.
        val link=getCurrentLinkData()
        val temp = getCurrentLinkStudyReport() ?: DalvaLorUploadLinkDataBean(
            link.courseDetailId,
            getClassSchId(),
            0,
            0,
            link.id,
            0,
            "",
        )
        // When the next section is a report section (type 210 or 211), that section's id is
        // recorded in this report.
        if (nextLinkIsReport()) {
            temp.reportCourseSectionId = lessonResourceDetailBean!!.sections[getCurrentLinkPosition() + 1].id
        }
        // Reports are keyed by section type, not section id, so two sections of the same type
        // share one entry.
        linkStudyReportMap[link.type] = temp
        // The whole map is serialised on every save, not only the changed entry.
        LessonPrefs.linkStudyReportJson = linkStudyReportMap.toJson()
    }

    fun startStudy() {
        // Cleared first so that a task id from the previous section is not attached to the new
        // report.
        currentSectionTaskId = ""
        val link=getCurrentLinkData()
        // A new report with a start timestamp. It replaces any existing entry for this type, so
        // questions saved earlier for the type are dropped.
        val temp = DalvaLorUploadLinkDataBean(link.courseDetailId, getClassSchId(), 0, 0, link.id, 0, "", null, null, null, System.currentTimeMillis(), null, null)
        // Reloads saved reports before inserting, so that writing this entry does not hide older
        // ones that are still only in the preferences.
        if (linkStudyReportMap.isEmpty()) {
            val linkReport = LessonPrefs.linkStudyReportJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }
        // The report goes into the map before the network call returns, with an empty taskId for
        // now.
        linkStudyReportMap[link.type] = temp
        // Runs off the main thread. When the reply arrives, the task id is put on the same report
        // object held in the map, so it is persisted by the next save rather than here.
        launchCoroutine(Dispatchers.IO) {
            // The request body identifies the lesson, the class and the section being started.
            val map = mapOf("courseDetailId" to getCourseDetailId(), "classSchId" to getClassSchId(), "courseSectionId" to getCurrentLinkData().id)
            val data = ACZRetrofitClient.instance.getIApiService2()
                .startCourseStudy(map.toJsonRequestBody()).awaitData()
            currentSectionTaskId = data.taskId
            LessonPrefs.taskId = currentSectionTaskId
            temp.taskId = currentSectionTaskId
        }
    }

    fun init(lessonEnName: String,
             classSchId: Int,
             courseDetailId: Int,
             lessonResourceDetailBean: LessonResourceDetailBean) {
        // Fills the fields and mirrors the ids and the lesson JSON into LessonPrefs, which the
        // lazy getters read later.
        this.lessonEnName = lessonEnName
        this.classSchId = classSchId
        this.courseDetailId = courseDetailId
        this.lessonResourceDetailBean = lessonResourceDetailBean
        // Keeps a separate copy that test sections read their resources from.
        lessonResourceDetailCopy = lessonResourceDetailBean.copy()
        LessonPrefs.classSchId=classSchId
        LessonPrefs.courseDetailId=courseDetailId
        LessonPrefs.lessonResourceDetailJson = lessonResourceDetailBean.toJson()
        // Only the in-memory maps are emptied here; the stored report JSON is left as it is.
        linkStudyReportMap.clear()
        testLinkQuestionDataMap.clear()
        testLinkQuestionAnswerMap.clear()
    }

    // 209：测试类环节
    private fun currentLinkIsTest(): Boolean {
        if (lessonResourceDetailBean == null) {
            val lessonStr = LessonPrefs.lessonResourceDetailJson
            lessonResourceDetailBean = lessonStr?.parseJson(LessonResourceDetailBean::class.java)
        }
        // The existing comment marks 209 as the test section type.
        return getCurrentLinkType() == 209
    }

    fun getCurrentLinkType(): Int {
        if (lessonResourceDetailBean == null) {
            val lessonStr = LessonPrefs.lessonResourceDetailJson
            lessonResourceDetailBean = lessonStr?.parseJson(LessonResourceDetailBean::class.java)
        }
        // Reads the type of the section at the current position, throwing if the bean cannot be
        // loaded.
        return lessonResourceDetailBean!!.sections[getCurrentLinkPosition()].type
    }

    /**
     * 每个环节的学习报告
     * */
    private var linkStudyReportMap = mutableMapOf<Int, DalvaLorUploadLinkDataBean?>()

    /**
     * The anonymous TypeToken carries the full Map<Int, report> type, because Gson cannot recover
     * generic arguments at runtime; Gson converts the JSON string keys back to Int. A missing or
     * null JSON gives an empty map.
     */
    fun getCurrentLinkStudyReport(): DalvaLorUploadLinkDataBean? {
        if (linkStudyReportMap.isEmpty()) {
            val linkReport = LessonPrefs.linkStudyReportJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }
        // Looked up by the current section's type.
        return linkStudyReportMap[getCurrentLinkData().type]
    }


    // 保存单个环节的总耗时
    fun saveLinkTotalSpendTime(spendTime: Long) {
        // Example: with a report for the current type, spendTime becomes the given value, for
        // instance 42000. With no report, nothing is stored, but the map is still written back.
        val link=getCurrentLinkData()
        if (linkStudyReportMap.isEmpty()) {
            val linkReport = LessonPrefs.linkStudyReportJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }
        val temp = linkStudyReportMap[link.type]
        temp?.spendTime = spendTime
        LessonPrefs.linkStudyReportJson = linkStudyReportMap.toJson()
    }



    // 保存单个环节的学习报告（有问题的环节）
    fun saveLinkStudyReportWithQuestion(questionData: DalvaLorUploadLinkDataBean.Question) {
        // Records one answered question for a non-test section, creating the report on first use
        // with the current task id.
        val link=getCurrentLinkData()
        if (linkStudyReportMap.isEmpty()) {
            val linkReport = LessonPrefs.linkStudyReportJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }
        var temp = linkStudyReportMap[link.type]
        if (temp == null) {
            temp = DalvaLorUploadLinkDataBean(link.courseDetailId, getClassSchId(), 0, 0, link.id, 0, "", mutableListOf(), taskId = currentSectionTaskId)
            linkStudyReportMap[link.type] = temp
        }
        if (temp.questions == null) {
            temp.questions = mutableListOf()
        }

        // A question with the same id replaces the old one. Its counts are subtracted first so
        // that each question counts once. Example: starCnt is 5 and the saved q7 has 2 stars;
        // saving q7 again with 3 stars gives 5 - 2 + 3 = 6.
        var index = temp.questions?.firstOrNull { it.id == questionData.id }
        if (index != null) {
            temp.starCnt -= index.starCnt
            temp.speakCnt -= index.speakCnt
            temp.questions?.remove(index)
        }
        temp.starCnt += questionData.starCnt
        temp.speakCnt += questionData.speakCnt
        temp.questions?.add(questionData)
        // 检查是否是最后一个题目环节 - 通过检查下一个内容是否为报告
        if (nextLinkIsReport()) {
            // 设置reportSectionId为下一个内容的id
            temp.reportCourseSectionId = lessonResourceDetailBean!!.sections[getCurrentLinkPosition() + 1].id
        }
        // Persisted after every question, so a partly finished section can be restored.
        LessonPrefs.linkStudyReportJson = linkStudyReportMap.toJson()
    }

    //测试类环节的答案数据
    fun saveTestLinkAnswerData(questionData: DalvaLorUploadLinkDataBean.Question, testAnswer: LessonResourceDetailBean.Section.Resource.TestAnswer) {
        // Collects answers one by one and builds the section report only when the set is complete.
        val link=getCurrentLinkData()
        //先初始化答题映射
        if (linkStudyReportMap.isEmpty()) {
            val linkReport = LessonPrefs.linkStudyReportJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }
        // Both answer maps are restored from their own preference keys before new entries are
        // added.
        if (testLinkQuestionAnswerMap.isEmpty()) {
            val linkReport = LessonPrefs.testAnswerJson
            val type = object : TypeToken<MutableMap<Int, LessonResourceDetailBean.Section.Resource.TestAnswer>>() {}.type
            testLinkQuestionAnswerMap = linkReport?.let { getGson().fromJson<MutableMap<Int, LessonResourceDetailBean.Section.Resource.TestAnswer>>(it, type) } ?: mutableMapOf()
        }
        if (testLinkQuestionDataMap.isEmpty()) {
            val linkReport = LessonPrefs.questionJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean.Question>>() {}.type
            testLinkQuestionDataMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean.Question>>(it, type) } ?: mutableMapOf()
        }

        var temp = linkStudyReportMap[link.type]
        if (temp == null) {
            temp = DalvaLorUploadLinkDataBean(link.courseDetailId, getClassSchId(), 0, 0,
                link.id, 0, "", mutableListOf(), taskId = currentSectionTaskId)
            linkStudyReportMap[link.type] = temp
        }
        if (temp.questions == null) {
            temp.questions = mutableListOf()
        }
        // A repeat answer to the same question id overwrites the earlier one and does not increase
        // the count.
        testLinkQuestionDataMap[questionData.id] = questionData
        testLinkQuestionAnswerMap[questionData.id] = testAnswer
        // The rebuild needs both maps to hold as many entries as the section has resources.
        // Example: with 5 resources, the first 4 answers are only stored, and the 5th triggers the
        // rebuild.
        if (testLinkQuestionAnswerMap.size == link.resources.size && testLinkQuestionDataMap.size == link.resources.size) {
            temp.questions?.clear()
            // Totals are reset and summed again from every stored question, so repeated calls
            // cannot double-count.
            var index = 0
            temp.starCnt = 0
            temp.speakCnt = 0
            temp.spendTime = 0
            // The i-th entry in the map's iteration order is paired with resources[i]. The answer
            // is written into the cached bean's section, not into the copy.
            testLinkQuestionDataMap.forEach {
                temp.starCnt += it.value.starCnt
                temp.speakCnt += it.value.speakCnt
                temp.spendTime += it.value.spendTime
                temp.questions?.add(it.value)
                link.resources[index].testAnswer = testLinkQuestionAnswerMap[it.key]
                index += 1
            }
            // attach holds the resources serialised with their answers filled in.
            temp.attach = link.resources.toJson()
            if (nextLinkIsReport()) {
                temp.reportCourseSectionId = lessonResourceDetailBean!!.sections[getCurrentLinkPosition() + 1].id
            }
        }
        // All three maps are saved on every call, complete or not.
        LessonPrefs.linkStudyReportJson = linkStudyReportMap.toJson()
        LessonPrefs.questionJson=testLinkQuestionDataMap.toJson()
        LessonPrefs.testAnswerJson = testLinkQuestionAnswerMap.toJson()
    }

    fun getCurrentLinkPosition(): Int {
        // A negative field means the position was reset. The stored position is returned without
        // being written back to the field.
        if (currentLinkPosition < 0) {
            return LessonPrefs.currentLinkPosition
        }
        return currentLinkPosition
    }

    fun getClassSchId(): Int {
        // -1 marks "not loaded", so the value is taken from LessonPrefs once and then kept.
        if (classSchId == -1) {
            classSchId = LessonPrefs.classSchId
        }
        return classSchId
    }

    fun getCourseDetailId(): Int {
        if (courseDetailId == -1) {
            courseDetailId = LessonPrefs.courseDetailId
        }
        return courseDetailId
    }

    fun nextLink() {
        // 埋点：点击进入下一个环节，module_id为当前环节的type值
        var currentLink = getCurrentLinkData()
        // Records the analytics event with the section being left, before the position changes.
        UmengAnalytics.trackEventWithParams(
            ActivityStack.currentActivity, "btn_next", mapOf("module_id" to currentLink.type.toString()))

        // Loads the saved reports so that startStudy below keeps the other sections' entries.
        if (linkStudyReportMap.isEmpty()) {
            val linkReport = LessonPrefs.linkStudyReportJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }
        // On the last section, no new section is started: a test section opens the test report
        // screen, and any other opens the AI report screen.
        if (getCurrentLinkPosition() == lessonResourceDetailBean!!.sections.size - 1) {
            if (getCurrentLinkType() == 209) {
                ActivityStack.currentActivity.startActivityForResult(Intent(ActivityStack.currentActivity, TestReportActivity::class.java), -1)
            } else {
                ActivityStack.currentActivity.startActivityForResult(Intent(ActivityStack.currentActivity, AIReportActivity::class.java), -1)
            }
        } else {
            // Copies the effective position into the field, which matters after a reset that left
            // it at -1.
            currentLinkPosition = getCurrentLinkPosition()
            currentLinkPosition += 1
            // A type outside the accepted set undoes the step, closes the current screen, shows a
            // toast asking the user to update the app, and returns without saving the position.
            if(!containsLinkType(getCurrentLinkType())){
                currentLinkPosition--
                ActivityStack.popActivity()
                ToastUtil.showIconToast("当前版本不支持此环节，需要更新客户端到最新版本")
                return
            }
            // The next section's report and task id are opened before its cover screen starts.
            startStudy()
            val intent = Intent(ActivityStack.currentActivity, getCoverActivityByType(getCurrentLinkType()))
            ActivityStack.currentActivity.startActivity(intent)
        }
        // Both branches close the current screen. The position saved afterwards is the new one, or
        // the unchanged last one.
        ActivityStack.popActivity()
        LessonPrefs.currentLinkPosition = getCurrentLinkPosition()
    }

    // 210：报告环节，211：测试报告环节
    fun nextLinkIsReport(): Boolean {
        if (lessonResourceDetailBean == null) {
            val lessonStr = LessonPrefs.lessonResourceDetailJson
            lessonResourceDetailBean = lessonStr?.parseJson(LessonResourceDetailBean::class.java)
        }
        // Bounds check. Example: with 6 sections at position 5, 6 < 6 is false, so the result is
        // false and nothing is indexed past the end.
        return if (getCurrentLinkPosition() + 1 < (lessonResourceDetailBean?.sections?.size ?: 0)) {
            when (lessonResourceDetailBean!!.sections[getCurrentLinkPosition() + 1].type) {
                210, 211 -> true
                else -> false
            }
        } else {
            false
        }
    }

    /**
     * 环节重新学习
     * 清空当前环节的学习报告
     */
    fun clearCurrentLinkStudyReport() {
        // Any exception in the body is caught and dropped, so callers never see a failure from
        // here.
        try {
            // 确保数据已加载
            if (linkStudyReportMap.isEmpty()) {
                val linkReport = LessonPrefs.linkStudyReportJson
                val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
                linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
            }

            // 检查是否为测试类环节
            if (currentLinkIsTest()) {
                // 清空测试类环节的答题数据
                if (testLinkQuestionAnswerMap.isEmpty()) {
                    val linkReport = LessonPrefs.testAnswerJson
                    val type = object : TypeToken<MutableMap<Int, LessonResourceDetailBean.Section.Resource.TestAnswer>>() {}.type
                    testLinkQuestionAnswerMap = linkReport?.let { getGson().fromJson<MutableMap<Int, LessonResourceDetailBean.Section.Resource.TestAnswer>>(it, type) } ?: mutableMapOf()
                }
                if (testLinkQuestionDataMap.isEmpty()) {
                    val linkReport = LessonPrefs.questionJson
                    val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean.Question>>() {}.type
                    testLinkQuestionDataMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean.Question>>(it, type) } ?: mutableMapOf()
                }
                // The preferences are set to null as well, so later lazy loads do not bring the
                // old answers back.
                testLinkQuestionDataMap.clear()
                testLinkQuestionAnswerMap.clear()
                LessonPrefs.questionJson = null
                LessonPrefs.testAnswerJson = null
            }
            // 清空学习报告及本地数据
            linkStudyReportMap.remove(getCurrentLinkData().type)
            LessonPrefs.linkStudyReportJson = linkStudyReportMap.toJson()
        } catch (e: Exception) {
        }
    }

    /**
     * Maps a section type to the screen that plays it. Types not listed give null.
     */
    private fun getSectionActivityByType(sectionType: Int): Class<*>? {
        return when (sectionType) {
            201, 202 -> EpisodeVideoPlayActivity::class.java
            203 -> WordPlayActivity::class.java
            204 -> LetterActivity::class.java
            205, 206 -> QuizActivity::class.java
            207 -> {
                // For types 207 and 208, the start screen opens when any resource has type 1;
                // otherwise the play screen opens directly.
                if (getCurrentLinkResourceData().any { it.type == 1 }) StoryStartActivity::class.java else StoryPlayActivity::class.java
            }

            208 -> {
                if (getCurrentLinkResourceData().any { it.type == 1 }) SpeakingStartActivity::class.java else SpeakingActivity::class.java
            }

            209 -> TestActivity::class.java
            210 -> AIReportActivity::class.java
            211 -> TestReportActivity::class.java
            else -> null
        }
    }

    fun restart() {
        // Replays the current section: logs the review event, drops its report, opens a new one
        // and reopens the section's screen.
        var currentLink = getCurrentLinkData()
        UmengAnalytics.trackEventWithParams(
            ActivityStack.currentActivity, "btn_review", mapOf("module_id" to currentLink.type.toString()))

        if (linkStudyReportMap.isEmpty()) {
            val studyReport = LessonPrefs.linkStudyReportJson
            var type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = studyReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }

        // Set to null rather than removed; startStudy then puts a fresh report under this key.
        linkStudyReportMap[getCurrentLinkData().type] = null
        startStudy()
        // For a type with no screen, the method returns here after startStudy has run, without
        // opening or closing any screen.
        val intent = Intent(ActivityStack.currentActivity, getSectionActivityByType(getCurrentLinkType()) ?: return)
        ActivityStack.currentActivity.startActivity(intent)
        ActivityStack.popActivity()
    }

    /**
     * Types 201 and 202 use the landscape cover, 210 and 211 go straight to their report screens,
     * and every other type uses the portrait cover.
     */
    private fun getCoverActivityByType(sectionType: Int): Class<*> {
        return when (sectionType) {
            201, 202 -> LandscapeChapterCoverActivity::class.java
            210 -> AIReportActivity::class.java
            211 -> TestReportActivity::class.java
            else -> ChapterCoverActivity::class.java
        }
    }

    fun reset() {
        lessonEnName=""
        classSchId = -1
        currentSectionTaskId = ""
        courseDetailId = -1
        lessonResourceDetailBean = null
        lessonResourceDetailCopy = null
        // -1 makes getCurrentLinkPosition read the saved position, which stays available when the
        // preferences are not cleared.
        currentLinkPosition = -1
        linkStudyReportMap.clear()
        testLinkQuestionDataMap.clear()
        testLinkQuestionAnswerMap.clear()
        // The stored lesson state is cleared only when this check returns false; otherwise the
        // lazy loaders can still restore the lesson from it.
        if (!PackageUtils.isAlwaysFinishActivities()) {
            LessonPrefs.clear()
        }
    }

    //保存通话结束的答题报告
    fun saveHippoCallStudyReport(callVideoTime: Long){
        // Stores the call duration for the current section, creating a report without questions
        // when none exists.
        val section = getCurrentLinkData()
        if (linkStudyReportMap.isEmpty()) {
            val linkReport = LessonPrefs.linkStudyReportJson
            val type = object : TypeToken<MutableMap<Int, DalvaLorUploadLinkDataBean>>() {}.type
            linkStudyReportMap = linkReport?.let { getGson().fromJson<MutableMap<Int, DalvaLorUploadLinkDataBean?>>(it, type) } ?: mutableMapOf()
        }
        var temp = linkStudyReportMap[section.type]
        if (temp == null) {
            temp = DalvaLorUploadLinkDataBean(section.courseDetailId, getClassSchId(), 0, 0,
                section.id, 0, "", null, callVideoTime = callVideoTime)
        } else {
            temp.callVideoTime = callVideoTime
        }
        // 检查是否是最后一个题目环节 - 通过检查下一个内容是否为报告
        if (nextLinkIsReport()) {
            // 设置reportSectionId为下一个内容的id
            temp.reportCourseSectionId = lessonResourceDetailBean!!.sections[getCurrentLinkPosition() + 1].id
        }
        // Needed for the new-report branch. Re-storing an existing report is harmless.
        linkStudyReportMap[section.type] = temp
        LessonPrefs.linkStudyReportJson = linkStudyReportMap.toJson()
    }

    //判断是否是有效的环节
    private fun containsLinkType(sectionType: Int): Boolean {
        // Accepts every type from 201 through 211 inclusive, plus 215; any other type is rejected.
        for(i in 201..211){
            if(i==sectionType) return true
        }
        if(sectionType==215) return true
        return false
    }
}
