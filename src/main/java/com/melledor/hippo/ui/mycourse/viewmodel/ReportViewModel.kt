/*
 * Loads, publishes and shares a course's AI learning report and awards coins, exposing each
 * outcome to the UI through a LiveData field. Each public method starts a launchOnMain coroutine,
 * calls ReportModel or InfoModel, and posts the result. Observers read the outcome from the
 * LiveData, since no method returns it.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData
import app.mine.model.InfoModel
import app.mycourse.model.ReportModel
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.AIReportData
import com.melledor.common.entity.AddCoinResultBean

/**
 * 分享学习报告viewmodel
 */
class ReportViewModel : ACZBaseViewModel() {
    private val mReportModel: ReportModel = ReportModel()
    val mAIReportDataLiveData: MutableLiveData<AIReportData> = MutableLiveData()
    val mPublishAIReportLiveData: MutableLiveData<Boolean> = MutableLiveData()

    //分享反馈结果
    val mShareFeedBackLiveData: MutableLiveData<Boolean> = MutableLiveData()

    //增加金币
    val mAddCoinLiveData: MutableLiveData<AddCoinResultBean> = MutableLiveData()

    private val mInfoModel = InfoModel()

    fun getAIReportData(id: Int) {
        launchOnMain {
            // The launchOnIO block's return value becomes data, so posting waits for the model
            // call to finish.
            val data = launchOnIO {
                mReportModel.getAIReportData(id)
            }
            mAIReportDataLiveData.postValue(data)
        }
    }

    /**
     * 发布分享
     */
    fun publishAIReport(id: Int) {
        launchOnMain {
            val result = launchOnIO {
                return@launchOnIO mReportModel.publishAIReport(id)
            }
            // Only the success flag is posted; the rest of the result is dropped.
            mPublishAIReportLiveData.postValue(result.success)
        }
    }

    /**
     * 分享反馈
     */
    fun shareFeedBack(classId: Int, courseId: Int) {
        launchOnMain {
            val result = launchOnIO { mInfoModel.shareFeedBack(classId, courseId) }
            mShareFeedBackLiveData.postValue(result.success)
        }
    }

    /**
     * 添加金币
     */
    fun addCoin(count: Int, courseDetailId: Int, courseSectionId: Int) {
        launchOnMain {
            // Unlike the other methods, addCoin runs directly inside launchOnMain, and its whole
            // result is posted.
            mAddCoinLiveData.postValue(mInfoModel.addCoin(count, courseDetailId, courseSectionId))
        }
    }
}
