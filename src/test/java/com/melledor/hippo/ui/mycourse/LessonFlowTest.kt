package com.melledor.hippo.ui.mycourse

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constant.PathConst
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.view.DalvaLorActivity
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

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
    }

    @Test
    fun openingALessonDownloadsItsFilesAndOpensTheFirstSection() {
        val user = LessonFixture.signIn("13900000601")
        val activity = Robolectric.buildActivity(DalvaLorActivity::class.java,
            Intent(app, DalvaLorActivity::class.java).putExtra("course_detail_Id", 101).putExtra("class_sch_id", 21))
            .setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvLearningLinks)
        // nothing is on the device yet: the download strip asks for the lesson's files
        try { waitUntil { list.adapter?.itemCount == 7 } } catch (e: Exception) {
            val vm = activity.mViewModel
            println("DBG detail=${vm.mLessonDetailLiveData.value} res=${vm.mLessonResourceDetailLiveData.value?.sections?.size} tip=${vm.mIsNeedTipDownloadLiveData.value} exc=${vm.mException.value} adapter=${list.adapter} count=${list.adapter?.itemCount}")
            throw e
        }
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
        val tasks = { TestServer.server.db.getAsJsonObject("progress")?.getAsJsonObject(user["id"].asString)?.getAsJsonArray("tasks") }
        waitUntil { tasks()?.any { it.asJsonObject["courseSectionId"].asInt == 1011 } == true }

        // the works wall of this lesson
        (activity.findViewById<View>(R.id.tvRight).parent as View).performClick()
        val wall = shadowOf(activity).nextStartedActivity
        assertEquals(WorksWallActivity::class.java.name, wall.component!!.className)
        assertEquals(101, wall.getIntExtra("course_detail_Id", 0))
    }
}
