/*
 * Calls DalvaLorLinkModel.uploadLinkStudyData from uploadLinkStudyReport and exposes no LiveData
 * or result for observers.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import app.mycourse.model.DalvaLorLinkModel

import com.melledor.common.base.ACZBaseViewModel

class QuizEndViewModel: ACZBaseViewModel() {

    private val mDalvaLorLinkModel = DalvaLorLinkModel()

    fun uploadLinkStudyReport(){
        launchOnMain {
            mDalvaLorLinkModel.uploadLinkStudyData()
        }
    }
}
