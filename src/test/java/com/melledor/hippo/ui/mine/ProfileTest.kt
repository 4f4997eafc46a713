/*
 * Robolectric tests of profile editing against the test server. They cover a new user's fill-in
 * right after SMS sign-in, the edit reached from the mine tab, and a camera avatar that is
 * captured, cropped and uploaded. Each test drives InfoEditActivity through its views, saves, then
 * signs the same phone in again to read back what the server stored. The view-tree search and the
 * birthday helper let tests work the date picker dialog without knowing its ids.
 */
package com.melledor.hippo.ui.mine

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.config.UserSession
import com.melledor.hippo.R
import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.login.view.LoginActivity
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.mine.dialog.SelectPhotoDialogFragment
import com.melledor.hippo.ui.mine.view.InfoEditActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.server

    private fun editScreen(type: Int): InfoEditActivity =
        Robolectric.buildActivity(InfoEditActivity::class.java, Intent(app, InfoEditActivity::class.java).putExtra("edit_info_type", type)).setup().get()

    /**
     * Depth-first search that checks this view first, then its children in order. It returns the
     * first view of the given type that passes test, or null if none does.
     */
    private fun <T : View> View.find(type: Class<T>, test: (T) -> Boolean = { true }): T? {
        if (type.isInstance(this) && test(type.cast(this)!!)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, test)?.let { return it }
        return null
    }

    /** Picks the date in the birthday picker the screen opens. */
    private fun InfoEditActivity.pickBirthday(year: Int, month: Int, day: Int) {
        // The picker opens inside the activity's content. The date is set on the DatePicker
        // directly, then the button whose text is 确定 is found by that text and pressed.
        findViewById<View>(R.id.tvBirth).performClick()
        val content = findViewById<View>(android.R.id.content)
        content.find(DatePicker::class.java)!!.updateDate(year, month, day)
        content.find(TextView::class.java) { it.text == "确定" }!!.performClick()
    }

    @Test
    fun aNewStudentFillsInTheProfileAfterSigningInWithANameSuggestedForTheSex() {
        // An empty token makes the login screen start signed out.
        UserSession.CoinManager.setToken("")
        val phone = "13900000011"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etPhone).setText(phone)
        login.findViewById<View>(R.id.tvGetCode).performClick()
        // tvGetCode becomes disabled once the code is sent, and only then does the server hold a
        // code that lastSmsCode can return.
        waitUntil { !login.findViewById<View>(R.id.tvGetCode).isEnabled } // "code sent"
        login.findViewById<EditText>(R.id.etCode).setText(server.lastSmsCode(phone))
        login.findViewById<View>(R.id.tvLogin).performClick()
        waitUntil { login.isFinishing }
        val fillIn = shadowOf(login).nextStartedActivity
        assertEquals(InfoEditActivity::class.java.name, fillIn.component!!.className)
        assertEquals(0, fillIn.getIntExtra("edit_info_type", -1))
        // A new account has no token until the profile is saved, so a new user who leaves the
        // fill-in has no session.
        assertTrue(UserSession.CoinManager.getToken().isEmpty())

        val edit = Robolectric.buildActivity(InfoEditActivity::class.java, fillIn).setup().get()
        // The boy option is chosen before asking for a name, because the suggestion must come from
        // the list for that sex.
        edit.findViewById<View>(R.id.llBoy).performClick()
        edit.findViewById<View>(R.id.tvSmartName).performClick()
        val name = edit.findViewById<EditText>(R.id.etEnName)
        waitUntil { name.text.isNotEmpty() }
        assertTrue(name.text.toString() in listOf("Tom", "Jack", "Leo", "Max", "Sam"))
        edit.pickBirthday(2016, Calendar.MAY, 1)
        // Calendar months count from zero, so MAY is shown as 05.
        assertEquals("2016年05月01日", edit.findViewById<TextView>(R.id.tvBirth).text.toString())
        edit.findViewById<View>(R.id.tvSaveInfo).performClick()
        waitUntil { edit.isFinishing }

        assertEquals(MainActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
        assertEquals(name.text.toString(), UserSession.CoinManager.getEnglishName())
        // Signing in again reads back the stored user: isNewUser 0, sex 1 for the boy option, and
        // the birthday in milliseconds.
        val saved = signIn(phone)
        assertEquals(0, saved.isNewUser)
        assertEquals(name.text.toString(), saved.enName)
        assertEquals(1, saved.sex)
        // clear() zeroes every field first, so the expected value is midnight of 1 May 2016 in the
        // default time zone.
        assertEquals(Calendar.getInstance().apply { clear(); set(2016, Calendar.MAY, 1) }.timeInMillis, saved.birDate)
    }

    @Test
    fun theMineTabsProfileEditIsSavedToTheServerAndSession() {
        val phone = "13900000012"
        // Stores the signed-in user as the session, so the main screen opens as that user.
        LoginActivity.saveSession(signIn(phone))
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("main_fragment_position", 2)).setup().get()
        waitUntil { main.supportFragmentManager.findFragmentByTag("mine_fragment")?.view != null }
        main.supportFragmentManager.findFragmentByTag("mine_fragment")!!.requireView().findViewById<View>(R.id.llEditInfo).performClick()
        val open = shadowOf(main).nextStartedActivity
        // The edit from the mine tab uses type 1, while a new user's fill-in uses type 0.
        assertEquals(1, open.getIntExtra("edit_info_type", -1))

        val edit = Robolectric.buildActivity(InfoEditActivity::class.java, open).setup().get()
        assertEquals(phone, edit.findViewById<TextView>(R.id.tvMobile).text.toString())
        edit.findViewById<EditText>(R.id.etEnName).setText("zoe")
        // The name field capitalises the first letter, so "zoe" reads back as "Zoe".
        assertEquals("Zoe", edit.findViewById<EditText>(R.id.etEnName).text.toString())
        edit.findViewById<View>(R.id.llGirl).performClick()
        edit.pickBirthday(2015, Calendar.JUNE, 2)
        edit.findViewById<View>(R.id.tvSaveInfo).performClick()
        waitUntil { edit.isFinishing }

        assertEquals("Zoe", UserSession.CoinManager.getEnglishName())
        assertEquals(2, UserSession.CoinManager.getSex())
        val saved = signIn(phone)
        assertEquals("Zoe", saved.enName)
        assertEquals(2, saved.sex)
        // The birthday is compared with what the session stored, not with a computed time.
        assertEquals(UserSession.CoinManager.getBirthdayDate(), saved.birDate)
    }

    @Test
    fun aCameraPhotoIsCroppedUploadedAndSavedAsTheAvatar() {
        val phone = "13900000013"
        LoginActivity.saveSession(signIn(phone))
        // With the camera permission granted, tapping the camera option goes straight to capture
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val edit = editScreen(1)
        edit.findViewById<View>(R.id.ivHeadImg).performClick()
        waitUntil { edit.supportFragmentManager.fragments.any { it is SelectPhotoDialogFragment && it.view != null } }
        edit.supportFragmentManager.fragments.filterIsInstance<SelectPhotoDialogFragment>().first()
            .requireView().findViewById<View>(R.id.tvCamera).performClick()

        val capture = shadowOf(edit).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // A capture result of RESULT_OK with no data leads to a crop request for the captured
        // image.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(edit).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        val photo = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        // The test writes the crop's output file itself. These eight bytes are what the server
        // must later serve back.
        File(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(photo)
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, null)

        // portrait is private and read by reflection. It turns non-empty once the upload returns a
        // url, and the wait allows up to 30 s for that.
        val portrait = InfoEditActivity::class.java.getDeclaredField("portrait").apply { isAccessible = true }
        waitUntil(30_000) { (portrait.get(edit) as String).isNotEmpty() }
        edit.findViewById<View>(R.id.tvSaveInfo).performClick()
        waitUntil { edit.isFinishing }

        val url = signIn(phone).portrait
        assertEquals(portrait.get(edit), url)
        assertTrue(url.startsWith(server.url()))
        // Downloading the saved url proves the uploaded bytes reached the server unchanged.
        assertArrayEquals(photo, URL(url).readBytes())
    }
}
