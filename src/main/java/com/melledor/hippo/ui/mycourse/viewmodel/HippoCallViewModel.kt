/*
 * Sends study progress to the server. uploadLinkStudyReport uploads link study data through
 * DalvaLorLinkModel, and saveSeeVideoTime records a watched video's URL and time. Neither exposes
 * a result, so callers get no completion signal.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import app.dalvalor.DalvaLorManager
import app.download.launchCoroutine
import app.download.toJsonRequestBody
import app.mycourse.model.DalvaLorLinkModel
import app.net.ACZRetrofitClient

import com.melledor.common.base.ACZBaseViewModel

import kotlinx.coroutines.Dispatchers

class HippoCallViewModel : ACZBaseViewModel() {

    private val mDalvaLorLinkModel = DalvaLorLinkModel()

    //上传课程缓存数据
    fun uploadLinkStudyReport(){
        launchCoroutine(Dispatchers.Main) {
            mDalvaLorLinkModel.uploadLinkStudyData()
        }
    }


    //上传视频播放时间
    fun saveSeeVideoTime(videoUrl: String, spendTime: Long){
        // Launched without naming a dispatcher, unlike uploadLinkStudyReport, which asks for
        // Dispatchers.Main.
        launchCoroutine{
            val paramsMap = mutableMapOf<String, Any>()
            // Both ids come from DalvaLorManager's current state, so the record belongs to
            // whichever link is current.
            paramsMap["courseDetailId"] = DalvaLorManager.courseDetailId
            paramsMap["courseSectionId"] = DalvaLorManager.getCurrentLinkData().id
            paramsMap["videoUrl"] = videoUrl
            paramsMap["spendTime"] = spendTime

            // The four map entries become the fields of the JSON request body; the response is not
            // read.
            ACZRetrofitClient.iApiService2.saveLearnVideoRecord(paramsMap.toJsonRequestBody())
        }
    }

}
