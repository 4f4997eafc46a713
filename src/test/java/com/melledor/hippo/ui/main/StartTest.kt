/*
 * Robolectric tests of where StartActivity routes. Each test builds the start screen, waits until
 * it finishes or shows its update panel, then reads the intent it started. The token stored in
 * UserSession decides the route, so each case sets or clears it first. The forced-update case adds
 * a build row to the test server's database and removes it in finally, so later tests see the
 * original list.
 */
package com.melledor.hippo.ui.main

import android.content.Intent
import android.view.View
import com.google.gson.JsonObject
import com.melledor.hippo.R
import com.melledor.hippo.testing.signIn
import org.junit.Assert.assertNotEquals
import app.config.UserSession
import com.melledor.common.ACZApplication
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.main.view.StartActivity
import com.melledor.hippo.ui.mine.view.InfoEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun server() {
        // Reading the property initialises the shared server before any screen is built; the value
        // itself is not used.
        TestServer.server
    }

    @Test
    fun aStartWithoutAValidSessionGoesToSignIn() {
        // Makes sure the run uses the app's own application class, whose startup the routing below
        // depends on.
        assertTrue(RuntimeEnvironment.getApplication() is ACZApplication)
        UserSession.CoinManager.setToken("")
        assertEquals(LoginActivity::class.java.name, startGoesTo())
        // a stored token the server refuses: the hand-over waits for the refresh, which clears it
        UserSession.CoinManager.setToken("refused")
        assertEquals(LoginActivity::class.java.name, startGoesTo())
        // a new user who leaves the fill-in unsaved has no session
        val fillIn = Intent(RuntimeEnvironment.getApplication(), InfoEditActivity::class.java)
            .putExtra("edit_info_type", 0).putExtra("user_info", signIn("13900000031"))
        Robolectric.buildActivity(InfoEditActivity::class.java, fillIn).setup().pause().stop().destroy()
        assertEquals(LoginActivity::class.java.name, startGoesTo())
    }

    /**
     * Waits for finishing so the routing intent is already recorded, then returns its class name,
     * or null if the intent has no component.
     */
    private fun startGoesTo(): String? {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitUntil { start.isFinishing }
        return shadowOf(start).nextStartedActivity.component?.className
    }

    @Test
    fun storedSessionRefreshesItsTokenAndGoesToMain() {
        signIn()
        val oldToken = UserSession.CoinManager.getToken()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Finishing alone could come before the refreshed token is stored, so the token change is
        // awaited too.
        waitUntil { start.isFinishing && UserSession.CoinManager.getToken() != oldToken }
        assertNotEquals("", UserSession.CoinManager.getToken())
        assertEquals("com.melledor.hippo.ui.main.view.MainActivity", shadowOf(start).nextStartedActivity.component?.className)
    }

    @Test
    fun forcedUpdateStaysOnTheStartScreenUntilThePackageIsDownloaded() {
        UserSession.CoinManager.setToken("")
        // This build row is served by the test server's update check. The url points at the apk
        // file the server hosts.
        val forced = JsonObject().apply {
            addProperty("appId", 8); addProperty("buildId", 20049999); addProperty("buildVersion", "9.9.9")
            addProperty("updateType", 2); addProperty("url", TestServer.server.url() + "files/apk/hippo-1.3.2.apk")
            addProperty("remark", "Required update")
        }
        val builds = TestServer.server.db.getAsJsonArray("builds")
        builds.add(forced)
        // The removal in finally keeps the added build from reaching other tests even when an
        // assert fails.
        try {
            forcedUpdate()
        } finally {
            builds.remove(forced)
        }
    }

    private fun forcedUpdate() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The update panel shows instead of any navigation, and the activity must stay unfinished
        // both before and after the install starts.
        waitUntil { start.findViewById<View>(R.id.llUpdate).visibility == View.VISIBLE }
        assertEquals(false, start.isFinishing)
        start.findViewById<View>(R.id.tvUpdate).performClick()
        waitUntil { shadowOf(start).peekNextStartedActivity() != null }
        val install = shadowOf(start).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The package goes to the installer as a content uri, so only the end of its path is
        // compared.
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.data!!.path!!.endsWith("/apk/hippo-1.3.2.apk"))
        assertEquals(false, start.isFinishing)
    }
}
