package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row for hippo_report_wall. reportDetail is stored in the column value, which
 * ReportWallDao.getValue reads.
 */
@Entity(tableName = "hippo_report_wall")
data class ReportWallEntity(
    @PrimaryKey
    val id: Int,

    @ColumnInfo(name = "value")
    val reportDetail: String
) {
    override fun toString(): String {
        return "ReportWallDatabaseEntity(id=$id, reportDetail=$reportDetail)"
    }
}
