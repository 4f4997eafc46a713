/*
 * ViewModel for the live question screen: it passes speech-evaluation setup and recording calls to
 * EvaluateManager, sends answer reports, scores and votes to the server as JSON bodies, and
 * publishes coin awards through mAddCoinLiveData. Coin results come from the server, or from
 * UserSession values when the request fails.
 */
package com.melledor.hippo.ui.livecast.viewmodel

import androidx.lifecycle.MutableLiveData
import com.melledor.common.base.ACZBaseViewModel
import app.config.UserSession
import app.download.toJsonRequestBody
import com.melledor.common.entity.AddCoinResultBean
import app.net.ACZRetrofitClient
import app.net.awaitData
import com.melledor.hippo.ui.livecast.EvaluateManager
import app.mine.model.InfoModel

class LiveQuestionVM: ACZBaseViewModel() {

    /**
     * Filled with postValue, so updates can come from background coroutines; observers get the
     * same bean type on success and on failure.
     */
    val mAddCoinLiveData = MutableLiveData<AddCoinResultBean>()

    private val mInfoModel = InfoModel()

    fun initShengtong(l: EvaluateManager.OnEvaluateListener) {
        EvaluateManager.initShengtong(l)
    }

    fun startRecord(refText: String) {
        EvaluateManager.startRecord(refText)
    }

    fun stopRecord() {
        EvaluateManager.stopRecord()
    }

    /**
     * The IO coroutine discards the awaitData result, so callers get no result and no LiveData
     * changes.
     */
    fun saveAnswerRecord(map: MutableMap<String,Any>) {
        launchOnMain {
            launchOnIO {
                val call = ACZRetrofitClient.iApiService2.saveQuestionReport(map.toJsonRequestBody())
                awaitData(call)
            }
        }
    }

    fun submitLiveAnswer(questionId: Int, map: MutableMap<String,Any>) {
        launchOnMain {
            launchOnIO {
                val call = ACZRetrofitClient.iApiService2.submitLiveScore(questionId,map.toJsonRequestBody())
                awaitData(call)
            }
        }
    }

    fun submitLiveVote(questionId: Int,map: MutableMap<String,Any>) {
        launchOnMain {
            launchOnIO {
                val call = ACZRetrofitClient.iApiService2.submitQuestionVote(questionId,map.toJsonRequestBody())
                awaitData(call)
            }
        }
    }

    /**
     * Any exception thrown by addCoin leads to the UserSession fallback rather than an error
     * reaching observers.
     */
    fun addStar(count: Int,courseDetailId: Int) {
        launchOnMainTryCatch({
            val bean = mInfoModel.addCoin(count,courseDetailId)
            mAddCoinLiveData.postValue(bean)
        },{_ ->
            // On failure, post the coin values held by UserSession
            mAddCoinLiveData.postValue(
                AddCoinResultBean(
                UserSession.getTotalCoin(),
                    UserSession.getAddCoin(),
                    UserSession.getCoinCount(),
                    UserSession.getTodayCoin()
                )
            )
        })
    }

    override fun onCleared() {
        super.onCleared()
        // EvaluateManager is a shared object that outlives this ViewModel, so it is released here.
        EvaluateManager.release()
    }

}
