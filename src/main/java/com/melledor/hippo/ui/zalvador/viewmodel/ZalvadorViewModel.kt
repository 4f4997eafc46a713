/*
 * Fetches the data for the works screens and the picture-book replay from two models and gives
 * each result to the screens as LiveData. Each public method starts one coroutine, calls a model
 * and posts the answer. List and detail results keep their BaseResult wrapper, while replay data
 * is posted bare. For replay, loadZalvaDorInfo runs first and posts the book, the work and a
 * download flag. The screen then passes those values to downloadZalvaDor, and each stage of that
 * download has its own LiveData. The load methods try the local database before the server.
 */
package com.melledor.hippo.ui.zalvador.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.CommentRecordBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.common.entity.ReportShareInfo
import com.melledor.common.entity.ReportWallBean
import com.melledor.common.entity.ReportWorksBean
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.network.BaseResult
import zalvador.model.RepeatWorksModel
import zalvador.model.ZalvaDorModel
import java.io.File

/**
 * 绘本回放与作品墙: the works wall, work detail, comment records and the picture-book replay screens.
 * Model callbacks arrive on the IO dispatcher, so every result is posted.
 */
class ZalvadorViewModel : ACZBaseViewModel() {

    /**
     * Used for book resources, the local tables of works, and file downloads.
     */
    private val mZalvaDorModel = ZalvaDorModel()
    /**
     * Used for the works lists, likes, comment and play status, and share info.
     */
    private val mRepeatWorksModel = RepeatWorksModel()

    // 我的作品 / 作品墙 / 点评记录
    val myWorksData = MutableLiveData<BaseResult<List<ReportWorksBean>>>()
    val worksWallData = MutableLiveData<BaseResult<List<ReportWallBean>>>()
    /**
     * Gets whatever the failure block of getWorksWall receives. It is typed Any, so observers must
     * not assume a particular exception type.
     */
    val worksWallError = MutableLiveData<Any>()
    val commentRecordsResult = MutableLiveData<BaseResult<List<CommentRecordBean>>>()
    val commentRecordsError = MutableLiveData<Any>()
    /**
     * Only ever set to true, so observers react to each posting rather than to the value itself.
     */
    val likeSuccess = MutableLiveData<Boolean>()
    val unlikeSuccess = MutableLiveData<Boolean>()
    // null: the work is not stored locally
    val localReportDetail = MutableLiveData<ReportDetailBean>()
    val reportDetailResult = MutableLiveData<BaseResult<ReportDetailBean>>()
    val audioDownloadFinished = MutableLiveData<Any>()
    val audioDownloadFailed = MutableLiveData<Boolean>()
    val commentAudioFile = MutableLiveData<File>()
    val playStatusUpdated = MutableLiveData<Boolean>()

    // 绘本回放
    private val mZalvaDorResource = MutableLiveData<ZalvaDorResourceBean>()
    private val mReportDetail = MutableLiveData<ReportDetailBean>()
    private val mNeedDownload = MutableLiveData<Boolean>()
    private val mDownloadStart = MutableLiveData<Boolean>()
    private val mDownloadProgress = MutableLiveData<Int>()
    private val mDownloadSuccess = MutableLiveData<Boolean>()
    private val mDownloadFailed = MutableLiveData<Boolean>()
    private val mReportShareInfo = MutableLiveData<ReportShareInfo>()

    fun zalvaDorResourceLiveData(): LiveData<ZalvaDorResourceBean> = mZalvaDorResource
    fun reportDetailLiveData(): LiveData<ReportDetailBean> = mReportDetail
    fun needDownloadLiveData(): LiveData<Boolean> = mNeedDownload
    fun downloadStartLiveData(): LiveData<Boolean> = mDownloadStart
    fun downloadProgressLiveData(): LiveData<Int> = mDownloadProgress
    fun downloadSuccessLiveData(): LiveData<Boolean> = mDownloadSuccess
    fun downloadFailedLiveData(): LiveData<Boolean> = mDownloadFailed
    fun reportShareInfo(): LiveData<ReportShareInfo> = mReportShareInfo

    /**
     * 我的作品列表(分页)
     */
    fun getMyWorks(num: Int, row: Int) {
        launchOnMain {
            // There is no failure block here, unlike getWorksWall. If the model call throws,
            // postValue is never reached and myWorksData stays as it was.
            myWorksData.postValue(mRepeatWorksModel.getMyReportData(num, row))
        }
    }

    /**
     * 作品墙列表(分页)
     */
    fun getWorksWall(courseDetailId: Int, num: Int, row: Int) {
        launchOnMainTryCatch({
            worksWallData.postValue(mRepeatWorksModel.getReportWallList(courseDetailId, num, row))
        }, {
            worksWallError.postValue(it)
        })
    }

    /**
     * 有老师点评的我的作品(分页)
     */
    fun getCommentRecords(num: Int, row: Int) {
        launchOnMainTryCatch({
            commentRecordsResult.postValue(mRepeatWorksModel.getCommentList(num, row))
        }, {
            commentRecordsError.postValue(it)
        })
    }

    fun likeReport(id: Int) {
        launchOnMain {
            mRepeatWorksModel.likeReport(id)
            // Reached only when likeReport returns without throwing; unlikeSuccess below follows
            // the same rule.
            likeSuccess.postValue(true)
        }
    }

    fun unlikeReport(id: Int) {
        launchOnMain {
            mRepeatWorksModel.cancelLikeReport(id)
            unlikeSuccess.postValue(true)
        }
    }

    /**
     * 本地缓存的作品详情, null when the work was never downloaded
     */
    fun getLocalReportDetail(id: Int) {
        launchOnMain {
            localReportDetail.postValue(mZalvaDorModel.getReportWallResourceFromDatabase(id))
        }
    }

    /**
     * 从网络获取作品详情
     */
    fun getReportDetail(id: Int) {
        launchOnMain {
            reportDetailResult.postValue(mRepeatWorksModel.getReportWallDetail(id))
        }
    }

    /**
     * 下载作品的录音 (into the book's folder), then the work is stored locally
     */
    fun downloadReportAudios(type: Int, reportDetailBean: ReportDetailBean) {
        launchOnMain {
            // The first two callbacks are empty, so only failure and the trailing completion block
            // reach the screen. type is handed to the model unchanged.
            mZalvaDorModel.downloadUserAudios(reportDetailBean, {}, {}, {
                audioDownloadFailed.postValue(true)
            }, type) {
                audioDownloadFinished.postValue(true)
            }
        }
    }

    /**
     * 下载老师点评语音
     */
    fun downloadCommentAudio(url: String) {
        launchOnMain {
            // The file is posted as received. A failure goes to the shared mException, not to a
            // LiveData of its own.
            mZalvaDorModel.downTeacherComments(url, completeBlock = {
                commentAudioFile.postValue(it)
            }, errorBlock = {
                mException.postValue(it)
            })
        }
    }

    /**
     * 点评语音已播放
     */
    fun updateCommentPlayStatus(commentId: Int, url: String) {
        launchOnMain {
            // playStatusUpdated is posted only after the server call returns.
            mRepeatWorksModel.updatePlayStatus(commentId, url)
            playStatusUpdated.postValue(true)
        }
    }

    /**
     * 自己的作品: 点评已读
     */
    fun checkCommentRead(reportId: Int) {
        launchOnMain {
            // Nothing is posted, so the screen gets no signal when this finishes.
            mRepeatWorksModel.updateCommentStatus(reportId)
        }
    }

    /**
     * Book and work from the local cache when every file is on disk, else from the server; then
     * whether a download is needed. type 0: my work, otherwise a work of the wall.
     */
    fun loadZalvaDorInfo(type: Int, reportId: Int, zalvaDorId: Int) {
        launchOnMain {
            // Both checks must pass. && short-circuits, so if the book files are missing the work
            // files are not checked. Example: the book is complete but one recording is missing,
            // which gives false. Both values then come from the server and mNeedDownload gets
            // true.
            val downloaded = mZalvaDorModel.isAllZalvadorResourceDownload(zalvaDorId)
                    && mZalvaDorModel.isAllReportResourceDownload(type, reportId, zalvaDorId)
            if (downloaded) {
                mZalvaDorResource.postValue(mZalvaDorModel.getZalvadorResourceFromDatabase(zalvaDorId))
                // type 0 reads the table of own works and any other value reads the table of wall
                // works. The server branch below splits the same way.
                mReportDetail.postValue(
                    if (type == 0) mZalvaDorModel.getReportResourceFromDatabase(reportId)
                    else mZalvaDorModel.getReportWallResourceFromDatabase(reportId)
                )
            } else {
                mZalvaDorResource.postValue(mZalvaDorModel.getZalvaDorResource(zalvaDorId))
                mReportDetail.postValue(
                    if (type == 0) mZalvaDorModel.getMyReportDetail(reportId)
                    else mZalvaDorModel.getReportWallDetail(reportId)
                )
            }
            // Posted after the book and the work; true when anything was missing.
            mNeedDownload.postValue(!downloaded)
        }
    }

    /**
     * 下载绘本全部资源: pages, cover audio and the work's recordings
     */
    fun downloadZalvaDor(type: Int, zalvaDorResource: ZalvaDorResourceBean, reportDetail: ReportDetailBean) {
        launchOnMain {
            // postValue keeps only the latest pending value, so quick progress updates can merge
            // before the main thread reads them. Start, success and failure are separate flags.
            mZalvaDorModel.downloadAllZalvadorResource(type, zalvaDorResource, reportDetail,
                startBlock = { mDownloadStart.postValue(true) },
                progressUpdateBlock = { mDownloadProgress.postValue(it) },
                completeBlock = { mDownloadSuccess.postValue(true) },
                errorBlock = { mDownloadFailed.postValue(true) })
        }
    }

    fun loadZalvaDorResource(id: Int) {
        // The database comes first. The server is asked only when the database gives null, and its
        // answer is posted, null included.
        launchOnMain {
            mZalvaDorResource.postValue(
                mZalvaDorModel.getZalvadorResourceFromDatabase(id) ?: mZalvaDorModel.getZalvaDorResource(id)
            )
        }
    }

    /**
     * 我的作品
     */
    fun loadReportDetail(reportId: Int) {
        launchOnMain {
            // Same cache-then-server order, using the table of own works.
            mReportDetail.postValue(
                mZalvaDorModel.getReportResourceFromDatabase(reportId) ?: mZalvaDorModel.getMyReportDetail(reportId)
            )
        }
    }

    /**
     * 作品墙上的作品
     */
    fun loadOtherReportDetail(reportId: Int) {
        launchOnMain {
            // Same order, using the table of wall works.
            mReportDetail.postValue(
                mZalvaDorModel.getReportWallResourceFromDatabase(reportId) ?: mZalvaDorModel.getReportWallDetail(reportId)
            )
        }
    }

    fun reportShare(reportId: Int) {
        launchOnMain {
            // Share info is posted bare, without a BaseResult wrapper.
            mReportShareInfo.postValue(mRepeatWorksModel.getReportShareInfo(reportId))
        }
    }
}
