/*
 * Drives one speaking practice item: it plays the teacher's audio, records the learner reading the
 * text, scores the attempt, awards stars and uploads the recording. Teacher playback reaching
 * COMPLETE calls startRecord. The recorder reports back through recordStart, recording and
 * recordEnd, and handleScoreResult accepts a score only after stopRecord has set awaitingScore.
 * Stars are posted on the show_star channel, and a has_show_star_dialog_dismiss event while
 * resumed triggers uploadRecord; a successful upload saves the study report and posts
 * next_question. All delayed steps share one handler, so clearing it cancels pending replays,
 * auto-starts and timeouts together.
 */
package com.melledor.hippo.ui.mycourse.view

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import com.melledor.common.base.ACZBaseVMFragment
import app.config.AudioEffectPlayer
import app.config.ServerConfig
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.entity.SpeakingScore
import com.melledor.common.entity.StarInfoBean
import app.log.ErrorLogUtil
import app.download.FileUtils
import app.download.LiveEventBus2
import app.download.OssUploader
import app.download.TimingUtil
import app.download.ToastUtil
import app.download.UploadRequest as UploadTask
import app.oss.analytics.UmengAnalytics
import com.melledor.common.widget.ControlViewPager
import com.melledor.hippo.R
import app.dalvalor.DalvaLorManager
import app.dalvalor.SpeakingManager
import com.melledor.hippo.ui.mycourse.viewmodel.SpeakingViewModel
import com.melledor.utils.PermissionPageUtils as AppSettingsOpener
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
import kotlinx.android.synthetic.main.fragment_speaking.*
import org.json.JSONObject
import java.io.File

/***
 * 跟读
 */
class SpeakingFragment : ACZBaseVMFragment<SpeakingViewModel>() {

    override fun provideViewModel() = SpeakingViewModel::class.java

    /**
     * 星星数
     */
    var starCount = 0

    /**
     * 录音文件
     */
    private var recordFile: File? = null

    /**
     * ai课的答案
     */
    private var answerAudioUrl = ""

    /**
     * 总评分
     */
    private var overallScore = 0

    /**
     * 每个词的分数
     */
    private var wordScores: IntArray? = null

    /**
     * 跟读次数
     */
    private var speakCount = 0

    /**
     * 录音次数
     */
    private var recordCount = 0
    /**
     * Drawable ids for the three frames of each button animation. initData fills them by name, and
     * they are handed to FrameAnimation while teacher audio, the learner's recording or an upload
     * is in progress.
     */
    private val teacherTrumpetIds = IntArray(3)
    private val mineReportPlayIds = IntArray(3)
    private val uploadCircleIds = IntArray(3)
    private var playAnimation: FrameAnimation? = null
    /**
     * Single handler for every delayed step. It is built with the no-argument Handler constructor,
     * so it runs tasks on the looper of the thread that creates the fragment.
     */
    private val handler = MyHandler()
    /**
     * Gates the delayed teacher playback and the upload triggered by the star dialog; onResume
     * sets it and onPause clears it.
     */
    private var isResumed = false // 记录当前Fragment是否可见
    /**
     * True while the permission settings dialog is up; during that time onResume skips the
     * automatic teacher playback.
     */
    private var isShowingSettingDialog = false

    /**
     * Upload outcome flags, reset at the start of uploadRecord. Its delayed spinner task and its
     * 10 second timeout task read them, so neither acts after the upload has finished.
     */
    private var uploadSuccess = false
    private var uploadFailed = false
    private var uploadAnimation: FrameAnimation? = null
    /**
     * Kept so onDestroy and the upload timeout can cancel the request in flight.
     */
    private var uploadTask: UploadTask? = null

    private var rxPermissions: RxPermissions? = null

    /**
     * Accumulates time spent on this page. It is paused in onPause and restarted in onResume, and
     * its total goes into the study report.
     */
    private val soundMonitor = TimingUtil()

    //记录开始录音和结束录音时间
    private var recordStartTime = 0L
    /**
     * Set in stopRecord. The report stores recordEndTime minus recordStartTime; for example, a
     * start of 1000 and an end of 4200 give 3200 ms.
     */
    private var recordEndTime = 0L

    /**
     * Read once when the fragment is created, then used to resolve every local audio and image
     * file through FileUtils.getHippoFileOrLog.
     */
    private var courseDetailId: Int = DalvaLorManager.getCourseDetailId()
    /**
     * In mode 6 the page manages swiping, praise sounds and stars; in mode 10 it shows only the
     * end cover. initData sets the mode from the arguments.
     */
    private var speakingType = 0
    /**
     * Injected through setSpeakingManager. Every record call goes through ?., so without a manager
     * those calls are skipped.
     */
    private var speakingManager: SpeakingManager? = null

    //播放相关
    var mMediaPlayerManager: MediaPlayerManager = MediaPlayerManager()
    private lateinit var mediaPlayerState: MediaPlayerManager.State
    private var position = 0										//位置
    private var resourceData: LessonResourceDetailBean.Section.Resource? = null  //资源数据
    private var audioUrl = "" 										//老师音频地址
    private var coverUrl = "" 										//封面地址
    private var wordText = "" 										//单词文本
    private var isFirstLoad = true 									//第一次进入
    /**
     * Tells the player listener which button to animate and whether COMPLETE should start a
     * recording.
     */
    private var isTeacherPlaying = true								//是否正在播放老师的音频
    private var isMinePlaying = false 								//是否正在播放我的音频
    var mIsRecording = false 										//是否正在录音
    private var vadStatus = 0 										//vad状态 0:未知 1:采集到有效信号 2:采集到无效信号

    //是否在等待评分结果，停止录音时置为true
    private var awaitingScore = false

    /**
     * Factories that pack the page's arguments into a Bundle so initData can read them back,
     * including after the fragment is recreated.
     */
    companion object {

        /***
         * @param speakingType 10表示结束页面
         * @param coverUrl 封面地址
         */
        fun newInstanceWithCover(coverUrl: String?, speakingType: Int) =
            SpeakingFragment().apply {
                // End page variant: it carries no resource data, so initData sets up only the
                // cover and onResume posts NextQuestionTask.
                arguments = Bundle().apply {
                    putString("course_cover", coverUrl)
                    putInt("speaking_type", speakingType)
                }
            }

        /***
         * 跟读
         */
        fun newInstance(
            resourceData: LessonResourceDetailBean.Section.Resource,
            speakingType: Int,
            isLookAnswer: Boolean,
            position: Int
        ) =
            SpeakingFragment().apply {
                // Practice variant: the resource is stored as Serializable and read back in
                // initData with getSerializable.
                arguments = Bundle().apply {
                    putInt("speaking_type", speakingType)
                    putBoolean("is_look_answer", isLookAnswer)
                    putSerializable("ai_lesson_resource_data", resourceData)
                    putInt("position", position)
                }
            }
    }

    /**
     * 自动停止录音检测
     */

    private val autoStopRunnable: Runnable = object : Runnable {
        // Fires after the 3 or 6 second limit set in recordStart. The check avoids stopping a
        // recording that a tap, silence or a pause has already ended.
        override fun run() {
            if (mIsRecording) {
                stopRecord()
            }
        }
    }

    private val vadStopRunnable: Runnable = object : Runnable {
        // Posted from recording when the voice activity status is 2. It stops the recording only
        // if that status still holds when it runs, so speech that resumes in between keeps the
        // recording going.
        override fun run() {
            if (mIsRecording && vadStatus == 2) {
                stopRecord()
            }
        }
    }

    /**
     * 释放多媒体资源
     */
    override fun onDestroy() {
        // Releases the player, cancels any upload and drops every queued handler task, so no
        // delayed step runs after destruction.
        super.onDestroy()
        mMediaPlayerManager.release()
        OssUploader.getInstance().cancel(uploadTask)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the handler first cancels delayed teacher playback, auto-start and auto-stop
        // before the recording is torn down.
        handler.removeCallbacksAndMessages(null)
        soundMonitor.pauseTiming()
        isResumed = false
        isFirstLoad = false
        // Clearing awaitingScore makes handleScoreResult ignore any result that arrives for the
        // interrupted recording.
        awaitingScore = false
        // An active recording is cancelled rather than stopped, so it yields no score.
        // cancelRecord also takes back the attempt that recordStart counted.
        if (mIsRecording) {
            mIsRecording = false
            svgaRecord.stopAnimation()
            svgaRecord.visibility = View.GONE
            rlMic.visibility = View.GONE
            ivRecord.visibility = View.VISIBLE
            ivRecord.setImageResource(R.drawable.zalvador_record)
            cancelRecord()
        }
        // 暂停音频播放
        if (mMediaPlayerManager.isPlaying) {
            mMediaPlayerManager.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        soundMonitor.restartTiming()
        isResumed = true
        // The record button is enabled again on every return, whatever state onPause left it in.
        rlRecord.isEnabled = true

        // Only mode 6 manages swiping and auto playback. A starMark above 0 means this item is
        // already scored: the learner's recording becomes playable and swiping is set to right on
        // position 0 and all elsewhere. An unscored item sets none on position 0 and left
        // elsewhere, then replays the teacher audio.
        if (speakingType == 6) {
            if (starBar.starMark > 0) {
                ivPlayMine?.isEnabled = true
                if (position > 0) {
                    (activity as SpeakingActivity).findViewById<ControlViewPager>(R.id.vpSpeaking).allowedSwipeDirection = ControlViewPager.SwipeDirection.all
                } else {
                    (activity as SpeakingActivity).findViewById<ControlViewPager>(R.id.vpSpeaking).allowedSwipeDirection = ControlViewPager.SwipeDirection.right
                }
            } else {
                if (position == 0) {
                    (activity as SpeakingActivity).findViewById<ControlViewPager>(R.id.vpSpeaking).allowedSwipeDirection = ControlViewPager.SwipeDirection.none
                } else {
                    (activity as SpeakingActivity).findViewById<ControlViewPager>(R.id.vpSpeaking).allowedSwipeDirection = ControlViewPager.SwipeDirection.left
                }
                // Without a teacher audio file, the page skips playback and starts recording after
                // 2 seconds. With a file, playback starts after 500 ms unless the settings dialog
                // is showing, and only if the page is still resumed by then.
                if ((TextUtils.isEmpty(audioUrl) || FileUtils.getHippoFileOrLog(courseDetailId, audioUrl) == null)) {
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            startRecord()
                        }
                    }, 2000L)
                } else if (!isShowingSettingDialog) {
                    FileUtils.getHippoFileOrLog(courseDetailId, audioUrl)?.let {
                        mMediaPlayerManager.setFiles(it)
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                if (isResumed) {
                                    isTeacherPlaying = true
                                    mMediaPlayerManager.start()
                                }
                            }
                        }, 500L)
                    }
                }
            }
        }else if (speakingType==10){
            // End page: NextQuestionTask plays the closing sound and posts next_question after 500
            // ms. onPause removes the task if the page leaves first.
            handler.postDelayed(NextQuestionTask,500L)
        }
    }

    override fun onStop() {
        super.onStop()
        mMediaPlayerManager.pause()
    }

    override fun bindLayout() = R.layout.fragment_speaking


    /**
     * Reads the arguments and wires the controls. speakingType falls back to 6 only when arguments
     * is null; if arguments exist but lack the key, getInt returns 0. Only exercisesType 6002
     * fills picUrl, wordText and audioUrl, taken from the first pickBookAudioList entry. For other
     * types these stay empty, and startRecord then shows a toast instead of recording.
     */
    override fun initData() {
        // 取出保存的值
        resourceData = arguments?.getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?
        speakingType = arguments?.getInt("speaking_type") ?: 6
        coverUrl = arguments?.getString("course_cover") ?: ""
        position = arguments?.getInt("position") ?: 0
        if (speakingType == 10) {
            ivTheEnd.visibility = View.VISIBLE
            llSpeaking.visibility = View.GONE
            FileUtils.getHippoFileOrLog(courseDetailId, coverUrl)?.let {
                ImageLoader.loadFileWithRadius(
                    mContext,
                    ivCover,
                    10.0F,
                    it
                )
            }
        }
        if (resourceData != null) {
            var picUrl = ""
            if (resourceData!!.exercisesType == 6002) {
                picUrl = resourceData!!.picUrl
                val audioArrayList = resourceData!!.pickBookAudioList
                wordText = audioArrayList[0].enSubTitle
                audioUrl = audioArrayList[0].audioUrl
            }
            // The button for the learner's recording stays disabled until onResume finds a
            // starMark above 0.
            ivPlayMine.isEnabled = false
            tvWord.text = wordText
            //加载图片
            FileUtils.getHippoFileOrLog(courseDetailId, picUrl)?.let {
                ImageLoader.loadFileWithRadius(
                    mContext,
                    ivCover,
                    10.0F,
                    it
                )
            }
            //音频资源数据填充
            for (i in teacherTrumpetIds.indices) {
                teacherTrumpetIds[i] = ResourceUtil.getDrawableId("zalvador_trumpet_" + (i + 1))
            }
            for (i in mineReportPlayIds.indices) {
                mineReportPlayIds[i] = ResourceUtil.getDrawableId("zalvador_report_play_" + (i + 1))
            }
            for (i in uploadCircleIds.indices) {
                uploadCircleIds[i] = ResourceUtil.getDrawableId("upload_circle_" + (i + 1))
            }

            rlRecord.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The visible icon encodes the state. When ivRecord shows, the page is idle,
                    // so a tap pauses playback and starts recording. When svgaRecord shows, a
                    // recording is running, so a tap cancels both auto-stop tasks and stops it
                    // early.
                    if (ivRecord.visibility == View.VISIBLE) {
                        //坑页面友盟自定义打点编号：btn_recording
                        UmengAnalytics.trackEvent(mContext, "btn_recording")

                        if (mMediaPlayerManager.isPlaying) {
                            mMediaPlayerManager.pause()
                        }
                        startRecord()
                    } else if (svgaRecord.visibility == View.VISIBLE) {
                        handler.removeCallbacks(autoStopRunnable)
                        handler.removeCallbacks(vadStopRunnable)
                        stopRecord()
                    }
                }
            }) // 播放老师的音频
            // Replaying the teacher audio cancels any active recording without a score. It also
            // marks teacher playback, so COMPLETE will start a new recording.
            ivPlayTeacher.setOnClickListener {
                if (mMediaPlayerManager.isPlaying) {
                    mMediaPlayerManager.pause()
                }
                if (mIsRecording) {
                    cancelRecord()
                }
                isTeacherPlaying = true
                FileUtils.getHippoFileOrLog(courseDetailId, audioUrl)?.let {
                    mMediaPlayerManager.setFiles(it)
                    mMediaPlayerManager.start()
                }
            } // 播放自己的录音
            ivPlayMine.setOnClickListener {
                //坑页面友盟自定义打点编号：btn_my_recording
                UmengAnalytics.trackEvent(
                    mContext,
                    "btn_my_recording"
                )
                if (mMediaPlayerManager.isPlaying) {
                    mMediaPlayerManager.pause()
                }
                if (mIsRecording) {
                    cancelRecord()
                }
                // Marking the learner's audio as playing keeps COMPLETE from starting a recording
                // and makes the animation run on ivPlayMine.
                isTeacherPlaying = false
                isMinePlaying = true
                // recordFile holds the mp3 that handleScoreResult stored for the latest scored
                // attempt.
                mMediaPlayerManager.setFiles(recordFile!!)
                mMediaPlayerManager.start()
            }
        }
        observePlayerState()
        // Until this line runs, the permission request in startRecord goes through ?. and does
        // nothing.
        rxPermissions = RxPermissions(this)
    }

    /**
     * Undoes a recording without scoring. It restores the idle record UI, takes back the attempt
     * counted in recordStart (never going below 0) and clears awaitingScore so a late result is
     * ignored.
     */
    private fun cancelRecord() {
        rlRecord.isEnabled = true
        recordCount--
        if (recordCount < 0) {
            recordCount = 0
        }
        awaitingScore = false
        mIsRecording = false
        svgaRecord.stopAnimation()
        svgaRecord.visibility = View.GONE
        rlMic.visibility = View.GONE
        ivRecord.visibility = View.VISIBLE
        ivRecord.setImageResource(R.drawable.zalvador_record)
        handler.removeCallbacks(autoStopRunnable)
        handler.removeCallbacks(vadStopRunnable)
        // Clearing the whole handler also drops pending replays and auto-starts, not just the two
        // stop tasks.
        handler.removeCallbacksAndMessages(null)
        speakingManager?.cancelRecord()
        AudioEffectPlayer.playRecordEnd()
    }

    private fun observePlayerState() {
        mMediaPlayerManager.setOnStateChangedListener { state, percentage ->
            mediaPlayerState = state
            // Any player activity that begins while recording is paused, so playback does not run
            // during a recording.
            if ((state == MediaPlayerManager.State.IDLE ||
                        state == MediaPlayerManager.State.INITIALIZE ||
                        state == MediaPlayerManager.State.PREPARING ||
                        state == MediaPlayerManager.State.PREPARED) && mIsRecording) {
                mMediaPlayerManager.pause()
            }
            when (state) {
                MediaPlayerManager.State.PLAYING -> {
                    if (mIsRecording) {
                        mMediaPlayerManager.pause()
                    } else {
                        // Each PLAYING state builds a fresh FrameAnimation on the button whose
                        // audio is playing; COMPLETE, STOP and ERROR stop it.
                        playAnimation = if (isTeacherPlaying) {
                            FrameAnimation(ivPlayTeacher, teacherTrumpetIds, 300, true)
                        } else {
                            FrameAnimation(ivPlayMine, mineReportPlayIds, 300, true)
                        }
                        playAnimation?.restart()
                    }
                }
                MediaPlayerManager.State.COMPLETE -> {
                    playAnimation?.stop()
                    // 已经播放完成
                    if (isTeacherPlaying) {
                        isTeacherPlaying = false
                        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
                        startRecord()
                    }
                    if (isMinePlaying) {
                        isMinePlaying = false
                        ivPlayMine.setImageResource(R.drawable.zalvador_report_play_enable)
                    }
                }
                // STOP only resets icons and flags; unlike COMPLETE and ERROR, it never starts a
                // recording.
                MediaPlayerManager.State.STOP -> {
                    playAnimation?.stop()
                    if (isTeacherPlaying) {
                        isTeacherPlaying = false
                        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
                    }
                    if (isMinePlaying) {
                        isMinePlaying = false
                        ivPlayMine.setImageResource(R.drawable.zalvador_report_play_enable)
                    }
                }
                MediaPlayerManager.State.ERROR -> {
                    playAnimation?.stop()
                    //打点
                    if (isTeacherPlaying) {
                        isTeacherPlaying = false
                        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
                        startRecord()
                    }
                    if (isMinePlaying) {
                        isMinePlaying = false
                        ivPlayMine.setImageResource(R.drawable.zalvador_report_play_enable)
                        //播放我的录音失败
                        ErrorLogUtil.saveErrorLog(
                            4,
                            40015,
                            "播放我的录音失败",
                            "courseDetailId" + courseDetailId + " , sectionId" + DalvaLorManager.getCurrentLinkData()
                                .id,
                            null,
                            courseDetailId
                        )
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * 上传录音
     */
    private fun uploadRecord() {
        // Upload flow: a task delayed by 1 s shows the spinner if nothing has finished, the
        // request runs through OssUploader, and a 10 s task treats a still-pending upload as
        // failed. Both delayed tasks check the two flags reset here.
        uploadSuccess = false
        uploadFailed = false
        // 延时1s再显示上传动画
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The null checks cover views that are already gone. The spinner stays hidden
                // while the network error layout is showing.
                if (!uploadSuccess && llNetworkError != null &&
                        llNetworkError.visibility == View.GONE && ivUploadCircle != null) {
                    uploadAnimation = FrameAnimation(ivUploadCircle, uploadCircleIds, 500, true)
                    ivUploadCircle?.visibility = View.VISIBLE
                    uploadAnimation?.restart()
                }
            }
        }, 1000)

        val filePath = speakingManager?.mp3File?.path
        // The name is the stripped mp3 name with the overall score appended; for example, abc and
        // 82 give abc82.
        var fileName = FileUtil.stripExtension(speakingManager?.mp3File?.name).toString() + overallScore
        uploadTask = UploadTask(filePath, 2, fileName)
        OssUploader.getInstance().upload(uploadTask, object : OssUploader.UploadListener {
            override fun onSuccess2(ossUrl: String) {
                // View changes are posted to the handler so they run on its looper, whichever
                // thread delivers the callback.
                handler.post(object : Runnable {
                    override fun run() {
                        uploadSuccess = true
                        uploadAnimation?.stop()
                        ivUploadCircle?.visibility = View.INVISIBLE
                    }
                })
                // A successful upload resets the attempt count and stores the returned URL for the
                // report. If nothing is playing or recording, it then advances by posting the mp3
                // file on next_question.
                recordCount = 0
                answerAudioUrl = ossUrl
                saveStudyReport()
                if (!mMediaPlayerManager.isPlaying && !mIsRecording) {
                    var nextQuestion = LiveEventBus2.getInstance().getChannel("next_question")
                    nextQuestion.postValue(speakingManager?.mp3File)
                }
            }

            override fun onFailure2(errorMsg: String) {
                // Failure goes through onUploadFailed on the handler, which logs it, shows a toast
                // and starts a new recording.
                handler.post(object : Runnable {
                    override fun run() {
                        uploadFailed = true
                        onUploadFailed()
                    }
                })
            }

            override fun onProgress2(progress: Int) {
            }
        })
        handler.postDelayed(object : Runnable {
            override fun run() {
                // If there is still no outcome after 10 s, the upload is cancelled and handled as
                // failed, but only while the network error layout is hidden.
                if (!uploadFailed && !uploadSuccess) {
                    if (llNetworkError != null &&
                        llNetworkError.visibility == View.GONE
                    ) {
                        OssUploader.getInstance().cancel(uploadTask)
                        handler.removeCallbacksAndMessages(0)
                        onUploadFailed()
                    }
                }
            }
        }, 10000) // 10秒还未上传成功就提示上传失败
    }


    /**
     * 开始跟读
     */
    private fun startRecord(){
        // Clearing the handler first stops a queued replay or auto-start from firing during this
        // recording. With no network, only the error layout is shown and nothing is recorded.
        handler.removeCallbacksAndMessages(null)
        if (!NetworkUtils.isConnected()) {
            llNetworkError.visibility = View.VISIBLE
        }else{
            // mIsRecording is set before the permission result arrives, so the player listener
            // already pauses any playback that starts in the meantime.
            mIsRecording = true
            llNetworkError.visibility = View.GONE
            //检查录音权限
            rxPermissions?.requestEach(Manifest.permission.RECORD_AUDIO)?.subscribe(Consumer<Permission> { aBoolean ->
                if (aBoolean.granted) {
                    if (!TextUtils.isEmpty(wordText)) {
                        rlRecord.isEnabled = false
                        AudioEffectPlayer.playRecordStart()
                        svgaRecord.startAnimation()
                        svgaRecord.visibility = View.VISIBLE
                        rlMic.visibility = View.VISIBLE
                        ivRecord.visibility = View.GONE
                        mIsRecording = true
                        // Capture itself begins 300 ms after the UI switches, and recordStartTime
                        // is stamped then, not at the tap.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                recordStartTime = System.currentTimeMillis()
                                speakingManager?.let { it.startRecord3(wordText, it.getCoreType(wordText)) }
                            }
                        }, 300) //延迟300ms再开始录音
                        // The button stays disabled for 1.5 s, so a quick second tap cannot stop
                        // the recording that just started.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                rlRecord?.isEnabled = true
                            }
                        }, 1500) //1.5s后再允许点击
                    } else {
                        ToastUtil.showIconToast("没有文本")
                    }
                } else if (!aBoolean.shouldShowRequestPermissionRationale) {
                    showPermissionDialog()
                }
            })
        }
    }

    /**
     * 文件上传失败
     */
    private fun onUploadFailed() {
        // Logs the failure, hides the spinner, shows a toast, undoes the counted attempt and
        // starts recording again, so the learner repeats the item rather than retrying the upload.
        ErrorLogUtil.saveErrorLog(
            4,
            40014,
            "上传录音失败",
            "courseDetailId" + courseDetailId + " , sectionId" + DalvaLorManager.getCurrentLinkData().id,
            null,
            courseDetailId
        )
        uploadSuccess = false
        uploadAnimation?.stop()
        ivUploadCircle?.visibility = View.INVISIBLE

        ToastUtil.showIconToast(getString(R.string.upload_record_failed))
        recordCount--
        ivPlayTeacher.isEnabled = true
        ivPlayTeacher.setImageResource(R.drawable.zalvador_trumpet_inactive)
        rlRecord.isEnabled = true
        ivRecord.setImageResource(R.drawable.zalvador_record)
        startRecord()
    }

    /**
     * 保存上课记录及跟读记录
     */
    private fun saveStudyReport() {
        //上传入库答案
        if (resourceData != null) {
            // Only items with resource data produce a report. It carries the star and speak
            // counts, soundMonitor's elapsed time, overallScore, the uploaded audio URL, the
            // exercise type, wordText and the recording length (stopRecord's end time minus the
            // delayed start time).
            DalvaLorManager.saveLinkStudyReportWithQuestion(
                DalvaLorUploadLinkDataBean.Question(
                    resourceData!!.courseStudyExercisesDetailId,
                    starCount,
                    speakCount,
                    soundMonitor.getTimingTime(),
                    overallScore,
                    "",
                    answerAudioUrl,
                    null,
                    resourceData!!.exercisesType, wordText, null, null, null, null, null, 2,(recordEndTime - recordStartTime)
                )
            )
        }
    }


    /**
     * 跳转至系统设置页面的弹框
     */
    private fun showPermissionDialog() {
        // The flag keeps onResume from starting teacher audio while the dialog is up, and either
        // button clears it. The right button opens this app's system settings page.
        isShowingSettingDialog = true

        //跳转到APP的系统设置页面
        val settingsOpener = AppSettingsOpener(activity, PackageUtils.getPackageName2())

        CommonDialogFragment
            .newInstance("", getString(R.string.record_permissions_setting), "取消", getString(R.string.go_to_setting))
            .setOnViewClick(object : CommonDialogFragment.OnViewClick {
                override fun leftClick() {
                    isShowingSettingDialog = false
                }

                override fun rightClick() {
                    isShowingSettingDialog = false
                    settingsOpener.open()
                }
            })
            .show(activity!!.supportFragmentManager)
    }


    /**
     * 停止录音
     */
    private fun stopRecord() {
        // The end time is stamped first, so the report's duration excludes the teardown below.
        recordEndTime = System.currentTimeMillis()
        rlRecord.isEnabled = false
        //需要awaitingScore = true，否则无法继续获取识别结果
        awaitingScore = true
        //停止录音动画
        mIsRecording = false
        svgaRecord.stopAnimation()
        svgaRecord.visibility = View.GONE
        rlMic.visibility = View.GONE
        ivRecord.visibility = View.VISIBLE
        ivRecord.setImageResource(R.drawable.zalvador_record)
        handler.removeCallbacks(vadStopRunnable)
        handler.removeCallbacksAndMessages(0)
        // stopRecord3 ends capture. The score comes back later through recordEnd, and
        // handleScoreResult accepts it because awaitingScore is now true.
        speakingManager?.stopRecord3()
        AudioEffectPlayer.playRecordEnd()
    }


    /**
     * 显示星星
     */
    private fun showStar(starNum: Int) {
        // StarInfoBean pairs the star count with this page's position before it is posted on
        // show_star.
        val starInfoBean = StarInfoBean(starNum, position)
        LiveEventBus2.getInstance().getLiveData("show_star", StarInfoBean::class.java).postValue(starInfoBean)
    }


    override fun startObserver() {
        super.startObserver()
        mViewModel.apply {
            // The upload starts only after the star dialog closes, and only on the page that is
            // resumed.
            LiveEventBus2
                .getInstance()
                .getLiveData("has_show_star_dialog_dismiss", Boolean::class.java)
                .observe(
                    this@SpeakingFragment,
                    Observer<Boolean> { isStar ->
                        if (isResumed) {
                            uploadRecord()
                        }
                    })
        }
    }

    /**
     * Adds no message handling of its own; it is used only for posting and removing Runnables.
     */
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    /**
     * Result callback from the recorder: it clears mIsRecording, then scores only if stopRecord
     * set awaitingScore.
     */
    fun recordEnd(result: String) {
        mIsRecording = false
        handleScoreResult(result)
    }

    fun setSpeakingManager(speakingManager: SpeakingManager) {
        this.speakingManager = speakingManager
    }

    /**
     * 根据音量来切换麦克风图标
     * vad_status 0:未知 1:采集到有效信号 2:采集到无效信号
     *
     * @param sound 音量
     */
    fun recording(vad_status: Int, sound: Int) {
        vadStatus = vad_status
        // Picks the mic level icon. 0 to 9 shows level 1, and each later band of about 15 raises
        // it one step, up to 86 to 100 for level 7. For example, sound 47 falls in 41 to 55 and
        // shows level 4. Values outside 0 to 100 leave the icon unchanged.
        if (sound in 0..9) {
            ivMicTop?.setImageResource(R.drawable.ic_mic_top_1)
        } else if (10 <= sound && sound <= 25) {
            ivMicTop?.setImageResource(R.drawable.ic_mic_top_2)
        } else if (26 <= sound && sound <= 40) {
            ivMicTop?.setImageResource(R.drawable.ic_mic_top_3)
        } else if (41 <= sound && sound <= 55) {
            ivMicTop?.setImageResource(R.drawable.ic_mic_top_4)
        } else if (56 <= sound && sound <= 70) {
            ivMicTop?.setImageResource(R.drawable.ic_mic_top_5)
        } else if (71 <= sound && sound <= 85) {
            ivMicTop?.setImageResource(R.drawable.ic_mic_top_6)
        } else if (86 <= sound && sound <= 100) {
            ivMicTop?.setImageResource(R.drawable.ic_mic_top_7)
        }
        // Every callback that reports status 2 while recording queues another 2 s check. Each
        // queued check looks at the status current when it runs, so continued silence stops the
        // recording about 2 s later.
        if (vadStatus == 2 && mIsRecording) {
            handler.postDelayed(vadStopRunnable, 2000)
        }
    }


    /**
     * 处理成绩
     *
     * @param resultStr 返回的json格式成绩
     */
    private fun handleScoreResult(resultStr: String) {
        // Runs only between stopRecord and the next cancel or pause; otherwise the result is
        // dropped. recordFile is updated so ivPlayMine plays this latest attempt.
        if (awaitingScore) {
            // 保存最近一次录制成功的音频文件
            recordFile = speakingManager?.mp3File
            val root = JSONObject(resultStr)
            // Expected shape: a result object holding overall and, optionally, oov. A missing
            // result logs errId (or 0), and a result without overall logs an evaluation failure.
            if (root.has("result")) {
                val params = root.getJSONObject("result")
                if (params.has("overall")) {
                    if (params.has("oov")) { //不在词库中
                        ErrorLogUtil.saveErrorLog(
                            6,
                            60001,
                            "（声通）不在词库中",
                            "不在词库中 $wordText", null, courseDetailId
                        )
                    }
                    val overallStr = params.toString()
                    val score: SpeakingScore = parseJson(overallStr, SpeakingScore::class.java)
                    // 设置当前总成绩
                    overallScore = score.overall
                    val avgScore = score.overall

                    // Stars by overall score: 31 to 70 gives 2 and 71 to 100 gives 3; for example,
                    // 65 gives 2 stars and playGoodJob. Star display and praise happen only in
                    // mode 6. Scores of 30 or less fall to the retry branch below.
                    if (avgScore > 30) {
                        ivPlayMine?.setImageResource(R.drawable.zalvador_report_play_enable)
                        if (avgScore in 31..70) {
                            starCount = 2
                        } else if (avgScore in 71..100) {
                            starCount = 3
                        }
                        if (speakingType == 6) {
                            if (avgScore in 31..70) {
                                AudioEffectPlayer.playGoodJob()
                            } else if (avgScore in 71..100) {
                                AudioEffectPlayer.playExcellent()
                            }
                            starBar?.starMark = starCount.toFloat()
                            starBar?.visibility = View.VISIBLE
                            showStar(starCount)
                        }
                    } else {
                        // A low first attempt earns no star: the page plays try again, re-enables
                        // recording and replays the teacher audio after 1.5 s, or records after 2
                        // s if there is no audio file. A low second or later attempt still earns 1
                        // star in mode 6. With recordCount 0, nothing happens.
                        if (recordCount == 1) {
                            starBar?.starMark = 0.0F
                            starBar?.visibility = if (speakingType == 6) View.VISIBLE else View.INVISIBLE
                            AudioEffectPlayer.playTryAgain()
                            rlRecord.isEnabled = true
                            ivPlayMine?.isEnabled = false
                            ivPlayMine?.setImageResource(R.drawable.zalvador_report_play_disable)
                            if (FileUtils.getHippoFileOrLog(courseDetailId, audioUrl) == null) {
                                handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        startRecord()
                                    }
                                }, 2000)
                            } else {
                                FileUtils.getHippoFileOrLog(courseDetailId, audioUrl)?.let {
                                    mMediaPlayerManager.setFiles(it)
                                    handler.postDelayed(object : Runnable {
                                        override fun run() {
                                            // The replay is skipped if recording restarted or the
                                            // page paused during the 1.5 s wait.
                                            if (!mIsRecording && isResumed) {
                                                isTeacherPlaying = true
                                                mMediaPlayerManager.start()
                                            }
                                        }
                                    }, 1500)
                                }
                            }
                        } else if (recordCount > 1) {
                            //第二次才给一个星
                            ivPlayMine?.setImageResource(R.drawable.zalvador_report_play_enable)
                            if (speakingType == 6) {
                                starCount = 1
                                starBar?.starMark = 1.0f
                                starBar?.visibility = View.VISIBLE
                                AudioEffectPlayer.playGoodJob()
                                showStar(1)
                            }
                        }
                    }
                    // 显示分数
                    if (score.words.size > 0) {
                        if (score != null) {
                            val spanOverallScore = SpannableStringBuilder()
                            val spanWordScore = SpannableStringBuilder()
                            val len = score.words.size
                            for (i in 0 until len) {
                                spanWordScore.append(
                                    SpanUtils()
                                        .append(if (i < score.words.size - 1) score.words[i].word + " " else score.words[i].word)
                                        .setForegroundColor(
                                            (if (score.words[i].scores.overall > 50) 0xFF48DB4D else 0xFF333333).toInt()
                                        )
                                        .create()
                                )
                                wordScores = intArrayOf(score.words[i].scores.overall)
                                spanOverallScore.append(score.words[i].scores.overall.toString() + " ")
                            }
                            tvWord?.text = spanWordScore
                            if (ServerConfig.isDebugMode()) {
                                ToastUtil.showIconToast("score $overallScore : $spanOverallScore")
                            }
                        }
                    }
                } else {
                    ErrorLogUtil.saveErrorLog(
                        6,
                        60002,
                        "（声通）评测失败",
                        "评测失败 $wordText", null, courseDetailId
                    )
                }
            } else {
                val errorId = if (root.has("errId")) root["errId"] else 0
                ErrorLogUtil.saveErrorLog(
                    6,
                    60002,
                    "（声通）评测失败 errId=$errorId",
                    "评测失败 $wordText", null, courseDetailId
                )
            }
        }
    }

    override fun initView(view: View) {
        //点击无网络布局事件
        llNetworkError.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (!NetworkUtils.isConnected()) {
                    llNetworkError.visibility = View.VISIBLE
                }else{
                    llNetworkError.visibility = View.GONE
                }
            }
        })
        //封面按3:4比例调整宽高
        ivCover.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val layoutParams = ivCover.layoutParams
                // Fits the cover to 3:4 width to height by shrinking one side. For width 300 and
                // height 360, 300*4/3 gives 400, which exceeds 360, so the width becomes 270. The
                // listener removes itself after the first layout.
                if(ivCover.width *4/3 > ivCover.height){
                    layoutParams.width =  ivCover.height *3/4
                }else{
                    layoutParams.height =  ivCover.width *4/3
                }
                ivCover.layoutParams = layoutParams
                ivCover.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Called as recording begins. It counts the attempt for scoring and the report, then schedules
     * autoStopRunnable. Text with no space counts as a single word and gets 3 s; anything else
     * gets 6 s. For example, apple gives 3000 ms and good morning gives 6000 ms.
     */
    fun recordStart() {
        recordCount++
        speakCount++
        val wordView = tvWord
        val text: CharSequence? = wordView?.text
        var timeDelay:Long = 6000
        //单词，时间3秒 句子6秒
        if(wordView != null && text != null && !text.contains(" ")){
            timeDelay = 3000
        }else{
            timeDelay = 6000
        }

        //开始录音，到时后自动停止录音
        handler.postDelayed(autoStopRunnable, timeDelay)
    }
}
