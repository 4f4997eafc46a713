/*
 * Shows one live-class question at a time inside a 16:9 area and runs its timed life cycle: a
 * locked period, an answer window, a reveal, and a five-second tail. showQuestionUI clears every
 * pending Handler task and dispatches on the question type to one of the show methods. Each show
 * method queues delayed tasks on mHandler to unlock the options, reveal the answer, post the
 * leaderboard event and hide everything. Answers are reported through sendScoreMessage,
 * sendVoteMessage or sendEvaluateMessage, which build the same record map from the ids set through
 * setParam and setTaskId. Speech questions record through the view model and feed their results
 * back through an EvaluateManager listener.
 */
package com.melledor.hippo.ui.livecast.view

import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout

import androidx.core.widget.TextViewCompat

import app.config.AudioEffectPlayer
import app.config.UserSession
import app.log.ErrorLogUtil
import com.melledor.utils.logger.Logger as LogUtil
import app.download.OssUploader
import app.download.UploadRequest as UploadTask
import app.utils2.ScreenUtils
import com.melledor.utils.logger.Logger

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseVMFragment
import com.melledor.common.entity.LiveQuestionBean
import com.melledor.common.entity.LiveVoteBean
import com.melledor.hippo.R
import com.melledor.hippo.ui.livecast.EvaluateManager
import com.melledor.hippo.ui.livecast.viewmodel.LiveQuestionVM
import com.melledor.hippo.ui.livecast.widget.LiveChoiceOptionView

import kotlinx.android.synthetic.main.livecast_fragment_question.*

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Callers should supply the ids through setParam and setTaskId before a question is answered,
 * because every submitted record is built from those fields.
 */
class LiveQuestionFragment : ACZBaseVMFragment<LiveQuestionVM>() {

    /**
     * MyHandler carries all timed steps for the current question, so removing its callbacks and
     * messages cancels a whole question timeline in one call.
     */
    private val mHandler: MyHandler = MyHandler(this)

    // 题目标识
    private var mQuestionId = 0
    // 是否直播（1直播）
    private var isLive = 1
    // 答题开始时间
    private var mStartTimeStamp = 0L
    // 答题结束时间
    private var mFinishTimeStamp = 0L
    /**
     * Copied unchanged into every answer record, and roomId is included only when isLive is 1.
     */
    private var mClassSchId = 0
    private var mClassCampId = 0
    private var mCourseDetailId = 0
    private var mRoomId = 0
    private var mTaskId = 0

    /**
     * Set from question.type in showQuestionUI; 5 and 6 mark speech questions, which decides
     * questionType 2 versus 1 in records and the scoring branch in handleEvaluate.
     */
    private var mQuestionType = 0
    private var mAnswerStatus = 0
    /**
     * hasUserAnswer on this object is what the reveal tasks check to decide whether to submit a
     * no-answer record.
     */
    private var mCurrentQuestion: LiveQuestionBean.Question? = null
    /**
     * Sentence passed to the recorder and also reused in error logs and in the upload tag of the
     * recording.
     */
    private var refText = ""
    private var audioUrl = ""
    /**
     * True only between startEvaluate and stopEvaluate, so silence reports that come later cannot
     * schedule another stop.
     */
    private var mIsRecording = false
    // 选项列表
    private val voteOptList: ArrayList<LiveChoiceOptionView> = ArrayList()
    // 是否正在答题
    var isQuestionDoing = false
    // 选中的选项下标
    private var checkOptionIdx = 0
    /**
     * Held in a field so the upload request stays referenced while OssUploader runs.
     */
    private var mUploadTask: UploadTask? = null
    private var mEvaluateListener: EvaluateManager.OnEvaluateListener? = null
    private val viewModel get() = mViewModel

    companion object {
        /**
         * Message codes handled by MyHandler; a silence message and a timeout message both lead to
         * stopEvaluate.
         */
        const val MSG_START_RECORD = 200
        const val MSG_STOP_RECORD = 201
        const val MSG_RECORD_SILENCE = 202

        /**
         * Seconds added after the reveal before the leaderboard is posted and the question is
         * hidden.
         */
        const val EXTRA_DELAY_SECONDS = 5
    }


    override fun bindLayout(): Int = R.layout.livecast_fragment_question

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops every queued timeline step so no delayed task touches views that no longer exist;
        // clearing the listener makes the next initData build and register a new one.
        mHandler.removeCallbacksAndMessages(null)
        mEvaluateListener = null
    }

    fun getQuestionId(): Int = mQuestionId

    fun setTaskId(taskId: Int) {
        mTaskId = taskId
    }

    /**
     * live must be 1 for answers to go to submitLiveAnswer or submitLiveVote and for roomId to be
     * included in records.
     */
    fun setParam(classSchId: Int, classCampId: Int, courseDetailId: Int, roomId: Int, live: Int) {
        mClassSchId = classSchId
        mClassCampId = classCampId
        mCourseDetailId = courseDetailId
        mRoomId = roomId
        isLive = live
    }

    override fun initView(view: View) {
        val screenWidth = ScreenUtils.screenWidth
        val screenHeight = ScreenUtils.screenHeight
        // Fits the largest 16:9 box into the screen. For 2400x1080, 2.22 > 1.78 so height stays
        // 1080 and width becomes 1920; for 1280x800, 1.6 < 1.78 so width stays 1280 and height
        // becomes 720.
        val params = flQuestionRoot.layoutParams as FrameLayout.LayoutParams
        // 题目区域保持16:9
        if (1.0f * screenWidth / screenHeight > 16f / 9f) {
            params.height = screenHeight
            params.width = (screenHeight.toFloat() * 16f / 9f).toInt()
        } else {
            params.width = screenWidth
            params.height = (screenWidth.toFloat() * 9f / 16f).toInt()
        }
        flQuestionRoot.layoutParams = params
        // Hides the status bar and turns off navigation bar handling so the question area can use
        // the full screen.
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_STATUS_BAR).navigationBarEnable(false).init()
    }

    /**
     * Used both when a new question starts and at the end of each timeline, so it also clears
     * isQuestionDoing and removes the hand hint.
     */
    private fun hideAllView() {
        choiceLayout.visibility = View.GONE
        evaluateLayout.visibility = View.GONE
        clickLayout.visibility = View.GONE
        sceneLayout.visibility = View.GONE
        customLayout.visibility = View.GONE

        isQuestionDoing = false
        hideHandGuide()
    }

    /**
     * 隐藏手型提示
     */
    private fun hideHandGuide() {
        // The visibility check keeps stopAnimation from running when the hint is already hidden.
        ivHandGuide.apply {
            if (visibility == View.VISIBLE) {
                ivHandGuide.stopAnimation()
                visibility = View.GONE
            }
        }
    }

    /**
     * 显示手型提示，指向目标控件右下方
     */
    private fun showHandGuide(target: View) {
        // The hint becomes visible at once, but its position is set later in target.post, after
        // the target has been laid out and has a size.
        ivHandGuide.startAnimation()
        ivHandGuide.visibility = View.VISIBLE
        target.post {
            val location = IntArray(2)
            target.getLocationInWindow(location)
            // Places the hint's corner 80dp left of and 31dp above the target's bottom-right
            // corner in window coordinates. For a target at (100, 200), 300x120 px, at 2 px per
            // dp: x = 100+300-160 = 240, y = 200+120-62 = 258.
            val x = location[0] + target.measuredWidth - ScreenUtils.dp2px(80f)
            val y = location[1] + target.measuredHeight - ScreenUtils.dp2px(31f)
            val params = ivHandGuide.layoutParams as FrameLayout.LayoutParams
            params.setMargins(x, y, 0, 0)
            ivHandGuide.layoutParams = params
        }
    }

    /**
     * 发送分数排行榜
     */
    private fun sendScoreRank() {
        // The value 1 is only a trigger; listeners of this channel receive the event itself.
        LiveEventBus.get<Int>("live_score_rank").post(1)
    }

    /**
     * 发送投票结果
     */
    private fun sendVoteRank() {
        LiveEventBus.get<Int>("live_vote_rank").post(1)
    }

    /**
     * 开始语音评测
     */
    private fun startEvaluate() {
        ivRecordDisable.visibility = View.GONE
        svgaRecord.visibility = View.VISIBLE
        ivMicBottom.visibility = View.VISIBLE
        ivMicTop.visibility = View.VISIBLE

        AudioEffectPlayer.playRecordStart()
        svgaRecord.startAnimation()
        flRecorder.isEnabled = true
        // Tapping the recorder ends recording early; otherwise the delayed MSG_STOP_RECORD below
        // ends it.
        flRecorder.setOnClickListener {
            stopEvaluate()
        }
        mStartTimeStamp = System.currentTimeMillis()

        // With no current question nothing is recorded and no stop is queued, although the
        // recording UI is already shown.
        mCurrentQuestion?.let {
            mIsRecording = true
            // An empty question text falls back to the reference sentence "hello" so the recorder
            // always receives a sentence.
            if (TextUtils.isEmpty(it.content.text)) {
                refText = "hello"
                viewModel.startRecord(refText)
            } else {
                refText = it.content.text
                viewModel.startRecord(refText)
            }
            // Auto-stop after the answer window; for answerDuration 10 the stop fires 10000 ms
            // after recording starts.
            mHandler.sendEmptyMessageDelayed(
                MSG_STOP_RECORD,
                (it.answerDuration * 1000).toLong()
            )
        }
    }

    /**
     * 停止语音评测
     */
    private fun stopEvaluate() {
        flRecorder.isEnabled = false
        ivRecordDisable.visibility = View.VISIBLE
        svgaRecord.visibility = View.GONE
        ivMicBottom.visibility = View.GONE
        ivMicTop.visibility = View.GONE
        // Removing both pending stop messages keeps a later timeout or silence message from
        // calling stopEvaluate a second time.
        mHandler.removeMessages(MSG_STOP_RECORD)
        mHandler.removeMessages(MSG_RECORD_SILENCE)
        mIsRecording = false
        AudioEffectPlayer.playRecordEnd()

        // Stopping the recorder is the step after which the listener's onRecordEnd delivers the
        // result to handleEvaluate.
        viewModel.stopRecord()
        svgaRecord?.stopAnimation()

        mFinishTimeStamp = System.currentTimeMillis()
    }


    override fun initData() {
        // Registers the listener only once; onDestroyView nulls it, so a recreated view registers
        // a new one.
        if (mEvaluateListener == null) {
            mEvaluateListener = object : EvaluateManager.OnEvaluateListener {
                override fun onInitFailed() {
                    ErrorLogUtil.saveErrorLog(
                        6,
                        30003,
                        "初始化声通失败",
                        "courseDetailId=$mCourseDetailId",
                        courseDetailId = mCourseDetailId
                    )
                }

                override fun onRecordEnd(json: String) {
                    handleEvaluate(json)
                }

                override fun onRecording(result: Int, volume: Int) {
                    // A result of 2 while recording queues a stop one second later; each such
                    // report queues another, and stopEvaluate clears them all.
                    if (result == 2 && mIsRecording) {
                        mHandler.sendEmptyMessageDelayed(MSG_RECORD_SILENCE, 1000L)
                    }
                    ivMicTop?.apply {
                        post {
                            // Maps volume to one of seven mic images: 0-9 gives level 1, 50 gives
                            // level 4 (41-55), 100 gives level 7. Values outside 0-100 leave the
                            // current image. The update is done through post so it runs on the
                            // view's UI thread.
                            when (volume) {
                                in 0..9 -> setImageResource(R.drawable.ic_mic_top_1)
                                in 10..25 -> setImageResource(R.drawable.ic_mic_top_2)
                                in 26..40 -> setImageResource(R.drawable.ic_mic_top_3)
                                in 41..55 -> setImageResource(R.drawable.ic_mic_top_4)
                                in 56..70 -> setImageResource(R.drawable.ic_mic_top_5)
                                in 71..85 -> setImageResource(R.drawable.ic_mic_top_6)
                                in 86..100 -> setImageResource(R.drawable.ic_mic_top_7)
                            }
                        }
                    }
                }
            }

            viewModel.initShengtong(mEvaluateListener!!)
        }
    }

    /**
     * 处理评测结果，按分数换算星级
     */
    private fun handleEvaluate(json: String) {
        // Results that arrive after the activity is gone or finishing are dropped without a
        // record.
        if (activity != null && !activity!!.isFinishing) {
            // A result can arrive before the timeout, so the pending auto-stop is removed here.
            mHandler.removeMessages(MSG_STOP_RECORD)
            // Type 6 ignores the JSON and always records three stars with score 100.
            if (mQuestionType == 6) {
                sendEvaluateMessage(3, 100)
            } else if (mQuestionType == 5) {
                // Expects a top-level "result" object with an integer "overall"; a missing
                // "result" or missing "overall" both give zero stars and score 0.
                val jsonObject = JSONObject(json)
                if (jsonObject.has("result")) {
                    val result = jsonObject.getJSONObject("result")
                    if (result.has("overall")) {
                        // The "oov" key is logged, but scoring still goes on from "overall".
                        if (result.has("oov")) {
                            ErrorLogUtil.saveErrorLog(
                                6,
                                60001,
                                "（声通）不在词库中",
                                "不在词库中 $mClassSchId $refText",
                                courseDetailId = mCourseDetailId
                            )
                        }
                        val overall = result.getInt("overall")
                        LogUtil.d("score = $overall")
                        // Stars from overall: 0 gives 0, 1-30 gives 1, 31-69 gives 2, 70 and up
                        // give 3. For example 45 gives 2 stars and 70 gives 3.
                        if (overall == 0) {
                            sendEvaluateMessage(0, overall)
                        } else if (overall <= 30) {
                            sendEvaluateMessage(1, overall)
                        } else if (overall < 70) {
                            sendEvaluateMessage(2, overall)
                        } else {
                            sendEvaluateMessage(3, overall)
                        }
                    } else {
                        sendEvaluateMessage(0, 0)
                        ErrorLogUtil.saveErrorLog(
                            6,
                            60002,
                            "（声通）评测失败",
                            "评测失败 $mClassSchId $refText",
                            courseDetailId = mCourseDetailId
                        )
                    }
                } else {
                    sendEvaluateMessage(0, 0)
                }
            }
        }
    }

    /**
     * 提交评测结果，并上传录音
     */
    private fun sendEvaluateMessage(starCnt: Int, score: Int = -1) {
        // LinkedHashMap keeps keys in insertion order; questionType is inserted after the live
        // submission call and audioUrl only inside the upload callback.
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["classSchId"] = mClassSchId
        map["isLive"] = isLive
        map["courseDetailId"] = mCourseDetailId
        map["classCampId"] = mClassCampId
        if (isLive == 1) {
            map["roomId"] = mRoomId
        }
        map["questionId"] = mQuestionId
        map["taskId"] = mTaskId
        // Score defaults to -1, which leaves the score key out; every call in this class passes a
        // score.
        if (score >= 0) {
            map["score"] = score
        }
        // Uses timestamps set by startEvaluate and stopEvaluate.
        map["spentTime"] = mFinishTimeStamp - mStartTimeStamp
        map["starCnt"] = starCnt
        map["speakTimes"] = 1
        map["status"] = 1
        viewModel.addStar(starCnt, mCourseDetailId)
        if (isLive == 1) {
            viewModel.submitLiveAnswer(mQuestionId, map)
        }
        // Speech types 5 and 6 are stored as questionType 2 and all other types as 1; the same
        // rule is used in the two other send methods.
        if (mQuestionType != 5 && mQuestionType != 6) {
            map["questionType"] = 1
        } else {
            map["questionType"] = 2
        }
        // Uploads the file at EvaluateManager.getFilePath() with a tag of reference text and
        // score, for example "hello_85".
        mUploadTask = UploadTask(EvaluateManager.getFilePath(), 2, refText + "_" + score)
        // The answer record is saved on both upload outcomes; audioUrl is added only when the
        // upload succeeds with a non-null URL.
        OssUploader.getInstance().uploadFile(mUploadTask, object : OssUploader.OnUploadListener {
            override fun onFailure(msg: String?) {
                viewModel.saveAnswerRecord(map)
            }

            override fun onSuccess(url: String?) {
                if (url != null) {
                    map["audioUrl"] = url
                }
                viewModel.saveAnswerRecord(map)
            }

            override fun onProgress(progress: Int) {}
        })
        // Star display is posted right away, without waiting for the upload.
        LiveEventBus.get<Int>("live_show_star").post(starCnt)
    }

    /**
     * 提交答题结果
     */
    private fun sendScoreMessage(starCnt: Int, status: Int) {
        // Sets the finish time here, so spentTime runs from when the options were unlocked to this
        // call.
        mFinishTimeStamp = System.currentTimeMillis()
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["classSchId"] = mClassSchId
        map["isLive"] = isLive
        map["courseDetailId"] = mCourseDetailId
        map["classCampId"] = mClassCampId
        if (isLive == 1) {
            map["roomId"] = mRoomId
        }
        map["questionId"] = mQuestionId
        map["taskId"] = mTaskId
        map["spentTime"] = mFinishTimeStamp - mStartTimeStamp
        map["starCnt"] = starCnt
        map["checkOptionIdx"] = checkOptionIdx
        map["speakTimes"] = 1
        map["status"] = status
        // Status 1 scores 100 and any other status scores 0; the callers in this class use 1 for
        // correct, 2 for wrong and 0 for no answer.
        if (status == 1) {
            map["score"] = 100
        } else {
            map["score"] = 0
        }
        viewModel.addStar(starCnt, mCourseDetailId)
        if (isLive == 1) {
            viewModel.submitLiveAnswer(mQuestionId, map)
        }
        if (mQuestionType != 5 && mQuestionType != 6) {
            map["questionType"] = 1
        } else {
            map["questionType"] = 2
        }
        viewModel.saveAnswerRecord(map)
        LiveEventBus.get<Int>("live_show_star").post(starCnt)
    }

    /**
     * 提交投票结果
     */
    private fun sendVoteMessage(starCnt: Int, status: Int) {
        // Same record as sendScoreMessage except that the live submission goes through
        // submitLiveVote.
        mFinishTimeStamp = System.currentTimeMillis()
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["classSchId"] = mClassSchId
        map["isLive"] = isLive
        map["courseDetailId"] = mCourseDetailId
        map["classCampId"] = mClassCampId
        if (isLive == 1) {
            map["roomId"] = mRoomId
        }
        map["questionId"] = mQuestionId
        map["taskId"] = mTaskId
        map["spentTime"] = mFinishTimeStamp - mStartTimeStamp
        map["starCnt"] = starCnt
        map["checkOptionIdx"] = checkOptionIdx
        map["speakTimes"] = 1
        map["status"] = status
        if (status == 1) {
            map["score"] = 100
        } else {
            map["score"] = 0
        }
        viewModel.addStar(starCnt, mCourseDetailId)
        if (isLive == 1) {
            viewModel.submitLiveVote(mQuestionId, map)
        }
        if (mQuestionType != 5 && mQuestionType != 6) {
            map["questionType"] = 1
        } else {
            map["questionType"] = 2
        }
        viewModel.saveAnswerRecord(map)
        // The no-answer path calls this with 0 stars, so no star event is posted for it.
        if (starCnt > 0) {
            LiveEventBus.get<Int>("live_show_star").post(starCnt)
        }
    }

    /**
     * Entry point for each new question; any exception while building the UI is printed and the
     * question is not shown.
     */
    fun showQuestionUI(question: LiveQuestionBean.Question) {
        try {
            Logger.d("----> showQuestionUI ${question.type}")
            // Cancels the previous question's queued steps so they cannot hide, reveal or submit
            // during this one.
            mHandler.removeCallbacksAndMessages(null)
            mCurrentQuestion = question
            mCurrentQuestion?.hasUserAnswer = false
            // The countdown bar starts when the locked period ends and runs for the answer window;
            // for disableDuration 3 and answerDuration 10 it starts at 3 s and lasts 10000 ms.
            mHandler.postDelayed({
                pvCountDown.startProgress(question.answerDuration * 1000)
            }, (question.disableDuration * 1000).toLong())
            hideAllView()
            mQuestionType = question.type
            mQuestionId = question.id
            checkOptionIdx = 0
            audioUrl = ""
            // Set after hideAllView, which clears it, and set back to false for unknown types.
            isQuestionDoing = true
            mStartTimeStamp = System.currentTimeMillis()
            mFinishTimeStamp = System.currentTimeMillis()
            // Types 5 and 6 share one screen; they differ only in scoring inside handleEvaluate.
            when (question.type) {
                0 -> showSingleClick(question)
                1 -> showChoice(question)
                2 -> showScene(question)
                3 -> showVote(question)
                4 -> showYesOrNo(question)
                5 -> showEvaluate(question)
                6 -> showEvaluate(question)
                7 -> showCustomChoice(question)
                else -> isQuestionDoing = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Counts are matched by index to the visible option views, so optionResultList must list
     * options in the same order as question.content.options.
     */
    fun showVoteResult(voteBean: LiveVoteBean?) {
        if (voteBean != null && mCurrentQuestion != null) {
            for (i in 0 until voteOptList.size) {
                if (voteOptList[i].visibility == View.VISIBLE) {
                    voteOptList[i].showVoteCount(voteBean.optionResultList[i].count)
                }
            }
        }
    }

    /**
     * 自定义选项类型7
     */
    private fun showCustomChoice(question: LiveQuestionBean.Question) {
        customLayout.visibility = View.VISIBLE
        if (TextUtils.isEmpty(question.content.text)) {
            tvCustomText.visibility = View.GONE
        } else {
            tvCustomText.visibility = View.VISIBLE
            tvCustomText.text = question.content.text
        }

        // Title pose values go through getValue, so either fractions or thousandths are accepted.
        val stemPose = question.content.titlePose
        if (stemPose != null) {
            // 题干
            (tvCustomText.layoutParams as FrameLayout.LayoutParams).apply {
                width = (flQuestionRoot.measuredWidth * getValue(stemPose.width)).toInt()
                height = (flQuestionRoot.measuredHeight * getValue(stemPose.height)).toInt()
                leftMargin = (flQuestionRoot.measuredWidth * getValue(stemPose.x)).toInt()
                topMargin = (flQuestionRoot.measuredHeight * getValue(stemPose.y)).toInt()
                // Lets the stem text shrink or grow between 12sp and 48sp in 2sp steps to fit the
                // box.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    tvCustomText,
                    12,
                    48,
                    2,
                    TypedValue.COMPLEX_UNIT_SP
                )
            }
        }

        // Views and sizes come from flQuestionRoot's measured size, so the root must already be
        // laid out; before that, every size comes out as 0.
        val showViewList = arrayOf(
            llCustomOption1,
            llCustomOption2,
            llCustomOption3
        )
        for (view in showViewList){
            view.visibility = View.GONE
            view.showDisable()
        }
        // 选项列表，第一个为正确答案
        val optionList = ArrayList<OptionData>()
        // Index 0 of the options is the correct one; OptionData keeps that flag attached to its
        // text through the shuffle.
        for (i in 0 until question.content.options.size) {
            optionList.add(OptionData(question.content.options[i], i == 0))
        }
        optionList.shuffle()
        // Three slots are available, so this loop expects at most three options. Option positions
        // are thousandths divided by 1000 directly: xOptionPoses 250 on a 1920 px root gives a
        // left margin of 480.
        for (i in optionList.indices) {
            showViewList[i].visibility = View.VISIBLE
            showViewList[i].setWidthHeight(
                flQuestionRoot.measuredWidth,
                flQuestionRoot.measuredHeight,
                question.content.optionWidths[i].toFloat(),
                question.content.optionHeights[i].toFloat()
            )
            (showViewList[i].layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = (flQuestionRoot.measuredWidth * (question.content.xOptionPoses[i].toFloat() / 1000f)).toInt()
                topMargin = (flQuestionRoot.measuredHeight * (question.content.yOptionPoses[i].toFloat() / 1000f)).toInt()
            }
            showViewList[i].initParam(optionList[i].correct, i, mCourseDetailId, optionList[i].option, false)
            showViewList[i].getClickView().setOnClickListener {
                // checkOptionIdx is the slot on screen after the shuffle, not the option's
                // original index.
                checkOptionIdx = i

                // 点击某个选项，其他选项自动不可点击
                if (showViewList[i].isCorrect()) {
                    // 回答正确
                    sendScoreMessage(3, 1)

                    showViewList[i].showResult()
                    for (view in showViewList) {
                        view.disableClick()
                    }
                } else {
                    // 回答错误
                    sendScoreMessage(1, 2)
                    for (view in showViewList) {
                        view.showResult()
                    }
                }

                mCurrentQuestion?.hasUserAnswer = true
                hideHandGuide()
                UserSession.setChoiceGuideShown(true)
            }
        }

        // 开始时间
        mHandler.postDelayed({
            // Resets the start time to the unlock moment, so spentTime excludes the locked period.
            mStartTimeStamp = System.currentTimeMillis()
            for (view in showViewList) {
                view.showEnable()
                if (view.isCorrect() && !UserSession.isChoiceGuideShown()) {
                    showHandGuide(view)
                }
            }
        }, (question.disableDuration * 1000).toLong())

        // 用户答案公示
        mHandler.postDelayed({
            // Reveal at disableDuration + answerDuration; for 3 and 10 this fires at 13 s, and the
            // tail below at 18 s.
            for (view in showViewList) {
                view.showResult()
            }
            // Only submits a no-answer record if no option was tapped during the window.
            if (!mCurrentQuestion?.hasUserAnswer!!) {
                sendScoreMessage(0, 0)
            }

            hideHandGuide()
        }, ((question.disableDuration + question.answerDuration) * 1000).toLong())

        // 5秒后展示排行榜并隐藏题目
        mHandler.postDelayed({
            // Leaderboard event and hide happen together at the end of the five-second tail.
            sendScoreRank()
            hideAllView()
        }, ((question.disableDuration + question.answerDuration + EXTRA_DELAY_SECONDS) * 1000).toLong())
    }

    /**
     * 语音评测类型5、6
     */
    private fun showEvaluate(question: LiveQuestionBean.Question) {
        // Recorder starts disabled; MSG_START_RECORD flips it on when the locked period ends.
        evaluateLayout.visibility = View.VISIBLE
        flRecorder.isEnabled = false
        ivRecordDisable.visibility = View.VISIBLE
        svgaRecord.visibility = View.GONE
        ivMicBottom.visibility = View.GONE
        ivMicTop.visibility = View.GONE

        if (TextUtils.isEmpty(mCurrentQuestion?.content?.text)) {
            tvEvaluateText.visibility = View.GONE
        } else {
            tvEvaluateText.visibility = View.VISIBLE
            tvEvaluateText.text = mCurrentQuestion?.content?.text
        }

        // 开始时间
        mHandler.removeMessages(MSG_START_RECORD)
        // Removing any earlier start message first guarantees only one recording start per
        // question.
        mHandler.sendEmptyMessageDelayed(MSG_START_RECORD, (question.disableDuration * 1000).toLong())

        // 答题结束，隐藏题目
        mHandler.postDelayed({
            // The speech screen hides right at the end of the window and posts the leaderboard
            // five seconds later, unlike the choice types, which hide with the leaderboard.
            hideAllView()
        }, ((question.disableDuration + question.answerDuration) * 1000).toLong())

        // 5秒后展示排行榜
        mHandler.postDelayed({
            sendScoreRank()
        }, ((question.disableDuration + question.answerDuration + EXTRA_DELAY_SECONDS) * 1000).toLong())
    }

    /**
     * 初始化场景选项类型2
     */
    private fun showScene(question: LiveQuestionBean.Question) {
        // A scene question needs at least two sizes; with fewer nothing is shown and no timeline
        // is queued.
        if (question.content.optionWidths.size < 2) {
            return
        }

        sceneLayout.visibility = View.VISIBLE
        // 场景1
        (flScene1.layoutParams as FrameLayout.LayoutParams).apply {
            // Scene sizes and positions go through getValue, so fractions such as 0.4 and
            // thousandths such as 400 give the same result.
            width = (flQuestionRoot.measuredWidth * getValue(question.content.optionWidths[0].toFloat())).toInt()
            height = (flQuestionRoot.measuredHeight * getValue(question.content.optionHeights[0].toFloat())).toInt()
            leftMargin = (flQuestionRoot.measuredWidth * getValue(question.content.xOptionPoses[0].toFloat())).toInt()
            topMargin = (flQuestionRoot.measuredHeight * getValue(question.content.yOptionPoses[0].toFloat())).toInt()
        }
        // 场景2
        (flScene2.layoutParams as FrameLayout.LayoutParams).apply {
            width = (flQuestionRoot.measuredWidth * getValue(question.content.optionWidths[1].toFloat())).toInt()
            height = (flQuestionRoot.measuredHeight * getValue(question.content.optionHeights[1].toFloat())).toInt()
            leftMargin = (flQuestionRoot.measuredWidth * getValue(question.content.xOptionPoses[1].toFloat())).toInt()
            topMargin = (flQuestionRoot.measuredHeight * getValue(question.content.yOptionPoses[1].toFloat())).toInt()
        }

        val showViewList = arrayOf(flScene1, flScene2)
        for (view in showViewList) {
            view.showDisable()
        }
        for(i in showViewList.indices){
            showViewList[i].visibility = View.VISIBLE
            // Scenes are not shuffled; flScene1 always holds the correct answer, and the payload
            // positions decide where it appears.
            showViewList[i].initParam(i == 0, i)
            showViewList[i].getClickView().setOnClickListener {
                checkOptionIdx = i
                // 点击某个选项，其他选项自动不可点击
                if (showViewList[i].isCorrect) {
                    // 回答正确
                    sendScoreMessage(3, 1)

                    showViewList[i].showResult()
                    for (view in showViewList) {
                        view.disableClick()
                    }
                } else {
                    // 回答错误
                    sendScoreMessage(1, 2)
                    for (view in showViewList) {
                        view.showResult()
                    }
                }

                mCurrentQuestion?.hasUserAnswer = true
                hideHandGuide()
                UserSession.setSceneGuideShown(true)
            }
        }

        // 开始时间
        mHandler.postDelayed({
            mStartTimeStamp = System.currentTimeMillis()
            for (view in showViewList) {
                view.showEnable()
                if (view.isCorrect && !UserSession.isSceneGuideShown()) {
                    showHandGuide(view)
                }
            }
        }, (question.disableDuration * 1000).toLong())

        // 用户答案公示
        mHandler.postDelayed({
            for (view in showViewList) {
                view.showResult()
            }
            // Same no-answer rule as the choice types: zero stars, status 0.
            if (!mCurrentQuestion?.hasUserAnswer!!) {
                sendScoreMessage(0, 0)
            }

            hideHandGuide()
        }, ((question.disableDuration + question.answerDuration) * 1000).toLong())

        // 5秒后展示排行榜并隐藏题目
        mHandler.postDelayed({
            sendScoreRank()
            hideAllView()
        }, ((question.disableDuration + question.answerDuration + EXTRA_DELAY_SECONDS) * 1000).toLong())
    }

    /**
     * 初始化点击类型0
     */
    private fun showSingleClick(question: LiveQuestionBean.Question) {
        // A click question needs at least one size; with none nothing is shown and no timeline is
        // queued.
        if (question.content.optionWidths.isEmpty()) {
            return
        }

        clickLayout.visibility = View.VISIBLE
        (clickLayout.layoutParams as FrameLayout.LayoutParams).also {
            it.width = (flQuestionRoot.measuredWidth * getValue(question.content.optionWidths[0].toFloat())).toInt()
            it.height = (flQuestionRoot.measuredHeight * getValue(question.content.optionHeights[0].toFloat())).toInt()
            it.leftMargin = (flQuestionRoot.measuredWidth * getValue(question.content.xOptionPoses[0].toFloat())).toInt()
            it.topMargin = (flQuestionRoot.measuredHeight * getValue(question.content.yOptionPoses[0].toFloat())).toInt()
        }

        // INVISIBLE rather than GONE keeps the click marker's space in the layout while hidden.
        ivClick.visibility = View.INVISIBLE

        // 禁用期内不可点击
        clickLayout.isEnabled = false
        // Any tap is a correct answer with three stars; disabling the layout in the handler blocks
        // a second submission.
        clickLayout.setOnClickListener {
            clickLayout.isEnabled = false
            ivClick.visibility = View.VISIBLE
            mCurrentQuestion?.hasUserAnswer = true
            checkOptionIdx = 0
            sendScoreMessage(3, 1)

            hideHandGuide()
            UserSession.setClickGuideShown(true)
        }
        // 开始时间
        mHandler.postDelayed({
            mStartTimeStamp = System.currentTimeMillis()
            // Unlocking only here means taps during the locked period are ignored.
            clickLayout.isEnabled = true
            if (!UserSession.isClickGuideShown()) {
                showHandGuide(clickLayout)
            }
        }, (question.disableDuration * 1000).toLong())
        // 结束前3秒仍未点击，再次提示
        if (UserSession.isClickGuideShown()) {
            // For users who have already seen the guide, it comes back 3 s before the window ends
            // if they have not tapped; for 3 and 10 that is at 10 s.
            mHandler.postDelayed({
                if (!mCurrentQuestion?.hasUserAnswer!!) {
                    showHandGuide(clickLayout)
                }
            }, ((question.disableDuration + question.answerDuration - 3) * 1000).toLong())
        }

        // 用户答案公示
        mHandler.postDelayed({
            // Missing the click still gives one star, with status 0 and score 0, and the click
            // marker is shown as the answer.
            if (!mCurrentQuestion?.hasUserAnswer!!) {
                sendScoreMessage(1, 0)

                ivClick.visibility = View.VISIBLE
            }
            hideHandGuide()
        }, ((question.disableDuration + question.answerDuration) * 1000).toLong())

        // 5秒后展示排行榜并隐藏题目
        mHandler.postDelayed({
            sendScoreRank()
            hideAllView()
        }, ((question.disableDuration + question.answerDuration + EXTRA_DELAY_SECONDS) * 1000).toLong())
    }

    /**
     * 初始化投票类型3
     */
    private fun showVote(question: LiveQuestionBean.Question) {
        // Vote and yes/no reuse the choice layout and its three option views.
        choiceLayout.visibility = View.VISIBLE
        if (TextUtils.isEmpty(question.content.text)) {
            tvChoiceText.visibility = View.GONE
        } else {
            tvChoiceText.visibility = View.VISIBLE
            tvChoiceText.text = question.content.text
        }

        // voteOptList is a field so showVoteResult can reach the same views after this method
        // returns.
        voteOptList.clear()
        voteOptList.add(llChoiceOption1)
        voteOptList.add(llChoiceOption2)
        voteOptList.add(llChoiceOption3)
        for (view in voteOptList) {
            view.visibility = View.GONE
            view.showDisable()
        }

        for (i in 0 until question.content.options.size) {
            voteOptList[i].visibility = View.VISIBLE
            // Every vote option is created with the correct flag true, so any pick counts.
            voteOptList[i].initParam(true, i, mCourseDetailId, question.content.options[i], true)
            voteOptList[i].getClickView().setOnClickListener {
                checkOptionIdx = i
                voteOptList[i].showResult()
                // A vote always records three stars with status 1, whichever option was picked.
                sendVoteMessage(3, 1)

                // 点击某个选项，其他选项自动不可点击
                for (view in voteOptList) {
                    view.disableClick()
                }
                mCurrentQuestion?.hasUserAnswer = true
            }
        }

        // 开始时间
        mHandler.postDelayed({
            mStartTimeStamp = System.currentTimeMillis()
            for (view in voteOptList) {
                view.showEnable()
            }
        }, (question.disableDuration * 1000).toLong())

        // 用户答案公示
        mHandler.postDelayed({
            // Without a pick, a zero-star vote is recorded; the vote result event is posted in
            // both cases.
            if (!mCurrentQuestion?.hasUserAnswer!!) {
                sendVoteMessage(0, 0)
            }

            sendVoteRank()
        }, ((question.disableDuration + question.answerDuration) * 1000).toLong())

        // 5秒后隐藏题目
        mHandler.postDelayed({
            hideAllView()
        }, ((question.disableDuration + question.answerDuration + EXTRA_DELAY_SECONDS) * 1000).toLong())
    }

    /**
     * 初始化是非题4
     */
    private fun showYesOrNo(question: LiveQuestionBean.Question) {
        choiceLayout.visibility = View.VISIBLE
        if (TextUtils.isEmpty(question.content.text)) {
            tvChoiceText.visibility = View.GONE
        } else {
            tvChoiceText.visibility = View.VISIBLE
            tvChoiceText.text = question.content.text
        }

        voteOptList.clear()
        voteOptList.add(llChoiceOption1)
        voteOptList.add(llChoiceOption2)
        voteOptList.add(llChoiceOption3)
        for (view in voteOptList) {
            view.visibility = View.GONE
            view.showDisable()
        }

        // Exactly two options are shown; the first is flagged correct, but both taps record three
        // stars through sendVoteMessage.
        for (i in 0..1) {
            voteOptList[i].visibility = View.VISIBLE
            voteOptList[i].initParam(i == 0, i, true)
            voteOptList[i].getClickView().setOnClickListener {
                checkOptionIdx = i
                voteOptList[i].showResult()
                sendVoteMessage(3, 1)

                // 点击某个选项，其他选项自动不可点击
                for (view in voteOptList) {
                    view.disableClick()
                }
                mCurrentQuestion?.hasUserAnswer = true
            }
        }

        // 开始时间
        mHandler.postDelayed({
            mStartTimeStamp = System.currentTimeMillis()
            for (view in voteOptList) {
                view.showEnable()
            }
        }, (question.disableDuration * 1000).toLong())

        // 用户答案公示
        mHandler.postDelayed({
            if (!mCurrentQuestion?.hasUserAnswer!!) {
                sendVoteMessage(0, 0)
            }

            sendVoteRank()
        }, ((question.disableDuration + question.answerDuration) * 1000).toLong())

        // 5秒后隐藏题目
        mHandler.postDelayed({
            hideAllView()
        }, ((question.disableDuration + question.answerDuration + EXTRA_DELAY_SECONDS) * 1000).toLong())
    }

    /**
     * 展示选择题类型1
     */
    private fun showChoice(question: LiveQuestionBean.Question) {
        choiceLayout.visibility = View.VISIBLE
        if (TextUtils.isEmpty(question.content.text)) {
            tvChoiceText.visibility = View.GONE
        } else {
            tvChoiceText.visibility = View.VISIBLE
            tvChoiceText.text = question.content.text
        }

        val showViewList = arrayOf(
            llChoiceOption1,
            llChoiceOption2,
            llChoiceOption3
        )
        for (view in showViewList) {
            view.visibility = View.GONE
            view.showDisable()
        }

        // 选项列表，第一个为正确答案
        val optionList = ArrayList<OptionData>()
        // Same shuffle as the custom type: if the options are cat, dog and pig, cat is correct,
        // and after a shuffle to pig, cat, dog a tap on cat sets checkOptionIdx to 1.
        for (i in 0 until question.content.options.size) {
            optionList.add(OptionData(question.content.options[i], i == 0))
        }
        optionList.shuffle()
        for (i in optionList.indices) {
            showViewList[i].visibility = View.VISIBLE
            showViewList[i].initParam(
                optionList[i].correct,
                i,
                mCourseDetailId,
                optionList[i].option,
                false
            )
            showViewList[i].getClickView().setOnClickListener {
                // A correct tap reveals only that option and locks all of them; a wrong tap
                // reveals all options, with one star and status 2.
                checkOptionIdx = i

                // 点击某个选项，其他选项自动不可点击
                if (showViewList[i].isCorrect()) {
                    // 回答正确
                    sendScoreMessage(3, 1)

                    showViewList[i].showResult()
                    for (view in showViewList) {
                        view.disableClick()
                    }
                } else {
                    // 回答错误
                    sendScoreMessage(1, 2)
                    for (view in showViewList) {
                        view.showResult()
                    }
                }

                mCurrentQuestion?.hasUserAnswer = true
                hideHandGuide()
                UserSession.setChoiceGuideShown(true)
            }
        }

        // 开始时间
        mHandler.postDelayed({
            // The hand hint points at the correct option until the user has once answered a choice
            // question.
            mStartTimeStamp = System.currentTimeMillis()
            for (view in showViewList) {
                view.showEnable()
                if (view.isCorrect() && !UserSession.isChoiceGuideShown()) {
                    showHandGuide(view)
                }
            }
        }, (question.disableDuration * 1000).toLong())

        // 用户答案公示
        mHandler.postDelayed({
            // Reveals every option at the end of the window, whether or not the user answered.
            for (view in showViewList) {
                view.showResult()
            }
            if (!mCurrentQuestion?.hasUserAnswer!!) {
                sendScoreMessage(0, 0)
            }

            hideHandGuide()
        }, ((question.disableDuration + question.answerDuration) * 1000).toLong())

        // 5秒后展示排行榜并隐藏题目
        mHandler.postDelayed({
            sendScoreRank()
            hideAllView()
        }, ((question.disableDuration + question.answerDuration + EXTRA_DELAY_SECONDS) * 1000).toLong())
    }

    // 小于1的值直接作为比例，否则按千分比换算
    private fun getValue(value: Float): Float {
        // Values under 1 are treated as fractions and anything larger as thousandths: 0.25 stays
        // 0.25, 250 becomes 0.25.
        if (value < 1.0f) {
            return value
        }
        return value / 1000f
    }

    override fun provideViewModel(): Class<LiveQuestionVM> = LiveQuestionVM::class.java

    /**
     * Pairs an option's text with its correctness so shuffling keeps them together.
     */
    data class OptionData(var option: String, var correct: Boolean)

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so messages
     * run on the thread that created the fragment.
     */
    class MyHandler(fragment: LiveQuestionFragment) : Handler() {
        /**
         * A weak reference keeps queued messages from holding the fragment in memory.
         */
        private val mReference: WeakReference<LiveQuestionFragment> = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            // If the fragment has already been collected, the message is dropped.
            val fragment = mReference.get() ?: return
            when (msg.what) {
                MSG_START_RECORD -> fragment.startEvaluate()
                MSG_STOP_RECORD -> fragment.stopEvaluate()
                MSG_RECORD_SILENCE -> fragment.stopEvaluate()
            }
        }
    }

}
