/*
 * Invoking it reads the stored value for one report id through myReportDataDao and parses it into
 * a ReportDetailBean.
 */
package zalvador.model

import app.utils2.parseJson
import com.melledor.common.database.HippoDatabase
import com.melledor.common.entity.ReportDetailBean

internal class ReportResourceFromDatabase(private val id: Int) {

    /**
     * 从数据库取数据
     */
    suspend operator fun invoke(): ReportDetailBean? {
        val s = HippoDatabase.getInstance().myReportDataDao().getValue(id)
        // When the DAO has no value for the id, null is returned and nothing is parsed.
        return if (s != null) s.parseJson(ReportDetailBean::class.java) else null
    }

}
