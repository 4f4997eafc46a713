/*
 * Shows a unit test report and, when opened from a test, plays a coin reward sequence. The view
 * model loads the report. The observer fills a RecyclerView header with the portrait, name, stars
 * and earned coins, and lists the chapter reports. Buttons open answer review or take a screenshot
 * that is shared to WeChat. In test-entry mode a coin banner slides in, one ImageView per earned
 * coin is added to the window's decor view, and each coin flies to the coin total, launched one at
 * a time by MyHandler messages. The banner then slides out and addCoin credits the coins.
 * mCoinPosition and mAllCoinViews are shared between the handler and the animation code, and
 * initCoinViews must fill the list before the first MSG_FLY_COIN.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.config.UserSession
import app.download.LiveEventBus2
import app.oss.analytics.UmengAnalytics
import app.dalvalor.DalvaLorManager
import wechat.api.WechatShare
import app.utils2.ImageLoader
import app.utils2.QrCodeBitmaps
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener as singleOnClick
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.ShareDialogFragment
import com.melledor.common.entity.UnitTestReportBean
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.adapter.TestReportAdapter
import com.melledor.hippo.ui.mycourse.dialog.GameCoinDialog
import com.melledor.hippo.ui.mycourse.viewmodel.TestReportViewModel
import com.melledor.hippo.ui.mycourse.widget.TestReportItemDecoration
import kotlinx.android.synthetic.main.activity_test_report.*
import kotlinx.android.synthetic.main.item_test_report_head_user.ivCoin
import java.lang.ref.WeakReference

class TestReportActivity : ACZBaseVMActivity<TestReportViewModel>() {
    private lateinit var mTestReportAdapter: TestReportAdapter
    private lateinit var mTvCoinNum: TextView
    private lateinit var mSbStar: StarBar
    private lateinit var mIvHeadPic: ImageView
    private lateinit var mTvEnName: TextView
    /**
     * Read from the "is_test_enter" extra; only when it is true does the report observer start the
     * coin sequence.
     */
    private var mIsTestEnter = false
    /**
     * Latest report from the view model. Before it arrives, readers fall back to defaults: a null
     * report id, 1 coin to fly, and 0 coins for addCoin.
     */
    private var mUnitTestReportData: UnitTestReportBean? = null
    private lateinit var mIvCoin: ImageView
    private lateinit var mLlCoin: LinearLayout
    private lateinit var mFlCoin: FrameLayout

    /**
     * Both the enter and the exit banner methods assign this field, so it holds whichever of them
     * ran last.
     */
    private var mCoinDownEnterAnimatorSet: AnimatorSet? = null
    private var mCoinFlyAnimatorSet: AnimatorSet? = null
    /**
     * One ImageView per coin, built by initCoinViews. While it is null, MSG_FLY_COIN does nothing.
     */
    private var mAllCoinViews: MutableList<View>? = null
    /**
     * Counts coins whose flight has ended, so the counter can show a running total.
     */
    private var mEndOfAnimationCoinNum = 0

    /**
     * Holds the activity only through a WeakReference, so delayed messages do not keep it
     * reachable. A message that arrives after the activity is collected is dropped. It is created
     * during field initialisation, so it uses the Looper of the thread that builds the activity.
     */
    class MyHandler(activity: TestReportActivity) : Handler() {
        companion object {
            const val MSG_START_ANIMATION = 1
            const val MSG_FLY_COIN = 2
        }

        private val mReference = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val activity = mReference.get() ?: return
            when (msg.what) {
                MSG_START_ANIMATION -> {
                    activity.startCoinAnimation()
                }
                MSG_FLY_COIN -> {
                    val allCoinViews = activity.mAllCoinViews ?: return
                    // Each message launches the coin at mCoinPosition and then advances the index.
                    // A message that finds every coin launched starts the exit animation instead.
                    // With 0 coins the list is empty, so the first message goes straight to the
                    // exit.
                    if (activity.mCoinPosition < allCoinViews.size) {
                        val target = allCoinViews[activity.mCoinPosition]
                        activity.startCoinFlyAnimation(target)
                        activity.mCoinPosition++
                    } else {
                        //退出动画
                        activity.startCoinExitAnimation()
                    }
                }
            }
        }
    }

    private val mHandler = MyHandler(this)

    private var mCoinPosition = 0
    /**
     * 200 / 0.3 = 666.67, which toLong truncates to 666 ms per coin flight.
     */
    private val mCoinFlyAnimationTime = (200f / 0.3f).toLong()

    /**
     * 50 / 0.6 = 83.33, which truncates to an 83 ms delay between coin launches.
     */
    private val mCoinIntervalTime = (50f / 0.6f).toLong()

    override fun bindLayout(): Int {
        return R.layout.activity_test_report
    }

    override fun initView() {
        mIsTestEnter = intent.getBooleanExtra("is_test_enter", false)
        tvTitle.text = DalvaLorManager.getLessonEnName()
        initRecyclerView()

        // Opens TestActivity in answer-review mode for this report; the id is null if tapped
        // before the report loads. A negative request code means no result is delivered back.
        tvSeeCorrectAnswer.singleOnClick {
            UmengAnalytics.trackEvent(this, "btn_answer")
            val bundle = bundleOf("is_look_answer" to true, "unit_test_report_id" to mUnitTestReportData?.reportId)
            val intent = Intent(this, TestActivity::class.java)
            intent.putExtras(bundle)
            startActivityForResult(intent, -1)
        }

        llShareMyReport.singleOnClick {
            UmengAnalytics.trackEvent(this, "btn_share_test_report")
            // Captures svResult. The resulting file arrives through mScreenShotLiveData, which
            // opens the share dialog.
            mViewModel.screenShot(svResult)
        }

        ivLeft.singleOnClick {
            finish()
        }
    }

    override fun initData() {
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        // The answer arrives through mUnitTestReportLiveData, observed in startObserver.
        mViewModel.getReportData(DalvaLorManager.getCurrentLinkData().courseDetailId)
    }

    override fun startObserver() {
        super.startObserver()
        // Writes to the header fields that initHeadView assigns. A lateinit field read before that
        // assignment throws.
        mViewModel.mUnitTestReportLiveData.observe(this, Observer {
            dismissLoading()
            mUnitTestReportData = it
            //二维码图片
            ImageLoader.loadBitmap(mContext, ivQRCode,
                QrCodeBitmaps.createQrBitmap(it.qrCodeUrl,
                    ScreenUtils.dp2px(72f),
                    ScreenUtils.dp2px(72f)))

            tvCoin.text = it.coinCnt.toString()

            ImageLoader.loadUrl(mContext, mIvHeadPic, it.userInfo.portrait)
            mTvEnName.text = it.userInfo.enName
            mSbStar.setStarMark(it.starCnt)
            // Shows the coins earned in this test as "+N", separate from the tvCoin total.
            mTvCoinNum.text = "+${it.currentStudyCoinCnt}"

            mTestReportAdapter.setNewData(it.chapterReports)

            clShareBottom.visibility = View.VISIBLE
            //刷新一次金币数量
            if (mIsTestEnter) {
                mFlCoin.visibility = View.VISIBLE
                startCoinAnimation()
            }

        })
        // The first argument of shareImageFile is true for the moments target and false for chat,
        // as the inline comments mark.
        mViewModel.mScreenShotLiveData.observe(this, Observer { files ->
            val fragment = ShareDialogFragment.newInstance()
            fragment.setOnViewClick(object : ShareDialogFragment.OnViewClick {
                override fun onPyqClick() {
                    //分享到朋友圈
                    UmengAnalytics.trackEvent(this@TestReportActivity, "btn_share_moment_test_report")
                    WechatShare.shareImageFile(true, files.absolutePath)
                }

                override fun onChatClick() {
                    UmengAnalytics.trackEvent(this@TestReportActivity, "btn_share_friends_test_report")
                    //分享到聊天
                    WechatShare.shareImageFile(false, files.absolutePath)
                }
            })
            fragment.show(supportFragmentManager)
        })

        // The server's coin count from addCoin replaces the running total built up during the coin
        // flights.
        mViewModel.mAddCoinLiveData.observe(this, Observer {
            tvCoin.text =  it.coinCnt.toString()
        })

        // Any "share_success" event on the bus, while this activity is at least started, sends
        // share feedback for the current class schedule and course detail.
        LiveEventBus2.get().with("share_success").observe(this, Observer<Any> {
            //分享成功反馈
            mViewModel.shareFeedback(DalvaLorManager.getClassSchId(), DalvaLorManager.getCourseDetailId())
        })

    }

    //设置RecyclerView
    private fun initRecyclerView() {
        mTestReportAdapter = TestReportAdapter()

        rvResult.layoutManager = LinearLayoutManager(mContext)
        // Adds the header and assigns its view fields before the adapter is attached.
        initHeadView()
        rvResult.addItemDecoration(TestReportItemDecoration())
        rvResult.adapter = mTestReportAdapter


    }

    //添加HeadView
    private fun initHeadView() {
        // Inflated against rvResult without attaching, so the layout params come from the
        // RecyclerView while the adapter owns the header.
        val headView = LayoutInflater.from(mContext).inflate(R.layout.item_test_report_head_user, rvResult, false)
        mTestReportAdapter.addHeaderView(headView)
        mIvHeadPic = headView.findViewById(R.id.ivHeadPic)
        mTvEnName = headView.findViewById(R.id.tvEnName)
        mSbStar = headView.findViewById(R.id.sbStar)
        mTvCoinNum = headView.findViewById(R.id.tvCoinNum)
        mIvCoin = headView.findViewById(R.id.ivCoin)
        mFlCoin = headView.findViewById(R.id.flCoin)
        mLlCoin = headView.findViewById(R.id.llCoin)
    }

    override fun provideViewModel() = TestReportViewModel::class.java

    private fun startCoinAnimation() {
        // The banner starts one banner-height below its place and rises to 0 while fading in over
        // 1000 ms. If the banner is not yet laid out, its height is 0 and it only fades.
        val enterYDown = ObjectAnimator.ofFloat(mLlCoin, "translationY", mLlCoin.height.toFloat(), 0F)
        val alphaEnter = ObjectAnimator.ofFloat(mLlCoin, "alpha", 0f, 1f)
        mCoinDownEnterAnimatorSet = AnimatorSet().apply {
            playTogether(enterYDown, alphaEnter)
            duration = 1000
            // The first listener makes the banner visible when the animation starts. The second,
            // on end, builds the coins and sends the first fly message.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    mLlCoin.visibility = View.VISIBLE
                }

            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    //初始化金币视图的数量
                    initCoinViews()
                    // Hides the header coin icon while its flying copies are on screen.
                    ivCoin.visibility = View.INVISIBLE
                    mFlCoin.visibility = View.VISIBLE
                    //发送翻金币的消息
                    mHandler.sendEmptyMessage(MyHandler.MSG_FLY_COIN)
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }

            })
        }
        mCoinDownEnterAnimatorSet?.start()
    }

    //金币层退出动画
    private fun startCoinExitAnimation() {
        val exitYDownCoinLayout =
            ObjectAnimator.ofFloat(mLlCoin, "translationY", 0F, -mLlCoin.height.toFloat())
        val alphaEnter = ObjectAnimator.ofFloat(mLlCoin, "alpha", 1f, 0f)
        mCoinDownEnterAnimatorSet = AnimatorSet().apply {
            playTogether(exitYDownCoinLayout, alphaEnter)
            duration = 1000
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {
                    mLlCoin.visibility = View.VISIBLE
                }

            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // After the banner hides, the earned coins (0 with no report) are credited for
                    // the course detail and current link. The reply updates tvCoin through
                    // mAddCoinLiveData.
                    mLlCoin.visibility = View.GONE

                    mViewModel.addCoin(mUnitTestReportData?.currentStudyCoinCnt ?: 0,
                        DalvaLorManager.getCourseDetailId(), DalvaLorManager.getCurrentLinkData().id)
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }

            })
        }
        mCoinDownEnterAnimatorSet?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCoinFlyAnimatorSet?.cancel()
        mCoinDownEnterAnimatorSet?.cancel()
    }

    private fun initCoinViews() {
        // A fresh list on each call, so coins from an earlier run are no longer referenced here.
        mAllCoinViews = mutableListOf()
        //窗口坐标
        val originalInScreen = IntArray(2)
        // Window coordinates of the banner, used as margins so each coin starts over the banner's
        // top-left corner.
        mLlCoin.getLocationInWindow(originalInScreen)
        //金币数量
        val coinNum = mUnitTestReportData?.currentStudyCoinCnt ?: 1
        for (i in 0 until coinNum) {
            val coin = ImageView(mContext)
            // Coins are 28dp square; the flight shrinks them by 23/28.
            val coinParams = FrameLayout.LayoutParams(ScreenUtils.dp2px(28f), ScreenUtils.dp2px(28f))
            coinParams.leftMargin = originalInScreen[0]
            coinParams.topMargin = originalInScreen[1]
            coin.layoutParams = coinParams
            coin.scaleType = ImageView.ScaleType.CENTER_CROP
            coin.setImageResource(R.drawable.def_hippo_coin)
            val decorView = window.decorView as ViewGroup
            decorView.addView(coin)
            mAllCoinViews?.add(coin)
        }
    }

    private fun startCoinFlyAnimation(target: View) {
        val locations = IntArray(2)
        // The path runs from the coin's on-screen position to the window position of tvCoin.
        target.getLocationOnScreen(locations)

        val coinNumView = this.tvCoin

        val coinTargetLocations = IntArray(2)
        coinNumView.getLocationInWindow(coinTargetLocations)

        val startPoint = PointF(locations[0].toFloat(), locations[1].toFloat())
        val endPoint = PointF(coinTargetLocations[0].toFloat(), coinTargetLocations[1].toFloat())
        // The control point takes the counter's x and the coin's starting y, and goes to
        // GameCoinDialog.PointFTypeEvaluator with both ends.
        val controlPoint = PointF(coinTargetLocations[0].toFloat(), locations[1].toFloat())

        //金币飞向金币数量
        val valueAnimator =
            ValueAnimator.ofObject(GameCoinDialog.PointFTypeEvaluator(controlPoint), startPoint, endPoint)
                .apply {
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Example: if UserSession holds 100 coins, the counter shows 103 after
                            // three coins have landed.
                            mEndOfAnimationCoinNum++
                            if (!isFinishing) {
                                tvCoin.text = (UserSession.getCoinCount() + mEndOfAnimationCoinNum).toString()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                            // Schedules the next launch 83 ms after this flight starts, so flights
                            // overlap. It stops scheduling once mCoinPosition reaches the number
                            // of coins.
                            if (mCoinPosition < (mAllCoinViews?.size ?: 0)) {
                                mHandler.sendEmptyMessageDelayed(
                                    MyHandler.MSG_FLY_COIN,
                                    mCoinIntervalTime
                                )
                            }
                        }

                    })
                    addUpdateListener { animation ->
                        val position = animation.animatedValue as PointF

                        // Translation is relative to the start point because the margins already
                        // place the coin there.
                        target.translationX = position.x - startPoint.x
                        target.translationY = position.y - startPoint.y

                    }
                    duration = mCoinFlyAnimationTime
                }

        //透明度
        val alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", 1f, 0.3f)
            .also {
                it.duration = mCoinFlyAnimationTime
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    // Each coin is removed from the decor view when its 666 ms fade ends.
                    override fun onAnimationEnd(animation: Animator) {
                        val decorView = window.decorView as ViewGroup
                        decorView.removeView(target)
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
            }
        //缩放
        val scaleXAnimator = ObjectAnimator.ofFloat(target, "scaleX", 1f, 23f / 28f)
        val scaleYAnimator = ObjectAnimator.ofFloat(target, "scaleY", 1f, 23f / 28f)
        // The two scale animators have no duration set, so they use the ObjectAnimator default of
        // 300 ms. They finish before the 666 ms path and fade.
        AnimatorSet().apply {
            playTogether(valueAnimator, alphaAnimator, scaleXAnimator, scaleYAnimator)
        }.start()
    }
}
