/*
 * Runs the coin-award request in the block passed to launchOnMain, then publishes its result
 * through mAddCoinLiveData for observers.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.AddCoinResultBean
import app.mine.model.InfoModel
import app.mycourse.model.DalvaLorLinkModel

class QuizViewModel : ACZBaseViewModel() {

    val mAddCoinLiveData: MutableLiveData<AddCoinResultBean> = MutableLiveData()

    private val mInfoModel: InfoModel = InfoModel()

    private val mDalvaLorLinkModel: DalvaLorLinkModel = DalvaLorLinkModel()

    fun addCoin(count: Int, courseDetailId: Int, courseSectionId: Int) {
        launchOnMain {
            // postValue works from any thread, but if several results post before the main thread
            // dispatches, observers only receive the latest.
            mAddCoinLiveData.postValue(mInfoModel.addCoin(count, courseDetailId, courseSectionId))
        }
    }
}
