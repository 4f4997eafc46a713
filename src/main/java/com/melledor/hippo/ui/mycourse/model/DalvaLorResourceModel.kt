/*
 * Loads a course's lesson detail and lesson resource data from the network or the local database,
 * and downloads the lesson's resource files into a per-course folder. Database rows are keyed by
 * the current user id and the course id joined with an underscore, so each user has separate
 * cached copies. Network results for lesson detail are written to the database right away. A
 * resource row is first inserted when downloadAllLessonResource completes, and
 * saveLessonResourceToDatabase can only update a row that already exists. Files go to the resource
 * directory under the subfolder "hippo" plus the course id.
 */
package com.melledor.hippo.ui.mycourse.model

import com.liulishuo.okdownload.DownloadContext
import app.module.base.ACZBaseModel
import app.config.UserSession
import app.constant.PathConst
import com.melledor.common.database.HippoDatabase
import app.entity.LessonDetailEntity
import app.entity.LessonResourceEntity as LessonResourceDatabaseEntity
import app.download.OKDownloadUtil as OkDownloadUtil
import com.melledor.common.entity.LessonDetailBean
import com.melledor.common.entity.LessonResourceDetailBean
import app.net.ACZRetrofitClient
import app.net.awaitData
import app.net.awaitResult
import com.melledor.common.network.BaseResult
import app.utils2.deleteDir
import app.utils2.parseJson
import app.utils2.toJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @Description: 课程相关api请求数据层
 */
class DalvaLorResourceModel : ACZBaseModel() {

    //课程资源保存的文件夹路径
    private val mCourseDataSavePath: String = PathConst.dalvaLorResourceDir

    /**
     * 从数据库中获取课程详情
     * @param courseDetailId Int
     * @return LessonDetailBean?
     */
    suspend fun getLessonDetailFromDatabase(courseDetailId: Int): LessonDetailBean? =
        withContext(Dispatchers.IO) {
            // The key is built the same way as when the row is written, for example user 7 and
            // course 12 give "7_12"; a missing row or a null detail string yields null.
            HippoDatabase.getInstance().LessonDetailDao()
                .getByKey("${UserSession.getUserId()}_$courseDetailId")
                ?.lessonDetail?.let {
                    // The stored value is the JSON written by getLessonDetailFromNetwork, turned
                    // back into a LessonDetailBean.
                    parseJson(it, LessonDetailBean::class.java)
                }
        }

    /**
     * 根据课程id获取课程详情
     * @param courseDetailId Int
     * @return BaseResult<LessonDetailBean>
     */
    suspend fun getLessonDetailFromNetwork(courseDetailId: Int): BaseResult<LessonDetailBean> =
        withContext(Dispatchers.IO) {
            awaitResult(ACZRetrofitClient.getIApiService2().getLessonDetail(courseDetailId)).also {
                // The detail is cached only when the response carries data; the whole BaseResult
                // is still returned to the caller either way.
                it.data?.let { detail ->
                    HippoDatabase.getInstance().LessonDetailDao().insert(
                        LessonDetailEntity(
                            key = "${UserSession.getUserId()}_$courseDetailId",
                            lessonDetail = toJson(detail)
                        )
                    )
                }
            }
        }

    /**
     * Returns the raw row, including its key and resource version, rather than the parsed bean.
     */
    suspend fun getLessonResourceDatabaseEntity(courseDetailId: Int): LessonResourceDatabaseEntity? =
        withContext(Dispatchers.IO) {
            HippoDatabase.getInstance().LessonResourceDao()
                .getByKey("${UserSession.getUserId()}_$courseDetailId")
        }

    /**
     * 从数据库中获取课程资源信息
     * @param courseDetailId Int
     * @return LessonResourceDetailBean?
     */
    suspend fun getLessonResourceFromDatabase(courseDetailId: Int): LessonResourceDetailBean? =
        withContext(Dispatchers.IO) {
            HippoDatabase.getInstance().LessonResourceDao()
                .getByKey("${UserSession.getUserId()}_$courseDetailId")
                ?.lessonResourceDetail?.let {
                    // Parses the JSON string that downloadAllLessonResource or
                    // saveLessonResourceToDatabase stored.
                    parseJson(it, LessonResourceDetailBean::class.java)
                }
        }

    /**
     * 从网上获取课程资源数据
     * @param courseDetailId Int
     * @return LessonResourceDetailBean
     */
    suspend fun getLessonResourceFromNetwork(courseDetailId: Int): LessonResourceDetailBean =
        withContext(Dispatchers.IO) {
            val resultAll = awaitData(ACZRetrofitClient.getIApiService2().getCourseResource(courseDetailId))
            // The second request returns the ids of sections the user has completed, and it is
            // used to mark progress on the first result.
            val resultAllSection = awaitData(ACZRetrofitClient.getIApiService2().listCourseSections(courseDetailId))
            resultAll.also { lessonResourceDetailBean ->
                lessonResourceDetailBean.sections.forEachIndexed { sectionIndex, section ->
                    section.title =
                        section.title.substring(0, 1).toUpperCase() + section.title.substring(1)
                    //是否已完成
                    section.complete = resultAllSection.sectionIds.contains(section.id)
                    //是否已解锁
                    section.unlocked = sectionIndex <= resultAllSection.sectionIds.size
                    // A resource is flagged as the first of its type when it opens the list or its
                    // exercisesType differs from the one before it, so types A, A, B, A give true,
                    // false, true, true.
                    section.resources?.forEachIndexed { questionIndex, resource ->
                        resource.theFirstQuestionOfThisType = if (questionIndex == 0) {
                            true
                        } else {
                            section.resources?.get(questionIndex - 1)?.exercisesType != resource.exercisesType
                        }
                    }
                }
                // All sections count as complete when the completed-id count equals the section
                // count, for example 5 sections and 5 ids.
                lessonResourceDetailBean.hasAllSectionComplete =
                    lessonResourceDetailBean.sections.size == resultAllSection.sectionIds.size
            }
        }

    /**
     * 判断课程资源文件是否存在
     * @return Boolean
     */
    fun isLessonResourceFolderExists(courseDetailId: Int): Boolean {
        // Only checks that the course folder exists, not what it contains.
        return File("$mCourseDataSavePath/hippo$courseDetailId").exists()
    }

    /**
     * 保存课程资源信息到数据库
     */
    suspend fun saveLessonResourceToDatabase(
        courseDetailId: Int,
        lessonResourceDetailBean: LessonResourceDetailBean
    ) {
        withContext(Dispatchers.IO) {
            // Nothing is written when no row exists yet for this user and course.
            getLessonResourceDatabaseEntity(courseDetailId)?.let {
                HippoDatabase.getInstance().LessonResourceDao().updateLessonResourceDetail(
                    it.key,
                    toJson(lessonResourceDetailBean)
                )
            }
        }
    }

    /**
     * 删除课程资源文件
     * @return Boolean
     */
    fun deleteLessonResourceFolder(courseDetailId: Int): Boolean {
        return deleteDir(File("$mCourseDataSavePath/hippo$courseDetailId"))
    }

    /**
     * Files are saved under the course folder and downloaded in sequence because isSerial is true.
     */
    fun downloadResources(
        courseId: Int,
        resourceUrls: List<String>,
        startBlock: (DownloadContext) -> Unit = {},
        progressUpdateBlock: (Int) -> Unit = {},
        completeBlock: ((successUrls: List<String>, failureUrls: List<String>) -> Unit)? = null,
        errorBlock: ((Exception) -> Unit)? = null,
        crcCheckFailureBlock: ((String) -> Unit)? = null
    ) {
        OkDownloadUtil.downloadLessonResource(
            "$mCourseDataSavePath/hippo$courseId",
            resourceUrls,
            startBlock,
            progressUpdateBlock,
            completeBlock,
            errorBlock,
            isSerial = true
        )
    }

    /**
     * 判断课程资源是否已全部下载
     */
    suspend fun isAllLessonResourceDownload(lessonResourceDetailBean: LessonResourceDetailBean?) =
        withContext(Dispatchers.IO) {
            // Returns false when there is no bean or when the course folder is missing.
            if (lessonResourceDetailBean != null
                && isLessonResourceFolderExists(lessonResourceDetailBean.id)
            ) {
                val folder = File("$mCourseDataSavePath/hippo${lessonResourceDetailBean.id}")
                val fileNames: List<String> =
                    folder.listFiles()?.map { it.name } ?: emptyList()
                // A URL counts as downloaded when its last path segment matches a file name in the
                // folder, so "a/b/c.mp3" needs a file named "c.mp3"; an empty URL list gives true.
                lessonResourceDetailBean.resourceUrls.all {
                    it.substringAfterLast("/") in fileNames
                }
            } else {
                false
            }
        }

    /**
     * Downloads the files the course still lacks, then stores the bean and resourceVersion as a
     * fresh database row once the download finishes.
     */
    suspend fun downloadAllLessonResource(
        resourceVersion: Int,
        lessonResourceDetailBean: LessonResourceDetailBean,
        isAllDownload: Boolean = false,
        startBlock: (DownloadContext) -> Unit = {},
        progressUpdateBlock: (Int) -> Unit = {},
        completeBlock: ((successUrls: List<String>, failureUrls: List<String>) -> Unit)? = null,
        errorBlock: ((Exception) -> Unit)? = null,
        crcCheckFailureBlock: ((String) -> Unit)? = null
    ) {
        withContext(Dispatchers.IO) {
            val folder = File("$mCourseDataSavePath/hippo${lessonResourceDetailBean.id}")
            //过滤已下载好的文件
            val downloadUrls = when {
                // With isAllDownload set, or with no folder yet, every URL is downloaded again.
                isAllDownload || !folder.exists() -> lessonResourceDetailBean.resourceUrls
                else -> {
                    val fileNames = folder.listFiles()?.map { it.name }
                    // When the folder cannot be listed, the list stays empty and nothing is
                    // downloaded.
                    fileNames?.let {
                        lessonResourceDetailBean.resourceUrls.filter { url ->
                            url.substringAfterLast("/") !in fileNames
                        }.toMutableList()
                    } ?: emptyList()
                }
            }
            // distinct removes duplicate URLs, so a file listed twice is fetched only once.
            downloadResources(
                courseId = lessonResourceDetailBean.id,
                resourceUrls = downloadUrls.distinct().toMutableList(),
                startBlock = startBlock,
                progressUpdateBlock = progressUpdateBlock,
                completeBlock = { successUrls, failureUrls ->
                    LessonResourceDatabaseEntity(
                        key = "${UserSession.getUserId()}_${lessonResourceDetailBean.id}",
                        resourceVersion = resourceVersion,
                        lessonResourceDetail = toJson(lessonResourceDetailBean)
                    ).also {
                        // The row is inserted in its own coroutine, so it outlives the caller's
                        // scope.
                        GlobalScope.launch(Dispatchers.IO) {
                            HippoDatabase.getInstance().LessonResourceDao().insert(
                                it
                            )
                        }
                        // The caller's completeBlock runs right after the insert is launched,
                        // without waiting for it to finish.
                        completeBlock?.invoke(successUrls, failureUrls)
                    }
                },
                errorBlock = errorBlock,
                crcCheckFailureBlock = crcCheckFailureBlock
            )
        }
    }
}
