/*
 * Runs the intro screen of a speaking link. It finds the first resource of type 1 in the current
 * link's resources and shows its cover image. If that resource's audio file is found locally, it
 * plays the audio. It then opens SpeakingActivity with the elapsed time as "spend_time". The jump
 * comes 5 s after setup when there is no audio, or 1 s after playback completes or fails. Every
 * delayed step goes through one handler whose callbacks are cleared in onDestroy. Back is
 * disabled.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.os.Handler
import android.os.Message
import androidx.core.os.bundleOf
import com.melledor.common.base.ACZBaseActivity
import com.melledor.common.entity.LessonResourceDetailBean
import app.download.FileUtils
import app.download.TimingUtil
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.R
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager

class SpeakingStartActivity : ACZBaseActivity() {
    private lateinit var linkResources: List<LessonResourceDetailBean.Section.Resource>
    private lateinit var section: LessonResourceDetailBean.Section
    /**
     * Read once when the activity object is constructed, and used for every local file lookup.
     */
    private var courseDetailId = DalvaLorManager.getCourseDetailId()
    private var coverAudioUrl = ""
    private var coverImgUrl = ""
    private val mediaPlayerManager = MediaPlayerManager()
    /**
     * MyHandler adds nothing to Handler; it only serves postDelayed and the cleanup in onDestroy.
     */
    private val handler = MyHandler()
    private val timingUtil = TimingUtil()

    override fun bindLayout(): Int {
        return R.layout.activity_story_start
    }

    override fun initData() {
        section = DalvaLorManager.getCurrentLinkData()
        linkResources = DalvaLorManager.getCurrentLinkResourceData()
        // The break stops at the first type-1 resource; if there is none, no navigation is ever
        // scheduled.
        for (resource in linkResources) {
            if (resource.type.toInt() == 1) {
                coverImgUrl = resource.picUrl
                val coverImgFile = FileUtils.getHippoFileOrLog(courseDetailId, coverImgUrl)
                coverImgFile?.run {
                    ImageLoader.loadFileWithRadius(
                        this@SpeakingStartActivity,
                        findViewById(R.id.ivStoryCover),
                        10f,
                        this
                    )
                }
                // The audio path is used only if it is non-null and its local file exists;
                // otherwise the timed jump below is scheduled.
                if (resource.audioUrl != null && FileUtils.getHippoFileOrLog(
                        courseDetailId,
                        resource.audioUrl
                    ) != null
                ) {
                    coverAudioUrl = resource.audioUrl
                    FileUtils.getHippoFileOrLog(courseDetailId, coverAudioUrl)?.let {
                        mediaPlayerManager.setFiles(it)
                        // Playback begins 500 ms after the files are set.
                        handler.postDelayed({
                            mediaPlayerManager.start()
                        }, 500)
                    }
                } else {
                    // With no playable audio, the screen waits 5000 ms before moving on.
                    handler.postDelayed({
                        // Pausing before reading makes spend_time cover only the time spent on
                        // this screen.
                        timingUtil.pauseTiming()
                        val intent = Intent(
                            this@SpeakingStartActivity,
                            SpeakingActivity::class.java
                        )
                        intent.putExtras(bundleOf("spend_time" to timingUtil.getTimingTime()))
                        // A negative request code means no result comes back; finish removes the
                        // intro from the back stack.
                        startActivityForResult(intent, -1)
                        finish()
                    }, 5000)
                }
                break
            }
        }
    }

    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    override fun initView() {
        // Starts the clock that supplies spend_time to SpeakingActivity.
        timingUtil.restartTiming()
        // COMPLETE and ERROR both lead to SpeakingActivity after 1000 ms; other states are
        // ignored.
        mediaPlayerManager.setOnStateChangedListener { state, i ->
            if (state == MediaPlayerManager.State.COMPLETE) {
                handler.postDelayed({
                    val intent = Intent(
                        this@SpeakingStartActivity,
                        SpeakingActivity::class.java
                    )
                    intent.putExtras(bundleOf("spend_time" to timingUtil.getTimingTime()))

                    startActivityForResult(intent, -1)
                    finish()
                }, 1000)
            } else if (state == MediaPlayerManager.State.ERROR) {
                handler.postDelayed({
                    val intent = Intent(
                        this@SpeakingStartActivity,
                        SpeakingActivity::class.java
                    )
                    intent.putExtras(bundleOf("spend_time" to timingUtil.getTimingTime()))

                    startActivityForResult(intent, -1)
                    finish()
                }, 1000)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timingUtil.stopTiming()
        mediaPlayerManager.release()
        // Drops pending delayed starts and jumps so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The empty body blocks back navigation while the intro runs.
     */
    override fun onBackPressed() {}
}
