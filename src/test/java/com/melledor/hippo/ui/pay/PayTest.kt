/*
 * Checks the purchase screens on Robolectric against the TestServer: choosing how to pay for a
 * course not yet bought, and saving a delivery address. setUp signs in and marks the active
 * network as internet-capable and validated. The first test opens PayActivity from the main course
 * list. It checks that the two payment choices exclude each other and that the address row starts
 * AddressEditActivity for a result. The second test saves an address and reads it back over HTTP
 * with the session token. It then checks that an incomplete address is refused with a toast and
 * leaves the saved one unchanged.
 */
package com.melledor.hippo.ui.pay

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.UserSession
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.pay.view.AddressEditActivity
import com.melledor.hippo.ui.pay.view.PayActivity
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayTest {

    /**
     * The application is fetched again on every access, so it always belongs to the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn()
        // A validated network, so a refusal reaches the user as the server's message.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the current activeNetwork, so code that checks that
        // network sees it as validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    /** The address the server stand-in keeps for the signed-in user. */
    private fun savedAddress(): JSONObject? {
        // This is a synchronous OkHttp call with the session's access-token header. optJSONObject
        // gives null when the response has no data object, so callers can poll until the address
        // appears.
        val res = OkHttpClient().newCall(Request.Builder().url(TestServer.server.url() + "hp-client/user-address")
            .header("access-token", UserSession.getToken()).build()).execute()
        return JSONObject(res.body()!!.string()).optJSONObject("data")
    }

    @Test
    fun payChoiceFromAnUnboughtCourse() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val courses = main.findViewById<RecyclerView>(R.id.rvCourse)
        var row: View? = null
        // Polls the visible rows until one's state label shows the buy text; row is reassigned on
        // each try, so it holds the view that was found.
        waitUntil {
            row = (0 until courses.childCount).map { courses.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvCourseState).text == "去购买" }
            row != null
        }
        // Empties the queue of activities started so far, so the search below sees only those
        // started by the click.
        while (shadowOf(app).nextStartedActivity != null) { }
        row!!.performClick()
        // Skips any other started activity until the one for PayActivity; the sequence ends at
        // null, and first() throws if no match comes.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == PayActivity::class.java.name }

        val pay = Robolectric.buildActivity(PayActivity::class.java, intent).setup().get()
        val zfb = pay.findViewById<View>(R.id.ivSelectZFB)
        val weixin = pay.findViewById<View>(R.id.ivSelectWeixin)
        // ZFB starts selected, and each tap moves the selection so that exactly one of the two is
        // selected in every state checked.
        assertTrue(zfb.isSelected && !weixin.isSelected)
        pay.findViewById<View>(R.id.llPayWeixin).performClick()
        assertTrue(weixin.isSelected && !zfb.isSelected)
        pay.findViewById<View>(R.id.llPayZFB).performClick()
        assertTrue(zfb.isSelected && !weixin.isSelected)

        pay.findViewById<View>(R.id.rlAddress).performClick()
        val address = shadowOf(pay).nextStartedActivityForResult
        assertEquals(AddressEditActivity::class.java.name, address.intent.component!!.className)
        assertEquals(1001, address.requestCode)
    }

    @Test
    fun addressSubmitIsSavedAndAnIncompleteOneRefused() {
        val activity = Robolectric.buildActivity(AddressEditActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etName).setText("Lily Wang")
        activity.findViewById<EditText>(R.id.etMobile).setText("13800000001")
        activity.findViewById<TextView>(R.id.tvArea).text = "广东省 深圳市 南山区"
        activity.findViewById<EditText>(R.id.etAddress).setText("科技园 1 号")
        activity.findViewById<View>(R.id.tvSave).performClick()
        // The save reaches the server only after the click returns, so the test polls until the
        // name is there.
        waitUntil { savedAddress()?.optString("name") == "Lily Wang" }
        val saved = savedAddress()!!
        assertEquals("Lily Wang", saved.getString("name"))
        assertEquals("13800000001", saved.getString("phone"))
        assertEquals("广东省 深圳市 南山区", saved.getString("area"))
        assertEquals("科技园 1 号", saved.getString("address"))

        // The presenter sends the fields as typed; the server refuses an incomplete address.
        activity.findViewById<EditText>(R.id.etAddress).setText("")
        activity.findViewById<View>(R.id.tvSave).performClick()
        // The wait compares the toast text; the address read afterwards still holds the old
        // street, and the screen stays open.
        waitUntil { toastText() == "请填写完整的收货地址" }
        assertEquals("科技园 1 号", savedAddress()!!.getString("address"))
        assertFalse(activity.isFinishing)
    }

    private fun toastText(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        // Idles the main looper so a posted toast is shown, then reads the custom layout's tvToast
        // text; the result is null when there is no toast.
        return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tvToast)?.text?.toString()
    }
}
