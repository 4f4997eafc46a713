/*
 * Plays a queue of audio items through one MediaPlayer, where the queue holds a single kind of
 * source: URL strings, files turned into Uris, or AssetFileDescriptors. A load resets the player,
 * clears the other two lists and sets item 0 as the data source. start() then prepares
 * asynchronously, and onPrepared starts playback. onCompletion moves currentIndex through the
 * active list, preparing each next item, until the last one ends with COMPLETE. Every change to
 * the shared state is reported to the listener as the new state plus currentIndex.
 */
package app.utils2

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

class MediaPlayerManager : MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only in onPrepared, in milliseconds, for the item being played; it stays 0 until the
     * first item is prepared.
     */
    private var duration: Int = 0
    /**
     * Any load clears the other two lists, so at most one of these three is non-null; start and
     * onCompletion check them in the order urls, assets, uris.
     */
    private var audioUrls: MutableList<String>? = null
    private var audioAssetFiles: MutableList<AssetFileDescriptor>? = null
    private var audioUris: MutableList<Uri>? = null
    private var state = State.IDLE
    /**
     * It is -1 before any load and after the last item completes, and 0 after a load or stop.
     */
    private var currentIndex: Int = -1
    private var pausePosition: Int = 0
    /**
     * The default does nothing, so reports made before setOnStateChangedListener is called are
     * lost.
     */
    private var playStatusListener: ((state: State, position: Int) -> Unit) = { _, _ -> }

    init {
        mediaPlayer = MediaPlayer()
        // This still runs the no-op default, because no listener can be set before construction
        // finishes.
        playStatusListener(state, currentIndex)
        // Registering this object routes the player's prepare, completion and error callbacks to
        // the three overrides at the end of the class.
        mediaPlayer?.setOnCompletionListener(this)
        mediaPlayer?.setOnPreparedListener(this)
        mediaPlayer?.setOnErrorListener(this)
    }

    val isPlaying: Boolean get() {
        // State is set to PLAYING only in onPrepared and when start resumes from PAUSE.
        return state == State.PLAYING
    }

    fun getDuration(): Int {
        return duration
    }

    fun seekTo(msec: Int) {
        mediaPlayer?.seekTo(msec)
    }

    fun getCurrentPosition(): Int {
        return mediaPlayer?.currentPosition ?: 0
    }

    /**
     * PREPARED is transient: onPrepared sets it and then immediately sets PLAYING, so the listener
     * receives both.
     */
    enum class State {
        IDLE,
        INITIALIZE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSE,
        STOP,
        COMPLETE,
        ERROR
    }

    /**
     * Replaces the whole queue and leaves it in INITIALIZE without preparing it; start() is needed
     * to play.
     */
    fun setUrls(vararg urls: String) {
        loadUrls(urls.toMutableList())
    }

    /**
     * add a url to the existing urls
     *
     * @param url audio url
     */
    fun addUrl(url: String) {
        addUrls(mutableListOf(url))
    }

    fun setFiles(vararg file: File) {
        loadFiles(file.toList())
    }


    fun addFile(file: File) {
        addFiles(listOf(file))
    }

    fun addFiles(files: List<File>?) {
        // An empty or null list throws, and so does mixing kinds: if URLs or assets are already
        // queued, adding files is rejected.
        if (files == null || files.isEmpty()) throw  NullPointerException("The audios cannot be empty or of size 0")
        if (audioUrls != null && audioUrls!!.isNotEmpty() || audioAssetFiles != null && audioAssetFiles!!.isNotEmpty())
            throw Exception("cannot add different types of files")

        // While PLAYING, the files are appended so that onCompletion reaches them later. In any
        // other state, including PAUSE, loadFiles replaces the queue. For example, with [a, b]
        // paused, addFile(c) leaves only [c].
        if (isPlaying) {
            audioUris?.addAll(files.map { Uri.fromFile(it) }.toMutableList())
        } else {
            loadFiles(files)
        }
    }

    fun setAssetsFiles(vararg afds: AssetFileDescriptor) {
        loadAssetsFiles(afds.toMutableList())
    }

    fun addAssetsFile(afds: AssetFileDescriptor) {
        addAssetsFiles(mutableListOf(afds))
    }

    fun addAssetsFiles(afds: MutableList<AssetFileDescriptor>?) {
        if (afds == null || afds.isEmpty()) throw  NullPointerException("The audios cannot be empty or of size 0")

        // This is the same mixing rule as for files, applied here to URLs and Uris.
        if (audioUrls != null && audioUrls!!.isNotEmpty() || audioUris != null && audioUris!!.isNotEmpty()) {
            throw Exception("cannot add different types of files")
        }
        if (isPlaying) {
            audioAssetFiles?.addAll(afds)
        } else {
            loadAssetsFiles(afds)
        }
    }

    /**
     * add urls to exist urls
     *
     * @param urls audio urls
     */
    fun addUrls(urls: MutableList<String>?) {
        if (urls == null || urls.isEmpty()) throw  NullPointerException("The audios cannot be empty or of size 0")
        if (audioUris != null && audioUris!!.isNotEmpty() || audioAssetFiles != null && audioAssetFiles!!.isNotEmpty())
            throw Exception("cannot add different types of files")

        // As with files, URLs are appended only while PLAYING; otherwise loadUrls discards the
        // existing list.
        if (isPlaying) {
            audioUrls?.addAll(urls)
        } else {
            loadUrls(urls)
        }
    }

    /**
     * Sets the data source for index 0 but does not prepare it; start prepares and starts.
     */
    fun loadAssetsFiles(afds: MutableList<AssetFileDescriptor>?) {
        if (afds == null || afds.isEmpty()) throw  NullPointerException("The audios cannot be empty or of size 0")
        audioUrls = null
        audioUris = null
        this.audioAssetFiles = afds
        currentIndex = 0
        // MediaPlayer accepts setDataSource only in its idle state, so the player is reset first.
        mediaPlayer?.reset()
        val descriptor = audioAssetFiles!![currentIndex]

        // Any exception thrown here reaches the caller; loadFiles instead turns it into ERROR.
        mediaPlayer?.setDataSource(
            descriptor.fileDescriptor,
            descriptor.startOffset,
            descriptor.length
        )
        state = State.INITIALIZE
        playStatusListener(state, currentIndex)
    }

    val playingAudioNum: Int
        get() {
            val filesCount = audioAssetFiles?.size ?: 0
            val urisCount = audioUris?.size ?: 0
            val urlsCount = audioUrls?.size ?: 0

            // Since only one list is set, this is that list's size, or 0 when none is set, as
            // after release.
            return maxOf(filesCount, maxOf(urisCount, urlsCount))
        }

    fun loadFiles(files: List<File>?) {
        if (files == null || files.isEmpty()) throw  NullPointerException("The audios cannot be empty or of size 0")
        audioUrls = null
        audioAssetFiles = null
        audioUris = files.map { Uri.fromFile(it) }.toMutableList()
        currentIndex = 0
        mediaPlayer?.reset()

        state = try {
            // If setting the source fails, the state becomes ERROR instead of an exception being
            // thrown; a later start() retries from index 0.
            mediaPlayer?.setDataSource(AppUtils.getApplication(), audioUris!!.get(currentIndex))
            State.INITIALIZE
        } catch (e: Exception) {
            State.ERROR
        }

        playStatusListener(state, currentIndex)
    }

    fun loadUrls(urls: MutableList<String>?) {
        if (urls == null || urls.isEmpty()) throw  NullPointerException("The audios cannot be empty or of size 0")
        audioUris = null
        audioAssetFiles = null
        audioUrls = urls
        currentIndex = 0
        mediaPlayer?.reset()
        // Exceptions from this call go to the caller, and in that case state keeps its old value.
        mediaPlayer?.setDataSource(urls.get(currentIndex))
        state = State.INITIALIZE
        playStatusListener(state, currentIndex)

    }

    fun pause() {
        // The early return keeps the listener from being told about PAUSE twice.
        if (state == State.PAUSE) return
        mediaPlayer?.pause()
        state = State.PAUSE
        playStatusListener.invoke(state, currentIndex)
    }

    fun start() {
        when (state) {
            State.PAUSE -> {
                mediaPlayer?.seekTo(getCurrentPosition())
                mediaPlayer?.start()
                state = State.PLAYING
                playStatusListener.invoke(state, currentIndex)
            }

            // From these states start does not resume; it reloads item 0 of the active list and
            // restarts the queue. In the INITIALIZE case, the source set by the load is discarded
            // by reset and set again.
            State.INITIALIZE, State.STOP, State.COMPLETE, State.ERROR -> {
                currentIndex = 0
                mediaPlayer?.reset()
                try {
                    when {
                        audioUrls != null && audioUrls!!.size > 0 -> {
                            mediaPlayer?.setDataSource(audioUrls?.get(currentIndex))
                            mediaPlayer?.prepareAsync()
                        }

                        audioAssetFiles != null && audioAssetFiles!!.size > 0 -> {
                            val descriptor = audioAssetFiles!![currentIndex]

                            mediaPlayer?.setDataSource(
                                descriptor.fileDescriptor,
                                descriptor.startOffset,
                                descriptor.length
                            )
                            mediaPlayer?.prepareAsync()
                        }

                        audioUris != null && audioUris!!.size > 0 -> {
                            mediaPlayer?.setDataSource(
                                AppUtils.getApplication(),
                                audioUris!!.get(currentIndex)
                            )
                            mediaPlayer?.prepareAsync()
                        }
                    }
                    // The state is PREPARING until onPrepared starts playback; from IDLE,
                    // PREPARING or PLAYING, start does nothing.
                    state = State.PREPARING
                } catch (e: Exception) {
                    state = State.ERROR
                }
                playStatusListener.invoke(state, currentIndex)
            }

            else -> {}
        }
    }

    fun stop() {
        // Calling stop from IDLE, INITIALIZE, ERROR or STOP has no effect and reports nothing.
        if (state == State.PLAYING || state == State.COMPLETE || state == State.PREPARING || state == State.PAUSE) {
            mediaPlayer?.seekTo(0)
            mediaPlayer?.stop()
            state = State.STOP
            playStatusListener.invoke(state, currentIndex)
            // The index is reset after the report, so the listener receives the index of the item
            // that was stopped.
            currentIndex = 0
        }
    }

    /**
     * Returns the player to IDLE; a source must be loaded again before start.
     */
    fun reset() {
        // The lists and currentIndex are kept, but start ignores IDLE, so a load is required
        // before playing again.
        mediaPlayer?.reset()
        state = State.IDLE
        playStatusListener.invoke(state, currentIndex)
    }

    fun release() {
        // Only init creates the player, so after release every mediaPlayer?. call is skipped.
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
            audioUris = null
            audioUrls = null
            audioAssetFiles = null
            state = State.IDLE
            playStatusListener.invoke(state, currentIndex)
        }
    }

    fun setOnStateChangedListener(listener: ((state: State, position: Int) -> Unit)) {
        this.playStatusListener = listener
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // A completion is ignored while paused. Otherwise the first non-empty list, in the order
        // urls, assets, uris, decides which source type to advance.
        if (mp == null || state == State.PAUSE) return
        if (audioUrls != null && audioUrls!!.size > 0) {
            // With 3 URLs, finishing index 1 gives 1 < 2, so index 2 is loaded and prepared.
            // Finishing index 2 gives 2 < 2, which is false, so the queue reports COMPLETE.
            if (currentIndex < (audioUrls?.size ?: 0) - 1) {
                if (state != State.PAUSE || state != State.STOP) {
                    currentIndex++
                    val next = audioUrls?.get(currentIndex)
                    if (next == null) {
                        currentIndex--
                        playStatusListener.invoke(state, currentIndex)
                        return
                    }
                    // The same MediaPlayer is reused for the next item, and reset returns it to
                    // idle so that setDataSource is accepted.
                    mp.reset()
                    mp.setDataSource(next)
                    mp.prepareAsync()
                    state = State.PREPARING
                    playStatusListener.invoke(state, currentIndex)
                }
            } else {
                state = State.COMPLETE
                playStatusListener.invoke(state, currentIndex)
                // The index is cleared after the report so the listener sees the last index; start
                // from COMPLETE sets it back to 0.
                currentIndex = -1
            }
        } else if (audioAssetFiles != null && audioAssetFiles!!.size > 0) {
            if (currentIndex < (audioAssetFiles?.size ?: 0) - 1) {
                if (state != State.PAUSE || state != State.STOP) {
                    currentIndex++
                    val next = audioAssetFiles?.get(currentIndex)
                    if (next == null) {
                        currentIndex--
                        playStatusListener.invoke(state, currentIndex)
                        return
                    }
                    mp.reset()
                    mp.setDataSource(next.fileDescriptor, next.startOffset, next.length)
                    mp.prepareAsync()
                    state = State.PREPARING
                    playStatusListener.invoke(state, currentIndex)
                }
            } else {
                state = State.COMPLETE
                playStatusListener.invoke(state, currentIndex)
                currentIndex = -1
            }
        } else if (audioUris != null && audioUris!!.size > 0) {
            if (currentIndex < (audioUris?.size ?: 0) - 1) {
                if (state != State.PAUSE || state != State.STOP) {
                    currentIndex++
                    val next = audioUris?.get(currentIndex)
                    if (next == null) {
                        currentIndex--
                        playStatusListener.invoke(state, currentIndex)
                        return
                    }
                    mp.reset()
                    mp.setDataSource(AppUtils.getApplication(), next)
                    mp.prepareAsync()
                    state = State.PREPARING
                    playStatusListener.invoke(state, currentIndex)
                }
            } else {
                state = State.COMPLETE
                playStatusListener.invoke(state, currentIndex)
                currentIndex = -1
            }
        }
    }

    /**
     * This runs after each prepareAsync issued by start or onCompletion, so every item starts
     * automatically once it is ready.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        if (mp == null) return
        state = State.PREPARED
        playStatusListener.invoke(state, currentIndex)
        // The duration is read here because MediaPlayer reports it reliably only after
        // preparation.
        duration = mp.duration
        mp.start()
        state = State.PLAYING
        playStatusListener.invoke(state, currentIndex)

    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        state = State.ERROR
        playStatusListener.invoke(state, currentIndex)
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; from ERROR, start reloads the queue from index 0.
        return true
    }
}
