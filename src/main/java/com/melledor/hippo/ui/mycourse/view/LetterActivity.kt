/*
 * Shows the current link's resources as swipeable pages, one BiscuitsFragment per resource, and
 * lets the learner move forward only past pages whose question is finished. A "next_question"
 * event marks the current page complete and, after a delay, turns to the next page or, on the last
 * page, saves the study report and total time and opens LetterEndActivity. The pager's touch
 * filter compares the current position with the number of completed pages to block leftward swipes
 * onto unfinished work, while rightward swipes back remain open. The module timer starts in
 * initView, pauses on completion and stops in onDestroy.
 */
package com.melledor.hippo.ui.mycourse.view

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import app.dalvalor.DalvaLorManager
import app.download.LiveEventBus2
import app.download.TimingUtil
import app.oss.analytics.UmengAnalytics
import com.melledor.common.base.ACZBaseActivity
import com.melledor.common.base.BaseFragmentPagerAdapter
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import kotlinx.android.synthetic.main.activity_letter.*
import java.util.ArrayList
import java.util.LinkedHashSet

class LetterActivity : ACZBaseActivity() {

    private lateinit var mLetterAdapter: BaseFragmentPagerAdapter
    /**
     * Kept in step by onPageSelected and read by both the swipe filter and nextQuestion.
     */
    private var mCurrentPosition = 0
    private var mLastDownX = 0f
    private var mLastDownY = 0f

    private var mLastMoveX = 0f
    private var mLastMoveY = 0f

    /**
     * Set when a leftward move is blocked at the first unfinished page, so every later move of the
     * same gesture is blocked too, until ACTION_UP clears it.
     */
    private var mIsLastCompleteToRight = false

    private val mFragments = ArrayList<Fragment>()
    /**
     * A set, so a page reported twice counts once; its size is compared with the page index, e.g.
     * with 2 pages done, pages 0 and 1 can be left leftward but page 2 cannot.
     */
    private val mCompleteLink = LinkedHashSet<Fragment>()

    //模块总时长
    private val mTimingUtil = TimingUtil()
    private fun backActionRecord() {
        UmengAnalytics.trackEventWithParams(
            this@LetterActivity, "btn_back_module", hashMapOf(
                "module_id" to DalvaLorManager.instance.getCurrentLinkData().type.toString(),
                "lesson_id" to DalvaLorManager.instance.getCourseDetailId().toString()
            )
        )
    }

    override fun bindLayout() = R.layout.activity_letter

    override fun initView() {
        tbTitleBar.setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                backActionRecord()
                finish()
            }
        })
        // 開始記錄該模塊總時長
        mTimingUtil.restartTiming()

    }

    override fun initData() {
        LiveEventBus2.get().with("next_question").observe(this, Observer {
            nextQuestion()
        })
        for (resource in mCurrentLinkData.resources) {
            mFragments.add(BiscuitsFragment.newInstance(resource))
        }
        initViewPager()
    }

    /**
     * Read lazily, first in the initData loop that builds one fragment per resource.
     */
    private val mCurrentLinkData by lazy { DalvaLorManager.instance.getCurrentLinkData() }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViewPager() {

        tbTitleBar.setTitle("1/${mFragments.size}")
        mLetterAdapter = BaseFragmentPagerAdapter(supportFragmentManager, mFragments)
        vpLetter.adapter = mLetterAdapter
        // Keeping every page attached lets each fragment keep its state while the learner swipes
        // back and forth.
        vpLetter.offscreenPageLimit = mFragments.size

        vpLetter.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                mVpScrollState = state
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                mCurrentPosition = position
                tbTitleBar.setTitle("${position + 1}/${mFragments.size}")
            }

        })
        // Returning false swallows the move, so the pager does not scroll.
        vpLetter.setScrollEnable { event ->
            var isScroll = true
            when (event?.action) {
                // The down point decides whether the gesture is mainly horizontal; the move point
                // tracks direction step by step.
                MotionEvent.ACTION_DOWN -> {
                    mLastDownX = event.x
                    mLastDownY = event.y
                    mLastMoveX = event.x
                    mLastMoveY = event.y
                }
                // Clearing the lock here lets the next gesture be judged afresh.
                MotionEvent.ACTION_UP -> {
                    mIsLastCompleteToRight = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (mIsLastCompleteToRight) {
                        isScroll = false
                    } else if (Math.abs(event.x - mLastDownX) > Math.abs(event.y - mLastDownY)) {
                        //水平方向滑动
                        //右滑
                        if (event.x > mLastMoveX) {
                            isScroll = true
                            mLastMoveX = event.x
                            mLastMoveY = event.y
                        } else {
                            //左滑
                            if (mCurrentPosition == mCompleteLink.size) {
                                //滑动到最后一个可以完成作业的模块， 重新设置滑动开关为禁止
                                mIsLastCompleteToRight = true
                                isScroll = false
                            } else {
                                // The assignment that follows overrides this, allowing the move
                                // only when the current page is below the completed count.
                                isScroll = true
                                mLastMoveX = event.x
                                mLastMoveY = event.y
                                //当前模块完成后才能左滑到下一个
                                isScroll = mCurrentPosition < mCompleteLink.size
                            }
                        }
                    }
                }
            }

            isScroll

        }

    }

    private var mVpScrollState = -1
    private val mHandler = Handler()
    private fun nextQuestion() {
        // The page turns 2000 ms after the event, using whatever page is current at that moment.
        mHandler.postDelayed({
            //完成当前单元作业的模块--不可左滑
            mCompleteLink.add(mFragments[mCurrentPosition])
            // On the last page the module ends instead of advancing.
            if (mCurrentPosition >= mFragments.size - 1) {
                mTimingUtil.pauseTiming()
                DalvaLorManager.instance.saveLinkStudyReportWithoutQuestion()
                //该模块总时长
                DalvaLorManager.instance.saveLinkTotalSpendTime(mTimingUtil.getTimingTime())
                startActivityForResult(
                    Intent(
                        this@LetterActivity,
                        LetterEndActivity::class.java
                    ), -1
                )
                // Finishing right after launching the end screen removes this page set from the
                // back stack; request code -1 means no result comes back.
                finish()
            } else {
                vpLetter.setCurrentItem(mCurrentPosition + 1, true)
            }
        }, 2000)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Logged after super, which has already started finishing the activity.
        backActionRecord()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the module timer started in initView.
        mTimingUtil.stopTiming()
        // A page turn still pending must not touch the pager or open the end screen.
        mHandler.removeCallbacksAndMessages(null)

    }

}
