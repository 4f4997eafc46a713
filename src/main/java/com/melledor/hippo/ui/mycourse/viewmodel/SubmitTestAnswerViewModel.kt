/*
 * Has one action: uploadLinkStudyReport calls DalvaLorLinkModel's upload and posts its Boolean
 * result for observers of mHasUploadSuccessLiveData.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData

import app.mycourse.model.DalvaLorLinkModel

import com.melledor.common.base.ACZBaseViewModel

class SubmitTestAnswerViewModel : ACZBaseViewModel() {

    private val lessonLinkModel =
        DalvaLorLinkModel()

    val mHasUploadSuccessLiveData = MutableLiveData<Boolean>()

    fun uploadLinkStudyReport(){
        launchOnMain {
            mHasUploadSuccessLiveData.postValue(lessonLinkModel.uploadLinkStudyData())
        }
    }
}
