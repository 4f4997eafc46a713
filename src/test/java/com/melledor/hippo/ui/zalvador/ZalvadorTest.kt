/*
 * Robolectric tests of picture-book works. They cover replaying one's own work from its detail
 * through download, cover, pages and the end screen; the works wall with likes and playback; the
 * work detail with teacher comments and play statistics; the comment records list; and the wall's
 * empty, failed and recreated states. Screens started by another screen are only recorded, so
 * started() picks up the recorded intent and launch() builds the target activity from it. Server
 * effects are checked by reading the test server's state directly. Every audio lasts 300 ms, so
 * play times are known in advance.
 */
package com.melledor.hippo.ui.zalvador

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.config.UserSession
import app.download.FileUtils
import com.google.gson.JsonObject
import com.melledor.common.dialog.SimpleDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.zalvador.adapter.CommentsRecordAdapter
import com.melledor.hippo.ui.zalvador.adapter.TeacherCommentAdapter
import com.melledor.hippo.ui.zalvador.adapter.WorksWallAdapter
import com.melledor.hippo.ui.zalvador.view.CommentsRecordActivity
import com.melledor.hippo.ui.zalvador.view.WorksWallActivity
import com.melledor.hippo.ui.zalvador.view.WorksWallDetailActivity
import com.melledor.hippo.ui.zalvador.view.ZalvaDorDownloadActivity
import com.melledor.hippo.ui.zalvador.view.ZalvaDorEndActivity
import com.melledor.hippo.ui.zalvador.view.ZalvaDorPlayActivity
import com.melledor.hippo.ui.zalvador.view.ZalvaDorStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ZalvadorTest {

    @Before
    fun setUp() {
        // Reading the property initialises the server object before any screen is built.
        TestServer.server
        // every audio the app plays lasts 300 ms and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    private fun <T : Activity> launch(intent: Intent): T {
        // The class comes from the intent's component, so the caller's T must match it; the cast
        // is not checked.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Extras are packed with bundleOf, which accepts the Int and Boolean values these tests pass.
     */
    private fun intent(cls: Class<*>, vararg extras: Pair<String, Any?>) =
        Intent(RuntimeEnvironment.getApplication(), cls).putExtras(bundleOf(*extras))

    private fun started(from: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each started() call consumes one
        // start. Polling continues until a start appears.
        waitUntil { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun row(list: RecyclerView, position: Int, id: Int): View {
        // Scrolling first makes a row that lies off screen get bound.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /** Views with a debounced click take a second tap only after 500 ms of wall time. */
    private fun tapAgain(view: View) {
        Thread.sleep(500)
        view.performClick()
    }

    /**
     * Icons are compared by the resource id they were created from, as the shadow records it.
     */
    private fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /** The server stand-in's state, as its writes left it. */
    private fun serverState(): JsonObject =
        TestServer.server.javaClass.getDeclaredField("db").apply { isAccessible = true }.get(TestServer.server) as JsonObject

    @Test
    fun replayOwnWorkFromDetailDownloadsThenPlaysEveryPageToTheEnd() {
        signIn("13800000001")
        val detail = launch<WorksWallDetailActivity>(intent(WorksWallDetailActivity::class.java, "report_id" to 501))
        waitUntil { text(detail, R.id.tvEnTitle) == "Hello, Hippo!" }
        detail.findViewById<View>(R.id.rlReportInfo).performClick()

        val downloadIntent = started(detail)
        // Type 1 and book 401 point the download at the report's picture book, whose files are
        // then cached under 401.
        assertEquals(1, downloadIntent.getIntExtra("pic_book_type", -1))
        assertEquals(401, downloadIntent.getIntExtra("pic_book_id", 0))
        val download = launch<ZalvaDorDownloadActivity>(downloadIntent)
        waitUntil { text(download, R.id.tvDownloadState) == "下载资源" }
        download.findViewById<View>(R.id.ivDownloadPlay).performClick()
        waitUntil { text(download, R.id.tvDownloadState) == "下载成功" }
        // Every cover, page and recording of report 501 must be in the book's cache after the
        // download.
        for (name in listOf("cover.png", "cover.mp3", "p1.png", "p2.png", "r501_1.mp3", "r501_2.mp3")) {
            assertNotNull(name, FileUtils.getHippoCacheFile(401, name))
        }
        // the finished icon turns into the play button, which opens the cover
        waitUntil { text(download, R.id.tvDownloadState).isEmpty() }
        // The play button takes a second tap only after the debounce gap.
        tapAgain(download.findViewById(R.id.ivDownloadPlay))

        // the cover plays its audio, then opens the pages
        val start = launch<ZalvaDorStartActivity>(started(download))
        val play = launch<ZalvaDorPlayActivity>(started(start))
        // The start screen finishes itself once it has opened the pages.
        assertTrue(start.isFinishing)
        waitUntil { text(play, R.id.tvTitle) == "1 / 2" && play.findViewById<TextView>(R.id.tvText)?.text == "Hippo wakes up." }
        // With 300 ms recordings the pages turn by themselves. Reaching 2 / 2 followed by a
        // started end screen means every page played.
        waitUntil { text(play, R.id.tvTitle) == "2 / 2" }
        val endIntent = started(play)
        assertEquals(501, endIntent.getIntExtra("report_id", 0))
        assertTrue(endIntent.getBooleanExtra("is_self_report", false))

        val end = launch<ZalvaDorEndActivity>(endIntent)
        assertEquals(View.VISIBLE, end.findViewById<View>(R.id.tvShare).visibility)
        end.findViewById<View>(R.id.tvShare).performClick()
        // The share sheet is a fragment; its llPyq option requests the share info.
        waitUntil { end.supportFragmentManager.fragments.any { it.view != null } }
        end.supportFragmentManager.fragments.first { it.view != null }.requireView().findViewById<View>(R.id.llPyq).performClick()
        waitUntil { end.mViewModel.reportShareInfo().value != null }
        // the link as shared, with the app's channel and referrer appended, opens the report's share page
        URL(end.mViewModel.reportShareInfo().value!!.jumpUrl + "&channelId=23533&referrerId=1").readText()

        // a second visit finds everything cached: no download needed
        val again = launch<ZalvaDorDownloadActivity>(downloadIntent)
        // needDownload comes back false because the first download left every file in the cache.
        waitUntil { again.mViewModel.needDownloadLiveData().value != null }
        assertEquals(false, again.mViewModel.needDownloadLiveData().value)
    }

    @Test
    fun worksWallListsTheLessonsWorksPlaysOneAndTogglesItsLike() {
        signIn("13800000003")
        val wall = launch<WorksWallActivity>(intent(WorksWallActivity::class.java, "course_detail_Id" to 101))
        val list = wall.findViewById<RecyclerView>(R.id.rcvWorksList)
        val adapter = list.adapter as WorksWallAdapter
        waitUntil { adapter.data.isNotEmpty() }
        // newest first, Tom's before Lily's
        assertEquals(adapter.data.sortedByDescending { it.publishTime }, adapter.data)
        val lily = adapter.data.indexOfFirst { it.id == 501 }
        val tom = adapter.data.indexOfFirst { it.id == 502 }
        assertTrue(tom in 0 until lily)

        // The count is read before liking: a like must add one and the unlike must restore the
        // original text.
        val likes = (row(list, lily, R.id.tvLikeCount) as TextView).text.toString()
        row(list, lily, R.id.llLike).performClick()
        waitUntil { adapter.data[lily].isLike == 1 }
        assertEquals((likes.toInt() + 1).toString(), (row(list, lily, R.id.tvLikeCount) as TextView).text.toString())
        waitUntil { drawableRes(row(list, lily, R.id.ivLike) as ImageView) == R.drawable.icon_like_24 }
        // tapAgain waits out the like button's debounce.
        tapAgain(row(list, lily, R.id.llLike))
        waitUntil { adapter.data[lily].isLike == 0 }
        assertEquals(likes, (row(list, lily, R.id.tvLikeCount) as TextView).text.toString())

        // play Tom's work: its recordings are fetched into the book's folder and played
        row(list, tom, R.id.ivPlayRecord).performClick()
        // The pause icon shows while the recording plays, and the play icon returns once the 300
        // ms audio ends.
        waitUntil { drawableRes(row(list, tom, R.id.ivPlayRecord) as ImageView) == R.drawable.zalvador_pause_record }
        assertNotNull(FileUtils.getHippoCacheFile(401, "r502_2.mp3"))
        waitUntil { drawableRes(row(list, tom, R.id.ivPlayRecord) as ImageView) == R.drawable.zalvador_play_record }
    }

    @Test
    fun ownWorkDetailMarksCommentsReadPlaysOneAndReportsPlayTime() {
        val uid = signIn("13800000001").id
        val controller = Robolectric.buildActivity(WorksWallDetailActivity::class.java,
            intent(WorksWallDetailActivity::class.java, "report_id" to 501)).setup()
        val detail = controller.get()
        waitUntil { text(detail, R.id.tvCommentCount) == "共2条老师评论" }
        assertEquals("Lily", text(detail, R.id.tvStudentName))
        // serverState() hands back the server's own object, not a copy, so the waits below see its
        // writes as they happen.
        val report = serverState().getAsJsonArray("reports").map { it.asJsonObject }.first { it.get("id").asInt == 501 }
        // Opening the detail marks its comments as read on the server.
        waitUntil { report.getAsJsonObject("commentInfo").get("readStatus").asInt == 1 }

        val list = detail.findViewById<RecyclerView>(R.id.rcvTeacherComments)
        val comments = (list.adapter as TeacherCommentAdapter).data
        // The red point marks an unplayed comment. A tap fetches the comment's audio, plays it,
        // hides the point and sets playStatus to 1 on the server.
        assertEquals(View.VISIBLE, row(list, 0, R.id.viewRedPoint).visibility)
        row(list, 0, R.id.rlCommentContent).performClick()
        waitUntil { FileUtils.getTeacherCommentFile(comments[0].url) != null }
        assertEquals(R.drawable.animation_play_comment, drawableRes(row(list, 0, R.id.ivPlayComment) as ImageView))
        assertEquals(View.GONE, row(list, 0, R.id.viewRedPoint).visibility)
        waitUntil { report.getAsJsonObject("commentInfo").getAsJsonArray("comments")[0].asJsonObject.get("playStatus").asInt == 1 }
        // played to its end, then the screen closes and sends the statistics
        waitUntil { drawableRes(row(list, 0, R.id.ivPlayComment) as ImageView) == R.drawable.ic_unread_reviews_trumpet_3 }
        // Closing the screen sends the collected play statistics.
        controller.pause().stop().destroy()
        val details = { serverState().getAsJsonObject("progress")?.getAsJsonObject(uid.toString())?.getAsJsonArray("audioPlayDetails") }
        // Elvis binds tighter than >, so a missing list counts as size 0.
        waitUntil { details()?.size() ?: 0 > 0 }
        val sent = details()!!.last().asJsonObject
        assertEquals(501, sent.get("reportId").asInt)
        val first = sent.getAsJsonArray("commentAudioPlayDetails")[0].asJsonObject
        assertEquals(1, first.get("playCnt").asInt)
        // One full play of a 300 ms comment gives a total play time of 300.
        assertEquals(300, first.get("totalPlayTime").asInt)
    }

    @Test
    fun commentRecordsListMyCommentedWorksAndOpenTheirDetail() {
        signIn("13800000001")
        val records = launch<CommentsRecordActivity>(intent(CommentsRecordActivity::class.java))
        val list = records.findViewById<RecyclerView>(R.id.rcvCommentsList)
        val adapter = list.adapter as CommentsRecordAdapter
        waitUntil { adapter.data.isNotEmpty() }
        // Only works that have comments appear in this list.
        assertTrue(adapter.data.all { it.commentInfo.comments!!.isNotEmpty() })
        val lily = adapter.data.indexOfFirst { it.id == 501 }
        assertEquals("共2条老师评论", (row(list, lily, R.id.tvComments) as TextView).text.toString())
        list.findViewHolderForAdapterPosition(lily)!!.itemView.performClick()
        val next = started(records)
        assertEquals(WorksWallDetailActivity::class.java.name, next.component!!.className)
        assertEquals(501, next.getIntExtra("report_id", 0))
    }

    @Test
    fun worksWallShowsEmptyViewAndRetriesAfterAFailedLoad() {
        signIn("13800000002")
        val empty = launch<WorksWallActivity>(intent(WorksWallActivity::class.java, "course_detail_Id" to 102))
        val emptyList = empty.findViewById<RecyclerView>(R.id.rcvWorksList)
        // An empty wall still has one adapter item while its data list stays empty.
        waitUntil { emptyList.adapter!!.itemCount == 1 && (emptyList.adapter as WorksWallAdapter).data.isEmpty() }

        // signed out: the load fails, the retry view covers the list; a tap after signing in loads it
        UserSession.CoinManager.setToken("")
        val wall = launch<WorksWallActivity>(intent(WorksWallActivity::class.java, "course_detail_Id" to 101))
        val list = wall.findViewById<RecyclerView>(R.id.rcvWorksList)
        waitUntil { list.visibility == View.GONE }
        // The retry view is the last child added to the content frame, above the hidden list.
        val retry = wall.findViewById<android.view.ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }
        assertTrue(retry is TextView)
        signIn("13800000002")
        // The tap retries with the new sign-in, and the list shows again.
        retry.performClick()
        waitUntil { (list.adapter as WorksWallAdapter).data.isNotEmpty() }
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun theWorksWallTipStaysWhenTheScreenIsRecreated() {
        signIn("13800000002")
        val screen = Robolectric.buildActivity(WorksWallActivity::class.java, intent(WorksWallActivity::class.java, "course_detail_Id" to 101)).setup()
        // llRight opens the wall's tip dialog.
        screen.get().findViewById<View>(R.id.llRight).performClick()
        waitUntil { screen.get().supportFragmentManager.fragments.any { it is SimpleDialogFragment && it.view != null } }
        screen.recreate()
        // single() checks that the recreated screen holds exactly one tip, not a second one
        // stacked on the restored dialog.
        val tip = screen.get().supportFragmentManager.fragments.filterIsInstance<SimpleDialogFragment>().single()
        assertNotNull(tip.requireView().findViewById<View>(R.id.ivClose))
    }
}
