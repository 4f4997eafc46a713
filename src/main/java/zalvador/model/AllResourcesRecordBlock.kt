/*
 * Saves a picture book and its report as JSON rows in the Room database, then signals the caller.
 * The book row holds its id, resource version and JSON. The report goes to one of two tables,
 * depending on reportType.
 */
package zalvador.model

import app.entity.MyReportEntity
import app.entity.ZalvadorEntity
import app.entity.ReportWallEntity
import com.melledor.common.database.HippoDatabase
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.entity.ReportDetailBean
import app.utils2.toJson

class AllResourcesRecordBlock(
    private val zalvadorBean: ZalvaDorResourceBean,
    private val reportBean: ReportDetailBean,
    private val reportType: Int,
    private val onSuccess: suspend () -> Unit
) {

    suspend operator fun invoke(allResourcesUrl: List<String>) {

        // 将绘本资源保存到dao
        val zalvadorDataBean = ZalvadorEntity(zalvadorBean.id, zalvadorBean.resourceVersion , zalvadorBean.toJson())
        HippoDatabase.getInstance().zalvadorDataDao().insert(zalvadorDataBean)

        // 将绘本报告缓存到dao
        if (reportType == 0) {
            val myReportEntity = MyReportEntity(reportBean.id, reportBean.toJson())
            HippoDatabase.getInstance().myReportDataDao().insert(myReportEntity)
        } else {
            val reportWallEntity = ReportWallEntity(reportBean.id, reportBean.toJson())
            HippoDatabase.getInstance().reportWallDataDao().insert(reportWallEntity)
        }

        // This is reached only after both inserts return, so if an insert throws, the callback is
        // skipped.
        onSuccess.invoke()

    }

}
