/*
 * Loads the data for a course page and reports each result through its own LiveData for the UI to
 * observe. Most loaders start a coroutine with launchOnMain, run the model call inside launchOnIO
 * and post what it returns. getMissionList posts from inside launchOnIO and sends failures to a
 * separate error LiveData. downloadUpdate passes four callbacks to InfoModel, and each callback
 * feeds one download LiveData.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData
import app.mine.model.InfoModel
import com.melledor.hippo.ui.mycourse.model.ClassScheduleModel
import app.mycourse.model.MyCourseModel
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.BannerBean
import com.melledor.common.entity.BoughtCourseBean
import com.melledor.common.entity.ClassScheduleListBean
import com.melledor.common.entity.MissionListBean
import com.melledor.common.entity.NoticeBean
import com.melledor.common.network.BaseResult
import java.io.File

class MyCourseViewModel : ACZBaseViewModel() {
    /**
     * Holds the whole BaseResult for a page of missions. For page 1, upcoming items are placed
     * first.
     */
    val mMissionListLiveData = MutableLiveData<BaseResult<List<MissionListBean>>>()
    /**
     * Only ever receives 0 from getMissionList's second lambda. The value carries no detail and
     * only marks that a load failed.
     */
    val mMissionErrorLiveData = MutableLiveData<Any>()
    val mMissionCardLiveData = MutableLiveData<MissionListBean>()
    val mBannerLiveData = MutableLiveData<List<BannerBean>>()
    val mNoticeLiveData = MutableLiveData<BaseResult<List<NoticeBean>>>()
    val mBoughtCourseListLiveData = MutableLiveData<List<BoughtCourseBean.UserLesson>>()
    val mClassScheduleLiveData = MutableLiveData<BaseResult<ClassScheduleListBean>>()

    private val mMyCourseModel: MyCourseModel = MyCourseModel()
    private val mClassScheduleModel: ClassScheduleModel = ClassScheduleModel()

    private val mInfoModel: InfoModel = InfoModel()
    val mDownloadStartLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val mDownloadProgressLiveData: MutableLiveData<Int> = MutableLiveData()
    val mDownloadCompleteLiveData: MutableLiveData<File> = MutableLiveData()
    val mDownloadFailureLiveData: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * 加载公告栏
     */
    fun getNotice() {
        // postValue hands the value to observers on the main thread, so it works from any
        // coroutine context.
        launchOnMain {
            val result = launchOnIO {
                mMyCourseModel.getNotice()
            }
            mNoticeLiveData.postValue(result)
        }
    }

    /**
     * 加载课完卡
     */
    fun getMissionCard(classCampId: Int,courseDetailId: Int) {
        launchOnMain {
            val result = launchOnIO {
                mMyCourseModel.getMissionCard(classCampId,courseDetailId)
            }
            mMissionCardLiveData.postValue(result)
        }
    }

    /**
     * 加载轮播图
     */
    fun getBanner() {
        launchOnMain {
            val result = launchOnIO {
                mMyCourseModel.getBannerList(5, 10)
            }
            mBannerLiveData.postValue(result)
        }
    }

    /**
     * 加载我的课表
     */
    fun getBoughtCourse() {
        launchOnMain {
            val result = launchOnIO {
                mClassScheduleModel.getBoughtCourse()
            }
            // toMutableList copies userLessons into a new list, so observers get a list that is
            // separate from the one in result.
            mBoughtCourseListLiveData.postValue(result.userLessons.toMutableList())
        }
    }

    /**
     * 加载所选课程的课表
     */
    fun getClassSchedule(courseId: Int, level: Int) {
        launchOnMain {
            val result = launchOnIO {
                mClassScheduleModel.getClassSchedule(courseId, level)
            }
            mClassScheduleLiveData.postValue(result)
        }
    }

    fun downloadUpdate(url: String) {

        launchOnMain {
            // Each callback sets exactly one of the four download LiveData fields, so the UI
            // watches these fields instead of a return value.
            mInfoModel.downloadUpdate(url, startBlock = {
                mDownloadStartLiveData.postValue(true)
            }, progressUpdateBlock = {
                mDownloadProgressLiveData.postValue(it.toInt())
            }, completeBlock = {
                mDownloadCompleteLiveData.postValue(it)
            },errorBlock = {
                mDownloadFailureLiveData.postValue(true)
            })
        }

    }

    /**
     * 加载作业列表
     */
    fun getMissionList(num: Int, row: Int) {
        // The first lambda does the work and the second posts the error signal, so a failed page
        // never reaches mMissionListLiveData.
        launchOnMainTryCatch({
            launchOnIO {

                // On page 1, the upcoming items are inserted at index 0 of result.data. This
                // relies on that list being mutable at runtime. Example: 2 upcoming items plus 10
                // missions gives 12 entries with the upcoming ones first.
                val result = mMyCourseModel.getMissionList(num, row)
                // 第一页
                if(num==1){
                    //加载即将上线二开
                    val upComingList = mMyCourseModel.getUpcomingList()
                    (result.data as MutableList).addAll(0,upComingList.data)
                }

                // The result is posted from within the launchOnIO block, which postValue allows.
                mMissionListLiveData.postValue(result)
            }
        }, {
            mMissionErrorLiveData.postValue(0)

        })

    }

}
