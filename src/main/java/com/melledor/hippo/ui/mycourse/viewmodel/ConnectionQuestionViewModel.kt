/*
 * Supplies the option list for a connection question. initOptionData asks MatchQuestionModel
 * either to restore a saved ordering or to build a new one, then publishes the list to observers
 * through mRandomOptionLiveData.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData

import com.melledor.hippo.ui.mycourse.model.MatchQuestionModel

import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.LessonResourceDetailBean

class ConnectionQuestionViewModel :ACZBaseViewModel() {

    private val mMathQuestionModel = MatchQuestionModel()
    val mRandomOptionLiveData = MutableLiveData<List<LessonResourceDetailBean.Section.Resource.Element>>()

    fun initOptionData(isLookAnswer: Boolean,resourceData: LessonResourceDetailBean.Section.Resource){
        launchOnMain {
            // In answer-review mode the stored randomElementList is reused, so it must be non-null
            // then or the !! throws; otherwise a new list is built from elementList.
            val optionList = if(isLookAnswer){
                mMathQuestionModel.restoreConnectionRandomOptionList(resourceData.randomElementList!!)
            }else{
                mMathQuestionModel.getConnectionRandomOptionList(resourceData.elementList)
            }
            mRandomOptionLiveData.postValue(optionList)
        }
    }
}
