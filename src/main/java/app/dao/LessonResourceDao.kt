/*
 * Room access to hippo_lesson_resource, one row per string key. Every method suspends, so callers
 * need a coroutine.
 */
package app.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.entity.LessonResourceEntity

/**
 * insert overwrites a row with the same key. updateLessonResourceDetail sets only the detail
 * column and leaves resource_version as it was.
 */
@Dao
interface LessonResourceDao {
    // 更新表
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(databaseEntity: LessonResourceEntity)

    // 更新表
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(databaseEntity: LessonResourceEntity)

    /**
     * Null when no row has this key.
     */
    @Query("SELECT * FROM hippo_lesson_resource WHERE `key` = :key")
    suspend fun getByKey(key: String): LessonResourceEntity?

    @Query("UPDATE hippo_lesson_resource SET lesson_resource_detail = :lessonResourceDetail WHERE `key` = :key")
    suspend fun updateLessonResourceDetail(key: String, lessonResourceDetail: String)

    /**
     * Removes every row in the table.
     */
    @Query("DELETE FROM hippo_lesson_resource")
    suspend fun deleteAll()
}
