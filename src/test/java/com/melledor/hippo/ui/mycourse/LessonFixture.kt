package com.melledor.hippo.ui.mycourse

import android.Manifest
import android.app.Activity
import android.content.Intent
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
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * Puts the app where a learner stands when a lesson section opens: signed in, the
 * lesson's resources fetched through the app's model and its files downloaded into the lesson
 * folder, and DalvaLorManager on the chosen section (as DalvaLorActivity leaves it).
 */
object LessonFixture {
    private val http = OkHttpClient()
    private val json = MediaType.parse("application/json; charset=utf-8")

    /** Every clip "plays" for 200 ms; recording is allowed. */
    fun prepareDevice() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Waits for the app to start the next screen, checks it is [cls] and brings it up as the system would. */
    fun <T : Activity> next(cls: Class<T>, timeoutMs: Long = 30_000): T {
        var intent: Intent? = null
        waitUntil(timeoutMs) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Signs in through the SMS code (a new phone makes a new account); returns the user as the server has it. */
    fun signIn(phone: String): JsonObject {
        val server = TestServer.server
        post("hp-common/sms-code", """{"phone":"$phone"}""")
        val user = post("hp-common/oauth/stu/sms", """{"phone":"$phone","smsCode":"${server.lastSmsCode(phone)}"}""")
            .getAsJsonObject("data")
        UserSession.CoinManager.setToken(user.get("accessToken").asString)
        UserSession.CoinManager.setUserId(user.get("id").asLong)
        UserSession.CoinManager.setCoinCnt(user.get("coinCnt").asInt)
        return user
    }

    /** Opens section [sectionId] of lesson [courseDetailId] for study and returns the lesson. */
    fun openSection(courseDetailId: Int, sectionId: Int): LessonResourceDetailBean {
        val lesson = runBlocking { DalvaLorResourceModel().getLessonResourceFromNetwork(courseDetailId) }
        val dir = File(PathConst.dalvaLorResourceDir + "/hippo$courseDetailId").apply { mkdirs() }
        lesson.resourceUrls.forEach { url ->
            http.newCall(Request.Builder().url(url).build()).execute().use {
                File(dir, url.substringAfterLast("/")).writeBytes(it.body()!!.bytes())
            }
        }
        DalvaLorManager.init("Lesson $courseDetailId", 1, courseDetailId, lesson)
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
        if (token.isNotEmpty()) builder.header("access-token", token)
        http.newCall(builder.build()).execute().use {
            return JsonParser.parseString(it.body()!!.string()).asJsonObject
        }
    }
}
