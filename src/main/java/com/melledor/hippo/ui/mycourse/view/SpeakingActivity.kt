/*
 * Runs one speaking section as a pager of sentence-recording pages followed by a cover page, then
 * passes the recordings and star total to an end screen. initView starts the timer and the shared
 * SpeakingManager, and initData splits the section's resources into sentence pages and a cover URL
 * before building the pager. Event-bus messages drive progress: "show_star" starts a coin reward
 * and "next_question" stores a recording and moves on. Recording callbacks from the
 * SpeakingManager go to the fragment at mCurrentPosition. A coin reward is a chain of handler
 * messages: the "+N" banner animates, coins fly one by one to the counter, and a dismiss event is
 * posted once the last coin has been launched and has landed.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.PointF
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.base.BaseFragmentPagerAdapter
import app.config.UserSession
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.entity.StarInfoBean
import app.download.LiveEventBus2
import app.download.TimingUtil
import app.oss.analytics.UmengAnalytics
import com.melledor.common.widget.ControlViewPager
import com.melledor.hippo.R
import app.dalvalor.DalvaLorManager
import app.dalvalor.SpeakingManager
import com.melledor.hippo.ui.mycourse.dialog.GameCoinDialog
import com.melledor.hippo.ui.mycourse.viewmodel.SpeakingViewModel
import app.utils2.ScreenUtils
import kotlinx.android.synthetic.main.activity_speaking.*
import java.io.File
import java.lang.ref.WeakReference

class SpeakingActivity : ACZBaseVMActivity<SpeakingViewModel>() {

    /**
     * Added to this screen's own timed duration whenever the section's total time is saved.
     */
    private var mStartPageSpendTime = 0L //page开始到结束花费时间(传递过来的)
    private lateinit var mLinkData: LessonResourceDetailBean.Section   //环节资源数据
    private lateinit var mLinkResourceData: List<LessonResourceDetailBean.Section.Resource> //整体的环节集合（包含封面
    /**
     * Only type 0 resources. Its size is also the index of the cover page, because the cover
     * fragment is appended after them.
     */
    private lateinit var mData:MutableList<LessonResourceDetailBean.Section.Resource> //过滤后的环节集合（过滤掉封面
    /**
     * Window coordinates of tvCoin, captured on each "show_star" event and used as the landing
     * point of every flying coin.
     */
    private var mCoinEndX = 0
    private var mCoinEndY = 0
    private lateinit var mAdapter: BaseFragmentPagerAdapter
    /**
     * Pager order is one fragment per entry of mData, then the cover fragment at index mData.size.
     */
    private var mFragmentList: MutableList<SpeakingFragment> = ArrayList()
    private val mSpeakingManager = SpeakingManager()

    /**
     * Also indexes mFragmentList when routing recording callbacks, so it must follow the selected
     * page.
     */
    var mCurrentPosition = 0 //页面位置
    /**
     * Keyed by page index, so a later recording for the same page replaces the earlier one.
     */
    val mRecordFileMap:MutableMap<Int,File> = mutableMapOf() //录音存放的map
    private var mRecordList:MutableList<File>? = null  //传递给结束页的录音文件

    private val mCoinViews = mutableListOf<ImageView>()
    /**
     * Together with starNum this gives the coins still in flight (starNum minus this). Both are
     * reset to zero when the last coin of a batch lands.
     */
    private var mEndOfAnimationCoinNum = 0 //金币动画完成的个数
    private var mShowStarPosition = 0 //展示动画的position
    private var starNum = 0 // 需要到账的金币数
    private var mCoinCnt = 0     //当前金币数
    private var mStarTotal = 0   //当前环节总共星星数
    /**
     * MyHandler holds the activity only through a WeakReference.
     */
    private val mHandler = MyHandler(this)
    private val mTimingUtil = TimingUtil()  //本页面的时间  (累加到总的页面时间


    /**
     * Sends the section type and lesson id to analytics. Both the toolbar back button and the
     * system back key call it.
     */
    private fun backActionRecord() {
        UmengAnalytics.trackEventWithParams(
            this,
            "btn_back_module",
            mapOf(
                "module_id" to DalvaLorManager.getCurrentLinkData().type.toString(),
                "lesson_id" to DalvaLorManager.getCourseDetailId().toString()
            )
        )
    }

    private var mCoverUrl = ""

    private fun initViewPager() {
        for (i in 0 until mData.size) {
            val fragment = SpeakingFragment.newInstance(mData[i],6,false,i)
            fragment.setSpeakingManager(mSpeakingManager)
            mFragmentList.add(fragment)
        }
        val coverFragment = SpeakingFragment.newInstanceWithCover(mCoverUrl, 10)
        mFragmentList.add(coverFragment)
        mAdapter = BaseFragmentPagerAdapter(supportFragmentManager, mFragmentList)
        vpSpeaking.setAdapter(mAdapter)
        // A limit equal to the page count keeps every fragment alive, so each one's starCount and
        // recording state survive page changes.
        vpSpeaking.setOffscreenPageLimit(mFragmentList.size)
        vpSpeaking.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mHandler.removeCallbacksAndMessages(0)
                }
            }

            override fun onPageSelected(position: Int) {
                // isIntercept is given true only on the cover page.
                flViewPager.isIntercept(position == mData.size)
                mCurrentPosition = position
                if (mCurrentPosition == mData.size) {
                    tvTitle.text = ""
                    tvCoin.visibility = View.INVISIBLE
                    // On the cover page, the stored recordings are gathered in map iteration order
                    // and every fragment's starCount is summed. For example, stars of 3, 2 and 0
                    // give an mStarTotal of 5.
                    mRecordList = mutableListOf()
                    for(entry in mRecordFileMap.entries) {
                        mRecordList?.add(entry.value)
                    }
                    mStarTotal = 0
                    mFragmentList.forEach {
                        mStarTotal += it.starCount
                    }
                } else {
                    // Shows the 1-based page over the sentence count. The second of five sentences
                    // shows "2/5".
                    tvTitle.text = "${mCurrentPosition + 1}/${mData.size}"
                    tvCoin.visibility = View.VISIBLE
                }
            }
        })
        // Swiping is disabled, so pages change only through setCurrentItem in toNext.
        vpSpeaking.setAllowedSwipeDirection(ControlViewPager.SwipeDirection.none)

        //回调监听
        mSpeakingManager.setRecordResultListener(object :SpeakingManager.OnRecordResultListener{
            // Each callback goes to whichever page is selected when it fires.
            override fun onRecordStart() {
                mFragmentList[mCurrentPosition].recordStart()
            }

            override fun onRecordEnd(result: String) {
                mFragmentList[mCurrentPosition].recordEnd(result)
            }

            override fun onRecording(volume: Int, totalTime: Int) {
                mFragmentList[mCurrentPosition].recording(volume, totalTime)
            }

        })

        // 注册下一页view点击的监听
        flViewPager.setOnNextPageListener {
            // 移除所有消息
            mHandler.removeCallbacksAndMessages(null)
            // Timing is paused before it is read, so the saved total is this screen's time plus
            // the time passed in.
            mTimingUtil.pauseTiming()

            DalvaLorManager.saveLinkTotalSpendTime(mTimingUtil.getTimingTime() + mStartPageSpendTime)

            //发送消息启动结束界面
            mHandler.postDelayed({
                val intent = Intent(this, SpeakingEndActivity::class.java)
                // "size" is the sentence count, not the page count. The title comes from the first
                // resource of the unfiltered list, which may be the cover.
                intent.putExtras(bundleOf("list" to mRecordList, "star_total" to mStarTotal,"size" to mData.size,"title" to mLinkResourceData[0].title))
                startActivityForResult(intent, -1)
                finish()
            } ,0)
        }
    }


    /**
     * Fades in the "+N" banner and lifts it 100 px over 800 ms. When that ends, the banner fades
     * out and MSG_FLY_COIN launches the first coin.
     */
    private fun startCoinAnimation() {
        val alphaAnimator1 = ObjectAnimator.ofFloat(llCoinCount, "alpha", 0f, 1f)
        alphaAnimator1.duration = 800
        val translateCoinNumYAnimator = ObjectAnimator.ofFloat(llCoinCount, "translationY", 0f, -100f)
        translateCoinNumYAnimator.duration = 800
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            // The banner is made visible at the start so its fade-in from alpha 0 can be seen.
            override fun onAnimationStart(animator: Animator) {
                llCoinCount.visibility = View.VISIBLE
            }
        })
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                val alphaAnimator1 = ObjectAnimator.ofFloat(
                    llCoinCount, "alpha", 1f, 0f)
                alphaAnimator1.duration = 800
                alphaAnimator1.start()

                // Launches only the first coin. Each later coin is queued by the start of the one
                // before it.
                mHandler.sendEmptyMessage(SpeakingActivity.MyHandler.MSG_FLY_COIN)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        animatorSet.play(alphaAnimator1).with(translateCoinNumYAnimator)
        animatorSet.start()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        backActionRecord()
    }

    /**
     * Releases the recorder and timer. Clearing the handler stops a pending end-screen launch or
     * coin step from running after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        mSpeakingManager.release()
        mTimingUtil.stopTiming()
        // 移除所有消息
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onStop() {
        super.onStop()
        // Recording is stopped whenever the screen leaves the foreground.
        mSpeakingManager.stopRecord3()
    }

    override fun bindLayout(): Int {
        return R.layout.activity_speaking
    }

    override fun provideViewModel(): Class<SpeakingViewModel> {
        return SpeakingViewModel::class.java
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mAddCoinLiveData.observe(this, Observer {
            // The server total already includes this batch, and each coin still flying adds one
            // as it lands.
            mCoinCnt = it.coinCnt - (starNum - mEndOfAnimationCoinNum)
            tvCoin.text = mCoinCnt.toString()
        })
    }

    override fun initData() {
        mLinkData = DalvaLorManager.getCurrentLinkData()
        mLinkResourceData = DalvaLorManager.getCurrentLinkResourceData()
        mData = mutableListOf()
        // Type 0 resources become sentence pages and type 1 supplies the cover image. If there are
        // several type 1 entries, the last picUrl wins. Any other type is ignored.
        mLinkResourceData.forEach {
            if (it.type == 0) {
                mData.add(it)
            }
            if (it.type == 1) {
                mCoverUrl = it.picUrl
            }
        }

        // Set before the pager is built because onPageSelected does not fire for the initial page.
        tvTitle.text = "1/${mData.size}"
        initViewPager()

        // 注册StarInfoBean的获取，触发显示动画
        LiveEventBus2.get().with("show_star", StarInfoBean::class.java).observe(this, Observer {
            mShowStarPosition = it.position
            // The counter's position is read when the event arrives, so coins fly to where tvCoin
            // is at that moment.
            val location = IntArray(2)
            tvCoin.getLocationInWindow(location)
            mCoinEndX = location[0]
            mCoinEndY = location[1]
            // The coins are created and animated before the server request, so the animation does
            // not wait on the network. The response then corrects the counter through
            // mAddCoinLiveData.
            initCoinView(it.starNum)
            mViewModel.addCoin(it.starNum,
                DalvaLorManager.getCourseDetailId(),
                DalvaLorManager.getCurrentLinkData().id)
        })

        // 注册跳下一个句子
        LiveEventBus2.get().with("next_question").observe(this, Observer {
            // A payload that is not a File becomes null. The page can still advance, just without
            // storing a recording.
            toNext(it as? File)
        })
    }

    override fun initView() {
        // 保持屏幕长亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mStartPageSpendTime = intent.getLongExtra("spend_time", 0L)
        // Starts this screen's timing, which is paused again just before the end screen is
        // launched.
        mTimingUtil.restartTiming()

        mSpeakingManager.init()
        mSpeakingManager.setCourseDetailId(DalvaLorManager.getCourseDetailId())
        // The local coin count starts from the session value. Flying coins and server responses
        // adjust it afterwards.
        mCoinCnt = UserSession.CoinManager.getCoinCount()
        tvCoin.text = mCoinCnt.toString()

        ivLeft.setOnClickListener {
            backActionRecord()
            finish()
        }
    }

    /**
     * Creates count hidden 24 dp coin views in the bottom-right of flReward and appends them to
     * mCoinViews. It sets starNum to count and starts the banner step. For example, count 3 adds
     * three stacked coins and shows "+3".
     */
    private fun initCoinView(count: Int) {
        starNum = count
        for (i in 1..count) {
            val dip24 = ScreenUtils.dp2px(24f)
            val imageView = ImageView(mContext)
            val layoutParams = RelativeLayout.LayoutParams(dip24, dip24)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            layoutParams.setMargins(
                0,
                0,
                ScreenUtils.dp2px(70f),
                ScreenUtils.dp2px(100f) + 100
            )

            imageView.layoutParams = layoutParams
            imageView.setImageResource(R.drawable.def_hippo_coin)
            flReward.addView(imageView)
            imageView.visibility = View.INVISIBLE
            mCoinViews.add(imageView)
        }
        tvCoinCount.text = "+$count"
        mHandler.sendEmptyMessage(MyHandler.MSG_START_COIN_ANIMATION)
    }

    /**
     * Moves a coin from its screen position to the counter's window position. GameCoinDialog's
     * evaluator gets a middle point at the counter's x and the coin's starting y.
     */
    private fun startCoinFlyAnimation(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val startPoint = PointF(location[0].toFloat(), location[1].toFloat())
        val endPoint = PointF(mCoinEndX.toFloat(), mCoinEndY.toFloat())
        val processPoint = PointF(
            mCoinEndX.toFloat(),
            location[1].toFloat()
        )
        val animator = ValueAnimator.ofObject(GameCoinDialog.PointFTypeEvaluator(processPoint), startPoint, endPoint)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
                view.visibility = View.VISIBLE
                // Each coin's start schedules the next one 200 ms later. Three coins therefore
                // launch at 0, 200 and 400 ms and land at 1000, 1200 and 1400 ms.
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_FLY_COIN, 200)
            }

        })
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            // Each landing adds one to the counter. The mAddCoinLiveData observer subtracted the
            // coins still in flight, so once all have landed the counter matches the server total.
            override fun onAnimationEnd(animator: Animator) {
                mCoinCnt++
                tvCoin.text = "$mCoinCnt"
                flReward.removeView(view)
                mEndOfAnimationCoinNum++
                if (mEndOfAnimationCoinNum == starNum) {
                    mHandler.sendEmptyMessage(MyHandler.MSG_COINS_DONE)
                    mEndOfAnimationCoinNum = 0
                    starNum = 0
                }
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        animator.addUpdateListener {
            val pointF = it.animatedValue as PointF
            // The view keeps its layout position, so the animated point is applied as an offset
            // from the start point.
            view.translationX = pointF.x - startPoint.x
            view.translationY = pointF.y - startPoint.y
        }
        animator.duration = 1000
        animator.start()
    }


    /**
     * Stores the recording, if any, under the current page. On a sentence page it advances only
     * when nothing is playing or recording, the star event was for this page, and the page has at
     * least one star. On the last page it saves the time and opens the end screen after one
     * second.
     */
    private fun toNext(file: File?) {
        file?.let { mRecordFileMap.put(mCurrentPosition, it) }

        // For example, with 4 sentences there are 5 fragments: positions 0 to 3 take this branch
        // and position 4, the cover, takes the else branch.
        if (mCurrentPosition < mFragmentList.size-1) {

            if (!mFragmentList[mCurrentPosition].mMediaPlayerManager.isPlaying && !mFragmentList[mCurrentPosition].mIsRecording &&
                (mShowStarPosition == mCurrentPosition && mFragmentList[mCurrentPosition].starCount > 0)) {
                vpSpeaking.setCurrentItem(mCurrentPosition+1, true)
            }
        } else {
            mTimingUtil.pauseTiming()

            DalvaLorManager.saveLinkTotalSpendTime(mTimingUtil.getTimingTime() + mStartPageSpendTime)

            mHandler.postDelayed({
                val intent = Intent(this, SpeakingEndActivity::class.java)
                intent.putExtras(bundleOf("list" to mRecordList, "star_total" to mStarTotal,"size" to mData.size, "title" to mLinkResourceData[0].title))
                startActivityForResult(intent, -1)
                finish()
            } ,1000)

        }
    }

    class MyHandler(activity: SpeakingActivity) : Handler() {
        private val mReference: WeakReference<SpeakingActivity> = WeakReference(activity)
        /**
         * Index of the next coin to fly. It keeps counting across batches, just as mCoinViews
         * keeps growing with each batch.
         */
        private var mCoinPosition = 0

        companion object {
            const val MSG_START_COIN_ANIMATION = 0x01
            const val MSG_FLY_COIN = 0x02
            const val MSG_COINS_DONE = 0x03
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // If the activity is gone, the message is dropped.
            val activity = mReference.get() ?: return
            when (msg.what) {
                MSG_START_COIN_ANIMATION -> {
                    activity.startCoinAnimation()
                }

                MSG_FLY_COIN -> {
                    // When no coin is left to launch, the chain stops.
                    if (mCoinPosition < activity.mCoinViews.size) {
                        activity.startCoinFlyAnimation(activity.mCoinViews[mCoinPosition])
                        mCoinPosition++
                    }
                }

                MSG_COINS_DONE -> {
                    // The dismiss event is posted only if every created coin has been launched.
                    if (mCoinPosition == activity.mCoinViews.size) {
                        LiveEventBus2.get().with("has_show_star_dialog_dismiss", Boolean::class.java)
                            .postValue(true)
                    }
                }
            }
        }

    }
}
