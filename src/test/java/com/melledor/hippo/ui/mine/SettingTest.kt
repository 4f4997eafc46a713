/*
 * Robolectric tests of the settings screen. One checks that the cache-size label adds cache and
 * download sizes and that confirming the clean deletes lesson and book files. The other checks
 * that logout clears the local token and restarts sign-in as a new task, then asks the server
 * directly with the old token to confirm the session has ended there too.
 */
package com.melledor.hippo.ui.mine

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.config.UserSession
import app.constant.PathConst
import app.download.FileUtils
import app.utils2.AppUtils
import com.google.gson.JsonParser
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.mine.view.AboutActivity
import com.melledor.hippo.ui.mine.view.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SettingTest {

    @Test
    fun clearingTheCacheEmptiesTheDownloadedLessonsAndBooks() {
        signIn("13800000002")
        // Each file holds 3000 bytes, so together they add at least 6000 bytes to the two totals
        // checked below.
        val lesson = File(PathConst.dalvaLorResourceDir + "/hippo999/a.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000)) }
        val book = File(PathConst.zalvadorResourceDir + "/hippo999/p.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000)) }
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val size = setting.findViewById<TextView>(R.id.tvSize)
        // The label shows the cache and download sizes added together, formatted by AppUtils.
        assertEquals(AppUtils.formatSize(FileUtils.getCacheSize() + FileUtils.getDownloadSize()), size.text.toString())
        assertTrue(FileUtils.getCacheSize() + FileUtils.getDownloadSize() >= 6000)

        setting.findViewById<View>(R.id.llClean).performClick()
        waitUntil { setting.supportFragmentManager.fragments.any { it is CommonDialogFragment && it.view != null } }
        // The right button of the confirm dialog starts the clean; the label is then polled
        // because the clean does not finish inside the click.
        setting.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().first()
            .requireView().findViewById<View>(R.id.tvRight).performClick()
        // The label reaches "0M" only after both resource folders have been emptied.
        waitUntil { size.text.toString() == "0M" }
        assertFalse(lesson.exists() || book.exists())

        setting.findViewById<View>(R.id.llAbout).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndReturnsToSignIn() {
        val user = signIn("13800000002")
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val logout = setting.findViewById<View>(R.id.btnLoginOut)
        assertEquals(View.VISIBLE, logout.visibility)
        logout.performClick()
        waitUntil { setting.isFinishing }

        val next = shadowOf(setting).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK makes sign-in start with no screen left below it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(UserSession.CoinManager.getToken().isEmpty())
        // A direct request with the old token checks the server side of the logout through the
        // errorCode it answers with.
        val coins = URL(TestServer.server.url() + "hp-client/user/coinCnt").openConnection() as HttpURLConnection
        coins.setRequestProperty("access-token", user.accessToken)
        assertEquals(102, JsonParser.parseString(coins.inputStream.reader().readText()).asJsonObject.get("errorCode").asInt)
    }
}
