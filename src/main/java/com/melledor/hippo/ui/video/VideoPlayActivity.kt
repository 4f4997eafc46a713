/*
 * The activity sets two listeners on the shared PlayerManager player. The ExoVideoView progress
 * callback drives the seek bar, the time label and onPlayProgress; the player-state callback
 * drives the play button and the one-time start and end hooks. isStarted and isEnded make each
 * hook fire once per video, and startPlay clears both, so a new URL reports start and end again.
 * The player is set up in initView, so startPlay works only after initView. On leaving, playback
 * pauses; on return it resumes unless ended; on destroy the view is detached and the player
 * released.
 */
package com.melledor.hippo.ui.video

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.player.PlayerManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.melledor.common.base.ACZBaseActivity
import com.melledor.hippo.R
import com.melledor.player.ExoVideoView
import java.util.Locale

/**
 * 视频播放页 base: plays a URL full screen in landscape with PlayerManager (ExoPlayer) on an
 * ExoVideoView, with a top bar (back, title) and a bottom bar (play/pause, seek bar, times,
 * subtitle and definition buttons) that a tap on the video shows or hides. Subclasses start the
 * video with startPlay and get onPlayStart, onPlayProgress (about every 100 ms), onPlayEnd and
 * onPlayError; isBottomBarDisable keeps the bottom bar hidden.
 */
open class VideoPlayActivity : ACZBaseActivity() {

    private lateinit var mVideoView: ExoVideoView
    /**
     * Starts true, so the first tap on the video hides the bars.
     */
    private var isBarShown = true
    private var isStarted = false
    private var isEnded = false
    /**
     * While the user drags, progress callbacks do not move the thumb.
     */
    private var isSeeking = false

    override fun bindLayout(): Int = R.layout.activity_video_play

    override fun getScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mVideoView = findViewById(R.id.evVideo)
        findViewById<View>(R.id.ivVideoBack).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.flVideoRoot).setOnClickListener { if (isBarShown) hideBar2() else showBar() }
        findViewById<ImageView>(R.id.ivVideoPlay).setOnClickListener {
            // The button's selected state is not set here; it follows from the next state change.
            PlayerManager.toggle()
        }
        findViewById<View>(R.id.tvSubtitle).setOnClickListener { onSubtitleClick() }
        findViewById<View>(R.id.tvDefinition).setOnClickListener { onDefinitionClick() }
        findViewById<SeekBar>(R.id.sbVideoProgress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                // The seek bar counts milliseconds, because its max is the duration and its
                // progress the position. It seeks only when the thumb is released.
                PlayerManager.seekTo(seekBar.progress.toLong())
            }
        })
        PlayerManager.init(mContext)
        mVideoView.setPlayer(PlayerManager.getPlayer())
        mVideoView.setListener(object : ExoVideoView.ExoVideoListener {
            override fun onProgress(position: Long, bufferedPosition: Long, duration: Long) {
                if (!isSeeking) {
                    findViewById<SeekBar>(R.id.sbVideoProgress).max = duration.toInt()
                    findViewById<SeekBar>(R.id.sbVideoProgress).progress = position.toInt()
                }
                // The time label keeps showing the playing position while the thumb is dragged.
                findViewById<TextView>(R.id.tvVideoTime).text = formatTime(position) + " / " + formatTime(duration)
                onPlayProgress(position, duration)
            }
        })
        PlayerManager.setListener(object : PlayerManager.PlayerListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Selected only while the video is actually playing; paused or buffering shows the
                // unselected state.
                findViewById<ImageView>(R.id.ivVideoPlay).isSelected = playWhenReady && playbackState == Player.STATE_READY
                // Fires on the first READY with playWhenReady; later pauses and resumes do not
                // fire it again.
                if (playbackState == Player.STATE_READY && playWhenReady && !isStarted) {
                    isStarted = true
                    onPlayStart()
                }
                // The progress poll stops in the ended state, so the end is reported once here.
                if (playbackState == Player.STATE_ENDED && !isEnded) {
                    isEnded = true
                    onPlayEnd()
                }
                mVideoView.update()
            }

            override fun onPlayerError(error: ExoPlaybackException?) {
                onPlayError(error)
            }

            override fun onLoadingChanged(isLoading: Boolean) {
            }
        })
    }

    override fun initData() {
    }

    /**
     * Plays [url] from the start.
     */
    fun startPlay(url: String) {
        // Both flags are reset so the new video reports its own start and end.
        isStarted = false
        isEnded = false
        PlayerManager.playUrl(url)
        // Playback begins without a tap on the play button.
        PlayerManager.start()
        mVideoView.update()
    }

    /**
     * Hides both bars.
     */
    fun hideBar2() {
        isBarShown = false
        findViewById<View>(R.id.flVideoTopBar).visibility = View.GONE
        findViewById<View>(R.id.llVideoBottomBar).visibility = View.GONE
    }

    private fun showBar() {
        isBarShown = true
        findViewById<View>(R.id.flVideoTopBar).visibility = View.VISIBLE
        // isBottomBarDisable is checked each time the bars are shown, so a subclass can change its
        // answer between shows.
        findViewById<View>(R.id.llVideoBottomBar).visibility = if (isBottomBarDisable()) View.GONE else View.VISIBLE
    }

    open fun isBottomBarDisable(): Boolean = false

    open fun onPlayStart() {}

    open fun onPlayEnd() {}

    open fun onPlayError(error: ExoPlaybackException?) {}

    open fun onPlayProgress(position: Long, duration: Long) {}

    open fun onSubtitleClick() {}

    open fun onDefinitionClick() {}

    override fun onPause() {
        super.onPause()
        PlayerManager.pause()
    }

    override fun onResume() {
        super.onResume()
        // An ended video is not resumed on return.
        if (!isEnded) {
            PlayerManager.resume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is detached before the player is released.
        mVideoView.setPlayer(null)
        PlayerManager.release()
    }

    private fun formatTime(ms: Long): String {
        // Example: 125000 ms gives 125 s, shown as "02:05"; 3725000 ms gives "62:05", because
        // minutes are not carried into hours. A negative value shows as "00:00".
        val seconds = (ms / 1000).coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
