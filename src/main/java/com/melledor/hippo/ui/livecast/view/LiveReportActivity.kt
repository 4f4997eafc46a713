/*
 * Shows a live-class report screen and drives the button that leads to the next live-class step.
 * initData reads the intent extras, which decide between test mode and the regular report. Every
 * onResume fetches the report through LiveReportVM, and the observers in startObserver pass the
 * result to bindReport, which fills the views and restarts the countdown. Each countdown tick
 * stores the new timestamp and calls refreshEnterButton, which rewires tvNext for the current live
 * state. Sharing runs in order: screenshot, WechatShare, a "share_success" bus event, share
 * feedback, and finally the coin animation.
 */
package com.melledor.hippo.ui.livecast.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.config.UserSession
import app.download.LiveEventBus2 as LiveDataBus
import app.download.ToastUtil
import app.log.ErrorLogUtil
import app.net.ApiException
import app.oss.analytics.UmengAnalytics
import app.utils2.ImageLoader
import app.utils2.PackageUtils
import app.utils2.QrCodeBitmaps
import app.utils2.ScreenUtils
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.LiveReportBean
import com.melledor.common.network.BaseResult
import com.melledor.common.widget.CoinFlyLayout
import com.melledor.common.widget.CountDownView
import com.melledor.hippo.R
import com.melledor.hippo.ui.livecast.LiveStateCalculator
import com.melledor.hippo.ui.livecast.viewmodel.LiveReportVM
import com.melledor.utils.PermissionPageUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.activity_live_report.*
import java.lang.ref.WeakReference
import wechat.api.WechatShare

/**
 * Implements the countdown listener so cdCountDown can push each tick to onCountDown; the base
 * class supplies mViewModel from provideViewModel.
 */
class LiveReportActivity : ACZBaseVMActivity<LiveReportVM>(), CountDownView.OnCountdownListener {
    private var classSchId = 0
    private var classCampId = 0
    private var roomId = 0
    private var courseDetailId = 0
    private var actionUrl: String? = null
    private var playUrl: String? = null
    private var roomName = ""
    private var startTime: Long = 0
    /**
     * LiveRoomActivity is started with this code; onActivityResult closes this screen only when
     * the room returns this code with RESULT_OK.
     */
    private val liveRoomRequestCode = 100

    private var coinCount = 0
    /**
     * 1 means the share reward was already granted. bindReport copies it from the server, and the
     * feedback observer sets it to 1; the "share_success" observer sends feedback only while it is
     * 0.
     */
    private var shared = 0
    /**
     * refreshEnterButton reads the last bound report and this timestamp; while the report is null
     * it does nothing.
     */
    private var reportResult: BaseResult<LiveReportBean>? = null
    private var currentTimestamp: Long = 0
    private var isTest : Boolean = false//试听时调用另一个接口刷新UI
    override fun bindLayout(): Int {
        return R.layout.activity_live_report
    }

    override fun initData() {
        // Missing extras fall back to 0 or false, so a launch without them requests the report
        // with zero ids.
        classSchId = intent.getIntExtra("class_sch_id",0)
        classCampId = intent.getIntExtra("class_camp_id",0)
        roomId = intent.getIntExtra("class_room_id",0)
        isTest = intent.getBooleanExtra("class_is_test",false)
        // Test mode hides the bottom bar and later fetches the report by room id rather than by
        // schedule and camp.
        if(isTest){
            llBottom.visibility = View.GONE
        }else{
            llBottom.visibility = View.VISIBLE
        }

    }

    override fun initView() {
        ivBack.setOnClickListener { onBackPressed() }
        cdCountDown.setOnCountdownListener(this)
        // Seeded from the session; the coin animation raises this local count once per coin it
        // shows.
        coinCount = UserSession.coinCount
        tvCoin.text = coinCount.toString()

    }


    override fun provideViewModel(): Class<LiveReportVM> {
        return LiveReportVM::class.java
    }

    /**
     * Copies the report into views and fields, then restarts the countdown and recomputes the
     * button from the report's server timestamp.
     */
    private fun bindReport(x: BaseResult<LiveReportBean>) {
        //课程
        ImageLoader.loadUrl(this, ivReportCover, x.data.coverHPhoto)
        //头像
        ImageLoader.loadUrl(this, msvAvatar,  x.data.userInfo.portrait)
        //名字
        tvName.text = x.data.userInfo.enName
        //学习天数
        tvDays.text = x.data.studyStats.hasLessonCnt.toString()
        //总朗读句子数
        tvTotalRead.text = x.data.studyStats.totalSpeakTimes.toString()
        //当前课程朗读句子数
        tvReads.text = x.data.studyStats.currentSpeakTimes.toString()
        //二维码
        val qr = QrCodeBitmaps.createQrBitmap(
            x.data.qrCodeUrl + "&channelId=23527&referrerId="
                    + UserSession.userId ,
            ScreenUtils.dp2px(70f), ScreenUtils.dp2px(70f)
        )
        // The QR payload is qrCodeUrl with the channel and the current user id appended using "&",
        // so they join any query string already in that URL; the bitmap is 70dp square.
        ivQRCode.setImageBitmap(qr)
        // actionUrl and playUrl change only when both liveInfo and classConfig are present;
        // otherwise the earlier values, initially null, go into the playback bundle.
        if (x.data.liveInfo != null && x.data.liveInfo!!.classConfig != null) {
            actionUrl = x.data.liveInfo!!.classConfig!!.actionUrl
            playUrl = x.data.liveInfo?.classConfig!!.videoUrlLinux
        }
        courseDetailId = x.data.courseDetailId
        roomName = x.data.enName
        shared = x.data.shared
        if(shared == 1){
            tvShareAddCoin.visibility = View.GONE
        }else{
            tvShareAddCoin.visibility = View.VISIBLE
        }
        // The listener is set again on every bind; a click captures nsvView, and the file arrives
        // through mScreenShotLiveData.
        llShareContainer.setOnClickListener {
            UmengAnalytics.trackEvent(this@LiveReportActivity,"btn_tv_circel")
            mViewModel.screenShot(nsvView)
        }
        reportResult = x
        currentTimestamp = x.currentTimestamp
        // Stopping first makes each new bind restart the countdown from this report's timestamp.
        cdCountDown.stop()
        cdCountDown.start(x.currentTimestamp)
        // Called at once so the button matches the state before the first tick arrives.
        refreshEnterButton()
    }

    /**
     * Maps the calculator's "state" to button behaviour. In state 0 the button only shows a toast,
     * in 1 it opens the cover page, in 2 and 3 it checks entry to the room, and in 4 it opens
     * playback. Any other value leaves tvNext as it was. For states 1 to 3 the map must hold
     * "roomId" as Int and "startTime" as Long, or the casts throw.
     */
    private fun refreshEnterButton() {
        reportResult?.let {
           val statusMap = LiveStateCalculator.getLiveState(currentTimestamp,it.data.classDate,it.data.liveInfo?.liveRooms)
            when(statusMap["state"]){
                //未开始
                0 ->{
                    tvNext.text = getString(R.string.live_next)
                    tvNext.setOnClickListener {
                        UmengAnalytics.trackEvent(this@LiveReportActivity,"btn_tv_nextlive")
                        ToastUtil.showIconToast(getString(R.string.live_not_start))}
                }
                //进入封面页
                1 -> {
                    // Overwrites the roomId from the intent; later entry checks, playback and
                    // test-mode fetches in onResume use this value.
                    roomId = statusMap["roomId"] as Int
                    startTime = statusMap["startTime"] as Long
                    tvNext.text = getString(R.string.live_next)
                    tvNext.setOnClickListener {
                        UmengAnalytics.trackEvent(this@LiveReportActivity,"btn_tv_nextlive")
                        val intent = Intent(this, LiveCoverActivity::class.java)
                        intent.putExtra("class_sch_id",classSchId)
                        intent.putExtra("class_camp_id",classCampId)
                        startActivity(intent)
                    }
                }
                //可进入直播间
                2,
                3 -> {
                    roomId = statusMap["roomId"] as Int
                    startTime = statusMap["startTime"] as Long
                    tvNext.text = getString(R.string.live_enter_room)
                    tvNext.setOnClickListener {
                        UmengAnalytics.trackEvent(this@LiveReportActivity,"btn_tv_live")
                        // Entry needs RECORD_AUDIO. If it is granted, checkEnter answers through
                        // mCheckLiveData or mCheckErrorLiveData. If it is denied and no rationale
                        // may be shown, a dialog points to settings; a plain denial does nothing.
                        rxPermissions.requestEach(Manifest.permission.RECORD_AUDIO)
                            .subscribe {
                                if (it.granted) {
                                    mViewModel.checkEnter(0,classSchId,classCampId,roomId)
                                }else if(!it.shouldShowRequestPermissionRationale){
                                    showPermissionDialog()
                                }
                            }
                    }
                }
                //回放
                4  -> {
                    tvNext.text = getString(R.string.live_enter_playback)
                    tvNext.setTextColor(ContextCompat.getColor(this,R.color.text_headline))
                    tvNext.setOnClickListener {
                        UmengAnalytics.trackEvent(this@LiveReportActivity,"btn_tv_playback")
                        rxPermissions.requestEach(Manifest.permission.RECORD_AUDIO)
                            .subscribe {
                                if (it.granted) {
                                    // Built from the fields set by bindReport and
                                    // refreshEnterButton, so playback gets whatever the last bind
                                    // and the last tick stored.
                                    val bundle = bundleOf(
                                        "class_action_url" to actionUrl,
                                        "class_play_url" to playUrl,
                                        "class_room_id" to roomId,
                                        "class_sch_id" to classSchId,
                                        "class_camp_id" to classCampId,
                                        "course_detail_Id" to courseDetailId,
                                        "class_room_name" to roomName
                                    )
                                    val intent = Intent(this, LivePlaybackActivity::class.java)
                                    if (bundle != null) {
                                        intent.putExtras(bundle)
                                    }
                                    startActivityForResult(intent, -1)
                                }else if(!it.shouldShowRequestPermissionRationale){
                                    showPermissionDialog()
                                }
                            }
                    }
                }
            }
        }

    }

    /**
     * Each tick moves the clock forward and re-evaluates the state, so the button changes on its
     * own when the live window opens.
     */
    override fun onCountDown(curTimeStamp: Long) {
        currentTimestamp = curTimeStamp
        refreshEnterButton()
    }


    /**
     * Adds a coin overlay to the decor view and animates it from tvShareAddCoin toward llCoin.
     * Each coin adds one to the shown count. At the end it reports the reward for this course
     * detail and removes the overlay.
     */
    private fun showCoinFly(){
        val coinFlyLayout = CoinFlyLayout(this)
        coinFlyLayout.setListener(object : CoinFlyLayout.OnCoinFlyListener{
            override fun onStart() {
                llCoin.visibility = View.VISIBLE
            }

            override fun onEach() {
                coinCount++
                tvCoin.text = coinCount.toString()
            }

            override fun onEnd() {
                mViewModel.requestAddCoin(3, courseDetailId)
                llCoin.visibility = View.GONE
                tvShareAddCoin.visibility = View.GONE
                (window.decorView as ViewGroup).removeView(coinFlyLayout)
            }
        })
        (window.decorView as ViewGroup).addView(coinFlyLayout)
        coinFlyLayout.show(tvShareAddCoin,llCoin,3,200)
    }

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * destroyed activity reachable; it returns early once the activity has been collected.
     */
    @SuppressLint("HandlerLeak")
    class ActivityHandler(activity: LiveReportActivity) : Handler() {
        private val activityRef: WeakReference<LiveReportActivity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            when (msg.what) {
            }
        }
    }

    /**
     * Created when the activity is constructed, before any click handler set by refreshEnterButton
     * uses it.
     */
    private val rxPermissions = RxPermissions(this)
    private val handler = ActivityHandler(this)
    private val permissionPageUtils = PermissionPageUtils(this, PackageUtils.getPackageName())
    /**
     * The right button opens the app's permission settings page through PermissionPageUtils; the
     * left button adds no action.
     */
    private fun showPermissionDialog() {
        CommonDialogFragment.newInstance("", getString(R.string.record_permissions_setting), "取消", getString(R.string.go_to_setting))
            .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                override fun rightClick() {
                    permissionPageUtils.open()
                }

                override fun leftClick() {
                }
            }).show(supportFragmentManager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == liveRoomRequestCode && resultCode == RESULT_OK){
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the countdown so no more ticks reach refreshEnterButton after the screen is
        // gone.
        cdCountDown.release()
    }

    /**
     * Fetches again on every resume, so returning from the room, playback or settings refreshes
     * the report, the shared flag and the button.
     */
    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
            .titleBar(flTitle)
            .statusBarDarkFont(true)
            .navigationBarEnable(false)
            .init()
        applyScreenSettings()
        if(isTest){
            mViewModel.getTestRoomReportInfo(roomId)
        }else{
            mViewModel.getReportInfo(classSchId,classCampId)
        }
    }

    override fun startObserver(){
        super.startObserver()
        // A successful fetch closes the progress dialog and rebinds the whole report.
        mViewModel.mReportLiveData.observe(this, Observer{
            hideProgressDialog()
            bindReport(it)
        })
        // A failed report fetch only closes the progress dialog, so the views keep their previous
        // content.
        mViewModel.mException.observe(this, Observer{
            hideProgressDialog()
        })
        // After a successful check, opens the live room with the server's classConfig, the
        // startTime stored by refreshEnterButton and the roomName from bindReport. It uses
        // videoUrl, while playback uses videoUrlLinux.
        mViewModel.mCheckLiveData.observe(this, Observer{
            val bundle = bundleOf(
                "class_action_url" to it.classConfig.actionUrl,
                "class_play_url" to it.classConfig.videoUrl,
                "class_room_id" to it.roomId,
                "class_sch_id" to it.classSchId,
                "class_camp_id" to it.classCampId,
                "course_detail_Id" to it.courseDetailId,
                "class_start_time" to startTime,
                "class_room_name" to roomName
            )
            val intent = Intent(this, LiveRoomActivity::class.java)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            startActivityForResult(intent, liveRoomRequestCode)


        })
        // An ApiException is routed by errorCode to a dialog naming the code, no action at all, a
        // dialog with the server message, or a toast plus an error log. Any other throwable is
        // only logged.
        mViewModel.mCheckErrorLiveData.observe(this, Observer{
            if (it is ApiException) {
                when (it.errorCode) {
                    80020001, 80020002, 80020003, 80020004, 80020005, 80020006, 80020013 ->
                        CommonDialogFragment.newInstance(
                            "",
                            getString(R.string.live_sch_change, it.errorCode),
                            "",
                            getString(R.string.live_i_know)
                        )
                            .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                                override fun leftClick() {

                                }

                                override fun rightClick() {
                                }
                            }).show(supportFragmentManager)
                    // These two codes are consumed with no UI and no log.
                    80020007, 80020008 -> {
                    }
                    80020014 -> {
                        CommonDialogFragment.newInstance(
                            "在线设备冲突",
                            it.errorMessage,
                            "",
                            getString(R.string.live_i_know)
                        )
                            .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                                override fun leftClick() {

                                }

                                override fun rightClick() {
                                }
                            }).show(supportFragmentManager)
                    }
                    80020009 -> {
                        ToastUtil.showIconToast(getString(R.string.live_enter_error ,it.errorCode))
                        ErrorLogUtil
                            .saveErrorLog(3, 30012, "80020009 上课文件缺失", "courseDetailId="
                                    + courseDetailId, courseDetailId = courseDetailId)
                    }
                    else -> {
                        ToastUtil.showIconToast(it.errorMessage)
                        ErrorLogUtil
                            .saveErrorLog(3, 30012,it.errorCode
                                    .toString() + " " + "其他接口请求失败", "courseDetailId="
                                    + courseDetailId, courseDetailId = courseDetailId)

                    }
                }


            } else {
                ErrorLogUtil
                    .saveErrorLog(3, 30012,it
                        .message+" "+"其他接口请求失败", "courseDetailId="
                            + courseDetailId, courseDetailId = courseDetailId)
            }
        })
        // shared is set before the animation starts, so a later "share_success" event does not
        // send feedback a second time.
        mViewModel.mShareFeedBackLiveData.observe(this, Observer{
            if(it){
                shared = 1
                showCoinFly()
            }
        })
        mViewModel.mScreenShotLiveData.observe(this, Observer {
            WechatShare.shareImageFile(true, it.absolutePath)
        })
        // Fired after a WeChat share succeeds; feedback is sent only if the report was not already
        // shared.
        LiveDataBus.get().with("share_success").observe(this, Observer {
            if(shared == 0) {
                mViewModel.shareFeedBack(classSchId,courseDetailId)
            }
        })
    }


}
