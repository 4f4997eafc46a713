package com.melledor.hippo.ui.main

import android.os.Looper
import app.config.UserSession
import com.melledor.common.ACZApplication
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.main.view.StartActivity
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
        TestServer.server
    }

    @Test
    fun signedOutStartGoesToSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() is ACZApplication)
        UserSession.CoinManager.setToken("")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitUntil { start.isFinishing }
        assertEquals("com.melledor.hippo.ui.login.view.LoginActivity", shadowOf(start).nextStartedActivity.component?.className)
    }
}
