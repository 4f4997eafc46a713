/*
 * Runs a card-matching exercise. Each option from randomOptionLiveData becomes a face-up card in
 * cplCard. One second after lazy loading, every card turns face down, and the learner then turns
 * cards two at a time. Taps collect holders in chooseViewHolders and move each full pair into
 * matchViewHolders. The flip-end callbacks then compare the pair: a match is kept in correctViews,
 * a mismatch shakes and turns back face down. When all cards match, stars are computed from the
 * mistake count and posted once any playing audio has ended. This page's star-dialog dismiss event
 * then uploads the answer and asks for the next question.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf

import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseVMLazyFragment
import app.config.AudioEffectPlayer
import app.config.UserSession
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource.Element
import app.event.NextQuestionEvent
import app.event.ShowStarDialogEvent
import app.event.StarDialogDismissEvent
import app.download.FileUtils
import app.download.TimingUtil
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.TurnOverCardViewModel
import app.dalvalor.DalvaLorManager
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.ScreenUtils

import kotlinx.android.synthetic.main.fragment_turn_over_card.*

class TurnOverCardFragment : ACZBaseVMLazyFragment<TurnOverCardViewModel>() {

    // Plays the intro clip and each matched word's audio; its state listener drives isAudioEnd and
    // the delayed star display.
    private val mediaPlayerManager = MediaPlayerManager()
    // Taken from the resource in initData; when true, lazyLoadData plays the intro asset clip.
    private var isFirstQuestionOfType = false
    // Ranges 1 to 3, set by showStar from mistakeNum and uploaded with the answer.
    private var starNum = 0
    // Runs from lazyLoadData until the answer is saved.
    private val timingUtil = TimingUtil()

    // Index of the card the hand guide starts on; it stays 0 here, which matches the
    // allViewHolders[0] that positionHandGuide measures.
    private var firstGuideOptionPosition = 0
    // Margins placing the hand on the first card; they are also the origin the move animation
    // translates from.
    private var firstGuideMarginLeft = 0
    private var firstGuideMarginTop = 0

    // Index and margins of the other card whose text equals the first card's, found by
    // positionHandGuide; the hand slides there.
    private var secondGuideOptionPosition = 0
    private var secondGuideMarginLeft = 0
    private var secondGuideMarginTop = 0

    // Kept so onDestroyView can cancel the guide slide.
    private var handGuideMoveAnimatorSet: AnimatorSet? = null

    private var resourceData: Resource? = null
    // Set only by the randomOptionLiveData observer; initCard and positionHandGuide run after that
    // assignment.
    private lateinit var optionData: List<Element>
    // Becomes true once every card is in correctViews; gates showing stars on audio completion and
    // moving on when the star dialog closes.
    private var isChooseSucc = false

    // Count of completed pair comparisons, right or wrong; it feeds accuracy.
    private var chooseNum = 0
    private var mistakeNum = 0
    private val handler = MyHandler()

    // Page index from arguments; events carry it so only this page reacts.
    private var currentFragmentPosition = -1
    // Every card in option order, so allViewHolders[i].position equals i.
    private val allViewHolders = mutableListOf<ChooseViewHolder>()
    // Matched cards, added two at a time; when it holds every card the exercise is solved.
    private val correctViews = mutableListOf<ChooseViewHolder>()
    // Cards tapped toward the current pair, holding at most one between taps. During the opening
    // flip it holds every card, which also blocks taps on them.
    private val chooseViewHolders = mutableListOf<ChooseViewHolder>()
    // Pairs keyed by the first tapped card. Mismatched pairs are removed after their shake, but
    // matched pairs stay, so their cards can never be tapped again.
    private val matchViewHolders = mutableMapOf<ChooseViewHolder, ChooseViewHolder>()
    // False from lazyLoadData until every card has finished turning face down; taps are ignored
    // while false.
    private var isAllEndOfAnimation = true
    // Whole flip time; each half of the scale-X flip gets half, 250 ms.
    private var turnOverAnimationTime = 500L
    private var shakeAnimationTime = 400L 
    
    companion object {
        /**
         * Both values are read back in initData under the same keys; the resource is read with
         * getSerializable.
         */
        fun newInstance(position: Int, data: Resource): TurnOverCardFragment {
            return TurnOverCardFragment().apply {
                arguments = bundleOf(
                    "current_fragment_position" to position,
                    "ai_lesson_resource_data" to data
                )
            }
        }
    }

    // Used only to post the delayed opening flip and to drop it in onDestroyView; handleMessage
    // adds nothing.
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }
    override fun provideViewModel(): Class<TurnOverCardViewModel> = TurnOverCardViewModel::class.java

    override fun startObserver() {
        super.startObserver()
        // The list can arrive before layout, so card building is posted to cplCard to run after it
        // is measured, which initCard's height cap needs; guide positioning then reads the holders
        // initCard just added.
        mViewModel.randomOptionLiveData.observe(this) { optionList ->
            optionData = optionList
            cplCard.post {
                initCard()
                val isShowGuided = UserSession.isGuideShown()
                if (!isShowGuided && resourceData?.theFirstQuestionOfThisType == true) {
                    positionHandGuide()
                }
            }
        }
        // Advancing needs all three: this page solved, the event carrying this page's position,
        // and the dialog reported dismissed.
        LiveEventBus.get("has_show_star_dialog_dismiss", StarDialogDismissEvent::class.java)
            .observe(this) {
                if (isChooseSucc && (it.position == currentFragmentPosition) && it.isDismiss) {
                    nextQuestion()
                }
            }
    }

    override fun initData() {
        // Falls back to -1 when no position was passed.
        currentFragmentPosition = arguments?.getInt("current_fragment_position", -1) ?: -1
        resourceData = arguments?.getSerializable("ai_lesson_resource_data") as Resource?
        resourceData?.let {
            // Starts option loading; the list comes back through randomOptionLiveData.
            mViewModel.initOptionData(it)
            isFirstQuestionOfType = it.theFirstQuestionOfThisType ?: false
        }
        initMediaPlayerListener()
    }

    override fun bindLayout(): Int = R.layout.fragment_turn_over_card

    override fun initView(view: View) {
    }

    // Puts the hand near the first card's bottom-right corner: 56dp in from its right edge and
    // 62dp up from its bottom, with cplCard's y added for the top. The work is posted on the item
    // view so its x, y and measured size are set. If no holders exist, nothing is placed.
    private fun positionHandGuide() {
        if (allViewHolders.size > 0) {
            val firstHolder = allViewHolders[0]
            val firstItemView = firstHolder.itemView
            firstItemView.post {
                val local = IntArray(2)
                firstItemView.getLocationInWindow(local)
                firstGuideMarginLeft = (firstItemView.x + firstItemView.measuredWidth - ScreenUtils.dp2px(56f)).toInt()
                firstGuideMarginTop =
                    (cplCard.y + firstItemView.y + firstItemView.measuredHeight - ScreenUtils.dp2px(62f)).toInt()
                val layoutParams = ivHandGesturesGuide.layoutParams as FrameLayout.LayoutParams
                layoutParams.setMargins(firstGuideMarginLeft, firstGuideMarginTop, 0, 0)
                ivHandGesturesGuide.layoutParams = layoutParams
                // Skips the first card's own index; the first other index with equal text is
                // stored and the loop stops. If no other card matches, the second margins stay 0.
                for (optionPos in optionData.indices) {
                    if (optionData[optionPos].text == optionData[firstHolder.position].text) {
                        if (optionPos == firstHolder.position) {
                            continue
                        } else {
                            secondGuideOptionPosition = optionPos
                            secondGuideMarginLeft =
                                (allViewHolders[optionPos].itemView.x + allViewHolders[optionPos].itemView.measuredWidth - ScreenUtils.dp2px(56f)).toInt()
                            secondGuideMarginTop =
                                (cplCard.y + allViewHolders[optionPos].itemView.y + allViewHolders[optionPos].itemView.measuredHeight - ScreenUtils.dp2px(62f)).toInt()
                        }
                        break
                    }
                }
            }
        }
    }

    private fun initMediaPlayerListener() {
        // COMPLETE and ERROR both count as the end of audio, so a failed clip does not hold back
        // the stars.
        mediaPlayerManager.setOnStateChangedListener { state, _ ->
            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                isAudioEnd = true
            }
            if (isChooseSucc) {
                if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                    showStar()
                }
            }
        }
    }

    // Uploads first, then posts this page's position so the host can move on.
    private fun nextQuestion() {
        saveQuizLinkAnswerData()
        LiveEventBus.get("next_question", NextQuestionEvent::class.java)
            .post(NextQuestionEvent(currentFragmentPosition))
    }

    private fun saveQuizLinkAnswerData() {
        timingUtil.pauseTiming()
        resourceData?.let { resourceData ->
            val accuracy = 100 / (chooseNum - allViewHolders.size / 2 + 1)
            DalvaLorManager.upload(
                DalvaLorUploadLinkDataBean.Question(
                    id = resourceData.courseStudyExercisesDetailId,
                    starCnt = starNum,
                    speakCnt = 0,
                    spendTime =  (timingUtil.getTimingTime() + 1000),
                    accuracy = accuracy,
                    spokenContent = "",
                    pronunciationError = null,
                    exercisesElementId = null,
                    exercisesType = resourceData.exercisesType,
                    mistake = mistakeNum,
                    answerType = 4
                )
            )
        }
    }

    private fun showStar() {
        // Zero mistakes give 3 stars, one gives 2, and any more give 1.
        starNum = when (mistakeNum) {
            0 -> 3
            1 -> 2
            else -> 1
        }
        // 显示结果
        LiveEventBus.get("show_star", ShowStarDialogEvent::class.java)
            .post(ShowStarDialogEvent(currentFragmentPosition, starNum))
    }

    // Restarts the timer, blocks taps, and plays the intro on the first question of a type,
    // marking audio as running so stars wait for it. One second later every card turns face down.
    override fun lazyLoadData() {
        timingUtil.restartTiming()
        isAllEndOfAnimation = false
        if (isFirstQuestionOfType) {
            val afd = resources.assets.openFd("Read_and_Choose.mp3")
            mediaPlayerManager.setAssetsFiles(afd)
            isAudioEnd = false
            mediaPlayerManager.start()
        }
        handler.postDelayed({
            showAllCardsBack()
        }, 1000)
    }

    // More than 4 options cap cplCard at its measured height less 56dp. Each option becomes a
    // holder indexed by its list position, showing its text and, when a local resource file
    // exists, its picture.
    private fun initCard() {
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val maxHeight = when {
            optionData.size > 4 -> {
                cplCard.measuredHeight - ScreenUtils.dp2px(56f)
            }
            else -> {
                cplCard.measuredHeight
            }
        }
        layoutParams.gravity = Gravity.CENTER
        cplCard.maxHeight = maxHeight
        cplCard.layoutParams = layoutParams
        for (optionPosition in optionData.indices) {
            val option = optionData[optionPosition]
            val holder = ChooseViewHolder(cplCard, optionPosition, option.text)
            holder.frontWord.text = optionData[optionPosition].text

            FileUtils.getResourceFile(DalvaLorManager.testAnswerReportMapType, option.picUrl)?.let {
                ImageLoader.loadFile(mContext, holder.frontPic, it)
            }
            holder.itemView.setOnClickListener {
                // Ignores a card that is already chosen, already paired, mid-animation, or tapped
                // before the opening flip has finished.
                if (!chooseViewHolders.contains(holder) && !matchViewHolders.containsKey(holder) && !matchViewHolders.containsValue(holder)) {
                    if (!holder.flipped && isAllEndOfAnimation) {
                        // 更新手势引导
                        updateHandGuide(holder)
                        chooseViewHolders.add(holder)
                        if (chooseViewHolders.size == 2) {
                            // Equal text is a match; the audio comes from the second tapped card's
                            // option, and it is queued if a clip is already playing.
                            isNeedPlayEnterAudio = chooseViewHolders[0].wordText == chooseViewHolders[1].wordText
                            if (isNeedPlayEnterAudio) {
                                FileUtils.getResourceFile(DalvaLorManager.testAnswerReportMapType, option.audioUrl)
                                    ?.let {
                                    if (mediaPlayerManager.isPlaying) {
                                        mediaPlayerManager.addFile(it)
                                    } else {
                                        mediaPlayerManager.setFiles(it)
                                        isAudioEnd = false
                                        mediaPlayerManager.start()
                                    }
                                }
                            }
                            // The pair is stored under the first card and the list is cleared so
                            // the next tap starts a new pair; the comparison itself waits for the
                            // flips to end.
                            matchViewHolders[chooseViewHolders[0]] = chooseViewHolders[1]
                            chooseViewHolders.clear()
                        }
                        // Every accepted tap turns its card face up, whether first or second of a
                        // pair.
                        checkChosenPair(holder)
                    }
                }
            }
            cplCard.addView(holder.itemView)
            allViewHolders.add(holder)
        }
    }

    // True when the most recent pair matched; it is only read right after being set.
    private var isNeedPlayEnterAudio = false
    // False while a clip is queued or playing on mediaPlayerManager.
    private var isAudioEnd = true

    // Leaves the guide alone once any pair has matched. A second tap, or a first tap on some other
    // card, hides it. A first tap on the guided card starts the slide toward its partner.
    private fun updateHandGuide(holder: ChooseViewHolder) {
        if (correctViews.size != 0) {
            return
        }
        if (chooseViewHolders.size != 0) {
            ivHandGesturesGuide.visibility = View.GONE
            return
        }
        if (holder.position != firstGuideOptionPosition) {
            ivHandGesturesGuide.visibility = View.GONE
            return
        }
        startHandGuideMoveAnimation()
    }

    // Turns the card face up by scaling X to 0, swapping faces, and scaling back; flipped stays
    // true throughout, so taps are blocked. A pair is compared only when both its cards have
    // finished, so whichever finishes last compares once. A first card that finishes before its
    // partner is tapped finds no pair and does nothing.
    private fun checkChosenPair(holder: ChooseViewHolder) {
        val hideAnimation =
            ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = turnOverAnimationTime / 2
            }
        val showAnimation =
            ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = turnOverAnimationTime / 2
            }
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                holder.flipped = true
            }

            override fun onAnimationEnd(p0: Animation?) {
                holder.frontLayout.visibility = View.VISIBLE
                holder.backLayout.visibility = View.INVISIBLE
                holder.itemView.startAnimation(showAnimation)
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }
        })
        showAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                holder.flipped = false
                matchViewHolders.forEach {
                    if (it.key == holder || it.value == holder) {
                        if (!it.key.flipped && !it.value.flipped) {
                            // Counted once per compared pair.
                            chooseNum++
                            if (it.key.wordText == it.value.wordText) {
                                correctViews.add(it.key)
                                correctViews.add(it.value)
                                // Example: with 6 cards, the third match brings correctViews to 6.
                                if (correctViews.size == allViewHolders.size) {
                                    isChooseSucc = true
                                    // With the last clip already over (or no clip found), no
                                    // completion will come to show the stars.
                                    if (isAudioEnd) showStar()
                                }
                            } else {
                                mistakeNum++
                                AudioEffectPlayer.playChooseWrong()
                                startShakeAnimation(it.key)
                                startShakeAnimation(it.value)
                            }
                        }
                        // The inline forEach lets this return leave onAnimationEnd, since each
                        // card belongs to at most one pair.
                        return
                    }
                }
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }
        })
        holder.itemView.startAnimation(hideAnimation)
    }

    // Rotates the card to 4, -4, 2 and -2 degrees and back to 0 over 400 ms; flipped blocks taps
    // meanwhile. Both cards of the pair shake together, and the one ending last finds both
    // unflipped, turns both face down and removes the pair so they can be tapped again.
    private fun startShakeAnimation(it: ChooseViewHolder) {
        val propertyValuesHolder = PropertyValuesHolder.ofKeyframe(
            View.ROTATION,
            Keyframe.ofFloat(0f, 0f),
            Keyframe.ofFloat(.2f, 4f),
            Keyframe.ofFloat(.4f, -4f),
            Keyframe.ofFloat(.6f, 2f),
            Keyframe.ofFloat(.8f, -2f),
            Keyframe.ofFloat(1f, 0f)
        )
        val animator = ObjectAnimator.ofPropertyValuesHolder(it.itemView, propertyValuesHolder)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                it.flipped = true
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                it.flipped = false
                matchViewHolders.forEach { view ->
                    if (view.key == it || view.value == it) {
                        if (!view.key.flipped && !view.value.flipped) {
                            showBackAnimation(view.key)
                            showBackAnimation(view.value)
                            // The return right after this removal leaves onAnimationEnd, so the
                            // loop does not go on over the changed map.
                            matchViewHolders.remove(view.key)
                        }
                        return
                    }
                }
            }
        })
        animator.duration = shakeAnimationTime
        animator.interpolator = LinearInterpolator()
        animator.start()
    }

    // Loading every holder into chooseViewHolders blocks taps on them and lets showBackAnimation
    // tell when the opening flip is complete.
    private fun showAllCardsBack() {
        allViewHolders.forEach {
            chooseViewHolders.add(it)
        }
        chooseViewHolders.forEach {
            showBackAnimation(it)
        }
    }

    // Mirror of the face-up flip, ending with the back visible; used both for the opening flip and
    // for mismatched pairs.
    private fun showBackAnimation(it: ChooseViewHolder) {
        val hideAnimation =
            ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = turnOverAnimationTime / 2
            }
        val showAnimation =
            ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = turnOverAnimationTime / 2
            }
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                it.flipped = true
                // 禁止交互
            }

            override fun onAnimationEnd(p0: Animation?) {
                it.frontLayout.visibility = View.INVISIBLE
                it.backLayout.visibility = View.VISIBLE
                it.itemView.startAnimation(showAnimation)
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }
        })
        showAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                it.flipped = false
                // 允许交互
                if (chooseViewHolders.size == allViewHolders.size) {
                    // Only during the opening flip does chooseViewHolders hold every card. Each
                    // finishing card recounts, and the last one sets isAllEndOfAnimation, shows
                    // the hand once per user, marking it shown, and clears the list.
                    isAllEndOfAnimation = chooseViewHolders.count { view -> !view.flipped } == chooseViewHolders.size
                    if (isAllEndOfAnimation) {
                        val isShowGuided = UserSession.isGuideShown()
                        if (!isShowGuided && resourceData?.theFirstQuestionOfThisType == true) {
                            UserSession.setGuideShown(true)
                            ivHandGesturesGuide.visibility = View.VISIBLE
                        }
                        chooseViewHolders.clear()
                    }
                }
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }
        })
        it.itemView.startAnimation(hideAnimation)
    }

    private fun startHandGuideMoveAnimation() {
        // Slides the hand by the difference between the second and first margins. Duration
        // example: index 5 gives 5/2=2, above 1, so 2000 ms; index 3 gives 1, so 1000 ms.
        val moveHorizontal =
            ObjectAnimator.ofFloat(ivHandGesturesGuide, "translationX", 0f, (secondGuideMarginLeft - firstGuideMarginLeft).toFloat())
        val moveVertical =
            ObjectAnimator.ofFloat(ivHandGesturesGuide, "translationY", 0f, (secondGuideMarginTop - firstGuideMarginTop).toFloat())
        handGuideMoveAnimatorSet = AnimatorSet().apply {
            duration =  if (secondGuideOptionPosition / 2 > 1)  2000L else 1000L
            playTogether(moveHorizontal, moveVertical)
            start()
        }
    }

    // Stops the guide slide and the player, empties the card lists and the timer, and removes the
    // pending opening flip so it cannot run without a view.
    override fun onDestroyView() {
        super.onDestroyView()
        allAnimations.forEach {
            it.cancel()
        }
        handGuideMoveAnimatorSet?.cancel()
        mediaPlayerManager.release()
        allViewHolders.clear()
        chooseViewHolders.clear()
        correctViews.clear()
        timingUtil.stopTiming()
        handler.removeCallbacksAndMessages(null)
    }

    private var allAnimations: MutableList<Animator> = mutableListOf()

    // One card, inflated without being attached; initCard adds it to cplCard. Data-class equality
    // includes position, which differs per card, so list membership and map keys tell cards apart.
    data class ChooseViewHolder(
        private val parentView: ViewGroup,
        val position: Int,
        val wordText: String
    ) {
        // True while a flip or shake runs on this card; taps are ignored and pair comparisons wait
        // until it clears.
        var flipped: Boolean = false
        val itemView: View = LayoutInflater.from(parentView.context).inflate(R.layout.item_turn_over_card, parentView, false)
        val frontLayout: ConstraintLayout = itemView.findViewById(R.id.clFront)
        val frontPic: ImageView = itemView.findViewById(R.id.ivFrontWordPic)
        val frontWord: TextView = itemView.findViewById(R.id.tvFrontWord)
        val backLayout: FrameLayout = itemView.findViewById(R.id.flBack)
    }

}
