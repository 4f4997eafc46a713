/*
 * Holds one app-wide ExoPlayer instance and drives it through a small set of commands. init builds
 * the player with an adaptive track selector and registers this object as its listener. playUrl or
 * playFile then build a progressive media source, either HTTP or local file, and prepare it.
 * start, pause, resume, seekTo and stop then act on that source. Player callbacks update the
 * cached playing flag and are forwarded to the single registered PlayerListener. release drops the
 * player, selector, context and listener, so init has to run again before playback can continue.
 */
package app.player

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import java.io.File

/**
 * <p class="note">提供给用户注册和管理播放器音视频播放
 */
object PlayerManager : Player.Listener {

    /**
     * Set only by init and cleared by release; no other code here reads it.
     */
    private var context: Context? = null    //上下文

    private var player: ExoPlayer? = null    //播放器
    private var mediaSource: MediaSource? = null    //媒体源数据
    private var trackSelector: DefaultTrackSelector? = null    //清晰度音轨
    /**
     * Derived in onPlayerStateChanged rather than read from the player, so toggle acts on the
     * state reported by the last callback.
     */
    private var isPlaying: Boolean = false   //是否正在播放
    /**
     * Written by switchUrl so that the new source can resume at the old position.
     */
    private var curPosition: Long = 0 // 保存切换时的播放位置
    var showNotWifiTip: Boolean = true
    /**
     * Stores the last string given to playUrl, even an empty one.
     */
    private var url: String? = null
    private var listener: PlayerListener? = null    //播放回调

    fun setListener(mListener: PlayerListener) {
        listener = mListener
    }

    fun getPlayer(): Player? {
        return player
    }

    fun isPlaying(): Boolean {
        return isPlaying
    }

    /**
     * Builds an HTTP-backed progressive source with a fixed user agent; nothing is loaded until
     * the player prepares it.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory =
            DefaultHttpDataSource.Factory().setUserAgent("com.example.player")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    private fun buildFileMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory = FileDataSource.Factory()
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    interface PlayerListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onPlayerError(error: ExoPlaybackException?)
        fun onLoadingChanged(isLoading: Boolean)
    }

    /**
     * Returns the group count of the first video renderer in the current mapping. It returns 1
     * when no mapping exists yet or when no renderer is of video type.
     */
    private fun getTrackCount(): Int {
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
        mappedTrackInfo?.let {
            for (i in 0 until mappedTrackInfo.rendererCount) {
                val rendererType = mappedTrackInfo.getRendererType(i)
                val trackGroups = mappedTrackInfo.getTrackGroups(i)
                if (rendererType == C.TRACK_TYPE_VIDEO) {
                    return trackGroups.length
                }
            }
        }
        return 1
    }

    //停止播放
    fun stop() {
        // Every control method returns early like this, so calls made before init or before a
        // source is set do nothing.
        if (player == null || mediaSource == null) return
        player?.stop()
    }

    //释放播放器
    fun release() {
        // mediaSource is left as it is, so the start guard still passes after a later init.
        context = null
        listener = null
        if (player != null) {
            // Detaching this object before release stops any further callbacks from reaching it.
            player?.removeListener(this)
            player?.release()
            player = null
        }
        if (trackSelector != null) {
            trackSelector = null
        }
    }

    //暂停
    fun pause() {
        if (player == null || mediaSource == null) return
        player?.playWhenReady = false
    }

    //重新播放
    fun replay() {
        if (player == null || mediaSource == null) return
        // Seeks to the beginning first; start then re-prepares the source if the player went idle,
        // and sets it to play.
        seekTo(0L)
        start()
    }

    //恢复
    fun resume() {
        if (player == null || mediaSource == null) return
        player?.playWhenReady = true
    }

    //开始播放
    fun start() {
        if (player == null || mediaSource == null) return
        // 空闲状态下需要重新准备媒体源
        if (player?.playbackState == 1) {
            // The two false flags keep the current position and state instead of resetting them.
            player?.prepare(mediaSource!!, false, false)
        }
        // 播放，音视频同步开始播放
        player?.playWhenReady = true
    }

    fun toggle() {
        // Example: after pause, the state callback clears isPlaying, so the next toggle calls
        // start.
        if (isPlaying) pause() else start()
    }


    //设置播放的视频源
    fun playUrl(url: String) {
        this.url = url
        // An empty url leaves the previous mediaSource in place. If init has not run yet, the new
        // source is only stored, and start prepares it later.
        if (!TextUtils.isEmpty(url)) {
            val videoUri = Uri.parse(url)
            mediaSource = buildMediaSource(videoUri)
            player?.prepare(mediaSource!!, false, false)
        }
    }

    //设置播放的视频源
    fun playFile(file: File) {
        // A missing file is ignored, and the previous source stays in place.
        if (file.exists()) {
            val videoUri = Uri.fromFile(file)
            mediaSource = buildFileMediaSource(videoUri)
            player?.prepare(mediaSource!!, false, false)
        }
    }

    fun seekTo(position: Long) {
        if (player == null || mediaSource == null) return

        player?.seekTo(position)
    }

    //实例化播放器
    fun init(context: Context) {
        this.context = context
        // Default parameters are built from the context and applied to the selector before the
        // player is created with it.
        val trackSelectorParameters = DefaultTrackSelector.Parameters.Builder(context)
            .build()
        val trackSelectionFactory =
            AdaptiveTrackSelection.Factory()
        trackSelector = DefaultTrackSelector(context, trackSelectionFactory)
        trackSelector?.setParameters(trackSelectorParameters)

        if (player == null) {
            player = ExoPlayer.Builder(context).setTrackSelector(trackSelector!!).build().apply {
                // Starting as true means any source prepared afterwards begins playing once ready,
                // without a call to start.
                playWhenReady = true
                addListener(this@PlayerManager)
            }

        }
    }

    //切换url链接
    fun switchUrl(url: String) {
        // Does nothing before init. The position is read before playUrl replaces the source, then
        // seekTo restores it on the new one.
        this.player?.let {
            curPosition = it.currentPosition
            playUrl(url)
            seekTo(curPosition)
        }
    }

    //切换清晰度
    fun switchTrack(trackCount: Int) {
        if (trackSelector == null) return
        // Nothing happens while no mapping exists, which is the case until the player has selected
        // tracks for a prepared source.
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
        mappedTrackInfo?.let {
            if (trackSelector?.parameters == null) return
            val builder: DefaultTrackSelector.Parameters.Builder? =
                trackSelector?.parameters?.buildUpon()
            for (i in 0 until mappedTrackInfo.rendererCount) {
                val rendererType = mappedTrackInfo.getRendererType(i)
                val trackGroups = mappedTrackInfo.getTrackGroups(i)
                // trackCount acts as a group index: every video renderer gets the same
                // override, group trackCount, track 0.
                if (rendererType == C.TRACK_TYPE_VIDEO) {
                    builder?.setSelectionOverride(
                        i,
                        trackGroups,
                        DefaultTrackSelector.SelectionOverride(trackCount, 0)
                    )
                }
            }
            // Applying the rebuilt parameters triggers a new selection. If no renderer is of video
            // type, the builder carries no override and the selection stays as it was.
            trackSelector?.setParameters(builder!!)
        }
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        listener?.onLoadingChanged(isLoading)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors that are not an ExoPlaybackException reach the listener as null.
        listener?.onPlayerError(error as? ExoPlaybackException)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // 3 为就绪状态
        isPlaying = playWhenReady && playbackState == 3
        listener?.onPlayerStateChanged(playWhenReady, playbackState)
    }
}
