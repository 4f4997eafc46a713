/*
 * Holds the Room database for lesson, report and related entities. The companion creates it once,
 * on first getInstance, from the application context. Later calls return the cached object. The
 * abstract DAO methods are generated by Room. The properties and capitalised functions below
 * forward to those methods, so every form returns the same DAO.
 */
package com.melledor.common.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.dao.LessonDetailDao
import app.dao.LessonResourceDao
import app.dao.MyReportDao
import app.dao.ZalvadorDao
import app.dao.ReportWallDao
import app.entity.LessonDetailEntity
import app.entity.LessonResourceEntity
import app.entity.MyReportEntity
import app.entity.ZalvadorEntity
import app.entity.ReportWallEntity
import app.utils2.AppUtils

@Database(entities = [ZalvadorEntity::class, MyReportEntity::class, ReportWallEntity::class, LessonDetailEntity::class, LessonResourceEntity::class],
    version = 1)
abstract class HippoDatabase : RoomDatabase() {
    companion object {
        // --- SINGLETON ---
        @Volatile
        private var instance: HippoDatabase? = null
        // --- INSTANCE ---

        fun getInstance(): HippoDatabase {
            // Fast path: once the volatile field is set, callers return without taking the lock.
            val tempInstance = instance
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                // The field is read again under the lock. Two threads that both missed on the fast
                // path would otherwise each build a database.
                val instance = HippoDatabase.instance
                return if (instance != null) {
                    instance
                } else {
                    val newInstance = buildDatabase(context = AppUtils.getApplication())
                    HippoDatabase.instance = newInstance
                    newInstance
                }
            }
        }

        private fun buildDatabase(context: Context): HippoDatabase {
            // Uses the application context so the singleton holds no reference to an activity.
            // Every instance opens the same file name, "hippo_db".
            return Room.databaseBuilder(context.applicationContext, HippoDatabase::class.java, "hippo_db").build()
        }
    }

    abstract fun lessonDetailDao(): LessonDetailDao
    abstract fun lessonResourceDao(): LessonResourceDao
    abstract fun myReportDataDao(): MyReportDao
    abstract fun zalvadorDataDao(): ZalvadorDao
    abstract fun reportWallDataDao(): ReportWallDao

    // The DAOs in the property and capitalised forms some callers use.
    val lessonDetailDao: LessonDetailDao
        get() = lessonDetailDao()
    val lessonResourceDao: LessonResourceDao
        get() = lessonResourceDao()
    val myReportDataDao: MyReportDao
        get() = myReportDataDao()
    val zalvadorDataDao: ZalvadorDao
        get() = zalvadorDataDao()
    val reportWallDataDao: ReportWallDao
        get() = reportWallDataDao()

    /**
     * These forward to the camel-case abstract methods.
     */
    fun LessonDetailDao(): LessonDetailDao = lessonDetailDao()
    fun LessonResourceDao(): LessonResourceDao = lessonResourceDao()
}
