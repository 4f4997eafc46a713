/*
 * Invoking it reads the stored report-wall value for one id and parses it into the same
 * ReportDetailBean type that ReportResourceFromDatabase produces.
 */
package zalvador.model

import app.utils2.parseJson
import com.melledor.common.database.HippoDatabase
import com.melledor.common.entity.ReportDetailBean

internal class ReportWallResourceFromDatabase(private val id: Int) {

    /**
     * 从数据库取数据
     */
    suspend operator fun invoke(): ReportDetailBean? {
        val s = HippoDatabase.getInstance().reportWallDataDao().getValue(id)
        // When the DAO has no value, the result is null.
        return if (s != null) s.parseJson(ReportDetailBean::class.java) else null
    }

}
