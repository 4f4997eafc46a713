/*
 * Runs one speaking exercise: it plays a model recording, records the learner, plays the learner's
 * take back, scores it, shows stars, then uploads and saves the answer before asking for the next
 * question. A normal round goes lazyLoadData, then teacher playback, then startRecord, then
 * beginTeacherPlay to stop, then recordEnd, then playback of the learner's take, then
 * parseEvaluation, then showStar, then the star-dialog-dismiss event, then playMine, then the
 * upload, uploadAnswer and the next_question event. Boolean flags such as mIsRecording,
 * mIsTeacherPlaying, mIsAutoPlayingTeacher, mIsAutoPlayingMine and mIsMinePlaying tell the one
 * shared media player callback which step just finished. Timed steps are posted on one Handler,
 * and startRecord, onPause and onDestroy clear all of its queued work.
 */
package com.melledor.hippo.ui.mycourse.view

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGAImageView
import com.melledor.common.base.ACZBaseVMLazyFragment
import app.config.AudioEffectPlayer
import app.config.ServerConfig
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.entity.SpeakingScore
import app.event.NextQuestionEvent
import app.event.ShowStarDialogEvent
import app.event.StarDialogDismissEvent
import app.log.ErrorLogUtil
import app.download.FileUtils
import app.download.OssUploader
import app.download.TimingUtil
import app.download.ToastUtil
import app.download.UploadRequest as UploadTask
import app.oss.analytics.UmengAnalytics
import com.melledor.common.widget.CustomFontTextView
import com.melledor.hippo.R
import app.dalvalor.DalvaLorManager
import app.dalvalor.SpeakingManager
import com.melledor.hippo.ui.mycourse.viewmodel.SpeakingViewModel
import app.utils2.PackageUtils as AppInfo
import app.utils2.FileUtil
import app.utils2.FrameAnimator as FrameAnimation
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.NetworkUtils
import com.melledor.utils.PermissionPageUtils as PermissionSettingHelper
import app.utils2.ResourceUtil
import com.melledor.utils.SpanUtils
import app.utils2.parseJson
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import org.json.JSONObject
import java.io.File

/**
 * Fragment for one speaking exercise; the host hands in a SpeakingManager and forwards its VAD,
 * volume and end-of-recording callbacks to recording and recordEnd.
 */
class QuizSpeakingFragment :
    ACZBaseVMLazyFragment<SpeakingViewModel>() {
    companion object {
        /**
         * Stores the position and resource under the argument keys that initData reads back.
         */
        fun newInstance(position: Int, data: LessonResourceDetailBean.Section.Resource): QuizSpeakingFragment {
            val fragment = QuizSpeakingFragment()
            val bundle = Bundle()
            bundle.putSerializable("ai_lesson_resource_data", data)
            bundle.putInt("current_fragment_position", position)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Last VAD status passed to recording; runnable checks it for the value 2 before ending the
     * recording.
     */
    private var vadStatus: Int = 0
    /**
     * Set when a recording is stopped normally and cleared when it is cancelled; recordEnd and
     * parseEvaluation do nothing while it is false.
     */
    private var mIsTeacherPlaying = false
    /**
     * Tells the COMPLETE branch of the player listener to score mRecordResult once the learner's
     * playback ends; only recordEnd sets it to true.
     */
    private var mIsShowResult = false;
    /**
     * Attempt counter: nextQuestion adds one, endTeacherPlay (clamped at zero) and a failed upload
     * take one away, and a successful upload resets it to 0. In parseEvaluation a low score gets
     * one star when it is above 1 and a retry otherwise.
     */
    private var mRecordCount = 0
    /**
     * Stars for the current answer, set in parseEvaluation and saved by uploadAnswer; scores above
     * 100 keep the previous value.
     */
    var starCount = 0
    /**
     * Learner's recording kept by parseEvaluation; the my-recording button replays it.
     */
    private var mAnswerFile: File? = null


    /**
     * Overall score from the last evaluation; it is added to the upload file name and saved with
     * the answer.
     */
    private var mScore: Int = 0
    private var mWordsScore: IntArray? = null

    /**
     * Sent as the reading count in uploadAnswer; only nextQuestion increments it.
     */
    private var mSpeakCount = 0;//朗读次数

    /**
     * Frame drawable ids for the three animations, filled by name in initData before any playback
     * starts.
     */
    private val resIdTeacher = IntArray(3)
    private val resIdMine = IntArray(3)
    private val resIdUploadCircle = IntArray(3)


    private var frameAnimation: FrameAnimation? = null
    private var circleAnimation: FrameAnimation? = null


    /**
     * Has no message handling of its own; it is used only to post and cancel delayed runnables on
     * the looper of the thread that creates the fragment.
     */
    class MyHandler : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    private val mHandler = MyHandler()

    /**
     * True between onResume and onPause; a successful upload moves to the next question only while
     * it is true.
     */
    private var mIsResume = false
    private var mIsShowSettingDialog = false

    private var mUploadTask: UploadTask? = null

    /**
     * 耗时工具类
     */
    private val mTimingUtil = TimingUtil()

    /**
     * Created at the end of initData; startRecord does nothing until it exists.
     */
    private var rxPermissions: RxPermissions? = null

    /**
     * Posted by nextQuestion as a time limit; if the learner is still recording when it fires, the
     * recording is stopped and goes on to scoring.
     */
    private val autoStopRunnable = Runnable {
        if (mIsRecording) {
            beginTeacherPlay()
        }
    }

    /** 录音中 VAD 状态为 2 时，延时自动结束录音 */
    private val runnable = Runnable {
        // Both conditions are read again here because several copies can be queued and the state
        // may have changed during the 2 second delay.
        if (mIsRecording && vadStatus == 2) {
            beginTeacherPlay()
        }
    }

    //第几个Fragment
    private var mCurrentFragmentPosition = -1;

    //courseDetailId
    private var mCourseDetailId: Int = DalvaLorManager.getCourseDetailId();

    /**
     * One player shared by the model audio, the learner's recording and the replay in playMine;
     * its state listener drives most of the flow.
     */
    var mMediaPlayerManager = MediaPlayerManager()
    /**
     * Assigned on the first state change; the upload success callback compares it with COMPLETE.
     */
    private lateinit var mMediaPlayerState: MediaPlayerManager.State

    private var mData: LessonResourceDetailBean.Section.Resource? = null


    private var mAudioUrl = ""

    private var mText = ""

    /**
     * Marks the playback started by playMine, after which the next question is posted once both
     * the playback and the upload have finished.
     */
    private var mIsAutoPlayingMine = false

    /**
     * Starts as true. The player listener reads it to choose which icon animates and whether
     * COMPLETE starts a recording or moves on.
     */
    private var mIsAutoPlayingTeacher = true

    private var mIsUploadSuccess = false
    private var mIsUploadFail = false

    private var mIsMinePlaying = false

    /**
     * Public and set before the permission result arrives, so player callbacks pause any playback
     * while a recording is starting or running.
     */
    var mIsRecording = false

    /**
     * Raw evaluation JSON from recordEnd; a star-dialog dismiss starts playMine only when this is
     * not empty.
     */
    private var mRecordResult: String = ""

    private var mAnswerAudioUrl = ""

    private var mSpeakingManager: SpeakingManager? = null

    /**
     * Ends a recording so it can be scored: it locks the teacher and record buttons, sets
     * mIsTeacherPlaying so that recordEnd will play and score the result, puts back the idle mic
     * image and asks the manager to stop.
     */
    private fun beginTeacherPlay() {
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher).isEnabled = false
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
            .setImageResource(R.drawable.zalvador_trumpet_disable)
        requireView().findViewById<RelativeLayout>(R.id.rlRecord).isEnabled = false

        mIsTeacherPlaying = true
        mIsRecording = false

        requireView().findViewById<SVGAImageView>(R.id.svgaRecord).stopAnimation()
        requireView().findViewById<SVGAImageView>(R.id.svgaRecord).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rlMic).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivRecord).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivRecord)
            .setImageResource(R.drawable.zalvador_record_enable)


        // Drops a pending VAD auto-stop so it cannot fire again after the recording has ended.
        mHandler.removeCallbacks(runnable)
        mHandler.removeCallbacksAndMessages(0)
        mSpeakingManager?.stopRecord3()
        AudioEffectPlayer.playRecordEnd() // 结束录音时播放结束音效
    }

    /**
     * Cancels a recording without scoring it: it unlocks the buttons, clears mIsTeacherPlaying so
     * that a late recordEnd is ignored, removes both auto-stop runnables and asks the manager to
     * cancel.
     */
    private fun endTeacherPlay() {
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher).isEnabled = true
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
            .setImageResource(R.drawable.zalvador_trumpet_inactive)
        requireView().findViewById<RelativeLayout>(R.id.rlRecord).isEnabled = true
        // Counts the cancelled attempt back, with a floor of zero.
        mRecordCount--
        if (mRecordCount < 0) mRecordCount = 0

        mIsTeacherPlaying = false
        mIsRecording = false
        requireView().findViewById<SVGAImageView>(R.id.svgaRecord).stopAnimation()
        requireView().findViewById<SVGAImageView>(R.id.svgaRecord).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rlMic).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivRecord).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivRecord).setImageResource(R.drawable.zalvador_record)

        mHandler.removeCallbacks(autoStopRunnable)
        mHandler.removeCallbacks(runnable)

        mSpeakingManager?.cancelRecord()
        AudioEffectPlayer.playRecordEnd() // 停止录音时播放结束音效
    }


    private fun setupMediaPlayerListener() {
        // One listener handles every playback. The when blocks below are checked one after another
        // for each state, so each block handles just one group of states.
        mMediaPlayerManager.setOnStateChangedListener { state, message ->
            mMediaPlayerState = state
            when (state) {
                MediaPlayerManager.State.PREPARED -> {
                    // A playback prepared while recording is held paused so it does not play into
                    // the microphone.
                    if (mIsRecording) {
                        mMediaPlayerManager.pause()
                    } else {
                        // The auto-teacher flag picks the icon to animate: the trumpet for the
                        // model audio, the play-mine icon otherwise, at 400 ms per frame.
                        if (mIsAutoPlayingTeacher) {
                            frameAnimation = FrameAnimation(requireView().findViewById<ImageView>(R.id.ivPlayTeacher), resIdTeacher, 400, true)
                        } else {
                            frameAnimation = FrameAnimation(requireView().findViewById<ImageView>(R.id.ivPlayMine), resIdMine, 400, true)
                        }
                        frameAnimation?.restart()
                    }
                }

                else -> {
                }
            }

            when (state) {
                MediaPlayerManager.State.IDLE, MediaPlayerManager.State.INITIALIZE, MediaPlayerManager.State.PREPARING, MediaPlayerManager.State.PLAYING -> {
                    if (mIsRecording) {
                        mMediaPlayerManager.pause()
                    }
                }

                else -> {
                }
            }

            when (state) {
                MediaPlayerManager.State.COMPLETE -> {
                    frameAnimation?.stop()
                    // The end of the auto chain. With the mine flag set, this was the replay from
                    // playMine and moves on only once the upload has finished; without it, the
                    // model audio just ended and the learner is asked to speak.
                    if (mIsAutoPlayingTeacher) {
                        mIsAutoPlayingTeacher = false
                        requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
                            .setImageResource(R.drawable.zalvador_trumpet_inactive)
                        if (mIsAutoPlayingMine) { //自动播放的是我的录音
                            //上传成功就调到下一题
                            if (mIsUploadSuccess) {
                                mIsAutoPlayingMine = false
                                LiveEventBus.get(
                                    "next_question",
                                    NextQuestionEvent::class.java
                                ).post(NextQuestionEvent(mCurrentFragmentPosition))
                            }
                        } else {//自动播放的老师的声音
                            startRecord()
                        }
                    }
                    // The learner's take ended; when it came from recordEnd the stored result is
                    // scored now, so stars appear only after the learner has heard themselves.
                    if (mIsMinePlaying) {
                        mIsMinePlaying = false
                        requireView().findViewById<ImageView>(R.id.ivPlayMine)
                            .setImageResource(R.drawable.zalvador_report_play_enable)
                        if (mIsShowResult) {
                            parseEvaluation(mRecordResult)
                        }
                    }
                }

                else -> {
                }
            }
            when (state) {
                // A stopped playback only resets icons and flags and does not start recording or
                // move to the next question.
                MediaPlayerManager.State.STOP -> {
                    frameAnimation?.stop()
                    if (mIsAutoPlayingTeacher) {
                        mIsAutoPlayingTeacher = false
                        requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
                            .setImageResource(R.drawable.zalvador_trumpet_inactive)
                    }
                    if (mIsMinePlaying) {
                        mIsMinePlaying = false
                        requireView().findViewById<ImageView>(R.id.ivPlayMine).setImageResource(R.drawable.zalvador_report_play_enable)
                    }
                }

                else -> {
                }
            }
            when (state) {
                // If the model audio fails, recording starts anyway so the exercise can go on; a
                // failed playback of the learner's take is logged instead.
                MediaPlayerManager.State.ERROR -> {
                    frameAnimation?.stop()
                    if (mIsAutoPlayingTeacher) {
                        mIsAutoPlayingTeacher = false;
                        requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
                            .setImageResource(R.drawable.zalvador_trumpet_inactive)
                        startRecord()
                    }
                    if (mIsMinePlaying) {
                        mIsMinePlaying = false
                        requireView().findViewById<ImageView>(R.id.ivPlayMine)
                            .setImageResource(R.drawable.zalvador_report_play_enable)
                        ErrorLogUtil.saveErrorLog(4, 40015, "播放我的录音失败", "courseDetailId" + mCourseDetailId + " , " + "sectionId" + DalvaLorManager.getCurrentQuestion().id, courseDetailId = mCourseDetailId)
                    }
                }

                else -> {
                }
            }


        }
    }

    /**
     * Starts the final stage after the star dialog is dismissed: it replays the model audio,
     * uploads the learner's mp3 and, once both are done, posts next_question. A 1 second timer
     * shows a progress spinner and a 10 second timer treats no reply as a failure.
     */
    private fun playMine() {
        mIsUploadFail = false
        view?.findViewById<ImageView>(R.id.ivPlayMine)?.isEnabled = false
        view?.findViewById<ImageView>(R.id.ivPlayMine)
            ?.setImageResource(R.drawable.zalvador_report_play_disable)
        requireView().findViewById<RelativeLayout>(R.id.rlRecord).isEnabled = false
        requireView().findViewById<ImageView>(R.id.ivPlayMine).isEnabled = false

        // The file comes from mAudioUrl, so the replay here is the model audio, not the learner's
        // take.
        val file: File? = FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl)
        file?.let { mMediaPlayerManager.setFiles(it) }

        mIsAutoPlayingMine = true;
        // Both auto flags are set so the COMPLETE branch takes the branch that moves to the next
        // question.
        mIsAutoPlayingTeacher = true; //为了自动调下一题
        mMediaPlayerManager.start()

        //上传oss
        val objectKey = mSpeakingManager?.mp3File?.path

        // The object key is the local mp3 path; the file name without its extension, with the
        // score appended, is the third argument.
        mUploadTask = UploadTask(objectKey, 2,
            FileUtil.stripExtension(mSpeakingManager?.mp3File?.name) + mScore)

        // 延时显示上传圈
        mHandler.postDelayed({
            // The spinner appears only if the upload has not finished within a second and the
            // network error bar is not showing.
            if (!mIsUploadSuccess) { //上传成功了就不要延时显示上传圈了
                val llNetworkError = view?.findViewById<LinearLayout>(R.id.llNetworkError)
                if (llNetworkError != null && llNetworkError.visibility == View.GONE && view?.findViewById<ImageView>(R.id.ivUploadCircle) != null) {
                    circleAnimation = FrameAnimation(
                        requireView().findViewById<ImageView>(R.id.ivUploadCircle),
                        resIdUploadCircle,
                        500,
                        true
                    )
                    var uploadCircle = view?.findViewById<ImageView>(R.id.ivUploadCircle)
                    uploadCircle?.visibility = View.VISIBLE
                    circleAnimation?.restart()
                }
            }
        }, 1000L)

        OssUploader.getInstance().upload(mUploadTask, object : OssUploader.UploadListener {
            override fun onSuccess2(url: String) {
                // Only the view changes go through the handler; the lines after this block run at
                // once on the callback's thread.
                mHandler.post {
                    mIsUploadSuccess = true
                    var uploadCircle = view?.findViewById<ImageView>(R.id.ivUploadCircle)
                    if (uploadCircle != null && uploadCircle.visibility == View.VISIBLE) {
                        circleAnimation?.stop()
                        view?.findViewById<ImageView>(R.id.ivUploadCircle)?.visibility =
                            View.INVISIBLE
                    }
                }
                mRecordCount = 0
                mAnswerAudioUrl = url
                uploadAnswer()
                // Handles the case where playback finished before the upload; otherwise the
                // COMPLETE branch posts the event when playback ends.
                if (mIsAutoPlayingMine //是自动播放的状态
                    && mMediaPlayerState == MediaPlayerManager.State.COMPLETE //我的录音播放完成
                    && !mIsRecording //没有在录音
                    && mIsResume //手机界面没有被最小化
                ) {
                    mIsAutoPlayingMine = false
                    //上传成功就自动调到下一题的判断
                    var next = NextQuestionEvent(mCurrentFragmentPosition)
                    LiveEventBus.get("next_question", NextQuestionEvent::class.java)
                        .post(next)
                }
            }

            override fun onProgress2(process: Int) {

            }

            override fun onFailure2(code: String) {
                // Failure handling runs on the handler thread because it changes views and starts
                // a new recording.
                mHandler.post {
                    mIsUploadFail = true
                    onUploadFailed()
                }
            }
        })//end 上传oss

        // The timeout gives up only when neither callback has arrived and no network error is
        // shown; it cancels the upload before treating it as a failure.
        mHandler.postDelayed({
            //如果上传10秒之后还没有回应，就按上传失败处理
            if (!mIsUploadFail && !mIsUploadSuccess) {
                var llNetworkError = view?.findViewById<LinearLayout>(R.id.llNetworkError)
                if (llNetworkError != null && llNetworkError.visibility == View.GONE) {

                    OssUploader.getInstance().cancel(mUploadTask)
                    mHandler.removeCallbacksAndMessages(0)

                    onUploadFailed()
                }
            }
        }, 10000L)//防止上传10秒钟之后，回调一直不来
    }

    /**
     * Clears every queued delayed action, checks the network, then asks for microphone permission.
     * Once permission is granted and there is text, it shows the recording animation, starts the
     * manager 300 ms later and re-enables the record button after 1.5 s so a quick second tap
     * cannot stop the recording right away.
     */
    private fun startRecord() {
        mHandler.removeCallbacksAndMessages(null)
        // When offline, only the error bar is shown and no recording starts; tapping the bar
        // checks the network again.
        if (!NetworkUtils.isConnected()) {
            var llNetworkError = requireView().findViewById<LinearLayout>(R.id.llNetworkError)
            llNetworkError.visibility = View.VISIBLE
        } else {
            mIsRecording = true
            var llNetworkError = requireView().findViewById<LinearLayout>(R.id.llNetworkError)
            llNetworkError.visibility = View.GONE

            rxPermissions?.run {
                requestEach(Manifest.permission.RECORD_AUDIO)
                    .subscribe(object : Consumer<Permission> {
                        override fun accept(permission: Permission) {
                            if (permission.granted) {
                                // The evaluation needs a reference text, so an empty mText shows a
                                // toast instead of recording.
                                if (!TextUtils.isEmpty(mText)) {
                                    requireView().findViewById<RelativeLayout>(R.id.rlRecord).isEnabled =
                                        false
                                    AudioEffectPlayer.playRecordStart() //播放开始音效

                                    requireView().findViewById<SVGAImageView>(R.id.svgaRecord)
                                        .startAnimation()
                                    requireView().findViewById<SVGAImageView>(R.id.svgaRecord).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.rlMic).visibility = View.VISIBLE
                                    requireView().findViewById<ImageView>(R.id.ivRecord).visibility =
                                        View.GONE
                                    mIsRecording = true
                                    mHandler.postDelayed({
                                        mSpeakingManager?.let {
                                            // The core type comes from the text, so a single word
                                            // and a sentence can be scored in different ways.
                                            it.startRecord3(
                                                mText,
                                                it.getCoreType(mText)
                                            )
                                        }
                                    }, 300L)

                                    mHandler.postDelayed({
                                        view?.findViewById<RelativeLayout>(R.id.rlRecord)?.isEnabled =
                                            true
                                    }, 1500L)
                                } else {
                                    ToastUtil.showIconToast("没有文本")
                                }
                            } else {
                                // A permanent denial, where the system will not show the dialog
                                // again, leads to a prompt that opens the app settings.
                                if (!permission.shouldShowRequestPermissionRationale) {
                                    showPermissionSettingDialog()
                                }
                            }
                        }
                    })

            }//end run
        }//end  NetworkUtils.isConnected
    }

    /**
     * Logs the failure, hides the spinner, takes back the attempt, unlocks the controls and starts
     * a new recording so the learner can answer again.
     */
    private fun onUploadFailed() {
        ErrorLogUtil.saveErrorLog(
            4,
            40014,
            "上传录音失败",
            "courseDetailId" + mCourseDetailId + " , " + "sectionId" + DalvaLorManager.getCurrentQuestion().id,
            courseDetailId = mCourseDetailId
        )
        mIsUploadSuccess = false
        circleAnimation?.stop()
        view?.findViewById<ImageView>(R.id.ivUploadCircle)?.visibility = View.INVISIBLE
        ToastUtil.showIconToast(getString(R.string.upload_record_failed))
        mRecordCount--
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher).isEnabled = true
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
            .setImageResource(R.drawable.zalvador_trumpet_inactive) //上传失败就继续显示喇叭
        requireView().findViewById<RelativeLayout>(R.id.rlRecord).isEnabled = true
        requireView().findViewById<ImageView>(R.id.ivRecord).setImageResource(R.drawable.zalvador_record)
        startRecord()
    }

    /**
     * Stops the timer and records the answer in DalvaLorManager; it does nothing when no resource
     * was passed in.
     */
    private fun uploadAnswer() {
        mTimingUtil.pauseTiming() //暂停计时
        if (mData != null) {
            DalvaLorManager.saveQuestion(
                DalvaLorUploadLinkDataBean.Question(
                    mData!!.courseStudyExercisesDetailId,
                    starCount,
                    mSpeakCount, //朗读次数
                    mTimingUtil.timingTime + 1000, //加1s 为了向上取整
                    mScore,
                    "",
                    mAnswerAudioUrl, //录音URL
                    null,
                    mData!!.exercisesType,
                    mText
                )
            )
        }
    }

    /**
     * 显示权限设置弹框
     */
    private fun showPermissionSettingDialog() {
        // Tracked while the dialog is open, and reset by either button.
        mIsShowSettingDialog = true
        val permissionSettingHelper: PermissionSettingHelper = PermissionSettingHelper(activity, AppInfo.getPackageName())
        val content: String = getString(R.string.record_permissions_setting)
        val goToSettingStr: String = getString(R.string.go_to_setting)
        CommonDialogFragment.newInstance("", content, "取消", goToSettingStr)
            .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                override fun leftClick() {
                    mIsShowSettingDialog = false
                }

                override fun rightClick() {
                    mIsShowSettingDialog = false
                    permissionSettingHelper.open()
                }
            }).show(activity!!.supportFragmentManager)
    }

    /**
     * Stops timing and playback, cancels any upload in progress and clears queued runnables so
     * none of them runs after the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimingUtil.stopTiming()
        mMediaPlayerManager.stop()
        OssUploader.getInstance().cancel(mUploadTask)
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Clears queued work and cancels any recording through endTeacherPlay, so an attempt cut off
     * by leaving the screen is not scored.
     */
    override fun onPause() {
        super.onPause()
        mIsResume = false
        mHandler.removeCallbacksAndMessages(null)
        // 设置为未录音状态
        if (mIsRecording) {
            mIsRecording = false
            requireView().findViewById<SVGAImageView>(R.id.svgaRecord).stopAnimation()
            requireView().findViewById<SVGAImageView>(R.id.svgaRecord).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlMic).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivRecord).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivRecord).setImageResource(R.drawable.zalvador_record)
            endTeacherPlay()
        }
        if (mMediaPlayerManager.isPlaying) {
            mMediaPlayerManager.pause()
        }
    }

    /**
     * Restarts the exercise when the fragment comes back: after half a second it replays the model
     * audio if the file exists, or after 2 s it starts recording; a first load leaves this to
     * lazyLoadData.
     */
    override fun onResume() {
        super.onResume()
        mIsResume = true
        requireView().findViewById<RelativeLayout>(R.id.rlRecord).isEnabled = true
        //如果是第一次加载就不要走这里
        if (!mIsFirstLoad) {
            if (!TextUtils.isEmpty(mAudioUrl) && FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl) != null)
            {
                val file: File? = FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl)
                file?.let {
                    mMediaPlayerManager.setFiles(it)
                    mHandler.postDelayed({mIsAutoPlayingTeacher = true; mMediaPlayerManager.start()}, 500L)
                }
            } else {
                mHandler.postDelayed({
                    startRecord()
                }, 2000L)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mMediaPlayerManager.pause()
    }


    override fun provideViewModel(): Class<SpeakingViewModel> {
        return SpeakingViewModel::class.java
    }

    /**
     * Runs on first display. It starts the timer, then plays the model audio after 500 ms when its
     * file is found, or goes straight to recording after 2 s.
     */
    override fun lazyLoadData() {
        mTimingUtil.restartTiming() //开始计时
        if (!TextUtils.isEmpty(mAudioUrl) && FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl) != null)
        {
            val file: File? = FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl)
            file?.let {
                mMediaPlayerManager.setFiles(it)
                mHandler.postDelayed({mIsAutoPlayingTeacher = true; mMediaPlayerManager.start()}, 500L)
            }
        } else {
            mHandler.postDelayed({
                startRecord()
            }, 2000L)
        }
    }

    /**
     * Only dismissals that carry this fragment's position, and come after a result has arrived,
     * start playMine, so other pages on the same bus are not affected.
     */
    override fun startObserver() {
        super.startObserver()
        LiveEventBus.get("has_show_star_dialog_dismiss", StarDialogDismissEvent::class.java)
            .observe(this, object : Observer<StarDialogDismissEvent> {
                override fun onChanged(t: StarDialogDismissEvent) {
                    if (mRecordResult.isNotEmpty() && t.position == mCurrentFragmentPosition && t.isDismiss) {
                        playMine()
                    }
                }
            })
    }


    override fun bindLayout(): Int {
        return R.layout.fragment_speaking_quiz
    }

    /**
     * Called from outside when recording begins; it counts the attempt and sets the auto-stop time
     * from the shown text, 6000 ms if it contains a space and 3000 ms otherwise, so "apple" gets 3
     * s and "good morning" gets 6 s.
     */
    fun nextQuestion() {
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher).isEnabled = true
        requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
            .setImageResource(R.drawable.zalvador_trumpet_inactive)
        mRecordCount++
        mSpeakCount++
        val tvWord = requireView().findViewById<CustomFontTextView>(R.id.tvWord)
        var text = tvWord.text
        val autoStopDelay = if (text.contains(" ")) 6000L else 3000L
        mHandler.postDelayed(autoStopRunnable, autoStopDelay)
    }

    /**
     * Reads the arguments, fills the text, cover and audio for exercise type 5001 (other types
     * keep them empty), builds the frame tables and wires the buttons, the player listener and
     * RxPermissions.
     */
    override fun initData() {
        arguments?.run {
            mCurrentFragmentPosition = getInt("current_fragment_position", -1)
            mData = getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?
        }

        mData?.run {
            var cover = ""
            when (exercisesType) {
                5001 -> {
                    mText = text
                    cover = if (picUrls == null || picUrls.isEmpty()) "" else picUrls[0]
                    mAudioUrl = audioUrl
                }
            }
            // The my-recording button stays disabled until parseEvaluation enables it, which is
            // also where mAnswerFile is set.
            requireView().findViewById<ImageView>(R.id.ivPlayMine).isEnabled = false
            val tvWord = requireView().findViewById<CustomFontTextView>(R.id.tvWord)
            tvWord.text = mText

            val file: File? = FileUtils.getHippoFileOrLog(mCourseDetailId, cover)
            if (file != null) {
                ImageLoader.loadFileWithRadius(mContext, requireView().findViewById<ImageView>(R.id.ivCover), 10f, file)
            }


            run {
                var i = 0
                while (i < 3) {
                    // Frames are looked up by name, for example zalvador_trumpet_1 to
                    // zalvador_trumpet_3.
                    resIdTeacher[i] = ResourceUtil.getDrawableId("zalvador_trumpet_" + (i + 1))
                    i++
                }
                i = 0
                while (i < 3) {
                    resIdMine[i] = ResourceUtil.getDrawableId("zalvador_report_play_" + (i + 1))
                    i++
                }
                i = 0
                while (i < 3) {
                    resIdUploadCircle[i] = ResourceUtil.getDrawableId("upload_circle_" + (i + 1))
                    i++
                }
            }
            // The visible child tells the state apart: the idle mic image means start recording,
            // and the running animation means stop and score.
            requireView().findViewById<RelativeLayout>(R.id.rlRecord).setOnClickListener {
                if (requireView().findViewById<ImageView>(R.id.ivRecord).visibility == View.VISIBLE) {
                    if (mMediaPlayerManager.isPlaying) {
                        mMediaPlayerManager.pause()
                    }
                    //开始录音
                    startRecord()
                } else if (requireView().findViewById<SVGAImageView>(R.id.svgaRecord).visibility == View.VISIBLE) {
                    // 正在录音
                    //取消自动结束录音任务
                    mHandler.removeCallbacks(autoStopRunnable)
                    mHandler.removeCallbacks(runnable)
                    //结束录音
                    beginTeacherPlay()
                }
            }

            // 播放老师的声音
            requireView().findViewById<ImageView>(R.id.ivPlayTeacher).setOnClickListener(
                View.OnClickListener {
                    // The teacher button always stops other audio and cancels a recording in
                    // progress before replaying the model audio.
                    if (mMediaPlayerManager.isPlaying) {
                        mMediaPlayerManager.pause()
                    }
                    if (mIsRecording) {
                        endTeacherPlay()
                    }
                    mIsAutoPlayingTeacher = true
                    val file: File? = FileUtils.getHippoFileOrLog(
                        mCourseDetailId,
                        mAudioUrl
                    )

                    file?.let { mMediaPlayerManager.setFiles(it)
                        mMediaPlayerManager.start() }
                }
            )

            //播放我的录音
            requireView().findViewById<ImageView>(R.id.ivPlayMine).setOnClickListener {
                UmengAnalytics.trackEvent(mContext, "btn_my_recording");
                if (mMediaPlayerManager.isPlaying) {
                    mMediaPlayerManager.pause()
                }
                if (mIsRecording) {
                    endTeacherPlay()
                }
                // Clearing mIsShowResult means a replay of the learner's take does not score again
                // and bring up stars a second time.
                mIsAutoPlayingTeacher = false
                mIsShowResult = false
                mIsMinePlaying = true
                mMediaPlayerManager.setFiles(mAnswerFile!!)
                mMediaPlayerManager.start()
            }
        }
        setupMediaPlayerListener()
        rxPermissions = RxPermissions(this)

    }//end initData

    /**
     * Posts the stars with this fragment's position; dismissing that dialog sends back the event
     * that startObserver waits for.
     */
    private fun showStar(starNum: Int) {
        LiveEventBus.get(
            "show_star",
            ShowStarDialogEvent::class.java
        )
            .post(ShowStarDialogEvent(mCurrentFragmentPosition, starNum))
    }

    /**
     * Scores the stored result only after a normal stop. Scores of 31 to 70 give 2 stars and 71 to
     * 100 give 3. At 30 or below, the learner gets 1 star after more than one attempt and a retry
     * otherwise. Words scoring above 50 turn green.
     */
    private fun parseEvaluation(result: String) {
        if (mIsTeacherPlaying) {
            mAnswerFile = mSpeakingManager?.mp3File
            val root = JSONObject(result)
            // No result object means the engine reported an error, and its errId, or 0, goes into
            // the log.
            if (root.has("result")) {
                val obj = root.getJSONObject("result")
                if (obj.has("overall")) {
                    if (obj.has("oov")) {
                        ErrorLogUtil.saveErrorLog(
                            6,
                            60001,
                            "（声通）不在词库中",
                            "不在词库中 $mText",
                            courseDetailId = mCourseDetailId
                        )
                    }
                    val score = parseJson(obj.toString(), SpeakingScore::class.java)
                    mScore = score.overall
                    if (ServerConfig.isDebugMode()) {
                        ToastUtil.showIconToast("score $mScore")
                    }
                    // For example, an overall score of 45 falls in 31..70 and gives 2 stars; 85
                    // gives 3.
                    when (score.overall) {
                        in 31..70 -> {
                            starCount = 2
                        }

                        in 71..100 -> {
                            starCount = 3
                        }
                    }
                    if (score.overall > 30) {
                        view?.findViewById<ImageView>(R.id.ivPlayMine)?.isEnabled = true
                        view?.findViewById<ImageView>(R.id.ivPlayMine)
                            ?.setImageResource(R.drawable.zalvador_report_play_enable)
                        showStar(starCount)
                    } else {
                        // A low score gets 1 star only when the attempt counter is above 1;
                        // otherwise the learner hears a retry prompt and the model audio again.
                        if (mRecordCount > 1) {
                            view?.findViewById<ImageView>(R.id.ivPlayMine)?.isEnabled = true
                            view?.findViewById<ImageView>(R.id.ivPlayMine)
                                ?.setImageResource(R.drawable.zalvador_report_play_enable)
                            starCount = 1
                            showStar(starCount)
                        } else {
                            //播放再试一次
                            AudioEffectPlayer.playTryAgain()
                            requireView().findViewById<ImageView>(R.id.ivPlayTeacher).isEnabled =
                                true
                            requireView().findViewById<ImageView>(R.id.ivPlayTeacher)
                                .setImageResource(R.drawable.zalvador_trumpet_inactive)
                            requireView().findViewById<RelativeLayout>(R.id.rlRecord).isEnabled =
                                true
                            requireView().findViewById<ImageView>(R.id.ivRecord)
                                .setImageResource(R.drawable.zalvador_record)

                            view?.findViewById<ImageView>(R.id.ivPlayMine)?.isEnabled =
                                false
                            view?.findViewById<ImageView>(R.id.ivPlayMine)
                                ?.setImageResource(R.drawable.zalvador_report_play_disable)

                            if (FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl) != null) {
                                val file: File? = FileUtils.getHippoFileOrLog(
                                    mCourseDetailId,
                                    mAudioUrl
                                )
                                file?.let {
                                    mMediaPlayerManager.setFiles(it)
                                    // The model audio replays after 1.5 s only if the learner has
                                    // not already started recording by hand.
                                    mHandler.postDelayed({
                                        //没有在录音的话，就去播放老师的录音
                                        if (!mIsRecording) {
                                            mIsAutoPlayingTeacher = true
                                            mMediaPlayerManager.start()
                                        }
                                    }, 1500L)
                                }
                            } else {
                                mHandler.postDelayed({
                                    startRecord()
                                }, 2000L)
                            }
                        }
                    }
                    //添加录音结束后 显示多种颜色的结果
                    if (score != null && score.words.size > 0) {
                        val ssb = SpannableStringBuilder()
                        // For words "good" scored 80 and "morning" scored 40, the text becomes a
                        // green "good " followed by a dark "morning", with no space after the last
                        // word.
                        for (i in 0 until score.words.size) {
                            val str: CharSequence
                            str = if (i < (score.words.size - 1)) score.words[i].word + " " else score.words[i].word.toString()
                            val color: Long =
                                if (score.words[i].scores.overall > 50) 0xFF48DB4D else 0xFF333333
                            ssb.append(
                                SpanUtils().append(str).setForegroundColor(color.toInt())
                                    .create()
                            )
                            mWordsScore = intArrayOf(score.words[i].scores.overall)
                        }

                        val tvWord = view?.findViewById<CustomFontTextView>(R.id.tvWord)
                        tvWord?.text = ssb
                    }
                } else {
                    ErrorLogUtil.saveErrorLog(
                        6,
                        60002,
                        "（声通）评测失败",
                        "评测失败 $mText",
                        courseDetailId = mCourseDetailId
                    )
                }
            } else {
                val errId: Any? = if (root.has("errId")) root["errId"] else 0
                ErrorLogUtil.saveErrorLog(
                    6,
                    60002,
                    "（声通）评测失败 errId=$errId",
                    "评测失败 $mText",
                    courseDetailId = mCourseDetailId
                )
            }
        }
    }


    /**
     *
     * @param vad VAD 状态
     * @param volume 音量
     */
    fun recording(vad: Int, volume: Int) {

        // Maps the volume to one of seven mic images: 30 falls in 26..40 and shows ic_mic_top_3,
        // and values outside 0..100 leave the image as it is.
        vadStatus = vad

        val ivMicTop = requireView().findViewById<ImageView>(R.id.ivMicTop)
        when (volume) {
            in 0..9 -> {
                ivMicTop.setImageResource(R.drawable.ic_mic_top_1)
            }

            in 10..25 -> {
                ivMicTop.setImageResource(R.drawable.ic_mic_top_2)
            }

            in 26..40 -> {
                ivMicTop.setImageResource(R.drawable.ic_mic_top_3)
            }

            in 41..55 -> {
                ivMicTop.setImageResource(R.drawable.ic_mic_top_4)
            }

            in 56..70 -> {
                ivMicTop.setImageResource(R.drawable.ic_mic_top_5)
            }

            in 71..85 -> {
                ivMicTop.setImageResource(R.drawable.ic_mic_top_6)
            }

            in 86..100 -> {
                ivMicTop.setImageResource(R.drawable.ic_mic_top_7)
            }

            else -> {

            }
        }

        // Each call with VAD 2 during a recording queues another 2 second check; any check that
        // finds both conditions still true ends the recording.
        if (vadStatus == 2 && mIsRecording) {
            mHandler.postDelayed(runnable, 2000L)
        }
    }

    /**
     *
     * @param result 评测结果
     */
    fun recordEnd(result: String) {
        // The result is always stored, but playback and scoring follow only after a normal stop;
        // after a cancel the stored string is left until the next result.
        mRecordResult = result
        if (mIsTeacherPlaying) {
            mIsShowResult = true
            mIsAutoPlayingTeacher = false
            mIsMinePlaying = true
            val file: File? = mSpeakingManager?.mp3File
            file?.let {
                mMediaPlayerManager.setFiles(it)
                mMediaPlayerManager.start()
            }
        }
    }

    /**
     * Until this is called, every call to the manager is skipped through the safe calls.
     */
    fun setSpeakingManager(speakingManager: SpeakingManager) {
        mSpeakingManager = speakingManager
    }

    override fun initView(view: View) {
        // Tapping the error bar checks the network again and hides the bar once connected; it does
        // not start a recording.
        requireView().findViewById<LinearLayout>(R.id.llNetworkError).setOnClickListener {
            if (!NetworkUtils.isConnected()) {
                var llNetworkError = requireView().findViewById<LinearLayout>(R.id.llNetworkError)
                llNetworkError.visibility = View.VISIBLE
            } else {
                var llNetworkError = requireView().findViewById<LinearLayout>(R.id.llNetworkError)
                llNetworkError.visibility = View.GONE
            }
        }
    }
}
