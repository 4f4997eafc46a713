/*
 * Holds the one test server shared by every test in the JVM. waitUntil lets background work finish
 * while the main looper runs. buyCourse edits the server's seeded data directly.
 */
package com.melledor.hippo.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/**
 * The server stand-in, started once per test JVM; the app is pointed at it through the `hippo.server`
 * setting before any test makes a request.
 */
object TestServer {
    /**
     * Set inside also, right after start, so the property is in place on TestServer's first
     * access, before anything reads TestServer.server.
     */
    val server: StubServer = StubServer.start().also { System.setProperty("hippo.server", it.url()) }
}

/**
 * Runs the main looper (advancing its clock in small steps, so delayed posts run too) until [done] holds;
 * the app's IO work goes on in its own threads meanwhile.
 */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // A wall-clock deadline; with the default, the condition has 10 s to hold.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Throws IllegalStateException on timeout; AppRunner catches exactly that to stop waiting.
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        // Each round moves the looper clock 50 ms, while the 10 ms sleep gives other threads real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/**
 * Marks a level of the seeded course as bought by [userId] on the server stand-in. Pay answers unpaid and
 * the seed has no purchase, so a bought course is only ever a test's own call.
 */
fun buyCourse(userId: Long, level: Int) {
    // Edits the server's in-memory JSON; first() throws if no course has that level.
    TestServer.server.db.getAsJsonArray("courses").map { it.asJsonObject }
        .first { it["level"].asInt == level }.getAsJsonArray("userIds").add(userId)
}
