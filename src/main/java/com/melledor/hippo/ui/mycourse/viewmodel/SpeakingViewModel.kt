/*
 * Starts two independent requests inside launchOnMain and publishes each result to its own
 * LiveData for the screen to observe. The study-report upload posts a Boolean, and the coin award
 * posts an AddCoinResultBean.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData

import app.mine.model.InfoModel
import app.mycourse.model.DalvaLorLinkModel

import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.AddCoinResultBean

class SpeakingViewModel: ACZBaseViewModel() {
    //增加麦币结果的liveData
    val mAddCoinLiveData = MutableLiveData<AddCoinResultBean>()
    private val infoModel = InfoModel()
    val mHasUploadSuccessLiveData = MutableLiveData<Boolean>()

    private val lessonLinkModel =
        DalvaLorLinkModel()

    fun uploadLinkStudyReport(){
        launchOnMain {
            mHasUploadSuccessLiveData.postValue(lessonLinkModel.uploadLinkStudyData())
        }
    }
    fun addCoin(count: Int,courseDetailId: Int,
                courseSectionId: Int) {
        launchOnMain {
            // If calls repeat before the main thread delivers, postValue keeps only the latest
            // result, so observers may see just the last award.
            mAddCoinLiveData.postValue(infoModel.addCoin(count,courseDetailId,courseSectionId))
        }
    }

}
