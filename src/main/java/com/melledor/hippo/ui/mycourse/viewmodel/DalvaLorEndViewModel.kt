/*
 * Uploads link study data through DalvaLorLinkModel, then posts true to
 * mUploadLinkStudyReportLiveData so observers learn the upload call has returned.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData

import app.mycourse.model.DalvaLorLinkModel

import com.melledor.common.base.ACZBaseViewModel

class DalvaLorEndViewModel: ACZBaseViewModel() {

    private val mDalvaLorLinkModel = DalvaLorLinkModel()

    val mUploadLinkStudyReportLiveData = MutableLiveData<Boolean>()

    fun uploadLinkStudyReport(){
        launchOnMain {
            mDalvaLorLinkModel.uploadLinkStudyData()
            mUploadLinkStudyReportLiveData.postValue(true)
        }
    }

}
