/*
 * Checks the H5 screen against the local test server in Robolectric: the mission list opening a
 * served page, the messages the page sends through the JsToAndroid bridge, and the WeChat share
 * offered once the page supplies share info. Helpers open the activity with a given intent and
 * reach its WebView and bridge object. They also drain the application's queue of started
 * activities, so each check sees only the intents its own step produced. Every test starts signed
 * in.
 */
package com.melledor.hippo.ui.h5

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.UserSession
import app.download.LiveEventBus2
import com.melledor.common.dialog.LoadingDialogFragment
import com.melledor.common.dialog.ShareDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.h5.dialog.AddTeacherWXDialog
import com.melledor.hippo.ui.h5.view.WebActivity
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.main.view.MainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    /**
     * The shared server whose url() prefixes every page and file url used below.
     */
    private val server = TestServer.server
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn()
    }

    private fun open(intent: Intent): ActivityController<WebActivity> =
        Robolectric.buildActivity(WebActivity::class.java, intent).setup()

    private fun web(activity: WebActivity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * The bridge is looked up by the name the activity registers it under and cast to its class,
     * so prompt can be called directly with the JSON a page would send.
     */
    private fun bridge(activity: WebActivity) =
        shadowOf(web(activity)).getJavascriptInterface("JsToAndroid") as WebActivity.JavaScriptInterface

    /**
     * Each call pops one intent off the application's started-activity queue; it returns null once
     * the queue is empty.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun missionListOpensTheServedPage() {
        // Position 1 opens the home screen on the tab that holds the mission list.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("main_fragment_position", 1)).setup().get()
        val missions = main.findViewById<RecyclerView>(R.id.rvMission)
        var row: View? = null
        // Rows bind only after the list data has arrived, so poll until some row's name matches
        // the mission under test.
        waitUntil {
            row = (0 until missions.childCount).map { missions.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvName)?.text == "How to study" }
            row != null
        }
        // Drains the intents started while the home screen set up, so the ones read next come from
        // the click.
        while (nextStarted() != null) { }
        row!!.findViewById<View>(R.id.flRoot).performClick()
        // The click may start other activities too; the first intent aimed at WebActivity is
        // taken.
        val intent = generateSequence { nextStarted() }.first { it.component?.className == WebActivity::class.java.name }
        val url = intent.getStringExtra("h5_url")!!
        // The page url is the server base plus the page path, so the WebView is pointed at the
        // local server.
        assertEquals(server.url() + "home/howtoclass", url)

        val activity = open(intent).get()
        val webView = web(activity)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The activity adds a client marker to the WebView's user agent.
        assertTrue(webView.settings.userAgentString.contains("/HPAndroidClient/"))
        // The stand-in serves the page the WebView asks for.
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        assertEquals(200, page.code())
        assertTrue(page.body()!!.string().contains("<title>怎样上课</title>"))

        // A loading dialog covers the page until the WebViewClient hears that the page finished.
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself.
        assertTrue(activity.supportFragmentManager.fragments.any { it is LoadingDialogFragment })
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals(View.VISIBLE, webView.visibility)
        // The dialog goes away through a fragment transaction, so its removal is polled for
        // instead of asserted at once.
        waitUntil { activity.supportFragmentManager.fragments.none { it is LoadingDialogFragment } }
    }

    @Test
    fun bridgeMessagesDoTheirWork() {
        val url = server.url() + "toclass/addteacher"
        val controller = open(Intent(app, WebActivity::class.java).putExtra("h5_url", url).putExtra("h5_title", "添加老师"))
        val activity = controller.get()
        val js = bridge(activity)

        // getClientDataSync answers only the fields asked for that it knows.
        val data = JSONObject(js.prompt("""{"msgTag":"getClientDataSync","data":["token","userId","grade"]}"""))
        // prompt answers synchronously with a JSON object keyed by the requested field names.
        assertEquals(UserSession.getToken(), data.getString("token"))
        assertEquals(10001L, data.getLong("userId"))
        // A field the client does not know is left out of the reply rather than answered with
        // null.
        assertFalse(data.has("grade"))

        // copyTeacherWx copies the code, opens WeChat and, back on the page, asks whether the teacher was added.
        while (nextStarted() != null) { }
        // openModal is set so that coming back to the page shows the add-teacher dialog checked
        // below.
        js.prompt("""{"msgTag":"copyTeacherWx","code":"hippo-teacher","openModal":true}""")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("hippo-teacher", clip.getItemAt(0).text.toString())
        // WeChat is opened by an explicit component, its launcher activity.
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), nextStarted()!!.component)
        // Pausing and resuming plays the part of leaving for WeChat and coming back, which is when
        // the dialog appears.
        controller.pause().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<AddTeacherWXDialog>().single()
        // Confirming calls the page's own function through the WebView's JavaScript evaluation.
        dialog.requireView().findViewById<View>(R.id.tvYes).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("javascript:webapi.sendFriendRequest()", shadowOf(web(activity)).lastEvaluatedJavascript)

        // login opens the login screen; a login elsewhere reloads the page.
        js.prompt("""{"msgTag":"login"}""")
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The extra marks the login as started from the H5 screen.
        assertTrue(login.getBooleanExtra("is_from_h5", false))
        // A blank page is loaded first, so a reload after login_success shows up as a new
        // lastLoadedUrl equal to the page url.
        web(activity).loadUrl("about:blank")
        LiveEventBus2.get().with("login_success").postValue(true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(url, shadowOf(web(activity)).lastLoadedUrl)

        // linkToHome goes to the course tab of the home screen and closes the page.
        val tabs = mutableListOf<Int>()
        // Collects every tab index posted on change_main_tab while the activity is alive.
        LiveEventBus2.get("change_main_tab", Int::class.java).observe(activity) { tabs.add(it) }
        js.prompt("""{"msgTag":"linkToHome"}""")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        // Exactly one post was made, with index 0.
        assertEquals(listOf(0), tabs)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareInfoSharesThePageToWeChat() {
        // The share goes to WeChat only if a WeChat package with the expected signature is
        // present, so one is installed into the shadow package manager first.
        installWeChat()
        val activity = open(Intent(app, WebActivity::class.java).putExtra("h5_url", server.url() + "home/consult")).get()
        val jumpUrl = server.url() + "home/consult?channelId=1"
        bridge(activity).prompt("""{"msgTag":"shareInfo","title":"Hippo","description":"Ask us anything",""" +
                """"jumpUrl":"$jumpUrl","thumbUrl":"${server.url()}files/banner/howto.png"}""")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After shareInfo, the title bar's right button shows the share label.
        assertEquals("分享", activity.findViewById<TextView>(R.id.tvRight).text.toString())

        activity.findViewById<View>(R.id.llRight).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ShareDialogFragment>().single()
        // Drains earlier intents, so the poll below sees only the share request.
        while (nextStarted() != null) { }
        sheet.requireView().findViewById<View>(R.id.llChat).performClick()

        var req: Intent? = null
        // The request reaches WeChat only after the thumbnail from thumbUrl has been fetched, so
        // the test polls for an intent addressed to the WeChat package.
        waitUntil { req = nextStarted(); req?.component?.packageName == "com.tencent.mm" }
        val extras = req!!.extras!!
        // The OpenSDK puts the message into these bundle keys; scene 0 matches the chat option
        // tapped on the sheet, and the thumbnail bytes must be non-empty.
        assertEquals("Hippo", extras.getString("_wxobject_title"))
        assertEquals("Ask us anything", extras.getString("_wxobject_description"))
        assertEquals(jumpUrl, extras.getString("_wxwebpageobject_webpageUrl"))
        assertEquals(0, extras.getInt("_wxapi_sendmessagetowx_req_scene", -1))
        assertTrue(extras.getByteArray("_wxobject_thumbdata")!!.isNotEmpty())
    }

    /** A WeChat app signed with the certificate the OpenSDK checks for (read from the SDK itself). */
    private fun installWeChat() {
        // Reads the SDK class file's raw bytes from the test classpath.
        val sdk = javaClass.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
        // ISO-8859-1 turns each byte into exactly one char, so a hex string stored in the class
        // comes through unchanged and the regex takes the first run that begins with the prefix.
        val cert = Regex("308202eb[0-9a-f]+").find(String(sdk, Charsets.ISO_8859_1))!!.value
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            // The deprecated signatures field is set directly; the annotation only silences the
            // deprecation warning.
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(cert))
        })
    }
}
