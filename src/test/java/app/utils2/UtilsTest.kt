/*
 * Covers several small utilities. DateUtils' relative labels, week checks, ages and time-ago texts
 * are computed against fixed instants at +08:00. MatchQuestionModel shuffles and restores matching
 * options. TimingUtil ticks on the main looper. MediaPlayerManager plays a list on
 * ShadowMediaPlayer. SubtitleUtils parses and looks up SRT text. The default zone is switched to
 * GMT+8 before each test and restored after, so the day boundaries DateUtils finds match the
 * instants at() builds.
 */
package app.utils2

import android.os.Looper
import app.download.TimingUtil
import app.player.SubtitleUtils
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource.Element
import com.melledor.hippo.ui.mycourse.model.MatchQuestionModel
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val zone = TimeZone.getDefault()

    @Before
    fun beijing() = TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"))

    @After
    fun restore() = TimeZone.setDefault(zone)

    /**
     * Hour defaults to 10:00 at +08:00, away from midnight, so only the tests that choose an hour
     * probe day edges.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int = 10) = LocalDateTime.of(y, m, d, h, 0).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()

    @Test
    fun dateLabelsNameTheDayRelativeToNow() {
        // The reference "now", a Wednesday, for the labels below.
        val wed = at(2024, 5, 15)
        fun label(t: Long) = DateUtils.getRelativeDateText(wed, t)
        assertEquals("Today", label(at(2024, 5, 15, 23)))
        assertEquals("Tomorrow", label(at(2024, 5, 16, 9)))
        // A day earlier in the same week also gets its weekday name.
        assertEquals("Monday", label(at(2024, 5, 13)))
        assertEquals("Saturday", label(at(2024, 5, 18)))
        // Days in the following Monday-to-Sunday week get a "Next" prefix.
        assertEquals("Next Tuesday", label(at(2024, 5, 21)))
        assertEquals("Jun 3, Monday", label(at(2024, 6, 3)))
        // Further away but within the same year gives month, day and weekday, whether earlier or
        // later; another year gives month, day and year.
        assertEquals("Mar 4, Monday", label(at(2024, 3, 4)))
        assertEquals("Jan 2, 2023", label(at(2023, 1, 2)))
        assertEquals("", DateUtils.getRelativeDateText(wed, null))
        // on a Sunday the week is still the one that began on Monday
        val sun = at(2024, 5, 19)
        assertTrue(DateUtils.isThisWeek(sun, at(2024, 5, 13)))
        assertTrue(DateUtils.isNextWeek(sun, at(2024, 5, 22)))
        assertEquals("Next Wednesday", DateUtils.getRelativeDateText(sun, at(2024, 5, 22)))
        assertTrue(DateUtils.isAfterNextWeek(sun, at(2024, 5, 27)))
        // Tomorrow is found across a year boundary.
        assertTrue(DateUtils.isTomorrow(at(2024, 12, 31, 23), at(2025, 1, 1, 8)))
        // isBeforeDay compares calendar days: 23:00 the day before counts, although it is only 11
        // hours earlier.
        assertTrue(DateUtils.isBeforeDay(at(2024, 5, 14, 23), wed))
        // One millisecond before midnight is already another day.
        assertFalse(DateUtils.isSameDay(wed, at(2024, 5, 15, 0) - 1))

        // 30 s gives the "just now" text, 150 s is 2.5 minutes shown as 2, and 5,400,000 ms is 1.5
        // hours shown as 1.
        assertEquals("刚刚", DateUtils.getTimeAgo(wed, wed - 30_000))
        assertEquals("2分钟前", DateUtils.getTimeAgo(wed, wed - 150_000))
        assertEquals("1小时前", DateUtils.getTimeAgo(wed, wed - 5_400_000))
        // formatTime takes now first: the same day gives the time only, the same year gives month
        // and day, and another year gives the full date.
        assertEquals("10:00", DateUtils.formatTime(at(2024, 5, 15, 22), wed))
        assertEquals("03-04", DateUtils.formatTime(wed, at(2024, 3, 4)))
        assertEquals("2023-01-02", DateUtils.formatTime(wed, at(2023, 1, 2)))
        // Ages show years and months; a zero month part is left out, a zero year part is left out,
        // and a birth after now gives 0岁.
        assertEquals("3岁2个月", DateUtils.getAge(wed, at(2021, 3, 20)))
        assertEquals("2岁10个月", DateUtils.getAge(wed, at(2021, 7, 1)))
        assertEquals("1岁", DateUtils.getAge(wed, at(2023, 5, 30)))
        assertEquals("1个月", DateUtils.getAge(wed, at(2024, 5, 1)))
        assertEquals("0岁", DateUtils.getAge(wed, at(2024, 6, 1)))
        // Counts calendar days: Monday 23:00 is under 36 hours before Wednesday 10:00, yet gives
        // -2; earlier targets come out negative.
        assertEquals(-2, DateUtils.getDaysBetween(wed, at(2024, 5, 13, 23)))
    }

    @Test
    fun matchingColumnsAreShuffledApartAndASavedOrderIsRestored() = runBlocking {
        val model = MatchQuestionModel()
        val elements = listOf("cat", "dog", "sun", "hat").map { Element(it, "$it.png", "$it.mp3") }
        // The shuffle is random, so 20 rounds guard against a lucky order.
        repeat(20) {
            val shown = model.getConnectionRandomOptionList(elements)
            // The shown list interleaves the two columns: even indexes are the left column, odd
            // indexes the right.
            val left = shown.filterIndexed { i, _ -> i % 2 == 0 }
            val right = shown.filterIndexed { i, _ -> i % 2 == 1 }
            assertEquals(elements.toSet(), left.toSet())
            assertEquals(elements.toSet(), right.toSet())
            // Each column holds every element, and the right column's order always differs from
            // the left's.
            assertNotEquals(left, right)
            // saved as the answer screen saves it (left column, then right column) and shown again alike
            assertEquals(shown, model.restoreConnectionRandomOptionList(left + right))
        }
        // Turn-over cards hold each element twice, in any order.
        assertEquals((elements + elements).sortedBy { it.text }, model.getTurnOverCardRandomOptionList(elements).sortedBy { it.text })
    }

    @Test
    fun theTimerTicksEveryTenthOfASecondPausesAndStopsAtZero() {
        val looper = shadowOf(Looper.getMainLooper())
        val ticks = mutableListOf<Long>()
        val timer = TimingUtil().apply { setOnTimeChangedListener { ticks.add(it) } }
        timer.start()
        // Already running, so no second ticker starts; with one, the ticks below would come twice
        // as often.
        timer.startTiming() // already running: no second ticker
        looper.idleFor(Duration.ofMillis(300))
        // One tick right away at 0, then one every 100 ms of looper time.
        assertEquals(listOf(0L, 100L, 200L, 300L), ticks)
        timer.stop()
        looper.idleFor(Duration.ofMillis(500))
        // The further 500 ms after stop are not counted.
        assertEquals(400L, timer.getTimingTime())
        assertFalse(timer.isTiming())
        timer.startTiming()
        looper.idleFor(Duration.ofMillis(100))
        // Resuming continues from the stopped value, not from 0.
        assertEquals(600L, timer.getTimingTime())
        timer.release()
        // release resets the elapsed time to 0.
        assertEquals(0L, timer.getTimingTime())
    }

    @Test
    fun aPlayListPlaysEachClipInTurnAndEndsComplete() {
        // Every clip reports a 200 ms duration and no preparation delay, so both clips end well
        // within the 1000 ms idle.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val seen = mutableListOf<String>()
        val player = MediaPlayerManager().apply { setOnStateChangedListener { state, i -> seen.add("$state $i") } }
        player.setUrls("http://h/a.mp3", "http://h/b.mp3")
        player.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // INITIALIZE comes once for the whole list; the index moves to 1 when the first clip ends,
        // and COMPLETE comes only after the last clip.
        assertEquals(listOf("INITIALIZE 0", "PREPARING 0", "PREPARED 0", "PLAYING 0",
            "PREPARING 1", "PREPARED 1", "PLAYING 1", "COMPLETE 1"), seen)
        // The duration reported is that of the current clip, the last one.
        assertEquals(200, player.getDuration())
        assertFalse(player.isPlaying)
    }

    @Test
    fun subtitlesAreParsedAndFoundByTimeAlsoAfterASeekBack() {
        // Two cues, each with a primary line and a second line, preceded by a UTF-8 byte-order
        // mark.
        val srt = "\uFEFF1\n00:00:01,000 --> 00:00:02,500\nHello\n你好\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n再见\n"
        // a file without the byte-order mark is read as GBK from its first byte
        SubtitleUtils.loadPrimary(File.createTempFile("sub", ".srt").apply { writeText(srt.drop(1), charset("GBK")) })
        // The GBK-decoded file yields the same primary lines.
        assertEquals(listOf("Hello", "Bye"), SubtitleUtils.primaryLines.map { it.text })
        SubtitleUtils.primaryLines = SubtitleUtils.parseSrt(srt.byteInputStream())
        // Reset along with the lines, since the lookups below depend on where the previous lookup
        // ended.
        SubtitleUtils.currentIndex = 0
        // Times are milliseconds: 00:00:02,500 becomes 2500.
        assertEquals(listOf(1000, 2500, 3000, 4000), SubtitleUtils.primaryLines.flatMap { listOf(it.start, it.end) })
        // A cue's second text line becomes its secondText.
        assertEquals("你好", SubtitleUtils.primaryLines[0].secondText)
        assertEquals("Hello", SubtitleUtils.findPrimaryLine(1500.0)!!.text)
        assertEquals("Bye", SubtitleUtils.findPrimaryLine(3500.0)!!.text)
        // A time between two cues finds no line.
        assertNull(SubtitleUtils.findPrimaryLine(2800.0))
        // index is the cue's number from the file, not its list position.
        assertEquals(2, SubtitleUtils.findPrimaryLine(3999.0)!!.index)
        // After a lookup near the end, an earlier time is still found.
        assertEquals("Hello", SubtitleUtils.findPrimaryLine(1200.0)!!.text)
        // 1 h, 2 min, 3 s and 450 ms: 3,600,000 + 120,000 + 3,000 + 450 = 3,723,450.
        assertEquals(3723450, SubtitleUtils.parseSrtTime("01:02:03,450"))
    }
}
