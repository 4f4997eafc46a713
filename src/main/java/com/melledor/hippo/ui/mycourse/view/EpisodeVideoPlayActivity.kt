/*
 * Plays one video section through the shared PlayerManager and times how long it is watched with a
 * TimingUtil. initData picks the source, attaches the player to the ExoVideoView and starts the
 * timer. The lifecycle callbacks pause and resume the player and the timer together, so only time
 * on screen is counted. The mIsEnded flag links the end handler to onResume: once the report is
 * saved, a resume no longer restarts playback or timing. onDestroy runs last; it records the timed
 * total, then stops and releases the player.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.WindowManager
import android.widget.ImageView
import app.dalvalor.DalvaLorManager
import app.download.FileUtils
import app.download.TimingUtil
import app.player.PlayerManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.HippoCallViewModel
import com.melledor.player.ExoVideoView
import me.jessyan.autosize.internal.CancelAdapt

/**
 * 动画视频环节 (201/202): plays the section's video in landscape, the downloaded file first, else
 * its URL. At the end the section report is saved and uploaded, and the video report screen
 * follows. The watched time goes to saveLearnVideoRecord when the screen closes.
 */
class EpisodeVideoPlayActivity : ACZBaseVMActivity<HippoCallViewModel>(), CancelAdapt {

    /**
     * Read twice: once at the end of the video for the section report, and again in onDestroy for
     * the watch record.
     */
    private val mTimingUtil = TimingUtil()
    private var mVideoUrl = ""
    /**
     * Set only by onVideoEnd. It stops a second STATE_ENDED callback from saving the report again
     * and keeps onResume from restarting the player.
     */
    private var mIsEnded = false

    override fun provideViewModel() = HippoCallViewModel::class.java

    override fun bindLayout() = R.layout.activity_episode_video_play

    override fun getScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { finish() }
    }

    override fun initData() {
        // Only the first linked resource is played.
        mVideoUrl = DalvaLorManager.getCurrentLinkResourceData().firstOrNull()?.videoUrl.orEmpty()
        // A null result means there is no local copy, so the URL is streamed instead.
        val videoFile = FileUtils.getHippoFileOrLog(DalvaLorManager.getCourseDetailId(), mVideoUrl)
        // The player must be initialised before getPlayer is handed to the view.
        PlayerManager.init(mContext)
        findViewById<ExoVideoView>(R.id.evvVideoView).setPlayer(PlayerManager.getPlayer())
        if (videoFile == null) {
            PlayerManager.playUrl(mVideoUrl)
        } else {
            PlayerManager.playFile(videoFile)
        }
        findViewById<ExoVideoView>(R.id.evvVideoView).update()
        PlayerManager.setListener(object : PlayerManager.PlayerListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) onVideoEnd()
            }

            override fun onPlayerError(error: ExoPlaybackException?) {
            }

            override fun onLoadingChanged(isLoading: Boolean) {
            }
        })
        mTimingUtil.restartTiming()
    }

    /**
     * Runs once: the report of a video section has no questions, only its time.
     */
    private fun onVideoEnd() {
        if (mIsEnded) return
        mIsEnded = true
        // The timer is paused first so the spend time saved next is final.
        mTimingUtil.pauseTiming()
        DalvaLorManager.saveLinkStudyReportWithoutQuestion()
        DalvaLorManager.saveLinkTotalSpendTime(mTimingUtil.getTimingTime())
        // Both saves run before the upload starts.
        mViewModel.uploadLinkStudyReport()
        startActivity(Intent(mContext, EpisodeVideoReportActivity::class.java))
        // Finishing here means Back from the report does not return to the ended video.
        finish()
    }

    override fun onPause() {
        super.onPause()
        PlayerManager.pause()
        mTimingUtil.pauseTiming()
    }

    override fun onResume() {
        super.onResume()
        if (!mIsEnded) {
            PlayerManager.resume()
            mTimingUtil.startTiming()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The total is read before stopTiming is called.
        mViewModel.saveSeeVideoTime(mVideoUrl, mTimingUtil.getTimingTime())
        mTimingUtil.stopTiming()
        PlayerManager.stop()
        PlayerManager.release()
    }
}
