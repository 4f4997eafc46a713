/*
 * Walks the app one activity at a time. run launches an intent, signs in on LoginActivity, taps
 * tabs on MainActivity, then follows whatever that activity started, stopping when nothing is
 * started. launch builds and shows each activity, and settle lets its asynchronous work run. print
 * dumps every visible non-blank TextView, indented by depth.
 */
package com.melledor.hippo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app (README, "Start the app"): the server stand-in, then the manifest's launcher activity
 * through the real ACZApplication; signs in as a user would and follows each activity the app starts,
 * printing what each screen shows. Not a test: surefire's patterns don't match it; run it with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    /**
     * Overridable with the hippo.phone system property; the default is a seeded user.
     */
    private val phone = System.getProperty("hippo.phone", "13800000001")

    @Test
    fun run() {
        val server = TestServer.server
        println("server stand-in at ${server.url()}")
        val app = RuntimeEnvironment.getApplication()
        // Null when the manifest has no launcher, and then the loop never runs.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screens = 0
        // The post-increment lets counts 0 to 7 pass, so at most eight activities are launched.
        while (intent != null && screens++ < 8) {
            val activity = launch(intent)
            // Matched by simple class name, so these activities are found whatever their package.
            if (activity.javaClass.simpleName == "LoginActivity") signIn(activity)
            if (activity.javaClass.simpleName == "MainActivity") showTabs(activity)
            intent = next(activity)
        }
    }

    private fun launch(intent: Intent): Activity {
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
        // An explicit component wins; otherwise the resolved activity is used, and info!! throws
        // if nothing resolves.
        val name = intent.component?.className ?: info!!.activityInfo.name
        // setup runs create, start and resume, and visible attaches the window so the views are
        // laid out before printing.
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().visible().get()
        settle()
        println("\n=== ${activity.javaClass.simpleName} ===")
        print(activity.window.decorView, "")
        return activity
    }

    /** Types the phone number, asks for the code, reads it as the SMS would bring it, and signs in. */
    private fun signIn(activity: Activity) {
        // Views are found by resource name through id(); a missing name gives 0, findViewById then
        // returns null, and the call fails.
        activity.findViewById<EditText>(id(activity, "etPhone")).setText(phone)
        activity.findViewById<View>(id(activity, "tvGetCode")).performClick()
        // Waits until the test server has recorded a code for this number.
        waitUntil { TestServer.server.lastSmsCode(phone) != null }
        println("-- SMS code ${TestServer.server.lastSmsCode(phone)} typed in")
        activity.findViewById<EditText>(id(activity, "etCode")).setText(TestServer.server.lastSmsCode(phone))
        activity.findViewById<View>(id(activity, "tvLogin")).performClick()
    }

    /** Taps the study and mine tabs, as a user would, and prints each. */
    private fun showTabs(activity: Activity) {
        for (tab in listOf("rlStudy", "rlMine")) {
            activity.findViewById<View>(id(activity, tab)).performClick()
            settle()
            println("\n=== ${activity.javaClass.simpleName}, tab $tab ===")
            print(activity.window.decorView, "")
        }
    }

    private fun next(activity: Activity): Intent? {
        val shadow = shadowOf(activity)
        return try {
            // peek leaves the start queued for the line below. If nothing starts within 5 s,
            // waitUntil throws IllegalStateException, which ends the walk with null.
            waitUntil(5_000) { shadow.peekNextStartedActivity() != null }
            shadow.nextStartedActivity
        } catch (e: IllegalStateException) {
            null
        }
    }

    /**
     * The condition never holds, so this pumps the main looper for 1.5 s and then swallows the
     * timeout.
     */
    private fun settle() = try { waitUntil(1_500) { false } } catch (e: IllegalStateException) {}

    private fun id(activity: Activity, name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)

    private fun print(view: View, indent: String) {
        // Hidden or gone views are skipped along with all their children.
        if (view.visibility != View.VISIBLE) return
        // id > 0 skips views without an id; an id missing from the resources throws, which
        // runCatching turns into null.
        val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view is TextView && view.text.isNotBlank()) println("$indent${name ?: view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
