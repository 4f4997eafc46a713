/*
 * Loads a live session's detail and checks whether entry to a room is allowed, publishing each
 * outcome through LiveData for observers. getLiveInfo posts the wrapped server result as it
 * arrives, and checkEnter sends success and failure to separate LiveData.
 */
package com.melledor.hippo.ui.livecast.viewmodel

import androidx.lifecycle.MutableLiveData
import app.net.ACZRetrofitClient
import app.net.awaitResult
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.CheckEnterBean
import com.melledor.common.entity.LiveDetailBean
import com.melledor.common.network.BaseResult
import com.melledor.hippo.ui.livecast.model.LiveModel

class LiveCoverVM : ACZBaseViewModel() {
    val mInfoLiveData = MutableLiveData<BaseResult<LiveDetailBean>>()
    val mCheckLiveData = MutableLiveData<CheckEnterBean>()
    /**
     * Filled only when checkEnter's block throws, so mCheckLiveData carries successful checks
     * alone.
     */
    val mCheckErrorLiveData = MutableLiveData<Exception>()
    private val liveModel = LiveModel()

    fun getLiveInfo(id:Int, classCampId: Int) {
        launchOnMain {
            // The value of the launchOnIO block becomes result, which is then posted from the
            // launchOnMain scope.
            val result = launchOnIO {
                awaitResult(
                    ACZRetrofitClient.instance.getIApiService2().getLiveDetail(id, classCampId)
                )
            }
            mInfoLiveData.postValue(result)
        }
    }

    fun checkEnter(isDebug: Int , classSchId: Int, classCampId: Int, roomId: Int){
        launchOnMainTryCatch({
            val result = liveModel.checkEnter(isDebug, classSchId, classCampId, roomId)
            // postValue lets this be set from any thread.
            mCheckLiveData.postValue(result)
        },{
            // The caught exception goes here instead of mCheckLiveData.
            mCheckErrorLiveData.postValue(it)
        })
    }


}
