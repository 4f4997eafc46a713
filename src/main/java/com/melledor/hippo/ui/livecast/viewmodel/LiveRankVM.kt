/*
 * Requests a live room's gift ranking and publishes the whole BaseResult, not just its data,
 * through rankResult.
 */
package com.melledor.hippo.ui.livecast.viewmodel

import androidx.lifecycle.MutableLiveData
import app.net.ACZRetrofitClient
import app.net.awaitResult
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.LivePresentBean
import com.melledor.common.network.BaseResult

class LiveRankVM : ACZBaseViewModel() {

    /**
     * Observers receive the full result wrapper, including its nullable LivePresentBean.
     */
    val rankResult = MutableLiveData<BaseResult<LivePresentBean?>>()

    /**
     * 送小红花排行榜: failures go to mException like every launchOnMain.
     */
    @Suppress("UNCHECKED_CAST")
    fun requestRankList(roomId: Int, map: MutableMap<String?, Any>) {
        launchOnMain {
            // launchOnIO runs the request off the main thread, and its value comes back inside the
            // launchOnMain block.
            val result = launchOnIO {
                ACZRetrofitClient.iApiService.getLivePresent(roomId, map as Map<String, Any>).awaitResult()
            }
            // postValue makes the result reach rankResult observers on the main thread.
            rankResult.postValue(result as BaseResult<LivePresentBean?>)
        }
    }
}
