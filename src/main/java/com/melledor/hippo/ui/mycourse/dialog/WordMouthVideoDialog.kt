/*
 * Plays a locally stored video in a transparent dialog and measures how long it was watched.
 * initView wires the buttons and the back key, sizes the video view, and then resolves the file
 * from the resource directory and the videoUrl argument for the shared PlayerManager. The player
 * listener and the lifecycle callbacks pause, resume and restart the timer along with playback.
 * getSeeVideoTime reports the counted time, and onDestroy stops and releases the player.
 */
package com.melledor.hippo.ui.mycourse.dialog

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import androidx.core.os.bundleOf
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import app.download.FileUtils
import app.download.TimingUtil
import app.oss.analytics.UmengAnalytics
import app.dalvalor.DalvaLorManager
import app.utils2.setDebouncedClickListener
import com.melledor.hippo.R
import com.melledor.mvx.BaseDialogFragment
import app.player.PlayerManager
import kotlinx.android.synthetic.main.dialog_word_mouth_video.*

class WordMouthVideoDialog : BaseDialogFragment() {

    private var mVideoUrl: String = ""

    // The caller sets this before showing the dialog. When it is true, the dialog closes itself as
    // soon as playback ends; otherwise it stays open and shows the replay and close buttons.
    var isFirstShow = true

    init {
        setStyle(R.style.transparentDialogTheme)
    }

    private fun initVideoPlayer() {
        PlayerManager.init(mContext)
        evvVideoView.setPlayer(PlayerManager.getPlayer())
        // When this returns null, no file is handed to the player.
        val videoFile = FileUtils.getHippoFileOrLog(DalvaLorManager.getResourceDir(), mVideoUrl)
        videoFile?.run {
            PlayerManager.playFile(this)
        }
        PlayerManager.setListener(object : PlayerManager.PlayerListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    mTimingUtil.pauseTiming()
                    // 首次展示时播完直接关闭，否则显示按钮
                    if (isFirstShow) {
                        dismissDialog()
                        return
                    }
                    ivTopClose.visibility = View.GONE
                    llBtn.visibility = View.VISIBLE
                }
            }

            override fun onPlayerError(error: ExoPlaybackException?) {
            }

            override fun onLoadingChanged(isLoading: Boolean) {
            }
        })

    }

    private fun resizeVideoView() {
        // Posting defers the sizing until after layout, so the parent's width and height have been
        // measured.
        clParent.post {
            val clWidth = clParent.width
            val clHeight = clParent.height
            val layoutParams = evvVideoView.layoutParams
            // This fits a 9:16 portrait box into the parent. A 1200x1600 parent gives 1200*16/1600
            // = 12, which is greater than 9, so the height stays 1600 and the width becomes 900. A
            // narrower parent keeps its width and derives the height.
            if ((clWidth * 16) / clHeight > 9) {
                layoutParams.height = clHeight
                layoutParams.width = clHeight * 9 / 16
            } else {
                layoutParams.width = clWidth
                layoutParams.height = clWidth * 16 / 9
            }
            evvVideoView.layoutParams = layoutParams
        }

    }


    companion object {

        fun newInstance(videoUrl: String) = WordMouthVideoDialog().apply {
            arguments = bundleOf("videoUrl" to videoUrl)
        }
    }

    private val mTimingUtil = TimingUtil()

    // The timer is paused in onPause and when playback ends, so that time is not counted.
    fun getSeeVideoTime(): Long {
        return mTimingUtil.getTimingTime()
    }

    override fun onDestroy() {
        super.onDestroy()
        PlayerManager.stop()
        PlayerManager.release()
        mTimingUtil.stopTiming()
    }

    override fun onPause() {
        super.onPause()
        // Timing pauses with the player so background time is not counted; onResume resumes both.
        PlayerManager.pause()
        mTimingUtil.pauseTiming()
    }

    override fun onResume() {
        super.onResume()
        // This resumes playback that onPause stopped. The timer is started on every resume,
        // whatever state the player is in.
        if (!PlayerManager.isPlaying()) {
            PlayerManager.start()
        }
        mTimingUtil.startTiming()
    }

    override fun initView(view: View) {
        mVideoUrl = arguments?.getString("videoUrl") ?: ""
        ivReplay.setDebouncedClickListener {
            UmengAnalytics.trackEvent(mContext, "btn_circle")
            // Replay resets the timer, hides the button row that appears at the end, and asks the
            // player to replay.
            mTimingUtil.restartTiming()
            PlayerManager.start()
            llBtn.visibility = View.GONE
            PlayerManager.replay()
        }

        ivClose.setDebouncedClickListener {
            UmengAnalytics.trackEvent(mContext, "btn_close_word")
            dismissDialog()
        }
        ivTopClose.setOnClickListener {
            UmengAnalytics.trackEvent(mContext, "btn_close_word")
            dismissDialog()
        }

        // A back press dismisses the dialog and is consumed; any other key falls through to the
        // default handling.
        setOnKeyListener { _: DialogInterface, keyCode: Int, _: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismissDialog()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        resizeVideoView()
        initVideoPlayer()
    }

    override fun bindLayout(): Int {
        return R.layout.dialog_word_mouth_video
    }
}
