/*
 * Provides the network calls for AI course links, and each one runs on the IO dispatcher. Starting
 * study returns a task id. The upload step reads the link report held by DalvaLorManager and, for
 * some link types, fetches a missing task id through getCurrentSectionTaskId first. It then stamps
 * the end time, sends the report and clears it. The unit-test report call adds a summary chapter
 * of per-skill star averages at index 0 and stores the returned coin count.
 */
package app.mycourse.model

import app.dalvalor.DalvaLorManager
import app.config.UserSession
import app.download.toJsonRequestBody
import app.download.toRequestBody
import app.log.ErrorLogUtil
import app.net.ACZRetrofitClient
import app.net.ApiException
import app.net.awaitData
import app.utils2.getGson
import app.utils2.toJson
import com.google.gson.reflect.TypeToken
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.entity.StartStudyBean
import com.melledor.common.entity.UnitTestReportBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * AI环节的model处理
 */
class DalvaLorLinkModel  {

    /**
     * 获取AI课程当前section下的taskId，（开始学习，后端返回）
     */
    suspend fun getCurrentSectionTaskId(
        courseDetailId: Int,
        classSchId: Int,
        courseSectionId: Int
    ): StartStudyBean {
        return withContext(Dispatchers.IO){
            // The three ids go out as one JSON object body. The returned bean supplies the task id
            // that uploadLinkStudyData fills in.
            val requestMap = mapOf("courseDetailId" to courseDetailId, "classSchId" to classSchId, "courseSectionId" to courseSectionId)
            val body = requestMap.toJsonRequestBody()
            ACZRetrofitClient.instance.iApiService2.startCourseStudy(body).awaitData()
        }
    }

    /**
     * 获取答案
     */
    suspend fun getUnitTestAnswer(reportId: Int): List<LessonResourceDetailBean.Section.Resource> {
        return withContext(Dispatchers.IO) {
            val apiService = ACZRetrofitClient.instance.iApiService2
            // The data field is parsed here directly, not through awaitData. The TypeToken keeps
            // the element type, so Gson builds Resource objects instead of generic maps.
            val dataJson = apiService.getTestAnswer(reportId).data
            getGson().fromJson<List<LessonResourceDetailBean.Section.Resource>>(dataJson, object :
                TypeToken<List<LessonResourceDetailBean.Section.Resource>>() {}.type)
        }
    }

    /**
     * 获取单元测试报告数据
     */
    suspend fun getUnitTestReportData(reportId: Int): UnitTestReportBean {
        return withContext(Dispatchers.IO){
            val apiService = ACZRetrofitClient.instance.iApiService2
            val unitTestCeportModel =
                apiService.getUnitTestReport(reportId).awaitData<UnitTestReportBean>()
            // The two lists are parallel: entry i describes the i-th chapter as it was before the
            // summary row is inserted.
            val typeList = ArrayList<String>()
            val valueList = ArrayList<Int>()
            unitTestCeportModel.chapterReports.forEach {
                // Types 1 to 4 become the listening, speaking, reading and writing labels. Any
                // other type gets an empty label so the lists stay aligned.
                val type = when (it.type) {
                    1 -> "听力"
                    2 -> "口语"
                    3 -> "阅读"
                    4 -> "写作"
                    else -> ""
                }
                typeList.add(type)
                // A null star count is treated as zero.
                val starCnt = it.starCnt ?: 0
                // A missing or empty question list counts as one question, e.g. 7 stars, 3 questions gives
                // 2.33, rounded to 2.
                val questionCnt = it.questionReports?.size?.takeIf { size -> size > 0 } ?: 1
                valueList.add((starCnt / questionCnt.toFloat()).roundToInt())
            }
            // The summary row is inserted after the loop, so it is not averaged itself. Every real
            // chapter shifts down by one, and readers of chapterReports see the summary first.
            unitTestCeportModel.chapterReports.add(0, UnitTestReportBean.ChapterReport(null, null, null, null, typeList, valueList, 0))
            // As a side effect, fetching the report also updates the session coin count.
            UserSession.CoinManager.setCoinCnt(unitTestCeportModel.coinCnt)
            //返回结果
            unitTestCeportModel
        }
    }

    /**
     * 上报AI课程各个环节的学习记录
     */
    suspend fun uploadLinkStudyData(): Boolean {
        return withContext(Dispatchers.IO){
            val currentReport = DalvaLorManager.instance.currentLinkStudyReport
            // A missing report is logged and then thrown, so callers get an exception rather than
            // false.
            if (currentReport == null) {
                ErrorLogUtil.instance.saveErrorLog(
                    4,
                    40017,
                    "本地保存的环节学习记录为空",
                    ""
                )
                throw NullPointerException("本地保存的环节学习记录为空")
            }
            //部分环节需要先获取请求的taskid
            when (DalvaLorManager.instance.getCurrentLinkType()) {
                // Link types 205, 206, 208 and 209 need a task id. When it is null or blank, an
                // extra network call fetches it, and that call sits outside the try below, so its
                // failures are not logged here.
                205,
                206,
                208,
                209 -> {
                    if (currentReport.taskId == null || currentReport.taskId!!.isBlank()) {
                        currentReport.taskId = getCurrentSectionTaskId(
                            currentReport.courseDetailId,
                            currentReport.classSchId,
                            currentReport.courseSectionId
                        ).taskId
                    }
                }
            }
            try {
                val endTime = System.currentTimeMillis()
                // The end time is set just before the report is serialized, so it records when the
                // upload was attempted.
                currentReport.endTime = endTime
                val requestBody = currentReport.toJson().toRequestBody()
                ACZRetrofitClient.instance.iApiService2.saveReport(requestBody).awaitData<Any>()
                // The report is cleared only after saveReport returns, so a failed upload leaves
                // it in the manager.
                DalvaLorManager.instance.clearCurrentLinkStudyReport()
                // The method returns true here, and every failure path throws, so it never returns
                // false.
                true
            } catch (e: Exception) {
                // An ApiException logs its error code and timestamp. Other exceptions log only
                // their message, or an empty string when it is null.
                if (e is ApiException) {
                    ErrorLogUtil.instance.saveErrorLog(
                        4,
                        40017,
                        e.errorMessage,
                        "courseDetailId${DalvaLorManager.instance.courseDetailId} , sectionId${DalvaLorManager.instance.currentLinkData.id} , errorCode = ${e.errorCode}",
                        e.currentTimestamp,
                        DalvaLorManager.instance.courseDetailId
                    )
                } else {
                    ErrorLogUtil.instance.saveErrorLog(
                        4,
                        40017,
                        e.message ?: "",
                        "courseDetailId${DalvaLorManager.instance.courseDetailId} , sectionId${DalvaLorManager.instance.currentLinkData.id}",
                        courseDetailId = DalvaLorManager.instance.courseDetailId
                    )
                }
                // The exception is rethrown after logging so the caller still sees the failure.
                throw e
            }
        }
    }

}
