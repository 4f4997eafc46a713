/*
 * Feeds one answer list from either of two sources: the stored test answer report map via
 * DalvaLorManager, or the answers fetched for a report id. Both write the same LiveData, so the
 * call that finishes last sets what the screen shows.
 */
package com.melledor.hippo.ui.mycourse.viewmodel

import androidx.lifecycle.MutableLiveData
import app.dalvalor.DalvaLorManager
import app.mycourse.model.DalvaLorLinkModel
import com.melledor.common.base.ACZBaseViewModel
import com.melledor.common.entity.LessonResourceDetailBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TestViewModel : ACZBaseViewModel() {

    val mAnswerViewModel = MutableLiveData<List<LessonResourceDetailBean.Section.Resource>>()

    private val mDalvaLorLinkModel = DalvaLorLinkModel()

    fun getCurrentLinkData() {
        launchOnMain {
            // The map is read on IO. The assignment waits until withContext returns, because
            // setValue must run on the main thread.
            mAnswerViewModel.value =
                withContext(Dispatchers.IO) { DalvaLorManager.TestAnswerReportMapType.getTestAnswerReportMap() }
        }
    }

    fun getAnswer(reportId: Int) {
        launchOnMain {
            val data = mDalvaLorLinkModel.getUnitTestAnswer(reportId)
            mAnswerViewModel.value = data
        }
    }
}
