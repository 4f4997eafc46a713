/*
 * Drives the live class screens in Robolectric. Every controller goes into opened and is closed
 * newest first, and animator durations are zeroed for the run. enterRoom opens the room with the
 * extras the cover sends, confirms any dialog shown on entry and waits until the title joins class
 * and teacher, which marks the room as loaded. A question is started by posting a beginMS value to
 * the room view model's metadata LiveData once its action data has arrived; each check then polls
 * the views.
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
import app.net.ACZRetrofitClient
import org.robolectric.RuntimeEnvironment
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.livecast.view.LiveCoverActivity
import com.melledor.hippo.ui.livecast.view.LiveRankActivity
import com.melledor.hippo.ui.livecast.view.LiveRoomActivity
import com.melledor.hippo.ui.livecast.widget.LiveChoiceOptionView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Live classes against the server stand-in: the cover's entry gate, the live room (class socket
 * stand-in, start/end study) and the in-class questions with their stars, flowers, ranks and votes.
 * Room 7001 of class 301 (classSchId 23, camp 11, lesson 103) is on air in the seed; the teacher's
 * questions reach the room as RTC metadata, which the test hands to the room's view model.
 */
@RunWith(RobolectricTestRunner::class)
class LiveClassTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Kept so that tearDown closes every opened screen even when a test fails partway.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).also { opened.add(it) }.setup().get()

    @After
    fun tearDown() {
        opened.reversed().forEach { it.pause().stop().destroy() }
        ValueAnimator.setDurationScale(1f)
    }

    @Before
    fun setUp() {
        // a started animator would otherwise move Robolectric's clock by its whole duration at once
        ValueAnimator.setDurationScale(0f)
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun TextView.str() = text.toString()

    /** The room as the cover opens it after checkEnter; a mobile-data warning is confirmed. */
    private fun enterRoom(intent: Intent = Intent(app, LiveRoomActivity::class.java).putExtras(bundleOf(
        "class_action_url" to TestServer.server.url() + "live/action/301",
        "class_room_id" to 7001, "class_sch_id" to 23, "class_camp_id" to 11, "course_detail_Id" to 103,
        "class_start_time" to 0L, "class_room_name" to "Live: Colours"))): LiveRoomActivity {
        val room = open<LiveRoomActivity>(intent)
        // Each CommonDialogFragment shown on entry is confirmed with its right button; when none
        // is shown, nothing happens.
        room.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().forEach {
            it.requireView().findViewById<View>(R.id.tvRight).performClick()
        }
        // The title joins the room name and the teacher only once the room's data has arrived.
        waitUntil { room.findViewById<TextView>(R.id.tvTitle).str() == "Live: Colours · Ms Anna老师" }
        return room
    }

    @Test
    fun coverEntersTheRoomAndTheClassEndLeadsToTheRanking() {
        val cover = open<LiveCoverActivity>(
            Intent(app, LiveCoverActivity::class.java).putExtra("class_sch_id", 23).putExtra("class_camp_id", 11))
        // The cover's data comes from the server, so the test waits for its title first.
        waitUntil { cover.findViewById<TextView>(R.id.tvLiveTitle).str() == "Live: Colours" }
        val rooms = cover.findViewById<RecyclerView>(R.id.rvRoomList)
        waitUntil { rooms.findViewHolderForAdapterPosition(0) != null }
        // The first room row and the enter button both show the on-air labels.
        assertEquals("直播中", rooms.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvRoomState).str())
        assertEquals("进入教室", cover.findViewById<TextView>(R.id.tvEnterLive).str())

        cover.findViewById<View>(R.id.tvEnterLive).performClick()
        // The cover checks entry with the server before it starts the room for a result.
        waitUntil { shadowOf(cover).peekNextStartedActivityForResult() != null }
        val started = shadowOf(cover).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        assertEquals(7001, started.intent.getIntExtra("class_room_id", 0))
        assertEquals(103, started.intent.getIntExtra("course_detail_Id", 0))

        // Opens the room with the very intent the cover built.
        val room = enterRoom(started.intent)
        waitUntil { room.findViewById<View>(R.id.flowerLayout).visibility == View.VISIBLE }
        // The room counts one user online, the signed-in child.
        assertEquals("1人在线", room.findViewById<TextView>(R.id.tvUserCount).str())
        assertEquals(View.GONE, room.findViewById<View>(R.id.ivPreview).visibility)

        // Ending the class on the server is what moves the room on to the ranking.
        TestServer.server.endClass(7001)
        waitUntil { shadowOf(room).peekNextStartedActivityForResult() != null }
        val rank = shadowOf(room).nextStartedActivityForResult.intent
        assertEquals(LiveRankActivity::class.java.name, rank.component!!.className)
        // A positive task id shows the room received one from the server for this class.
        assertTrue(rank.getIntExtra("class_task_id", 0) > 0)
        // The room hands RESULT_OK to the screen that started it and then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
        assertTrue(room.isFinishing)
        // endStudy reached the server: the class now counts as attended
        waitUntil { runBlocking { ACZRetrofitClient.iApiService.getLiveDetail(23, 11).data.liveInfo!!.attended } == 1 }
    }

    @Test
    fun answeringAChoiceQuestionEarnsStarsFlowersAndARank() {
        val room = enterRoom()
        val flowers = room.findViewById<TextView>(R.id.tvFlowerTeacher)
        waitUntil { flowers.str().isNotEmpty() }
        val teacherFlowers = flowers.str().toInt()
        // Questions are read against the room's action data, so the metadata is posted only after
        // that data has loaded.
        waitUntil { room.mViewModel.liveActionLiveData.value != null }

        // beginMS 60000 is the class time at which the choice question in the server data starts.
        room.mViewModel.metadataLiveData.postValue("{\"beginMS\":60000}")
        waitUntil { room.findViewById<View>(R.id.choiceLayout).visibility == View.VISIBLE }
        assertEquals("red", room.findViewById<TextView>(R.id.tvChoiceText).str())
        // Exactly one of the two options must be marked correct; single fails otherwise.
        val correct = listOf(R.id.llChoiceOption1, R.id.llChoiceOption2)
            .map { room.findViewById<LiveChoiceOptionView>(it) }.single { it.isCorrect() }
        assertEquals("red", correct.findViewById<TextView>(R.id.tvOption).str())
        // The options are not clickable right away, so the test waits until the click view is
        // enabled.
        waitUntil { correct.getClickView().isEnabled }
        correct.getClickView().performClick()

        // three stars, then the stars become flowers the child can give the teacher
        waitUntil { room.findViewById<View>(R.id.scoreLayout).visibility == View.VISIBLE }
        waitUntil { room.findViewById<TextView>(R.id.tvFlowerMine).str() == "3" }
        room.findViewById<View>(R.id.tvFlowerSend).performClick()
        // Giving one flower raises the teacher's count by exactly one and leaves the child with 2.
        waitUntil { flowers.str() == (teacherFlowers + 1).toString() }
        assertEquals("Lily 送出 1 朵小红花", room.findViewById<TextView>(R.id.tvFlowerLast).str())
        assertEquals("2", room.findViewById<TextView>(R.id.tvFlowerMine).str())

        // when answering is over the class's scores are shown, this answer first
        val rank = room.findViewById<TextView>(R.id.tvScoreRank)
        // The ranking shows only when answering time ends, so the wait is allowed up to 40
        // seconds.
        waitUntil(40_000) { rank.str().isNotEmpty() }
        // One line per answer, in rank order, giving rank, name and score, with this child's
        // answer first at 100.
        assertEquals("1. Lily 100分\n2. Tom 86分\n3. Emma 72分", rank.str())
        assertEquals(View.GONE, room.findViewById<View>(R.id.choiceLayout).visibility)
    }

    @Test
    fun aVoteShowsHowManyChoseEachOption() {
        val room = enterRoom()
        waitUntil { room.mViewModel.liveActionLiveData.value != null }
        // beginMS 180000 starts the vote question, which has two options.
        room.mViewModel.metadataLiveData.postValue("{\"beginMS\":180000}")
        val blue = room.findViewById<LiveChoiceOptionView>(R.id.llChoiceOption1)
        val green = room.findViewById<LiveChoiceOptionView>(R.id.llChoiceOption2)
        waitUntil { blue.findViewById<TextView>(R.id.tvOption).str() == "blue" }
        waitUntil { blue.getClickView().isEnabled }
        // With only two options, the third option view is hidden.
        assertEquals(View.GONE, room.findViewById<View>(R.id.llChoiceOption3).visibility)
        blue.getClickView().performClick()
        // After one vote the other option is disabled, so the child can vote only once.
        assertTrue(!green.getClickView().isEnabled)

        val blueCount = blue.findViewById<TextView>(R.id.tvVoteCount)
        // Vote counts appear only after voting ends, so the wait is allowed up to 30 seconds;
        // blue's count includes this vote.
        waitUntil(30_000) { blueCount.visibility == View.VISIBLE }
        assertEquals("2", blueCount.str())
        assertEquals("1", green.findViewById<TextView>(R.id.tvVoteCount).str())
    }
}
