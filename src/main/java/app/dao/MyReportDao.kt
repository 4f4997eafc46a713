/*
 * Room access to hippo_my_report, one row per reportId. Every call suspends.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.entity.MyReportEntity

/**
 * Inserting an existing reportId replaces the stored row.
 */
@Dao
interface MyReportDao {
    // 更新表
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(databaseEntity: MyReportEntity)

    /**
     * Reads only the value column, which holds reportDetail. Null when the id is absent.
     */
    @Query("SELECT value FROM hippo_my_report WHERE reportId = :id")
    suspend fun getValue(id: Int): String?

    @Query("SELECT * FROM hippo_my_report WHERE reportId = :id")
    suspend fun getById(id: Int): MyReportEntity?

    @Query("DELETE FROM hippo_my_report")
    suspend fun deleteAll()
}
