/*
 * Runs a word game over six WordHamsterView holes: each round showRandomView picks a random hole,
 * updates the counter, plays the current word's audio and pops a hamster out after 500 ms. A click
 * reaches onHamsterClick, which saves a study-report question for the current word, advances
 * mIndex and moves the hammer to the clicked view before swinging it. The next round starts when a
 * view calls onHamsterIn with its own index. Rounds chain this way until mIndex reaches the
 * resource count. Audio plays only after setMediaPlayManager has supplied a player.
 */
package com.melledor.hippo.ui.mycourse.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.os.Handler
import android.os.Message
import androidx.core.os.bundleOf
import app.download.FileUtils
import app.download.LiveEventBus2
import app.oss.analytics.UmengAnalytics
import app.dalvalor.DalvaLorManager
import app.utils2.MediaPlayerManager
import app.utils2.ScreenUtils
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseLazyFragment
import com.melledor.common.entity.DalvaLorUploadLinkDataBean
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.widget.WordHamsterView
import kotlinx.android.synthetic.main.word_fragment_hamster_page.*
import java.lang.ref.WeakReference
import java.util.Random

class WorkHamsterFragment : ACZBaseLazyFragment(), WordHamsterView.onHamsterListener {

    private var mDatas: List<LessonResourceDetailBean.Section.Resource>? = null

    private var mMediaPlayerManager: MediaPlayerManager? = null

    /**
     * Position of the current word in mDatas; it grows by one per click, and once it equals the
     * size no more words are shown.
     */
    private var mIndex: Int = 0

    /**
     * Reset to 0 on each click, so it counts the showings of one word only; it is reported as
     * sceneShowCount.
     */
    private var mWordShowCnt = 0 // 单词出现次数

    /**
     * Holds the six views in the same order as the listener indexes given in initView, so an index
     * from a callback maps back to its own view.
     */
    private val viewList: MutableList<WordHamsterView> = ArrayList()

    /**
     * Text of the word on screen, reported as printTheWroldNumber and cleared after each click.
     */
    private var mWordText: String = ""

    companion object {

        /**
         * The Section travels as the serializable "data" argument; initView reads its resources
         * back out.
         */
        fun newInstance(data: LessonResourceDetailBean.Section): WorkHamsterFragment =
            WorkHamsterFragment().apply {
                arguments = bundleOf("data" to data)
            }
    }

    override fun bindLayout(): Int {
        return R.layout.word_fragment_hamster_page
    }

    /**
     * Reports the back click with the current module type and course detail id as parameters.
     */
    private fun backActionRecord() {
        val trackEventId = "btn_back_module"
        val params = mapOf(
            "module_id" to DalvaLorManager.currentLinkData.type.toString(),
            "lesson_id" to DalvaLorManager.courseDetailId.toString(),
        )
        UmengAnalytics.trackEventWithParams(context, trackEventId, params)
    }

    /**
     * Listener indexes 0 to 5 match the order of viewList, which onHamsterClick and showRandomView
     * index into.
     */
    override fun initView(view: View) {
        mDatas = (arguments?.getSerializable("data") as LessonResourceDetailBean.Section?)?.resources
        whvView1.setOnHamsterListener(0, this)
        whvView2.setOnHamsterListener(1, this)
        whvView3.setOnHamsterListener(2, this)
        whvView4.setOnHamsterListener(3, this)
        whvView5.setOnHamsterListener(4, this)
        whvView6.setOnHamsterListener(5, this)
        viewList.add(whvView1)
        viewList.add(whvView2)
        viewList.add(whvView3)
        viewList.add(whvView4)
        viewList.add(whvView5)
        viewList.add(whvView6)
        // 监听 测量布局完成回调
        flContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                flContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        ivHamsterBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                backActionRecord()
                activity?.finish()
            }
        })
    }

    private val mHandler = MyHandler(this)

    /**
     * Holds the fragment through a WeakReference, so a queued message does not keep it reachable.
     */
    class MyHandler(fragment: WorkHamsterFragment) : Handler() {
        private val mReference: WeakReference<WorkHamsterFragment>

        init {
            mReference = WeakReference(fragment)
        }

        override fun handleMessage(msg: Message) {
            val fragment = mReference.get()
            if (fragment != null) {
                when (msg.what) {

                }
            }
        }
    }

    override fun lazyLoadData() {
        // Passing 6, which nextInt(6) can never return, means the first pick accepts any hole from
        // 0 to 5 on the first try.
        showRandomView(6)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the delayed runnables posted by showRandomView, so none runs against the views
        // after destruction.
        mHandler.removeCallbacksAndMessages(null)
        for (view in viewList) {
            view.release()
        }
    }

    fun setMediaPlayManager(mediaPlayerManager: MediaPlayerManager) {
        this.mMediaPlayerManager = mediaPlayerManager
        // 不处理播放状态回调
        mediaPlayerManager.setOnStateChangedListener { _, _ -> }
    }

    /**
     * mDatas must already be set by initView. The report is saved only while mIndex is in range,
     * but mIndex still advances and the counters reset on every click.
     */
    override fun onHamsterClick(index: Int) {
        if (mIndex < mDatas!!.size) {
            DalvaLorManager.saveLinkStudyReportWithQuestion(
                DalvaLorUploadLinkDataBean.Question(
                    mDatas!![mIndex].courseStudyExercisesDetailId,
                    0, 0, 0L, 0, "", null, null,
                    mDatas!![mIndex].exercisesType,
                    sceneShowCount = mWordShowCnt,
                    printTheWroldNumber = mWordText
                )
            )
        }
        mMediaPlayerManager?.start()
        mIndex++
        mWordShowCnt = 0
        mWordText = ""
        // Checks the index against viewList before using it to pick the hammer target.
        if (index < viewList.size) {
            val view = viewList[index]
            showHammerTrans(view)
        }
    }

    override fun onHamsterIn(index: Int) {
        showRandomView(index)
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
            .titleBar(rlTitle)
            .statusBarDarkFont(true)
            .navigationBarEnable(false)
            .init()
    }

    private fun showHammerHit() {
        if (ivHammer == null) {
            return
        }
        // Puts the pivot at the hammer's bottom-right corner, so the rotations swing around that
        // point.
        ivHammer.pivotX = ivHammer.measuredWidth.toFloat()
        ivHammer.pivotY = ivHammer.measuredHeight.toFloat()
        val x = ivHammer.translationX
        val y = ivHammer.translationY
        var animator1 = ObjectAnimator.ofFloat(ivHammer, "rotation", 0f, 45f)
        var animator2 = ObjectAnimator.ofFloat(ivHammer, "rotation", 45f, -15f)
        val animatorSet = AnimatorSet()
        // AnimatorSet applies this duration to each child, so 0→45° and 45→-15° take 250 ms each,
        // followed by a 100 ms return to 0°.
        animatorSet.duration = 250
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                val rotate3 =
                    ObjectAnimator.ofFloat(ivHammer, "rotation", -15f, 0f)
                rotate3.duration = 100
                rotate3.start()
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
            }
        })
        animatorSet.play(animator1).before(animator2)
        animatorSet.start()
    }

    private fun showHammerTrans(view: WordHamsterView) {
        if (ivHammer == null) {
            return
        }
        //移动至目标位置，位移需加上偏移
        var offsetX =
            view.x - ivHammer.x + ScreenUtils.dp2px(90f)
        val offsetY =
            view.y - ivHammer.y + ScreenUtils.dp2px(50f)
        var animator1 = ObjectAnimator.ofFloat(
            ivHammer,
            "translationX",
            ivHammer.translationX,
            ivHammer.translationX + offsetX
        )
        var animator2 = ObjectAnimator.ofFloat(
            ivHammer,
            "translationY",
            ivHammer.translationY,
            ivHammer.translationY + offsetY
        )
        val animatorSet = AnimatorSet()
        // Both axes move together for 750 ms, and the swing in showHammerHit starts only when the
        // move ends.
        animatorSet.duration = 750
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                showHammerHit()
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
            }
        })
        animatorSet.playTogether(animator1, animator2)
        animatorSet.start()
    }

    private fun showRandomView(oldIndex: Int) {
        var idx = oldIndex
        // Draws until the hole differs from oldIndex, so the same hole never shows twice in a row.
        do {
            idx = Random().nextInt(6)
        } while (idx == oldIndex)
        // Posted even when mIndex equals the size, so "next_word" listeners also receive the end
        // index.
        LiveEventBus2.get().with("next_word", Int::class.java).postValue(mIndex)
        if (mIndex < mDatas!!.size) {
            // The counter is 1-based: with mIndex 2 of 10 words it shows "3/10".
            tvHamsterTitle.text = "${mIndex + 1}/${mDatas!!.size}"
            mWordShowCnt += 1
            mWordText = mDatas!![mIndex].text
            // The runnable reads mIndex and mDatas when it runs, 500 ms later, not when it is
            // posted. It uses the word's first audio URL, or "" if there is none. When no file is
            // found, the hamster still appears without sound.
            mHandler.postDelayed({
                val file = FileUtils.getHippoFileOrLog(
                    DalvaLorManager.courseDetailId,
                    mDatas!![mIndex].audioUrls?.firstOrNull() ?: ""
                )
                if (file != null) {
                    mMediaPlayerManager?.setFiles(file)
                    mMediaPlayerManager?.start()
                }
                viewList[idx].showOutAnim(mIndex, mDatas!![mIndex])
            }, 500)
        }
    }

}
