/*
 * Robolectric tests of the story section, run from the chapter cover through the story start and
 * play screens to the end screen using the SectionScreens helpers. Each test signs in a different
 * user and opens section 1042 with LessonFixture. It then checks automatic paging, the pause
 * button and the hold-to-translate button. The first test also reads the report the section saved
 * and checks the per-page question entries and the times recorded in it.
 */
package com.melledor.hippo.ui.mycourse

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.constant.PathConst
import app.utils2.MediaPlayerManager
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.SectionScreens.follow
import com.melledor.hippo.ui.mycourse.SectionScreens.idle
import com.melledor.hippo.ui.mycourse.SectionScreens.savedReport
import com.melledor.hippo.ui.mycourse.view.ChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.StoryEndActivity
import com.melledor.hippo.ui.mycourse.view.StoryFragment
import com.melledor.hippo.ui.mycourse.view.StoryPlayActivity
import com.melledor.hippo.ui.mycourse.view.StoryStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The story section (207): the cover, then the pages read with subtitles, then the end screen. */
@RunWith(RobolectricTestRunner::class)
class StorySectionTest {

    @Before
    fun setUp() {
        // The value is unused: reading the property initialises the TestServer object before the
        // fixture prepares the device.
        TestServer.server
        LessonFixture.prepareDevice()
    }

    /**
     * Runs after every test, whether it passes or fails.
     */
    @After
    fun tearDown() = SectionScreens.closeAll()

    @Test
    fun storyIsReadPageByPageWithPauseAndTranslationAndTheReportReachesTheServer() {
        LessonFixture.signIn("13900000131")
        LessonFixture.openSection(104, 1042)

        val cover = SectionScreens.start(ChapterCoverActivity::class.java)
        val start = follow(cover, StoryStartActivity::class.java)
        // the story cover is read, then the pages open
        val play = follow(start, StoryPlayActivity::class.java, 10_000)
        val story = play.get()
        val pager = story.findViewById<ViewPager>(R.id.vpZalvaDor)
        // Pages are the StoryFragment instances inside the play screen; index 0 is the first page.
        val pages = story.supportFragmentManager.fragments.filterIsInstance<StoryFragment>()
        assertEquals("Hippo sees an apple.", pages[0].requireView().findViewById<TextView>(R.id.tvText).text.toString())

        // paused while the first page is read: the page stays until play is pressed again
        waitUntil { runCatching { story.mPlayState == MediaPlayerManager.State.PLAYING }.getOrDefault(false) }
        // llRight toggles pause. Six seconds of idling while paused must leave the pager on page
        // 0; a second click resumes, and the page then turns.
        val pause = story.findViewById<View>(R.id.llRight)
        pause.performClick()
        idle(6000)
        assertEquals(0, pager.currentItem)
        pause.performClick()
        waitUntil { pager.currentItem == 1 }

        // holding the translate button shows the Chinese line and keeps the last page open
        val translate = pages[1].requireView().findViewById<View>(R.id.ivTranslate)
        val chinese = pages[1].requireView().findViewById<TextView>(R.id.tvCNText)
        translate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(View.VISIBLE, chinese.visibility)
        assertEquals("河马吃了苹果。", chinese.text.toString())
        // Holding for at least 50 ms of wall time makes the recorded translation time checkable
        // below.
        Thread.sleep(50)
        // While the button is held, six seconds of idling must not move past the last page.
        idle(6000)
        assertEquals(1, pager.currentItem)
        translate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(View.GONE, chinese.visibility)
        // Releasing the button lets the story finish and open the end screen.
        follow(play, StoryEndActivity::class.java)

        // The saved report lists one question per page, in page order.
        val report = savedReport(1042)
        val questions = report["questions"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(10421, 10422), questions.map { it["id"].asInt })
        assertTrue(questions[1]["translationTime"].asLong >= 50)
        // At least one six-second idle falls within the section, so the time spent must exceed
        // 6000 ms.
        assertTrue(report["spendTime"].asLong > 6000)
    }

    @Test
    fun aTranslatePressThatThePagerTakesOverLetsTheStoryGoOn() {
        LessonFixture.signIn("13900000132")
        LessonFixture.openSection(104, 1042)

        val cover = SectionScreens.start(ChapterCoverActivity::class.java)
        val play = follow(follow(cover, StoryStartActivity::class.java), StoryPlayActivity::class.java, 10_000)
        val page = play.get().supportFragmentManager.fragments.filterIsInstance<StoryFragment>()[0].requireView()
        // the finger slides into a swipe: the pager takes the gesture and the button gets a cancel
        val translate = page.findViewById<View>(R.id.ivTranslate)
        translate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // A CANCEL must hide the translation just as an UP does, and the page must still turn by
        // itself afterwards.
        translate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        assertEquals(View.GONE, page.findViewById<TextView>(R.id.tvCNText).visibility)
        waitUntil { play.get().findViewById<ViewPager>(R.id.vpZalvaDor).currentItem == 1 }
    }

    @Test
    fun aPageWithoutItsAudioCanBeTranslatedAndTurns() {
        LessonFixture.signIn("13900000133")
        LessonFixture.openSection(104, 1042)
        // the first page's audio is missing: the player never reports a state on it
        assertTrue(File(PathConst.dalvaLorResourceDir + "/hippo104/s_p1.mp3").delete())

        val cover = SectionScreens.start(ChapterCoverActivity::class.java)
        val play = follow(follow(cover, StoryStartActivity::class.java), StoryPlayActivity::class.java, 10_000)
        val translate = play.get().supportFragmentManager.fragments.filterIsInstance<StoryFragment>()[0].requireView().findViewById<View>(R.id.ivTranslate)
        translate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        translate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
        // A press and release on the silent page must still let the pager move on to the second
        // page.
        waitUntil { play.get().findViewById<ViewPager>(R.id.vpZalvaDor).currentItem == 1 }
    }
}
