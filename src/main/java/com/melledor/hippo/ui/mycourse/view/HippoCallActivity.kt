/*
 * Runs a simulated incoming video call: while ringing, a handler cycles the "calling" text every
 * second and a ring audio plays. Answering, by tapping the call button or when that audio
 * completes, goes through lineConnected. It records how long the user waited, reports it, switches
 * to the connected layout, plays the lesson video from a local file or its URL, and opens a camera
 * preview through RtcEngine if permission allows. Network changes toggle a no-network overlay and
 * restart playback. Progress callbacks add up watched time, which onDestroy saves before it
 * releases the audio, the player and the engine.
 */
package com.melledor.hippo.ui.mycourse.view

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.melledor.common.ACZApplication
import com.melledor.common.base.ACZBaseVMActivity
import app.config.AppEndpoint
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.dialog.EnableCameraPermissionsDialogFragment
import com.melledor.common.entity.LessonResourceDetailBean
import app.download.FileUtils
import app.download.TimingUtil
import app.oss.analytics.UmengAnalytics
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.HippoCallViewModel
import app.player.PlayerManager
import com.melledor.player.ExoVideoView
import app.utils2.ActivityManager as ActivityStack
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.NetworkType as NetState
import app.utils2.NetworkUtils
import app.utils2.PackageUtils
import com.melledor.utils.PermissionPageUtils as SystemSettingPage
import com.melledor.utils.logger.Logger
import app.utils2.setDebouncedClickListener
import com.tbruyelle.rxpermissions2.RxPermissions
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import java.lang.ref.WeakReference

/**
 * 大河马外呼界面
 **/
class HippoCallActivity : ACZBaseVMActivity<HippoCallViewModel>() {

    override fun provideViewModel() = HippoCallViewModel::class.java

    override fun bindLayout() = R.layout.activity_hippo_call

    /**
     * Only the first element is read, in initData and initVideoPlayer.
     */
    private var mResourceData: List<LessonResourceDetailBean.Section.Resource>? = null

    /**
     * Started in initView and paused on connect; the elapsed value is the wait-before-answer time.
     */
    private val mTimingUtil = TimingUtil()

    private var mMediaPlayerManager: MediaPlayerManager? = null

    /**
     * Flips the call button from answer to hang up, and gates the network, onPause and onResume
     * handling.
     */
    private var mIsConnected = false

    private var mRtcEngine: RtcEngine? = null

    private var mRtcEventHandler: IRtcEngineEventHandler? = null

    //是否是从后台切换到前台的
    private var mIsBackToForeground = false

    /**
     * Holds the previous foreground state, so the lifecycle observer can detect a return from
     * background.
     */
    private var mIsInForeground = true

    /**
     * When true, a permanent camera denial opens the settings dialog; requestCameraPermission
     * clears it after that check, and tapping the preview sets it again.
     */
    private var mIsManualToApplyPermission = true

    /**
     * Last positive playback position seen, used to measure how far each progress callback
     * advanced.
     */
    private var mPrePosition = 0L
    private var mWaitConnectionTime = 0L
    private var mSeeVideoTime = 0L
    /**
     * Stays empty until initVideoPlayer finds a video URL; onNetworkChanged uses empty to mean the
     * player was never started.
     */
    private var mVideoUrl = ""

    /**
     * Lets onResume choose between requesting the permission directly and showing the explanation
     * dialog first.
     */
    private var mHasShowEnableCameraPermissionDialog = false

    /**
     * Built during field initialisation with this activity.
     */
    private val mRxPermissions = RxPermissions(this)

    private val mEnableCameraPermissionDialogFragment by lazy {
        EnableCameraPermissionsDialogFragment.create(
            getString(R.string.open_camera_permission),
            getString(R.string.open_camera_permission_des),
            R.drawable.ic_open_camera_permission
        )
    }

    private val mToSettingDialogFragment by lazy {
        CommonDialogFragment.newInstance(
            "",
            getString(R.string.camera_permissions_setting),
            "取消",
            getString(R.string.go_to_setting)
        )
    }

    /**
     * 呼叫状态文字轮播
     */
    private var mMainHandler: Handler = MyHandler(this)

    /**
     * Holds the activity weakly, so queued tick messages do not keep a finished activity
     * reachable; each tick re-posts itself one second later.
     */
    class MyHandler(activity: HippoCallActivity) : Handler() {
        companion object {
            const val MSG_CALLING_TICK = 0
        }

        private val mWeakReference = WeakReference<HippoCallActivity>(activity)

        // Selects the dot count by modulo 3: ticks 0, 1, 2, 3 show one, two, three, then one dot
        // again.
        private var mCallingChangeTimes = 0

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_CALLING_TICK -> {
                    // Once the activity is gone no new tick is posted, so the loop ends by itself.
                    if (mWeakReference.get() != null) {
                        mWeakReference.get()!!.findViewById<TextView>(R.id.tvCallState).text =
                            when (mCallingChangeTimes % 3) {
                                0 -> "calling."
                                1 -> "calling.."
                                2 -> "calling..."
                                else -> "calling"
                            }

                        mCallingChangeTimes++
                        mWeakReference.get()!!.mMainHandler.sendEmptyMessageDelayed(
                            MSG_CALLING_TICK,
                            1000
                        )
                    }
                }
            }

        }
    }

    /**
     * Reads the current link resources; if there are none, the name and portrait are left unset.
     */
    override fun initData() {
        mResourceData = DalvaLorManager.currentLinkResourceData

        mResourceData ?: return

        val hippoResource = mResourceData!![0]
        findViewById<TextView>(R.id.tvTeacherName).text = hippoResource.name
        // Prefers a locally stored portrait file and falls back to loading the portrait URL, both
        // with a 24f corner radius.
        FileUtils.getHippoFileOrLog(
            DalvaLorManager.courseDetailId, hippoResource.portrait
        )?.let { file ->
            ImageLoader.loadFileWithRadius(
                mContext, findViewById(R.id.ivTeacherPortrait),
                24f, file
            )
        } ?: ImageLoader.loadUrlWithRadius(
            mContext, findViewById(R.id.ivTeacherPortrait),
            24f, hippoResource.portrait
        )

    }

    override fun initView() {
        // Keeps the screen on for the whole call, ringing included.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Starts measuring the wait that lineConnected later reads.
        mTimingUtil.restartTiming()

        //接听和挂断按钮
        findViewById<ImageView>(R.id.ivCall).setDebouncedClickListener {
            // Once connected the button hangs up and closes the screen; before that it stops the
            // ring audio and connects.
            if (mIsConnected) {
                UmengAnalytics.trackEventWithParams(mContext, "btn_stop_phone", mapOf("lesson_id" to DalvaLorManager.courseDetailId.toString()))
                finish()
            } else {
                UmengAnalytics.trackEventWithParams(mContext, "btn_answer_phone", mapOf("lesson_id" to DalvaLorManager.courseDetailId.toString()))
                //接通陪读
                mMediaPlayerManager?.stop()
                lineConnected()
            }
        }

        // Taps only re-ask when camera permission is missing, and mark the request as manual.
        findViewById<FrameLayout>(R.id.flPreview).setDebouncedClickListener {
            if (!isPermissionGrated(Manifest.permission.CAMERA)) {
                mIsManualToApplyPermission = true
                showEnableCameraPermissionDialog()
            }
        }

        //开始呼叫文字动画
        mMainHandler.sendEmptyMessageDelayed(MyHandler.MSG_CALLING_TICK, 1000)

        //重置视频窗口的大小
        resizeVideoView()

        // Starts the ring audio; its completion also connects the call.
        initMediaPlayerManager()

        // Runs on every lifecycle event; the back-to-foreground flag is true only when the app was
        // not foreground at the last event and is now.
        lifecycle.addObserver(LifecycleEventObserver { _, _ ->
            mIsBackToForeground =
                !mIsInForeground && ActivityStack.isForeground()
            mIsInForeground = ActivityStack.isForeground()
        })
    }

    /**
     * 网络监听
     */
    override fun onNetworkChanged(type: NetState) {
        super.onNetworkChanged(type)
        // Posts the UI work to the handler created on the main thread, so views are changed there.
        mMainHandler.post {
            when (type) {
                NetState.NONE -> {
                    // Before connecting there is no video to stop, so a lost network is ignored.
                    if (mIsConnected) {
                        PlayerManager.stop()
                        findViewById<ConstraintLayout>(R.id.clNoNetWork).visibility = View.VISIBLE
                    }
                }

                else -> {
                    // Connected with no URL set yet means the player was never built, so it is
                    // built now; otherwise playback resumes.
                    if (mIsConnected && mVideoUrl.isEmpty()) initVideoPlayer() else PlayerManager.start()
                    findViewById<ConstraintLayout>(R.id.clNoNetWork).visibility = View.GONE
                }
            }
        }
    }

    /**
     * 初始化视频播放器
     */
    private fun initVideoPlayer() {
        mResourceData ?: return
        // Returns without touching mVideoUrl if the first resource has no video URL.
        val videoUrl = mResourceData!![0].videoUrl ?: return
        mVideoUrl = videoUrl
        val videoFile = videoUrl.let {
            FileUtils.getHippoFileOrLog(DalvaLorManager.courseDetailId, it)
        }

        // The player is initialised before the view gets it, and the source is chosen before
        // update() refreshes the view.
        PlayerManager.init(mContext)
        findViewById<ExoVideoView>(R.id.evvVideoView).setListener(VideoProgressListener(videoUrl, this))
        findViewById<ExoVideoView>(R.id.evvVideoView).setPlayer(PlayerManager.getPlayer())

        // A missing local file falls back to streaming the URL.
        if (videoFile == null) {
            PlayerManager.playUrl(videoUrl)
        } else {
            PlayerManager.playFile(videoFile)
        }
        findViewById<ExoVideoView>(R.id.evvVideoView).update()
        PlayerManager.setListener(PlayerEventListener(videoUrl, this))
    }

    /**
     * Only the ended state acts: the screen closes once the video finishes.
     */
    private class PlayerEventListener(private val url: String, private val activity: HippoCallActivity): PlayerManager.PlayerListener {
        override fun onLoadingChanged(isLoading: Boolean) {

        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                //播放完毕，直接关闭页面
                activity.finish()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException?) {

        }

    }

    private class VideoProgressListener(private val url: String, private val activity: HippoCallActivity) :
            ExoVideoView.ExoVideoListener {

        /**
         * Example: first sample 500 sets mSeeVideoTime to 500; a step from 500 to 600 (100, in
         * range) adds 100; a jump from 600 to 5000 is not added but still becomes mPrePosition.
         */
        override fun onProgress(position: Long, bufferedPosition: Long, duration: Long) {
            if(position > 0){
                // The first positive sample seeds the total with the position itself.
                if(activity.mPrePosition == 0L){
                    activity.mSeeVideoTime = position
                }
                if(position - activity.mPrePosition in 70..130){
                    // 只累计正常播放推进的时长
                    activity.mSeeVideoTime += position - activity.mPrePosition
                }
                activity.mPrePosition = position
            }
        }
    }

    /**
     * 处理接通后的逻辑
     */
    private fun lineConnected() {
        // Pauses rather than stops the timer, then reads the wait, saves it and uploads the
        // report.
        mTimingUtil.pauseTiming()
        mWaitConnectionTime = mTimingUtil.getTimingTime()
        DalvaLorManager.saveHippoCallStudyReport(mWaitConnectionTime)
        mViewModel.uploadLinkStudyReport()

        // Removes the pending tick so the "calling" text stops changing.
        mMainHandler.removeCallbacksAndMessages(null)
        //隐藏未接通时候的UI，显示接通后的UI
        mIsConnected = true

        findViewById<ImageView>(R.id.ivCall).setImageResource(R.drawable.ic_dialing_btn_red)
        findViewById<ConstraintLayout>(R.id.clMissedCall).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clLineConnected).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clPreview).visibility = View.VISIBLE

        //连接的时候需要判断是否有网络
        if (!NetworkUtils.isConnected()) {
            // With no network the overlay shows and the player is not built; onNetworkChanged
            // builds it once the network returns.
            findViewById<ConstraintLayout>(R.id.clNoNetWork).visibility = View.VISIBLE
        } else {
            initVideoPlayer()
        }

        // The camera is handled here only in foreground; otherwise onResume takes over when the
        // user returns.
        if (ActivityStack.isForeground()) {
            if (isPermissionGrated(Manifest.permission.CAMERA)) {
                initCamera()
            } else {
                findViewById<LinearLayout>(R.id.llNoPermission).visibility = View.VISIBLE
                showEnableCameraPermissionDialog()
            }
        }

    }

    /**
     * 申请摄像头权限
     */
    private fun requestCameraPermission() {
        // requestEach emits one result for the camera permission, which decides the placeholder
        // and the next step.
        mRxPermissions.requestEach(Manifest.permission.CAMERA).subscribe {
            if (it.granted) {
                findViewById<LinearLayout>(R.id.llNoPermission).visibility = View.GONE
                // Reuses an existing engine's preview, else creates the engine.
                mRtcEngine?.startPreview() ?: initCamera()
            } else {
                // A denial that can still be asked again only shows the placeholder; a permanent
                // denial may also open settings.
                if (it.shouldShowRequestPermissionRationale) {
                    findViewById<LinearLayout>(R.id.llNoPermission).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.llNoPermission).visibility = View.VISIBLE
                    // The settings dialog shows only for a manual request, and the flag is cleared
                    // so later automatic requests skip it.
                    if (mIsManualToApplyPermission)
                        showSetDialog()
                    mIsManualToApplyPermission = false
                }
            }
        }
    }

    /**
     * 按父布局宽度手动调整视频窗口和底部栏的高度
     */
    private fun resizeVideoView() {
        // Posted so measured sizes are read after layout.
        findViewById<ConstraintLayout>(R.id.clLineConnected).post {
            val parentWidth =
                findViewById<ConstraintLayout>(R.id.clLineConnected).measuredWidth
            val parentHeight =
                findViewById<ConstraintLayout>(R.id.clLineConnected).measuredHeight
            Logger.debug("parentWidth = $parentWidth , parentHeight = $parentHeight")
            val layoutParams = findViewById<ExoVideoView>(R.id.evvVideoView).layoutParams
            //宽高比 9 ：16
            layoutParams.height = (parentWidth.toFloat() / (9f / 16f)).toInt()
            findViewById<ExoVideoView>(R.id.evvVideoView).layoutParams = layoutParams
            Logger.debug("viewWidth = ${layoutParams.width} , viewHeight = ${layoutParams.height}")

            //修改之后计算一下底部按钮的高度，保证高度不能小于之前的。防止视频高度过高，截断了按钮的显示
            val flBottomBarParams = findViewById<FrameLayout>(R.id.flBottomBar).layoutParams
            // Example: parent height 2200 and video 1920 give offset 280; with an original height
            // of 300 the bar keeps 300, otherwise it takes 280.
            val originHeight = flBottomBarParams.height
            val offset = parentHeight - layoutParams.height
            flBottomBarParams.height = if (offset < originHeight) originHeight else offset
            findViewById<FrameLayout>(R.id.flBottomBar).layoutParams = flBottomBarParams
        }
    }

    /**
     * 显示开启摄像头权限提示
     */
    private fun showEnableCameraPermissionDialog() {
        // Marks the dialog as shown so onResume later requests the permission directly.
        mHasShowEnableCameraPermissionDialog = true
        mEnableCameraPermissionDialogFragment.show(supportFragmentManager)
        // However the dialog is dismissed, the system permission request follows.
        mEnableCameraPermissionDialogFragment.setOnDismissListener {
            requestCameraPermission()
        }
    }

    /**
     * 初始化音频
     */
    private fun initMediaPlayerManager() {
        mMediaPlayerManager = MediaPlayerManager()
        // A COMPLETE state means the ring audio finished, which connects the call just as the
        // answer button does.
        mMediaPlayerManager?.setOnStateChangedListener { it, _ ->
            //外呼音频播放完毕，也代表连接成功
            if (it == MediaPlayerManager.State.COMPLETE) {
                lineConnected()
            }
        }

        // Passes two descriptors opened from the same calling asset.
        mMediaPlayerManager?.setAssetsFiles(
            *arrayOf(
                //外呼音
                assets.openFd("hippo_call_calling_audio.mp3"),
                assets.openFd("hippo_call_calling_audio.mp3")
            )
        )

        mMediaPlayerManager?.start()
    }

    /**
     * 开启摄像头
     */
    private fun initCamera() {
        // This handler overrides no callbacks, so engine events are not acted on here.
        mRtcEventHandler = RtcEventHandler()
        // Builds the engine from the application context and the configured id for the current
        // environment.
        mRtcEngine = RtcEngine.create(
            ACZApplication.application,
            AppEndpoint.AGORA_ID.current,
            mRtcEventHandler
        )
        //开启视频模式
        mRtcEngine?.enableVideo()
        // Create a SurfaceView object.
        val localSurfaceView = RtcEngine.CreateRendererView(mContext)
        // Draws the camera surface on top so it is not hidden beneath the video surface.
        localSurfaceView.setZOrderOnTop(true)
        findViewById<FrameLayout>(R.id.flPreview).addView(localSurfaceView)
        // Binds the local preview to the surface with hidden render mode and uid 1.
        mRtcEngine?.setupLocalVideo(
            VideoCanvas(
                localSurfaceView,
                VideoCanvas.RENDER_MODE_HIDDEN,
                1
            )
        )
        mRtcEngine?.startPreview()
    }

    private class RtcEventHandler : IRtcEngineEventHandler() {

    }

    /**
     * 检测权限是否得到允许
     */
    private fun isPermissionGrated(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * 显示到设置界面修改权限
     */
    private fun showSetDialog() {
        // The right button opens the system permission page for this package; the left does
        // nothing extra.
        mToSettingDialogFragment.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            override fun rightClick() {
                SystemSettingPage(mContext, PackageUtils.getPackageName2()).open()
            }

            override fun leftClick() {
            }
        })
        mToSettingDialogFragment.show(supportFragmentManager)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves the watched time even if playback never started, when mVideoUrl is still empty.
        mViewModel.saveSeeVideoTime(mVideoUrl, mSeeVideoTime)
        // Stops the timer and removes pending ticks before releasing audio, player and camera
        // engine.
        mTimingUtil.stopTiming()
        mMainHandler.removeCallbacksAndMessages(null)
        mMediaPlayerManager?.stop()
        mMediaPlayerManager?.release()
        PlayerManager.stop()
        PlayerManager.release()
        mRtcEngine?.stopPreview()
        //退出时销毁
        RtcEngine.destroy()
    }

    override fun onPause() {
        super.onPause()
        // The preview only runs after connecting, so it is only stopped then.
        if (mIsConnected) {
            mRtcEngine?.stopPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mIsConnected) {
            // A permission granted from settings hides the placeholder and starts or creates the
            // preview.
            if (isPermissionGrated(Manifest.permission.CAMERA)) {
                findViewById<LinearLayout>(R.id.llNoPermission).visibility = View.GONE
                mRtcEngine?.startPreview() ?: initCamera()
            } else {
                // Only a return from background retries: a direct request if the explanation was
                // already shown, otherwise the explanation dialog first.
                if (mIsBackToForeground) {
                    if (mHasShowEnableCameraPermissionDialog) {
                        requestCameraPermission()
                    } else {
                        showEnableCameraPermissionDialog()
                    }
                }
                findViewById<LinearLayout>(R.id.llNoPermission).visibility = View.VISIBLE
            }
        }
    }
}
