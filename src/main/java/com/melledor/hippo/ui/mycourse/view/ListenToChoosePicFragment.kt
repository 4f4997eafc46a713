/*
 * Runs one listen-and-choose-picture question, in which the learner hears a word and taps the
 * matching picture card. initView reads the arguments and builds one OptionViewHolder per option
 * inside cpvCard. lazyLoadData starts the timer, may show a hand-gesture hint, and wires the
 * player listener and trumpet animation. onResume queues the optional intro audio and then the
 * word audio through MyHandler. Practice mode allows retries until the right card is tapped, posts
 * a star event, waits for that dialog's dismissal, replays the word and only then posts
 * next_question. Test mode records a single selection and advances at once.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jeremyliao.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGAImageView
import app.dalvalor.DalvaLorManager
import com.melledor.common.base.ACZBaseLazyFragment
import app.event.NextQuestionEvent
import app.event.ShowStarDialogEvent
import app.event.StarDialogDismissEvent
import app.config.AudioEffectPlayer
import app.config.UserSession
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import app.download.FileUtils
import app.download.TimingUtil
import com.melledor.common.widget.ChoosePicLayout
import com.melledor.common.widget.CustomFontTextView
import com.melledor.hippo.R
import app.utils2.FrameAnimator as FrameAnimation
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.NetworkUtils
import app.utils2.ResourceUtil
import app.utils2.ScreenUtils
import com.melledor.utils.logger.Logger
import app.utils2.setDebouncedClickListener
import java.lang.ref.WeakReference
import java.util.Collections
import kotlin.properties.Delegates

class ListenToChoosePicFragment : ACZBaseLazyFragment() {

    /**
     * Stays -1 until initView reads it from the arguments; it tags every posted event and filters
     * the star-dismiss event, so pages sharing the event bus only react to their own question.
     */
    private var mCurrentFragmentPosition: Int = -1
    private var mIvPlayer: ImageView? = null
    /**
     * Read once at construction and used as the folder key when looking up downloaded option
     * images and word audio.
     */
    private var mCourseDetailId = DalvaLorManager.TestAnswerReportMapType.getCourseDetailId()
    private var mResourceData: LessonResourceDetailBean.Section.Resource? = null
    /**
     * Filled in option order after shuffling, so an index into this list matches an index into
     * optionList and the saved option position.
     */
    private val mAllViewHolders = mutableListOf<OptionViewHolder>()

    private val mMediaPlayerManager = MediaPlayerManager()

    /**
     * Every audio start goes through this handler, including delayed replays, so onDestroyView can
     * cancel all pending plays with one call.
     */
    private val mHandler = MyHandler(this)

    /**
     * True only while the intro clip plays; the player listener uses it to chain straight into the
     * word audio when that clip completes or fails.
     */
    private var mIsPlayingEnterAudio: Boolean = false
    /**
     * True only while the word clip plays; its completion is the point where a solved practice
     * question may advance.
     */
    private var mIsPlayingWordAudio: Boolean = false
    /**
     * Set from theFirstQuestionOfThisType in initView and cleared once the intro clip ends.
     */
    private var mIsNeedPlayEnterAudio: Boolean = false
    /**
     * Keeps the intro clip to one play per view, even though onResume can run many times.
     */
    private var mEnterAudioPlayed: Boolean = false

    // 打星数量
    private var mStarNum = 0
    /**
     * The exercisesElementId and content of the picked option, copied into the saved answer; they
     * stay null if nothing was picked.
     */
    private var mChooseOptionId: Int? = null
    private var mChooseOptionContent: String? = null
    /**
     * Runs only in practice mode: restarted in lazyLoadData and paused when the answer is saved.
     */
    private val mTimingUtil = TimingUtil()

    // 选择次数
    private var mChooseNum: Int = 0
    // 选错题次数
    private var mMistakeNum: Int = 0
    /**
     * Set when this page's star dialog is dismissed; together with a correct answer it allows a
     * finished word replay to move to the next question.
     */
    private var mHasShowCoinDialog = false

    /**
     * Null until initMediaPlayer runs in lazyLoadData, which is why MSG_PLAY_WORD_AUDIO calls it
     * through a safe call.
     */
    private var mFrameAnimation: FrameAnimation? = null
    /**
     * Holds the three trumpet frames, zalvador_trumpet_1 to zalvador_trumpet_3, cycled every 300 ms
     * while the word plays.
     */
    private val mTrumpetResIds = IntArray(3)

    /**
     * Data-class equality covers only parentView, position and isRight, not the inflated views;
     * since each holder gets a distinct position, the == check in optionClickListener picks out
     * exactly the tapped card.
     */
    data class OptionViewHolder(
        private val parentView: ViewGroup, val position: Int, val isRight: Boolean
    ) {
        // Inflated with attachToRoot false, so initOptionViews must add itemView to cpvCard
        // itself.
        val itemView: View =
            LayoutInflater.from(parentView.context).inflate(R.layout.item_listen_to_select_pic_card, parentView, false)
        val wordPicView: ImageView = itemView.findViewById(R.id.ivWordPic)
        val maskView: View = itemView.findViewById(R.id.viewMask)
        val correctView: ImageView = itemView.findViewById(R.id.ivCorrect)
    }

    /**
     * Needs mIvPlayer to be set already (initView does this), because the frame animation is bound
     * to that view here. The listener drives the audio chain: intro clip, then word clip, then,
     * for a solved practice question with its star dialog dismissed, nextQuestion.
     */
    private fun initMediaPlayer() {
        // 加载所有资源到 IntArray
        for (i in 0 until mTrumpetResIds.size) {
            mTrumpetResIds[i] = ResourceUtil.getDrawableId("zalvador_trumpet_${i + 1}")
        }
        // 创建 FrameAnimation 实例
        mFrameAnimation = FrameAnimation(mIvPlayer, mTrumpetResIds, 300)

        mMediaPlayerManager.setOnStateChangedListener { state, _ ->
            if (state == MediaPlayerManager.State.PREPARED) {
                mAudioDuration = mMediaPlayerManager.getDuration()
            } else if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                if (mIsPlayingEnterAudio) {
                    mIsPlayingEnterAudio = false
                    mIsNeedPlayEnterAudio = false
                    mHandler.sendEmptyMessage(MyHandler.MSG_PLAY_WORD_AUDIO)
                } else if (mIsPlayingWordAudio) {
                    mIsPlayingWordAudio = false
                    // A word replay after a wrong tap, or before the star dialog is dismissed,
                    // simply ends here without advancing.
                    if (mIsSelectCorrectAnswer && mHasShowCoinDialog) {
                        nextQuestion()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The bundle keys must match the ones initView reads. isTest selects single-answer test
         * mode, and isLookAnswer selects read-only review of a stored test answer.
         */
        fun newInstance(
            position: Int,
            data: LessonResourceDetailBean.Section.Resource,
            isTest: Boolean = false,
            isLookAnswer: Boolean = false
        ): ListenToChoosePicFragment {
            return ListenToChoosePicFragment().apply {
                arguments = bundleOf(
                    "current_fragment_position" to position,
                    "ai_lesson_resource_data" to data,
                    "is_test" to isTest,
                    "is_look_answer" to isLookAnswer
                )
            }
        }
    }

    /**
     * Delegates.notNull throws IllegalStateException if these are read before initView assigns
     * them.
     */
    private var mIsTest: Boolean by Delegates.notNull()
    private var mIsLookAtAnswer: Boolean by Delegates.notNull()
    /**
     * Index of the tapped card in test mode, saved as the TestAnswer; it stays null until a tap.
     */
    private var mInTestSelectOptionPosition: Int? = null

    // 是否选择正确，提交答案
    private var mIsSelectCorrectAnswer: Boolean = false

    /**
     * In practice mode this guards nextQuestion so it runs only once; in test mode it is set
     * through isQuestionComplete.
     */
    private var mIsQuestionComplete: Boolean = false

    /**
     * Does nothing when the resource or its option list is null. In review mode the list is not
     * shuffled, so a stored optionPosition indexes the same order the holders are built in.
     */
    private fun initOptionViews() {
        val resourceData = mResourceData ?: return
        val availableOptions = resourceData.optionList ?: return
        if (!mIsLookAtAnswer) {
            Collections.shuffle(availableOptions)
        }
        // With three or more options the card grid gets an 80dp top margin.
        if (availableOptions.size > 2) {
            val cpv = requireView().findViewById<ChoosePicLayout>(R.id.cpvCard)
            val constraintLayoutParams = cpv.layoutParams as ConstraintLayout.LayoutParams
            constraintLayoutParams.topMargin = ScreenUtils.dp2px(80f)
            requireView().findViewById<ChoosePicLayout>(R.id.cpvCard).layoutParams = constraintLayoutParams
        }
        for (i in 0 until availableOptions.size) {
            val optionViewHolder = OptionViewHolder(
                requireView().findViewById(R.id.cpvCard), i, availableOptions[i].isRight == 1
            )
            // A test in progress uses the neutral selected background, so a tap shows the choice
            // without revealing right or wrong.
            if (mIsTest && !mIsLookAtAnswer) {
                optionViewHolder.maskView.setBackgroundResource(R.drawable.selector_listen_to_choose_card_normal_bg)
            }
            // When the image file is not found, the card is still added, just without a picture.
            val file = FileUtils.getHippoFile(mCourseDetailId, availableOptions[i].content)
            if (file != null) {
                ImageLoader.loadFile(
                    context,
                    optionViewHolder.wordPicView,
                    file
                )
            }
            optionViewHolder.itemView.setDebouncedClickListener {
                // Review is read-only, and a solved practice question ignores further taps; in
                // test mode the user may keep changing the choice.
                if (mIsLookAtAnswer) return@setDebouncedClickListener
                if (!mIsTest && mIsSelectCorrectAnswer) {
                    return@setDebouncedClickListener
                }
                // Stops and resets whatever clip is playing, so a tap always interrupts the
                // current audio before it is handled.
                mMediaPlayerManager.stop()
                mMediaPlayerManager.reset()
                optionClickListener(optionViewHolder, i)
            }
            requireView().findViewById<ChoosePicLayout>(R.id.cpvCard).addView(optionViewHolder.itemView)
            mAllViewHolders.add(optionViewHolder)
        }
        if (mIsTest && mIsLookAtAnswer) {
            // Falls back to the first option when no position was stored.
            val selectIndex = mResourceData!!.testAnswer!!.optionPosition ?: 0
            // When the stored choice is right, only that card is marked and the others stay plain.
            if (availableOptions[selectIndex].isRight == 1) {
                mAllViewHolders[selectIndex].run {
                    maskView.setBackgroundResource(R.drawable.selector_listen_to_choose_card_correct_bg)
                    maskView.isSelected = true
                    correctView.setImageResource(R.drawable.ic_listen_to_choose_correct)
                    correctView.visibility = View.VISIBLE
                }
                return
            }
            // When the stored choice is wrong, it is marked wrong and every right option is marked
            // correct beside it.
            for (i in 0 until availableOptions.size) {
                mAllViewHolders[i].run {
                    if (i == selectIndex) {
                        maskView.setBackgroundResource(R.drawable.selector_listen_to_choose_card_wrong_bg)
                        maskView.isSelected = true
                        correctView.setImageResource(R.drawable.ic_listen_to_choose_wrong)
                        correctView.visibility = View.VISIBLE
                    } else if (isRight) {
                        maskView.setBackgroundResource(R.drawable.selector_listen_to_choose_card_correct_bg)
                        maskView.isSelected = true
                        correctView.setImageResource(R.drawable.ic_listen_to_choose_correct)
                        correctView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private var mAudioDuration: Int = 0

    /**
     * In test mode each tap selects one card and advances immediately. In practice mode taps
     * repeat until the right card is hit: mChooseNum counts every tap, and mMistakeNum counts
     * wrong ones for the star and score math.
     */
    private fun optionClickListener(viewHolder: OptionViewHolder, position: Int) {
        val availableOptions = mResourceData?.optionList ?: return
        if (mIsTest) {
            mInTestSelectOptionPosition = position
            mAllViewHolders.forEach {
                if (it == viewHolder) {
                    // Tapping the card that is already selected adds no mistake. For example,
                    // wrong A then wrong B gives 2 mistakes, but wrong A tapped twice gives 1.
                    if (viewHolder.maskView.isSelected) {
                        mIsSelectCorrectAnswer = viewHolder.isRight
                    } else {
                        if (!viewHolder.isRight) {
                            mMistakeNum++
                        }
                        mIsSelectCorrectAnswer = viewHolder.isRight
                    }
                }
                // Keeps exactly one card selected.
                it.maskView.isSelected = it == viewHolder
            }
            mChooseOptionId = availableOptions[position].exercisesElementId
            mChooseOptionContent = availableOptions[position].content
            // The answer is saved and next_question is posted before is_question_complete is
            // posted.
            nextQuestion()
            isQuestionComplete(true)
        } else {
            if (mIsSelectCorrectAnswer) return
            mChooseNum++
            if (viewHolder.isRight) {
                // A correct tap hides the hand hint, locks further taps through
                // mIsSelectCorrectAnswer and opens the star flow.
                requireView().findViewById<FrameLayout>(R.id.flHandGesturesGuide).visibility = View.GONE
                mIsSelectCorrectAnswer = true
                viewHolder.maskView.isSelected = true
                viewHolder.correctView.visibility = View.VISIBLE
                mChooseOptionId = availableOptions[position].exercisesElementId
                mChooseOptionContent = availableOptions[position].content
                showStar()
            } else {
                mIsSelectCorrectAnswer = false
                mMistakeNum++
                mIsSelectCorrectAnswer = false
                AudioEffectPlayer.playChooseWrong()
                // After a wrong tap, the word is replayed 500 ms later while the card shakes.
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_PLAY_WORD_AUDIO, 500)
                startShakeAnim(viewHolder.itemView, 15f)
            }
        }
    }

    // 左右抖动动画
    private fun startShakeAnim(view: View, shakeFactor: Float) {
        // Moves the view by ±shakeFactor pixels at each eighth of the run, then settles at 0 from
        // 0.875; over 500 ms that gives six swings of about 62 ms each.
        val rotate = PropertyValuesHolder.ofKeyframe(
            View.TRANSLATION_X,
            Keyframe.ofFloat(0f, 0f),
            Keyframe.ofFloat(.125f, -1f * shakeFactor),
            Keyframe.ofFloat(.25f, 1f * shakeFactor),
            Keyframe.ofFloat(.375f, -1f * shakeFactor),
            Keyframe.ofFloat(.5f, 1f * shakeFactor),
            Keyframe.ofFloat(.625f, -1f * shakeFactor),
            Keyframe.ofFloat(.75f, 1f * shakeFactor),
            Keyframe.ofFloat(.875f, 0f),
            Keyframe.ofFloat(1f, 0f)
        )
        val animator = ObjectAnimator.ofPropertyValuesHolder(view, rotate)
        animator.duration = 500
        animator.interpolator = LinearInterpolator()
        animator.start()
    }

    /**
     * Saves the answer for the current mode, then posts next_question with this page's position.
     */
    private fun nextQuestion() {
        if (!mIsTest) {
            // 练习模式只进入下一题一次（之后单词音频再播完不再翻页）
            if (mIsQuestionComplete) return
            mIsQuestionComplete = true
            saveQuizLinkAnswerData()
        } else {
            saveTestLinkAnswerData()
        }
        LiveEventBus.get("next_question", NextQuestionEvent::class.java).post(
            NextQuestionEvent(
                mCurrentFragmentPosition
            )
        )
    }

    private fun saveQuizLinkAnswerData() {
        mTimingUtil.pauseTiming()
        val resourceData = mResourceData
        if (resourceData != null) {
            // Scores by number of taps using integer division: 1 tap gives 100, 2 give 50, 3 give
            // 33. A zero count is treated as 1.
            val score = 100 / (if (0 == mChooseNum) 1 else mChooseNum)
            // 保存提交数据
            val question = DalvaLorUploadLinkDataBean.Question(
                resourceData.courseStudyExercisesDetailId,
                mStarNum,
                0,
                mTimingUtil.getTimingTime() + 1000,
                score,
                "",
                null,
                mChooseOptionId,
                resourceData.exercisesType,
                mistake = mMistakeNum,
                choose_content = mChooseOptionContent,
                answerType = 1
            )
            DalvaLorManager.TestAnswerReportMapType.saveQuestion(question)
        }
    }

    /**
     * Test mode never calls showStar, so the stars are computed here. A wrong final choice always
     * gets 1 star, and a right one gets 3, 2 or 1 for 0, 1 or more mistakes.
     */
    private fun saveTestLinkAnswerData() {
        val resourceData = mResourceData
        if (resourceData != null) {
            mStarNum = if (mIsSelectCorrectAnswer) {
                when (mMistakeNum) {
                    0 -> 3; 1 -> 2; else -> 1
                }
            } else 1
            // 保存提交数据
            val question = DalvaLorUploadLinkDataBean.Question(
                resourceData.courseStudyExercisesDetailId,
                mStarNum,
                0,
                0,
                accuracy = 0,
                spokenContent = "",
                pronunciationError = null,
                exercisesElementId = mChooseOptionId,
                exercisesType = resourceData.exercisesType,
                content = resourceData.text,
                mistake = mMistakeNum,
                choose_content = mChooseOptionContent
            )
            // Stores the selected card index with the answer, which is what a later review-mode
            // initOptionViews reads back as optionPosition.
            DalvaLorManager.TestAnswerReportMapType.saveTestQuestion(
                question,
                LessonResourceDetailBean.Section.Resource.TestAnswer(mInTestSelectOptionPosition)
            )
        }
    }

    /**
     * Stars come from practice mistakes: 0 gives 3, 1 gives 2, 2 or more give 1. The dialog's
     * dismissal comes back as the has_show_star_dialog_dismiss event observed in initView.
     */
    private fun showStar() {
        mStarNum = when (mMistakeNum) {
            0 -> 3; 1 -> 2; else -> 1
        }
        LiveEventBus.get("show_star", ShowStarDialogEvent::class.java).post(
            ShowStarDialogEvent(
                mCurrentFragmentPosition, mStarNum
            )
        )
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_listen_to_choose_pic
    }

    /**
     * Clearing the holders keeps a recreated view from piling up stale cards, and removing handler
     * messages drops any queued or delayed play aimed at the released player.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mIvPlayer = null
        mFrameAnimation?.stop()
        mMediaPlayerManager.release()
        mAllViewHolders.clear()
        mTimingUtil.stopTiming()
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Skipped in review mode. On the first resume of a first-of-type question the intro clip
     * plays, and the word follows it through the player listener; otherwise the word plays
     * directly.
     */
    override fun onResume() {
        super.onResume()
        if (!mIsLookAtAnswer) {
            if (mIsNeedPlayEnterAudio && !mEnterAudioPlayed) {
                mEnterAudioPlayed = true
                mHandler.sendEmptyMessage(MyHandler.MSG_PLAY_ENTER_AUDIO)
            } else {
                mHandler.sendEmptyMessage(MyHandler.MSG_PLAY_WORD_AUDIO)
            }
        }
    }

    /**
     * Shows the guide frame and places the hand animation over the first right option only, then
     * marks the guide as shown so it appears once.
     */
    private fun initHandGesturesGuide() {
        requireView().findViewById<FrameLayout>(R.id.flHandGesturesGuide).visibility = View.VISIBLE
        mAllViewHolders.forEach {
            if (it.isRight) {
                // Posted so the card has been laid out and its position and measured size are
                // real.
                it.itemView.post {
                    UserSession.CoinManager.setHandGesturesGuideShown(true)
                    // 正确答案item的x坐标
                    val itemViewX = it.itemView.getX()
                    // 到parentView距离
                    val itemViewY =
                        requireView().findViewById<ChoosePicLayout>(R.id.cpvCard).y + it.itemView.getY()
                    val locationOnScreen = IntArray(2)
                    it.itemView.getLocationInWindow(locationOnScreen)
                    // Puts the hand 56dp left of the card's right edge and 31dp above its bottom
                    // edge, in coordinates relative to the guide's parent.
                    val marginLeft = itemViewX + it.itemView.measuredWidth - ScreenUtils.dp2px(56f)
                    val marginTop = itemViewY + it.itemView.measuredHeight - ScreenUtils.dp2px(31f)
                    requireView().findViewById<SVGAImageView>(R.id.ivHandGesturesGuide).layoutParams =
                        (requireView().findViewById<SVGAImageView>(R.id.ivHandGesturesGuide).layoutParams as FrameLayout.LayoutParams).apply {
                            // 设置margin
                            setMargins(marginLeft.toInt(), marginTop.toInt(), 0, 0)
                        }
                }
                return
            }
        }
    }

    /**
     * Reads the arguments first, because everything after it depends on the mode flags and the
     * resource.
     */
    override fun initView(view: View) {
        val arguments = arguments
        mCurrentFragmentPosition = arguments?.getInt("current_fragment_position", -1) ?: -1
        mResourceData =
            arguments?.getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?
        mIsTest = arguments?.getBoolean("is_test", false) ?: false
        mIsLookAtAnswer = arguments?.getBoolean("is_look_answer", false) ?: false

        // Without word text only the standalone player icon shows; with text the word and the
        // inline player show. Either icon becomes mIvPlayer for the trumpet animation and replays
        // the word on tap.
        if (mResourceData?.text.isNullOrEmpty()) {
            requireView().findViewById<ImageView>(R.id.ivPlayer2).visibility = View.VISIBLE
            mIvPlayer = requireView().findViewById<ImageView>(R.id.ivPlayer2)
            requireView().findViewById<ImageView>(R.id.ivPlayer2).setDebouncedClickListener {
                mHandler.sendEmptyMessage(MyHandler.MSG_PLAY_WORD_AUDIO)
            }
        } else {
            requireView().findViewById<CustomFontTextView>(R.id.tvWord).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivPlayer1).visibility = View.VISIBLE
            mIvPlayer = requireView().findViewById<ImageView>(R.id.ivPlayer1)
            requireView().findViewById<CustomFontTextView>(R.id.tvWord).text = mResourceData?.text
            requireView().findViewById<ImageView>(R.id.ivPlayer1).setDebouncedClickListener {
                mHandler.sendEmptyMessage(MyHandler.MSG_PLAY_WORD_AUDIO)
            }
        }
        val resourceData = mResourceData
        if (resourceData != null) {
            // A missing flag is treated as false, so no intro clip plays.
            mIsNeedPlayEnterAudio = resourceData.theFirstQuestionOfThisType ?: false
            mEnterAudioPlayed = false
            initOptionViews()
        }
        // Bound to the fragment's lifecycle; only the event for this position unlocks advancing
        // and replays the word.
        LiveEventBus.get("has_show_star_dialog_dismiss", StarDialogDismissEvent::class.java).observe(this) {
            if (it.position == mCurrentFragmentPosition) {
                mHasShowCoinDialog = true
                mHandler.sendEmptyMessage(MyHandler.MSG_PLAY_WORD_AUDIO)
            }
        }
        Logger.log(NetworkUtils.isConnected().toString())
    }

    override fun lazyLoadData() {
        if (!mIsTest) {
            mTimingUtil.restartTiming()
        }
        // The hint appears only in practice mode, only on a first-of-type question, and only if it
        // was never shown before.
        if (!mIsTest && !UserSession.CoinManager.isHandGesturesGuideShown()) {
            if (mResourceData?.theFirstQuestionOfThisType == true) {
                initHandGesturesGuide()
            }
        }
        initMediaPlayer()
    }

    /**
     * Holds the fragment weakly, so queued or delayed messages do nothing once the fragment is
     * gone instead of keeping it alive.
     */
    class MyHandler(fragment: ListenToChoosePicFragment) : Handler() {
        private val mFragmentWeakReference = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_PLAY_ENTER_AUDIO -> {
                    mFragmentWeakReference.get()?.let { fragment ->
                        fragment.mIsPlayingEnterAudio = true
                        fragment.mMediaPlayerManager.setAssetsFiles(
                            fragment.resources.assets.openFd("Listen_and_Choose.mp3")
                        )
                        fragment.mMediaPlayerManager.start()
                    }
                }
                MSG_PLAY_WORD_AUDIO -> {
                    mFragmentWeakReference.get()?.let { fragment ->
                        val courseDetailId = fragment.mCourseDetailId
                        val resourceData = fragment.mResourceData!!
                        // An empty audio list becomes an empty path, which takes the same branch
                        // as a missing file.
                        val audioUrl = resourceData.audioUrls?.firstOrNull() ?: ""
                        FileUtils.getHippoFile(courseDetailId, audioUrl)?.let {
                            fragment.mIsPlayingWordAudio = true
                            fragment.mMediaPlayerManager.setFiles(it)
                            fragment.mFrameAnimation?.restart()
                            fragment.mMediaPlayerManager.start()
                        } ?: run {
                            if (fragment.mIsSelectCorrectAnswer && fragment.mHasShowCoinDialog) {
                                fragment.nextQuestion()
                            }
                        }
                    }
                }
            }
        }

        companion object {
            const val MSG_PLAY_ENTER_AUDIO = 0
            const val MSG_PLAY_WORD_AUDIO = 1
        }
    }

    /**
     * Stores the flag and broadcasts it on is_question_complete; only test mode calls this in the
     * code shown.
     */
    private fun isQuestionComplete(isComplete: Boolean) {
        mIsQuestionComplete = isComplete
        LiveEventBus.get("is_question_complete", Boolean::class.java).post(isComplete)
    }
}
