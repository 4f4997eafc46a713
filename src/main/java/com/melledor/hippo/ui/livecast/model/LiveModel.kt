/*
 * Asks the main API service whether a live class can be entered. The four ids are sent as a JSON
 * request body built from a map. The suspend call returns the awaited CheckEnterBean.
 */
package com.melledor.hippo.ui.livecast.model

import app.download.toJsonRequestBody
import app.module.base.AppModuleBase
import app.net.ACZRetrofitClient
import app.net.awaitData
import com.melledor.common.entity.CheckEnterBean

class LiveModel : AppModuleBase() {

    /**
     * 检查能否进入直播间: answers the room to enter and the class's action/video addresses, or throws
     * the server's ApiException (8002xxxx) when the class can't be entered now.
     */
    suspend fun checkEnter(isDebug: Int, classSchId: Int, classCampId: Int, roomId: Int): CheckEnterBean {
        val params = mutableMapOf<String, Any>()
        params["isDebug"] = isDebug
        params["classSchId"] = classSchId
        params["classCampId"] = classCampId
        params["roomId"] = roomId
        return ACZRetrofitClient.iApiService.checkLiveEnter(params.toJsonRequestBody()).awaitData()
    }
}
