/*
 * Room row for hippo_lesson_detail, keyed by a string.
 */
package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key column is the primary key, so a second insert with the same key overwrites the row.
 */
@Entity(tableName = "hippo_lesson_detail")
data class LessonDetailEntity(

    @PrimaryKey
    @ColumnInfo(name = "key")
    val key: String,

    @ColumnInfo(name = "lesson_detail")
    val lessonDetail: String

 ) {
    override fun toString(): String {
        // Prints under the name LessonDetailDatabaseEntity.
        return "LessonDetailDatabaseEntity(key=$key, lessonDetail=$lessonDetail)"
    }
}
