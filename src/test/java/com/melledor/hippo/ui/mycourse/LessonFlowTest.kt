/*
 * Robolectric tests of the lesson page and the screens that follow its sections, run against the
 * test server, whose database they read through saved() and sometimes edit in place. setUp starts
 * the server, makes the device online with short media and recording allowed, installs
 * okdownload's provider and registers free storage. A test opens a section either from the lesson
 * page or with LessonFixture.openSection, then follows the chain of started screens with
 * LessonFixture.next or nextController, destroying finished screens so their callbacks stop.
 * Changes to the server data and to the build settings are undone in finally blocks.
 */
package com.melledor.hippo.ui.mycourse

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import app.config.UserSession
import app.constant.MMKVKey
import app.constant.PathConst
import app.dalvalor.DalvaLorManager
import app.mycourse.model.DalvaLorLinkModel
import com.google.gson.JsonObject
import com.liulishuo.okdownload.OkDownloadProvider
import com.melledor.common.dialog.CheckLessonDialogFragment
import com.melledor.common.dialog.CoinLimitDialog
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.dialog.EnableCameraPermissionsDialogFragment
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.testing.wechatAnswersTheShare
import com.melledor.hippo.ui.mycourse.dialog.GameCoinDialog
import com.melledor.hippo.ui.mycourse.view.AIReportActivity
import com.melledor.hippo.ui.mycourse.view.ChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.DalvaLorActivity
import com.melledor.hippo.ui.mycourse.view.EpisodeVideoPlayActivity
import com.melledor.hippo.ui.mycourse.view.EpisodeVideoReportActivity
import com.melledor.hippo.ui.mycourse.view.HippoCallActivity
import com.melledor.hippo.ui.mycourse.view.LandscapeChapterCoverActivity
import com.melledor.hippo.ui.zalvador.view.WorksWallActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mmkv.MMKV
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** The AI lesson page and the flow around the sections: covers, episode video, teacher call, AI report, coins. */
@RunWith(RobolectricTestRunner::class)
class LessonFlowTest {

    /**
     * A getter, so each use reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** What the stand-in keeps for this user under [key] (tasks, sectionReports, videoRecords ...). */
    private fun saved(user: JsonObject, key: String): List<JsonObject> =
        TestServer.server.db.getAsJsonObject("progress")?.getAsJsonObject(user["id"].asString)
            ?.getAsJsonArray(key)?.map { it.asJsonObject } ?: listOf()

    @Before
    fun setUp() {
        // Touching the server starts it before any screen is built.
        TestServer.server
        LessonFixture.prepareDevice()
        // the system installs okdownload's provider from the manifest, which hands it the context;
        // the storage has room for the lesson files
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.melledor.hippo.com.liulishuo.okdownload")
        // Registers a large number of free and available blocks for the root path, so free-space
        // checks on the lesson files pass.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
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
        // The test waits on the state label, then checks that the progress LiveData reached 100.
        waitUntil(30_000) { activity.findViewById<TextView>(R.id.tvDownloadState).text == "下载成功" }
        assertEquals(100, activity.mViewModel.mDownloadProgressLiveData.value)
        val urls = activity.mViewModel.mLessonResourceDetailLiveData.value!!.resourceUrls
        assertTrue(urls.isNotEmpty())
        // Every resource url has a file in hippo101 named after the url's last path segment.
        urls.forEach { assertTrue(it, File(PathConst.dalvaLorResourceDir + "/hippo101", it.substringAfterLast("/")).exists()) }

        // only the first section is open; a tap on the second does nothing
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The application recorded no start at all, so the tap on the locked row did nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val cover = shadowOf(activity).nextStartedActivity
        assertEquals(LandscapeChapterCoverActivity::class.java.name, cover.component!!.className)
        // The tap makes section 1011, the first of lesson 101, the manager's current link.
        assertEquals(1011, DalvaLorManager.getCurrentLinkData().id)
        // the study of the section starts on the server
        waitUntil { saved(user, "tasks").any { it["courseSectionId"].asInt == 1011 } }

        // the works wall of this lesson
        (activity.findViewById<View>(R.id.tvRight).parent as View).performClick()
        val wall = shadowOf(activity).nextStartedActivity
        assertEquals(WorksWallActivity::class.java.name, wall.component!!.className)
        assertEquals(101, wall.getIntExtra("course_detail_Id", 0))

        // the next visit finds the lesson in the Room cache with its version: nothing to download
        val again = Robolectric.buildActivity(DalvaLorActivity::class.java, activity.intent).setup().get()
        // false means the cached lesson version matches, so no download tip is shown.
        waitUntil { again.mViewModel.mIsNeedTipDownloadLiveData.value == false }
        assertEquals(View.GONE, again.findViewById<LinearLayout>(R.id.llDownload).visibility)
    }

    @Test
    fun onMobileDataTheDownloadWaitsForYesAndAnInternalBuildListsTheFilesThatFailed() {
        LessonFixture.signIn("13900000606")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val mobile = ShadowNetworkCapabilities.newInstance()
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The active network now reports cellular transport only, which makes the download ask for
        // confirmation first.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, mobile)
        // an internal (test server) build in resource-check mode; one file of the lesson is gone
        buildFor("test", true)
        // The server has no file at this url, and putting it on the second section makes the
        // resource check report it.
        val missing = TestServer.server.url() + "files/lesson/101/missing.png"
        val section = TestServer.server.db.getAsJsonArray("lessons")[0].asJsonObject.getAsJsonArray("sections")[1].asJsonObject
        section.addProperty("incompleteMpIcon", missing)
        try {
            val activity = Robolectric.buildActivity(DalvaLorActivity::class.java,
                Intent(app, DalvaLorActivity::class.java).putExtra("course_detail_Id", 101)).setup().get()
            waitUntil { activity.mViewModel.mIsNeedTipDownloadLiveData.value == true }

            activity.findViewById<ImageView>(R.id.ivDownload).performClick()
            waitUntil { activity.supportFragmentManager.fragments.any { it is CommonDialogFragment } }
            val warning = activity.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().single()
            assertEquals(app.getString(R.string.not_wifi_title), warning.requireView().findViewById<TextView>(R.id.tvTitle).text)
            // No download has started while the warning is open.
            assertNull(activity.mViewModel.mDownloadStartLiveData.value)
            warning.requireView().findViewById<View>(R.id.tvRight).performClick()

            waitUntil(30_000) { activity.supportFragmentManager.fragments.any { it is CheckLessonDialogFragment } }
            val check = activity.supportFragmentManager.fragments.filterIsInstance<CheckLessonDialogFragment>().single()
            // In check mode the missing files are listed numbered from （1）, and the state label
            // goes back to its first text.
            assertTrue(check.requireView().findViewById<TextView>(R.id.tvContent).text.contains("（1）$missing"))
            assertEquals("下载资源", activity.findViewById<TextView>(R.id.tvDownloadState).text)
        } finally {
            // Restores the section and the production build so later tests see the original lesson
            // and normal settings.
            section.remove("incompleteMpIcon")
            buildFor("prod", false)
        }
    }

    private fun buildFor(env: String, checkResources: Boolean) {
        // The metadata is replaced first so that ServerConfig.init starts from the new SERVER_ENV
        // value.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("SERVER_ENV", env) }
        ServerConfig.init(app, false)
        // The check flag lives in the default MMKV store, which outlasts a single test, so the
        // finally block sets it back to false.
        MMKV.defaultMMKV().encode(MMKVKey.isCheckLessonResourceMode, checkResources)
    }

    @Test
    fun theEpisodeVideoEndsInItsReportAndNextHandsOverToTheNextSection() {
        val user = LessonFixture.signIn("13900000602")
        LessonFixture.openSection(101, 1011)
        // Only setup is run and the controller is not kept; the cover starts the video screen by
        // itself.
        Robolectric.buildActivity(LandscapeChapterCoverActivity::class.java).setup()
        val video = nextController(EpisodeVideoPlayActivity::class.java)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.get().requestedOrientation)

        // at the end of the video the section report goes up and the video report follows
        val report = LessonFixture.next(EpisodeVideoReportActivity::class.java)
        // The video screen finished itself at the end of playback. It is then taken down by hand
        // so its callbacks stop.
        assertTrue(video.get().isFinishing)
        video.pause().stop().destroy()
        waitUntil { saved(user, "sectionReports").any { it["courseSectionId"].asInt == 1011 } }
        waitUntil { saved(user, "videoRecords").any { it["courseSectionId"].asInt == 1011 } }

        report.findViewById<View>(R.id.llNext).performClick()
        LessonFixture.next(ChapterCoverActivity::class.java)
        // Next moves the manager on to section 1012 before that section's cover starts.
        assertEquals(1012, DalvaLorManager.getCurrentLinkData().id)
        assertTrue(report.isFinishing)
    }

    @Test
    fun theHippoCallSectionRingsConnectsAndPlaysTheTeacherVideo() {
        val user = LessonFixture.signIn("13900000603")
        LessonFixture.openSection(101, 1016)
        val cover = Robolectric.buildActivity(ChapterCoverActivity::class.java).setup().get()
        assertEquals(0xFFD1C4E9.toInt(), (cover.findViewById<View>(R.id.clRoot).background as ColorDrawable).color)
        val controller = nextController(HippoCallActivity::class.java)
        val call = controller.get()
        assertEquals("Hippo", call.findViewById<TextView>(R.id.tvTeacherName).text)

        // answering: the wait goes up with the section report, and the own camera is asked for
        call.findViewById<View>(R.id.ivCall).performClick()
        // The connected layout shows as soon as the call is answered, while the report upload
        // follows on its own.
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.clLineConnected).visibility)
        waitUntil { saved(user, "sectionReports").any { it["courseSectionId"].asInt == 1016 && it.has("callVideoTime") } }
        val ask = call.supportFragmentManager.fragments.filterIsInstance<EnableCameraPermissionsDialogFragment>().single()
        // Confirming asks for the camera permission. The shadow app has not granted it, so the
        // request is refused.
        ask.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        // refused: the placeholder stays and the settings page is offered
        waitUntil { call.supportFragmentManager.fragments.any { it is CommonDialogFragment } }
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.llNoPermission).visibility)

        // allowed in the settings: back on the call the preview shows
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pausing and resuming stands for returning from the settings page. The screen checks the
        // permission again and adds the preview view.
        controller.pause().resume()
        assertEquals(View.GONE, call.findViewById<View>(R.id.llNoPermission).visibility)
        assertEquals(1, call.findViewById<FrameLayout>(R.id.flPreview).childCount)

        // the teacher's video plays to its end, which hangs up; the watched time is recorded
        waitUntil(30_000) { call.isFinishing }
        controller.pause().stop().destroy()
        waitUntil { saved(user, "videoRecords").any { it["courseSectionId"].asInt == 1016 && it["videoUrl"].asString.endsWith("hippo_call.mp4") } }
    }

    @Test
    fun theAIReportGivesTheLessonStarsAsCoinsAndPublishesTheReading() {
        val user = LessonFixture.signIn("13900000604")
        // The question carries the star count, and the report turns the stars into coins: three
        // stars give three coins.
        readThePictureBook(3)
        val report = openAIReport()
        // three stars, three coins flying to the coin count, then added on the server
        waitUntil { report.supportFragmentManager.fragments.any { it is GameCoinDialog } }
        val coins = report.supportFragmentManager.fragments.filterIsInstance<GameCoinDialog>().single()
        assertEquals(3, coins.requireView().findViewById<LinearLayout>(R.id.llStar).childCount)
        // The coin dialog removes itself after its animation. The count label updates after that.
        waitUntil { !coins.isAdded }
        waitUntil { report.findViewById<TextView>(R.id.tvCoin).text == "3" }
        // The user's coin count on the server also reaches 3.
        assertEquals(3, TestServer.server.db.getAsJsonArray("users").map { it.asJsonObject }
            .first { it["id"].asString == user["id"].asString }["coinCnt"].asInt)

        // the reading goes to the works wall once
        val publish = report.findViewById<TextView>(R.id.tvPublish)
        assertEquals(View.VISIBLE, publish.visibility)
        publish.performClick()
        waitUntil { publish.visibility == View.GONE }
        // single() also proves exactly one report exists for this user, so publishing did not add
        // a second one.
        assertEquals(1, TestServer.server.db.getAsJsonArray("reports").map { it.asJsonObject }
            .single { it["userId"].asString == user["id"].asString }["published"].asInt)

        // a share that went through is reported back
        wechatAnswersTheShare(BaseResp.ErrCode.ERR_OK)
        waitUntil { TestServer.server.db.getAsJsonObject("progress").getAsJsonObject(user["id"].asString)
            .getAsJsonArray("shared")?.any { it.asInt == 101 } == true }

        // the report has paid its coins: a second visit shows no coin dialog
        val again = openAIReport()
        waitUntil { again.findViewById<TextView>(R.id.tvCoin).text == "3" }
        assertTrue(again.supportFragmentManager.fragments.none { it is GameCoinDialog })
    }

    @Test
    fun coinsBeyondTheDailyLimitShowTheLimitDialog() {
        val user = LessonFixture.signIn("13900000605")
        readThePictureBook(2)
        // 49 of the day's 50 coins are already given
        TestServer.server.db.getAsJsonObject("progress").getAsJsonObject(user["id"].asString).apply {
            // coinDay is today in yyyy-MM-dd at GMT+8, so the server counts coinToday as today's
            // total.
            addProperty("coinDay", SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(Date()))
            addProperty("coinToday", 49)
        }
        // Empties the session's last coin date before the report opens.
        UserSession.CoinManager.setLastCoinDate("")
        val report = openAIReport()
        // the one coin left is given, and the limit is told
        waitUntil { report.supportFragmentManager.fragments.any { it is CoinLimitDialog } }
        // With 49 of 50 already given and two stars earned, only one coin reaches the user.
        assertEquals(1, TestServer.server.db.getAsJsonArray("users").map { it.asJsonObject }
            .first { it["id"].asString == user["id"].asString }["coinCnt"].asInt)
    }

    /** The picture-book reading (208) of lesson 101 is studied and uploaded with one recording. */
    private fun readThePictureBook(stars: Int) {
        LessonFixture.openSection(101, 1015)
        // One question, with the star count in its second slot, is saved to the manager for the
        // section. runBlocking then waits for uploadLinkStudyData to send it.
        DalvaLorManager.saveLinkStudyReportWithQuestion(DalvaLorUploadLinkDataBean.Question(
            10151, stars, 1, 3000, 90, "Hippo wakes up.", TestServer.server.url() + "files/rec/10151.mp3"))
        runBlocking { DalvaLorLinkModel().uploadLinkStudyData() }
    }

    /** The AI report section (210) of lesson 101, as the lesson page opens it. */
    private fun openAIReport(): AIReportActivity {
        // Position 5 is the sixth section. The type check confirms it is the AI report section
        // before the screen is built.
        DalvaLorManager.setLinkPosition(5)
        assertEquals(210, DalvaLorManager.getCurrentLinkType())
        return Robolectric.buildActivity(AIReportActivity::class.java).setup().get()
    }

    /** Waits for the next screen the app starts, checks it is [cls] and brings it up, keeping its controller. */
    private fun <T : Activity> nextController(cls: Class<T>): ActivityController<T> {
        var intent: Intent? = null
        // Stops at the first recorded start and keeps it for the class check; each poll consumes
        // one intent.
        waitUntil(30_000) { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(cls.name, intent!!.component!!.className)
        // Unlike LessonFixture.next, the controller is returned to the caller and not recorded, so
        // the test must destroy it itself.
        return Robolectric.buildActivity(cls, intent).setup()
    }
}
