/*
 * Room row for hippo_my_report. reportId is the primary key.
 */
package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * reportDetail is stored in the column value, which MyReportDao.getValue reads by name.
 */
@Entity(tableName = "hippo_my_report")
data class MyReportEntity(
    @PrimaryKey
    val reportId: Int,

    @ColumnInfo(name = "value")
    val reportDetail: String
) {
    override fun toString(): String {
        return "MyReportDatabaseEntity(reportId=$reportId, reportDetail=$reportDetail)"
    }
}
