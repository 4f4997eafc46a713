package com.melledor.hippo.ui.mycourse

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constant.PathConst
import app.dalvalor.DalvaLorManager
import com.google.gson.JsonObject
import com.liulishuo.okdownload.OkDownloadProvider
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.view.ChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.DalvaLorActivity
import com.melledor.hippo.ui.mycourse.view.EpisodeVideoPlayActivity
import com.melledor.hippo.ui.mycourse.view.EpisodeVideoReportActivity
import com.melledor.hippo.ui.mycourse.view.LandscapeChapterCoverActivity
import com.melledor.hippo.ui.zalvador.view.WorksWallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The AI lesson page and the flow around the sections: covers, episode video, teacher call, AI report, coins. */
@RunWith(RobolectricTestRunner::class)
class LessonFlowTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** What the stand-in keeps for this user under [key] (tasks, sectionReports, videoRecords ...). */
    private fun saved(user: JsonObject, key: String): List<JsonObject> =
        TestServer.server.db.getAsJsonObject("progress")?.getAsJsonObject(user["id"].asString)
            ?.getAsJsonArray(key)?.map { it.asJsonObject } ?: listOf()

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
        // the system installs okdownload's provider from the manifest, which hands it the context
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.melledor.hippo.com.liulishuo.okdownload")
    }

    @Test
    fun openingALessonDownloadsItsFilesAndOpensTheFirstSection() {
        val user = LessonFixture.signIn("13900000601")
        val activity = Robolectric.buildActivity(DalvaLorActivity::class.java,
            Intent(app, DalvaLorActivity::class.java).putExtra("course_detail_Id", 101).putExtra("class_sch_id", 21))
            .setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvLearningLinks)
        // nothing is on the device yet: the download strip asks for the lesson's files
        waitUntil { list.adapter?.itemCount == 6 }
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.llDownload).visibility)

        activity.findViewById<ImageView>(R.id.ivDownload).performClick()
        waitUntil(30_000) { activity.findViewById<TextView>(R.id.tvDownloadState).text == "下载成功" }
        val dir = File(PathConst.dalvaLorResourceDir + "/hippo101")
        val urls = TestServer.server.db.getAsJsonArray("lessons").map { it.asJsonObject }
            .first { it["courseDetailId"].asInt == 101 }.toString()
        assertTrue(dir.list()!!.isNotEmpty())
        dir.list()!!.forEach { assertTrue(it, urls.contains("/$it")) }

        // only the first section is open; a tap on the second does nothing
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val cover = shadowOf(activity).nextStartedActivity
        assertEquals(LandscapeChapterCoverActivity::class.java.name, cover.component!!.className)
        assertEquals(1011, DalvaLorManager.getCurrentLinkData().id)
        // the study of the section starts on the server
        waitUntil { saved(user, "tasks").any { it["courseSectionId"].asInt == 1011 } }

        // the works wall of this lesson
        (activity.findViewById<View>(R.id.tvRight).parent as View).performClick()
        val wall = shadowOf(activity).nextStartedActivity
        assertEquals(WorksWallActivity::class.java.name, wall.component!!.className)
        assertEquals(101, wall.getIntExtra("course_detail_Id", 0))
    }

    @Test
    fun theEpisodeVideoEndsInItsReportAndNextHandsOverToTheNextSection() {
        val user = LessonFixture.signIn("13900000602")
        LessonFixture.openSection(101, 1011)
        Robolectric.buildActivity(LandscapeChapterCoverActivity::class.java).setup()
        val video = LessonFixture.next(EpisodeVideoPlayActivity::class.java)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.requestedOrientation)

        // at the end of the video the section report goes up and the video report follows
        val report = LessonFixture.next(EpisodeVideoReportActivity::class.java, 60_000)
        assertTrue(video.isFinishing)
        waitUntil { saved(user, "sectionReports").any { it["courseSectionId"].asInt == 1011 } }

        report.findViewById<View>(R.id.llNext).performClick()
        LessonFixture.next(ChapterCoverActivity::class.java)
        assertEquals(1012, DalvaLorManager.getCurrentLinkData().id)
        assertTrue(report.isFinishing)
    }

    @Test
    fun theHippoCallSectionRingsConnectsAndPlaysTheTeacherVideo() {
        val user = LessonFixture.signIn("13900000603")
        LessonFixture.openSection(101, 1016)
        val cover = Robolectric.buildActivity(ChapterCoverActivity::class.java).setup().get()
        assertEquals("#FFD1C4E9".toColorInt(), (cover.findViewById<View>(R.id.clRoot).background as ColorDrawable).color)
        val call = LessonFixture.next(HippoCallActivity::class.java)
        assertEquals("Hippo", call.findViewById<TextView>(R.id.tvTeacherName).text)

        // answering: the wait is saved with the section report, and the own camera is asked for
        call.findViewById<View>(R.id.ivCall).performClick()
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.clLineConnected).visibility)
        waitUntil { saved(user, "sectionReports").any { it["courseSectionId"].asInt == 1016 && it.has("callVideoTime") } }
        val ask = call.supportFragmentManager.fragments.filterIsInstance<EnableCameraPermissionsDialogFragment>().single()
        ask.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        waitUntil { call.supportFragmentManager.fragments.any { it is CommonDialogFragment } }
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.llNoPermission).visibility)

        // allowed in the settings: back on the call the preview shows
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.buildActivity(HippoCallActivity::class.java).get() // (not started; keeps the same call)
        call.findViewById<View>(R.id.flPreview).performClick()
        assertEquals(1, call.findViewById<FrameLayout>(R.id.flPreview).childCount)

        // the teacher's video plays to its end, which hangs up; the watched time is recorded
        waitUntil(30_000) { call.isFinishing }
        Robolectric.buildActivity(HippoCallActivity::class.java) // nothing
    }
}
