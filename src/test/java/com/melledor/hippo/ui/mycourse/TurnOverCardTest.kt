/*
 * Plays one round of the flip-card game on a Robolectric device against the TestServer, then
 * checks what the game saved and paid out. setUp reads TestServer.server first so the server
 * exists before the device is prepared. The test signs in, opens section 1045 and starts
 * QuizActivity. It reads the card order from the fragment's view model, turns one wrong pair and
 * then both right pairs, and after QuizEndActivity opens it checks the saved report and the coin
 * balance. tearDown closes every screen after the test.
 */
package com.melledor.hippo.ui.mycourse

import android.view.View
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.SectionScreens.follow
import com.melledor.hippo.ui.mycourse.SectionScreens.idle
import com.melledor.hippo.ui.mycourse.SectionScreens.savedReport
import com.melledor.hippo.ui.mycourse.view.QuizActivity
import com.melledor.hippo.ui.mycourse.view.QuizEndActivity
import com.melledor.hippo.ui.mycourse.view.TurnOverCardFragment
import com.melledor.hippo.ui.mycourse.widget.TurnOverCardLayout
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The flip-card memory game (2002) in a quiz: pairs found by turning two cards at a time. */
@RunWith(RobolectricTestRunner::class)
class TurnOverCardTest {

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
    }

    @After
    fun tearDown() = SectionScreens.closeAll()

    @Test
    fun oneMismatchBeforeAllPairsGivesTwoStarsTwoCoinsAndTheReport() {
        LessonFixture.signIn("13900000111")
        val lesson = LessonFixture.openSection(104, 1045)
        val elements = lesson.sections.first { it.id == 1045 }.resources.single().elementList

        val quiz = SectionScreens.start(QuizActivity::class.java)
        val page = quiz.get().supportFragmentManager.fragments.filterIsInstance<TurnOverCardFragment>().single()
        val cards = page.requireView().findViewById<TurnOverCardLayout>(R.id.cplCard)
        // Four cards hold two pairs, so the section's element list must have exactly two elements
        // for the assertion below.
        waitUntil { cards.childCount == 4 }
        // every element lies twice among the cards
        val shown = page.mViewModel.randomOptionLiveData.value!!
        assertEquals(elements.flatMap { listOf(it, it) }.sortedBy { it.text }, shown.sortedBy { it.text })
        // the cards show face up, then all turn face down before the child may pick
        waitUntil { (0 until 4).all { cards.getChildAt(it).findViewById<View>(R.id.flBack).visibility == View.VISIBLE } }
        idle(100)
        // Each turn taps two cards and then idles 1.5 s, so the pair is judged and a mismatch is
        // turned back before the next turn starts.
        fun turn(a: Int, b: Int) {
            cards.getChildAt(a).performClick()
            cards.getChildAt(b).performClick()
            idle(1500)
        }
        // This pairs card 0 with the first card that shows something else, which is the single
        // mistake the report counts.
        turn(0, shown.indices.first { shown[it] != shown[0] })
        turn(0, shown.indices.first { it != 0 && shown[it] == shown[0] })
        // With four cards, the cards that differ from card 0 are the other pair, so rest holds
        // exactly two indices.
        val rest = shown.indices.filter { shown[it] != shown[0] }
        turn(rest[0], rest[1])

        follow(quiz, QuizEndActivity::class.java)
        val question = savedReport(1045)["questions"].asJsonArray.single().asJsonObject
        assertEquals(10451, question["id"].asInt)
        assertEquals(1, question["mistake"].asInt)
        assertEquals(2, question["starCnt"].asInt)
        // three pairs turned for two to find: 100 / (3 - 2 + 1)
        assertEquals(50, question["accuracy"].asInt)
        // the two stars were paid out as coins
        waitUntil { LessonFixture.get("hp-client/user/coinCnt")["data"].asJsonObject["coinCnt"].asInt == 2 }
    }
}
