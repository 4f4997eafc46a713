package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.entity.ZalvadorEntity

/**
 * One row per zalvadorId; inserting an existing id replaces the stored row.
 */
@Dao
interface ZalvadorDao {
    // 更新表
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(databaseEntity: ZalvadorEntity)

    @Query("SELECT value FROM hippo_zalvador WHERE zalvadorId = :id")
    suspend fun getValue(id: Int): String?

    /**
     * Null when no zalvador has this id.
     */
    @Query("SELECT * FROM hippo_zalvador WHERE zalvadorId = :id")
    suspend fun getById(id: Int): ZalvadorEntity?

    @Query("DELETE FROM hippo_zalvador")
    suspend fun deleteAll()
}
