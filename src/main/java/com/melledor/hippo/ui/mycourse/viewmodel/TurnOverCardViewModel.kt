/*
 * The turn-over-card screen passes its resource to initOptionData and observes
 * randomOptionLiveData. The card list is built by MatchQuestionModel and posted from a coroutine
 * started on the main thread.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData

import com.melledor.hippo.ui.mycourse.model.MatchQuestionModel

import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.LessonResourceDetailBean

class TurnOverCardViewModel : ACZBaseViewModel() {

    private val mMathQuestionModel = MatchQuestionModel()
    /**
     * Holds the latest layout; each initOptionData call replaces it.
     */
    val randomOptionLiveData = MutableLiveData<List<LessonResourceDetailBean.Section.Resource.Element>>()

    fun initOptionData(resourceData: LessonResourceDetailBean.Section.Resource) {
        launchOnMain {
            // Every element is laid out twice, in a shuffled order.
            randomOptionLiveData.postValue(mMathQuestionModel.getTurnOverCardRandomOptionList(resourceData.elementList))
        }
    }
}
