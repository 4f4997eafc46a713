/*
 * Runs a landscape live-class room: it reads the room parameters from the launching Intent, sizes
 * the video container to 16:9 and hands loading, socket and video work to LiveRoomVM, whose
 * LiveData streams (countdown, stream metadata, load progress, socket messages, ranks, errors) are
 * observed here. Question cards arrive as metadata JSON and are matched against the
 * LiveQuestionBean delivered by liveActionLiveData, then shown in LiveQuestionFragment. Taps
 * toggle the top and bottom bars, and MyHandler hides them again after 5 seconds. The bottom bar
 * stays hidden while the fragment reports a question in progress. Observers registered with
 * observeForever are removed in onDestroy.
 */
package com.melledor.hippo.ui.livecast.view

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import app.config.ServerConfig
import app.log.ErrorLogUtil
import app.download.AppUtils
import app.download.ToastUtil
import app.oss.analytics.UmengAnalytics
import app.utils2.MediaPlayerManager
import app.utils2.NetworkType as NetState
import app.utils2.NetworkUtils
import app.utils2.ScreenUtils
import com.melledor.utils.logger.Logger
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.LiveQuestionBean
import com.melledor.common.entity.WSResultBean
import com.melledor.hippo.R
import com.melledor.hippo.ui.livecast.viewmodel.LiveRoomVM
import com.melledor.hippo.ui.livecast.widget.LiveRoomStarLayout
import kotlinx.android.synthetic.main.activity_live_room.*
import me.jessyan.autosize.internal.CustomAdapt
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Formatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 直播间
 */
class LiveRoomActivity : ACZBaseVMActivity<LiveRoomVM>(), CustomAdapt {

    /**
     * Last network type passed to onNetworkChanged; it only decides whether a switch toast
     * appears. It starts at NONE, so a first report of MOBILE does toast.
     */
    private var oldNetType = NetState.NONE
    /**
     * One fragment instance for the activity's lifetime; it is placed in flQuestionContainer in
     * initView and later asked for isQuestionDoing and the current question id.
     */
    private val questionFragment = LiveQuestionFragment()
    /**
     * Lets hideBar and showBar return early when the bars are already in the target state, so the
     * slide animations never run twice in a row.
     */
    private var isBarShown = true
    /**
     * Recomputed from questionFragment.isQuestionDoing on every show, hide and toggle; when true
     * the bottom bar is set GONE instead of being animated.
     */
    private var isBottomBarDisable = false
    private var actionUrl: String? = null
    /**
     * Filled by liveActionLiveData; until then incoming metadata matches nothing and shows no
     * question.
     */
    private var liveQuestionBean: LiveQuestionBean? = null
    /**
     * Stays 1 in this class; passed to both the fragment and the view model.
     */
    private var liveType: Int = 1
    private var roomId: Int = 0
    /**
     * Replaced by the socket's classStartTime in handleSocketMsg when that value is positive; the
     * countdown observer measures elapsed and remaining time against it.
     */
    private var roomStartTime: Long = 0 //直播开始时间 单位:毫秒
    private var roomName = ""
    private var classSchId = 0
    private var classCampId = 0
    private var courseDetailId = 0
    private var isTest: Boolean = false
    /**
     * Kept as a field so onDestroy can drop the reference.
     */
    private var agoraListener: LiveRoomVM.OnAgoraListener? = null
    private val handler = MyHandler(this)
    /**
     * Plays the waiting-room music that showWaitingUI loops and hideWaitingUI stops.
     */
    private val mediaPlayer = MediaPlayerManager()

    /**
     * Created during field initialisation, so it uses the main thread's looper. It holds the
     * activity only weakly, so a pending delayed message does not keep a destroyed activity alive;
     * if the activity is gone the message is dropped. MSG_HIDE_BARS is the only code it acts on.
     */
    class MyHandler(activity: LiveRoomActivity) : Handler() {
        private val mReference: WeakReference<LiveRoomActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = mReference.get() ?: return
            when(msg.what) {
                MSG_HIDE_BARS -> {
                    activity.hideBar()
                }
            }
        }
    }

    /**
     * AutoSize design size in dp, taken from separate integer resources for tablets and phones.
     */
    override fun getSizeInDp(): Float {
        return if (AppUtils.isTablet()) {
            resources.getInteger(R.integer.tablet_size).toFloat()
        } else {
            resources.getInteger(R.integer.phone_size).toFloat()
        }
    }

    /**
     * False makes AutoSize scale against the screen height rather than the width.
     */
    override fun isBaseOnWidth() = false

    override fun getScreenOrientation() = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    override fun bindLayout() = R.layout.activity_live_room

    override fun provideViewModel() = LiveRoomVM::class.java

    override fun initView() {
        //保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Missing int extras default to 0 and a missing room name becomes an empty string; a
        // missing action URL stays null and blocks every later start call.
        actionUrl = intent.getStringExtra("class_action_url")
        roomId = intent.getIntExtra("class_room_id", 0)
        roomStartTime = intent.getLongExtra("class_start_time", 0)
        classSchId = intent.getIntExtra("class_sch_id", 0)
        classCampId = intent.getIntExtra("class_camp_id", 0)
        courseDetailId = intent.getIntExtra("course_detail_Id", 0)
        roomName = intent.getStringExtra("class_room_name") ?: ""
        isTest = intent.getBooleanExtra("class_is_test", false)

        //答题
        supportFragmentManager.beginTransaction().run {
            // commit() only schedules the transaction, so setParam below acts on the fragment
            // instance before it is attached.
            replace(R.id.flQuestionContainer, questionFragment)
            commit()
        }
        //传参
        questionFragment.setParam(classSchId, classCampId, courseDetailId, roomId, liveType)

        //调整直播窗口位置和大小
        val screenWidth = ScreenUtils.getScreenWidthPixels()
        val screenHeight = ScreenUtils.getScreenHeightPixels()
        val params = flVideoContainer.layoutParams as FrameLayout.LayoutParams
        // Example: a 2400×1080 phone gives 2.22 > 1.78, so the height is 1080 and the width 1920;
        // a 1024×768 tablet gives 1.33, so the width is 1024 and the height 576.
        val scrWH = 1f * screenWidth / screenHeight
        val videoWH = 16f / 9
        if (scrWH > videoWH) {
            //屏幕宽高比 大于 16:9
            params.height = screenHeight
            params.width = (screenHeight * 16f / 9).toInt()
        } else {
            //屏幕宽高比 小于 16:9
            params.width = screenWidth
            params.height = (screenWidth * 9f / 16).toInt()
        }
        flVideoContainer.layoutParams = params

        //点击事件
        flRoot.setOnClickListener {
            // A tap anywhere on the root toggles the bars.
            toggleBar()
        }
        tvTitle.text = roomName
        ivBack.setOnClickListener {
            onBackPressed()
        }
        // First auto-hide after the screen opens; showBar schedules later ones.
        handler.sendEmptyMessageDelayed(MSG_HIDE_BARS, 5000)
    }

    override fun initData() {
        //点赞
        scoreLayout.setListener(object : LiveRoomStarLayout.onStarListener {
            // The chosen star count is sent over the socket and also drawn locally as the user's
            // own flowers.
            override fun onStartEnd(star: Int) {
                mViewModel.socketAddFlower(star)
                flowerLayout.addMyFlower(star)
            }
        })
        //显示星星 点赞
        LiveEventBus.get("live_show_star", Int::class.java).observeForever(starObserver)
        //request rank list 课堂成绩(答题排名)
        LiveEventBus.get("live_score_rank", Int::class.java).observeForever(scoreObserver)
        //request vote result 老师抽取表决结果
        LiveEventBus.get("live_vote_rank", Int::class.java).observeForever(voteObserver)
        //送小红花
        LiveEventBus.get("live_send_flower", Int::class.java).observeForever(flowerObserver)

        //监听agora远端视频第一帧到来
        agoraListener = object : LiveRoomVM.OnAgoraListener {
            override fun onRemoteVideoReady(uid: Int) {
                // The callback may come from a non-UI thread, so the surface is added through
                // runOnUiThread; any exception is printed and no video is shown.
                runOnUiThread {
                    try {
                        val surfaceView = mViewModel.setupRemoteVideo(uid)
                        //surfaceView 因为在内部, 需要显示进去
                        flVideoContainer.addView(surfaceView)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        //初始化声网
        mViewModel.init(agoraListener!!)
        //初始化参数
        mViewModel.initParam(classSchId, classCampId, courseDetailId, roomId, liveType, isTest)
        //判断是否wifi 给出提示
        val netType = NetworkUtils.getNetworkType()
        // On mobile data loading waits for the dialog: left finishes the activity, right starts.
        // Any other type starts at once. A null actionUrl never starts.
        if (netType == NetState.MOBILE) {
            //移动网络
            val dialogFragment = CommonDialogFragment.newInstance("", getString(R.string.live_cast_wifi_tip))
            dialogFragment.setOnViewClick(object : CommonDialogFragment.OnViewClick {
                override fun leftClick() {
                    finish()
                }

                override fun rightClick() {
                    if (actionUrl != null) {
                        mViewModel.start(actionUrl!!)
                    }
                }
            })
            dialogFragment.show(supportFragmentManager)
        } else {
            if (actionUrl != null) {
                mViewModel.start(actionUrl!!)
            }
        }
    }

    override fun onNetworkChanged(type: NetState) {
        runOnUiThread {
            // Toasts appear only for MOBILE→WIFI and for NONE or WIFI→MOBILE; every other change
            // just updates oldNetType below.
            when (type) {
                NetState.WIFI -> {
                    if (oldNetType == NetState.MOBILE) {
                        ToastUtil.showIconToast(getString(R.string.network_switch_wifi))
                    }
                }
                NetState.MOBILE -> {
                    if (oldNetType == NetState.NONE || oldNetType == NetState.WIFI) {
                        ToastUtil.showIconToast(getString(R.string.network_switch_cellular))
                    }
                }
                else -> {
                }
            }
        }
        oldNetType = type
    }

    override fun onBackPressed() {
        // Back never exits directly: the right button leaves through exitRoom, and each choice
        // records an analytics event.
        val dialog = CommonDialogFragment.newInstance("", resources.getString(R.string.live_cast_quit), hideStatus = true)
        dialog.show(supportFragmentManager)
        dialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            // The left button (cancel) stays in the room. It only opens the rank page when debug
            // mode is on.
            override fun leftClick() {
                UmengAnalytics.trackEvent(this@LiveRoomActivity, "btn_exitclass_no")
                if (ServerConfig.isDebugMode()) {
                    setResult(Activity.RESULT_OK)
                    mViewModel.goRankActivity(this@LiveRoomActivity)
                }
            }

            override fun rightClick() {
                UmengAnalytics.trackEvent(this@LiveRoomActivity, "btn_exitclass_yes")
                exitRoom()
            }
        })
    }

    override fun startObserver() {
        super.startObserver()
        //倒计时
        mViewModel.countDownLiveData.observe(this, Observer {
            // Example after class start: it − roomStartTime = 125000 ms shows "02:05". Before
            // start, a 30500 ms gap shows 30 seconds through integer division, and a negative gap
            // shows 0.
            if (mViewModel.isClassStartedValue()) {
                //课堂已开始
                val currTime = it - roomStartTime
                tvCurrentTime.text = stringForTime(currTime)
            } else {
                //课堂未开始
                val time = if (roomStartTime - it > 0L) (roomStartTime - it) / 1000 else 0L
                tvCurrentTime.text = resources.getString(R.string.live_cast_time_remain, time)
            }
        })
        //直播环境 题目卡 推流数据
        mViewModel.metadataLiveData.observe(this,{
            try{
                // beginMS is preferred. Without it, beginTime is read and a toast is shown; if
                // both keys are missing, getLong throws and the catch below ignores the message.
                val jsonObject = JSONObject(it)
                var beginMS: Long? = null //答题开始unix时间戳
                var beginTime: Long? = null //答题开始时间(服务器)
                if (jsonObject.has("beginMS")) {
                    beginMS = jsonObject.getLong("beginMS")
                } else {
                    beginTime = jsonObject.getLong("beginTime")
                    ToastUtil.showToast("推流没有beginMS")
                }
                liveQuestionBean?.let { questionBean ->
                    var hasFound = false
                    val questions = questionBean.questions
                    if (questions != null) {
                        for (question in questions) {
                            // A question is compared by beginMS only when both sides have it;
                            // otherwise, only when the stream had no beginMS, by beginTime. A
                            // stream beginMS paired with a question lacking one is skipped. The
                            // first match hides the bars and shows the question.
                            if(beginMS != null && question.beginMS != null) {
                                //使用beginMS
                                if(beginMS == question.beginMS) {
                                    hideBar()
                                    questionFragment.showQuestionUI(question)
                                    hasFound = true
                                    break
                                }
                            } else if (beginTime != null) {
                                //使用beginTime
                                if (beginTime == question.beginTime) {
                                    hideBar()
                                    questionFragment.showQuestionUI(question)
                                    hasFound = true
                                    break
                                }
                            }
                        }
                    }
                    // No matching question is recorded through ErrorLogUtil with the course detail
                    // id.
                    if (!hasFound) {
                        ErrorLogUtil.saveErrorLog(
                            3,
                            30006,
                            "没有找到匹配的题目",
                            "courseDetailId=$courseDetailId",
                            courseDetailId = courseDetailId
                        )
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        })
        //题目卡 进度数据
        mViewModel.actionProgressLiveData.observe(this, Observer {
            // Progress values of zero or below are ignored.
            if (it > 0) {
                questionFragment.setTaskId(it)
            }
        })
        //加载进度
        mViewModel.startLiveData.observe(this, Observer {
            tvDownloadProgress.visibility = View.VISIBLE
            // Each update restores full opacity, so a reload after a finished fade shows the label
            // again; at 100 it fades out over 500 ms but stays VISIBLE with alpha 0.
            tvDownloadProgress.alpha = 1f
            tvDownloadProgress.text = getString(R.string.live_cast_load_data, it)
            if (it == 100) {
                val animator = ObjectAnimator.ofFloat(tvDownloadProgress, "alpha", 1f, 0f)
                animator.duration = 500
                animator.start()
            }
        })
        //mvvm框架 直播地址错误
        mViewModel.liveErrorLiveData.observeForever(liveErrorObserver)
        //直播地址
        mViewModel.liveActionLiveData.observe(this, Observer {
            liveQuestionBean = it
            // The socket connects only after the question bean has arrived, so metadata from the
            // stream can be matched.
            mViewModel.startConnect()
        })
        //处理socket消息
        mViewModel.socketLiveData.observe(this, Observer {
            handleSocketMsg(it)
        })
        //课堂成绩(答题排名)
        mViewModel.liveScoreRankLiveData.observe(this, Observer {
            // Null or empty rank lists leave the rank layout untouched.
            if (it.rankList != null && !it.rankList!!.isEmpty()) {
                rankLayout.show(it.rankList!!)
            }
        })
        //老师抽取表决结果
        mViewModel.liveVoteRankLiveData.observe(this, Observer {
            questionFragment.showVoteResult(it)
        })
    }

    /**
     * 处理socket消息
     */
    private fun handleSocketMsg(it: WSResultBean) {
        // Tag 101 sets the title, the teacher's flowers and either the class or the waiting UI;
        // 5001–5004 handle class start, class end, flowers and the online count. Tags 11, 102,
        // 104, 105 and all others do nothing.
        when (it.msgTag) {
            101 -> {//推流加入消息
                tvTitle.text = getString(R.string.live_cast_title, roomName, it.tchInfo.enName)
                //设置老师小红花
                flowerLayout.login(it)
                if (it.isClassStarted) {
                    //老师已在上课
                    hideWaitingUI()
                    flowerLayout.visibility = View.VISIBLE
                    tvUserCount.text = getString(R.string.live_cast_user_count, it.roomStuCnt)
                } else {
                    //老师未上课
                    showWaitingUI()
                    flowerLayout.visibility = View.GONE
                }
                // A non-positive start time leaves the Intent value in place.
                if (it.classStartTime > 0) {
                    roomStartTime = it.classStartTime
                }
            }
            11 -> {

            }
            102 -> {

            }
            104 -> {

            }
            105 -> {

            }
            5001 -> {//老师开始上课
                hideWaitingUI()
                flowerLayout.visibility = View.VISIBLE
            }
            5002 -> {//课程结束
                // RESULT_OK is set before leaving for the rank page, so the caller sees a finished
                // class.
                setResult(Activity.RESULT_OK)
                mViewModel.goRankActivity(this)
            }
            5003 -> {//赠送小红花
                flowerLayout.addFlowerList(it.tchPresentCnt, it.list)
                //刷新在线人数
                tvUserCount.text = getString(R.string.live_cast_user_count, it.roomStuCnt)
            }
            5004 -> {//刷新在线人数
                tvUserCount.text = getString(R.string.live_cast_user_count, it.roomStuCnt)
            }
            else -> {
            }
        }
    }

    private fun showWaitingUI() {
        ivPreview.visibility = View.VISIBLE
        //播放
        val descriptors = arrayOf(assets.openFd("live_background.mp3"))
        mediaPlayer.setAssetsFiles(*descriptors)
        mediaPlayer.start()
        mediaPlayer.setOnStateChangedListener { state, data ->
            if (state == MediaPlayerManager.State.COMPLETE) {
                mediaPlayer.start()
            }
        }
    }

    private fun hideWaitingUI() {
        ivPreview.visibility = View.GONE
        // The user count is revealed here only, so it stays hidden while waiting.
        tvUserCount.visibility = View.VISIBLE
        mediaPlayer.stop()
    }

    private fun hideBar() {
        if (!isBarShown) {
            return
        }
        isBarShown = false
        // The top bar slides up by its measured height over 300 ms. The bottom bar either slides
        // down by its own height or, during a question, is set GONE at once.
        ObjectAnimator.ofFloat(
            flTopBar,
            "translationY",
            0f,
            -flTopBar.measuredHeight.toFloat()
        ).run {
            duration = 300
            start()
        }
        isBottomBarDisable = questionFragment.isQuestionDoing
        if (isBottomBarDisable) {
            flBottomBar.visibility = View.GONE
        } else {
            flBottomBar.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(
                flBottomBar,
                "translationY",
                0f,
                flBottomBar.measuredHeight.toFloat()
            ).run {
                duration = 300
                start()
            }
        }
        // Any pending auto-hide is dropped, since the bars are already hidden.
        handler.removeMessages(MSG_HIDE_BARS)
    }

    private fun showBar() {
        if (isBarShown) {
            return
        }
        isBarShown = true
        // Reverses hideBar's slides from the same measured heights.
        ObjectAnimator.ofFloat(
            flTopBar,
            "translationY",
            -flTopBar.measuredHeight.toFloat(),
            0f
        ).run {
            duration = 300
            start()
        }
        val isDoing = questionFragment.isQuestionDoing
        isBottomBarDisable = isDoing
        if (isBottomBarDisable) {
            flBottomBar.visibility = View.GONE
        } else {
            flBottomBar.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(
                flBottomBar,
                "translationY",
                flBottomBar.measuredHeight.toFloat(),
                0f
            ).run {
                duration = 300
                start()
            }
        }
        // Removing before sending leaves exactly one pending auto-hide, 5 seconds after the latest
        // show.
        handler.removeMessages(MSG_HIDE_BARS)
        handler.sendEmptyMessageDelayed(MSG_HIDE_BARS, 5000)
    }

    private fun toggleBar() {
        val isDoing = questionFragment.isQuestionDoing
        isBottomBarDisable = isDoing
        // Chooses the direction from isBarShown.
        if (isBarShown) {
            hideBar()
        } else {
            showBar()
        }
    }

    private val starObserver = Observer<Int?> {
        v: Int? ->
        //有星星 抬头上课
        Logger.i("-----> SHOW_STAR star=$v id=" + questionFragment.getQuestionId())
        // The event value must be non-null; the star count is shown in scoreLayout.
        scoreLayout.show(v!!)
    }
    private val scoreObserver = Observer<Int?> {
        v: Int? ->
        Logger.i("-----> requestScoreRank id=" + questionFragment.getQuestionId())
        // The event's payload is unused; the rank request uses the fragment's current question id.
        mViewModel.requestScoreRank(questionFragment.getQuestionId())
    }
    private val voteObserver = Observer<Int?> {
        v: Int? ->
        Logger.i("-----> requestVoteRank id=" + questionFragment.getQuestionId())
        mViewModel.requestVoteRank(questionFragment.getQuestionId())
    }
    private val flowerObserver = Observer<Int?> {
        v: Int?->
        Logger.i("-----> SEND_FLOWER $v")
        // The flower count must be non-null and is forwarded over the socket.
        mViewModel.socketSendFlower(v!!)
    }
    private val liveErrorObserver = Observer<Int?> {
        v: Int? ->
        Logger.i("----> LiveErrorLiveData $v")
        // A new dialog is shown for each error code: cancel finishes the activity, retry restarts
        // loading from actionUrl when it is set.
        CommonDialogFragment
            .newInstance("", getString(R.string.live_cast_load_failed, v),
                getString(R.string.live_cast_cancel),
                getString(R.string.live_cast_retry), true)
            .setOnViewClick(object : CommonDialogFragment.OnViewClick {

                override fun leftClick() {
                    finish()
                }

                override fun rightClick() {
                    if (actionUrl != null) {
                        mViewModel.start(actionUrl!!)
                    }
                }
            })
            .show(supportFragmentManager)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        // Hides the status bar each time the room resumes.
        ImmersionBar.with(this)
            .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            .navigationBarEnable(false)
            .init()
        // On API 27 and above, landscape is requested on resume and portrait on pause, so leaving
        // the room switches back to portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player and drops pending bar messages before observers are removed.
        mediaPlayer.release()
        handler.removeCallbacksAndMessages(null)
        agoraListener = null
        mViewModel.liveErrorLiveData.removeObserver(liveErrorObserver)
        //移除事件的观察
        LiveEventBus.get("live_show_star", Int::class.java).removeObserver(starObserver)
        LiveEventBus.get("live_score_rank", Int::class.java).removeObserver(scoreObserver)
        LiveEventBus.get("live_vote_rank", Int::class.java).removeObserver(voteObserver)
        LiveEventBus.get("live_send_flower", Int::class.java).removeObserver(flowerObserver)
    }

    private fun exitRoom() {
        // Returning when already finishing prevents a second exitRoom call on the view model.
        if (isFinishing) {
            return
        }
        mViewModel.exitRoom()
        finish()
    }

    /**
     * @param timeMs
     * @return timeMs毫秒 转换成字符串
     */
    private fun stringForTime(timeMs: Long): String {
        // Zero, negative and values of 24 hours or more all show "00:00".
        if (timeMs <= 0 || timeMs >= 24 * 60 * 60 * 1000) {
            return "00:00"
        }
        // Example: 3725400 ms rounds to 3725 s, giving 1:02:05; 65499 ms rounds to 65 s, giving
        // "01:05" because the hour field is left out when it is zero.
        val totalSeconds = (timeMs * 1f / 1000).roundToInt()
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        val formatBuilder = StringBuilder()
        val formatter = Formatter(formatBuilder, Locale.getDefault())
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * Message codes for MyHandler; MSG_HIDE_BARS is the one it handles.
     */
    companion object {
        const val MSG_HIDE_BARS = 100 //控制栏5秒后隐藏
        const val MSG_LIVE_STATE = 150 //直播状态
    }
}
