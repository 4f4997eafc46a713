/*
 * Runs a matching exercise in which word options and picture options are paired by tapping one on
 * each side, with a line drawn for each pair. The view model supplies the option list, and its
 * observer builds one OptionViewHolder per element, words at even indices and pictures at odd
 * ones, and routes taps into optionsClick. optionsClick keeps the pending selection in
 * mChooseViewHolder and the linked pairs in mCorrectViewHolderMap, then pulses the chosen options;
 * the end handler of that pulse draws the lines and checks whether every pair is linked. Practice
 * mode rejects mismatched pairs and scores by attempts and mistakes, while unit-test mode accepts
 * any pair, lets a pair be undone, and grades correctness only when saving. Completion is reported
 * through LiveEventBus events for the star dialog, the next question and the completion flag.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseVMLazyFragment
import app.event.NextQuestionEvent
import app.event.ShowStarDialogEvent
import app.event.StarDialogDismissEvent
import app.config.AudioEffectPlayer
import app.config.UserSession
import com.melledor.common.entity.DalvaLorUploadLinkDataBean.Question
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource.Element
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource.TestAnswer
import app.download.FileUtils
import app.download.TimingUtil
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.ConnectionQuestionViewModel
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.ScreenUtils
import kotlinx.android.synthetic.main.fragment_connection_questions.*
import java.io.File
import kotlin.properties.Delegates

/**
 * Des: 连线题
 */
class ConnectionQuestionsFragment :
    ACZBaseVMLazyFragment<ConnectionQuestionViewModel>() {

    // 连线次数
    private var mChooseNum = 0

    // 选择错误的个数
    private var mMistakeNum = 0

    // 进入页面是否需要播放当前题型介绍音
    private var mIsNeedPlayEnterAudio = false

    // 当前页面进入的语音是否已经播放完毕
    private var mEnterAudioPlayed = false

    // 完成该大题后获得的星星
    private var mStarNum = 0

    // 引导手第一次引导选项的位置
    private var mFirstGuideOptionPosition = 0

    // 引导手第一次引导选项的图片左上角位置
    private var mFirstGuideMarginLeft = 0

    // 引导手第一次引导选项的图片左上角位置
    private var mFirstGuideMarginTop = 0

    // 引导手第二次引导选项的位置
    private var mSecondGuideOptionPosition = 0

    // 引导手第二次引导选项的图片左上角位置
    private var mSecondGuideMarginLeft: Int = 0

    // 引导手第二次引导选项的图片左上角位置
    private var mSecondGuideMarginTop: Int = 0

    // 引导手移动动画
    private var mHandGuideMoveAnimatorSet: AnimatorSet? = null

    // 当前页面的位置
    private var mCurrentFragmentPosition = -1

    // 页面数据源
    private var mResourceData: Resource? = null

    // 是否是单元测试(true:单元测试;false:非单元测试)
    private var mIsTest: Boolean by Delegates.notNull()

    // 是否是查看答案(true:查看答案;false:正常做题)
    private var mIsLookAtAnswer: Boolean by Delegates.notNull()

    /**
     * Interleaved option list from the view model: even indices are word options shown on the
     * left, odd indices are picture options shown on the right. It is assigned only in the option
     * observer, so any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mOptionData: List<Element>

    // 所有选项ViewHolder的集合
    private val mViewHolders = ArrayList<OptionViewHolder>()

    // 当前选中的ViewHolder的集合(最多有两个元素)
    private val mChooseViewHolder = ArrayList<OptionViewHolder>()

    // 连线正确的集合(key为偶数,如0,2,4等选项;value为奇数,如1,3,5等选项)
    private val mCorrectViewHolderMap = LinkedHashMap<OptionViewHolder, OptionViewHolder>()

    // 最近一次选中的选项
    private var mLastChooseViewHolder: OptionViewHolder? = null

    // 本次选项是否选择正确
    private var mIsChooseCorrect: Boolean = false

    // 该题是否答题完毕
    private var mIsQuestionComplete: Boolean = true

    // 该题是否第一次答题完毕
    private var mIsFirstComplete: Boolean = false

    // 选中后的缩放动画是否全部播放完毕
    private var mIsAllEndOfAnimation = true

    // 缩放动画
    private var mScaleAnimatorSet: AnimatorSet? = null

    // 媒体播放工具
    private val mMediaPlayerManager = MediaPlayerManager()

    // handler
    private val mHandler = MyHandler()

    /**
     * Measures answer time in practice mode only. It is restarted in lazyLoadData, paused when the
     * practice answer is saved, and stopped in onDestroyView.
     */
    private val mTimingUtil = TimingUtil()

    companion object {
        // Only factory for this fragment. initView reads back the four arguments it stores, so the
        // keys here must match the keys used there.
        fun newInstance(
            position: Int, data: Resource, isTest: Boolean
            , isLookAtAnswer: Boolean
        ): ConnectionQuestionsFragment {
            val fragment = ConnectionQuestionsFragment()
            // The resource goes into the bundle as a Serializable, because initView reads it back
            // with getSerializable.
            val bundle = bundleOf(
                "current_fragment_position" to
                        position, "ai_lesson_resource_data" to data
                , "is_test" to isTest, "is_look_answer" to
                        isLookAtAnswer
            )
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initView(view: View) {
        // With no arguments the position falls back to -1, which matches no event position, and
        // both mode flags fall back to false. The notNull delegates would throw if read before
        // these assignments.
        mCurrentFragmentPosition = arguments?.getInt("current_fragment_position", -1) ?: -1
        mResourceData = arguments?.getSerializable("ai_lesson_resource_data") as Resource?
        mIsTest = arguments?.getBoolean("is_test", false) ?: false
        mIsLookAtAnswer = arguments?.getBoolean("is_look_answer", false) ?: false
        // The line container is told about answer-review mode before any option exists, so the
        // lines drawn later in initLookAnswerOptionStyle use that mode.
        cqlQuestions.setIsLookAnswer(mIsLookAtAnswer)
    }

    override fun provideViewModel(): Class<ConnectionQuestionViewModel> {
        return ConnectionQuestionViewModel::class.java
    }

    override fun startObserver() {
        super.startObserver()
        // The options are built inside flQuestions.post so that flQuestions has been measured.
        // initOptions reads its measured height to size the line container.
        mViewModel.mRandomOptionLiveData.observe(this, Observer {
            mOptionData = it
            // Style and guide steps run after initOptions, because they index mViewHolders, which
            // is only filled there.
            flQuestions.post {
                initOptions()
                // 渲染查看答案后的选项样式（选项创建之后）
                if (mIsTest && mIsLookAtAnswer) {
                    initLookAnswerOptionStyle()
                }
                // The hand guide is shown at most once per user. The flag is set before the guide
                // starts, so the guide is not shown again even if this page is left midway.
                if (UserSession.CoinManager.hasShownConnectionGuide()) {
                    return@post
                }
                // A missing first-of-type flag counts as false, so no guide is shown in that case.
                if (mResourceData?.theFirstQuestionOfThisType == true) {
                    UserSession.CoinManager.setConnectionGuideShown(true)
                    initHandGesturesGuide()
                }
            }
        })

        // Advances automatically only after the star dialog for this page's position has been
        // dismissed. mIsFirstComplete restricts this to a completion reached in drawLine, and it
        // is reset when a pair is removed.
        LiveEventBus.get("has_show_star_dialog_dismiss", StarDialogDismissEvent::class.java).observe(this
            , Observer {
                // 若是第一次完成该题时,并且已经点击了星级评分,则自动下一题
                if (mIsFirstComplete && it.position == mCurrentFragmentPosition && it.isDismiss) {
                    nextQuestion()
                }
            })
    }

    private fun initLookAnswerOptionStyle() {
        // Rebuilds the saved answer in review mode. Each stored left index L and right index R is
        // mapped back to holders 2L and 2R+1. For example, the entry 1 to 2 links holders 2 and 5.
        val matchElementPositionMap = mResourceData?.testAnswer?.matchElementPositionMap
        matchElementPositionMap?.forEach {
            val leftPosition = it.key
            val rightPosition = it.value
            // If a stored index lies beyond the current option list, these lookups throw
            // IndexOutOfBoundsException.
            val leftHolder = mViewHolders[leftPosition * 2]
            val rightHolder = mViewHolders[(rightPosition * 2) + 1]

            // A pair counts as correct when both positions hold equal Element objects. This is the
            // same test saveTestLinkAnswerData uses to count correct pairs.
            if (mOptionData[leftHolder.position] == mOptionData[rightHolder.position]) {
                leftHolder.mRightOval.setBackgroundResource(R.drawable.shape_connection_option_oval_correct_bg)
                rightHolder.mLeftOval.setBackgroundResource(R.drawable.shape_connection_option_oval_correct_bg)
            } else {
                leftHolder.mRightOval.setBackgroundResource(R.drawable.shape_connection_option_oval_wrong_bg)
                rightHolder.mLeftOval.setBackgroundResource(R.drawable.shape_connection_option_oval_wrong_bg)
            }
            leftHolder.mRightOval.visibility = View.VISIBLE
            rightHolder.mLeftOval.visibility = View.VISIBLE
            // The third argument tells the container whether to draw the line as correct or wrong,
            // matching the oval colours set above.
            cqlQuestions.drawLine(leftHolder.position, rightHolder.position
                , mOptionData[leftHolder.position] == mOptionData[rightHolder.position])
        }
    }

    override fun initData() {
        mResourceData?.let {
            // The view model turns the resource into the option list that the observer in
            // startObserver receives.
            mViewModel.initOptionData(mIsLookAtAnswer, it)
            // The intro audio plays only for the first question of its type. A null flag means no
            // audio.
            mIsNeedPlayEnterAudio = it.theFirstQuestionOfThisType ?: false
            mEnterAudioPlayed = false
        }
    }

    override fun lazyLoadData() {
        // Time is only tracked in practice mode, because the test save writes 0 for time.
        if (!mIsTest) {
            mTimingUtil.restartTiming()
        }

        // 播放音频
        if (mIsNeedPlayEnterAudio && !mIsLookAtAnswer) {
            // The intro clip is opened from the APK assets rather than from downloaded files, and
            // it is skipped in answer-review mode.
            val audioInput = resources.assets.openFd("Read_and_Choose.mp3")
            mMediaPlayerManager.setAssetsFiles(audioInput)
            mMediaPlayerManager.start()
        }
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_connection_questions
    }

    /**
     * 初始化选项
     */
    private fun initOptions() {
        // 设置CQL容器最大高度
        val tShortenerQuestionsHeight = flQuestions.measuredHeight - ScreenUtils.dp2px(121f)
        // The cap is the measured height of flQuestions minus 121dp. For example, 700px minus
        // 121dp at density 2 (242px) gives 458px.
        cqlQuestions.setMaxHeight(tShortenerQuestionsHeight)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT
            , FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // 选项大于4个时,从顶部添加至容器内
        if (mOptionData.size > 4) {
            // With more than four options (more than two pairs), the list is pinned 90dp from the
            // top instead of centred, presumably so a tall list starts at a fixed place.
            params.gravity = Gravity.TOP
            params.topMargin = ScreenUtils.dp2px(90f)
        } else {
            params.gravity = Gravity.CENTER
        }
        cqlQuestions.layoutParams = params

        // Each holder's position equals its index in both mOptionData and mViewHolders. The rest
        // of the file relies on this when it indexes mViewHolders by position.
        repeat(mOptionData.size) {
            val viewHolder = OptionViewHolder(cqlQuestions, it)
            // Even indices become word options. Tapping one calls optionsClick with isLeft = true.
            // Taps are ignored in answer-review mode.
            if (it % 2 == 0) {
                viewHolder.mWordText.visibility = View.VISIBLE
                viewHolder.mWordText.text = mOptionData[it].text
                // The hand guide is updated before the click changes mChooseViewHolder, because
                // updateHandGuide decides what to do from the selection as it was before this tap.
                viewHolder.mOptionLayout.setOnClickListener {
                    if (mIsLookAtAnswer) return@setOnClickListener
                    updateHandGuide(viewHolder)
                    // 传入选项,然后对其进行处理
                    optionsClick(true, viewHolder)
                }
            } else {
                viewHolder.mWordPic.visibility = View.VISIBLE
                // The picture is loaded only if its downloaded file can be resolved. Otherwise the
                // image view keeps its default content.
                getLocalFile(mOptionData[it].picUrl)?.let { localFile ->
                    ImageLoader.loadFile(mContext, viewHolder.mWordPic, localFile)
                }
                viewHolder.mOptionLayout.setOnClickListener {
                    if (mIsLookAtAnswer) return@setOnClickListener
                    updateHandGuide(viewHolder)
                    optionsClick(false, viewHolder)
                }
                // In review mode each picture also shows its word underneath, since there is no
                // tapping to reveal it.
                if (mIsLookAtAnswer) {
                    viewHolder.mBottomWord.visibility = View.VISIBLE
                    viewHolder.mBottomWord.text = mOptionData[it].text
                }
            }
            cqlQuestions.addView(viewHolder.itemView)
            mViewHolders.add(viewHolder)
        }
    }

    /**
     * 选项点击触发事件
     */
    @Synchronized
    private fun optionsClick(isLeft: Boolean, viewHolder: OptionViewHolder) {

        // 校验动画的ViewHolder集合是否需要提前结束动画
        if (mChooseViewHolder.size == 2) {
            // Finishing any running pulse lets its end handler run first. That handler clears the
            // selection and draws pending lines before this new tap is handled.
            mChooseViewHolder.forEach {
                if (it.mIsAnimating) {
                    it.mAnimatorSet?.end()
                }
            }
        }

        // In test mode, tapping an option that is already linked removes its pair. Outside test
        // mode, tapping a linked option does nothing.
        if (mIsTest) {
            // 点击已连线的选项时,去除该连线
            for (entry in mCorrectViewHolderMap) {
                val key = entry.key
                val value = entry.value
                // Only the pair that contains the tapped holder is affected. At most one pair can
                // contain it, which is why the loop stops after handling one.
                if (key != viewHolder && value != viewHolder) {
                    continue
                }
                val leftHolder: OptionViewHolder
                // The line is keyed by the left (even) position, so the even member of the pair is
                // passed to removeLine.
                if (key.position % 2 == 0) {
                    leftHolder = key
                } else {
                    leftHolder = value
                }
                cqlQuestions.removeLine(leftHolder.position)
                mCorrectViewHolderMap.remove(key)
                // Nothing was selected, so the tap only unlinks the pair: the states are
                // refreshed, the question is reported incomplete, and the method returns without
                // selecting anything.
                if (mChooseViewHolder.size == 0) {
                    updateAllOptionsStateAfterChoose()
                    isQuestionComplete(false)
                    return
                } else if ((mLastChooseViewHolder?.position ?: 0) % 2 == viewHolder.position % 2) {
                    updateAllOptionsStateAfterChoose()
                    isQuestionComplete(false)
                    return
                }
                // The tapped option is on the opposite side from a pending selection. After
                // unlinking, the code continues so the tap can form a new pair with that
                // selection.
                break
            }
        } else {
            // 选项已经添加了连线,则不做任何处理
            if (mCorrectViewHolderMap.containsKey(viewHolder)
                || mCorrectViewHolderMap.containsValue(viewHolder)
            ) {
                // Practice mode keeps a linked pair fixed, so the tap is ignored before any
                // selection style changes.
                return
            }
        }
        // 添加选中样式
        viewHolder.mOptionLayout.isSelected = !viewHolder.mOptionLayout.isSelected
        (if (isLeft) viewHolder.mRightOval else viewHolder.mLeftOval).visibility =
            if (viewHolder.mOptionLayout.isSelected) View.VISIBLE else View.INVISIBLE

        // 更新另一侧未连线选项的连线点显隐
        fun updateHighlightOption() {
            // Goes through the other column only: odd indices 1, 3, 5… when a left option is
            // tapped, even indices 0, 2, 4… when a right one is. Each unlinked option there shows
            // or hides its facing dot, depending on whether the tapped option is now selected.
            for (index in (if (isLeft) 1 else 0) until mOptionData.size step 2) {
                val holder = mViewHolders[index]
                if (!mCorrectViewHolderMap.containsKey(holder)
                    && !mCorrectViewHolderMap.containsValue(holder)
                ) {
                    (if (isLeft) holder.mLeftOval else holder.mRightOval).visibility =
                        if (viewHolder.mOptionLayout.isSelected) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        // 一个选项都没选中时
        if (mChooseViewHolder.size == 0) {
            // First pick. It becomes both the anchor for the next tap and the only member of the
            // selection. A picture pick also plays its audio.
            mLastChooseViewHolder = viewHolder
            mChooseViewHolder.add(viewHolder)
            // 高亮选项图标
            updateHighlightOption()
            // 图片语音播放
            if (!isLeft) {
                getLocalFile(mOptionData[viewHolder.position].audioUrl)?.let {
                    mMediaPlayerManager.setFiles(it)
                    mMediaPlayerManager.start()
                }
            }
        } else if (mChooseViewHolder.contains(viewHolder)) {
            // Tapping the selected option again toggles it off. Its style was already cleared by
            // the toggle above, and the other column's dots are hidden.
            mLastChooseViewHolder = null
            mChooseViewHolder.remove(viewHolder)
            // 取消高亮选项图标
            updateHighlightOption()
        } else if (mLastChooseViewHolder != null && isLeft && mLastChooseViewHolder!!.position % 2 == 0
            || mLastChooseViewHolder != null && !isLeft && mLastChooseViewHolder!!.position % 2 != 0
        ) {
            // 选中一个选项后,未点击连线时,此时选中与选中的在左侧或者右侧,均把此前选中的选项去除
            // 去除选中样式
            mLastChooseViewHolder?.run {
                // A second tap on the same side replaces the earlier pick. The earlier option's
                // inner dot is hidden on the side that matches its column.
                this.mOptionLayout.isSelected = false
                (if (isLeft) this.mRightOval else this.mLeftOval).visibility = View.INVISIBLE
                mChooseViewHolder.remove(this)
            }
            // The new pick becomes the anchor, and the other column's dots are shown again.
            mLastChooseViewHolder = viewHolder
            mChooseViewHolder.add(viewHolder)
            // 高亮选项图标
            updateHighlightOption()
            if (!isLeft) { //图片语音播放
                getLocalFile(mOptionData[viewHolder.position].audioUrl)?.let {
                    mMediaPlayerManager.setFiles(it)
                    mMediaPlayerManager.start()
                }
            }
        } else if (mChooseViewHolder.size == 1) { // 已经选择了一个选项,去连线
            // A tap on the opposite side completes an attempt. The selection now holds two
            // holders, which are pulsed and then cleared by the animation end handler.
            mChooseViewHolder.add(viewHolder)
            // In test mode every pair is accepted. In practice mode the two elements must have the
            // same text, and any failure in the lookup counts as a wrong answer.
            mIsChooseCorrect = if (mIsTest) true else {
                try {
                    mOptionData[viewHolder.position].text ==
                            mOptionData[mLastChooseViewHolder!!.position].text
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
            // Every attempt counts, whether right or wrong. saveQuizLinkAnswerData turns the
            // number of extra attempts into the score.
            mChooseNum++
            if (mIsChooseCorrect) {
                var leftHolder: OptionViewHolder
                var rightHolder: OptionViewHolder
                // The pair is stored with the even (left) holder as key, whatever order the two
                // were tapped in. A null anchor is treated as position 0.
                if ((mLastChooseViewHolder?.position ?: 0) % 2 == 0) {
                    leftHolder = mLastChooseViewHolder!!
                    rightHolder = viewHolder
                } else {
                    rightHolder = mLastChooseViewHolder!!
                    leftHolder = viewHolder
                }
                // The pair is recorded before the pulse, so updateAllOptionsStateAfterChoose and
                // the later drawLine already treat it as linked.
                mCorrectViewHolderMap[leftHolder] = rightHolder

                // The pulse's end handler draws the lines, since mIsChooseCorrect is true at this
                // point.
                mChooseViewHolder.forEach {
                    startScaleAnimation(it)
                }

                // Practice mode plays the audio of the first pick, which may be a word or a
                // picture. Test mode plays audio only when the second tap was on a picture.
                if (!mIsTest) { //普通作答模式 图片语音播放(auto play)
                    getLocalFile(mOptionData[mLastChooseViewHolder!!.position].audioUrl)?.let {
                        mMediaPlayerManager.setFiles(it)
                        mMediaPlayerManager.start()
                    }
                } else { //单元测试模式 图片语音播放(click play)
                    if (!isLeft) {
                        getLocalFile(mOptionData[viewHolder.position].audioUrl)?.let {
                            mMediaPlayerManager.setFiles(it)
                            mMediaPlayerManager.start()
                        }
                    }
                }
                updateAllOptionsStateAfterChoose()
            } else { // 选择错误,播放错误音效并去除选中样式
                // Both wrong options stay selected while they pulse, because they are still in
                // mChooseViewHolder. They are reset when the end handler clears the list and
                // refreshes.
                mMistakeNum++
                AudioEffectPlayer.playChooseWrong()
                updateAllOptionsStateAfterChoose()
                mChooseViewHolder.forEach {
                    startScaleAnimation(it)
                }
            }
            // The anchor is cleared, so the next tap starts a new pick. It can be handled before
            // the pulse ends, which is why running pulses are finished at the top of this method.
            mLastChooseViewHolder = null
        }
    }

    /**
     * 选择选项后更新所有选项的状态
     */
    private fun updateAllOptionsStateAfterChoose() {
        // Rebuilds every option's style from the two collections rather than from the last tap, so
        // it can be called at any point to resync the view.
        repeat(mOptionData.size) {
            val viewHolder = mViewHolders[it]
            // An option that is neither linked nor pending is shown unselected with both dots
            // hidden. Otherwise it is shown selected, with only its inner dot visible: the right
            // dot for a left option and the left dot for a right option.
            if (!mCorrectViewHolderMap.containsKey(viewHolder)
                && !mCorrectViewHolderMap.containsValue(viewHolder)
                && !mChooseViewHolder.contains(viewHolder)
            ) {
                viewHolder.mOptionLayout.isSelected = false
                viewHolder.mLeftOval.visibility = View.INVISIBLE
                viewHolder.mRightOval.visibility = View.INVISIBLE
            } else {
                viewHolder.mOptionLayout.isSelected = true
                if (it % 2 == 0) {
                    viewHolder.mRightOval.visibility = View.VISIBLE
                } else {
                    viewHolder.mLeftOval.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * 缩放动画
     */
    private fun startScaleAnimation(viewHolder: OptionViewHolder) {
        // The word text pulses for left options and the picture for right options, each scaling
        // 1.0 to 1.2 and back to 1.0 over one second.
        val view = if (viewHolder.position % 2 == 0) viewHolder.mWordText else viewHolder.mWordPic
        val scaleX: ObjectAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.2f, 1.0f)
        val scaleY: ObjectAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.2f, 1.0f)
        // A new set replaces the holder's earlier one each time, so only the latest pulse can be
        // ended from optionsClick or cancelled in onDestroyView.
        viewHolder.mAnimatorSet = AnimatorSet()
        viewHolder.mAnimatorSet?.apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                // The follow-up runs only when every holder in the current selection has stopped
                // pulsing. With a pair, that happens on the second end call.
                override fun onAnimationEnd(animator: Animator) {
                    viewHolder.mIsAnimating = false
                    // The count uses the shared selection list. If the list is already empty, 0
                    // equals 0 and the follow-up runs again.
                    mIsAllEndOfAnimation = mChooseViewHolder.count {
                        !it.mIsAnimating
                    } == mChooseViewHolder.size
                    if (mIsAllEndOfAnimation) {
                        mChooseViewHolder.clear()

                        // 选择正确,画线
                        if (mIsChooseCorrect) {
                            // mIsChooseCorrect holds the result of the most recent attempt, so
                            // lines are redrawn only after a correct pairing.
                            drawLine()
                        }
                        updateAllOptionsStateAfterChoose()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                    // Marks this holder busy so optionsClick knows to end its pulse when the next
                    // tap arrives.
                    viewHolder.mIsAnimating = true
                    mIsAllEndOfAnimation = false
                }

            })
            // Both axes run together with a decelerating curve, so the option swells quickly and
            // settles back slowly.
            playTogether(scaleX, scaleY)
            duration = 1000
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    /**
     * 画线
     */
    private fun drawLine() {
        // Every stored pair is redrawn, not only the newest one. The swap below makes sure the
        // left (even) position is passed first.
        mCorrectViewHolderMap.forEach {
            var keyPosition = it.key
            var valuePosition = it.value
            // 保证左侧(偶数位置)选项作为第一个参数
            if (keyPosition.position % 2 == 0) {
                // Swaps the two locals by using apply's receiver. If the key is even,
                // valuePosition ends up as the even holder and keyPosition as the odd one.
                keyPosition = valuePosition.apply {
                    valuePosition = keyPosition
                }
            }
            cqlQuestions.drawLine(valuePosition.position, keyPosition.position)
        }
        // The question is done when the number of pairs equals half the number of options. For
        // example, 8 options need 4 pairs.
        if (mCorrectViewHolderMap.size == mViewHolders.size / 2) {
            // A test advances at once. Practice first shows the star dialog, and the dismiss
            // observer then moves to the next question.
            if (mIsTest) {
                nextQuestion()
            } else {
                showStar()
            }
            // The flag lets the star-dismiss observer advance the question. It is cleared whenever
            // the pair count drops below complete.
            mIsFirstComplete = true
            isQuestionComplete(true)
        } else {
            mIsFirstComplete = false
            isQuestionComplete(false)
        }
    }

    /**
     * 下一题
     */
    private fun nextQuestion() {
        // Saves the answer for the current mode before announcing the move, so the saved answer
        // precedes the next_question event.
        if (!mIsTest) {
            saveQuizLinkAnswerData()
        } else {
            saveTestLinkAnswerData()
        }
        // The event carries this page's position so the listener knows which page finished.
        LiveEventBus.get("next_question"
            , NextQuestionEvent::class.java).post(NextQuestionEvent(mCurrentFragmentPosition))
    }

    /**
     * 选项
     */
    data class OptionViewHolder(private val parentView: ViewGroup, val position: Int) {
        // 选项整体容器
        val itemView: View = LayoutInflater.from(parentView.context)
            .inflate(R.layout.item_connection_option, parentView, false)

        // 选项容器
        val mOptionLayout: FrameLayout = itemView.findViewById(R.id.flOption)

        // 文字选项
        val mWordText: TextView = itemView.findViewById(R.id.tvWord)

        // 文字图片
        val mWordPic: ImageView = itemView.findViewById(R.id.ivWordPic)

        // 选项左侧连线点
        val mLeftOval: View = itemView.findViewById(R.id.leftOval)

        // 选项右侧连线点
        val mRightOval: View = itemView.findViewById(R.id.rightOval)

        // 底部文字
        val mBottomWord: TextView = itemView.findViewById(R.id.tvBottomWord)

        // 是否正在执行缩放动画
        var mIsAnimating: Boolean = false

        // 缩放动画
        var mAnimatorSet: AnimatorSet? = null
    }

    /**
     * Resolves a resource URL to its downloaded file in the resource directory. Callers skip
     * loading or playback when it returns null.
     */
    private fun getLocalFile(url: String): File? {
        return FileUtils.getDownloadFile(DalvaLorManager.getResourceDir(), url)
    }

    private fun saveQuizLinkAnswerData() {
        // The clock is paused before its time is read for the record, and 1000 ms is added to the
        // reading.
        mTimingUtil.pauseTiming()
        mResourceData?.run {
            // For example, with 3 pairs, 3 links give 100 / 1 = 100 and 5 links give 100 / 3 = 33
            // by integer division.
            val totalQuestionCount = ((mChooseNum - mViewHolders.size / 2) + 1)
            val score = 100 / totalQuestionCount
            // Practice record: it carries the stars from showStar, the elapsed time, the
            // attempt-based score and the mistake count, with answerType set to 3.
            DalvaLorManager.saveQuizAnswer(
                Question(
                    this.courseStudyExercisesDetailId,
                    mStarNum,
                    0,
                    mTimingUtil.getTimingTime() + 1000,
                    score,
                    "",
                    null,
                    null,
                    this.exercisesType,
                    mistake = mMistakeNum,
                    answerType = 3))
        }

    }

    private fun saveTestLinkAnswerData() {
        // Test record: the options are regrouped so that the left list comes first and the right
        // list after it, and each pair is stored as the left index and the right index within
        // those lists.
        mResourceData?.run {
            //将选项以左边0,1,2,3 右边0,1,2,3位置 分别存储
            val leftList = ArrayList<Element>()
            val rightList = ArrayList<Element>()
            repeat(mOptionData.size) {
                if (it % 2 == 0)
                    leftList.add(mOptionData[it])
                else
                    rightList.add(mOptionData[it])
            }
            // The stored element order is every left element followed by every right element, not
            // the interleaved order used on screen.
            val randomList = ArrayList<Element>()
            randomList.addAll(leftList)
            randomList.addAll(rightList)
            this.randomElementList = randomList

            //key为左侧选项位置，value为右侧选项位置，0开始
            val matchElementPositionMap = LinkedHashMap<Int, Int>()
            var correctNum = 0
            // A pair is counted correct when both positions hold equal Element objects, even
            // though every pair was accepted while answering.
            mCorrectViewHolderMap.forEach {
                val leftElement = it.key
                val rightElement = it.value
                if (mOptionData[leftElement.position] == mOptionData[rightElement.position]) {
                    correctNum++
                }
                // An interleaved position becomes a column index: left 4 becomes 2, and right 3
                // becomes (3 - 1) / 2 = 1.
                val leftNewPosition = leftElement.position / 2 // 左侧选项新位置
                val rightNewPosition = (rightElement.position - 1)/2 // 右侧选项新位置
                matchElementPositionMap[leftNewPosition] = rightNewPosition
            }
            val elementListStr = this.elementList.joinToString(",", transform = { element -> element.text })
            // Stars: 1 with no correct pairs, 3 when every pair is correct, 2 otherwise. For
            // example, 2 of 4 correct gives 2.
            val starNum = when (correctNum) {
                0 -> 1
                mViewHolders.size / 2 -> 3
                else -> 2
            }
            // The pair map saved here is what initLookAnswerOptionStyle reads back from testAnswer
            // in review mode.
            val testAnswer = TestAnswer(matchElementPositionMap = matchElementPositionMap)
            DalvaLorManager.saveTestAnswer(
                Question(
                    this.courseStudyExercisesDetailId,
                    starNum,
                    0,
                    0,
                    0,
                    "",
                    null,
                    null,
                    this.exercisesType,
                    elementListStr,
                    mMistakeNum
                ), testAnswer)

        }
    }

    /**
     * 是否答题完毕的LiveDataBus
     * @param isComplete 是否答题完毕
     */
    private fun isQuestionComplete(isComplete: Boolean) {
        // Posts true when the question reaches full completion and false when it drops back below
        // it or a pair is undone.
        LiveEventBus.get("is_question_complete", Boolean::class.java).post(isComplete)
    }

    /**
     * 显示星级弹框
     */
    private fun showStar() {
        // Stars come from wrong attempts only: 0 mistakes gives 3, 1 gives 2, and 2 or more gives
        // 1. The value is also stored for saveQuizLinkAnswerData.
        mStarNum = when (mMistakeNum) {
            0 -> 3
            1 -> 2
            else -> 1
        }

        // The event is tagged with this page's position, and the dismiss observer checks the same
        // position before advancing.
        LiveEventBus.get("show_star", ShowStarDialogEvent::class.java).post(
            ShowStarDialogEvent(mCurrentFragmentPosition, mStarNum))
    }

    /**
     * 初始化手势引导
     */
    private fun initHandGesturesGuide() {
        // The hand is shown first and positioned once the first option has been laid out.
        ivHandGesturesGuide.visibility = View.VISIBLE
        // 获取第一个选项位置
        if (mViewHolders.size > 0) {
            val firstHolder = mViewHolders[0]
            // Posting to the item waits until it has a size, since its x, y and measured size are
            // read here.
            firstHolder.itemView.post {
                val position = IntArray(2)
                // 在窗口中的位置
                firstHolder.itemView.getLocationInWindow(position)

                // The hand sits 56dp in from the item's right edge and 52dp up from its bottom.
                // The top value adds the container's y because the item's y is relative to the
                // container.
                mFirstGuideMarginLeft =
                    (firstHolder.itemView.x + firstHolder.itemView.measuredWidth - ScreenUtils.dp2px(56f)).toInt()
                // Both margins are also the start point that the move animation measures its
                // offsets from.
                mFirstGuideMarginTop = (cqlQuestions.y + firstHolder.itemView.y
                        + firstHolder.itemView.measuredHeight - ScreenUtils.dp2px(52f)).toInt()
                val params = ivHandGesturesGuide.layoutParams as FrameLayout.LayoutParams
                params.setMargins(mFirstGuideMarginLeft, mFirstGuideMarginTop, 0, 0)
                ivHandGesturesGuide.layoutParams = params
                // The target is the other option with the same text as the first option, which is
                // its correct partner. The first option's own index is skipped.
                for (index in mOptionData.indices) {
                    if (mOptionData[firstHolder.position].text == mOptionData[index].text) {
                        // If no partner is found, the second-guide values stay 0 and the move
                        // animation goes from the hand's start position toward the container's
                        // origin.
                        if (index == firstHolder.position) continue
                        mSecondGuideOptionPosition = index
                        mSecondGuideMarginLeft =
                            (mViewHolders[index].itemView.x + mViewHolders[index].itemView.measuredWidth - ScreenUtils.dp2px(
                                56f)).toInt()
                        mSecondGuideMarginTop = (cqlQuestions.y + mViewHolders[index].itemView.y
                                + mViewHolders[index].itemView.measuredHeight - ScreenUtils.dp2px(
                            52f)).toInt()
                        break
                    }
                }
            }
        }
    }

    /**
     * 点击选项时更新手势引导
     * @param chooseViewHolder 点击的选项
     */
    private fun updateHandGuide(chooseViewHolder: OptionViewHolder) {
        // 已有连线时不再引导
        if (mCorrectViewHolderMap.isNotEmpty()) return
        // 未选中连线前,进行点击引导
        if (mChooseViewHolder.size == 0) {
            // 点击不是第一个时,隐藏引导
            if (chooseViewHolder.position != mFirstGuideOptionPosition) {
                // Tapping any option other than the guided one dismisses the guide for good. There
                // is no path that makes it visible again.
                ivHandGesturesGuide.visibility = View.GONE
                return
            }
            // Tapping the guided option with nothing selected slides the hand toward its partner.
            startHandGuideMoveAnimation()
        } else { // 已有选中的选项时,隐藏引导
            ivHandGesturesGuide.visibility = View.GONE
        }
    }

    /**
     * 添加手势引导移动动画
     *
     */
    private fun startHandGuideMoveAnimation() {
        // The offsets are the difference between the two computed margin pairs, so the hand moves
        // from the first option's anchor to the partner's anchor.
        val translationXAnimator = ObjectAnimator.ofFloat(ivHandGesturesGuide,
            "translationX",
            0f,
            (mSecondGuideMarginLeft - mFirstGuideMarginLeft).toFloat())
        val translationYAnimator = ObjectAnimator.ofFloat(ivHandGesturesGuide,
            "translationY",
            0f,
            (mSecondGuideMarginTop - mFirstGuideMarginTop).toFloat())
        mHandGuideMoveAnimatorSet = AnimatorSet()
        mHandGuideMoveAnimatorSet?.apply {
            // Partners from the third row down (position / 2 above 1, for example 5 / 2 = 2) get
            // 2000 ms. Nearer rows get 1000 ms.
            duration = if (mSecondGuideOptionPosition / 2 > 1) 2000 else 1000
            playTogether(translationXAnimator, translationYAnimator)
            start()
        }
    }

    /**
     * Timing, animations and audio are stopped, and the holder collections are emptied, so a
     * rebuilt view starts with no options or pairs.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mTimingUtil.stopTiming()
        mHandGuideMoveAnimatorSet?.cancel()
        mScaleAnimatorSet?.cancel()
        mViewHolders.forEach {
            // Listeners are removed before cancelling, because cancelling an Animator also calls
            // onAnimationEnd, which would otherwise draw lines on a view being torn down.
            it.mAnimatorSet?.removeAllListeners()
            it.mAnimatorSet?.cancel()
        }
        // The player is released here, so any later playback call on this fragment would use a
        // released player.
        mMediaPlayerManager.release()
        mViewHolders.clear()
        mChooseViewHolder.clear()
        mCorrectViewHolderMap.clear()
        mLastChooseViewHolder = null
    }

    /**
     * Overrides handleMessage only to call the default handling, so messages sent to it get no
     * custom treatment.
     */
    class MyHandler() : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

}
