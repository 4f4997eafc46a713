/*
 * Plays a report as paged pictures, one fragment per page, each with one user recording, and turns
 * the page by itself once a recording ends. Loading is a chain: initData requests the report
 * detail, its observer then requests the page resource, and that observer fills pageData and
 * builds the pager and the player listener. All fragments share one MediaPlayerManager, whose
 * listener sets the play/pause icon and, on completion or error, posts a "next_page" event. That
 * event schedules nextPageRunnable, and isHandleNextPageEvent records whether a turn is still
 * pending so that a pause or a drag can hold it back.
 */
package com.melledor.hippo.ui.zalvador.view

import android.content.Intent
import android.os.Handler
import android.os.Message
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import app.download.LiveEventBus2
import app.log.ErrorLogUtil
import app.utils2.MediaPlayerManager
import app.utils2.MediaPlayerManager.State
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.base.BaseFragmentPagerAdapter
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import kotlinx.android.synthetic.main.activity_play.*

class ZalvaDorPlayActivity : ACZBaseVMActivity<ZalvadorViewModel>(), TitleBar.OnRightViewClick {
    override fun provideViewModel() = ZalvadorViewModel::class.java
    override fun bindLayout() = R.layout.activity_play

    private lateinit var reportDetail: ReportDetailBean
    private lateinit var zalvaDorResource: ZalvaDorResourceBean
    // Holds only the resource pages of type 0, in resource order; it is created in initData and
    // filled by the resource observer.
    private lateinit var pageData: MutableList<ZalvaDorResourceBean.ZalvaDorPage>
    private lateinit var adapter: BaseFragmentPagerAdapter
    // Last state reported by the player listener.
    private lateinit var playState: State
    // Index of the selected page, updated in onPageSelected and read by nextPageRunnable to pick
    // the next page.
    var mCurrentPosition: Int = 0
    // True while the user has paused from the title bar; it blocks automatic page turns and keeps
    // the play icon shown.
    var mIsClickPause = false
    private var isDragging = false
    private var zalvaDorType = 0
    private var isSelf = false
    private var fragmentList: MutableList<ZalvaDorFragment> = arrayListOf()
    private val mediaPlayerManager = MediaPlayerManager()
    // False means a page turn was requested by "next_page" but not yet carried out; true means
    // none is pending.
    private var isHandleNextPageEvent = true
    private var reportId = 1
    private var zalvaDorId = 1
    // Picture URL of the type 1 page, passed on to the end screen.
    private var coverUrl = ""

    // Turns to the next page, or opens the end screen after the last page
    private val nextPageRunnable = object : Runnable {
        override fun run() {
            if (mCurrentPosition < pageData.size - 1) {
                // If paused or dragging, nothing happens and the flag stays false, so rightClick
                // or the return to idle posts this runnable again later.
                if (!mIsClickPause && !isDragging) {
                    isHandleNextPageEvent = true
                    vpZalvaDor.setCurrentItem(mCurrentPosition + 1, true)
                }
            } else {
                isHandleNextPageEvent = true
                // report_id is reportDetail.id for type 0 reports and reportDetail.reportId for
                // any other type, matching which loader fetched the detail in initData.
                val bundle = bundleOf(
                    "is_self_report" to isSelf,
                    "report_id" to if (zalvaDorType == 0) reportDetail.id else reportDetail.reportId,
                    "course_cover" to coverUrl,
                    "pic_book_id" to zalvaDorId
                )
                val intent = Intent(this@ZalvaDorPlayActivity, ZalvaDorEndActivity::class.java)
                intent.putExtras(bundle)
                // A negative request code makes this behave like startActivity, so no result comes
                // back; this screen then finishes.
                startActivityForResult(intent, -1)
                finish()
            }
        }

    }

    // Built with no Looper argument, so it posts to the thread that creates the activity; the same
    // instance is given to every fragment.
    private val handler: MyHandler = MyHandler()
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    override fun initView() {
        titleBar.setOnRightViewClick(this)
        // Type 0 loads the report through loadReportDetail, any other value through
        // loadOtherReportDetail.
        zalvaDorType = intent.getIntExtra("pic_book_type", 0)
        isSelf = intent.getBooleanExtra("is_self_report", false)
        zalvaDorId = intent.getIntExtra("pic_book_id", 0)
        reportId = intent.getIntExtra("report_id", 0)

    }

    private inner class PlayStateListener : (State, Int) -> Unit {
        override fun invoke(state: State, position: Int) {
            playState = state
            // The icon shows "play" whenever the user paused or the player is paused, and "pause"
            // otherwise.
            if (mIsClickPause) {
                titleBar.setRightDrawable(R.drawable.zalvador_play_small)
            } else {
                if (state == State.PAUSE) {
                    titleBar.setRightDrawable(R.drawable.zalvador_play_small)
                } else {
                    titleBar.setRightDrawable(R.drawable.zalvador_pause_small)
                }
            }

            // Completion and error both request a page turn, so a broken recording does not stall
            // playback; an error is also logged with the course detail id.
            if (state == State.COMPLETE) {
                LiveEventBus2.get().with("next_page", Boolean::class.java).postValue(true)
            }
            if (state == State.ERROR) {
                LiveEventBus2.get().with("next_page", Boolean::class.java).postValue(true)
                ErrorLogUtil.saveErrorLog(
                    4,
                    40006,
                    "跟读作品录音URL无效",
                    "courseDetailId${reportDetail.courseDetail.courseDetailId}"
                )
            }
        }
    }

    private fun initMediaPlayer() {
        // Called after initViewPager, once the fragments holding the same manager exist.
        mediaPlayerManager.setOnStateChangedListener(PlayStateListener())


    }

    private fun initViewPager() {
        for (index in 0 until pageData.size) {
            val page = pageData[index]
            // Pages beyond the recordings reuse the last one; with 5 pages and 3 recordings, pages
            // 3 and 4 both get userAudios[2].
            val audio: String = if (index >= reportDetail.userAudios.size) {
                reportDetail.userAudios.last()
            } else {
                reportDetail.userAudios[index]
            }
            val fragment = ZalvaDorFragment.newInstance(page, audio, zalvaDorId)
            fragment.setMediaPlayerManager(mediaPlayerManager)
            fragment.setHandler(handler)
            fragmentList.add(fragment)
        }
        adapter = BaseFragmentPagerAdapter(supportFragmentManager, fragmentList)
        vpZalvaDor.adapter = adapter
        // Keeps every page's fragment alive, so all of them stay attached to the shared player.
        vpZalvaDor.offscreenPageLimit = pageData.size
        vpZalvaDor.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // On idle or settling, a page turn still pending is rescheduled after 2 s.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    isDragging = true
                } else {
                    isDragging = false

                    if (!isHandleNextPageEvent) {
                        handler.postDelayed(
                            nextPageRunnable,
                            2000
                        )
                    }
                }

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Any scroll movement cancels a scheduled turn; the idle callback posts it again
                // while a turn is still pending.
                handler.removeCallbacks(nextPageRunnable)
            }

            override fun onPageSelected(position: Int) {
                isDragging = false
                // Any selected page, including one chosen by a manual swipe, clears the pending
                // turn.
                isHandleNextPageEvent = true
                titleBar.setTitle("${position + 1} / ${adapter.getCount()}")
                mCurrentPosition = position
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a scheduled turn so it cannot start the end screen after this activity is gone.
        handler.removeCallbacks(nextPageRunnable)
        mediaPlayerManager.release()
    }

    override fun onStop() {
        super.onStop()
        // Stops playback whenever the screen is no longer visible.
        mediaPlayerManager.stop()
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.reportDetailLiveData().observe(this, object : Observer<ReportDetailBean> {
            override fun onChanged(reportBean: ReportDetailBean) {
                // reportDetail must be set before zalvaDorResource arrives, because initViewPager
                // reads userAudios from it.
                reportDetail = reportBean
                // Asks for the pages only after the detail is known.
                mViewModel.loadZalvaDorResource(zalvaDorId)
            }
        })
        mViewModel.zalvaDorResourceLiveData()
            .observe(this, object : Observer<ZalvaDorResourceBean> {
                override fun onChanged(bean: ZalvaDorResourceBean) {
                    zalvaDorResource = bean
                    for (page in zalvaDorResource.pages) {
                        // Type 0 pages become pager pages; a type 1 page supplies only the cover
                        // URL.
                        if (page.type == 0) {
                            pageData.add(page)
                        }
                        if (page.type == 1) {
                            coverUrl = page.picUrl
                        }
                    }
                    titleBar.setTitle("1 / ${pageData.size}")
                    initViewPager()
                    initMediaPlayer()
                }

            })
    }

    override fun rightClick() {
        if (mIsClickPause) {
            mIsClickPause = false
            titleBar.setRightDrawable(R.drawable.zalvador_pause_small)
            // On resume, a turn held back by the pause is rescheduled after 2 s instead of
            // restarting the audio.
            if (!isHandleNextPageEvent) {
                handler.postDelayed(
                    nextPageRunnable,
                    2000
                )
            } else {
                mediaPlayerManager.start()
            }
        } else {
            mIsClickPause = true
            // The scheduled runnable is left in place; it will see mIsClickPause and skip the
            // turn, keeping the flag false.
            mediaPlayerManager.pause()
            titleBar.setRightDrawable(R.drawable.zalvador_play_small)
        }
    }

    override fun initData() {
        // Created here so the resource observer can add pages to it.
        pageData = arrayListOf<ZalvaDorResourceBean.ZalvaDorPage>()
        if (zalvaDorType == 0) {
            mViewModel.loadReportDetail(reportId)
        } else {
            mViewModel.loadOtherReportDetail(reportId)
        }

        LiveEventBus2.get().with("next_page", Boolean::class.java).observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                isHandleNextPageEvent = false
                // Each "next_page" event marks a turn as pending and turns the page after 3 s,
                // unless the user pauses or drags first.
                handler.postDelayed(
                    nextPageRunnable,
                    3000
                )
            }

        })

    }

}
