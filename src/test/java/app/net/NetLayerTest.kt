/*
 * Checks the network layer against the test server. Calls through ACZRetrofitClient carry the
 * signed-in token and unwrap the response envelope with awaitData. A failing envelope surfaces as
 * an ApiException holding the server's code and message. ApiErrorHandleUtils.preHandle either
 * handles a code itself or hands it to the caller's block. ErrorLogUtil posts selected API errors
 * to the server's client-error log.
 */
package app.net

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.config.UserSession
import app.log.ErrorLogUtil
import app.utils2.ActivityManager
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetLayerTest {

    private val server = TestServer.server

    /**
     * Blocks on the suspending call; awaitData gives the envelope's data or throws.
     */
    private fun coins() = runBlocking { ACZRetrofitClient.iApiService.getCoinCount().awaitData() }

    @Test
    fun aCallCarriesTheSessionTokenAndAFailingEnvelopeThrowsItsCode() {
        signIn("13800000002")
        // The seeded user for this number has a daily coin limit of 50.
        assertEquals(50, coins().dailyUserCoinCntLimit)

        // A blank token makes the server answer with a TOKEN_EXPIRED envelope.
        UserSession.CoinManager.setToken("")
        // The cast fails the test if any other exception type comes out.
        val failure = runCatching { coins() }.exceptionOrNull() as ApiException
        assertEquals(ErrorCode.TOKEN_EXPIRED, failure.errorCode)
        assertEquals("登录已失效，请重新登录", failure.errorMessage)
    }

    @Test
    fun preHandleEndsAnExpiredSessionWithADialogAndPassesOtherCodesToTheCaller() {
        signIn()
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val passed = mutableListOf<Int>()
        // Records each code that reaches the caller, in arrival order.
        val block: (Exception) -> Unit = { passed.add((it as ApiException).errorCode) }
        fun route(code: Int) = ApiErrorHandleUtils.preHandle(ApiException(code, "msg $code", 0L), block)

        route(ErrorCode.TOKEN_EXPIRED)
        // The dialog shows through the main looper, so the test waits until its view exists.
        waitUntil { screen.supportFragmentManager.fragments.any { it is CommonDialogFragment && it.view != null } }
        // The expired session was cleared: the token is empty and the user id is 0.
        assertEquals("", UserSession.getToken())
        assertEquals(0L, UserSession.getUserId())
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().single()
        assertEquals("你的账号刚刚在另一台设备上登录，请切换设备或重新登录",
            dialog.requireView().findViewById<TextView>(R.id.tvContent).text.toString())

        route(ErrorCode.ALREADY_SUBMITTED)
        route(ErrorCode.CLIENT_ERROR_80020016)
        route(ErrorCode.TOKEN_LOGIN_ELSEWHERE)
        route(ErrorCode.PARAM_INVALID)
        // ALREADY_SUBMITTED and CLIENT_ERROR_80020016 are absorbed by preHandle; the other two
        // pass through to the block in call order.
        assertEquals(listOf(ErrorCode.TOKEN_LOGIN_ELSEWHERE, ErrorCode.PARAM_INVALID), passed)
    }

    @Test
    fun anApiErrorIsLoggedToTheServerUnderItsLogCodeAndUnlistedCodesAreNot() {
        signIn("13800000003")
        // 80020016 is not a logged code, so this call must post nothing.
        ErrorLogUtil.saveApiErrorToLog(ApiException(80020016, "unlisted", 1L), "skip", 7)
        // The last argument becomes courseDetailId, the exception's time becomes errorTime, and
        // the middle string becomes attach.
        ErrorLogUtil.saveApiErrorToLog(ApiException(80020006, "no resource", 1700000000000L), "courseDetailId_101", 101)
        // Posting is asynchronous, so the test waits until the record reaches the server.
        waitUntil { server.clientErrors().any { it.get("errorDescription").asString == "80020006no resource" } }
        // errorDescription is the code followed directly by the message, with no separator.
        val saved = server.clientErrors().single { it.get("errorDescription").asString == "80020006no resource" }
        assertEquals(2, saved.get("errorType").asInt)
        // The logged code differs from the exception's code; 80020006 is stored under errorType 2
        // and errorCode 20005.
        assertEquals(20005, saved.get("errorCode").asInt)
        assertEquals(101, saved.get("courseDetailId").asInt)
        assertEquals(1700000000000L, saved.get("errorTime").asLong)
        assertEquals("courseDetailId_101", saved.get("attach").asString)
        assertEquals(UserSession.getUserId(), saved.get("userId").asLong)
        // Checked only once the listed error has arrived.
        assertTrue(server.clientErrors().none { it.get("errorDescription").asString.startsWith("80020016") })
    }
}
