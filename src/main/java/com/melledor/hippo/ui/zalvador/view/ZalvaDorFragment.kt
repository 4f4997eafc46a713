/*
 * Shows one page of a picture book, with the page's first subtitle, its cached picture sized to
 * 3:4, and its audio, inside a host that must be ZalvaDorPlayActivity. newInstance packs the page,
 * audio URL and book id into arguments, and initData unpacks them once the view exists. Playback
 * follows the lifecycle: the host injects a MediaPlayerManager and a Handler. onResume loads the
 * cached audio and, unless the host's mIsClickPause is set, starts it 500 ms later; onPause pauses
 * it and drops pending callbacks.
 */
package com.melledor.hippo.ui.zalvador.view

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import app.download.FileUtils
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager

import com.melledor.common.base.ACZBaseFragment
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.hippo.R

/**
 * setHandler and setMediaPlayerManager must be called before onResume or onPause. Otherwise
 * playback is skipped.
 */
class ZalvaDorFragment : ACZBaseFragment() {

    /**
     * Null until initData runs, or when the "data" argument is missing; in that case neither the
     * subtitle nor the picture is set.
     */
    private var page: ZalvaDorResourceBean.ZalvaDorPage? = null
    private var bookId = 0

    /**
     * Injected by the host rather than created here; onResume and onPause check isInitialized
     * before touching it or the handler.
     */
    private lateinit var mediaPlayerManager: MediaPlayerManager
    private lateinit var handler: Handler
    /**
     * Stays empty when no audio argument was given, which skips loading in onResume.
     */
    private var audioUrl = ""


    companion object {
        fun newInstance(data: ZalvaDorResourceBean.ZalvaDorPage, audio: String, id: Int): ZalvaDorFragment {
            val fragment = ZalvaDorFragment()
            val args = Bundle()
            args.putParcelable("data", data)
            args.putString("audio", audio)
            args.putInt("id", id)
            fragment.arguments = args
            return fragment
        }
    }
    override fun initData() {
        page = arguments?.getParcelable("data")
        audioUrl = arguments?.getString("audio") ?: ""
        // Falls back to 0 only when there are no arguments; a missing "id" key also reads as 0
        // through getInt.
        bookId = arguments?.getInt("id") ?: 0
        page?.apply {
            // Only the first audio entry's English subtitle is shown; a null or empty list leaves
            // the text view as laid out.
            if (null != pickBookAudioList && pickBookAudioList.isNotEmpty()) {
                val audio = pickBookAudioList[0]
                requireView().findViewById<TextView>(R.id.tvText).text = audio.enSubTitle
            }
            if (!TextUtils.isEmpty(picUrl)) {
                // The book id and picture URL locate the downloaded file; a null result means
                // nothing is cached, and the picture is left unset.
                val file = FileUtils.getHippoCacheFile(bookId, picUrl)
                if (file != null) {
                    ImageLoader.loadFileWithRadius(mContext, requireView().findViewById<ImageView>(R.id.ivCover), 20f, file)
                }
            }
        }
        // Fit the cover to a 3:4 aspect ratio within its laid-out bounds
        requireView().findViewById<ImageView>(R.id.ivCover).viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val layoutParams = requireView().findViewById<ImageView>(R.id.ivCover).layoutParams
                        // Integer math: for a 300x500 view, 300*4/3 = 400 is not above 500, so the
                        // height becomes 400 and the width stays 300.
                        if (requireView().findViewById<ImageView>(R.id.ivCover).width * 4 / 3
                                > requireView().findViewById<ImageView>(R.id.ivCover).height
                        ) {
                            layoutParams.width = requireView().findViewById<ImageView>(R.id.ivCover).height * 3 / 4
                        } else {
                            layoutParams.height = requireView().findViewById<ImageView>(R.id.ivCover).width * 4 / 3
                        }
                        requireView().findViewById<ImageView>(R.id.ivCover).layoutParams = layoutParams
                        // Removed after the first run, so the layout pass caused by the new
                        // layoutParams does not resize again.
                        requireView().findViewById<ImageView>(R.id.ivCover).viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                    }
                })
    }

    override fun initView(view: View) {
    }

    override fun onPause() {
        super.onPause()
        // Without both injected objects these lifecycle hooks do nothing.
        if (!::mediaPlayerManager.isInitialized || !::handler.isInitialized) return
        mediaPlayerManager.pause()
        // Passing null clears every callback and message on this handler, not just the delayed
        // start posted in onResume; anything else the host posted there is dropped too.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        if (!::mediaPlayerManager.isInitialized || !::handler.isInitialized) return
        // The page's audio is loaded into the player even while the host is paused, so a later
        // start plays this page.
        if (!TextUtils.isEmpty(audioUrl)) {
            val file = FileUtils.getHippoCacheFile(bookId, audioUrl)
            if (file != null) {
                mediaPlayerManager.setFiles(file)
            }
        }
        // Throws ClassCastException if the host is not ZalvaDorPlayActivity.
        if (!(activity as ZalvaDorPlayActivity).mIsClickPause) {
            val file = FileUtils.getHippoCacheFile(bookId, audioUrl)
            if (file != null) {
                mediaPlayerManager.setFiles(file)
                // onPause cancels this delayed start through the handler, so a page left within
                // 500 ms never starts playing.
                handler.postDelayed({
                    mediaPlayerManager.start()
                }, 500)
            }
        }
    }

    /**
     * Must be called before the fragment resumes for playback to run; the same handler may also be
     * used by the host.
     */
    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    fun setMediaPlayerManager(mediaPlayerManager: MediaPlayerManager) {
        this.mediaPlayerManager = mediaPlayerManager
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Every page uses the same item layout, which must contain tvText and ivCover for initData to
     * find them.
     */
    override fun bindLayout(): Int {
        return R.layout.item_pic_book
    }
}
