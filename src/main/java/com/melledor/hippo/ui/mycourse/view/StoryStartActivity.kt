/*
 * Shows a story's cover and plays its intro audio, then opens StoryPlayActivity with the cover URL
 * and the elapsed time, and closes itself. initData takes the section and resources from
 * TestAnswerReportMapType and uses the first resource whose type is 1. Without a local audio file
 * it jumps after 5 seconds; with one, playback starts after 500 ms and the state listener set in
 * initView jumps 1 second after it ends. onDestroy clears pending handler callbacks so no delayed
 * jump runs after the screen is gone.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.os.Handler
import android.os.Message

import androidx.core.os.bundleOf

import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager

import app.download.FileUtils
import app.download.TimingUtil

import app.dalvalor.DalvaLorManager.TestAnswerReportMapType

import com.melledor.common.base.ACZBaseActivity
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.hippo.R

import kotlinx.android.synthetic.main.activity_story_start.*

import java.io.File

class StoryStartActivity :ACZBaseActivity() {

    private lateinit var mLinkData: LessonResourceDetailBean.Section
    private lateinit var mLinkResourceData: List<LessonResourceDetailBean.Section.Resource>
    /**
     * Read once when the activity is built and used to find downloaded files for this course.
     */
    private var mCourseDetailId: Int = TestAnswerReportMapType.courseDetailId
    /**
     * Stays empty if no type-1 resource exists, and the bundle then carries an empty cover.
     */
    private var mCoverImgUrl = ""
    private val mMediaPlayerManager = MediaPlayerManager()
    private val mTimingUtil = TimingUtil()
    private val mHandler = MyHandler()
    override fun bindLayout(): Int {
        return R.layout.activity_story_start
    }

    override fun initData() {
        mLinkData = TestAnswerReportMapType.currentLinkData
        mLinkResourceData = TestAnswerReportMapType.currentLinkResourceData
        // If no resource has type 1, no audio starts and no jump is scheduled.
        for (resource in mLinkResourceData) {
            if (resource.type == 1) {
                val file: File?
                mCoverImgUrl = resource.picUrl
                file = FileUtils.getHippoFileOrLog(mCourseDetailId, mCoverImgUrl)
                if (file != null) {
                    ImageLoader.loadFileWithRadius(this, ivStoryCover, 10f, file)
                }
                // A null URL and a missing local file both take the silent path, so the screen
                // still moves on.
                if (resource.audioUrl == null || FileUtils.getHippoFileOrLog(mCourseDetailId, resource.audioUrl) == null) {
                    //无音频5秒后跳转
                    mHandler.postDelayed({
                        mTimingUtil.pauseTiming()
                        val mBundle = bundleOf(
                            "course_cover" to mCoverImgUrl,
                            "spend_time" to mTimingUtil.timingTime
                        )
                        val intent = Intent(this, StoryPlayActivity::class.java)
                        intent.putExtras(mBundle)
                        // A negative request code makes this act like startActivity, so no result
                        // comes back.
                        startActivityForResult(intent, -1)
                        this@StoryStartActivity.finish()
                    }, 5000)
                } else {
                    val audioFile =
                        FileUtils.getHippoFileOrLog(mCourseDetailId, resource.audioUrl)
                    if (audioFile != null) {
                        mMediaPlayerManager.setFiles(audioFile)
                        mHandler.postDelayed({
                            mMediaPlayerManager.start()
                        }, 500)
                    }
                }
                break
            }
        }
    }

    override fun initView() {
        mTimingUtil.restartTiming()
        // ERROR is handled like COMPLETE, so an unplayable file still leads on to the next screen.
        mMediaPlayerManager.setOnStateChangedListener { state, _ ->
            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                mHandler.postDelayed({
                    val mBundle = bundleOf(
                        "course_cover" to mCoverImgUrl,
                        "spend_time" to mTimingUtil.timingTime
                    )
                    val intent = Intent(this, StoryPlayActivity::class.java)
                    intent.putExtras(mBundle)
                    startActivityForResult(intent, -1)
                    this@StoryStartActivity.finish()
                }, 1000)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        mTimingUtil.stopTiming()
        mMediaPlayerManager.release()
        // Passing null removes every pending runnable, including the 5-second jump and the delayed
        // start.
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The no-argument Handler binds to the creating thread's Looper; it only runs posted
     * runnables.
     */
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

        }
    }

    /**
     * Left empty, so Back does nothing and the screen only exits through the timed jump.
     */
    override fun onBackPressed() {
    }
}
