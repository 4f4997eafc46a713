/*
 * A word card screen: the picture bobs in place, and two seconds later a pulsing hand appears over
 * a box. Tapping the box or the picture opens a full-screen video dialog. On the first dismissal
 * the hints are cleared, and a second later the picture slides and scales into the space slot;
 * then completion is posted, the word and replay button appear, and audio plays. Later dismissals,
 * audio completion or audio error post a next-page event. The state shared across callbacks is
 * firstSeeVideo, the accumulated viewing times, attach and the animator fields; audio loads only
 * if setMediaPlayManager supplied a player before lazyLoadData runs.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.Space
import androidx.core.os.bundleOf
import app.download.FileUtils
import app.download.LiveEventBus2
import app.event.WordNextPageEvent
import app.oss.analytics.UmengAnalytics
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager
import app.utils2.setDebouncedClickListener
import app.dalvalor.DalvaLorManager
import com.allen.library.SuperTextView
import com.melledor.common.base.ACZBaseLazyFragment
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.widget.CustomFontTextView
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.dialog.WordMouthVideoDialog
import com.melledor.mvx.BaseDialogFragment

class WordMouthFragment : ACZBaseLazyFragment() {
    companion object {
        /**
         * Stores the resource under the same key that initView reads back with getSerializable.
         */
        fun newInstance(resource: LessonResourceDetailBean.Section.Resource): WordMouthFragment {
            return WordMouthFragment().apply {
                arguments = bundleOf(Pair("ai_lesson_resource_data", resource))
            }
        }
    }

    /**
     * Stays null until initView reads the arguments, so every use goes through a null-safe call.
     */
    private var resource: LessonResourceDetailBean.Section.Resource? = null
    /**
     * Supplied from outside by setMediaPlayManager; while it is null, loading, starting and
     * stopping audio do nothing.
     */
    private var mediaPlayerManager: MediaPlayerManager? = null


    /**
     * handleMessage only defers to the base class; the instance is used to post delayed runnables.
     */
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }


    /**
     * Lazy, so one dialog instance plays the last video URL for every show, and its
     * getSeeVideoTime and isFirstShow refer to that same object.
     */
    private val videoDialog: WordMouthVideoDialog by lazy {
        WordMouthVideoDialog.newInstance(resource?.videoUrls?.last() ?: "")
            .setOnDismissListener(object : BaseDialogFragment.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    // Each dismissal adds that viewing to the running total and the list, so
                    // viewings of 5000 and 3000 give a total of 8000 and a list of [5000, 3000].
                    seeVideoTotalTime += videoDialog.getSeeVideoTime()
                    seeVideoTotalTimeList.add(videoDialog.getSeeVideoTime())
                    resource?.let {
                        // Attach is built once with the video URL and then overwritten with the
                        // cumulative figures, so every report carries the whole viewing history.
                        if (attach == null) {
                            attach = DalvaLorUploadLinkDataBean.Question.Attach(resource?.videoUrls?.last())
                        }
                        attach?.totalVideoTime = seeVideoTotalTime
                        attach?.videoTimes = seeVideoTotalTimeList
                            // The report sends the exercise id, the exercise type, the total
                            // viewing time and the attach text from toString(); the other fields
                            // are passed as zeros and nulls.
                            DalvaLorManager.saveLinkStudyReportWithQuestion(
                                DalvaLorUploadLinkDataBean.Question(
                                    it.courseStudyExercisesDetailId,
                                    0,
                                    0,
                                    seeVideoTotalTime,
                                    0,
                                    attach.toString(),
                                    null,
                                    null,
                                    it.exercisesType
                                )
                            )
                    }
                    // Only the first dismissal runs the reveal sequence; any later dismissal,
                    // including one after the replay button, advances the page.
                    if (firstSeeVideo) {
                        firstSeeVideo = false
                        //隐藏手指动画
                        bobbingAnimator?.cancel()
                        zoomAnimatorSet?.cancel()
                        // INVISIBLE keeps the two box images in the layout, while GONE takes the
                        // hand out of it.
                        requireView().findViewById<ImageView>(R.id.ivBoxFront).visibility =
                            View.INVISIBLE
                        requireView().findViewById<ImageView>(R.id.ivBoxBack).visibility =
                            View.INVISIBLE
                        requireView().findViewById<ImageView>(R.id.ivTipHand).visibility = View.GONE
                        // The move starts a second later, after the views have been hidden.
                        handler.postDelayed({ startTranslateYAndZoomAnimation() }, 1000)
                    } else {
                        nextPage(true)
                    }

                }
            }).setSize(-1, -1) as WordMouthVideoDialog
    }


    /**
     * Posts true on the complete_question channel; it runs only when the move-and-scale animation
     * ends.
     */
    private fun completeQuestion() {
        LiveEventBus2
            .get()
            .with("complete_question", Boolean::class.java)
            .postValue(true)
    }

    /**
     * Stays true until the first video dismissal; it also decides whether onResume restarts the
     * audio.
     */
    private var firstSeeVideo = true
    private var seeVideoTotalTime: Long = 0L
    private var seeVideoTotalTimeList = mutableListOf<Long>()


    /**
     * Kept in fields so the first dismissal and onDestroy can cancel animations that are still
     * running.
     */
    private var zoomAnimatorSet: AnimatorSet? = null
    private var bobbingAnimator: ObjectAnimator? = null
    private var translateYAndZoomAnimatorSet: AnimatorSet? = null

    /**
     * The keyframes 0, -20, 0, 20, 0 pixels over 2000 ms end where they start, so the infinite
     * RESTART loops without a jump.
     */
    private fun startBobbingAnimation() {
        // 定义晃动的位移
        val distance = 20f

        // 创建向上运动的动画
        val moveUp = ObjectAnimator.ofFloat(
            requireView().findViewById(R.id.ivWordPic), "translationY",
            0f, -distance, 0f, distance, 0f
        ).apply {
            duration = 2000 // 动画持续时间，单位毫秒
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }
        bobbingAnimator = moveUp
        moveUp.start()
    }

    /**
     * With the space top at window y 300 and the picture top at 800, the picture moves by -500; a
     * space width of 200 against a picture width of 400 gives a scale ratio of 0.5.
     */
    private fun startTranslateYAndZoomAnimation() {
        // 空格边栏在父容器中的坐标位置
        val spaceLeftXArray = IntArray(2)
        requireView().findViewById<Space>(R.id.space).getLocationInWindow(spaceLeftXArray)
        // Only index 1, the y coordinate, is used; both positions are window coordinates, so their
        // difference is a valid translation.
        val spaceLeftY = spaceLeftXArray[1].toFloat()
        //图片父容器中的坐标位置
        val picLeftXArray = IntArray(2)
        requireView().findViewById<ImageView>(R.id.ivWordPic).getLocationInWindow(picLeftXArray)
        val picLeftY = picLeftXArray[1].toFloat()
        //空格测量宽度
        val spaceMeasuredWidth = requireView().findViewById<Space>(R.id.space).measuredWidth.toFloat()
        //图片测量宽度
        val picMeasuredWidth = requireView().findViewById<ImageView>(R.id.ivWordPic).measuredWidth.toFloat()
        //计算占空格边栏比
        val ratio = spaceMeasuredWidth / picMeasuredWidth

        // 创建上移和放大的动画
        val moveUpAnimator = ObjectAnimator.ofFloat(
            requireView().findViewById(R.id.ivWordPic), "translationY",
            0f, spaceLeftY - picLeftY
        )

        val zoomInAnimatorX = ObjectAnimator.ofFloat(
            requireView().findViewById(R.id.ivWordPic), "scaleX", 1.0f, ratio
        )
        val zoomInAnimatorY = ObjectAnimator.ofFloat(
            requireView().findViewById(R.id.ivWordPic), "scaleY", 1.0f, ratio
        )

        // 设置动画集合
        translateYAndZoomAnimatorSet = AnimatorSet().apply {
            // Android also calls onAnimationEnd after a cancel, so cancelling this set in
            // onDestroy still runs completeQuestion; the view lookups there are null-safe.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {

                }

                override fun onAnimationEnd(animator: Animator) {
                    completeQuestion()
                    if (!isDetached) {
                        view?.findViewById<CustomFontTextView>(R.id.tvWord)?.visibility = View.VISIBLE
                        view?.findViewById<SuperTextView>(R.id.btnSeeAgain)?.visibility = View.VISIBLE
                        mediaPlayerManager?.start()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }

            })
            playTogether(moveUpAnimator, zoomInAnimatorX, zoomInAnimatorY)
            // A duration set on the AnimatorSet applies to every child, so the move and both
            // scales run together for 1000 ms.
            duration = 1000 // Animation duration in milliseconds
        }.also {
            it.start()
        }
    }

    /**
     * The hand pulses from 1.0 to 1.1 and back, once a second, until zoomAnimatorSet is cancelled.
     */
    private fun startZoomAnimation() {
        // 创建X轴方向的放大和缩小动画
        val scaleXAnimator = ObjectAnimator.ofFloat(
            requireView().findViewById(R.id.ivTipHand), "scaleX", 1.0f, 1.1f, 1.0f
        ).apply {
            repeatCount = ObjectAnimator.INFINITE
        }

        // 创建Y轴方向的放大和缩小动画
        val scaleYAnimator = ObjectAnimator.ofFloat(
            requireView().findViewById(R.id.ivTipHand), "scaleY", 1.0f, 1.1f, 1.0f
        ).apply {
            repeatCount = ObjectAnimator.INFINITE
        }

        // 设置动画集合
        zoomAnimatorSet = AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator) // 同时开始两个方向的动画
            duration = 1000 // 动画持续时间
        }.also {
            it.start()
        }
    }

    /**
     * The animators are cancelled before super.onDestroy so they stop driving views once the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        zoomAnimatorSet?.cancel()
        bobbingAnimator?.cancel()
        translateYAndZoomAnimatorSet?.cancel()
        handler.removeMessages(0)
        super.onDestroy()
    }

    /**
     * Before the first video, audio starts only when the move animation ends, so resuming then
     * does not play it early.
     */
    override fun onResume() {
        super.onResume()
        // 如果不是第一次看视频，进入此页面时启动自动播放
        if (!firstSeeVideo) {
            mediaPlayerManager?.start()
        }
    }

    private val handler = MyHandler()

    /**
     * The bobbing starts at once, and the hand appears and begins pulsing 2000 ms later.
     */
    override fun lazyLoadData() {
        startBobbingAnimation()
        handler.postDelayed({
            requireView().findViewById<ImageView>(R.id.ivTipHand).visibility = View.VISIBLE
            startZoomAnimation()
        }, 2000)
        //自动加载音频
        resource?.let {
            // The last audio URL is resolved to a local file for the current course; when no file
            // is found, the page advances immediately instead of waiting for playback.
            val file = FileUtils.getHippoFileOrLog(
                DalvaLorManager.courseDetailId,
                it.audioUrls?.lastOrNull() ?: ""
            )
            if (file == null) {
                nextPage(true)
            } else {
                mediaPlayerManager?.setFiles(file, file)
            }
        }

    }

    /**
     * Created on the first video dismissal and reused for every later report.
     */
    private var attach: DalvaLorUploadLinkDataBean.Question.Attach? = null

    /**
     * Posts a WordNextPageEvent with the flag and 2000. The flag is true after audio completion,
     * audio error, a missing audio file or a repeat video; it is false from the replay button.
     */
    private fun nextPage(isNextPage: Boolean) {
        LiveEventBus2.get().with(
            "next_page", WordNextPageEvent::class.java
        ).postValue(
            WordNextPageEvent(isNextPage, 2000)
        )
    }


    override fun initView(view: View) {
        // The resource must be read first, because everything below and the lazy dialog depend on
        // it.
        resource = arguments?.getSerializable("ai_lesson_resource_data") as LessonResourceDetailBean.Section.Resource?

        requireView().findViewById<SuperTextView>(R.id.btnSeeAgain).setShapeUseSelector(true)
        //初始化数据
        resource?.let {
            requireView().findViewById<CustomFontTextView>(R.id.tvWord).apply {
                text = it.text
            }
            // The last picture URL is resolved to a local file, and the image is loaded only when
            // that file exists.
            FileUtils.getHippoFileOrLog(
                DalvaLorManager.courseDetailId,
                it.picUrls.last()
            )?.let {
                ImageLoader.loadFile(
                    mContext,
                    requireView().findViewById<ImageView>(R.id.ivWordPic),
                    it
                )
            }
        }
        //看视频按钮
        requireView().findViewById<ImageView>(R.id.ivBoxFront).setDebouncedClickListener {
            // Both triggers are made non-clickable before the dialog opens, so the box and the
            // picture cannot open it twice.
            requireView().findViewById<ImageView>(R.id.ivBoxFront).isClickable = false
            requireView().findViewById<ImageView>(R.id.ivWordPic).isClickable = false
            handler.removeMessages(0)
            videoDialog.show(childFragmentManager)
        }
        // 点击图片同样打开视频
        requireView().findViewById<ImageView>(R.id.ivWordPic).setDebouncedClickListener {
            requireView().findViewById<ImageView>(R.id.ivBoxFront).isClickable = false
            requireView().findViewById<ImageView>(R.id.ivWordPic).isClickable = false
            handler.removeMessages(0)
            videoDialog.show(childFragmentManager)
        }

        // 初始化再看一遍单词按钮
        requireView().findViewById<SuperTextView>(R.id.btnSeeAgain)
            .setDebouncedClickListener {
                // Stops the audio and posts next_page(false) before replaying the video; since
                // firstSeeVideo is already false by then, this dialog's dismissal posts
                // next_page(true).
                UmengAnalytics.trackEvent(mContext, "btn_again")
                mediaPlayerManager?.stop()
                nextPage(false)
                videoDialog.isFirstShow = false
                handler.removeMessages(0)
                videoDialog.show(childFragmentManager)
            }
    }


    /**
     * Playback finishing or failing both advance the page; other states are ignored.
     */
    fun setMediaPlayManager(mediaPlayerManager: MediaPlayerManager) {
        this.mediaPlayerManager = mediaPlayerManager
        mediaPlayerManager.setOnStateChangedListener { state, msg ->
            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR) {
                nextPage(true)
            }
        }
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_word_mouth
    }
}
