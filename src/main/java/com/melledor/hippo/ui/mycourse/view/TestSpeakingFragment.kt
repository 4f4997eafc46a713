/*
 * Runs one speaking question: it plays a guide recording, records the learner reading the shown
 * text, has the speech scored, colours each word by its score, uploads the recording and then
 * moves on to the next question. Most steps happen in a chain driven by the media player's state
 * listener. Teacher audio completes, then requestPermission starts recording. Recording stops on
 * tap, on a timeout or on VAD silence. recordEnd plays the learner's mp3 back, and when that
 * playback completes showRecordResult scores it and calls nextQuestion. Shared boolean flags such
 * as mIsRecording, mIsTeacherPlaying, mIsMinePlaying and mIsShowResult tell each stage which
 * branch to take, and mHandler holds every delayed step.
 */
package com.melledor.hippo.ui.mycourse.view

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseVMFragment
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.entity.SpeakingScore
import app.event.NextQuestionEvent
import app.log.ErrorLogUtil
import app.config.AudioEffectPlayer
import app.config.ServerConfig
import app.download.FileUtils
import app.download.OssUploader
import app.download.ToastUtil
import app.download.UploadRequest as UploadTask
import com.melledor.hippo.R
import app.dalvalor.DalvaLorManager
import app.dalvalor.SpeakingManager
import com.melledor.hippo.ui.mycourse.viewmodel.SpeakingViewModel
import com.melledor.utils.PermissionPageUtils as AppSettingsHelper
import app.utils2.FileUtil
import app.utils2.FrameAnimator as FrameAnimation
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.NetworkUtils
import app.utils2.PackageUtils
import app.utils2.ResourceUtil
import com.melledor.utils.SpanUtils
import app.utils2.parseJson
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import java.io.File
import kotlinx.android.synthetic.main.fragment_speaking_quiz.*
import org.json.JSONObject

class TestSpeakingFragment : ACZBaseVMFragment<SpeakingViewModel>() {

    companion object {
        /**
         * Builds the fragment with the resource and the look-answer flag stored under the same
         * argument keys that initData reads back.
         */
        fun newInstance(
            data: LessonResourceDetailBean.Section.Resource,
            lookAnswer: Boolean
        ): TestSpeakingFragment {
            val fragment = TestSpeakingFragment()
            val args = Bundle()
            args.putSerializable("ai_lesson_resource_data", data)
            args.putBoolean("is_look_answer", lookAnswer)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Star rating sent with the saved answer: 1, 2 or 3 as chosen in showRecordResult, or 0 if no
     * score has set it yet.
     */
    var starCount = 0
    private var mAnswerFile: File? = null
    private var mScore: Int = 0
    /**
     * Per-word scores in text order. They come from the server's saved answer in look-answer mode,
     * or from the latest evaluation, and are saved with the answer.
     */
    private var mWordsScore: IntArray? = null
    /**
     * Counts every recording started by recordStart and is never reset in this fragment, unlike
     * mRecordCount; it is saved as the number of attempts.
     */
    private var mSpeakCount = 0
    /**
     * Each of these three arrays holds three drawable ids filled in initData and fed to
     * FrameAnimation as looping frames.
     */
    private val resIdMine = IntArray(3) //说话的声音
    private val resIdTeacher = IntArray(3)
    private val resIdUploadCircle = IntArray(3)
    private var frameAnimation: FrameAnimation? = null
    /**
     * Without a looper argument, this Handler binds to the looper of the thread that creates the
     * fragment. Every delayed step (auto-play, auto-stop, recording start, upload timers) is
     * posted here, so clearing it cancels pending steps.
     */
    private val mHandler = MyHandler()
    private var mIsResume = false
    private var mIsShowSettingDialog = false
    private var task: UploadTask? = null
    private var mEnterAudioPlayed = false //引导音频是否播放过
    private var mIsPlayEnterAudio = false //引导音频是否正在播放
    private var mIsQuestionComplete = false //题目是否回答完了
    /**
     * Set to true by the upload success callback; while it is true, the 1 s spinner and 10 s
     * timeout checks in nextQuestion do nothing.
     */
    private var mIsUploadFail = false
    /**
     * Set when the upload failure callback has already triggered a retry, so the 10 s timeout does
     * not start a second one.
     */
    private var mIsAutoPlayingMine = false
    private var circleAnimation: FrameAnimation? = null
    private var rxPermissions: RxPermissions? = null

    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }


    /**
     * Releases the player, cancels any running upload and drops all pending handler work, so no
     * delayed step touches views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMediaPlayerManager.release()
        OssUploader.getInstance().cancel(task)
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Leaving the screen drops any pending delayed step, abandons an in-progress recording through
     * cancelRecord, and pauses playback.
     */
    override fun onPause() {
        super.onPause()
        mIsResume = false
        mIsFirstLoad = false
        mIsShowResult = false
        mHandler.removeCallbacksAndMessages(null)
        // Resets the recording UI here as well before calling cancelRecord, which repeats these
        // steps and also stops the speech manager.
        if (mIsRecording) {
            mIsRecording = false
            svgaRecord.stopAnimation()
            svgaRecord.visibility = View.GONE
            rlMic.visibility = View.GONE
            ivRecord.visibility = View.VISIBLE
            ivRecord.setImageResource(R.drawable.zalvador_record)
            cancelRecord()
        }
        if (mMediaPlayerManager.isPlaying)
            mMediaPlayerManager.pause()
    }

    /**
     * Returning to the screen restarts the question: the attempt counter is reset and the teacher
     * and record controls are re-enabled.
     */
    override fun onResume() {
        super.onResume()
        mRecordCount = 0
        mIsResume = true
        ivPlayTeacher.isEnabled = true
        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
        if (!mIsLookAnswer) {
            rlRecord.isEnabled = true
            ivRecord.setImageResource(R.drawable.zalvador_record)
        }
        // With no guide audio URL or no local file for it, recording starts directly after 2 s,
        // unless the fragment is only showing a saved answer.
        if (TextUtils.isEmpty(mAudioUrl)
            || FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl) == null
        ) {
            mHandler.postDelayed({
                if (!mIsLookAnswer) requestPermission()
            }, 2000L)
        } else {
            if (!mIsLookAnswer) {
                // On the first question of this type, the bundled "Listen and Read" asset plays
                // first; the COMPLETE handler in initMediaPlayer then queues the guide audio.
                if (mEnterAudioPlayed && !mIsPlayEnterAudio) { //同类题第一题先播放Listen and Read音频
                    val descriptor = resources.assets.openFd("Listen_and_Read.mp3")
                    mMediaPlayerManager.setAssetsFiles(descriptor)
                    mMediaPlayerManager.start()
                } else {
                val file = FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl)
                if (file != null && !mIsLookAnswer) {
                    mMediaPlayerManager.setFiles(file)
                    // The guide audio starts 500 ms later with mIsTeacherPlaying set, so the state
                    // listener animates the teacher button and starts recording when it completes.
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            mIsTeacherPlaying = true
                            mMediaPlayerManager.start()
                        }
                    }, 500L)
                }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mMediaPlayerManager.pause()
    }

    /**
     * Read once when the fragment is created; it locates local resource files and tags error logs.
     */
    private var mCourseDetailId = DalvaLorManager.getCourseDetailId()

    /**
     * Installs the single player listener that drives the question flow. The flags set before each
     * start() decide what happens on PREPARED, COMPLETE, STOP and ERROR.
     */
    private fun initMediaPlayer() {
        mMediaPlayerManager.setOnStateChangedListener { state, error ->
            mMediaPlayerState = state
            // Once prepared, the matching button starts a looping 400 ms frame animation: the
            // teacher button uses the frames in resIdMine and the mine button uses those in
            // resIdTeacher.
            if (state == MediaPlayerManager.State.PREPARED) {//准备好开始计算播放类型
                if (mIsRecording) { //如果录音时暂停播放
                    mMediaPlayerManager.pause()
                } else {
                    frameAnimation = if (mIsTeacherPlaying) {//老师声音
                        FrameAnimation(ivPlayTeacher, resIdMine, 400, true)
                    } else if (mIsMinePlaying) { //mine
                        FrameAnimation(ivPlayMine, resIdTeacher, 400, true)
                    } else {
                        null
                    }
                    frameAnimation?.restart()
                }
            }
            // Any state reached while recording pauses the player, so guide or playback audio
            // never overlaps the microphone.
            if (state == MediaPlayerManager.State.IDLE || state == MediaPlayerManager.State.INITIALIZE || state == MediaPlayerManager.State.PREPARING || state == MediaPlayerManager.State.PLAYING) {
                if (mIsRecording) { //如果录音时暂停播放
                    mMediaPlayerManager.pause()
                }
            }

            if (state == MediaPlayerManager.State.COMPLETE) { //录音播放结束----开始录音
                // Playing the intro asset leaves mEnterAudioPlayed true and mIsPlayEnterAudio
                // false. Its completion sets mIsPlayEnterAudio, so this branch runs once, and then
                // the guide audio is queued.
                if (mEnterAudioPlayed && !mIsPlayEnterAudio && !mIsLookAnswer) {//查看结果时不播放；没播放引导音频就播放引导音频
                    mIsPlayEnterAudio = true
                    val file = FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl)
                    file?.let {
                        mMediaPlayerManager.setFiles(it)
                        mHandler.postDelayed(object : Runnable {
                            override fun run() {
                                mIsTeacherPlaying = true
                                mMediaPlayerManager.start()
                            }
                        }, 500L)
                    }
                } else {
                    // From here on, a completed teacher clip starts recording, and a completed
                    // playback of the learner's own recording goes on to scoring.
                    frameAnimation?.stop()
                    if (mIsTeacherPlaying) {//老师声音
                        mIsTeacherPlaying = false
                        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
                        if (!mIsLookAnswer) {//不是查看结果时应该直接录音
                            requestPermission()
                        }
                    }
                    if (mIsMinePlaying) { //mine
                        mIsMinePlaying = false
                        ivPlayMine.setImageResource(R.drawable.zalvador_report_play_enable)
                        // mIsUploadSuccess is set only by recordEnd and cleared on a manual "mine"
                        // tap, so only the automatic playback after recording leads to scoring and
                        // upload.
                        if (mIsUploadSuccess) {
                            showRecordResult(mRecordResult)
                        }
                    }
                }
            }
            // A stop only resets the buttons; unlike COMPLETE, it never starts recording or
            // scoring.
            if (state == MediaPlayerManager.State.STOP) {
                frameAnimation?.stop()
                if (mIsTeacherPlaying) {//老师声音
                    mIsTeacherPlaying = false
                    ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
                }
                if (mIsMinePlaying) { //mine
                    mIsMinePlaying = false
                    ivPlayMine.setImageResource(R.drawable.zalvador_report_play_enable)
                }
            }

            if (state == MediaPlayerManager.State.ERROR) {
                frameAnimation?.stop()
                if (mIsTeacherPlaying) {  //老师声音
                    mIsTeacherPlaying = false
                    ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
                    // A failed teacher clip still moves on to recording, so the question is not
                    // blocked by missing guide audio.
                    if (!mIsLookAnswer) requestPermission()
                }
                if (mIsMinePlaying) { //mine
                    mIsMinePlaying = false
                    ivPlayMine.setImageResource(R.drawable.zalvador_report_play_enable)
                    // A failed playback of the learner's recording is only logged; scoring does
                    // not follow in this case.
                    ErrorLogUtil.saveErrorLog(
                        4,
                        40015,
                        "播放我的录音失败",
                        "courseDetailId" + mCourseDetailId + " , sectionId" + DalvaLorManager.getCurrentLinkData().id,
                        courseDetailId = mCourseDetailId
                    )
                }
            }
        }
    }

    /**
     * Abandons the current recording without scoring and returns the controls to their idle state.
     */
    private fun cancelRecord() {
        ivPlayTeacher.isEnabled = true
        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
        rlRecord.isEnabled = true
        // Undoes the increment from recordStart, but never below 0: with the count at 0 it stays
        // 0.
        mRecordCount--
        if (mRecordCount < 0) {
            mRecordCount = 0
        }
        // Clearing mIsShowResult makes recordEnd ignore any result that still arrives for this
        // recording.
        mIsShowResult = false
        mIsRecording = false
        svgaRecord.stopAnimation()
        svgaRecord.visibility = View.GONE
        rlMic.visibility = View.GONE
        ivRecord.visibility = View.VISIBLE
        ivRecord.setImageResource(R.drawable.zalvador_record)
        // Both auto-stop checks are removed so they cannot stop a later recording.
        mHandler.removeCallbacks(autoStopRunnable)
        mHandler.removeCallbacks(runnable)
        mSpeakingManager?.cancelRecord()
        AudioEffectPlayer.playRecordEnd()
    }

    /**
     * Time limit for one recording, scheduled by recordStart; it stops only if recording is still
     * in progress when it fires.
     */
    private val autoStopRunnable = object : Runnable {
        override fun run() {
            if (mIsRecording) {
                stopRecord()
            }
        }
    }
    /**
     * Posted 2 s after the VAD reports status 2; it stops only if the latest status is still 2, so
     * renewed speech in the meantime keeps recording going.
     */
    private val runnable = object : Runnable {
        override fun run() {
            if (mIsRecording && mVadStatus == 2) { //有效语音结束了，停止录音
                stopRecord()
            }
        }
    }


    /**
     * Supplied from outside through setSpeakingManager; every use is null-safe, so without it
     * recording and playback of the mp3 are skipped.
     */
    private var mSpeakingManager: SpeakingManager? = null
    var mMediaPlayerManager = MediaPlayerManager()
    /**
     * Assigned only in the state listener, so reading it before the first state change throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMediaPlayerState: MediaPlayerManager.State
    private var mData: LessonResourceDetailBean.Section.Resource? = null
    private var mIsTeacherPlaying = false //是否播放的是老师的音频
    private var mIsMinePlaying = false
    var mIsRecording = false //是否正在录音
    private var mVadStatus = 0//说话的VAD状态，0初始化 1开始 2静音
    private var mIsShowResult = false //停止录音后是否等待显示录音结果
    private var mIsUploadSuccess = false
    private var mIsLookAnswer = false
    /**
     * Attempts on the current question. It is reset by onResume and by upload success, reduced by
     * cancelRecord and retryUpload, and decides in showRecordResult between retrying and accepting
     * a low score.
     */
    private var mRecordCount = 0 //记录录音次数
    private var mText = ""
    private var mIsFirstLoad = true
    private var mRecordResult = ""
    private var mAudioUrl = "" //引导音频链接
    private var mAnswerAudioUrl = "" //录音链接

    /**
     * Counts an attempt and sets the time limit: 3000 ms for a single word, 6000 ms when the text
     * contains a space. For example, "apple" gets 3 s and "good morning" gets 6 s.
     */
    fun recordStart() {
        ivPlayTeacher.isEnabled = true
        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
        mRecordCount++
        mSpeakCount++
        var duration = 3000L
        if (tvWord.text.contains(" ")) {
            duration = 6000L
        }
        mHandler.postDelayed(autoStopRunnable, duration);
    }

    override fun provideViewModel(): Class<SpeakingViewModel> {
        return SpeakingViewModel::class.java
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_speaking_quiz
    }

    /**
     * Reads the arguments, fills the text, cover and audio, builds the animation frame ids and
     * wires the three buttons. In look-answer mode it shows the saved per-word result instead of
     * enabling recording.
     */
    override fun initData() {
        mData =
            arguments?.getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?
        mIsLookAnswer = arguments?.getBoolean("is_look_answer", false) ?: false
        mData?.let {
            var coverUrl = ""
            // Only exercise type 5001 fills mText and mAudioUrl. For any other type they stay
            // empty, so requestPermission shows the "no text" toast.
            if (it.exercisesType == 5001) { //单词
                mText = it.text
                if (it.picUrls != null && !it.picUrls.isEmpty()) {
                    coverUrl = it.picUrls[0]
                }
                mAudioUrl = it.audioUrl
            }

            ivPlayMine.isEnabled = false
            tvWord.text = mText
            // The cover is looked up as a local file for this course; if none exists, no image is
            // loaded.
            val finalCoverUrl = FileUtils.getHippoFileOrLog(mCourseDetailId, coverUrl)
            if (finalCoverUrl != null) {
                ImageLoader.loadFileWithRadius(mContext, ivCover, 10f, finalCoverUrl)
            }
            // Frame names are numbered from 1, so index 0 holds drawable "..._1".
            for (i in 0..2) {
                resIdMine[i] = ResourceUtil.getDrawableId("zalvador_trumpet_" + (i + 1))
            }
            for (i in 0..2) {
                resIdTeacher[i] = ResourceUtil.getDrawableId("zalvador_report_play_" + (i + 1))
            }
            for (i in 0..2) {
                resIdUploadCircle[i] = ResourceUtil.getDrawableId("upload_circle_" + (i + 1))
            }
            //点击录音
            rlRecord.setOnClickListener {
                // The record button toggles: while the static icon is visible it pauses playback
                // and starts recording, and while the recording animation is visible it clears
                // both auto-stop timers and stops.
                if (ivRecord.visibility == View.VISIBLE) {
                    if (mMediaPlayerManager.isPlaying) {
                        mMediaPlayerManager.pause()
                    }
                    requestPermission()
                } else if (svgaRecord.visibility == View.VISIBLE) {
                    mHandler.removeCallbacks(autoStopRunnable)
                    mHandler.removeCallbacks(runnable)
                    stopRecord()
                }
            }
            //点击老师语音
            ivPlayTeacher.setOnClickListener {
                // Replaying the guide cancels an in-progress recording; with no local guide file,
                // nothing plays.
                if (mMediaPlayerManager.isPlaying) {
                    mMediaPlayerManager.pause()
                }
                if (mIsRecording) {
                    cancelRecord()
                }
                mIsTeacherPlaying = true
                val file = FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl)
                if (file != null) {
                    mMediaPlayerManager.setFiles(file)
                    mMediaPlayerManager.start()
                }
            }
            //mine
            ivPlayMine.setOnClickListener {
                // Playing back by hand clears mIsUploadSuccess, so completion only resets the
                // button and does not score or upload again.
                if (mMediaPlayerManager.isPlaying) {
                    mMediaPlayerManager.pause()
                }
                if (mIsRecording) {
                    cancelRecord()
                }
                mIsTeacherPlaying = false
                mIsUploadSuccess = false
                mIsMinePlaying = true
                if (!mIsLookAnswer) { //当前答题播放当前的录音
                    // In answering mode this plays mAnswerFile, which showRecordResult assigns;
                    // the button is enabled only after that has run.
                    mMediaPlayerManager.setFiles(mAnswerFile!!)
                } else { //查看答案播放服务器录音
                    mMediaPlayerManager.setUrls(mAnswerAudioUrl)
                }
                mMediaPlayerManager.start()
            }
            if (mIsLookAnswer) { //查看结果时不能录音,不能播放我的，因为没有文件，显示服务器上的得分结果
                rlRecord.isEnabled = false
                ImageLoader.loadResourceId(mContext, ivRecord, R.drawable.zalvador_record_enable)
                ivPlayMine.isEnabled = true
                ivPlayMine.setImageResource(R.drawable.zalvador_report_play_enable)
                val answer = it.testAnswer
                // With no saved answer, toString() of the null URL yields the text "null".
                mAnswerAudioUrl = answer?.answerAudioUrl.toString()
                //查看结果时-单词逐个变色-显示服务器结果
                mWordsScore = answer?.speakingWordsScore
                // Words are split on single spaces and matched to scores by index. A word whose
                // score is above 50 is drawn green, and any other word, including every word when
                // no scores exist, is drawn dark.
                val wordArray = mText.split(" ")
                val text = SpannableStringBuilder()
                for (i in wordArray.indices) {// 得分 > 50
                    text.append(
                        SpanUtils()
                            .append(if (i < wordArray.size - 1) wordArray[i] + " " else wordArray[i])
                            .setForegroundColor(if (mWordsScore?.get(i) ?: 0 > 50) 0xFF52AA4D.toInt() else 0xFF461616.toInt())
                            .create()
                    )
                }
                tvWord.text = text
            }
            // A true flag makes onResume play the Listen and Read asset before the guide audio.
            mEnterAudioPlayed = it.theFirstQuestionOfThisType == true
            mIsPlayEnterAudio = false
        }
        initMediaPlayer()
        // Created after the views are wired; requestPermission uses it only through a safe call,
        // so it does nothing before this line.
        rxPermissions = RxPermissions(this)
    }

    override fun initView(view: View) {
        // Tapping the banner only rechecks connectivity and hides it when online; it does not
        // restart recording.
        llNetworkError.setOnClickListener {
            if (!NetworkUtils.isConnected()) {
                llNetworkError.visibility = View.VISIBLE
            } else {
                llNetworkError.visibility = View.GONE
            }
        }
    }

    /**
     * Receives the VAD status and a volume level during recording. The level picks one of seven
     * mic images in bands: 0–9, 10–25, 26–40, 41–55, 56–70, 71–85 and 86–100. Values outside 0–100
     * leave the image unchanged.
     */
    fun recording(vad_status: Int, sound: Int) {
        mVadStatus = vad_status
        when (sound) {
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
        }
        // Each callback that reports status 2 while recording posts another 2 s silence check.
        if (mVadStatus == 2 && mIsRecording) {
            mHandler.postDelayed(runnable, 2000L)
        }
    }

    /**
     * 开始录音
     */
    private fun requestPermission() {
        //如果有延迟的任务，在这里停掉，比如网络切断，播放引导音频，立刻切断网络或者返回
        mHandler.removeCallbacksAndMessages(null)
        // When offline, it only shows the network banner; the user's tap on the banner does not
        // resume.
        if (!NetworkUtils.isConnected()) {
            llNetworkError.visibility = View.VISIBLE
            return
        }
        // mIsRecording is set before the permission answer arrives, so the player listener already
        // pauses playback from this point.
        mIsRecording = true
        llNetworkError.visibility = View.GONE
        // requestEach emits the result for RECORD_AUDIO. A denial with "don't ask again" opens the
        // settings dialog; any other denial does nothing.
        rxPermissions?.requestEach(Manifest.permission.RECORD_AUDIO)?.subscribe(object :
            Consumer<Permission> {
            override fun accept(permission: Permission) {
                if (permission.granted) {
                    if (!TextUtils.isEmpty(mText)) {
                        rlRecord.isEnabled = false
                        AudioEffectPlayer.playRecordStart()
                        svgaRecord.startAnimation()
                        svgaRecord.visibility = View.VISIBLE
                        rlMic.visibility = View.VISIBLE
                        ivRecord.visibility = View.GONE
                        mIsRecording = true
                        // Recording starts 300 ms after the start sound, with the core type the
                        // speech manager chooses for the text. The record button stays disabled
                        // for 1500 ms to absorb repeated taps.
                        mHandler.postDelayed(object : Runnable {
                            override fun run() {
                                mSpeakingManager?.let {
                                    it.startRecord(mText, it.getCoreType(mText))
                                }
                            }
                        }, 300)
                        //避免连续点击录音
                        mHandler.postDelayed(object : Runnable {
                            override fun run() {
                                rlRecord?.isEnabled = true
                            }
                        }, 1500L)
                    } else {
                        ToastUtil.showIconToast("没有文本")
                    }
                } else if (!permission.shouldShowRequestPermissionRationale) {
                    showSetDialog()
                }
            }
        })
    }

    /**
     * 跳转设置页面弹窗
     */
    private fun showSetDialog() {
        // The flag tracks whether the dialog is open; both buttons clear it, and "go to settings"
        // opens the app's settings page.
        mIsShowSettingDialog = true
        val appSettings = AppSettingsHelper(activity, PackageUtils.getPackageName())
        var content = getString(R.string.record_permissions_setting)
        var subContent = getString(R.string.go_to_setting)
        // Shown on the activity's fragment manager, so the fragment must be attached when this
        // runs.
        CommonDialogFragment.newInstance("", content, "取消", subContent)
            .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                override fun leftClick() { //取消
                    mIsShowSettingDialog = false
                }

                override fun rightClick() { //去设置
                    mIsShowSettingDialog = false
                    appSettings.open()
                }
            }).show(activity!!.supportFragmentManager)
    }

    /**
     * 停止录音
     */
    private fun stopRecord() {
        // The teacher and record buttons stay disabled while the result is pending;
        // showRecordResult or retryUpload enables them again.
        ivPlayTeacher.isEnabled = false
        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_disable)
        rlRecord.isEnabled = false
        // Marks that the next result from recordEnd should be played back and scored; cancelRecord
        // clears it instead.
        mIsShowResult = true
        mIsRecording = false
        svgaRecord.stopAnimation()
        svgaRecord.visibility = View.GONE
        rlMic.visibility = View.GONE
        ivRecord.visibility = View.VISIBLE
        ivRecord.setImageResource(R.drawable.zalvador_record_enable)
        mHandler.removeCallbacks(runnable)
        mHandler.removeCallbacksAndMessages(0)
        // The speech manager's result later reaches recordEnd.
        mSpeakingManager?.stopRecord()
        AudioEffectPlayer.playRecordEnd()
    }

    /**
     * 录音结束
     */
    fun recordEnd(result: String) {
        // The result is kept in every case, but it is acted on only after a normal stop. It waits
        // until the learner's recording finishes auto-playing, and is then scored in the COMPLETE
        // handler.
        mRecordResult = result
        if (mIsShowResult) {//等待录音结果
            mIsUploadSuccess = true
            mIsTeacherPlaying = false
            // Clearing this keeps the next COMPLETE from treating the playback as the end of the
            // intro asset.
            mEnterAudioPlayed = false
            mIsMinePlaying = true
            mSpeakingManager?.let {
                val file = it.mp3File
                if (file != null) { //录音结束后自动播放录音
                    mMediaPlayerManager.setFiles(file)
                    mMediaPlayerManager.start()
                }
            }
        }
    }

    /**
     * Must be called before recording is used, because every recording call goes through this
     * manager.
     */
    fun setSpeakingManager(speakingManager: SpeakingManager) {
        mSpeakingManager = speakingManager
    }

    /**
     * Uploads the scored recording. A 1 s timer shows a spinner if no result has come, and a 10 s
     * timer cancels and retries if neither callback has fired.
     */
    private fun nextQuestion() {
        mIsAutoPlayingMine = false
        ivPlayMine?.isEnabled = false
        rlRecord.isEnabled = false
        ivPlayMine.isEnabled = false
        var path = mSpeakingManager?.mp3File?.path
        var fileName = mSpeakingManager?.mp3File?.name
        // The upload name is the mp3 name after FileUtil.stripExtension with the score appended,
        // so a score of 85 adds "85" to the end.
        fileName = FileUtil.stripExtension(fileName) + mScore
        task = UploadTask(
            path,
            2,
            fileName
        )
        //显示loading 判断1s之后没结束过的话，判定为网络不佳
        mHandler.postDelayed({
            // Checks for null because the views may be gone if the fragment's view was destroyed
            // before the timer fired.
            if (!mIsUploadFail) {
                if (llNetworkError != null && llNetworkError.visibility == View.GONE && ivUploadCircle != null) {
                    circleAnimation =
                        FrameAnimation(ivUploadCircle, resIdUploadCircle, 500, true)
                    ivUploadCircle?.visibility = View.VISIBLE
                    circleAnimation?.restart()
                }
            }
        }, 1000L)
        // On failure it retries through the handler. On success it hides the spinner through the
        // handler, and the rest of the success work runs directly in the callback.
        OssUploader.getInstance().upload(task, object : OssUploader.UploadListener {
            override fun onFailure(code: String) {
                mHandler.post(object : Runnable {
                    override fun run() {
                        mIsAutoPlayingMine = true
                        retryUpload()
                    }
                })
            }

            override fun onSuccess(url: String) {
                mHandler.post(object : Runnable {
                    override fun run() {
                        // Setting this flag is what stops the pending 1 s and 10 s upload timers
                        // from acting.
                        mIsUploadFail = true
                        if (ivUploadCircle != null && ivUploadCircle.visibility == View.VISIBLE) {
                            circleAnimation?.stop()
                            ivUploadCircle?.visibility = View.INVISIBLE
                        }
                    }
                })
                // After success the attempt counter starts over, the URL is saved with the answer,
                // and the "next_question" event asks for the next question.
                mRecordCount = 0 //录音永远只保留最后一次
                mAnswerAudioUrl = url
                saveTestLinkAnswerData()
                //跳转下一题
                LiveEventBus.get("next_question", NextQuestionEvent::class.java)
                    .post(NextQuestionEvent(-1)) // 自动跳转下一题
            }

            override fun onProgress(progress: Int) {
            }
        })
        //10s后如果上传未结束，取消上传并按上传失败处理
        mHandler.postDelayed({
            // Acts only if neither callback has run and the network banner is hidden; otherwise a
            // retry has already started or the banner is up.
            if (!mIsAutoPlayingMine && !mIsUploadFail) {
                if (llNetworkError != null && llNetworkError.visibility == View.GONE) { //mIsUploadFail状态可能还没更新
                    OssUploader.getInstance().cancel(task)
                    mHandler.removeCallbacksAndMessages(0)
                    retryUpload()
                }
            }
        }, 10000L)
    }


    /**
     * 上传失败重新测评
     */
    private fun retryUpload() {
        // Logs the failed upload, resets the upload state and controls, and then starts a new
        // recording right away.
        ErrorLogUtil.saveErrorLog(
            4,
            40014,
            "上传录音失败",
            "courseDetailId" + mCourseDetailId + " , sectionId" + DalvaLorManager.getCurrentLinkData().id,
            courseDetailId = mCourseDetailId
        )
        // Reset to false so the 1 s and 10 s checks apply again to the next upload.
        mIsUploadFail = false
        circleAnimation?.stop()
        ivUploadCircle?.visibility = View.INVISIBLE
        // This decrement is not floored at 0, unlike the one in cancelRecord.
        ToastUtil.showIconToast(getString(R.string.upload_record_failed))
        //恢复状态
        mRecordCount--
        ivPlayTeacher.isEnabled = true
        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
        rlRecord.isEnabled = true
        ivRecord.setImageResource(R.drawable.zalvador_record)
        // requestPermission also clears every pending handler task, including any remaining upload
        // timer.
        requestPermission()
    }


    /**
     * 保存回答结果
     */
    private fun saveTestLinkAnswerData() {
        // Saves the question record with stars, attempt count, score and the uploaded URL. The
        // TestAnswer carries the URL and word scores that look-answer mode reads back later.
        mData?.let {
            DalvaLorManager.saveTestLinkAnswerData(
                DalvaLorUploadLinkDataBean.Question(
                    it.courseStudyExercisesDetailId,
                    starCount,
                    mSpeakCount,
                    0L,
                    mScore,
                    "",
                    mAnswerAudioUrl,
                    null,
                    it.exercisesType,
                    it.text
                ),
                LessonResourceDetailBean.Section.Resource.TestAnswer(
                    answerAudioUrl = mAnswerAudioUrl,
                    speakingWordsScore = mWordsScore
                )
            )
        }
        // Always marks the question complete and broadcasts true on "is_question_complete", even
        // when mData is null and nothing was saved.
        mIsQuestionComplete = true
        LiveEventBus.get("is_question_complete", Boolean::class.java).post(true)
    }

    /**
     * 显示录音结果 返回可能是个坏数据，err信息
     */
    private fun showRecordResult(result: String) {
        // Acts only after a normal stop; a result that arrives after cancelRecord is ignored here.
        if (mIsShowResult) {
            mAnswerFile = mSpeakingManager?.mp3File
            // Three outcomes: no "result" key logs an errId (or 0 if absent); a "result" with no
            // "overall" logs an evaluation failure; otherwise the score is applied.
            val json = JSONObject(result)
            if (json.has("result")) {//乱七八槽的信息，不是坏json
                val resultJSONObject = json.getJSONObject("result")
                if (resultJSONObject.has("overall")) {//数据解析正常OK
                    // The "oov" key marks words missing from the engine's lexicon; this is only
                    // logged, and scoring continues.
                    if (resultJSONObject.has("oov")) {//有单词不在字库中，上报
                        ErrorLogUtil.saveErrorLog(
                            6,
                            60001,
                            "（声通）不在词库中",
                            "不在词库中 $mText",
                            courseDetailId = mCourseDetailId
                        )
                    }
                    // The result object is parsed into SpeakingScore, and its overall value
                    // becomes mScore.
                    val speakingScore =
                        resultJSONObject.toString().parseJson(SpeakingScore::class.java)
                    mScore = speakingScore.overall
                    if (ServerConfig.isDebugMode()) {//测试环境显示详情
                        ToastUtil.showIconToast("score $mScore")
                    }
                    // Stars: 31–70 gives 2 and 71–100 gives 3, while an overall above 100 leaves
                    // starCount unchanged. Both cases enable playback of the learner's recording.
                    if (speakingScore.overall > 30) { // 30分以上，可以播放我的录音
                        ivPlayMine?.isEnabled = true
                        ivPlayMine?.setImageResource(R.drawable.zalvador_report_play_enable)
                        when (speakingScore.overall) {
                            in 31..70 -> {
                                starCount = 2
                            }
                            in 71..100 -> {
                                starCount = 3
                            }
                        }
                    } else {
                        // A low score is accepted only after more than one attempt. For example,
                        // overall 25 on the second attempt (mRecordCount 2) gives 1 star and
                        // uploads.
                        if (mRecordCount > 1) {//不大于30分 且已多次录音，给1星，可以播放我的录音
                            starCount = 1
                            ivPlayMine?.isEnabled = true
                            ivPlayMine?.setImageResource(R.drawable.zalvador_report_play_enable)
                        } else {//不大于30分 且是第一次录音，重新播放引导音频后再录音
                            // On the first attempt with a low score, everything is reset for
                            // another try and the upload below is skipped.
                            AudioEffectPlayer.playTryAgain()
                            ivPlayTeacher.isEnabled = true
                            ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
                            rlRecord.isEnabled = true
                            ivRecord.setImageResource(R.drawable.zalvador_record)
                            ivPlayMine?.isEnabled = false
                            ivPlayMine?.setImageResource(R.drawable.zalvador_report_play_disable)
                            // The guide replays after 1500 ms only if the user has not started
                            // recording and the fragment is still resumed. Without a guide file,
                            // recording restarts after 2 s.
                            if (FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl) != null) {//有文件自动播引导
                                FileUtils.getHippoFileOrLog(mCourseDetailId, mAudioUrl)?.let {
                                    mMediaPlayerManager.setFiles(it)
                                }
                                mHandler.postDelayed(object : Runnable {
                                    override fun run() {
                                        if (!mIsRecording && mIsResume) {
                                            mIsTeacherPlaying = true
                                            mMediaPlayerManager.start()
                                        }
                                    }
                                }, 1500L)
                            } else {
                                mHandler.postDelayed({ requestPermission() }, 2000L)
                            }
                        }
                    }
                    //显示评分结果
                    if (speakingScore != null && speakingScore.words.size > 0) {
                        // Rebuilds the text from the engine's own words. A word with a score above
                        // 50 is green, and any other is grey.
                        var text: SpannableStringBuilder =
                            SpannableStringBuilder()
                        // The per-word scores replace mWordsScore, so the saved answer can
                        // recolour the words in look-answer mode.
                        val wordsScore = IntArray(speakingScore.words.size)
                        for (i in speakingScore.words.indices) {
                            text.append(
                                SpanUtils()
                                    .append(if (i < speakingScore.words.size - 1) speakingScore.words[i].word + " " else speakingScore.words[i].word)
                                    .setForegroundColor(if (speakingScore.words[i].scores.overall > 50) 0xFF52AA4D.toInt() else 0xFF333333.toInt())
                                    .create()
                            )
                            wordsScore[i] = speakingScore.words[i].scores.overall
                        }
                        mWordsScore = wordsScore
                        tvWord?.text = text
                    }
                    //上传我的录音
                    if (mRecordCount > 1) {
                        // Upload happens after more than one attempt whatever the score, or on the
                        // first attempt only when overall is above 30.
                        nextQuestion()
                    } else {
                        if (speakingScore.overall > 30) {
                            nextQuestion()
                        }
                    }
                } else {//结构问题
                    // Logs that the result had no overall score; the controls stay disabled from
                    // stopRecord.
                    ErrorLogUtil.saveErrorLog(
                        6,
                        60002,
                        "（声通）评测失败",
                        "评测失败 $mText",
                        courseDetailId = mCourseDetailId
                    )
                }
            } else { //乱码json，没录进去内容,err信息
                // errId may be a code rather than a message, and it becomes 0 when absent.
                val err = if (json.has("errId")) json["errId"] else 0 //有可能是错误id 不是错误描述
                ErrorLogUtil.saveErrorLog(
                    6,
                    60002,
                    "（声通）评测失败 errId=$err",
                    "评测失败 $mText",
                    courseDetailId = mCourseDetailId
                )
            }
        }
    }
}
