/*
 * Invoking it with a fixed id loads that id's row from the local database through
 * reportWallDataDao.
 */
package zalvador.model

import com.melledor.common.database.HippoDatabase

class ReportWallDataFromDatabase(private val id: Int) {
    /**
     * 从数据库取数据
     */
    suspend operator fun invoke(): Any? {
        return HippoDatabase.getInstance().reportWallDataDao().getById(id)
    }

}
