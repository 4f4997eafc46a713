/*
 * Drives the four-part unit test and its report on Robolectric against the TestServer. The first
 * test answers each page through its own widget: a picture for listening, a letter option for
 * writing and matched pairs for reading, while the speaking page records and is scored. It then
 * submits and checks the radar stars, the coin reward and the answers the server saved. The second
 * test posts a saved report with prepared answers and opens the report screen directly. It checks
 * that the stars, the share image and the answer review are rebuilt from that saved data.
 * LessonFixture.finishAll closes the screens after each test.
 */
package com.melledor.hippo.ui.mycourse

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.constant.PathConst
import app.utils2.toJson
import com.melledor.common.dialog.ShareDialogFragment
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource.TestAnswer
import com.melledor.common.entity.UnitTestReportBean
import com.melledor.common.widget.ChoosePicLayout
import com.melledor.common.widget.CustomScrollViewPager
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.adapter.TestReportAdapter
import com.melledor.hippo.ui.mycourse.view.ConnectionQuestionsFragment
import com.melledor.hippo.ui.mycourse.view.FillBlanksQuestionFragment
import com.melledor.hippo.ui.mycourse.view.ListenToChoosePicFragment
import com.melledor.hippo.ui.mycourse.view.TestActivity
import com.melledor.hippo.ui.mycourse.view.TestReportActivity
import com.melledor.hippo.ui.mycourse.widget.ConnectionQuestionLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The unit test: answers saved per question, submitted, and the report built from the saved answers. */
@RunWith(RobolectricTestRunner::class)
class UnitTestSectionTest {

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
    }

    @After
    fun tearDown() = LessonFixture.finishAll()

    @Test
    fun takingTheTestSubmitsTheAnswersAndOpensTheReportWithCoins() {
        LessonFixture.signIn("13900000401")
        val lesson = LessonFixture.openSection(102, 1021)
        val resources = lesson.sections.first { it.id == 1021 }.resources
        val test = LessonFixture.start(TestActivity::class.java)
        val pager = test.findViewById<CustomScrollViewPager>(R.id.vpTest)
        // Finds a page by fragment class in the activity's fragment manager; first() takes the
        // earliest one if several match.
        fun <T> page(cls: Class<T>) = test.supportFragmentManager.fragments.filterIsInstance(cls).first()
        // Robolectric draws no frames, so the pager's page-turn scroll is stepped here as a screen would
        fun turnedTo(item: Int, timeoutMs: Long = 10_000) {
            waitUntil(timeoutMs) { pager.computeScroll(); pager.currentItem == item }
            // Forty steps of 25 ms, one second in all, let the page-turn scroll settle and its
            // posted work run before the next page is touched.
            repeat(40) { pager.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)) }
        }

        // listening: the wrong picture is taken as the answer (1 star), the test moves on
        val cards = page(ListenToChoosePicFragment::class.java).requireView().findViewById<ChoosePicLayout>(R.id.cpvCard)
        waitUntil { cards.childCount == 2 }
        // The option index is used as the child index, so the test relies on the cards being laid
        // out in optionList order; isRight == 0 marks a wrong option.
        cards.getChildAt(resources[0].optionList!!.indexOfFirst { it.isRight == 0 }).performClick()
        turnedTo(1)
        // writing: the right letter (3 stars)
        val options = page(FillBlanksQuestionFragment::class.java).requireView().findViewById<LinearLayout>(R.id.llOptions)
        options.getChildAt(resources[1].optionList!!.indexOfFirst { it.isRight == 1 }).performClick()
        turnedTo(2)
        // reading: both pairs matched (3 stars)
        val matching = page(ConnectionQuestionsFragment::class.java)
        val lines = matching.requireView().findViewById<ConnectionQuestionLayout>(R.id.cqlQuestions)
        val shown = matching.mViewModel.mRandomOptionLiveData.value!!
        // Left items are children 0 and 2 and right items are children 1 and 3. Each left item is
        // paired with the right child that shows the same option, then 1.2 s is idled so the match
        // settles.
        for (left in listOf(0, 2)) {
            lines.getChildAt(left).findViewById<View>(R.id.flOption).performClick()
            lines.getChildAt(listOf(1, 3).first { shown[it] == shown[left] }).findViewById<View>(R.id.flOption).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        }
        turnedTo(3)
        // speaking: recorded and scored 80 (3 stars), then the submit page
        turnedTo(4, 30_000)
        test.findViewById<TextView>(R.id.tvSubmit).performClick()

        val report = LessonFixture.next(TestReportActivity::class.java)
        val rows = report.findViewById<RecyclerView>(R.id.rvResult).adapter as TestReportAdapter
        // The first of the five rows carries the radar lists checked below.
        waitUntil { rows.data.size == 5 }
        assertEquals(listOf("听力", "写作", "阅读", "口语"), rows.data[0].radarTypeList)
        assertEquals(listOf(1, 3, 3, 3), rows.data[0].radarStarCntList)
        // Ten coins equals the star total, 1 + 3 + 3 + 3 = 10.
        assertEquals("+10", report.findViewById<TextView>(R.id.tvCoinNum).text.toString())
        // entered from the test: the earned coins fly in and are added
        waitUntil { LessonFixture.get("hp-client/user/coinCnt")["data"].asJsonObject["coinCnt"].asInt == 10 }
        waitUntil { report.findViewById<TextView>(R.id.tvCoin).text.toString() == "10" }
        // the saved answers name what was picked: the wrong picture and the right letter
        val saved = SectionScreens.savedReport(1021)["questions"].asJsonArray.map { it.asJsonObject }
        // Saved questions are matched to resources by courseStudyExercisesDetailId, not by their
        // position.
        fun answer(question: Int) = saved.first { it["id"].asInt == resources[question].courseStudyExercisesDetailId }
        assertEquals(resources[0].optionList!!.first { it.isRight == 0 }.content, answer(0)["choose_content"].asString)
        assertEquals(resources[1].optionList!!.first { it.isRight == 1 }.content, answer(1)["finalAnswer"].asString)
    }

    @Test
    fun reportAndReviewComeFromTheSavedAnswers() {
        LessonFixture.signIn("13900000402")
        val lesson = LessonFixture.openSection(102, 1022)
        val resources = lesson.sections.first { it.id == 1021 }.resources
        val wrongPicture = resources[0].optionList!!.indexOfFirst { it.isRight == 0 }
        // Each testAnswer records the pick by position: the wrong picture here, option 0 for the
        // letter, and a map from left index to right index for the matching.
        resources[0].testAnswer = TestAnswer(optionPosition = wrongPicture)
        resources[1].testAnswer = TestAnswer(optionPosition = 0)
        resources[2].testAnswer = TestAnswer(matchElementPositionMap = mapOf(0 to 1, 1 to 0))
        // Speaking gets an empty audio url and a score of 60, and the posted star list gives it 2
        // stars.
        resources[3].testAnswer = TestAnswer(answerAudioUrl = "", speakingWordsScore = intArrayOf(60))
        val stars = listOf(1, 3, 2, 2)
        // Each entry pairs a question id with its stars, and the section total posted next is 1 +
        // 3 + 2 + 2 = 8. The whole resource list, with its testAnswer values, is sent as the
        // attach JSON that the report is rebuilt from.
        val questions = resources.mapIndexed { i, r -> mapOf("id" to r.courseStudyExercisesDetailId, "starCnt" to stars[i]) }
        LessonFixture.post("hp-client/course-section/saveReport", mapOf(
            "courseDetailId" to 102, "courseSectionId" to 1021, "starCnt" to stars.sum(),
            "questions" to questions, "attach" to resources.toJson()).toJson())

        // opened as the lesson's report section (no coins to collect)
        val report = LessonFixture.start(TestReportActivity::class.java)
        val rows = report.findViewById<RecyclerView>(R.id.rvResult).adapter as TestReportAdapter
        waitUntil { rows.data.size == 5 }
        assertEquals(listOf(1, 3, 2, 2), rows.data[0].radarStarCntList)
        val spoken = rows.data.single { it.type == 2 }.questionReports!!.single()
        assertEquals("hippo" to 2, spoken.text to spoken.starCnt)
        // The star bar shows 2, which matches the mean of the four question stars, 8 / 4 = 2.
        assertEquals(2f, report.findViewById<StarBar>(R.id.sbStar).starMark)
        // The report is opened directly rather than after TestActivity, so the coin area stays
        // hidden.
        assertEquals(View.GONE, report.findViewById<View>(R.id.flCoin).visibility)
        // the share card: the report with its QR code, captured into an image for the share dialog
        waitUntil { report.findViewById<ImageView>(R.id.ivQRCode).drawable != null }
        report.findViewById<View>(R.id.llShareMyReport).performClick()
        waitUntil { report.supportFragmentManager.fragments.any { it is ShareDialogFragment } }
        // The captured image must already be written to the cache folder when the share dialog is
        // showing.
        assertTrue(File(PathConst.getCacheDir(), "TestReport.jpg").length() > 0)

        // the answers: the chosen wrong picture and the right one are both marked
        report.findViewById<View>(R.id.tvSeeCorrectAnswer).performClick()
        val review = LessonFixture.next(TestActivity::class.java)
        // The review opens the same TestActivity, with all four questions in its pager adapter.
        waitUntil { review.findViewById<CustomScrollViewPager>(R.id.vpTest).adapter?.count == 4 }
        val cards = review.supportFragmentManager.fragments.filterIsInstance<ListenToChoosePicFragment>().first()
            .requireView().findViewById<ChoosePicLayout>(R.id.cpvCard)
        // Both cards carry the mark, one as the pick and one as the right answer; the wrong pick
        // is told apart by its selected mask.
        val marked = (0 until cards.childCount).filter { cards.getChildAt(it).findViewById<ImageView>(R.id.ivCorrect).visibility == View.VISIBLE }
        assertEquals(listOf(0, 1), marked)
        assertTrue(cards.getChildAt(wrongPicture).findViewById<View>(R.id.viewMask).isSelected)
    }
}
