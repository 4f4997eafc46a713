package com.melledor.hippo.ui.livecast.viewmodel

import app.download.DownloadUtils
import app.log.ErrorLogUtil
import app.download.FileUtils
import com.melledor.utils.logger.Logger
import com.melledor.common.entity.LiveQuestionBean
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.logging.HttpLoggingInterceptor

class LiveRoomVM {

    private fun downloadResource(dirPath: String, fileName: String, bean: LiveQuestionBean) {
        launchOnMain {
            withContext(Dispatchers.IO) {
                // Download progress is rescaled before posting, so 50 shows as 54 and 100 as 98,
                // leaving 100 for after extraction.
                DownloadUtils.downloadFile(
                    dirPath,
                    fileName,
                    onProgress = {
                        withContext(Dispatchers.Main) {
                            // Download progress is shown in the 10..98 range
                            startLiveData.postValue((10 + 0.88f * it).toInt())
                        }
                    },
                    onSuccess = {
                        try {
                            // The archive is extracted into the same directory it was downloaded
                            // to.
                            FileUtils.unzip(it, dirPath)
                        } catch (e: IOException) {
                            // Code 2 is also posted for a failed download, so observers see the
                            // same value for both failures.
                            liveErrorLiveData.postValue(2)
                            ErrorLogUtil.saveErrorLog(
                                3,
                                30002,
                                "zip 解压失败",
                                "courseDetailId=$courseDetailId",
                                courseDetailId = courseDetailId
                            )
                        }
                        withContext(Dispatchers.Main) {
                            // Posted only after the unzip attempt has finished, whichever way it
                            // ended.
                            startLiveData.postValue(100)
                            liveActionLiveData.postValue(bean)
                        }
                    },
                    onError = {
                        withContext(Dispatchers.Main) {
                            liveErrorLiveData.postValue(2)
                            ErrorLogUtil.saveErrorLog(
                                3,
                                30002,
                                "下载 zip 失败",
                                "courseDetailId=$courseDetailId",
                                courseDetailId = courseDetailId
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Routes OkHttp's logging interceptor output into the app's Logger.
     */
    object HttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Logger.log(message)
        }
    }
}
