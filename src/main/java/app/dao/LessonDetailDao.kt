/*
 * Room access to hippo_lesson_detail, one row per string key. Every method suspends, so callers
 * need a coroutine.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.entity.LessonDetailEntity

/**
 * insert replaces a row whose key already exists. update only changes an existing row.
 */
@Dao
interface LessonDetailDao {
    // 更新表
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(databaseEntity: LessonDetailEntity)

    // 更新表
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(databaseEntity: LessonDetailEntity)

    /**
     * Null when no row has this key.
     */
    @Query("SELECT * FROM hippo_lesson_detail WHERE `key` = :key")
    suspend fun getByKey(key: String): LessonDetailEntity?

    @Query("UPDATE hippo_lesson_detail SET lesson_detail = :lessonDetail WHERE `key` = :key")
    suspend fun updateLessonDetail(key: String, lessonDetail: String)

    /**
     * Removes every row in the table.
     */
    @Query("DELETE FROM hippo_lesson_detail")
    suspend fun deleteAll()
}
