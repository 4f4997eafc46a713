/*
 * A lazily loaded page that never owns a player. The host passes in the shared MediaPlayerManager
 * through setMediaPlayManager, and this page sets its state listener on it. initView reads the
 * resource from the arguments and subscribes to the pause flag. onResume runs each time the page
 * becomes current: it resolves the local audio files, loads them and plays them unless paused.
 * Completion is reported over LiveEventBus2 under WordPlayActivity's keys, first the completed
 * flag and then a next-page event.
 */
package com.melledor.hippo.ui.mycourse.view

import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.dalvalor.DalvaLorManager
import app.download.FileUtils
import app.download.LiveEventBus2
import app.event.WordNextPageEvent
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import com.melledor.common.base.ACZBaseLazyFragment
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.widget.CustomFontTextView
import com.melledor.hippo.R

/**
 * 拼读卡片 (3001): one word card. Each time the page comes to the front it reads the word on the
 * player WordPlayActivity shares; when the reading ends the page is complete and asks for the next
 * page. The title bar's pause is heard through MANUAL_PAUSE_KEY.
 */
class WordCardFragment : ACZBaseLazyFragment() {
    companion object {
        fun newInstance(resource: LessonResourceDetailBean.Section.Resource): WordCardFragment {
            return WordCardFragment().apply {
                // The resource travels as a Serializable argument under "ai_lesson_resource_data"
                // and is read back in initView.
                arguments = bundleOf(Pair("ai_lesson_resource_data", resource))
            }
        }
    }

    private var resource: LessonResourceDetailBean.Section.Resource? = null
    private var mediaPlayerManager: MediaPlayerManager? = null
    // Set by the title bar's pause button; a page shown while paused stays silent.
    private var isManualPause = false

    override fun bindLayout(): Int {
        return R.layout.fragment_word_card
    }

    override fun initView(view: View) {
        // Without the argument, resource stays null. The card then shows no word or picture, and
        // onResume finds no audio, so the card counts as read.
        resource = arguments?.getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?
        resource?.let {
            view.findViewById<CustomFontTextView>(R.id.tvWord).text = it.text
            // Only the first picture is used; with no local file, no image is loaded.
            FileUtils.getHippoFileOrLog(DalvaLorManager.getCourseDetailId(), it.picUrls.firstOrNull())?.let { file ->
                ImageLoader.loadFile(mContext, view.findViewById<ImageView>(R.id.ivWordPic), file)
            }
        }
        // Observed with viewLifecycleOwner, so the subscription ends when the page's view is
        // destroyed.
        LiveEventBus2.get().with(WordPlayActivity.MANUAL_PAUSE_KEY, Boolean::class.java)
            .observe(viewLifecycleOwner, Observer {
                isManualPause = it
            })
    }

    override fun lazyLoadData() {
    }

    override fun onResume() {
        super.onResume()
        // mapNotNull drops every URL that has no local file; a null resource or a null list also
        // gives an empty list.
        val files = resource?.audioUrls?.mapNotNull {
            FileUtils.getHippoFileOrLog(DalvaLorManager.getCourseDetailId(), it)
        } ?: listOf()
        // Without a local audio file the card counts as read at once (not while paused). The shown
        // card's audio is always loaded; while paused it waits for play to start it.
        if (files.isEmpty()) {
            if (!isManualPause) completeAndNextPage()
        } else {
            // If no player has been set, both calls do nothing and the page never reports
            // completion.
            mediaPlayerManager?.loadFiles(files)
            if (!isManualPause) mediaPlayerManager?.start()
        }
    }

    private fun completeAndNextPage() {
        // The completed flag is posted before the page-turn request.
        LiveEventBus2.get().with(WordPlayActivity.COMPLETE_QUESTION_KEY, Boolean::class.java).postValue(true)
        LiveEventBus2.get().with(WordPlayActivity.NEXT_PAGE_KEY, WordNextPageEvent::class.java)
            .postValue(WordNextPageEvent(true))
    }

    fun setMediaPlayManager(mediaPlayerManager: MediaPlayerManager) {
        this.mediaPlayerManager = mediaPlayerManager
        mediaPlayerManager.setOnStateChangedListener { state, _ ->
            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                // An error ends the card the same way as a finished reading, so an unplayable file
                // does not hold up the pages.
                completeAndNextPage()
            }
        }
    }
}
