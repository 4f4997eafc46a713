/*
 * Drives the letter section through its screens the way a learner would and checks what the end
 * screen shows and what reaches the server. The first test goes from the chapter cover to the
 * letters, waits for the pager to move past the first letter, then checks the end screen, the
 * saved report and the restart button. The second test covers the letters screen in the middle of
 * a letter and checks that reading holds while it is hidden and carries on once it is shown again.
 * SectionScreens moves between screens, and closeAll in tearDown ends every screen a test opened.
 */
package com.melledor.hippo.ui.mycourse

import android.view.View
import com.melledor.common.widget.CustomScrollViewPager
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.SectionScreens.follow
import com.melledor.hippo.ui.mycourse.SectionScreens.savedReport
import com.melledor.hippo.ui.mycourse.view.ChapterCoverActivity
import com.melledor.hippo.ui.mycourse.view.LetterActivity
import com.melledor.hippo.ui.mycourse.view.LetterEndActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The letter section (204): each letter is read, the pages move on, the end screen reports. */
@RunWith(RobolectricTestRunner::class)
class LetterSectionTest {

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
    }

    @After
    fun tearDown() = SectionScreens.closeAll()

    @Test
    fun lettersAreReadInTurnAndTheReportReachesTheServer() {
        LessonFixture.signIn("13900000121")
        LessonFixture.openSection(104, 1041)

        val cover = SectionScreens.start(ChapterCoverActivity::class.java)
        val letters = follow(cover, LetterActivity::class.java)
        val pager = letters.get().findViewById<CustomScrollViewPager>(R.id.vpLetter)
        // The pager only moves to item 1 once the first letter has been read through, so this wait
        // covers the whole first letter.
        waitUntil { pager.currentItem == 1 }
        val end = follow(letters, LetterEndActivity::class.java)

        // two letters: the two-card layout
        assertEquals(View.VISIBLE, end.get().findViewById<View>(R.id.clTwoCard).visibility)
        val report = savedReport(1041)
        // savedReport waits until the report is stored, then returns a copy, so this check does
        // not race the upload.
        assertTrue(report["spendTime"].asLong >= 2000)

        // "again" opens the letters anew
        end.get().findViewById<View>(R.id.llRestart).performClick()
        // Passing only requires that the next screen started from the end screen is LetterActivity
        // again.
        follow(end, LetterActivity::class.java)
    }

    @Test
    fun aLetterLeftWhileItIsReadGoesOnWhenTheLearnerComesBack() {
        LessonFixture.signIn("13900000122")
        LessonFixture.openSection(104, 1041)

        val letters = follow(SectionScreens.start(ChapterCoverActivity::class.java), LetterActivity::class.java)
        val pager = letters.get().findViewById<CustomScrollViewPager>(R.id.vpLetter)
        // the first letter is being read when the screen is covered, and it is read on once uncovered
        SectionScreens.idle(50)
        letters.pause()
        SectionScreens.idle(1000)
        // A full second of main-looper time passed while paused, and the pager stayed on the first
        // letter.
        assertEquals(0, pager.currentItem)
        letters.resume()
        waitUntil { pager.currentItem == 1 }
    }
}
