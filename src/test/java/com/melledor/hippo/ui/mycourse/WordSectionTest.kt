/*
 * Runs the word section's screens on Robolectric against the TestServer: cards read aloud with
 * automatic page turns, pause and resume, the mouth-shape video page and the hamster game. Each
 * test signs in, opens a section and starts a screen through SectionScreens. It follows that
 * screen to WordEndActivity and then reads the report the server saved for the section. The pause
 * test reads WordPlayActivity's mPlayer, and that player's audioUris, by reflection to see which
 * clip was queued. SectionScreens.closeAll runs after each test.
 */
package com.melledor.hippo.ui.mycourse

import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.utils2.MediaPlayerManager
import com.google.gson.JsonParser
import com.melledor.common.widget.CustomScrollViewPager
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.SectionScreens.follow
import com.melledor.hippo.ui.mycourse.SectionScreens.idle
import com.melledor.hippo.ui.mycourse.SectionScreens.savedReport
import com.melledor.hippo.ui.mycourse.dialog.WordMouthVideoDialog
import com.melledor.hippo.ui.mycourse.view.ChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.WordEndActivity
import com.melledor.hippo.ui.mycourse.view.WordMouthFragment
import com.melledor.hippo.ui.mycourse.view.WordPlayActivity
import com.melledor.hippo.ui.mycourse.widget.WordHamsterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The word section (203): word cards, the mouth-shape video pages and the whack-a-hamster game. */
@RunWith(RobolectricTestRunner::class)
class WordSectionTest {

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
    }

    @After
    fun tearDown() = SectionScreens.closeAll()

    @Test
    fun cardsReadThemselvesPageByPageAndTheReportReachesTheServer() {
        LessonFixture.signIn("13900000101")
        LessonFixture.openSection(101, 1012)

        val cover = SectionScreens.start(ChapterCoverActivity::class.java)
        val play = follow(cover, WordPlayActivity::class.java)
        val pager = play.get().findViewById<CustomScrollViewPager>(R.id.vpWord)
        val titleBar = play.get().findViewById<TitleBar>(R.id.tbTitleBar)
        // the first card reads its word, then the page turns by itself
        waitUntil { pager.currentItem == 1 }
        // The title shows the current page over the total, so 2/2 confirms the second of two
        // cards.
        assertEquals("2/2", titleBar.findViewById<TextView>(R.id.tvTitle).text.toString())
        follow(play, WordEndActivity::class.java)

        val report = savedReport(1012)
        // A spendTime above zero shows that the time spent on the cards was measured and sent.
        assertTrue(report["spendTime"].asLong > 0)
    }

    @Test
    fun pauseHoldsTheCardUntilPlayIsPressedAgain() {
        LessonFixture.signIn("13900000102")
        LessonFixture.openSection(101, 1012)

        val play = SectionScreens.start(WordPlayActivity::class.java)
        val pager = play.get().findViewById<CustomScrollViewPager>(R.id.vpWord)
        val pause = play.get().findViewById<View>(R.id.llRight)
        // Idling 100 ms lets the first card start before the pause; the next five seconds then
        // pass without a page turn.
        idle(100)
        pause.performClick()
        idle(5000)
        assertEquals(0, pager.currentItem)
        // swiped by hand to the second card while paused: play reads that card's word
        pager.currentItem = 1
        pause.performClick()
        // The player's private list of audio uris is the only view of what play queued; it must
        // hold just the second card's clip.
        val player = WordPlayActivity::class.java.getDeclaredField("mPlayer").apply { isAccessible = true }.get(play.get())
        val clips = MediaPlayerManager::class.java.getDeclaredField("audioUris").apply { isAccessible = true }.get(player) as List<*>
        assertEquals("w_hippo.mp3", (clips.single() as Uri).lastPathSegment)
        follow(play, WordEndActivity::class.java)
    }

    @Test
    fun mouthVideoIsWatchedThenTheWordIsReadAndTheWatchTimeIsReported() {
        LessonFixture.signIn("13900000103")
        LessonFixture.openSection(104, 1043)

        val play = SectionScreens.start(WordPlayActivity::class.java)
        val pager = play.get().findViewById<CustomScrollViewPager>(R.id.vpWord)
        val page = play.get().supportFragmentManager.fragments.filterIsInstance<WordMouthFragment>().first()
        page.requireView().findViewById<View>(R.id.ivBoxFront).performClick()
        idle(100)
        // single() fails unless tapping the box opened exactly one video dialog; 1.5 s of play is
        // idled so the watch time passes one second.
        val dialog = page.childFragmentManager.fragments.filterIsInstance<WordMouthVideoDialog>().single()
        idle(1500)
        dialog.requireView().findViewById<View>(R.id.ivTopClose).performClick()
        // after the first viewing the word shows up and is read, then the page turns by itself
        waitUntil { page.requireView().findViewById<View>(R.id.btnSeeAgain).visibility == View.VISIBLE }
        waitUntil { pager.currentItem == 1 }
        follow(play, WordEndActivity::class.java)

        val question = savedReport(1043)["questions"].asJsonArray.single().asJsonObject
        assertEquals(10431, question["id"].asInt)
        val attach = JsonParser.parseString(question["spokenContent"].asString).asJsonObject
        assertTrue(attach["videoUrl"].asString.endsWith("v_apple.mp4"))
        assertEquals(1, attach["videoTimes"].asJsonArray.size())
        assertTrue(attach["totalVideoTime"].asLong >= 1000)
        // The question's spendTime equals the total video time, so the watch time is what this
        // page reports.
        assertEquals(attach["totalVideoTime"].asLong, question["spendTime"].asLong)
    }

    @Test
    fun hamsterWordPopsUpAgainUntilItIsHitAndEachHitIsReported() {
        LessonFixture.signIn("13900000104")
        LessonFixture.openSection(104, 1044)

        val play = SectionScreens.start(WordPlayActivity::class.java)
        val holes = listOf(R.id.whvView1, R.id.whvView2, R.id.whvView3, R.id.whvView4, R.id.whvView5, R.id.whvView6)
            .map { play.get().findViewById<WordHamsterView>(it) }
        // A word counts as out when its hole's word background is visible.
        fun out() = holes.filter { it.findViewById<FrameLayout>(R.id.flWordBg).visibility == View.VISIBLE }
        fun hit(hole: WordHamsterView) = hole.findViewById<ConstraintLayout>(R.id.flContainer).performClick()

        // the first word is left alone: it goes back into its hole and comes up from another one
        waitUntil { out().size == 1 }
        val first = out().single()
        // Waits up to 20 s for a single word to be out in a different hole from the first; the
        // views are compared by identity, not equality.
        waitUntil(20_000) { out().singleOrNull()?.let { it !== first } == true }
        hit(out().single())
        // the next word is hit as soon as it shows
        val title = play.get().findViewById<TextView>(R.id.tvHamsterTitle)
        waitUntil { title.text.toString() == "2/2" }
        waitUntil { out().size == 1 }
        hit(out().single())
        follow(play, WordEndActivity::class.java)

        val questions = savedReport(1044)["questions"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(10441, 10442), questions.map { it["id"].asInt })
        // The first word was shown twice before it was hit, and the second was hit on its first
        // showing.
        assertEquals(listOf(2, 1), questions.map { it["sceneShowCount"].asInt })
        // The printTheWroldNumber field carries each word's text.
        assertEquals(listOf("apple", "bag"), questions.map { it["printTheWroldNumber"].asString })
    }
}
