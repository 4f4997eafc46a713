/*
 * Drives push messages through the app's intent service under Robolectric and checks where they
 * surface. With the app's process reported as foreground, each message becomes a
 * CommonDialogFragment on the current screen, and its right button starts the message's target.
 * With the process reported as cached, each message becomes its own notification. Without a
 * session token, neither appears. foreground() must run before push(). setUp clears the static
 * activity list and signs in before every test, so each test starts signed in with no leftover
 * activities.
 */
package app.config.push

import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.config.UserSession
import app.utils2.ActivityManager
import com.igexin.sdk.message.GTTransmitMessage
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.getui.DemoIntentService
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.ui.livecast.view.LiveCoverActivity
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.pay.view.PayActivity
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
class PushTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Read from the shadow NotificationManager on every access, so each assertion sees everything
     * posted so far in this test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * A type 0 message: the tests expect its title and subTitle as the dialog's title and content
     * (or the notification's title and text), and expect it to open MainActivity.
     */
    private val lesson = """{"title":"New lesson","subTitle":"Lesson 2 is open","content":{"type":0}}"""
    /**
     * A type 2 message whose param is itself a JSON string, hence the escaped quotes. live(21, 11)
     * is expected to start LiveCoverActivity with the int extras class_sch_id 21 and class_camp_id
     * 11.
     */
    private fun live(sch: Int, camp: Int) =
        """{"title":"Live class","subTitle":"Starts soon","content":{"type":2,"param":"{\"classSchId\":$sch,\"classCampId\":$camp}"}}"""

    @Before
    fun setUp() {
        // The list is static and outlives a single test, so clearing it leaves only activities
        // built in this test.
        ActivityManager.sAppCompatActivities.clear()
        // pushWithoutASessionIsDropped relies on this sign-in having run first, then blanks the
        // token.
        signIn()
    }

    private fun foreground(yes: Boolean) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // A single process entry under the app's package name; IMPORTANCE_CACHED is how these
        // tests mark the app as in the background.
        shadowOf(am).setProcesses(listOf(RunningAppProcessInfo().apply {
            processName = app.packageName
            importance = if (yes) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
    }

    /** Delivers a pass-through message the way the push SDK does: to the app's intent service. */
    private fun push(json: String) {
        // Each push builds a fresh service and calls onReceiveMessageData directly, with the JSON
        // bytes as the message payload.
        Robolectric.setupService(DemoIntentService::class.java).onReceiveMessageData(app, GTTransmitMessage(json.toByteArray()))
        // Runs what the push posted to the main thread, so the dialog or notification exists
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun foregroundPushShowsADialogThatOpensItsTarget() {
        foreground(true)
        // The dialog is looked up in this activity's fragment manager, so the screen has to exist
        // before the push arrives.
        val screen = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        push(lesson)
        // single() also fails if the push added more than one dialog.
        var dialog = screen.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().single()
        assertEquals("New lesson", dialog.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Lesson 2 is open", dialog.requireView().findViewById<TextView>(R.id.tvContent).text.toString())
        dialog.requireView().findViewById<View>(R.id.tvRight).performClick()
        // nextStartedActivity takes the start off the shadow's queue, so the later check sees only
        // the live-class start.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        push(live(21, 11))
        // The first dialog's fragment may still be listed after its click, so the one that is
        // showing is picked.
        dialog = screen.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().single { it.isShowing() }
        dialog.requireView().findViewById<View>(R.id.tvRight).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(LiveCoverActivity::class.java.name, open.component!!.className)
        assertEquals(21, open.getIntExtra("class_sch_id", 0))
        assertEquals(11, open.getIntExtra("class_camp_id", 0))
        // Foreground pushes post no notification at all.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun backgroundPushPostsANotificationPerMessage() {
        foreground(false)
        push(live(21, 11))
        push(live(22, 12))
        push(lesson)
        // Two messages of the same type still give two notifications; nothing is merged.
        assertEquals(3, notifications.size)
        // Each notification keeps the extras of its own message.
        val opens = notifications.associateBy { shadowOf(it.contentIntent).savedIntent }
        val lives = opens.keys.filter { it.component!!.className == LiveCoverActivity::class.java.name }
        // If the live notifications shared one PendingIntent with overwritten extras, this set
        // would hold a single pair instead of both.
        assertEquals(setOf(21 to 11, 22 to 12), lives.map { it.getIntExtra("class_sch_id", 0) to it.getIntExtra("class_camp_id", 0) }.toSet())
        // Exactly one notification, the lesson's, opens MainActivity.
        val home = opens.entries.single { it.key.component!!.className == MainActivity::class.java.name }.value
        assertEquals("New lesson", shadowOf(home).contentTitle.toString())
        assertEquals("Lesson 2 is open", shadowOf(home).contentText.toString())
    }

    @Test
    fun pushWithoutASessionIsDropped() {
        // An empty token is how these tests model a signed-out user.
        UserSession.CoinManager.setToken("")
        foreground(false)
        push(lesson)
        foreground(true)
        val screen = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        push(lesson)
        // Both the background push and the foreground push left nothing behind.
        assertTrue(notifications.isEmpty())
        assertTrue(screen.supportFragmentManager.fragments.none { it is CommonDialogFragment })
    }
}
