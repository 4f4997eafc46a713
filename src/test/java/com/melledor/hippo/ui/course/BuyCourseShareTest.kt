/*
 * Drives the course tab's share flow in Robolectric. A signed-in user opens the home screen and
 * taps share on the course fragment. The test waits for the poster dialog to show its picture,
 * then taps save and expects a row to be inserted into the shared images collection.
 */
package com.melledor.hippo.ui.course

import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.melledor.hippo.R
import com.melledor.hippo.testing.signIn
import com.melledor.hippo.testing.waitUntil
import com.melledor.hippo.ui.course.dialog.BuyCourseShareDialog
import com.melledor.hippo.ui.main.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuyCourseShareTest {

    @Test
    fun theCourseTabSharesThePosterWhichCanBeSavedToTheGallery() {
        // Signs in as the account of this number instead of the one signIn() uses without an
        // argument.
        signIn("13800000002")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val course = main.supportFragmentManager.findFragmentByTag("course_fragment")!!
        course.requireView().findViewById<View>(R.id.tvShare).performClick()
        // The dialog is added through the course fragment's child fragment manager, and its view
        // exists only after that transaction has run, so the test polls until it does.
        waitUntil { course.childFragmentManager.fragments.any { it is BuyCourseShareDialog && it.view != null } }
        val poster = course.childFragmentManager.fragments.filterIsInstance<BuyCourseShareDialog>().first().requireView()
        waitUntil { poster.findViewById<ImageView>(R.id.ivSharePic).drawable != null }

        poster.findViewById<View>(R.id.llSavePic).performClick()
        val resolver = shadowOf(main.contentResolver)
        // Saving counts as done once the content resolver records an insert under the external
        // images collection; the inserted row itself is not checked.
        waitUntil { resolver.insertStatements.any { it.uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) } }
    }
}
