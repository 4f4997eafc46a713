/*
 * Room row for hippo_lesson_resource, keyed by a string. It stores a numeric resource version next
 * to the detail text.
 */
package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 课程，更新表

 */
@Entity(tableName = "hippo_lesson_resource")
data class LessonResourceEntity(

    @PrimaryKey
    @ColumnInfo(name = "key")
    val key: String,

    @ColumnInfo(name = "resource_version")
    val resourceVersion: Int,

        @ColumnInfo(name = "lesson_resource_detail")
    val lessonResourceDetail: String

) {
    /**
     * The printed name, LessonResourceDatabaseEntity, differs from the class name.
     */
    override fun toString(): String {
        return "LessonResourceDatabaseEntity(key=$key, resourceVersion=$resourceVersion, lessonResourceDetail=$lessonResourceDetail)"
    }
}
