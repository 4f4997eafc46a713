/*
 * Shared setup for lesson tests. prepareDevice shapes the network, media and permission shadows.
 * signIn, get and post call the test server through one OkHttpClient, adding the stored token when
 * there is one. openSection loads a lesson through the app's model, writes each file into the
 * lesson folder and points DalvaLorManager at one section. start and next record each controller
 * so finishAll can destroy them newest first; without finishAll, screens from one test stay alive
 * into the next. Call signIn before openSection or get, since both rely on the stored token.
 */
package com.melledor.hippo.ui.mycourse

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import app.config.UserSession
import app.constant.PathConst
import app.dalvalor.DalvaLorManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.mycourse.model.DalvaLorResourceModel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Puts the app where a learner stands when a lesson section opens: signed in, the
 * lesson's resources fetched through the app's model and its files downloaded into the lesson
 * folder, and DalvaLorManager on the chosen section (as DalvaLorActivity leaves it).
 */
object LessonFixture {
    private val http = OkHttpClient()
    /**
     * The content type for every post body.
     */
    private val json = MediaType.parse("application/json; charset=utf-8")

    /** The device is online, every clip "plays" for 200 ms and recording is allowed. */
    fun prepareDevice() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the current active network, the one the app queries.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // Every media source reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Kept in opening order so finishAll can take down the newest screen first.
     */
    private val opened = mutableListOf<ActivityController<out ComponentActivity>>()

    /** Brings screen [cls] up as the system would; [finishAll] takes it down at the end of the test. */
    fun <T : ComponentActivity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened.add(it) }.get()

    /** Waits for the app to start the next screen, checks it is [cls] and brings it up. */
    fun <T : ComponentActivity> next(cls: Class<T>, timeoutMs: Long = 30_000): T {
        var intent: Intent? = null
        // Polls the application's shadow, which records starts from any activity. Each poll
        // consumes one intent, so if another start comes first, the class check below fails.
        waitUntil(timeoutMs) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        assertEquals(cls.name, intent!!.component!!.className)
        return start(cls, intent)
    }

    /** Destroys every screen a test brought up, so none of them hears the next test's events. */
    fun finishAll() {
        // State is read once, then each step runs only from a state that allows it: pause from
        // RESUMED, stop from STARTED, and destroy unless the screen is already destroyed.
        opened.reversed().forEach {
            val state = it.get().lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) it.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) it.stop()
            if (state != Lifecycle.State.DESTROYED) it.destroy()
        }
        opened.clear()
    }

    /** Signs in through the SMS code (a new phone makes a new account); returns the user as the server has it. */
    fun signIn(phone: String): JsonObject {
        val server = TestServer.server
        // The first post makes the server issue a code. lastSmsCode reads it back for the second
        // post, which signs in or creates the account.
        post("hp-common/sms-code", """{"phone":"$phone"}""")
        val user = post("hp-common/oauth/stu/sms", """{"phone":"$phone","smsCode":"${server.lastSmsCode(phone)}"}""")
            .getAsJsonObject("data")
        // The token is stored before returning, so later get and post calls are sent as this user.
        UserSession.CoinManager.setToken(user.get("accessToken").asString)
        UserSession.CoinManager.setUserId(user.get("id").asLong)
        UserSession.CoinManager.setCoinCnt(user.get("coinCnt").asInt)
        return user
    }

    /** Opens section [sectionId] of lesson [courseDetailId] for study and returns the lesson. */
    fun openSection(courseDetailId: Int, sectionId: Int): LessonResourceDetailBean {
        val lesson = runBlocking { DalvaLorResourceModel().getLessonResourceFromNetwork(courseDetailId) }
        // Files go into a folder named hippo plus the course detail id, the folder the lesson
        // tests look in.
        val dir = File(PathConst.dalvaLorResourceDir + "/hippo$courseDetailId").apply { mkdirs() }
        lesson.resourceUrls.forEach { url ->
            http.newCall(Request.Builder().url(url).build()).execute().use {
                // Each file is named after the last path segment of its url.
                File(dir, url.substringAfterLast("/")).writeBytes(it.body()!!.bytes())
            }
        }
        DalvaLorManager.init("Lesson $courseDetailId", 1, courseDetailId, lesson)
        // indexOfFirst gives -1 when the lesson has no section with that id.
        DalvaLorManager.setLinkPosition(lesson.sections.indexOfFirst { it.id == sectionId })
        DalvaLorManager.startStudy()
        return lesson
    }

    /** A signed-in GET of the server's API, as the app makes it. */
    fun get(path: String): JsonObject = call(Request.Builder().url(TestServer.server.url() + path))

    fun post(path: String, body: String): JsonObject =
        call(Request.Builder().url(TestServer.server.url() + path).post(RequestBody.create(json, body)))

    private fun call(builder: Request.Builder): JsonObject {
        val token = UserSession.CoinManager.accessToken
        // With an empty token the request goes out without the access-token header, as signIn's
        // first calls do on a fresh session.
        if (token.isNotEmpty()) builder.header("access-token", token)
        http.newCall(builder.build()).execute().use {
            // The body is read inside use, so the response is closed after parsing.
            return JsonParser.parseString(it.body()!!.string()).asJsonObject
        }
    }
}
