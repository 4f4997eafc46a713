/*
 * Runs a word lesson built from the resources of DalvaLorManager's current link. It shows either a
 * pager of card (3001) or follow-read (3003) fragments or, when the first resource is 3002, a
 * single hamster fragment in a separate container. Pages advance through nextPageRunnable posted
 * on handler: fragments send NEXT_PAGE_KEY events with a delay, the pager listener cancels pending
 * posts while it scrolls, and leaving the last page opens WordEndActivity and finishes. All
 * fragments share one MediaPlayerManager, and 3001/3003 sessions are timed and reported.
 * completePage decides whether a forward swipe is allowed on 3003 pages.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.melledor.common.base.ACZBaseActivity
import com.melledor.common.base.BaseFragmentPagerAdapter
import app.event.WordNextPageEvent
import com.melledor.common.entity.LessonResourceDetailBean
import app.download.FileUtils
import app.download.LiveEventBus2
import app.download.TimingUtil
import app.oss.analytics.UmengAnalytics
import com.melledor.common.widget.CustomScrollViewPager
import com.melledor.hippo.R
import app.dalvalor.DalvaLorManager
import app.utils2.MediaPlayerManager
import app.utils2.ScreenUtils
import kotlinx.android.synthetic.main.activity_word_play.*
import java.io.File
import kotlin.math.abs

class WordPlayActivity : ACZBaseActivity(), ViewPager.OnPageChangeListener {
    /**
     * Set only by the title bar's right button; while true, nextPageRunnable does nothing.
     */
    private var isPause = false
    private var isDrag = false
    private var downX = 0f
    private var downY = 0f
    private var moveX = 0f
    private var moveY = 0f
    /**
     * Updated in onPageSelected only for 3001 and 3003 resources.
     */
    private var currentPage = 0
    private lateinit var adapter: BaseFragmentPagerAdapter
    private lateinit var resourceList: List<LessonResourceDetailBean.Section.Resource>
    /**
     * Taken from the first resource, so the whole lesson is treated as that one type.
     */
    private var exercisesType = -1 // 3001 拼读卡片， 3002 仓鼠; 3003 跟读
    private val fragmentList = mutableListOf<Fragment>()
    /**
     * A set of fragments, so reporting the same page twice adds it once; its size is compared with
     * currentPage to gate forward swipes.
     */
    private val completePage = mutableSetOf<Fragment>()
    /**
     * Holds one entry per resource, nullable, so that voices[position] lines up with resourceList.
     */
    private val voices = mutableListOf<File?>()
    private val mPlayer = MediaPlayerManager()
    private lateinit var ivRight: ImageView
    private lateinit var linkData: LessonResourceDetailBean.Section
    /**
     * Once a forward swipe is refused, this stays true until ACTION_UP so the rest of that gesture
     * is also refused.
     */
    private var handleEvent = false
    /**
     * False when the last advance came from a NEXT_PAGE_KEY request; then resuming from pause or
     * ending a scroll reposts the runnable after 4000 ms instead of restarting the player.
     */
    private var isAuto = true

    override fun bindLayout() = R.layout.activity_word_play

    private val mTimingUtil = TimingUtil()

    /**
     * If paused or dragging, the run is dropped and not reposted; a later pause toggle, scroll end
     * or event has to post it again.
     */
    private val nextPageRunnable = Runnable {
        if (currentPage < resourceList.size - 1) {
            if (!isPause && !isDrag) {
                completePage.add(fragmentList[currentPage])
                isAuto = true
                vpWord.setCurrentItem(currentPage + 1, true)
            }
        } else {
            //最后一页
            isAuto = true
            // Only card and follow-read lessons stop the timer and save the report and total time;
            // the hamster flow is not timed here.
            if (exercisesType == 3001 || exercisesType == 3003) {
                mTimingUtil.stop()
                DalvaLorManager.saveLinkStudyReportWithoutQuestion()
                DalvaLorManager.saveLinkTotalSpendTime(mTimingUtil.timingTime)
            }
            val intent = Intent(this@WordPlayActivity, WordEndActivity::class.java)
            // A negative request code means no result is delivered back, so this acts as a plain
            // start before finish().
            startActivityForResult(intent, -1)
            finish()
        }
    }

    class MyHandler() : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    /**
     * Created with the constructing thread's looper, so runnables run on the main thread.
     */
    private val handler = MyHandler()


    override fun initData() {
        tbTitleBar.setOnLeftViewClick {
            onBackPressed()
        }

        ivRight = tbTitleBar.findViewById(R.id.ivRight)
        val layoutParams = ivRight.layoutParams as LinearLayout.LayoutParams
        // Gives the right title-bar icon a 15 dp right margin.
        layoutParams.rightMargin = ScreenUtils.dp2px(15f)
        ivRight.layoutParams = layoutParams

        linkData = DalvaLorManager.getCurrentLinkData()
        // resourceList must not be empty, since first() below throws on an empty list.
        resourceList = linkData.resources

        resourceList.forEach {
            voices.add(
                FileUtils.getHippoFileOrLog(
                    DalvaLorManager.getCourseDetailId(),
                    it.audioUrls?.firstOrNull() ?: ""
                )
            )
        }

        // Only card lessons get the pause/resume button; other types hide it.
        if (resourceList.first().exercisesType != 3001) {
            tbTitleBar.setRightDrawableVisibility(View.GONE)
        } else {
            tbTitleBar.setOnRightViewClick {
                if (isPause) {
                    isPause = false
                    tbTitleBar.setRightDrawable(R.drawable.zalvador_pause_small)
                    // Resuming after a requested advance waits 4000 ms before moving on; otherwise
                    // it continues the paused audio.
                    if (!isAuto) {
                        handler.postDelayed(nextPageRunnable, 4000)
                    } else {
                        mPlayer.start()
                    }
                } else {
                    UmengAnalytics.trackEvent(
                        this,
                        "btn_pause_word"
                    )
                    isPause = true
                    mPlayer.pause()
                    tbTitleBar.setRightDrawable(R.drawable.zalvador_play_small)
                }
                // Fragments observe MANUAL_PAUSE_KEY to follow the manual pause state.
                LiveEventBus2
                    .get()
                    .with(MANUAL_PAUSE_KEY, Boolean::class.java)
                    .postValue(isPause)
            }
        }
        tbTitleBar.setTitle("1${"/"}${resourceList.size}")
        exercisesType = resourceList.first().exercisesType
        // The hamster flow hides the title bar and pager and runs entirely inside one fragment in
        // flContainer.
        if (resourceList.first().exercisesType == 3002) {
            tbTitleBar.setTitle("0${"/"}${resourceList.size}")
            tbTitleBar.visibility = View.GONE
            flViewPager.visibility = View.GONE
            flContainer.visibility = View.VISIBLE
            val bookDetailResponse = linkData
            val fragment = WorkHamsterFragment.newInstance(bookDetailResponse)
            fragment.setMediaPlayManager(mPlayer)
            val supportFragmentManager = supportFragmentManager.beginTransaction()
            supportFragmentManager.replace(R.id.flContainer, fragment)
            supportFragmentManager.commit()
        } else {
            initViewPager()
        }

        // Card and follow-read lessons keep the screen on and start timing, which the last page
        // stops.
        if (exercisesType == 3001 || exercisesType == 3003) {
            // 屏幕常亮
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // 开始计时
            mTimingUtil.start()
        }
        flViewPager.setOnNextPageListener {
            // Any pending delayed advance is dropped and the next page is posted at once.
            handler.removeCallbacks(nextPageRunnable)
            postNextPage(0)
        }
    }

    private fun postNextPage(delay: Long) {
        handler.postDelayed(nextPageRunnable, delay)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back is handled by the superclass first, then the tap is tracked.
        trackBackClick()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending advances are removed before the player is released, so the runnable cannot act
        // after destruction.
        handler.removeCallbacks(nextPageRunnable)
        mPlayer.stop()
        mPlayer.release()
        mTimingUtil.release()
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            isDrag = true
        } else {
            // Idle and settling both clear the drag flag; after a requested advance, the advance
            // is rescheduled 4000 ms later.
            isDrag = false
            if (!isAuto) {
                handler.postDelayed(nextPageRunnable, 4000)
            }
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // Called on every scroll frame, so any pending advance is cancelled while the pager moves.
        handler.removeCallbacks(nextPageRunnable)
    }

    override fun onPageSelected(position: Int) {
        if (exercisesType == 3001) {
            // Card lessons pass whether the last page is now showing.
            flViewPager.isIntercept(position == resourceList.size - 1)
        }
        isDrag = false
        isAuto = true
        when (resourceList[position].exercisesType) {
            3001 -> {
                tbTitleBar.setTitle("${position + 1}${"/"}${resourceList.size}")
                currentPage = position
            }
            3003 -> {
                tbTitleBar.setTitle("${position + 1}${"/"}${resourceList.size}")
                currentPage = position
                val voice = voices[position]
                if (voice != null) {
                    // Each follow-read page starts its own audio as soon as it is selected, if a
                    // file was found for it.
                    mPlayer.setFiles(voice, voice)
                    mPlayer.start()
                }
            }
        }
    }


    override fun onStop() {
        super.onStop()
        // The player is paused and stopped only when it is playing.
        if (mPlayer.isPlaying) {
            mPlayer.pause()
            mPlayer.stop()
        }
    }

    override fun initView() {
        // All observers are bound to this activity's lifecycle.
        LiveEventBus2
            .get()
            .with(NEXT_PAGE_KEY, WordNextPageEvent::class.java)
            .observe(this, Observer {
                if (it.isNextPage) {
                    isAuto = false
                    postNextPage(it.delayTime)
                } else {
                    isAuto = true
                    handler.removeCallbacks(nextPageRunnable)
                }
            })

        LiveEventBus2.get().with(NEXT_WORD_KEY, Int::class.java).observe(this, Observer {
            // An index past the last resource ends the lesson; otherwise the title shows it
            // one-based, for example 2 out of 5 shows "3/5".
            if (it >= resourceList.size) {
                val intent = Intent(this@WordPlayActivity, WordEndActivity::class.java)
                startActivityForResult(intent, -1)
                finish()
            } else {
                tbTitleBar.setTitle("${it+ 1}${"/"}${resourceList.size}")
            }
        })
        // The posted Boolean is not read; any event marks the current page complete.
        LiveEventBus2.get().with(COMPLETE_QUESTION_KEY, Boolean::class.java).observe(this, Observer {
            if (exercisesType == 3003) {
                // Follow-read lessons pass whether the current page is the last one.
                flViewPager.isIntercept(currentPage == fragmentList.size - 1)
            }
            completePage.add(fragmentList[currentPage])
        })
    }

    private fun initViewPager() {

        // Only 3001 and 3003 resources get fragments, so pager positions match resourceList
        // indexes only when every resource is one of these two types.
        resourceList.forEachIndexed { index, resource ->
            when (resource.exercisesType) {
                3001 -> {
                    val cardFragment = WordCardFragment.newInstance(resource)
                    cardFragment.setMediaPlayManager(mPlayer)
                    fragmentList.add(cardFragment)
                }
                3003 -> {
                    val wordMouthFragment = WordMouthFragment.newInstance(resource)
                    wordMouthFragment.setMediaPlayManager(mPlayer)
                    fragmentList.add(wordMouthFragment)
                }
            }
        }

        adapter = BaseFragmentPagerAdapter(supportFragmentManager, fragmentList)
        val vpWordPlay = findViewById<CustomScrollViewPager>(R.id.vpWord)
        vpWordPlay.adapter = adapter
        // Keeps every page alive off-screen, so fragments and their completion state are never
        // recreated.
        vpWordPlay.offscreenPageLimit = fragmentList.size
        vpWordPlay.addOnPageChangeListener(this)


        if (resourceList.first().exercisesType == 3003) {
            // Applies only to follow-read lessons. Moving right toward an earlier page is always
            // allowed. Moving left is allowed only while currentPage is below completePage.size.
            // For example, on page 2 with two pages complete the swipe is refused for the rest of
            // the gesture; with three complete it passes.
            vpWord.setScrollEnable {
                when (it?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = it.x
                        downY = it.y
                        moveX = downX
                        moveY = downY
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (handleEvent) {
                            false
                        } else {
                            it as MotionEvent
                            // Mostly vertical moves are always let through.
                            if (abs(it.getX() - downX) > abs(it.getY() - downY)) {
                                when{
                                    it.x > moveX -> {
                                        moveX = it.x
                                        moveY = it.y
                                        true
                                    }
                                    currentPage == completePage.size -> {
                                        handleEvent = true
                                        false
                                    }
                                    else -> {
                                        moveX = it.x
                                        moveY = it.y
                                        currentPage < completePage.size
                                    }
                                }
                            } else {
                                true
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        handleEvent = false
                        true
                    }
                    else -> true
                }
            }
        }
    }


    private fun trackBackClick() {
        val eventParams = HashMap<String, String>()
        // The module id is the current link's type and the lesson id is the course detail id.
        eventParams["module_id"] = DalvaLorManager.getCurrentLinkData().type.toString()
        eventParams["lesson_id"] = DalvaLorManager.getCourseDetailId().toString()
        UmengAnalytics.trackEventWithParams(
            this,
            "btn_back_module",
            eventParams
        )
    }


    companion object {
        /**
         * Shared LiveEventBus2 keys through which the fragments and this activity exchange
         * completion, pause and paging events.
         */
        const val COMPLETE_QUESTION_KEY = "complete_question"
        const val MANUAL_PAUSE_KEY = "is_manual_to pause"
        const val NEXT_PAGE_KEY = "next_page"
        const val NEXT_WORD_KEY = "next_word"
    }
}
