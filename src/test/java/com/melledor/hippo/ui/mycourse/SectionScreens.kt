/*
 * Moves Robolectric activities from one section screen to the next in the order the system would.
 * Every controller made by start or follow is kept in opened, so closeAll can end whatever a test
 * left running. follow waits for the app to start a new activity, checks its class, brings it up
 * with the same intent, and leaves the earlier screen paused and stopped. savedReport polls the
 * server's stored progress until the report for a section appears.
 */
package com.melledor.hippo.ui.mycourse

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.config.UserSession
import com.google.gson.JsonObject
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Screen-to-screen steps for the word, letter and story sections, with the lifecycle the system
 * gives: the screen left pauses before the next one comes up, then stops, and goes if it finished.
 */
object SectionScreens {
    /**
     * Holds every controller started here until closeAll, including ones follow has already
     * destroyed, which closeAll then skips.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Brings [cls] up as the section's first screen. */
    fun <T : Activity> start(cls: Class<T>): ActivityController<T> = Robolectric.buildActivity(cls).setup().also { opened.add(it) }

    /** Waits for the app to start the next screen from [from], checks it is [cls] and brings it up. */
    fun <T : Activity> follow(from: ActivityController<*>, cls: Class<T>, timeoutMs: Long = 30_000): ActivityController<T> {
        var intent: Intent? = null
        waitUntil(timeoutMs) {
            // Reading nextStartedActivity takes the intent off the queue, so each started screen
            // can be followed only once.
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        // Fails if the app started a different screen than the test expected.
        assertEquals(cls.name, intent!!.component!!.className)
        // The earlier screen is paused before the next is created and stopped only after, matching
        // how the system hands over between activities.
        from.pause()
        val next = Robolectric.buildActivity(cls, intent).setup()
        from.stop()
        // Only a screen that called finish is destroyed, so a screen left in the back stack stays
        // stopped and can still be resumed.
        if (from.get().isFinishing) from.destroy()
        opened.add(next)
        return next
    }

    /** Ends every screen the test left open, so none keeps listening on the app-wide event buses. */
    fun closeAll() {
        opened.filter { !it.get().isDestroyed }.forEach {
            // The state is read once before anything changes, so a resumed screen is both paused
            // and stopped, and a created-only screen goes straight to destroy.
            val state = (it.get() as LifecycleOwner).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) it.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) it.stop()
            it.destroy()
        }
        opened.clear()
    }

    /** The report of section [sectionId] as the server stand-in saved it for the signed-in user, once it has arrived. */
    fun savedReport(sectionId: Int): JsonObject {
        val uid = UserSession.getUserId().toString()
        // The server's database is read while holding the server object's lock, and the match is
        // deep-copied so the caller never holds the live stored object.
        fun find() = synchronized(TestServer.server) {
            TestServer.server.db.getAsJsonObject("progress")?.getAsJsonObject(uid)
                ?.getAsJsonArray("sectionReports")?.map { it.asJsonObject }?.firstOrNull { it["courseSectionId"].asInt == sectionId }?.deepCopy()
        }
        // find runs again after the wait because the value seen inside waitUntil is not kept.
        waitUntil { find() != null }
        return find()!!
    }

    /**
     * Advances the paused main looper by ms of virtual time, running whatever was posted for that
     * span.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
