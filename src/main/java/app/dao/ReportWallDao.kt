/*
 * Room access to hippo_report_wall, one row per id. Every call suspends.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.entity.ReportWallEntity

/**
 * Inserting an existing id replaces the stored row.
 */
@Dao
interface ReportWallDao {
    // 更新表
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(databaseEntity: ReportWallEntity)

    /**
     * Reads only the value column, which holds reportDetail. Null when the id is absent.
     */
    @Query("SELECT value FROM hippo_report_wall WHERE id = :id")
    suspend fun getValue(id: Int): String?

    @Query("SELECT * FROM hippo_report_wall WHERE id = :id")
    suspend fun getById(id: Int): ReportWallEntity?

    @Query("DELETE FROM hippo_report_wall")
    suspend fun deleteAll()
}
