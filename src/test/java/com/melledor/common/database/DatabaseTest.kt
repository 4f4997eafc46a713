/*
 * Checks HippoDatabase's DAOs under Robolectric. Inserting a report with an existing id replaces
 * the row. A lesson row can be changed by key, and an update for an absent key adds nothing.
 * getInstance returns one shared instance.
 */
package com.melledor.common.database

import app.entity.LessonResourceEntity
import app.entity.MyReportEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Test
    fun rowsGoInReplaceByKeyUpdateAndClearThroughTheDaos() = runBlocking {
        val db = HippoDatabase.getInstance()
        val reports = db.myReportDataDao
        reports.insert(MyReportEntity(7, "{\"stars\":2}"))
        // The same id 7 replaces the first row, so getValue returns the later JSON.
        reports.insert(MyReportEntity(7, "{\"stars\":3}"))
        reports.insert(MyReportEntity(8, "{}"))
        assertEquals("{\"stars\":3}", reports.getValue(7))
        assertEquals(MyReportEntity(8, "{}"), reports.getById(8))
        // deleteAll empties the table, so even id 7 is gone.
        reports.deleteAll()
        assertNull(reports.getById(7))

        val lessons = db.lessonResourceDao
        lessons.insert(LessonResourceEntity("hippo101", 1, "old"))
        // Changes only the detail column of the row with this key; the version stays 1.
        lessons.updateLessonResourceDetail("hippo101", "new")
        assertEquals(LessonResourceEntity("hippo101", 1, "new"), lessons.getByKey("hippo101"))
        lessons.update(LessonResourceEntity("hippo101", 2, "v2"))
        // An update for a key with no row leaves the table without it.
        lessons.update(LessonResourceEntity("hippo999", 1, "absent"))
        assertEquals(2, lessons.getByKey("hippo101")!!.resourceVersion)
        assertNull(lessons.getByKey("hippo999"))
        assertEquals(db, HippoDatabase.getInstance())
    }
}
