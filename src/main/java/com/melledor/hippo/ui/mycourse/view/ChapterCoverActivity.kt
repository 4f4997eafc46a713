/*
 * Shows a cover screen for the current course section, then hands off to the screen that matches
 * the section's type. initView reads the section and its resources from DalvaLorManager, paints
 * the background, cover image and title, then starts the cover audio, while initData logs a page
 * event. Audio completion, audio error, missing audio or a missing audio file each lead to
 * launchTargetActivity with a delay. That method posts the start of the next activity and finishes
 * this one. The shared delayHandler carries both the delayed playback and the delayed launch, and
 * onDestroy clears it and releases the player.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.config.UserSession
import app.download.FileUtils
import app.dalvalor.DalvaLorManager
import app.oss.analytics.UmengAnalytics
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager

import com.melledor.common.base.ACZBaseActivity
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.hippo.R

open class ChapterCoverActivity : ACZBaseActivity() {

    private val mediaPlayerManager = MediaPlayerManager()
    private val delayHandler = Handler(Looper.getMainLooper())
    private var currentSection: LessonResourceDetailBean.Section? = null
    /**
     * Assigned in initView before setupCoverAudio runs, so launchTargetActivity can read it for
     * types 207 and 208.
     */
    private lateinit var linkResources: List<LessonResourceDetailBean.Section.Resource>

    override fun bindLayout(): Int {
        return R.layout.chapter_cover_activity
    }

    override fun initData() {

        UmengAnalytics.trackEventWithParams(this, "page_module", mapOf(
            "lesson_id" to currentSection?.courseDetailId.toString(),
            "module_id" to currentSection?.type.toString(),
            "stu_id" to UserSession.CoinManager.getStuId().toString()
        ))
    }

    override fun initView() {

        currentSection = DalvaLorManager.getCurrentLinkData()
        linkResources = DalvaLorManager.getCurrentLinkResourceData()

        currentSection?.let {
            // Falls back to the yellow default when bgColor is null or empty; a malformed
            // non-empty value makes Color.parseColor throw.
            findViewById<ConstraintLayout>(R.id.clRoot).setBackgroundColor(Color.parseColor(it.bgColor?.takeIf { c-> c.isNotEmpty() } ?: "#FFDF34"))


            ImageLoader.loadFile(
                mContext,
                findViewById<ImageView>(R.id.ivCoverIcon),
                FileUtils.getHippoFileOrLog(it.courseDetailId, it.startPageCover.orEmpty())
            )

            findViewById<TextView>(R.id.tvCoverTitle).typeface =
                Typeface.createFromAsset(assets, "LiebeFinden.otf")
            findViewById<TextView>(R.id.tvCoverTitle).text = it.startPageText
        }

        setupCoverAudio()
    }

    private fun setupCoverAudio() {
        // COMPLETE hands off after 500 ms and ERROR after 5000 ms; every other state is ignored.
        mediaPlayerManager.setOnStateChangedListener { s, _ ->
            when (s) {
                MediaPlayerManager.State.COMPLETE -> {
                    launchTargetActivity(500)
                }

                MediaPlayerManager.State.ERROR -> {
                    launchTargetActivity(5000)
                }

                else -> {}
            }
        }

        // With no cover audio the cover stays up for 5 seconds before the hand-off.
        if (currentSection?.startPageAudio.isNullOrEmpty()) {
            launchTargetActivity(5000)
        } else {
            val filePath = FileUtils.getHippoFileOrLog(
                DalvaLorManager.getCourseDetailId(),
                currentSection?.startPageAudio ?: return
            )
            // An unresolved audio file gets the same 5-second fallback as missing audio.
            if (filePath == null) {
                launchTargetActivity(5000)
            } else {
                // The main-thread handler runs playback 500 ms later.
                delayHandler.postDelayed({
                    mediaPlayerManager.setFiles(filePath)
                    mediaPlayerManager.start()
                }, 500)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping queued callbacks keeps a pending playback or launch from running after the
        // activity is destroyed.
        delayHandler.removeCallbacksAndMessages(null)
        mediaPlayerManager.release()
    }

    // An audio ERROR followed by another ERROR or COMPLETE must not open the section twice.
    private var mIsLaunched = false

    // Opens the screen for the current section type after the given delay
    private fun launchTargetActivity(delay: Long) {
        // The flag is set before the type is checked, so an unknown type blocks every later launch
        // as well.
        if (mIsLaunched) return
        mIsLaunched = true
        // For example, type 207 with any resource of type 1 opens StoryStartActivity, otherwise
        // StoryPlayActivity. Any unlisted type gives null, nothing is posted and this screen stays
        // open.
        val cls = when (currentSection?.type) {
            207 -> {
                if (linkResources.any { it.type == 1 })
                    StoryStartActivity::class.java
                else
                    StoryPlayActivity::class.java
            }

            208 -> {
                if (linkResources.any { it.type == 1 })
                    SpeakingStartActivity::class.java
                else
                    SpeakingActivity::class.java
            }

            201, 202 -> EpisodeVideoPlayActivity::class.java
            203 -> WordPlayActivity::class.java
            204 -> LetterActivity::class.java
            205, 206 -> QuizActivity::class.java
            209 -> TestActivity::class.java
            210 -> AIReportActivity::class.java
            211 -> TestReportActivity::class.java
            215 -> HippoCallActivity::class.java
            else -> null
        }
        cls?.let {
            delayHandler.postDelayed({
                startActivity(Intent(mContext, cls))
                finish()
            }, delay)
        }
    }

    /**
     * Back is swallowed, so the screen closes only through the finish posted by
     * launchTargetActivity.
     */
    override fun onBackPressed() {
        // do nothing
    }

}
