package com.melledor.hippo.ui.main.viewmodel

import android.os.Build
import androidx.lifecycle.MutableLiveData
import app.config.UserSession
import app.download.AppUtils
import app.download.toJsonRequestBody
import app.mine.model.InfoModel
import app.net.ACZRetrofitClient
import app.net.ApiErrorHandleUtils
import app.net.ApiException
import app.net.awaitData
import app.utils2.DeviceUtil
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.io.File

class StartViewModel : ACZBaseViewModel() {

    private val mInfoModel: InfoModel = InfoModel()

    val mUpdateLiveData: MutableLiveData<UpdateInfo> = MutableLiveData()
    val mDownloadStartLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val mDownloadProgressLiveData: MutableLiveData<Int> = MutableLiveData()
    val mDownloadCompleteLiveData: MutableLiveData<File> = MutableLiveData()
    val mDownloadFailureLiveData: MutableLiveData<Boolean> = MutableLiveData()

    private var mRefreshJob: Job? = null

    /**
     * 检查更新
     */
    fun getUpdateInfo() {
        launchOnMain {
            // A token refresh under way answers first (success or failure), so the start hands
            // over with the session as the server left it. postValue below is safe from any thread.
            mRefreshJob?.join()
            val updateInfo = launchOnIO {
                mInfoModel.getUpdateInfo(8, 20040210)
            }
            mUpdateLiveData.postValue(updateInfo)
        }
    }

    /**
     * 刷新token
     */
    fun refreshToken() {
        // A failed refresh goes to the API error handling alone (a refused token signs out); the
        // update answer decides where the start goes, so a forced update is never skipped.
        mRefreshJob = launchOnMainTryCatch({
            // The request and both session writes run on the IO dispatcher, off the main thread.
            withContext(Dispatchers.IO) {
                // osVersion joins release and SDK level with an underscore, e.g. Android 10 gives
                // "10_29".
                val params = mapOf(
                    "channel" to "HIPPO_ANDROID_MOBILE",
                    "device" to if (AppUtils.isTablet()) 4 else 2,
                    "appVersion" to "1.3.1",
                    "osVersion" to "${Build.VERSION.RELEASE}_${Build.VERSION.SDK_INT}",
                    "attach" to DeviceUtil.getDeviceInfo(),
                    "phone" to UserSession.coinManager.getPhone()
                )
                val body = params.toJsonRequestBody()
                val coinResult = ACZRetrofitClient.instance.getIApiService2().refreshToken(body)
                val coinData = coinResult.awaitData()
                // Both saves run only after awaitData returns, so a refresh that does not return
                // leaves the stored count and token untouched.
                UserSession.coinManager.saveCoinCount(coinData.coinCnt)
                UserSession.coinManager.saveAccessToken(coinData.accessToken)
            }
        }) { if (it is ApiException) ApiErrorHandleUtils.preHandle(it) {} }
    }

    fun downloadUpdate(url: String) {
        launchOnMain {
            // The callbacks use postValue, so they may be called from any thread; start and
            // failure are signalled by posting true.
            mInfoModel.downloadUpdate(url,
                startBlock = {
                    mDownloadStartLiveData.postValue(true)
                },
                progressUpdateBlock = {
                    mDownloadProgressLiveData.postValue(it)
                },
                completeBlock = {
                    mDownloadCompleteLiveData.postValue(it)
                },
                errorBlock = {
                    mDownloadFailureLiveData.postValue(true)
                }
            )
        }
    }
}
