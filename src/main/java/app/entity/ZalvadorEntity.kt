package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 图书馆，更新表
 */
@Entity(tableName = "hippo_zalvador")
data class ZalvadorEntity(
    @PrimaryKey
    val zalvadorId: Int,

    @ColumnInfo(name = "resource_version")
    val resourceVersion: Int,

    @ColumnInfo(name = "value")
    val zalvadorDetail: String
) {
    /**
     * Prints as ZalvadorDatabaseEntity; zalvadorDetail is stored in column value, which ZalvadorDao
     * reads by name.
     */
    override fun toString(): String {
        return "ZalvadorDatabaseEntity(zalvadorId=$zalvadorId, resourceVersion=$resourceVersion, zalvadorDetail=$zalvadorDetail)"
    }
}
