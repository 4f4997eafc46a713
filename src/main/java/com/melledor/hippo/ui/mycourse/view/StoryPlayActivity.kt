package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.melledor.common.base.ACZBaseActivity
import com.melledor.common.base.BaseFragmentPagerAdapter
import com.melledor.common.entity.LessonResourceDetailBean
import app.download.LiveEventBus2
import app.download.TimingUtil
import app.oss.analytics.UmengAnalytics
import com.melledor.common.widget.TitleBar
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.R
import app.utils2.MediaPlayerManager
import kotlinx.android.synthetic.main.activity_story.*

class StoryPlayActivity : ACZBaseActivity(), TitleBar.OnRightViewClick {
    private lateinit var adapter: BaseFragmentPagerAdapter

    // Only the resources whose type is 0 end up here, in source order. Each entry gets one
    // StoryFragment, so its size is also the page count used in the title and the last-page
    // checks.
    private lateinit var data: MutableList<LessonResourceDetailBean.Section.Resource>
    private lateinit var linkData: LessonResourceDetailBean.Section
    private lateinit var linkResourceData: List<LessonResourceDetailBean.Section.Resource>
    // Index of the selected page. It is updated in onPageSelected and used to pick the current
    // fragment from fragmentList.
    var mCurrentPosition: Int = 0
    var mPlayState: MediaPlayerManager.State? = null
    private var isDragging = false

    // Set when the user pauses with the right title button. While true, nextPageRunnable will not
    // turn the page and the state listener keeps showing the play icon.
    var mIsClickPause = false

    private var fragmentList = mutableListOf<StoryFragment>()
    private val mediaPlayerManager = MediaPlayerManager()
    private val handler = MyHandler()
    private var startPageSpendTime: Long = 0L
    private var coverImgUrl: String = ""

    // False while a "next_page" event has scheduled an advance that has not yet happened. Page
    // selection and the runnable set it back to true. While it is false, resuming or ending a drag
    // re-posts the 4-second countdown.
    private var isHandleNextPageEvent = true


    private val timingUtil = TimingUtil()

    override fun bindLayout(): Int {
        return R.layout.activity_story
    }

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Defaults to 0. It is added to this screen's measured time when the last page is passed.
        startPageSpendTime = this.intent.getLongExtra("spend_time", 0L)
        timingUtil.restartTiming()

        titleBar.setOnRightViewClick(this)
    }

    override fun initData() {
        coverImgUrl = intent?.getStringExtra("course_cover").toString()

        data = arrayListOf()
        linkData = DalvaLorManager.getCurrentLinkData()
        linkResourceData = DalvaLorManager.getCurrentLinkResourceData()

        linkResourceData.forEach {
            if (it.type == 0) {
                data.add(it)
            }
        }


        // The title reads "page / total", for example "1 / 3" when three type-0 resources were
        // kept.
        titleBar.setTitle("1 / ${data.size}")
        titleBar.setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                backActionRecord()
                finish()
            }
        })

        initViewPager()
        initMediaPlayer()

        // Each event clears any pending advance before posting a new one. This leaves a single
        // 4000 ms countdown, measured from the latest event.
        LiveEventBus2.getInstance().get("next_page", Boolean::class.java).observe(this, Observer {
            isHandleNextPageEvent = false
            handler.removeCallbacks(nextPageRunnable)
            handler.postDelayed(nextPageRunnable, 4000L)
        })
    }

    private fun initMediaPlayer() {
        mediaPlayerManager.setOnStateChangedListener { state, _ ->
            mPlayState = state

            // The icon is only updated while the position indexes a real page.
            if (mCurrentPosition < data.size) {
                if (mIsClickPause) {
                    titleBar.setRightDrawable(R.drawable.zalvador_play_small)
                } else if (state == MediaPlayerManager.State.PAUSE) {
                    titleBar.setRightDrawable(R.drawable.zalvador_play_small)
                } else
                        titleBar.setRightDrawable(R.drawable.zalvador_pause_small)
            }

            // When playback finishes or fails, a "next_page" event is posted, which starts the
            // 4-second advance. This is skipped when the current fragment's touchTranslate is set.
            if ((state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR)
                && !fragmentList[mCurrentPosition].touchTranslate
            ) {
                LiveEventBus2.getInstance().get("next_page", Boolean::class.java).postValue(true)
            }
        }  //播放状态监听
    }

    private fun initViewPager() {
        data.forEach {
            // All fragments share this activity's player and handler, so only one resource plays
            // at a time.
            fragmentList.add(StoryFragment.newInstance(it, 5).apply {
                setMediaPlayerManager(mediaPlayerManager)
                setHandler(handler)
            })
        }
        adapter = BaseFragmentPagerAdapter(supportFragmentManager, fragmentList)

        vpZalvaDor.adapter = adapter
        // A limit equal to the page count keeps every fragment alive instead of recreating them
        // while paging.
        vpZalvaDor.offscreenPageLimit = data.size
        vpZalvaDor.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // onPageScrolled cancels the advance on every scroll frame, so a pending advance is
            // re-posted here with a fresh 4 s delay once dragging stops.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    isDragging = true
                } else {
                    isDragging = false
                    if (!isHandleNextPageEvent) {
                        handler.postDelayed(nextPageRunnable, 4000L)
                    }
                }
            }


            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                handler.removeCallbacks(nextPageRunnable)
            }

            override fun onPageSelected(position: Int) {
                // Tells the container whether the last page is showing.
                flViewPager.isIntercept(position == data.size - 1)
                isDragging = false
                isHandleNextPageEvent = true
                titleBar.setTitle("${position + 1} / ${adapter.count}")
                mCurrentPosition = position
            }
        })

        // The container's next-page request replaces any pending countdown with an immediate
        // advance.
        flViewPager.setOnNextPageListener {
            handler.removeCallbacks(nextPageRunnable)
            handler.postDelayed(nextPageRunnable, 0)
        }
    }

    // Turns to the next page, or opens the end screen after the last page
    private val nextPageRunnable = object : Runnable {
        override fun run() {
            if (!fragmentList[mCurrentPosition].touchTranslate) {
                // With 3 pages, positions 0 and 1 scroll forward. Position 2 saves the time and
                // opens the end screen instead.
                if (mCurrentPosition < data.size - 1) {
                    if (!mIsClickPause && !isDragging) {
                        isHandleNextPageEvent = true
                        vpZalvaDor.setCurrentItem(mCurrentPosition + 1, true)
                    }
                } else {
                    isHandleNextPageEvent = true

                    timingUtil.pauseTiming()

                    // Total time is this screen's timed span plus the "spend_time" carried in from
                    // the intent.
                    DalvaLorManager.saveLinkTotalSpendTime(timingUtil.getTimingTime() + startPageSpendTime)

                    val intent = Intent(this@StoryPlayActivity, StoryEndActivity::class.java)
                    intent.putExtras(bundleOf("course_cover" to coverImgUrl))
                    // A negative request code means no result comes back. This activity finishes
                    // right away.
                    startActivityForResult(intent, -1)
                    finish()
                }
            }
        }
    }

    // Adds nothing to Handler. It is only used to post and cancel nextPageRunnable on the looper
    // of the thread that builds the activity.
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    // On resume, a pending auto-advance is re-armed for 4 s instead of restarting audio. Otherwise
    // playback continues through the shared player.
    override fun rightClick() {
        if (mIsClickPause) {
            mIsClickPause = false
            titleBar.setRightDrawable(R.drawable.zalvador_pause_small)
            if (!isHandleNextPageEvent) {
                handler.postDelayed(nextPageRunnable, 4000L)
            } else {
                mediaPlayerManager.start()
            }

        } else {
            UmengAnalytics.trackEvent(this, "btn_pause")
            mIsClickPause = true
            mediaPlayerManager.pause()
            titleBar.setRightDrawable(R.drawable.zalvador_play_small)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dropping the runnable stops it from paging or launching the end screen after the
        // activity is gone.
        handler.removeCallbacks(nextPageRunnable)
        mediaPlayerManager.release()

        timingUtil.stopTiming()
    }

    override fun onStop() {
        super.onStop()

        // Playback stops whenever the activity leaves the screen, not only when it is destroyed.
        mediaPlayerManager.stop()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back event is recorded with the current link's type as module_id and the course
        // detail id as lesson_id.
        backActionRecord()
    }

    private fun backActionRecord() {
        UmengAnalytics.trackEventWithParams(
            this,
            "btn_back_module",
            mutableMapOf(
                "module_id" to DalvaLorManager.getCurrentLinkData().type.toString(),
                "lesson_id" to DalvaLorManager.getCourseDetailId().toString()
            )
        )
    }

}
