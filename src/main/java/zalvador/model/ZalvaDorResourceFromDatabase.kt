/*
 * Invoking it reads the stored value for one id through zalvadorDataDao and parses it into a
 * ZalvaDorResourceBean.
 */
package zalvador.model

import app.utils2.parseJson
import com.melledor.common.database.HippoDatabase
import com.melledor.common.entity.ZalvaDorResourceBean

internal class ZalvaDorResourceFromDatabase(private val id: Int) {
    /**
     * 从数据库取数据
     */
    suspend operator fun invoke(): ZalvaDorResourceBean? {
        val s = HippoDatabase.getInstance().zalvadorDataDao().getValue(id)
        // When the DAO has no value for the id, null is returned without parsing.
        return if (s != null) s.parseJson(ZalvaDorResourceBean::class.java) else null
    }

}
