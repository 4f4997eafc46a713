/*
 * Runs a paged test: each exercise resource from the view model becomes one page, and outside
 * answer-review mode a submit page is appended as the last page. In review mode the answers of a
 * report are loaded and swiping is free; otherwise the current link data is loaded and a touch
 * filter blocks swiping forward past pages not yet completed. A "next_question" event schedules a
 * delayed move to the next page, and an "is_question_complete" false event cancels that move and
 * unmarks the current page. Speaking pages share one SpeakingManager, whose recording callbacks go
 * to whichever page sits at currentPosition.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.base.BaseFragmentPagerAdapter
import com.melledor.common.entity.LessonResourceDetailBean
import app.event.NextQuestionEvent
import app.oss.analytics.UmengAnalytics as EventTracker
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import app.dalvalor.DalvaLorManager
import app.dalvalor.SpeakingManager
import com.melledor.hippo.ui.mycourse.viewmodel.TestViewModel
import kotlinx.android.synthetic.main.activity_test.*
import kotlin.math.abs

/**
 * 考试页面
 */
class TestActivity : ACZBaseVMActivity<TestViewModel>() {
    /**
     * Set from the intent in initView and then read by initData, initViewPager and onPageSelected
     * to pick the data source, the page mode, whether a submit page exists and whether swipes are
     * filtered.
     */
    private var isLookAnswer: Boolean = false
    /**
     * Report whose answers are loaded in review mode; -1 when the intent lacks the extra.
     */
    private var reportId: Int = 0
    /**
     * Updated only in onPageSelected; the speaking callbacks, the completion handling and
     * nextQuestion all act on the fragment at this index.
     */
    private var currentPosition = 0
    private lateinit var testAdapter: BaseFragmentPagerAdapter
    private var speakingManager: SpeakingManager? = null
    /**
     * True while the user drags the pager, so a scheduled advance that fires during the drag does
     * nothing.
     */
    private var isHandleNextPageEvent = false

    /**
     * The down point decides whether a move is mostly horizontal, and the last move point decides
     * whether the finger is moving right.
     */
    private var lastDownX = 0f
    private var lastDownY = 0f
    private var lastMoveX = 0f
    private var lastMoveY = 0f
    /**
     * Once a leftward drag is refused on the furthest page, every later move of that gesture is
     * refused until ACTION_UP clears this.
     */
    private var isDragging = false
    /**
     * Delay of the last next-question event, reused when an advance cancelled by a drag is
     * rescheduled.
     */
    private var nextPageDelayTime = 0L

    private var fragments: MutableList<Fragment> = mutableListOf()
    /**
     * Pages advanced past by nextQuestion; the swipe filter compares its size with currentPosition
     * to tell whether the current page is the furthest one reached.
     */
    private val completeFragments = mutableSetOf<Fragment>()
    /**
     * False from the moment nextQuestion schedules an advance until the pager moves, a page is
     * selected or the page reports itself incomplete.
     */
    private var isLastCompleteToRight: Boolean = true
    /**
     * Percent shown on the progress bar; stays 5 until the first page is selected.
     */
    private var currentProgress = 5
    /**
     * Posts the delayed advances; all its pending callbacks are cleared on scrolling, dragging, an
     * incomplete event and destroy.
     */
    private val handler = MyHandler()

    override fun provideViewModel(): Class<TestViewModel> = TestViewModel::class.java

    override fun bindLayout(): Int = R.layout.activity_test

    override fun startObserver() {
        super.startObserver()
        // Pages are built only when this data arrives, so the pager stays empty until then.
        mViewModel.mAnswerViewModel.observe(this) {
            dismissLoading()
            resourceData = it
            initViewPager()
        }
        LiveEventBus.get("next_question", NextQuestionEvent::class.java).observe(this) {
            //下一题
            nextPageDelayTime = it.delayTime
            nextQuestion(nextPageDelayTime)
        }
        LiveEventBus.get("is_question_complete", Boolean::class.java).observe(this) {
            // Cancelling and removing the page here means the swipe filter again blocks moving
            // forward from it.
            if (!it) {
                handler.removeCallbacksAndMessages(null)
                isLastCompleteToRight = true
                completeFragments.remove(fragments[currentPosition])
            }
        }
    }

    private lateinit var resourceData: List<LessonResourceDetailBean.Section.Resource>

    override fun initData() {
        // The loading indicator is dismissed by the answer observer.
        if (isLookAnswer) {
            showLoading()
            mViewModel.getAnswer(reportId)
        } else mViewModel.getCurrentLinkData()
    }

    private fun initSpeakingManager() {
        // Created on the first speaking exercise only; a callback that arrives while a
        // non-speaking page is current is dropped.
        speakingManager = SpeakingManager()
        speakingManager?.init()
        speakingManager?.setCourseDetailId(DalvaLorManager.getCourseDetailId())
        speakingManager?.setRecordResultListener(object : SpeakingManager.OnRecordResultListener {
            override fun onRecordStart() {
                val fragment = fragments[currentPosition]
                if (fragment is TestSpeakingFragment) fragment.recordStart()
            }

            override fun onRecordEnd(result: String) {
                val fragment = fragments[currentPosition]
                if (fragment is TestSpeakingFragment) fragment.recordEnd(result)
            }

            override fun onRecording(level: Int, maxLevel: Int) {
                val fragment = fragments[currentPosition]
                if (fragment is TestSpeakingFragment) fragment.recording(level, maxLevel)
            }
        })
    }

    private fun initViewPager() {
        // Resources with an unknown exercisesType get no page, so the index given to newInstance
        // can differ from the page index: types 1001, 9999, 1002 give two pages built with indices
        // 0 and 2.
        resourceData.forEachIndexed { index, resource ->
            val fragment: Fragment? = when (resource.exercisesType) {
                1001 ->
                    ListenToChoosePicFragment.newInstance(index, resource, true, isLookAnswer)
                1002 ->
                    FillBlanksQuestionFragment.newInstance(index, resource, true, isLookAnswer)
                2001 ->
                    ConnectionQuestionsFragment.newInstance(index, resource, true, isLookAnswer)
                5001 ->{
                    if (speakingManager == null) initSpeakingManager()
                    TestSpeakingFragment.newInstance(resource, isLookAnswer).apply {
                        setSpeakingManager(speakingManager!!)
                    }
                }

                else -> null
            }
            if (fragment != null) fragments.add(fragment)
        }
        if (!isLookAnswer) fragments.add(SubmitTestAnswerFragment())
        testAdapter = BaseFragmentPagerAdapter(supportFragmentManager, fragments)
        // Keeping every page alive preserves each page's answer state while swiping back and
        // forth.
        vpTest.offscreenPageLimit = fragments.size
        vpTest.adapter = testAdapter
        if (!isLookAnswer) {
            vpTest.setScrollEnable {
                when (it?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastDownX = it.x
                        lastDownY = it.y
                        lastMoveX = it.x
                        lastMoveY = it.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        return@setScrollEnable when {
                            isDragging -> false
                            // A rightward horizontal move is always allowed. A leftward one on the
                            // furthest page, for example page 2 after pages 0 and 1 were
                            // completed, is refused for the rest of the gesture; on an earlier
                            // page it is allowed only if that page is in completeFragments. Mostly
                            // vertical moves pass.
                            abs(it.x - lastDownX) > abs(it.y - lastDownY) -> when {
                                it.x > lastMoveX -> {
                                    lastMoveX = it.x
                                    lastMoveY = it.y
                                    true
                                }
                                currentPosition == completeFragments.size -> {
                                    isDragging = true
                                    false
                                }
                                else -> {
                                    lastMoveX = it.x
                                    lastMoveY = it.y
                                    completeFragments.contains(fragments[currentPosition])
                                }
                            }
                            else -> true
                        }

                    }
                    MotionEvent.ACTION_UP -> isDragging = false
                }
                return@setScrollEnable true
            }
        }
        vpTest.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Any scroll movement cancels a pending advance.
                handler.removeCallbacksAndMessages(null)
            }

            override fun onPageSelected(position: Int) {
                isLastCompleteToRight = true
                currentPosition = position
                // With 6 pages, position 3 gives 3 / 5 * 100 = 60 and the last page gives 100; the
                // first page shows 3 instead of 0.
                currentProgress = (currentPosition.toFloat() / (fragments.size - 1) * 100).toInt()
                if (position == 0) currentProgress = 3
                rpvProgress.setProgress(currentProgress)
                // Only the submit page gets the close icon and hides the progress bar.
                if (!isLookAnswer && currentPosition == fragments.size - 1) {
                    tbTitleBar.setLeftDrawable(R.drawable.ic_ai_lesson_end_close)
                    rpvProgress.visibility = View.INVISIBLE
                } else {
                    tbTitleBar.setLeftDrawable(R.drawable.ic_back)
                    rpvProgress.visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // When the drag ends, an advance cancelled before it moved the pager is
                // rescheduled; if the drag changed page, onPageSelected has already set the flag
                // back to true and nothing is rescheduled.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    isHandleNextPageEvent = true
                    handler.removeCallbacksAndMessages(null)
                } else {
                    isHandleNextPageEvent = false
                    if (!isLastCompleteToRight) nextQuestion(nextPageDelayTime)
                }
            }
        })
    }

    override fun initView() {
        isLookAnswer = intent.getBooleanExtra("is_look_answer", false)
        reportId = intent.getIntExtra("unit_test_report_id", -1)
        if (isLookAnswer) tbTitleBar.setTitle("Answer")
        tbTitleBar.setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                backActionRecord()
                finish()
            }
        })
    }

    /**
     * 下一题
     */
    private fun nextQuestion(delayTime: Long) {
        // When the delay ends, the last page opens the report and finishes; during a drag nothing
        // happens and the false flag lets onPageScrollStateChanged reschedule; otherwise the
        // current page is marked complete and the pager moves one page forward.
        isLastCompleteToRight = false
        handler.postDelayed({
            when {
                // With a negative request code no result is returned, so this acts like
                // startActivity before the activity finishes.
                currentPosition >= fragments.size - 1 -> {
                    //最后一题切换到报告页
                    startActivityForResult(
                        Intent(this@TestActivity, TestReportActivity::class.java).putExtra("is_test_enter", true),
                        -1
                    )
                    finish()
                }
                isHandleNextPageEvent -> {
                }
                else -> {
                    completeFragments.add(fragments[currentPosition])
                    vpTest.setCurrentItem(currentPosition + 1, true)
                    isLastCompleteToRight = true
                }
            }
        }, delayTime)
    }

    /**
     * The no-argument Handler binds to the looper of the creating thread, here the main thread, so
     * the posted advances run on the UI thread.
     */
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    /**
     * The analytics event is recorded after super has handled the back press.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        backActionRecord()
    }

    private fun backActionRecord() {
        // The module id comes from the current link's type and the lesson id from the course
        // detail id.
        EventTracker.trackEventWithParams(
            this, "btn_back_module", mapOf(
                "module_id" to DalvaLorManager.getCurrentLinkData().type.toString(),
                "lesson_id" to DalvaLorManager.getCourseDetailId().toString()
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the handler keeps a pending advance from touching the pager after destruction.
        speakingManager?.release()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStop() {
        super.onStop()
        // Recording is stopped whenever the activity is no longer visible.
        speakingManager?.stopRecord()
    }
}
