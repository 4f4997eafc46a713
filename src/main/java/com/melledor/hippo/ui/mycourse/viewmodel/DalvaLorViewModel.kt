/*
 * Loads a lesson's detail and resource list, trying the network first and falling back to the
 * local database, and publishes each result through LiveData for a screen to observe. Resource
 * lists fetched from the network are also saved to the database. isNeedTipDownload compares the
 * lesson's resource version with the stored entity to decide whether to prompt for a full
 * download, and otherwise quietly retries any missing files. download forwards the resource
 * model's callbacks into the matching LiveData fields and logs failures. All work runs inside
 * launchOnMain, and every result is delivered with postValue.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData
import com.liulishuo.okdownload.DownloadContext
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.LessonDetailBean
import com.melledor.common.entity.LessonResourceDetailBean
import app.log.ErrorLogUtil
import com.melledor.common.network.BaseResult
import app.mycourse.model.DalvaLorLinkModel
import com.melledor.hippo.ui.mycourse.model.DalvaLorResourceModel

class DalvaLorViewModel : ACZBaseViewModel() {

    /**
     * Each stream is fed by one of the download callbacks below: start, progress, completion with
     * success and failure URL lists, and error.
     */
    val mDownloadStartLiveData = MutableLiveData<DownloadContext>()
    val mDownloadProgressLiveData = MutableLiveData<Int>()
    val mDownloadCompleteLiveData = MutableLiveData<DownloadCompleteResult>()
    val mLessonDetailLiveData = MutableLiveData<BaseResult<LessonDetailBean?>?>()
    val mLessonResourceDetailLiveData = MutableLiveData<LessonResourceDetailBean?>()
    val mIsNeedTipDownloadLiveData = MutableLiveData<Boolean>()
    val mDownloadErrorLiveData = MutableLiveData<Exception>()

    private val mDalvaLorResourceModel = DalvaLorResourceModel()
    private val mDalvaLorLinkModel = DalvaLorLinkModel()

    fun getLessonDetail(courseDetailId: Int) {
        launchOnMain {
            var lessonDetail: BaseResult<LessonDetailBean?>? = null
            try {
                val networkBaseResult = mDalvaLorResourceModel.getLessonDetailFromNetwork(courseDetailId)
                // The network result is copied field by field into a new BaseResult, with a null
                // errorMessage turned into an empty string.
                lessonDetail = BaseResult(
                    networkBaseResult.errorCode,
                    networkBaseResult.errorMessage.orEmpty(),
                    networkBaseResult.currentTime,
                    networkBaseResult.currentTimestamp,
                    networkBaseResult.success,
                    networkBaseResult.data
                )
            } catch (e: Exception) {
                mException.postValue(e)
            }
            // lessonDetail is null only when the network call threw, so a network response with
            // null data is still posted as it is and does not fall back to the database.
            if (lessonDetail != null) {
                mLessonDetailLiveData.postValue(lessonDetail)
            } else {
                val databaseBaseResult = mDalvaLorResourceModel.getLessonDetailFromDatabase(courseDetailId)
                // The cached detail is wrapped with code 0, an empty message, the current time and
                // success true, so observers cannot tell cached data from network data by the
                // success flag.
                mLessonDetailLiveData.postValue(
                    BaseResult(
                        0,
                        "",
                        "",
                        System.currentTimeMillis(),
                        true, databaseBaseResult
                    )
                )
            }
        }
    }

    fun getLessonResource(courseDetailId: Int) {
        launchOnMain {
            var lessonResourceDetailBean: LessonResourceDetailBean? = null
            // A failed save is only reported and the network bean is kept, while a failed fetch
            // skips the save altogether.
            try {
                lessonResourceDetailBean = mDalvaLorResourceModel.getLessonResourceFromNetwork(courseDetailId)
                try {
                    mDalvaLorResourceModel.saveLessonResourceToDatabase(courseDetailId, lessonResourceDetailBean)
                } catch (e: Exception) {
                    // 保存数据库出错
                    mException.postValue(e)
                }
            } catch (e: Exception) {
                mException.postValue(e)
            }
            // This covers both a thrown fetch and a fetch that returned null.
            if (lessonResourceDetailBean == null) {
                lessonResourceDetailBean = mDalvaLorResourceModel.getLessonResourceFromDatabase(courseDetailId)
            }
            mLessonResourceDetailLiveData.postValue(lessonResourceDetailBean)
        }
    }

    fun isNeedTipDownload(lessonDetail: LessonDetailBean, lessonResourceDetail: LessonResourceDetailBean?) {
        launchOnMain {
            val lessonResourceDatabaseEntity = mDalvaLorResourceModel.getLessonResourceDatabaseEntity(lessonDetail.courseDetail.courseDetailId)
            // With no passed resource list or no stored entity, there is nothing to compare, so
            // the user is prompted to download.
            if (lessonResourceDetail == null || lessonResourceDatabaseEntity == null) {
                // 没有本地数据，需要下载
                mIsNeedTipDownloadLiveData.postValue(true)
                return@launchOnMain
            }
            // 有本地数据
            val localResourceVersion = lessonResourceDatabaseEntity.resourceVersion
            // For example, a lesson version of 3 against a local version of 2 deletes the folder
            // and prompts, while an equal or lower version does not prompt.
            if (lessonDetail.resourceVersion > localResourceVersion) {
                // 版本有更新，重新下载
                mDalvaLorResourceModel.deleteLessonResourceFolder(lessonDetail.courseDetail.courseDetailId)
                mIsNeedTipDownloadLiveData.postValue(true)
                return@launchOnMain
            }
            // 版本没有更新，无需下载全部资源
            mIsNeedTipDownloadLiveData.postValue(false)
            // 但是可能部分资源下载失败，需要尝试重新下载
            val isAllLessonResourceDownload = mDalvaLorResourceModel.isAllLessonResourceDownload(lessonResourceDetail)
            // After posting false, a partial download is started in the background with
            // isAllDownload false.
            if (!isAllLessonResourceDownload) {
                // 尝试重新进行下载
                download(lessonDetail.resourceVersion, lessonResourceDetail, false)
            }
        }
    }

    fun download(resourceVersion: Int, lessonResourceDetailBean: LessonResourceDetailBean, isAllDownload: Boolean = false) {
        launchOnMain {
            // An empty URL list is only logged, and the download call below still runs.
            if (lessonResourceDetailBean.resourceUrls.isEmpty()) {
                ErrorLogUtil.saveErrorLog(4, 40008, "资源链接为空", "courseDetailId:${lessonResourceDetailBean.id}", courseDetailId = lessonResourceDetailBean.id)
            }
            mDalvaLorResourceModel.downloadAllLessonResource(resourceVersion, lessonResourceDetailBean, isAllDownload, {
                mDownloadStartLiveData.postValue(it)
            }, {
                mDownloadProgressLiveData.postValue(it)
            }, { successList, errorList ->
                mDownloadCompleteLiveData.postValue(DownloadCompleteResult(successList, errorList))
            }, {
                ErrorLogUtil.saveErrorLog(4, 40009, "资源下载失败($it)", "courseDetailId:${lessonResourceDetailBean.id}", courseDetailId = lessonResourceDetailBean.id)
                mDownloadErrorLiveData.postValue(it)
            }, {
                // CRC failures are only logged and reach no LiveData.
                ErrorLogUtil.saveErrorLog(4, 40010, "资源crc校验失败($it)", courseDetailId = lessonResourceDetailBean.id)
            })
        }
    }



    /**
     * Carries the per-URL outcome of one download run to the observer.
     */
    data class DownloadCompleteResult(
            val successUrls: List<String>,
            val failureUrls: List<String>
    )
}
