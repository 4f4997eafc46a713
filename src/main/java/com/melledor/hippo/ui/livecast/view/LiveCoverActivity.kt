/*
 * Drives a live-class cover screen. initData sends the intent's schedule and camp ids to
 * LiveCoverVM, and the mInfoLiveData observer fills the views, caches URLs and ids, and restarts
 * cdCountDown from the server timestamp. Each countdown tick comes back through onCountDown, which
 * stores the time and re-derives the enter button's look and click action from
 * LiveStateCalculator. Live entry asks for RECORD_AUDIO, then calls checkEnter; its success
 * observer launches LiveRoomActivity with REQ_LIVE_ROOM and its error observer maps error codes to
 * toasts, dialogs or error logs. A RESULT_OK return from that room closes this screen.
 */
package com.melledor.hippo.ui.livecast.view

import android.Manifest
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.LiveDetailBean
import com.melledor.common.network.BaseResult
import com.melledor.common.widget.CountDownView
import app.log.ErrorLogUtil
import app.net.ApiException
import app.download.ToastUtil
import app.oss.analytics.UmengAnalytics
import com.melledor.hippo.ui.livecast.LiveStateCalculator
import com.melledor.hippo.R
import com.melledor.hippo.ui.livecast.adapter.LiveRoomInfoAdapter
import com.melledor.hippo.ui.livecast.viewmodel.LiveCoverVM
import app.utils2.ImageLoader
import app.utils2.PackageUtils
import com.melledor.utils.PermissionPageUtils
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_live_cover.*

class LiveCoverActivity : ACZBaseVMActivity<LiveCoverVM>(), CountDownView.OnCountdownListener {

    /**直播课房间id*/
    private var mRoomId = 0
    /**直播课开始时间*/
    private var mRoomStartTime = 0L
    /**课程表id*/
    private var mClassSchId = 0
    /**训练营id*/
    private var mClassCampId = 0
    /**课程详情id*/
    private var mCourseDetailId = 0
    // Set from classConfig.actionUrl in the info observer and passed on as "class_action_url";
    // stays null until the first result arrives.
    private var mActionUrl: String? = null
    /**视频地址*/
    private var mVideoUrl: String? = null
    /**直播课房间列表适配器*/
    private lateinit var mAdapter: LiveRoomInfoAdapter
    /**直播课数据*/
    private var mLiveDetailResult: BaseResult<LiveDetailBean>? = null
    /**当前时间戳*/
    private var mCurrentTimestamp: Long = 0
    /**权限工具类*/
    private val rxPermissions = RxPermissions(this)
    /**直播间请求码*/
    private val REQ_LIVE_ROOM = 100
    /** 房间名称 */
    private var mRoomName = ""
    /**跳转到系统权限页面*/
    private val ppu = PermissionPageUtils(this, PackageUtils.getPackageName2())

    /**
     * 刷新按钮状态
     */
    private fun refreshLiveState() {
        // The room list gets the new time before the null check, so it refreshes even before any
        // live detail is cached.
        mAdapter.refreshTime(mCurrentTimestamp)
        // Ticks that arrive before the first info result stop here, and the button keeps whatever
        // state it had.
        mLiveDetailResult?.let { result ->
            val stateMap = LiveStateCalculator.getLiveState(
                mCurrentTimestamp,
                result.data.classDate,
                result.data.liveInfo?.liveRooms
            )
            // The listener is replaced on every call, so the latest tick's state always decides
            // what a tap does. States 0 and 1 give a gray button that only toasts, 2 and 3 enable
            // live entry, 4 switches to playback, and any other value leaves the button unchanged.
            when (stateMap["state"]) {
                0, 1 -> {
                    tvEnterLive.setBackgroundResource(R.drawable.live_shape_bg_gray_button)
                    tvEnterLive.text = getString(R.string.live_enter_room)
                    tvEnterLive.setOnClickListener { ToastUtil.showIconToast(getString(R.string.live_not_start)) }
                }
                2, 3 -> {
                    // For states 2 and 3 the map must hold an Int under "roomId" and a Long under
                    // "startTime"; the unchecked casts throw otherwise.
                    mRoomId = stateMap["roomId"] as Int
                    // Read later by the mCheckLiveData observer as "class_start_time", so the room
                    // start sent is the one from the last tick before the check returned.
                    mRoomStartTime = stateMap["startTime"] as Long
                    tvEnterLive.setBackgroundResource(R.drawable.live_shape_bg_yellow_button)
                    tvEnterLive.text = getString(R.string.live_enter_room)
                    tvEnterLive.setOnClickListener {
                        // The event is counted on every tap, whether or not the permission is then
                        // granted.
                        UmengAnalytics.trackEvent(this,"btn_tv_live1")
                        //进入直播间
                        rxPermissions
                            .requestEach(Manifest.permission.RECORD_AUDIO)
                            .subscribe(object : Consumer<Permission> {
                                // requestEach emits one Permission per requested name; with only
                                // RECORD_AUDIO asked for, this runs once per tap.
                                override fun accept(t: Permission) {
                                    if (t.granted) {
                                        // The room is not opened here; the server check answers
                                        // through mCheckLiveData on success or mCheckErrorLiveData
                                        // on failure.
                                        mViewModel.checkEnter(
                                            0,
                                            mClassSchId,
                                            mClassCampId,
                                            mRoomId
                                        )
                                    } else if (!t.shouldShowRequestPermissionRationale) {
                                        // Only a denial for which no rationale should be shown
                                        // leads to the settings dialog; an ordinary denial does
                                        // nothing.
                                        showSetDialog()
                                    }
                                }
                            })
                    }
                }
                4 -> {
                    tvEnterLive.setBackgroundResource(R.drawable.live_shape_bg_yellow_button)
                    tvEnterLive.text = getString(R.string.live_enter_playback)
                    tvEnterLive.setOnClickListener {
                        rxPermissions
                            .requestEach(Manifest.permission.RECORD_AUDIO)
                            .subscribe(object : Consumer<Permission> {
                                override fun accept(t: Permission) {
                                    if (t.granted) {
                                        // Unlike live entry, the playback event is counted only
                                        // after the permission is granted.
                                        UmengAnalytics.trackEvent(
                                            this@LiveCoverActivity,
                                            "btn_tv_playback1"
                                        )
                                        // Same keys as the long-press path; mRoomId is whatever
                                        // the last state 2 or 3 tick set, or 0 if there was none.
                                        val bundle = bundleOf(
                                            "class_action_url" to mActionUrl,
                                            "class_play_url" to mVideoUrl,
                                            "class_room_id" to mRoomId,
                                            "class_sch_id" to mClassSchId,
                                            "class_camp_id" to mClassCampId,
                                            "course_detail_Id" to mCourseDetailId,
                                            "class_room_name" to mRoomName
                                        )
                                        // Playback opens from the cached fields without a server
                                        // check.
                                        val intent = Intent(this@LiveCoverActivity, LivePlaybackActivity::class.java)
                                        intent.putExtras(bundle)
                                        // A negative request code means no result is delivered, so
                                        // returning from playback never reaches onActivityResult.
                                        startActivityForResult(intent, -1)
                                    } else if (!t.shouldShowRequestPermissionRationale) {
                                        showSetDialog()
                                    }

                                }
                            })
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * 显示用户设置录音权限的对话框
     */
    private fun showSetDialog() {
        // Empty title; the left button's callback is empty, and the right one opens the app's
        // system permission page through ppu.
        CommonDialogFragment.newInstance(
            "",
            getString(R.string.record_permissions_setting),
            "取消",
            getString(R.string.go_to_setting)
        ).setOnViewClick(object : CommonDialogFragment.OnViewClick {
            override fun leftClick() {

            }

            override fun rightClick() {
                ppu.open()
            }
        }).show(supportFragmentManager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the live room, started with REQ_LIVE_ROOM, can close this screen, and only when it
        // returns RESULT_OK.
        if(requestCode == REQ_LIVE_ROOM && resultCode == RESULT_OK){//直播课成功退出
            this.finish()
        }
    }

    // Called by cdCountDown after initView registers this activity; it is the only place later
    // ticks reach the button state.
    override fun onCountDown(curTimeStamp: Long) {
        mCurrentTimestamp = curTimeStamp
        refreshLiveState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // cdCountDown is released here, after being started in the info observer.
        cdCountDown.release()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume: the bar is laid out for flTitle, with dark status-bar icons
        // and navigation-bar handling turned off.
        ImmersionBar.with(this).titleBar(flTitle).statusBarDarkFont(true)
            .navigationBarEnable(false).init()
    }

    override fun initData() {
        // Missing extras fall back to 0, and that 0 is still sent to getLiveInfo.
        mClassSchId = intent.getIntExtra("class_sch_id", 0)
        mClassCampId = intent.getIntExtra("class_camp_id", 0)
        mViewModel.getLiveInfo(mClassSchId, mClassCampId)
    }

    override fun initView() {
        //长按进入直播间回放
        tvEnterLive.setOnLongClickListener {
            // A long press opens playback in any live state and without a server check. request
            // yields one combined Boolean, and a denial only shows a toast, with no settings
            // dialog.
            rxPermissions
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(t: Boolean) {
                        if (t) {
                            val bundle = bundleOf(
                                "class_action_url" to mActionUrl,
                                "class_play_url" to mVideoUrl,
                                "class_room_id" to mRoomId,
                                "class_sch_id" to mClassSchId,
                                "class_camp_id" to mClassCampId,
                                "course_detail_Id" to mCourseDetailId,
                                "class_room_name" to mRoomName
                            )
                            val intent = Intent(this@LiveCoverActivity, LivePlaybackActivity::class.java)
                            intent.putExtras(bundle)
                            startActivityForResult(intent, -1)
                        } else {
                            ToastUtil.showIconToast(getString(R.string.permissions_revoked))
                        }
                    }
                })
            // Returning true consumes the long press, so no click follows it.
            true
        }
        ivBack.setOnClickListener {
            onBackPressed()
        }
        // mAdapter is lateinit and refreshLiveState uses it, so it must be set before ticks or
        // info results can arrive.
        mAdapter = LiveRoomInfoAdapter(this)
        rvRoomList.layoutManager = LinearLayoutManager(this)
        rvRoomList.adapter = mAdapter
        rvRoomList.setHasFixedSize(true)
        // From here on each countdown tick calls onCountDown.
        cdCountDown.setOnCountdownListener(this)
    }

    override fun bindLayout(): Int = R.layout.activity_live_cover

    override fun provideViewModel(): Class<LiveCoverVM> = LiveCoverVM::class.java

    override fun startObserver() {
        super.startObserver()
        // Each emission replaces the cached result, so later ticks compute state from the newest
        // server data.
        mViewModel.mInfoLiveData.observe(this, { result ->
            mLiveDetailResult = result
            // If liveInfo or classConfig is null, the URLs from any earlier result are kept.
            result.data.liveInfo?.classConfig?.apply {
                mActionUrl = actionUrl
                mVideoUrl = videoUrlLinux
            }
            mCourseDetailId = result.data.courseDetailId
            mRoomName = result.data.enName
            mCurrentTimestamp = result.currentTimestamp
            // Stopped first so a new result restarts the countdown from the server's new timestamp
            // rather than the device clock.
            cdCountDown.stop()
            cdCountDown.start(result.currentTimestamp)
            mAdapter.setRoomList(result.data.liveInfo?.liveRooms)
            ImageLoader.loadUrl(this, ivLiveCover, result.data.coverHPhoto)
            tvDescription.text = result.data.description
            tvLiveTitle.text = result.data.enName
            // Refreshed at once so the button is right without waiting for the first tick.
            refreshLiveState()
        })
        // URLs and ids come from the check response rather than the cached fields, while the start
        // time and room name come from this activity.
        mViewModel.mCheckLiveData.observe(this, { checkEnterBean ->
            //进入直播间
            val bundle = bundleOf(
                "class_action_url" to checkEnterBean.classConfig.actionUrl,
                "class_play_url" to checkEnterBean.classConfig.videoUrl,
                "class_room_id" to checkEnterBean.roomId,
                "class_sch_id" to checkEnterBean.classSchId,
                "class_camp_id" to checkEnterBean.classCampId,
                "course_detail_Id" to checkEnterBean.courseDetailId,
                "class_start_time" to mRoomStartTime,
                "class_room_name" to mRoomName
            )
            val intent = Intent(this@LiveCoverActivity, LiveRoomActivity::class.java)
            intent.putExtras(bundle)
            // Started with REQ_LIVE_ROOM so that a RESULT_OK exit finishes this cover screen in
            // onActivityResult.
            startActivityForResult(intent, REQ_LIVE_ROOM)
        })
        mViewModel.mCheckErrorLiveData.observe(this) { e ->
            if (e is ApiException) {
                // Only ApiException carries a code; each code group below chooses between a toast,
                // a dialog, silence and an error log.
                when (e.errorCode) {
                    // The code is formatted into live_enter_error for the toast, and the failure
                    // is logged with the course detail id.
                    80020009 -> {
                        ToastUtil.showIconToast(
                            getString(
                                R.string.live_enter_error,
                                e.errorCode
                            )
                        )
                        ErrorLogUtil.instance.saveErrorLog(
                            3,
                            30012,
                            "${e.errorCode} 上课文件缺失",
                            "courseDetailId=${mCourseDetailId}",
                            courseDetailId = mCourseDetailId
                        )
                    }
                    // Shows the server's own message under a fixed title with one acknowledge
                    // button; both callbacks are empty.
                    80020014 -> {
                        CommonDialogFragment.newInstance(
                            "在线设备冲突",
                            e.errorMessage,
                            "",
                            "我知道了"
                        ).setOnViewClick(object : CommonDialogFragment.OnViewClick {
                            override fun leftClick() {
                            }

                            override fun rightClick() {
                            }
                        }).show(supportFragmentManager)
                    }
                    // These codes share one dialog whose text comes from live_sch_change with the
                    // code formatted in.
                    80020001, 80020002, 80020003, 80020004, 80020005, 80020006, 80020013 -> {
                        CommonDialogFragment.newInstance(
                            "",
                            getString(R.string.live_sch_change, e.errorCode),
                            "",
                            "我知道了"
                        ).setOnViewClick(object : CommonDialogFragment.OnViewClick {
                            override fun leftClick() {
                            }

                            override fun rightClick() {
                            }
                        }).show(supportFragmentManager)
                    }
                    // These two codes are swallowed with no toast and no log.
                    80020007, 80020008 -> {// 不做提示
                    }
                    else -> {
                        // Any other API code shows the server message and is logged as a generic
                        // request failure.
                        ToastUtil.showIconToast(e.errorMessage)
                        ErrorLogUtil.instance.saveErrorLog(
                            3,
                            30012,
                            "${e.errorCode} 其他接口请求失败",
                            "courseDetailId=${mCourseDetailId}",
                            courseDetailId = mCourseDetailId
                        )
                    }
                }
            } else {
                // Errors that are not ApiException are only logged, with their message; the user
                // sees nothing.
                ErrorLogUtil.instance.saveErrorLog(
                    3,
                    30012,
                    "${e.message} 其他接口请求失败",
                    "courseDetailId=${mCourseDetailId}",
                    courseDetailId = mCourseDetailId
                )
            }
        }
    }
}
