/*
 * Invoking it requests the visitable report detail for one fixed id from the second API service.
 */
package zalvador.model

import app.net.ACZRetrofitClient
import app.net.awaitData

/**
 * 单纯获取该对象的数据(而不管是否存在于数据库中)
 */
class ReportWallDetailFetch(private val id: Int) {
    /**
     * 从网络取数据
     */
    suspend operator fun invoke(): Any? {
        val result = ACZRetrofitClient.instance.getIApiService2().getVisitableReportDetail(id)
        // The call suspends until the response's data is available.
        return result.awaitData()
    }
}
