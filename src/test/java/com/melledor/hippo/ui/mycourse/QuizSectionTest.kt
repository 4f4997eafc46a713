/*
 * Plays the class-practice quiz through every question kind and checks the stars, the end screen
 * and the server's totals. The first test answers each page, waits for the pager to move to the
 * next index, and then reads the section list, course detail and coin count back from the server.
 * The second test opens the end screen without answering anything. The private idle advances the
 * paused main looper, so timed work inside the quiz runs without real waiting.
 */
package com.melledor.hippo.ui.mycourse

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.melledor.common.widget.ChoosePicLayout
import com.melledor.common.widget.CustomScrollViewPager
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.view.ConnectionQuestionsFragment
import com.melledor.hippo.ui.mycourse.view.FillBlanksQuestionFragment
import com.melledor.hippo.ui.mycourse.view.ListenToChoosePicFragment
import com.melledor.hippo.ui.mycourse.view.QuizActivity
import com.melledor.hippo.ui.mycourse.view.QuizEndActivity
import com.melledor.hippo.ui.mycourse.widget.ConnectionQuestionLayout
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The class-practice quiz: listen-and-choose, fill-the-blank, matching and a spoken word, each
 * answered the way a child would, with the stars each kind's rule gives, then the end screen.
 */
@RunWith(RobolectricTestRunner::class)
class QuizSectionTest {

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
    }

    @After
    fun tearDown() = LessonFixture.finishAll()

    @Test
    fun quizGivesStarsByMistakesAndEndsWithTheReport() {
        LessonFixture.signIn("13900000301")
        val lesson = LessonFixture.openSection(101, 1013)
        val resources = lesson.sections.first { it.id == 1013 }.resources
        val quiz = LessonFixture.start(QuizActivity::class.java)
        val pager = quiz.findViewById<CustomScrollViewPager>(R.id.vpQuiz)
        // Returns the first attached fragment of the given class, so each question page is read
        // from the quiz's fragment manager rather than from the pager.
        fun <T> page(cls: Class<T>) = quiz.supportFragmentManager.fragments.filterIsInstance(cls).first()

        // listen and choose: one wrong picture, then the right one -> 2 stars
        val cards = page(ListenToChoosePicFragment::class.java).requireView().findViewById<ChoosePicLayout>(R.id.cpvCard)
        // The picture cards are laid out in the same order as resources[0].optionList, so the list
        // index of the wrong or right option is also the index of its child view.
        waitUntil { cards.childCount == 2 }
        val choose = resources[0].optionList!!
        cards.getChildAt(choose.indexOfFirst { it.isRight == 0 }).performClick()
        // 600 ms of looper time passes between the two taps, so the wrong pick is handled before
        // the right one.
        idle(600)
        cards.getChildAt(choose.indexOfFirst { it.isRight == 1 }).performClick()
        // The longer 20 s timeout covers the feedback that plays before the pager moves on.
        waitUntil(20_000) { pager.currentItem == 1 }

        // fill the blank: the right word at once -> 3 stars
        val options = page(FillBlanksQuestionFragment::class.java).requireView().findViewById<LinearLayout>(R.id.llOptions)
        options.getChildAt(resources[1].optionList!!.indexOfFirst { it.isRight == 1 }).performClick()
        waitUntil(20_000) { pager.currentItem == 2 }

        // matching: a wrong pair does not link, then both right pairs -> 1 mistake, 2 stars
        val matching = page(ConnectionQuestionsFragment::class.java)
        val lines = matching.requireView().findViewById<ConnectionQuestionLayout>(R.id.cqlQuestions)
        waitUntil { lines.childCount == 4 }
        // shown holds the options as placed on screen. Children 0 and 2 are tapped as the first
        // end of a pair and 1 or 3 as the second end, and two positions belong together when their
        // shown values are equal.
        val shown = matching.mViewModel.mRandomOptionLiveData.value!!
        fun link(left: Int, right: Int) {
            lines.getChildAt(left).findViewById<View>(R.id.flOption).performClick()
            lines.getChildAt(right).findViewById<View>(R.id.flOption).performClick()
            // The 1200 ms idle lets each pair settle, linked or rejected, before the next tap.
            idle(1200)
        }
        // The first call picks whichever of 1 and 3 does not match position 0, which counts as the
        // one mistake.
        link(0, listOf(1, 3).first { shown[it] != shown[0] })
        link(0, listOf(1, 3).first { shown[it] == shown[0] })
        link(2, listOf(1, 3).first { shown[it] == shown[2] })
        waitUntil(20_000) { pager.currentItem == 3 }

        // read the word aloud: scored 80 by the engine -> 3 stars; then the end screen
        val end = LessonFixture.next(QuizEndActivity::class.java, 60_000)
        // 2 + 3 + 2 + 3 = 10 stars over 4 questions shows 3 stars
        assertEquals(3f, end.findViewById<StarBar>(R.id.sbStar).starMark)
        // The section counts as finished once 1013 shows up among the course's finished section
        // ids on the server.
        waitUntil { LessonFixture.get("hp-client/course-section/list/101")["data"].asJsonObject["sectionIds"].asJsonArray.any { it.asInt == 1013 } }
        // starCnt is the sum over the questions, 2 + 3 + 2 + 3 = 10, not the 3 the end screen
        // shows.
        assertEquals(10, LessonFixture.get("hp-client/stu-course-detail/101")["data"].asJsonObject["starCnt"].asInt)
        // The coin count is polled because it may update after the star total. It is expected to
        // match the 10 stars.
        waitUntil { LessonFixture.get("hp-client/user/coinCnt")["data"].asJsonObject["coinCnt"].asInt == 10 }
    }

    @Test
    fun aQuizLeftWithoutAnAnswerEndsWithNoStars() {
        LessonFixture.signIn("13900000302")
        LessonFixture.openSection(101, 1013)
        // as when the quiz has no pages: the end screen opens on a report with no question
        val end = LessonFixture.start(QuizEndActivity::class.java)
        // With no answers the star bar shows 0.
        assertEquals(0f, end.findViewById<StarBar>(R.id.sbStar).starMark)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
