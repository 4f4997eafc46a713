/*
 * Shows a player's video in a TextureView inside an aspect-ratio frame and reports playback
 * progress to a listener while playback is active. init reads the resize mode from XML, inflates
 * the layout and inserts the TextureView. setPlayer moves the video output and the listener from
 * the old player to the new one, then starts updateProgress. updateProgress computes position,
 * buffered position and duration in milliseconds and reposts itself through ProgressUpdateRunnable
 * until the player is idle, ended or gone. ComponentListener resizes the frame when the video size
 * changes, and detaching from the window cancels the pending update.
 */
package com.melledor.player

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.video.VideoSize
import com.melledor.hippo.R

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

class ExoVideoView : FrameLayout {

    private var player: Player? = null
    private var surfaceView: View? = null
    private lateinit var arfLayout: AspectRatioFrameLayout
    private var mExoVideoListener: ExoVideoListener? = null
    /**
     * The video_resize_mode XML attribute replaces this when present, and init passes the result
     * to the aspect-ratio frame.
     */
    private var resizeMode = 3
    private var componentListener = ComponentListener()
    /**
     * While false, updateProgress only looks at the current window, so the state check on an
     * unknown duration cannot fail.
     */
    private val multiWindowTimeBar = false
    private var period = Timeline.Period()
    /**
     * Reused as the output of timeline.getWindow on each progress pass.
     */
    private var window = Timeline.Window()
    private var position = 0L
    /**
     * Position from the previous pass; the listener is only called when the new position differs
     * from it.
     */
    private var oldPosition = 0L
    private var bufferedPosition = 0L
    private var duration = 0L
    /**
     * Base delay in milliseconds between progress passes, and the period that ready playback
     * aligns its updates to.
     */
    private var mInterval = 100L
    /**
     * One shared instance, so removeCallbacks can cancel whatever copy is pending before a new one
     * is posted.
     */
    private val updateProgressAction: Runnable = ProgressUpdateRunnable(this)

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init(context, attributeSet)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val array: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.VideoView, 0, 0)
            try {
                resizeMode = array.getInt(R.styleable.VideoView_video_resize_mode, resizeMode)
            } finally {
                array.recycle()
            }
        }
        // Passing this as the root attaches the layout's children here; the layout must contain
        // arfLayout or the !! below throws.
        LayoutInflater.from(context).inflate(R.layout.exo_video_view, this)
        arfLayout = findViewById(R.id.arfLayout)!!
        arfLayout.setResizeMode(resizeMode)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        surfaceView = TextureView(context)
        surfaceView!!.layoutParams = params
        // Index 0 places the video behind any other children of the frame.
        arfLayout.addView(surfaceView, 0)
    }

    /**
     * Milliseconds as of the last progress pass, not read live from the player.
     */
    fun getCurrentPosition(): Double {
        return position.toDouble()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ends the self-posting loop so nothing runs against a detached view.
        removeCallbacks(updateProgressAction)
    }

    fun setListener(l: ExoVideoListener) {
        mExoVideoListener = l
    }

    fun setPlayer(player: Player?) {
        // Without this check, setting the same player again would register componentListener
        // twice.
        if (this.player === player) {
            return
        }
        // Undo the old player's registrations. The clear calls here mirror the set calls used for the new
        // player below.
        if (this.player != null) {
            this.player!!.removeListener(componentListener)
            val videoComponent = this.player
            if (videoComponent != null) {
                val surfaceView = this.surfaceView
                if (surfaceView is TextureView) {
                    videoComponent.clearVideoTextureView(surfaceView)
                } else if (surfaceView is SurfaceView) {
                    videoComponent.clearVideoSurfaceView(surfaceView)
                }
            }
        }
        this.player = player
        if (player != null) {
            val videoComponent: Player? = player
            if (videoComponent != null) {
                val surfaceView = this.surfaceView
                if (surfaceView is TextureView) {
                    videoComponent.setVideoTextureView(surfaceView)
                } else if (surfaceView is SurfaceView) {
                    videoComponent.setVideoSurfaceView(surfaceView)
                }
            }
            player.addListener(componentListener)
        }
        // With a non-null player this starts the loop; with null it only cancels the pending pass,
        // since a null player counts as idle.
        updateProgress()
    }

    fun setProgressInterval(interval: Long) {
        mInterval = interval
    }

    fun update() {
        updateProgress()
    }

    private fun updateProgress() {
        if (player != null) {
            val timeline = player!!.currentTimeline
            var durationUs = 0L
            var currentWindowTimeBarOffsetUs = 0L
            if (!timeline.isEmpty) {
                val currentWindowIndex = player!!.currentMediaItemIndex
                // With multiWindowTimeBar false, first and last are both the current window, so
                // the loop runs once with an offset of 0.
                val firstWindowIndex = if (multiWindowTimeBar) 0 else currentWindowIndex
                val lastWindowIndex = if (multiWindowTimeBar) timeline.windowCount - 1 else currentWindowIndex
                for (i in firstWindowIndex..lastWindowIndex) {
                    if (i == currentWindowIndex) {
                        currentWindowTimeBarOffsetUs = durationUs
                    }
                    timeline.getWindow(i, window)
                    // -9223372036854775807L marks a window whose duration is not known
                    if (window.durationUs == -9223372036854775807L) {
                        // Breaking keeps the duration summed so far, which is 0 for a single
                        // window.
                        Assertions.checkState(!multiWindowTimeBar)
                        break
                    }
                    durationUs += window.durationUs
                }
            }
            // For example, a window of 90,000,000 us gives a duration of 90,000 ms.
            duration = C.usToMs(durationUs)
            position = C.usToMs(currentWindowTimeBarOffsetUs)
            bufferedPosition = position
            // During an ad the content position is used and nothing is counted as buffered ahead
            // of it.
            if (player!!.isPlayingAd) {
                position += player!!.contentPosition
                bufferedPosition = position
            } else {
                position += player!!.currentPosition
                bufferedPosition += player!!.bufferedPosition
            }
        }
        if (mExoVideoListener != null && oldPosition != position) {
            mExoVideoListener!!.onProgress(position, bufferedPosition, duration)
        }
        oldPosition = position
        // Removing first keeps at most one pass queued.
        removeCallbacks(updateProgressAction)
        // playback states: 1 idle, 3 ready, 4 ended
        val playbackState = if (player == null) 1 else player!!.playbackState
        // Idle or ended stops the loop; any other state, such as buffering, keeps polling.
        if (playbackState != 1 && playbackState != 4) {
            val delayMs: Long
            if (player != null && player!!.playWhenReady && playbackState == 3) {
                val playbackSpeed = player!!.playbackParameters.speed
                delayMs = if (playbackSpeed <= 0.1f) {
                    mInterval
                } else if (playbackSpeed <= 5.0f) {
                    // With mInterval 100 at speed 1 the period is 100; at speed 0.5, round(2)
                    // gives 50; at speed 2, round(0.5) is 1, so the period stays 100.
                    val mediaTimeUpdatePeriodMs = mInterval / Math.max(1, Math.round(1 / playbackSpeed))
                    // Aligns the next pass to a multiple of the period: position 1234 with period
                    // 100 gives 66 ms.
                    var mediaTimeDelayMs = mediaTimeUpdatePeriodMs - position % mediaTimeUpdatePeriodMs
                    // A gap under a fifth of the period is pushed one period further so a pass
                    // does not follow almost at once; with period 50 and position 1246, 4 becomes
                    // 54.
                    if (mediaTimeDelayMs < mediaTimeUpdatePeriodMs / 5) {
                        mediaTimeDelayMs += mediaTimeUpdatePeriodMs
                    }
                    // Converts media time to wall-clock time: 16 ms of media at speed 0.5 is 32
                    // ms.
                    if (playbackSpeed == 1.0f) mediaTimeDelayMs else (mediaTimeDelayMs / playbackSpeed).toLong()
                } else {
                    200L
                }
            } else {
                // Paused or not ready, the plain interval is used.
                delayMs = mInterval
            }
            postDelayed(updateProgressAction, delayMs)
        }
    }

    interface ExoVideoListener {
        /**
         * All three values are in milliseconds.
         */
        fun onProgress(position: Long, bufferedPosition: Long, duration: Long)
    }

    /**
     * Registered on the player; only the video size callback acts.
     */
    inner class ComponentListener : View.OnLayoutChangeListener, Player.Listener {

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val width = videoSize.width; val height = videoSize.height; val pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio
            // 1920x1080 with a pixel ratio of 1 gives about 1.78; a zero width or height falls
            // back to 1.0.
            val videoAspectRatio = if (height != 0 && width != 0) width * pixelWidthHeightRatio / height else 1.0f
            arfLayout.setAspectRatio(videoAspectRatio)
        }

        override fun onTracksChanged(tracks: Tracks) {
        }

        override fun onCues(cueGroup: CueGroup) {
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        }

        override fun onRenderedFirstFrame() {
        }

        override fun onPositionDiscontinuity(reason: Int) {
        }

        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
        }
    }
}
