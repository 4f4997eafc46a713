package com.melledor.hippo.ui.login

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import org.robolectric.RuntimeEnvironment
import app.config.UserSession
import app.download.LiveEventBus2
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.main.view.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val server = TestServer.server

    @Before
    fun signedOut() {
        UserSession.CoinManager.setToken("")
    }

    private fun LoginActivity.signIn(phone: String, code: (String?) -> String?) {
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<TextView>(R.id.tvGetCode).performClick()
        waitUntil { !findViewById<TextView>(R.id.tvGetCode).isEnabled } // "code sent"
        findViewById<EditText>(R.id.etCode).setText(code(server.lastSmsCode(phone)))
        findViewById<TextView>(R.id.tvLogin).performClick()
    }

    @Test
    fun startWithoutSessionLeadsToSignInWhichOpensTheMainTabs() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitUntil { shadowOf(start).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.signIn("13800000002") { it }
        waitUntil { login.isFinishing }

        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(UserSession.CoinManager.getToken().isNotEmpty())
        assertEquals("Tom", UserSession.CoinManager.getEnglishName())
        assertEquals(1, UserSession.CoinManager.getLoginType())
    }

    @Test
    fun aMalformedNumberGetsNoCodeAndAWrongCodeSignsNobodyIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etPhone).setText("2380000001")
        val errors = server.clientErrors().size
        login.findViewById<TextView>(R.id.tvGetCode).performClick()
        waitUntil { server.clientErrors().drop(errors).any { it.get("errorDescription").asString == "手机号格式不正确" } }
        assertNull(server.lastSmsCode("2380000001"))
        Thread.sleep(600) // past the button's debounce (wall clock)


        login.signIn("13800000001") { code -> if (code == "0000") "0001" else "0000" }
        waitUntil { server.clientErrors().drop(errors).any { it.get("errorDescription").asString == "验证码错误" } }
        assertFalse(login.isFinishing)
        assertTrue(UserSession.CoinManager.getToken().isEmpty())
    }

    @Test
    fun signingInFromAPageReturnsToThatPage() {
        val received = mutableListOf<Any?>()
        val loginSuccess = LiveEventBus2.get().with("login_success")
        val observer = Observer<Any> { received.add(it) }
        loginSuccess.observeForever(observer)
        received.clear()

        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("is_from_h5", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.signIn("13800000001") { it }
        waitUntil { login.isFinishing }
        loginSuccess.removeObserver(observer)

        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(listOf<Any?>(true), received)
        assertTrue(UserSession.CoinManager.getToken().isNotEmpty())
    }
}
