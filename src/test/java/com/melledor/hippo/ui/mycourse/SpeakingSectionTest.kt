/*
 * Runs the speaking section end to end and checks how recorded sentences turn into stars, coins
 * and uploaded audio. The first test goes from the start screen to the end screen, then reads the
 * section list, coin count and read-along reports from the server and downloads each recording.
 * The second test sets the stkouyu.overall system property to 20 before the screen opens and
 * watches the first page's stars after each attempt. tearDown clears that property so the low
 * score does not carry into other tests.
 */
package com.melledor.hippo.ui.mycourse

import android.widget.TextView
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.view.SpeakingActivity
import com.melledor.hippo.ui.mycourse.view.SpeakingEndActivity
import com.melledor.hippo.ui.mycourse.view.SpeakingFragment
import com.melledor.hippo.ui.mycourse.view.SpeakingStartActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The speaking (read-along) section: each sentence recorded, scored into stars and uploaded. */
@RunWith(RobolectricTestRunner::class)
class SpeakingSectionTest {

    @Before
    fun setUp() {
        TestServer.server
        LessonFixture.prepareDevice()
    }

    @After
    fun tearDown() {
        LessonFixture.finishAll()
        // Without clearing, the value 20 set by the low-score test would stay in the JVM's
        // properties for later tests.
        System.clearProperty("stkouyu.overall")
    }

    @Test
    fun sectionRecordsEachSentenceAndEndsWithTheUploadedReport() {
        LessonFixture.signIn("13900000201")
        LessonFixture.openSection(101, 1015)

        LessonFixture.start(SpeakingStartActivity::class.java)
        LessonFixture.next(SpeakingActivity::class.java)
        // The 60 s timeout covers recording and scoring both sentences before the end screen
        // opens.
        val end = LessonFixture.next(SpeakingEndActivity::class.java, 60_000)

        // score 80 on both sentences: 3 stars each, average 3
        assertEquals(3f, end.findViewById<StarBar>(R.id.sbStar).starMark)
        // The end screen shows the section's name.
        assertEquals("Hippo's Day", end.findViewById<TextView>(R.id.tvName).text.toString())
        waitUntil { LessonFixture.get("hp-client/course-section/list/101")["data"].asJsonObject["sectionIds"].asJsonArray.any { it.asInt == 1015 } }
        // Two sentences at 3 stars each give 6 coins, one per star.
        waitUntil { LessonFixture.get("hp-client/user/coinCnt")["data"].asJsonObject["coinCnt"].asInt == 6 }
        // the two recordings went to the file store and the read-along work lists them
        val work = LessonFixture.get("hp-client/repeat-report/myReports")["data"].asJsonArray.single().asJsonObject
        val audios = work["userAudios"].asJsonArray.map { it.asString }
        assertEquals(2, audios.size)
        // Each listed URL is fetched over HTTP with OkHttp, and use closes the response after its
        // body is read. An empty body fails the test.
        audios.forEach { url ->
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertTrue(it.body()!!.bytes().isNotEmpty()) }
        }
    }

    @Test
    fun lowScoreGetsNoStarFirstAndOneStarOnTheSecondTry() {
        System.setProperty("stkouyu.overall", "20")
        LessonFixture.signIn("13900000202")
        LessonFixture.openSection(101, 1015)

        val activity = LessonFixture.start(SpeakingActivity::class.java)
        val page = activity.supportFragmentManager.fragments.filterIsInstance<SpeakingFragment>().first()
        val starBar = page.requireView().findViewById<StarBar>(R.id.starBar)
        // The star bar only becomes visible once the first attempt has been scored, so 0 stars is
        // checked after scoring rather than before.
        waitUntil(30_000) { starBar.visibility == android.view.View.VISIBLE }
        assertEquals(0f, starBar.starMark)
        assertEquals(0, page.starCount)
        // the teacher audio replays, the sentence is read again, and the second low score earns one star
        waitUntil(30_000) { page.starCount == 1 }
        assertEquals(1f, starBar.starMark)
        // One star on the retry gives a coin count of 1.
        waitUntil { LessonFixture.get("hp-client/user/coinCnt")["data"].asJsonObject["coinCnt"].asInt == 1 }
    }
}
