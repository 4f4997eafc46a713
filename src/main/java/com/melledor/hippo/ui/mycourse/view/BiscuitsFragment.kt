/*
 * Shows one letter page inside the lesson. initView reads the resource, draws the letter and
 * picture, and wires playback's end to complete. lazyLoadData plays the page's local audio files,
 * or completes at once when none are found. complete runs only once, swaps in the finished picture
 * and posts "next_question". Resume restarts audio that was started and is not yet finished, while
 * pause always pauses it.
 */
package com.melledor.hippo.ui.mycourse.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.dalvalor.DalvaLorManager
import app.download.FileUtils
import app.download.LiveEventBus2
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import com.melledor.common.base.ACZBaseLazyFragment
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.hippo.R

/**
 * 字母饼干 (section 204): one letter page. The letter is read when the page first comes to the
 * front; when the reading ends (or there is nothing to read) the page shows the finished picture
 * and posts "next_question", once, so LetterActivity moves on.
 */
class BiscuitsFragment : ACZBaseLazyFragment() {
    companion object {
        fun newInstance(resource: LessonResourceDetailBean.Section.Resource): Fragment {
            return BiscuitsFragment().apply {
                arguments = bundleOf(Pair("ai_lesson_resource_data", resource))
            }
        }
    }

    /**
     * Read from the arguments in initView. When it is absent, no letter or pictures show, and
     * lazyLoadData completes at once.
     */
    private var resource: LessonResourceDetailBean.Section.Resource? = null
    private val mMediaPlayerManager = MediaPlayerManager()
    /**
     * Guards complete, so "next_question" is posted once even if both completion and error are
     * reported.
     */
    private var isComplete = false
    /**
     * Set only after playback starts, so onResume does not start audio before lazyLoadData has
     * loaded it.
     */
    private var isAudioStarted = false

    override fun bindLayout(): Int {
        return R.layout.fragment_biscuits
    }

    override fun initView(view: View) {
        resource = arguments?.getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?
        resource?.let {
            view.findViewById<TextView>(R.id.tvLetter).text = it.text
            loadPic(it.picUrl)
        }
        mMediaPlayerManager.setOnStateChangedListener { state, _ ->
            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                complete()
            }
        }
    }

    override fun lazyLoadData() {
        // A non-null audioUrls list wins. Otherwise the single audioUrl, which may be null, is
        // used. Files not found are dropped. For example, a null list and a missing single file
        // give an empty list, and the page completes straight away.
        val files = (resource?.audioUrls ?: listOf(resource?.audioUrl)).mapNotNull {
            FileUtils.getHippoFileOrLog(DalvaLorManager.getCourseDetailId(), it)
        }
        if (files.isEmpty()) {
            complete()
        } else {
            mMediaPlayerManager.loadFiles(files)
            mMediaPlayerManager.start()
            isAudioStarted = true
        }
    }

    private fun complete() {
        if (isComplete) return
        isComplete = true
        isAudioStarted = false
        resource?.let { loadPic(it.completePicUrl) }
        LiveEventBus2.getInstance().getChannel("next_question").postValue(true)
    }

    private fun loadPic(url: String?) {
        FileUtils.getHippoFileOrLog(DalvaLorManager.getCourseDetailId(), url)?.let {
            // Uses the fragment's view, so this must run only while that view exists.
            ImageLoader.loadFile(mContext, requireView().findViewById<ImageView>(R.id.ivLetterPic), it)
        }
    }

    override fun onResume() {
        // Resumes a reading paused by onPause. Before the lazy load, or once complete, nothing
        // plays.
        if (isAudioStarted && !isComplete) {
            mMediaPlayerManager.start()
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Pauses on every pause, including when the page leaves the front.
        mMediaPlayerManager.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mMediaPlayerManager.release()
    }
}
