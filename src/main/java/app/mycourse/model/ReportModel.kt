/*
 * Loads and publishes an AI report by id through getIApiService2(), each method being a single
 * suspend request with no shared state.
 */
package app.mycourse.model

import app.module.base.ACZBaseModel
import com.melledor.common.entity.AIReportData
import app.net.ACZRetrofitClient
import com.melledor.common.network.BaseResult
import app.net.awaitData
import app.net.awaitResult

class ReportModel : ACZBaseModel() {

    /**
     *获取AI报告
     */
    suspend fun getAIReportData(id: Int): AIReportData? {
        val result = ACZRetrofitClient.getIApiService2().getRepeatReport(id)
        return result.awaitData()
    }

    /**
     *发布AI报告
     */
    suspend fun publishAIReport(id: Int): BaseResult<Any> {
        // The whole BaseResult<Any> is returned, so any payload stays untyped for the caller.
        val result = ACZRetrofitClient.getIApiService2().publishReport(id)
        return result.awaitResult()
    }
}
