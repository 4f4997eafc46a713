/*
 * Each test opens its screen directly with the extras the earlier screen would pass, then follows
 * the intents that screen starts through its shadow activity. Every controller is recorded in
 * opened so tearDown can pause, stop and destroy them newest first. Setup signs in, grants
 * microphone permission and sets animator durations to zero, and tearDown restores the scale
 * because the setting is process-wide. Coin totals are read straight from the API, so the reward
 * is checked against the server and not only the screen.
 */
package com.melledor.hippo.ui.livecast

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.constant.PathConst
import app.net.ACZRetrofitClient
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.testing.wechatAnswersTheShare
import com.melledor.hippo.ui.livecast.view.LivePlaybackActivity
import com.melledor.hippo.ui.livecast.view.LivePlaybackEndActivity
import com.melledor.hippo.ui.livecast.view.LiveRankActivity
import com.melledor.hippo.ui.livecast.view.LiveReportActivity
import com.melledor.hippo.ui.livecast.view.LiveRoomActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * After (or instead of) the live class, against the server stand-in: the playback and its end
 * screen, the flower ranking and the class report with its share card and next-lesson button.
 */
@RunWith(RobolectricTestRunner::class)
class LiveAfterClassTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every activity built by open; kept so that tearDown closes them even when a test fails
     * partway.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).also { opened.add(it) }.setup().get()

    private fun TextView.str() = text.toString()

    /**
     * Asks the server for the current coin total and blocks the test thread until the call
     * returns.
     */
    private fun coins() = runBlocking { ACZRetrofitClient.iApiService.getCoinCount().data.coinCnt }

    @Before
    fun setUp() {
        // a started animator would otherwise move Robolectric's clock by its whole duration at once
        ValueAnimator.setDurationScale(0f)
        signIn()
        // Granted before any live screen opens, so none of them needs to ask.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        // Reversed so that screens opened later, such as an end screen, are torn down before the
        // ones that led to them.
        opened.reversed().forEach { it.pause().stop().destroy() }
        ValueAnimator.setDurationScale(1f)
    }

    @Test
    fun playbackRunsToItsEndAndOffersAReplay() {
        // as the cover opens it after class: no room
        val extras = bundleOf(
            "class_action_url" to TestServer.server.url() + "live/action/301",
            "class_play_url" to TestServer.server.url() + "files/live/301/class.mp3",
            "class_room_id" to 0, "class_sch_id" to 23, "class_camp_id" to 11, "course_detail_Id" to 103,
            "class_room_name" to "Live: Colours")
        val playback = open<LivePlaybackActivity>(Intent(app, LivePlaybackActivity::class.java).putExtras(extras))
        assertEquals("Live: Colours", playback.findViewById<TextView>(R.id.tvVideoTitle).str())
        // The playback plays the served audio to its end before it starts the end screen, so this
        // wait is allowed up to 30 seconds.
        waitUntil(30_000) { shadowOf(playback).peekNextStartedActivity() != null }
        val end = shadowOf(playback).nextStartedActivity
        assertEquals(LivePlaybackEndActivity::class.java.name, end.component!!.className)
        assertEquals(23, end.getIntExtra("class_sch_id", 0))
        // The playback closes itself when it hands over to the end screen.
        assertTrue(playback.isFinishing)

        // The end screen is opened with the very intent the playback sent, so it receives the same
        // extras.
        val endScreen = open<LivePlaybackEndActivity>(end)
        endScreen.findViewById<View>(R.id.llReplay).performClick()
        val replay = shadowOf(endScreen).nextStartedActivity
        assertEquals(LivePlaybackActivity::class.java.name, replay.component!!.className)
        // Replay passes the original play url and lesson id back, so the same class plays again.
        assertEquals(extras.getString("class_play_url"), replay.getStringExtra("class_play_url"))
        assertEquals(103, replay.getIntExtra("course_detail_Id", 0))
    }

    @Test
    fun rankingShowsTheFlowersGivenAndLeadsToTheReport() {
        val rank = open<LiveRankActivity>(Intent(app, LiveRankActivity::class.java).putExtras(bundleOf(
            "class_room_id" to 7001, "class_sch_id" to 23, "class_camp_id" to 11, "course_detail_Id" to 103,
            "class_task_id" to 1, "class_is_test" to false)))
        // The container stays hidden until the ranking data has loaded.
        waitUntil { rank.findViewById<View>(R.id.clContainer).visibility == View.VISIBLE }
        val list = rank.findViewById<RecyclerView>(R.id.rvRankList)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Tom", first.findViewById<TextView>(R.id.tvName).str())
        assertEquals("5", first.findViewById<TextView>(R.id.tvFlowers).str())
        assertEquals("", first.findViewById<TextView>(R.id.tvRank).str()) // a medal instead of the number
        assertEquals("Lily", rank.findViewById<TextView>(R.id.tvMyName).str())
        val mine = rank.findViewById<TextView>(R.id.tvMyFlowers).str().toInt()
        // The teacher's total is the 8 flowers in the server data plus the child's own count,
        // which is read from the screen so the check holds for any value of it.
        assertEquals((8 + mine).toString(), rank.findViewById<TextView>(R.id.tvTchFlowers).str())

        rank.findViewById<View>(R.id.tvReport).performClick()
        val report = shadowOf(rank).nextStartedActivity
        assertEquals(LiveReportActivity::class.java.name, report.component!!.className)
        assertEquals(7001, report.getIntExtra("class_room_id", 0))
        // Moving on to the report also finishes the ranking screen.
        assertTrue(rank.isFinishing)
    }

    @Test
    fun reportSharesItsCardForCoinsAndEntersTheNextLesson() {
        val report = open<LiveReportActivity>(Intent(app, LiveReportActivity::class.java)
            .putExtra("class_sch_id", 23).putExtra("class_camp_id", 11))
        // The child's name shows once the report has loaded.
        waitUntil { report.findViewById<TextView>(R.id.tvName).str() == "Lily" }
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.tvShareAddCoin).visibility)
        // Coin total before sharing, to compare with the total after the reward.
        val before = coins()

        // The card file is deleted first, so a non-empty file proves that this share wrote it.
        val card = File(PathConst.cacheDir, "LiveReport.jpg").apply { delete() }
        report.findViewById<View>(R.id.llShareContainer).performClick()
        waitUntil { card.length() > 0 }
        // WeChat answers: a cancelled share reports nothing, the reward is still offered a second later
        val reward = report.findViewById<View>(R.id.tvShareAddCoin)
        wechatAnswersTheShare(BaseResp.ErrCode.ERR_USER_CANCEL)
        // runCatching turns the expected timeout into a failed result: for a full second after the
        // cancel, the reward must still be shown.
        assertTrue(runCatching { waitUntil(1_000) { reward.visibility == View.GONE } }.isFailure)
        // a share that went through is reported and pays its coins
        wechatAnswersTheShare(BaseResp.ErrCode.ERR_OK)
        waitUntil { reward.visibility == View.GONE }
        // A share that went through adds exactly 3 coins on the server.
        waitUntil { coins() == before + 3 }

        // room 7001 is on air: the next lesson is entered through checkEnter
        assertEquals("进入教室", report.findViewById<TextView>(R.id.tvNext).str())
        report.findViewById<View>(R.id.tvNext).performClick()
        // The room is started only after the entry check returns, so the test polls for it.
        waitUntil { shadowOf(report).peekNextStartedActivityForResult() != null }
        val room = shadowOf(report).nextStartedActivityForResult
        // Request code 100 is the same one the cover uses when it starts the room.
        assertEquals(100, room.requestCode)
        assertEquals(LiveRoomActivity::class.java.name, room.intent.component!!.className)
        assertEquals(7001, room.intent.getIntExtra("class_room_id", 0))
    }
}
