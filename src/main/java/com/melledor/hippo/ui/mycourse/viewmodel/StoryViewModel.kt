/*
 * Uploads the link study data through DalvaLorLinkModel and posts the returned Boolean to
 * mHasUploadSuccessLiveData, which the screen observes.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData

import app.mycourse.model.DalvaLorLinkModel

import com.melledor.common.base.ACZBaseViewModel

class StoryViewModel : ACZBaseViewModel() {
    val mHasUploadSuccessLiveData = MutableLiveData<Boolean>()
    private val lessonLinkModel =
        DalvaLorLinkModel()
    fun uploadLinkStudyReport(){
        launchOnMain {
            mHasUploadSuccessLiveData.postValue(lessonLinkModel.uploadLinkStudyData())
        }
    }

}
