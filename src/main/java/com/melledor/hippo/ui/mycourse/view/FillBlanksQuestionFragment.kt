/*
 * Runs one fill-in-the-blank exercise: a word split around one gap, a picture, a speaker button
 * and shuffled option chips that the learner taps to fly into the gap. initView reads the
 * arguments and builds the split word and the options, lazyLoadData wires the shared media player,
 * and onResume queues clips through MyHandler so the intro clip plays before the word clip. A tap
 * runs selectOptionPosition, which counts picks and mistakes, animates the chip and then saves
 * answer data or posts LiveEventBus events, depending on test or practice mode. In practice mode
 * the star dialog's dismissal starts a fade that reveals the whole word and replays it, and the
 * player's completion callback then moves to the next question.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.Property
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.animation.addListener
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import app.dalvalor.DalvaLorManager
import app.config.AudioEffectPlayer
import app.config.DiffCoinManager
import app.download.FileUtils
import app.download.TimingUtil
import app.event.NextQuestionEvent
import app.event.ShowStarDialogEvent
import app.event.StarDialogDismissEvent
import app.utils2.AppUtils
import app.utils2.FrameAnimator
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.ResourceUtil
import app.utils2.ScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGAImageView
import com.melledor.common.base.ACZBaseLazyFragment
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.widget.CustomFontTextView
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.view.FillBlanksQuestionFragment.MyHandler.Companion.MSG_ENTER_AUDIO
import com.melledor.hippo.ui.mycourse.view.FillBlanksQuestionFragment.MyHandler.Companion.MSG_WORD_AUDIO
import java.lang.ref.WeakReference
import kotlin.properties.Delegates

class FillBlanksQuestionFragment : ACZBaseLazyFragment() {
    companion object {
        /**
         * Packs the position, resource and both mode flags under the keys that initView reads
         * back; initView reads the resource with getSerializable, so it has to go into the bundle
         * as a Serializable.
         */
        fun newInstance(position: Int, data: LessonResourceDetailBean.Section.Resource, isTest: Boolean, isLookAnser: Boolean): FillBlanksQuestionFragment {
            val fragment = FillBlanksQuestionFragment()
            fragment.arguments = bundleOf(Pair("current_fragment_position", position), Pair("ai_lesson_resource_data", data), Pair("is_test", isTest), Pair("is_look_answer", isLookAnser))
            return fragment
        }
    }

    /**
     * Reading either flag before initView assigns it throws IllegalStateException, because notNull
     * has no default.
     */
    private var isTest by Delegates.notNull<Boolean>()
    private var isLookAtAnswer by Delegates.notNull<Boolean>()
    /**
     * Becomes true only when the star dialog closes after a correct pick; it then lets the end of
     * the word clip advance and stops the speaker button from replaying.
     */
    private var isAllEndOfAnimation = false
    /**
     * Counts every pick, including changed answers in test mode; saveQuizLinkAnswerData divides
     * 100 by it.
     */
    private var chooseNum = 0
    /**
     * Counts wrong picks; showStar and saveTestLinkAnswerData map 0 to 3 stars, 1 to 2 and
     * anything higher to 1.
     */
    private var mistakeNum = 0
    private var mediaPlayerManager = MediaPlayerManager()
    /**
     * Filled with three drawable ids in initMediaPlayer before FrameAnimator receives the array.
     */
    private val trumpetResIds = IntArray(3)
    private var frameAnimation: FrameAnimator? = null
    private var optionViewHolders: MutableList<OptionViewHolder> = ArrayList()
    /**
     * Created when the fragment is constructed, so it runs on the looper of that thread; every
     * clip start goes through it.
     */
    private val handler = MyHandler(this)
    /**
     * These flags tell the one shared player's state listener which clip just ended, so that the
     * intro can chain into the word clip.
     */
    private var isPlayingWordAudio = false
    private var isNeedPlayEnterAudio = false
    /**
     * Keeps the intro to one play per view setup, even when onResume runs again.
     */
    private var isEnterAudioPlayed = false
    private var isPlayingEnterAudio = false
    private var isQuestionComplete = false
    private var starNum = 0
    /**
     * Read once at construction and used for every local file lookup.
     */
    private val courseDetailId = DalvaLorManager.getCourseDetailId()
    private val timingUtil = TimingUtil()
    private var resourceData: LessonResourceDetailBean.Section.Resource? = null
    private var chooseAnimatorSet: AnimatorSet? = null
    private var restoreAnimatorSet: AnimatorSet? = null
    private var alphaAnimation: Animator? = null


    /**
     * Holds the fragment only weakly, so a delayed message cannot keep it alive; if the fragment
     * has been collected, the message does nothing.
     */
    class MyHandler(fragment: FillBlanksQuestionFragment) : Handler() {
        companion object {
            const val MSG_ENTER_AUDIO = 0
            const val MSG_WORD_AUDIO = 0x01
        }

        private val fragmentReference = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_WORD_AUDIO -> {
                    fragmentReference.get()?.also {
                        it.isPlayingWordAudio = true
                        it.frameAnimation?.restart()
                        // Uses the first audio URL, or an empty string when there is none;
                        // resourceData must already be set by initView.
                        val audioFile = FileUtils.getHippoFileOrLog(it.courseDetailId, it.resourceData!!.audioUrls?.firstOrNull() ?: "")
                        // With no local file nothing plays, so the completion callback never
                        // fires; the move to the next question is therefore done here when the
                        // answer is correct and the reveal has finished.
                        if (audioFile == null) {
                            if (it.isChooseCorrectAnswer && it.isAllEndOfAnimation) {
                                it.nextQuestion()
                            }
                            return
                        }
                        it.mediaPlayerManager.setFiles(audioFile)
                        it.mediaPlayerManager.start()
                    }
                }

                MSG_ENTER_AUDIO -> {
                    fragmentReference.get()?.also {
                        it.isPlayingEnterAudio = true
                        // Plays the intro clip from the app's bundled assets instead of a
                        // downloaded file.
                        val fileDescriptor = it.resources.assets.openFd("Listen_and_Spell.mp3")
                        it.mediaPlayerManager.setAssetsFiles(fileDescriptor)
                        it.mediaPlayerManager.start()
                    }
                }
            }
        }
    }


    private var currentFragmentPosition = -1

    /**
     * Blocks further taps until the dismiss observer sets isPlayable back to true. For example,
     * two wrong taps before the right one give mistakeNum 2 and so 1 star.
     */
    private fun showStar() {
        isPlayable = false
        starNum = if (mistakeNum == 0) {
            3
        } else if (mistakeNum == 1) {
            2
        } else {
            1
        }
        LiveEventBus.get("show_star", ShowStarDialogEvent::class.java).post(ShowStarDialogEvent(currentFragmentPosition, starNum))

    }

    /**
     * Listeners come off chooseAnimatorSet before cancel, because cancelling an AnimatorSet also
     * fires onEnd, which would call showStar or nextQuestion on a view that is being torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        frameAnimation?.stop()
        chooseAnimatorSet?.removeAllListeners()
        chooseAnimatorSet?.cancel()
        restoreAnimatorSet?.cancel()
        alphaAnimation?.cancel()
        mediaPlayerManager.release()
        timingUtil.stopTiming()
        lastChooseViewHolder = null
        optionViewHolders.clear()
        // Drops pending delayed MSG_WORD_AUDIO messages so the released player is not restarted
        // afterwards.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Review mode plays nothing. The first resume of a first-of-type question queues the intro,
     * and the intro's end chains into the word clip. Later resumes replay the word unless
     * isQuestionComplete is set, which only test mode does.
     */
    override fun onResume() {
        super.onResume()
        if (!isLookAtAnswer) {
            if (isNeedPlayEnterAudio && !isEnterAudioPlayed) {
                isEnterAudioPlayed = true
                handler.sendEmptyMessage(MSG_ENTER_AUDIO)
            } else {
                if (!isQuestionComplete) {
                    handler.sendEmptyMessage(MSG_WORD_AUDIO)
                }
            }
        }
    }

    /**
     * 加载手势教学动画
     */
    private fun initHandGesturesGuide() {
        // Shows the guide overlay and moves the hand image to the first correct option only; the
        // loop stops after that option.
        val hgGestureGuideLayout = requireView().findViewById<FrameLayout>(R.id.flHandGesturesGuide)
        hgGestureGuideLayout.visibility = View.VISIBLE
        for (holder in optionViewHolders) {
            if (holder.isRight) {
                // Posting waits for layout so that x, y and the measured sizes are real. For
                // example, at density 3 an option at x=200 px and 258 px wide gets a left margin
                // of 200+258−105 = 353 px.
                holder.itemView.post {
                    DiffCoinManager.setHandGuideShown(true)
                    //获取正确答案选项在屏幕的坐标（x,y）
                    val point = IntArray(2)
                    holder.itemView.getLocationInWindow(point)
                    val x = holder.itemView.x + holder.itemView.measuredWidth - ScreenUtils.dp2px(35F)
                    val y = holder.itemView.y + holder.itemView.measuredHeight - ScreenUtils.dp2px(14F)
                    val ivHandGesturesGuide = requireView().findViewById<SVGAImageView>(R.id.ivHandGesturesGuide)
                    val layoutParams = ivHandGesturesGuide.layoutParams as FrameLayout.LayoutParams
                    layoutParams.setMargins(x.toInt(), y.toInt(), 0, 0)
                    ivHandGesturesGuide.layoutParams = layoutParams
                }
                break
            }
        }
    }

    /**
     * 初始化音频播放器
     */
    private fun initMediaPlayer() {
        (0 until 3).forEach {
            // Builds the names zalvador_trumpet_1 to zalvador_trumpet_3.
            trumpetResIds[it] = ResourceUtil.getDrawableId("zalvador_trumpet_${it + 1}")
        }
        frameAnimation = FrameAnimator(requireView().findViewById(R.id.ivPlayer), trumpetResIds, 300)
        // COMPLETE and ERROR are handled the same way, so a clip that fails still moves the flow
        // on. Any other state clears isClickEnabled.
        mediaPlayerManager.setOnStateChangedListener { state, cp ->
            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                if (isPlayingEnterAudio) {
                    // 开场音频播放结束
                    isPlayingEnterAudio = false
                    isNeedPlayEnterAudio = false
                    handler.sendEmptyMessage(MSG_WORD_AUDIO)
                } else if (isPlayingWordAudio) {
                    // 单词音频播放结束
                    isPlayingWordAudio = false
                    // In practice mode this is how the question ends: the word clip queued by the
                    // reveal fade finishes here with both flags true.
                    if (isChooseCorrectAnswer && isAllEndOfAnimation) {
                        nextQuestion()
                    }
                }
            } else {
                isClickEnabled = false
            }
        }
    }

    /**
     * 初始化选项
     */
    private fun initOptionView() {
        // shuffle reorders the resource's own list in place, so holder.position, and the
        // optionList indexes built from it, follow the on-screen order. saveTestLinkAnswerData
        // relies on this.
        resourceData?.also { data ->
            data.optionList?.also { list ->
                // 随机排序
                list.shuffle()
                list.forEachIndexed { index, optionBean ->
                    // 根据单词的长度来设定宽度
                    val layoutParams = when (optionBean.content.length) {
                        1 -> {
                            LinearLayout.LayoutParams(ScreenUtils.dp2px(48F), ScreenUtils.dp2px(49F))
                        }
                        2 -> {
                            LinearLayout.LayoutParams(ScreenUtils.dp2px(71F), ScreenUtils.dp2px(49F))
                        }
                        3 -> {
                            LinearLayout.LayoutParams(ScreenUtils.dp2px(86F), ScreenUtils.dp2px(49F))
                        }
                        else -> {
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dp2px(49F))
                        }
                    }
                    // Puts a gap before each option after the first: 30dp when there are exactly
                    // two options, 10dp otherwise.
                    if (index >= 1) {
                        if (list.size == 2) {
                            layoutParams.leftMargin = ScreenUtils.dp2px(30F)
                        } else {
                            layoutParams.leftMargin = ScreenUtils.dp2px(10F)
                        }
                    }
                    val optionHolder = OptionViewHolder(requireView().findViewById(R.id.llOptions), index, list[index].isRight == 1)
                    optionHolder.itemView.layoutParams = layoutParams
                    optionHolder.contentView.text = list[index].content
                    // Taps are ignored while a move or restore animation runs. Any playing clip is
                    // stopped before the pick is handled.
                    optionHolder.itemView.setOnClickListener {
                        if (isPlayable) {
                            mediaPlayerManager.stop()
                            selectOptionPosition(optionHolder)
                        }
                    }
                    requireView().findViewById<LinearLayout>(R.id.llOptions).addView(optionHolder.itemView)
                    optionViewHolders.add(optionHolder)
                    // Test mode also adds a grey text copy of each option to a bottom row, with
                    // the same layout params so its size and margin match the chip.
                    if (isTest && !isLookAtAnswer) {
                        // 答题模式才添加底部选项
                        requireView().findViewById<LinearLayout>(R.id.llBottomOptions).apply {
                            visibility = View.VISIBLE
                            val tvOption = TextView(requireContext())
                            tvOption.setBackgroundResource(R.drawable.shape_fill_blanks_bottom_text_bg)
                            tvOption.setPadding(ScreenUtils.dp2px(16F), 0, ScreenUtils.dp2px(16F), 0)
                            tvOption.layoutParams = layoutParams
                            tvOption.textSize = 24F
                            tvOption.gravity = Gravity.CENTER
                            tvOption.includeFontPadding = false
                            tvOption.setTextColor(ContextCompat.getColor(AppUtils.getApplication(), R.color.colorFFB3B3B3))
                            tvOption.minWidth = ScreenUtils.dp2px(48F)
                            tvOption.text = list[index].content
                            addView(tvOption)
                        }
                    }
                }
            }
        }
    }


    /**
     * 初始化题目
     */
    private fun initQuestion() {
        // Splits the text at its first underscore and sets blankPosition, which
        // selectOptionPosition uses to choose the landing view. The branches are checked in order,
        // so "c_t" takes the middle branch with before "c" and after "t".
        resourceData?.also { data ->
            val text = data.text
            val underScoreIndex = text.indexOf('_')

            when (underScoreIndex) {
                // 中间
                in 1 until text.lastIndex -> {
                    blankPosition = 1
                    requireView().findViewById<CustomFontTextView>(R.id.tvBeforeChars).apply {
                        visibility = View.VISIBLE
                        this.text = text.substring(0 until underScoreIndex)
                    }
                    initBlankTextStyle(requireView().findViewById(R.id.tvCenterChars))
                    requireView().findViewById<CustomFontTextView>(R.id.tvAfterChars).apply {
                        visibility = View.VISIBLE
                        this.text = text.substring(underScoreIndex + 1)
                    }
                }
                // 开头
                0 -> {
                    blankPosition = 0
                    initBlankTextStyle(requireView().findViewById(R.id.tvBeforeChars))
                    requireView().findViewById<CustomFontTextView>(R.id.tvAfterChars).apply {
                        visibility = View.VISIBLE
                        this.text = text.substring(underScoreIndex + 1)
                    }
                }
                // 结尾
                text.lastIndex -> {
                    blankPosition = 2
                    requireView().findViewById<CustomFontTextView>(R.id.tvBeforeChars).apply {
                        visibility = View.VISIBLE
                        this.text = text.substring(0 until underScoreIndex)
                    }
                    initBlankTextStyle(requireView().findViewById(R.id.tvAfterChars))
                }
                else -> { // 没有下划线
                    // With no underscore (index −1), the first view becomes the gap and the rest
                    // of the text after its first character is shown.
                    blankPosition = 0
                    initBlankTextStyle(requireView().findViewById(R.id.tvBeforeChars))
                    requireView().findViewById<CustomFontTextView>(R.id.tvAfterChars).apply {
                        visibility = View.VISIBLE
                        this.text = text.substring(1)
                    }
                }
            }
            // Builds the full word for the reveal by replacing every underscore with the correct
            // option; if several options are marked right, the last one wins.
            data.optionList!!.filter {
                it.isRight == 1
            }.forEach {
                requireView().findViewById<CustomFontTextView>(R.id.tvWord).apply {
                    this.text = text.replace("_", it.content)
                }
            }
        }
    }

    private fun nextQuestion() {
        // Practice mode saves its answer before the event is posted; in test mode
        // saveTestLinkAnswerData has already saved at the time of the pick.
        if (!isTest) {
            // 保存练习模式的答题信息
            saveQuizLinkAnswerData()
        }
        LiveEventBus.get("next_question", NextQuestionEvent::class.java).post(NextQuestionEvent(currentFragmentPosition))
    }

    /**
     * 保存关联答题数据
     */
    private fun saveQuizLinkAnswerData() {
        // Pausing fixes the measured time spent; 1000 ms is added to it before it is stored.
        timingUtil.pauseTiming()
        resourceData?.also {
            // 存储答题数据
            val rightRate = 100 / if (chooseNum == 0) {
                1
            } else {
                chooseNum
            }
            val question = DalvaLorUploadLinkDataBean.Question(it.courseStudyExercisesDetailId, starNum, 0, timingUtil.getTimingTime() + 1000, rightRate, "", null,
                    exercisesElementId = chooseOptionId, exercisesType = it.exercisesType, chooseWrongNum = mistakeNum, finalAnswer = lastChooseViewHolder?.contentView?.text.toString(),
                    isQuiz = 1)
            DalvaLorManager.saveLinkStudyReportWithQuestion(question)
        }
    }


    override fun lazyLoadData() {
        if (!isTest) {
            timingUtil.restartTiming()
        }
        initMediaPlayer()
    }

    /**
     * 保存关联答题数据
     */
    private fun saveTestLinkAnswerData(position: Int) {
        resourceData?.also {
            // 存储答题数据
            val star = if (isChooseCorrectAnswer) {
                when (mistakeNum) {
                    0 -> {
                        3
                    }
                    1 -> {
                        2
                    }
                    else -> {
                        1
                    }
                }
            } else {
                1
            }
            val question = DalvaLorUploadLinkDataBean.Question(it.courseStudyExercisesDetailId, star, 0, 0L, 0, "", null, exercisesElementId = chooseOptionId, exercisesType = it.exercisesType,
                    auditoryTestText = requireView().findViewById<CustomFontTextView>(R.id.tvWord).text.toString(),
                    chooseWrongNum = mistakeNum, finalAnswer = it.optionList!![position].content)
            // The answer is passed as TestAnswer(position); review mode later reads
            // testAnswer.optionPosition from the resource in initBlankTextStyle.
            DalvaLorManager.saveTestLinkAnswerData(question, LessonResourceDetailBean.Section.Resource.TestAnswer(position))
        }
    }

    /**
     * 初始化空白处
     */
    private fun initBlankTextStyle(tvBlank: TextView) {
        // Sizes the gap like a chip holding the correct option, using the last correct option if
        // there are several. Outside review mode the gap stays empty until a chip lands over it.
        tvBlank.visibility = View.VISIBLE
        var rOption = ""
        resourceData!!.optionList!!.forEach {
            if (it.isRight == 1) {
                rOption = it.content
            }
        }
        val layoutParams = tvBlank.layoutParams
        when (rOption.length) {
            1 -> {
                layoutParams.width = ScreenUtils.dp2px(48F)
            }
            2 -> {
                layoutParams.width = ScreenUtils.dp2px(71F)
            }
            3 -> {
                layoutParams.width = ScreenUtils.dp2px(86F)
            }
            else -> {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        tvBlank.setTextColor(ContextCompat.getColor(AppUtils.getApplication(), R.color.white))
        tvBlank.setBackgroundResource(R.drawable.shape_fill_blanks_blank_bg)
        // Review mode fills the gap with the recorded option; a null position falls back to index
        // 0. The option's content and one fixed colour are used when it is wrong, and the correct
        // text with another colour when it is right.
        if (isLookAtAnswer) {
            val optionPosition = resourceData!!.testAnswer!!.optionPosition ?: 0
            if (resourceData!!.optionList!![optionPosition].isRight == 0) {
                tvBlank.text = resourceData!!.optionList!![optionPosition].content
                tvBlank.setTextColor(Color.parseColor("#FFFF595F"))
            } else {
                tvBlank.setTextColor(Color.parseColor("#FF48DB4D"))
                tvBlank.text = rOption
            }
        }
    }

    /**
     * As a data class, its equality compares only parentView, position and isRight; the views are
     * not compared. All holders share one parent and have unique positions, so the equality check
     * in selectOptionPosition matches the same option.
     */
    data class OptionViewHolder(private val parentView: ViewGroup, val position: Int, val isRight: Boolean) {
        val itemView: View
        val contentView: TextView

        init {
            itemView = LayoutInflater.from(parentView.context).inflate(R.layout.item_fill_blanks_option, parentView, false)
            contentView = itemView.findViewById(R.id.tvOptionContent)
        }
    }

    /**
     * The translation is the gap's window position minus the option's. For example, an option at
     * (300,900) and a gap at (420,400) move by (120,−500).
     */
    private fun selectOptionPosition(optionHolder: OptionViewHolder) {
        val point = IntArray(2)
        when (blankPosition) {
            0 -> {
                requireView().findViewById<CustomFontTextView>(R.id.tvBeforeChars)
            }
            1 -> {
                requireView().findViewById<CustomFontTextView>(R.id.tvCenterChars)
            }
            2 -> {
                requireView().findViewById<CustomFontTextView>(R.id.tvAfterChars)
            }
            else -> {
                requireView().findViewById<CustomFontTextView>(R.id.tvBeforeChars)
            }
        }.apply {
            getLocationInWindow(point)
        }
        //获取选项坐标（x,y）
        val optionPoint1 = IntArray(2)
        optionHolder.itemView.getLocationInWindow(optionPoint1)
        //判断是否选择的是正确答案
        isChooseCorrectAnswer = optionHolder.isRight
        if (isTest) {
            // 答题模式
            if (lastChooseViewHolder == null) {
                // 还未选择选项
                chooseOptionId = resourceData!!.optionList!![optionHolder.position].exercisesElementId
                chooseNum++
                // 不管对错，都要替换选择的选项
                if (!isChooseCorrectAnswer) {
                    mistakeNum++
                }
                startChooseAnimation(optionHolder, optionPoint1[0], optionPoint1[1], point[0], point[1])
                isQuestionComplete(true)
                saveTestLinkAnswerData(optionHolder.position)
            } else { // 已经选择过选项
                // 点击的是上次选择的选项
                if (optionHolder == lastChooseViewHolder) {
                    startRestoreAnimation(optionHolder.itemView, lastOptionTranslationX, lastOptionTranslationY)
                    lastChooseViewHolder = null
                } else {
                    // 点击的选项与上次选择的不同
                    chooseOptionId = resourceData!!.optionList!![optionHolder.position].exercisesElementId
                    chooseNum++
                    if (!isChooseCorrectAnswer) {
                        mistakeNum++
                    }
                    // The old chip returns while the new one flies in; lastChooseViewHolder still
                    // points to the old holder until the new move ends.
                    startRestoreAnimation(lastChooseViewHolder!!.itemView, lastOptionTranslationX, lastOptionTranslationY)
                    startChooseAnimation(optionHolder, optionPoint1[0], optionPoint1[1], point[0], point[1])
                }
                // Because lastChooseViewHolder is still non-null after a change, the question
                // stays complete and the new position is saved; it is null only after a deselect.
                isQuestionComplete(lastChooseViewHolder != null)
                if (lastChooseViewHolder != null) {
                    saveTestLinkAnswerData(optionHolder.position)
                }
            }
        } else {
            // 非测验模式
            if (lastChooseViewHolder != null) {
                // In practice mode, once a chip has landed every later tap is ignored.
                return
            }
            chooseNum++

            if (isChooseCorrectAnswer) {
                // 选择正确答案隐藏手势
                val hgGestureGuideLayout = requireView().findViewById<FrameLayout>(R.id.flHandGesturesGuide)
                hgGestureGuideLayout.visibility = View.GONE
                chooseOptionId = resourceData!!.optionList!![optionHolder.position].exercisesElementId
                startChooseAnimation(optionHolder, optionPoint1[0], optionPoint1[1], point[0], point[1])

            } else {
                // 选择错误答案
                mistakeNum++
                isClickEnabled = false
                AudioEffectPlayer.playChooseWrong()
                // A wrong practice pick does not move the chip: it shakes, plays the error sound
                // and replays the word clip after 500 ms.
                handler.sendEmptyMessageDelayed(MSG_WORD_AUDIO, 500L)
                startShakeAnim(optionHolder.itemView, 15F)
            }
        }
    }

    /**
     * Stores the flag, which stops onResume from replaying the word, and broadcasts it on the
     * is_question_complete channel.
     */
    private fun isQuestionComplete(isComplete: Boolean) {
        isQuestionComplete = isComplete
        LiveEventBus.get("is_question_complete", Boolean::class.java).post(isQuestionComplete)
    }

    /**
     * Stays −1 until the first pick sets it from the chosen option's element id.
     */
    private var chooseOptionId = -1

    override fun bindLayout(): Int {
        return R.layout.fragment_fill_blanks_question
    }

    private var isPlayable = true
    private var isClickEnabled = true
    private var lastChooseViewHolder: OptionViewHolder? = null
    /**
     * Holds the offset the placed chip moved by, so startRestoreAnimation can return it to zero.
     */
    private var lastOptionTranslationX = 0
    private var lastOptionTranslationY = 0
    private var blankPosition = 0
    private var isChooseCorrectAnswer = false

    /**
     * timeX and timeY are the option's window coordinates. The chip moves from its own spot by
     * target minus origin over 500 ms, with taps blocked until it stops.
     */
    private fun startChooseAnimation(optionHolder: OptionViewHolder, timeX: Int, timeY: Int, moveTargetX: Int, moveTargetY: Int) {
        val animX = ObjectAnimator.ofFloat(optionHolder.itemView, "translationX", 0F, (moveTargetX - timeX).toFloat())
        val animY = ObjectAnimator.ofFloat(optionHolder.itemView, "translationY", 0F, (moveTargetY - timeY).toFloat())
        chooseAnimatorSet = AnimatorSet()
        chooseAnimatorSet?.also {
            it.addListener(onStart = {
                isPlayable = false
            })
            // In test mode the pick goes straight to the next question. Otherwise the option text
            // is recoloured and the star dialog is shown.
            it.addListener(onEnd = {
                isPlayable = true
                lastChooseViewHolder = optionHolder
                lastOptionTranslationX = (moveTargetX - timeX)
                lastOptionTranslationY = (moveTargetY - timeY)
                if (!isTest) {
                    optionHolder.contentView.setTextColor(ContextCompat.getColor(requireContext(), R.color.test_correct_color))
                    showStar()
                } else {
                    nextQuestion()
                }
            })
            it.playTogether(animX, animY)
            it.duration = 500L
            it.start()
        }
    }


    /**
     * Reverses a chip from the stored offset back to its layout position over 500 ms, blocking
     * taps meanwhile.
     */
    private fun startRestoreAnimation(view: View, timeX: Int, timeY: Int) {
        val animX = ObjectAnimator.ofFloat(view, "translationX", timeX.toFloat(), 0F)
        val animY = ObjectAnimator.ofFloat(view, "translationY", timeY.toFloat(), 0F)
        restoreAnimatorSet = AnimatorSet()
        restoreAnimatorSet?.also {
            it.addListener(onStart = {
                isPlayable = false
            })
            it.addListener(onEnd = {
                isPlayable = true
            })
            it.playTogether(animX, animY)
            it.duration = 500L
            it.start()
        }
    }

    /**
     * 点击后错误动画
     * 实现原理：TRANSLATION_X，在单位时间1内完成抖动的动画
     * shake :振动幅度
     */
    private fun startShakeAnim(view: View, shake: Float) {
        // Keyframes every eighth of the run swing between −shake and +shake, then rest at 0 from
        // 7/8 on. With shake 15 and 500 ms, each swing is 15 px over 62.5 ms, and the linear
        // interpolator keeps the pace even.
        val property: Property<View, Float> = View.TRANSLATION_X
        var frame0 = Keyframe.ofFloat(0f, 0f)
        var frame1 = Keyframe.ofFloat(1 / 8f, -shake * 1f)
        var frame2 = Keyframe.ofFloat(1 / 4f, shake * 1f)
        var frame3 = Keyframe.ofFloat(3 / 8f, -shake * 1f)
        var frame4 = Keyframe.ofFloat(1 / 2f, shake * 1f)
        var frame5 = Keyframe.ofFloat(5 / 8f, -shake * 1f)
        var frame6 = Keyframe.ofFloat(3 / 4f, shake * 1f)
        var frame7 = Keyframe.ofFloat(7 / 8f, 0f)
        var frame8 = Keyframe.ofFloat(1f, 0f)

        val pvh = PropertyValuesHolder.ofKeyframe(
                property,
                frame0, frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8
        )

        val animator: Animator = ObjectAnimator.ofPropertyValuesHolder(view, pvh)
        animator.duration = 500
        animator.interpolator = LinearInterpolator()
        animator.start()
    }


    /**
     * The dismiss observer calls this four times in a row, and each call replaces alphaAnimation.
     * The identity check therefore lets only the last-started fade run the end block, so the views
     * switch once and the word clip is queued once.
     */
    private fun startAlphaAnimation(view: View, vararg values: Float) {
        alphaAnimation = ObjectAnimator.ofFloat(view, "alpha", *values)
        alphaAnimation?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                if (animation !== alphaAnimation) return
                // The split parts are made invisible instead of gone, so the layout keeps its size
                // while tvWord shows the whole word.
                requireView().findViewById<CustomFontTextView>(R.id.tvBeforeChars).apply {
                    if (visibility == View.VISIBLE) {
                        visibility = View.INVISIBLE
                    }
                }
                requireView().findViewById<CustomFontTextView>(R.id.tvCenterChars).apply {
                    if (visibility == View.VISIBLE) {
                        visibility = View.INVISIBLE
                    }
                }
                requireView().findViewById<CustomFontTextView>(R.id.tvAfterChars).apply {
                    if (visibility == View.VISIBLE) {
                        visibility = View.INVISIBLE
                    }
                }
                requireView().findViewById<CustomFontTextView>(R.id.tvWord).apply {
                    visibility = View.VISIBLE
                }
                handler.sendEmptyMessageDelayed(MSG_WORD_AUDIO, 500L)

            }
        })
        alphaAnimation?.also {
            it.duration = 1000
            it.start()
        }
    }

    /**
     * Arguments missing from the bundle fall back to position −1 and both modes false. The speaker
     * button replays the word only when no animation is running and the reveal has not started.
     */
    override fun initView(root: View) {
        currentFragmentPosition = arguments?.getInt("current_fragment_position", -1) ?: -1
        resourceData = arguments?.getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?
        isTest = arguments?.getBoolean("is_test", false) ?: false
        isLookAtAnswer = arguments?.getBoolean("is_look_answer", false) ?: false
        requireView().findViewById<ImageView>(R.id.ivPlayer).setOnClickListener {
            if (isPlayable && !isAllEndOfAnimation) {
                handler.sendEmptyMessage(MSG_WORD_AUDIO)
            }
        }
        // 加载图片
        resourceData?.also { data ->
            val imgFile = FileUtils.getHippoFileOrLog(courseDetailId, data.picUrls.firstOrNull())
            if (imgFile != null) {
                ImageLoader.loadFile(requireContext(), requireView().findViewById(R.id.ivWordPic), imgFile)
            }
            initQuestion()
            if (!isLookAtAnswer) {
                // 非查看答案模式
                initOptionView()
                // The hand guide appears only in practice mode, only when DiffCoinManager.isNoCoin
                // is false, and only on the first question of its type.
                if (!isTest && !DiffCoinManager.isNoCoin()) {
                    if (resourceData?.theFirstQuestionOfThisType == true) {
                        initHandGesturesGuide()
                    }
                }
            }
            // A null first-of-type flag counts as false, so no intro is queued.
            isNeedPlayEnterAudio = data.theFirstQuestionOfThisType ?: false
            isEnterAudioPlayed = false
        }

        // The observer is tied to this fragment's lifecycle. It reacts only to a dismissal for
        // this position after a correct pick: it re-enables taps, marks the end and fades the chip
        // and the three split parts over 1000 ms.
        LiveEventBus.get("has_show_star_dialog_dismiss", StarDialogDismissEvent::class.java).observe(this, { event ->
            if (isChooseCorrectAnswer && event.position == currentFragmentPosition && event.isDismiss) {
                isPlayable = true
                isAllEndOfAnimation = true
                startAlphaAnimation(lastChooseViewHolder!!.itemView, 1f, 0f)
                startAlphaAnimation(requireView().findViewById<CustomFontTextView>(R.id.tvBeforeChars), 1f, 0f)
                startAlphaAnimation(requireView().findViewById(R.id.tvCenterChars), 1f, 0f)
                startAlphaAnimation(requireView().findViewById(R.id.tvAfterChars), 1f, 0f)
            }
        })
    }


}
