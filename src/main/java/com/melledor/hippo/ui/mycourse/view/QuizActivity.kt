/*
 * Runs a quiz as a row of exercise pages built from the current section's resources, one page for
 * each known exercise type. Swiping is turned off, so pages move only when a "next_question" bus
 * event schedules a delayed step forward; after the last page the end screen opens and this screen
 * closes. A "show_star" event shows a coin dialog, and closing that dialog asks the view model to
 * add the coins and posts a dismiss event back. All speaking pages share one recorder, and its
 * callbacks go to whichever page currentQuestionPosition points at.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import app.dalvalor.DalvaLorManager
import app.config.UserSession
import app.event.NextQuestionEvent
import app.event.ShowStarDialogEvent
import app.event.StarDialogDismissEvent
import app.oss.analytics.UmengAnalytics
import app.utils2.setDebouncedClickListener

import com.jeremyliao.liveeventbus.LiveEventBus
import com.melledor.common.base.ACZBaseLazyFragment
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.base.BaseFragmentPagerAdapter
import com.melledor.common.widget.CustomScrollViewPager
import com.melledor.common.widget.RoundProgressView
import com.melledor.hippo.R
import app.dalvalor.SpeakingManager
import com.melledor.hippo.ui.mycourse.dialog.GameCoinDialog
import com.melledor.hippo.ui.mycourse.viewmodel.QuizViewModel
import com.melledor.mvx.BaseDialogFragment

class QuizActivity : ACZBaseVMActivity<QuizViewModel>() {
    /**
     * Index into fragments, set only by onPageSelected; the recorder callbacks and the delayed
     * runnable in nextQuestion read it.
     */
    private var currentQuestionPosition = 0
    private lateinit var quizAdapter: BaseFragmentPagerAdapter
    private var speakingManager: SpeakingManager? = null
    /**
     * Resolved once on first use, so later section changes in DalvaLorManager are not seen by
     * getCurrentLinkData.
     */
    private val currentLinkDelegate = lazy { DalvaLorManager.getCurrentSection() }
    /**
     * Holds only the pages that were created, so its indices match pager positions but can differ
     * from resource indices when a type is skipped.
     */
    private var fragments = ArrayList<Fragment>()
    private val handler = MyHandler()
    private var isHandleNextPageEvent: Boolean = true

    /**
     * Reads section type and lesson id fresh from DalvaLorManager rather than through the cached
     * delegate.
     */
    private fun backActionRecord() {
        UmengAnalytics.trackEventWithParams(
            this, "btn_back_module", mapOf(
                Pair("module_id", "${DalvaLorManager.getCurrentSection().type}"),
                Pair("lesson_id", "${DalvaLorManager.getLessonId()}"),
            )
        )
    }

    /**
     * Called only from initViewPager when the first speaking exercise appears, so speakingManager
     * stays null in quizzes without one and the calls in onStop and onDestroy do nothing.
     */
    private fun initSpeakingManager() {
        speakingManager = SpeakingManager()
        speakingManager?.init()
        speakingManager?.setCourseDetailId(DalvaLorManager.getLessonId())
        speakingManager?.setRecordResultListener(object : SpeakingManager.OnRecordResultListener {
            override fun onRecordStart() {
                // Each callback acts only if the current page is a speaking page; otherwise the
                // event is dropped.
                val fragment = fragments[currentQuestionPosition]
                if (fragment is QuizSpeakingFragment) {
                    fragment.nextQuestion()
                }
            }

            override fun onRecording(length: Int, volume: Int) {
                val fragment = fragments[currentQuestionPosition]
                if (fragment is QuizSpeakingFragment) {
                    fragment.recording(length, volume)
                }
            }

            override fun onRecordEnd(result: String) {
                val fragment = fragments[currentQuestionPosition]
                if (fragment is QuizSpeakingFragment) {
                    fragment.recordEnd(result)
                }
            }

        })
    }

    private fun initViewPager() {
        repeat(getCurrentLinkData().resources.size) { position ->
            val model = getCurrentLinkData().resources[position]
            // Exercise type codes of the lesson resources; unknown types get no page
            val fragment: ACZBaseLazyFragment? = when (model.exercisesType) {
                1001 -> {
                    ListenToChoosePicFragment.newInstance(position, model, false, false)
                }
                1002 -> {
                    FillBlanksQuestionFragment.newInstance(position, model, false, false)
                }
                2001 -> {
                    ConnectionQuestionsFragment.newInstance(position, model, false, false)
                }
                2002 -> {
                    TurnOverCardFragment.newInstance(position, model)
                }
                5001 -> {
                    // The null check makes every speaking page receive the same SpeakingManager
                    // instance.
                    if (speakingManager == null) {
                        initSpeakingManager()
                    }
                    QuizSpeakingFragment.newInstance(position, model).apply {
                        setSpeakingManager(speakingManager!!)
                    }
                }

                else -> {
                    null
                }
            }
            // Unknown types yield null and add no page; for types [1001, 9999, 5001] there are two
            // pages, and the speaking page gets resource index 2 while sitting at pager position
            // 1.
            fragment?.let {
                fragments.add(it)
            }
        }
        quizAdapter = BaseFragmentPagerAdapter(supportFragmentManager, fragments)
        findViewById<CustomScrollViewPager>(R.id.vpQuiz).adapter = quizAdapter
        // Users cannot swipe, so the page changes only through setCurrentItem in nextQuestion.
        findViewById<CustomScrollViewPager>(R.id.vpQuiz).setScrollEnable { false }
        findViewById<CustomScrollViewPager>(R.id.vpQuiz).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Kept in step with the pager so the recorder callbacks target the visible page.
                currentQuestionPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    override fun bindLayout(): Int {
        return R.layout.activity_quiz
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvCoin).text = "${UserSession.CoinManager.getCoinCount()}"
        findViewById<ImageView>(R.id.ivLeft).setDebouncedClickListener {
            backActionRecord()
            finish()
        }
        initViewPager()
    }

    override fun initData() {
    }

    override fun provideViewModel(): Class<QuizViewModel> {
        return QuizViewModel::class.java
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super, so the event is logged even though the activity may already be
        // finishing.
        backActionRecord()
    }

    override fun onDestroy() {
        super.onDestroy()
        speakingManager?.release()
        // Drops any pending delayed page advance so it cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStop() {
        super.onStop()
        // Stops any recording in progress when the screen is no longer visible.
        speakingManager?.stopRecord3()
    }

    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mAddCoinLiveData.observe(this) {
            findViewById<TextView>(R.id.tvCoin).text = "${it.coinCnt}"
        }
        LiveEventBus.get("next_question", NextQuestionEvent::class.java).observe(this) {
            nextQuestion(it.delayTime)
        }
        LiveEventBus.get("show_star", ShowStarDialogEvent::class.java).observe(this) {
            // During the dialog the counter shows the stored count plus each added amount; the
            // coins are only sent through addCoin on dismiss, and the result observed above then
            // overwrites the text.
            GameCoinDialog.newInstance(it.starNum, 3)
                .setEndView(findViewById<TextView>(R.id.tvCoin))
                .addOnCoinAddListener { addNum ->
                    findViewById<TextView>(R.id.tvCoin).text = "${UserSession.CoinManager.getCoinCount() + addNum}"
                }
                .setOnDismissListener(object : BaseDialogFragment.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface) {
                        mViewModel.addCoin(
                            it.starNum,
                            DalvaLorManager.getLessonId(),
                            DalvaLorManager.getCurrentSection().id
                        )
                        // Sends the event's own position back so the page that asked for the
                        // dialog can see it has closed.
                        LiveEventBus.get("has_show_star_dialog_dismiss", StarDialogDismissEvent::class.java)
                            .post(StarDialogDismissEvent(it.position, true))
                    }
                })
                .show(supportFragmentManager)
        }
    }

    /**
     * The position is read when the runnable fires, not when it is posted. With 4 pages and
     * position 1, progress is (1 + 1) / 4 * 100 = 50 and the pager moves to page 2; at position 3,
     * progress is 100 and the end screen opens.
     */
    private fun nextQuestion(delayTime: Long) {
        handler.postDelayed({
            findViewById<RoundProgressView>(R.id.rpvProgress).setProgress(
                ((currentQuestionPosition.toFloat() + 1) / fragments.size * 100).toInt()
            )
            if (currentQuestionPosition < fragments.size - 1) {
                findViewById<CustomScrollViewPager>(R.id.vpQuiz).setCurrentItem(currentQuestionPosition + 1, true)
            } else {
                // With a negative request code no result is delivered, and finish() closes the
                // quiz right after.
                startActivityForResult(Intent(this@QuizActivity, QuizEndActivity::class.java), -1)
                finish()
            }
        }, delayTime)
    }

    /**
     * The first call triggers DalvaLorManager.getCurrentSection(); later calls reuse that value.
     */
    private fun getCurrentLinkData() = currentLinkDelegate.value
}
