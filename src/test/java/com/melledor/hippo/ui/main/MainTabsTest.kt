/*
 * Robolectric tests that start MainActivity and check its three tabs, tab switching, and the
 * dialogs raised at start: the update offer and install, the new-student guide, the coupon and the
 * notification prompt. Each test first sets up the session with the testing helpers (sign-in,
 * bought courses, session flags) and only then builds the activity, because setup starts the
 * screen's loads. Tabs are found by fragment tag. Most checks sit behind waitUntil, since data
 * arrives after setup returns. Activities that the screen starts are only recorded by the shadow,
 * so a test that follows one builds it itself from the captured intent.
 */
package com.melledor.hippo.ui.main

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.config.UserSession
import app.download.LiveEventBus2
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.dialog.CouponDialogFragment
import com.melledor.common.dialog.NewGuideDialogFragment
import com.melledor.hippo.R
import com.melledor.hippo.testing.buyCourse
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.main.view.MainActivity
import com.melledor.hippo.ui.main.viewmodel.MainViewModel
import com.melledor.hippo.ui.mine.dialog.UpdateDialogFragment
import com.melledor.hippo.ui.mycourse.adapter.MissionListAdapter
import com.melledor.hippo.ui.zalvador.view.ZalvaDorDownloadActivity
import com.melledor.hippo.popupwindow.ChangeCoursePopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Throws when no fragment carries the tag, so it is only used once that tab has been created.
     */
    private fun MainActivity.tab(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!

    /**
     * A tab that is added but hidden counts as not shown, and a missing tag gives false instead of
     * throwing.
     */
    private fun MainActivity.shows(tag: String): Boolean =
        supportFragmentManager.findFragmentByTag(tag)?.let { it.isAdded && !it.isHidden } ?: false

    /**
     * Dialogs are taken as fragments of type T in the activity's fragment manager. A match may not
     * have its view yet, which is why callers also check view.
     */
    private inline fun <reified T> MainActivity.dialogs(): List<T> = supportFragmentManager.fragments.filterIsInstance<T>()

    /**
     * Waits until the row is bound, then reads one TextView of it. The helper does not scroll, so
     * the row must already be laid out.
     */
    private fun RecyclerView.text(position: Int, id: Int): String {
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    private fun main(tab: Int? = null): MainActivity {
        val intent = Intent(context, MainActivity::class.java)
        // The extra picks the first tab. In these tests 1 opens the study tab and 2 the mine tab;
        // without the extra the course tab comes up.
        if (tab != null) intent.putExtra("main_fragment_position", tab)
        // setup() drives the activity through create, start, resume and visible, so its start-time
        // loads are already underway when it returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun eachTabShowsItsDataFromTheServer() {
        // Only course 1 is bought, so the second row of the course list, Level 2, carries the
        // not-bought label.
        buyCourse(signIn("13800000001").id, 1)
        val main = main()

        val course = main.tab("course_fragment").requireView()
        val courses = course.findViewById<RecyclerView>(R.id.rvCourse)
        waitUntil { courses.adapter!!.itemCount == 2 }
        assertEquals("Learn English with Hippo every day", course.findViewById<TextView>(R.id.tvSlogan).text.toString())
        assertEquals("Level 2", courses.text(1, R.id.tvCourseLevel))
        assertEquals("去购买", courses.text(1, R.id.tvCourseState))

        // Bottom tab buttons switch fragments on click; the wait that follows confirms the switch.
        main.findViewById<View>(R.id.rlStudy).performClick()
        waitUntil { main.shows("my_course_fragment") }
        val study = main.tab("my_course_fragment").requireView()
        val missions = study.findViewById<RecyclerView>(R.id.rvMission)
        val schedule = study.findViewById<RecyclerView>(R.id.rvSchedule)
        waitUntil { missions.adapter!!.itemCount > 0 && schedule.adapter!!.itemCount > 0 }
        // Names are read from the adapter's data rather than from rows, so missions off screen
        // count too.
        val names = (missions.adapter as MissionListAdapter).getDatas().map { it.name }
        assertTrue(names.containsAll(listOf("Hello, Hippo!", "Unit 1 Test", "Live: Colours")))
        assertEquals("Level 1", study.findViewById<TextView>(R.id.tvCourseName).text.toString())
        assertEquals("U1-W1", schedule.text(0, R.id.tvTitle))
        waitUntil { study.findViewById<TextView>(R.id.tvNotice).text.isNotEmpty() }
        assertEquals("Live class today", study.findViewById<TextView>(R.id.tvNotice).text.toString())

        main.findViewById<View>(R.id.rlMine).performClick()
        waitUntil { main.shows("mine_fragment") }
        val mine = main.tab("mine_fragment").requireView()
        // The coin count comes from the activity-scoped MainViewModel, so the test reads the same
        // LiveData the mine tab shows and compares the text with whatever count it holds.
        val coins = ViewModelProviders.of(main).get(MainViewModel::class.java).mCoinLiveData
        waitUntil { coins.value != null }
        assertEquals("Lily", mine.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(coins.value!!.coinCnt.toString(), mine.findViewById<TextView>(R.id.tvCoin).text.toString())
    }

    @Test
    fun theMineTabListsMyWorksAndARowOpensThatWork() {
        signIn("13800000001")
        val main = main(tab = 2)
        waitUntil { main.shows("mine_fragment") }
        val works = main.tab("mine_fragment").requireView().findViewById<RecyclerView>(R.id.rvWorks)
        waitUntil { works.adapter!!.itemCount == 1 }
        assertEquals("Hello, Hippo!", works.text(0, R.id.tvCourseName))

        // Robolectric only records this start. The captured intent is used below to build the
        // download screen by hand.
        works.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = shadowOf(main).nextStartedActivity
        assertTrue(open.getBooleanExtra("is_self_report", false))
        val download = Robolectric.buildActivity(ZalvaDorDownloadActivity::class.java, open).setup().get()
        assertEquals("Hello, Hippo!", download.findViewById<TextView>(R.id.tvCourseTitle).text.toString())
        waitUntil { download.mViewModel.reportDetailLiveData().value != null }
        assertEquals(501, download.mViewModel.reportDetailLiveData().value!!.id)
    }

    @Test
    fun tabsSwitchByTheStartExtraAndByTheBus() {
        signIn("13800000002")
        val main = main(tab = 2)
        waitUntil { main.shows("mine_fragment") }
        // The selected state of the bottom buttons follows the tab that is showing.
        assertTrue(main.findViewById<View>(R.id.rlMine).isSelected)
        assertFalse(main.shows("course_fragment"))

        // A tab index posted on this bus switches a screen that is already running; here 1 moves
        // it from mine to study.
        LiveEventBus2.get().with("change_main_tab", Int::class.java).postValue(1)
        waitUntil { main.shows("my_course_fragment") }
        assertTrue(main.findViewById<View>(R.id.rlStudy).isSelected)
        assertFalse(main.findViewById<View>(R.id.rlMine).isSelected)
        assertFalse(main.shows("mine_fragment"))
    }

    @Test
    fun anOptionalUpdateIsOfferedUntilItIsClosed() {
        signIn("13800000002")
        // Resets the stored build id to 0 before the start checks for an update.
        UserSession.CoinManager.saveBuildId(0)
        val first = main()
        waitUntil { first.dialogs<UpdateDialogFragment>().any { it.view != null } }
        val dialog = first.dialogs<UpdateDialogFragment>().first().requireView()
        assertEquals("发现新版本1.3.2", dialog.findViewById<TextView>(R.id.tvVersionCode).text.toString())
        dialog.findViewById<View>(R.id.ivClose).performClick()
        // Closing stores this build id in the session; the second start below relies on it to stay
        // silent.
        assertEquals(20040300, UserSession.getUpdateDialogBuildId())

        val second = main()
        // Waiting for mUpdateInfo ensures the update check has finished, so an absent dialog means
        // it was held back, not still pending.
        waitUntil { second.mUpdateInfo != null }
        assertTrue(second.dialogs<UpdateDialogFragment>().isEmpty())
    }

    @Test
    fun anAcceptedUpdateIsDownloadedAndInstalledOnceInstallsAreAllowed() {
        signIn("13800000002")
        UserSession.CoinManager.saveBuildId(0)
        // As on a device, the app's external dirs lie inside external storage (the provider's root).
        ShadowEnvironment.setExternalStorageDirectory(context.externalCacheDir!!.parentFile!!.toPath())
        val main = main()
        waitUntil { main.dialogs<UpdateDialogFragment>().any { it.view != null } }
        val fragment = main.dialogs<UpdateDialogFragment>().first()
        fragment.requireView().findViewById<View>(R.id.tvDownload).performClick()

        // Tapping download first opens the unknown-sources settings screen for a result, while the
        // progress view appears.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.llProgress).visibility)
        // Installs are allowed before the result comes back, and the result is CANCELED, yet the
        // install still follows. So the screen goes by what the package manager allows, not by the
        // result code.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)

        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK goes to the installer as a view intent with the package-archive type, and its
        // URI ends with the version's file name.
        assertTrue(install.data.toString().endsWith("hippo-1.3.2.apk"))
    }

    @Test
    fun switchingTheBoughtCourseLoadsItsScheduleAndANewStudentIsGuided() {
        // Two bought courses make the change-course control available; the guide flag makes the
        // start show the guide dialog.
        val emma = signIn("13800000003").id
        buyCourse(emma, 1)
        buyCourse(emma, 2)
        UserSession.setNeedNewGuide(true)
        val main = main(tab = 1)
        waitUntil { main.dialogs<NewGuideDialogFragment>().isNotEmpty() }
        // Showing the guide clears the flag straight away.
        assertFalse(UserSession.isNeedNewGuide())

        val fragment = main.tab("my_course_fragment")
        val study = fragment.requireView()
        val schedule = study.findViewById<RecyclerView>(R.id.rvSchedule)
        // The change button is awaited too, since it is not yet visible right after setup.
        waitUntil { schedule.adapter!!.itemCount == 1 && study.findViewById<View>(R.id.tvChangeCourse).visibility == View.VISIBLE }
        assertEquals("U1-W1", schedule.text(0, R.id.tvTitle))

        study.findViewById<View>(R.id.tvChangeCourse).performClick()
        // The popup is not in the screen's view tree, so it is read from the fragment's private
        // field by reflection.
        val popup = fragment.javaClass.getDeclaredField("mChangeCoursePopup").apply { isAccessible = true }.get(fragment) as ChangeCoursePopup
        val levels = popup.contentView.findViewById<RecyclerView>(R.id.rvCourse)
        assertEquals("Level 2", levels.text(1, R.id.tvCourse))
        // Picking the second level reloads the heading and the schedule asynchronously, and it
        // closes the popup.
        levels.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        waitUntil { study.findViewById<TextView>(R.id.tvCourseName).text.toString() == "Level 2" }
        // The schedule has one item before and after the switch, so the wait also checks the first
        // row's title to tell the new schedule from the old one.
        waitUntil { schedule.adapter!!.itemCount == 1 && schedule.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvTitle)?.text == "U2-W1" }
        assertFalse(popup.isShowing)
    }

    @Test
    fun aSignedInStartOffersTheCouponAndAsksForNotificationsOnce() {
        signIn("13800000001")
        // A prompt count of 0 and notifications turned off are the conditions under which this
        // test expects the notification prompt next to the coupon.
        UserSession.setNotifyDialogCount(0)
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = main()
        waitUntil { main.dialogs<CouponDialogFragment>().any { it.view != null } && main.dialogs<CommonDialogFragment>().any { it.view != null } }
        assertEquals("New student coupon", main.dialogs<CouponDialogFragment>().first().requireView().findViewById<TextView>(R.id.tvCouponName).text.toString())

        // The left button declines the prompt, yet it still counts it; the next start then shows
        // only the coupon.
        main.dialogs<CommonDialogFragment>().first().requireView().findViewById<View>(R.id.tvLeft).performClick()
        assertEquals(1, UserSession.getNotifyDialogCount())
        val again = main()
        waitUntil { again.dialogs<CouponDialogFragment>().isNotEmpty() }
        assertTrue(again.dialogs<CommonDialogFragment>().isEmpty())
    }

    @Test
    fun theCouponStaysWhenTheScreenIsRecreated() {
        signIn("13800000001")
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        waitUntil { screen.get().dialogs<CouponDialogFragment>().any { it.view != null } }
        // After recreate(), screen.get() returns the new instance, and its fragment manager must
        // still hold a coupon dialog with its content.
        screen.recreate()
        val coupon = screen.get().dialogs<CouponDialogFragment>().first()
        assertEquals("New student coupon", coupon.requireView().findViewById<TextView>(R.id.tvCouponName).text.toString())
    }
}
