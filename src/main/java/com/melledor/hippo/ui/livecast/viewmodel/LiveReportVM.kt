/*
 * Loads live-class report data, checks whether a class can be entered, grants coins, records share
 * feedback and saves a screenshot of a scrolling report view. Each public method starts a
 * coroutine through the base class helpers, does network or file work off the main thread, and
 * publishes the outcome on one of the MutableLiveData fields for an observer to react to. Both
 * report loaders write to the same report field, so an observer cannot tell which one produced a
 * value.
 */
package com.melledor.hippo.ui.livecast.viewmodel

import android.graphics.Bitmap
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
import app.config.UserSession
import app.constant.PathConst
import app.net.ACZRetrofitClient
import app.net.awaitResult
import app.utils2.ImageUtils
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.AddCoinResultBean
import com.melledor.common.entity.CheckEnterBean
import com.melledor.common.entity.LiveReportBean
import com.melledor.common.network.BaseResult
import com.melledor.hippo.ui.livecast.model.LiveModel
import app.mine.model.InfoModel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveReportVM : ACZBaseViewModel() {

    /**
     * Holds the whole BaseResult rather than just the bean, so observers must check it for failure
     * themselves.
     */
    val mReportLiveData = MutableLiveData<BaseResult<LiveReportBean>>()
    val mCheckLiveData = MutableLiveData<CheckEnterBean>()
    /**
     * Failures of checkEnter arrive here instead of on mCheckLiveData, so a screen should observe
     * both.
     */
    val mCheckErrorLiveData = MutableLiveData<Exception>()
    val mScreenShotLiveData = MutableLiveData<File>()
    val mShareFeedBackLiveData = MutableLiveData<Boolean>()
    private val infoModel = InfoModel()
    private val liveModel = LiveModel()

    fun getTestRoomReportInfo(roomId: Int) {
        launchOnMain {
            val result = launchOnIO {
                ACZRetrofitClient.iApiService2.getTestLiveReport(roomId).awaitResult()
            }
            mReportLiveData.postValue(result)
        }
    }

    fun getReportInfo(id: Int, classCampId: Int) {
        launchOnMain {
            val result = launchOnIO {
                ACZRetrofitClient.iApiService2.getLiveReport(id, classCampId).awaitResult()
            }
            mReportLiveData.postValue(result)
        }
    }

    fun requestAddCoin(count: Int, courseDetailId: Int) {
        launchOnMainTryCatch({
            infoModel.addCoin(count, courseDetailId)
        }) {
            AddCoinResultBean(
                UserSession.getCoinCount(),
                UserSession.getTotalCoinCount(),
                UserSession.getStarCount(),
                UserSession.getTotalStarCount()
            )
        }
    }

    /**
     * 获取进入上课页参数
     */
    fun checkEnter(isDebug: Int, classSchId: Int, classCampId: Int, roomId: Int) {
        launchOnMainTryCatch({
            val bean = liveModel.checkEnter(isDebug, classSchId, classCampId, roomId)
            mCheckLiveData.postValue(bean)
        }) {
            // The caught exception itself is forwarded so the observer can decide how to report
            // the failure.
            mCheckErrorLiveData.postValue(it)
        }
    }

    /**
     * 保存截图
     */
    fun screenShot(view: NestedScrollView) {
        launchOnMain {
            // Capture, directory creation and file writing all run on the IO dispatcher, which is
            // why the result is published with postValue.
            withContext(Dispatchers.IO) {
                val bitmap = ImageUtils.captureScrollView(view)
                val cacheDir = PathConst.getCacheDir()
                val fileDir = File(cacheDir)
                // FileOutputStream does not create missing parent directories, so the cache
                // directory is made first.
                if (!fileDir.exists()) {
                    fileDir.mkdirs()
                }
                // The fixed name means each new screenshot overwrites the previous one.
                val file = File(cacheDir, "LiveReport.jpg")
                val fos = FileOutputStream(file)
                // Quality 100 is the highest JPEG setting, favouring image detail over file size.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
                mScreenShotLiveData.postValue(file)
            }
        }
    }

    /**
     * 分享反馈
     */
    fun shareFeedBack(classId: Int, courseId: Int) {
        launchOnMain {
            val result = launchOnIO {
                infoModel.shareFeedBack(classId, courseId)
            }
            // Only the success flag reaches observers; any message or data in the result is
            // dropped.
            mShareFeedBackLiveData.postValue(result.success)
        }
    }

}
