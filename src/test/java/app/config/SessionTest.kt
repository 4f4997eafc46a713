/*
 * Robolectric tests of the stored session and the daily coin limit. The first test writes login,
 * coin and lesson fields. It then checks that the getters match the raw preferences file and that
 * clearing lesson data leaves login and coins untouched. The second test puts a user just below
 * the limit on the server and calls addCoin three times: a normal grant, the call that passes the
 * limit, and a repeat on the same server day.
 */
package app.config

import android.content.Context
import app.constant.MMKVKey
import app.mine.model.InfoModel
import app.net.ApiException
import com.google.gson.JsonObject
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.ui.mycourse.LessonFixture
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theSessionIsKeptInTheStoreAndClearingTheLessonLeavesItAlone() {
        UserSession.CoinManager.setToken("tk-1")
        UserSession.CoinManager.setUserId(42L)
        UserSession.setLoginPhone("13800000009")
        UserSession.CoinManager.saveCoinCount(17)
        LessonPrefs.courseDetailId = 101
        LessonPrefs.lessonResourceDetailJson = "{\"id\":101}"
        LessonPrefs.linkStudyReportJson = "{}"
        // Setting null after a value must remove that value; assertNull below checks this.
        LessonPrefs.linkStudyReportJson = null

        // what the app reads back is what the store holds
        val store = app.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)
        assertEquals("tk-1", store.getString(MMKVKey.token, null))
        assertEquals("tk-1", UserSession.accessToken)
        assertEquals(42L, UserSession.stuId)
        // The alias is the user id written as text.
        assertEquals("42", UserSession.CoinManager.getAlias())
        assertEquals("13800000009", UserSession.getPhone())
        assertEquals(17, UserSession.getTotalCoin())
        assertEquals(101, LessonPrefs.courseDetailId)
        assertEquals("{\"id\":101}", LessonPrefs.lessonResourceDetailJson)
        assertNull(LessonPrefs.linkStudyReportJson)

        LessonPrefs.clear()
        // After clear, the Int field reads 0 and the string field reads null.
        assertEquals(0, LessonPrefs.courseDetailId)
        assertNull(LessonPrefs.lessonResourceDetailJson)
        assertEquals("tk-1", UserSession.getToken())
        assertEquals(42L, UserSession.getUserId())
        assertEquals(17, UserSession.getCoinCount())
    }

    @Test
    fun theDailyCoinLimitIsReportedOnceAServerDayAndLaterCoinsReturnTheirData() {
        val user = LessonFixture.signIn("13900000701")
        val db = TestServer.server.db
        // Creates the progress object and this user's entry when they are missing, so the test
        // does not depend on earlier runs.
        if (!db.has("progress")) db.add("progress", JsonObject())
        if (!db.getAsJsonObject("progress").has(user["id"].asString)) db.getAsJsonObject("progress").add(user["id"].asString, JsonObject())
        db.getAsJsonObject("progress").getAsJsonObject(user["id"].asString).apply {
            // Marks 48 coins as already given on today's date in GMT+8, the server day; adding 1
            // then leaves 1 remaining.
            addProperty("coinDay", SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(Date()))
            addProperty("coinToday", 48)
        }
        UserSession.CoinManager.setLastCoinDate("")
        val model = InfoModel()

        // below the limit: the coins are given and kept in the session
        val first = runBlocking { model.addCoin(1, 101) }
        assertEquals(1, first.coinCntRemainToday)
        assertEquals(1, UserSession.getCoinCount())

        // the limit is reached: told once, the counts are still stored
        val limit = runCatching { runBlocking { model.addCoin(3, 101) } }.exceptionOrNull() as ApiException
        assertEquals(10002, limit.errorCode)
        // Even though the call threw, the stored total goes from 1 to 2 and today's count reads 0.
        assertEquals(2, UserSession.getCoinCount())
        assertEquals(0, UserSession.getTodayCoin())
        // After the throwing call, the limit notice is not yet marked as shown.
        assertFalse(UserSession.CoinManager.isCoinLimitShown())

        // the same server day again: the data comes back and the session knows it was told
        val again = runBlocking { model.addCoin(2, 101) }
        assertEquals(0, again.coinCntRemainToday)
        assertEquals(2, again.coinCnt)
        assertTrue(UserSession.CoinManager.isCoinLimitShown())
    }
}
