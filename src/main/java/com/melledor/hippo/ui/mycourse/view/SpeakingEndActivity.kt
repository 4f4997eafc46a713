/*
 * Shows the report at the end of a speaking exercise. It reads the recorded files, star total,
 * item count and title from the launching intent and turns the average stars per item into a 1 to
 * 3 star mark. Tapping the play button toggles playback of the recordings through
 * MediaPlayerManager. At the same time the view model uploads the study report behind a loading
 * view. Success dismisses the loading view, and failure opens one of two dialogs. The restart and
 * next buttons tell DalvaLorManager what to do and then close the screen.
 */
package com.melledor.hippo.ui.mycourse.view

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.config.AudioEffectPlayer
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import app.net.ApiException
import app.oss.analytics.UmengAnalytics
import com.melledor.common.widget.StarBar
import com.melledor.common.widget.TitleBar
import app.dalvalor.DalvaLorManager
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.SpeakingViewModel
import app.utils2.MediaPlayerManager
import app.utils2.setDebouncedClickListener
import java.io.File

class SpeakingEndActivity : ACZBaseVMActivity<SpeakingViewModel>() {
    /**
     * Recorded answer files from the intent, handed to the player as its playback list.
     */
    private var list: MutableList<File>? = null
    private var starTotal = 0
    private var dataSize = 0
    /**
     * Mirrors the play/pause icon; set by the button toggle and cleared when the player reports
     * COMPLETE.
     */
    private var playing = false
    private var title = ""
    
    /**
     * Created on first use, which happens in initData when the files are loaded.
     */
    private val mediaPlayerManager by lazy { MediaPlayerManager() }

    override fun provideViewModel(): Class<SpeakingViewModel> {
        return SpeakingViewModel::class.java
    }

    override fun bindLayout(): Int {
        return R.layout.activity_speaking_end
    }

    /**
     * Sends the current link's type as module_id when the user leaves with back.
     */
    private fun logCloseModuleEvent() {
        UmengAnalytics.trackEventWithParams(
            this, "btn_close_module", mapOf(
                "module_id" to DalvaLorManager.getCurrentLinkData().type.toString()
            )
        )
    }

    override fun initData() {
        AudioEffectPlayer.playReport()
        // The safe cast leaves list null if the extra is missing or is not a MutableList.
        list = intent.getSerializableExtra("list") as? MutableList<File>
        starTotal = intent.getIntExtra("star_total", 0)
        dataSize = intent.getIntExtra("size", 0)
        // Throws if the caller did not put a "title" extra.
        title = intent.getStringExtra("title")!!
        mediaPlayerManager.loadFiles(list)
        // Average stars per item, for example 7 stars over 3 items gives 2.33, which falls in
        // [1.5, 2.5) and shows 2 stars; averages below 1 or above 3, and the NaN or Infinity from
        // a size of 0, match no branch, so the StarBar keeps its layout value.
        val float = starTotal.toFloat() / dataSize.toFloat()
        if (float < 1.5 && float >= 1) {
            findViewById<StarBar>(R.id.sbStar).setStarMark(1.0F)
        } else if (float < 2.5 && float >= 1.5) {
            findViewById<StarBar>(R.id.sbStar).setStarMark(2.0F)
        } else if (float <= 3 && float >= 2.5) {
            findViewById<StarBar>(R.id.sbStar).setStarMark(3.0F)
        }
        findViewById<TextView>(R.id.tvName).setText(title)
        // The loading view stays up until the upload LiveData emits or onError routes to a dialog.
        showLoading(needFinish = false)
        mViewModel.apply {
            uploadLinkStudyReport()
        }
    }

    override fun initView() {
        // A single button flips between start and pause, swapping its icon to match the new state.
        findViewById<ImageView>(R.id.ivPlayer).setDebouncedClickListener {
            if (!playing) {
                UmengAnalytics.trackEvent(this@SpeakingEndActivity, "btn_recording")
                playing = true
                mediaPlayerManager.start()
                findViewById<ImageView>(R.id.ivPlayer).setImageResource(R.drawable.speaking_end_pause)
            } else {
                playing = false
                mediaPlayerManager.pause()
                findViewById<ImageView>(R.id.ivPlayer).setImageResource(R.drawable.speaking_end_play)
            }
        }

        findViewById<TitleBar>(R.id.tbTitleBar).setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                onBackPressed()
            }
        })
        // Restarts the current link in DalvaLorManager, then closes the report.
        findViewById<LinearLayout>(R.id.llRestart).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.restart()
            finish()
        }
        // Moves DalvaLorManager to the next link, then closes the report.
        findViewById<LinearLayout>(R.id.llNext).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.nextLink()
            finish()
        }
        // Only COMPLETE is handled, resetting the flag and icon so the next tap starts playback
        // again.
        mediaPlayerManager.setOnStateChangedListener { state, i ->
            if (state == MediaPlayerManager.State.COMPLETE){
                playing = false
                findViewById<ImageView>(R.id.ivPlayer).setImageResource(R.drawable.speaking_end_play)
            }
        }
    }

    /**
     * The parent handles back first, then the button sound plays and the close event is logged.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AudioEffectPlayer.playReportButton()
        logCloseModuleEvent()
    }


    override fun onDestroy() {
        super.onDestroy()
        mediaPlayerManager.release()
    }

    override fun onStop() {
        super.onStop()
        mediaPlayerManager.stop()
    }

    override fun startObserver() {
        super.startObserver()
        // Any emitted value dismisses the loading view; the value itself is not checked.
        mViewModel.mHasUploadSuccessLiveData.observe(this) {
            dismissLoading()
        }
    }

    /**
     * Upload errors reported by the base class are turned into a failure dialog here.
     */
    override fun onError(e: Exception) {
        super.onError(e)
        handleSubmitFailed(e)
    }
    /**
     * 处理报告上传失败的情况
     * @param e 异常
     */
    private fun handleSubmitFailed(e: Exception) {
        // Only an ApiException with error code 80020015 shows the answer-timeout dialog; any other
        // ApiException, and any other exception type, shows the retry dialog.
        if (e is ApiException) {
            if (e.errorCode != 80020015) {
                showSubmitTimeOutDialog()
            } else {
                showAnswerTimeOutDialog()
            }
        } else {
            showSubmitTimeOutDialog()
        }
    }

    private fun showSubmitTimeOutDialog() {
        val title = getString(R.string.upload_failure_title)
        val cancel = getString(R.string.upload_failure_content)
        val content = getString(R.string.upload_failure_restart)
        // The upload_failure_content text goes in the cancel slot and the restart text on the
        // right button.
        val dialogFragment = CommonDialogFragment.newInstance(title, cancel, right = content)
        dialogFragment.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            // Left button gives up: closes the dialog and the report screen.
            override fun leftClick() {
                dialogFragment.dismissDialog()
                finish()
            }

            // Right button retries the upload; it does not call showLoading again.
            override fun rightClick() {
                dialogFragment.dismissDialog()
                mViewModel.uploadLinkStudyReport()
            }
        })
        dialogFragment.show(supportFragmentManager)
    }

    /**
     *  答案上传超时的提示弹窗
     */
    private fun showAnswerTimeOutDialog() {
        val title = getString(R.string.upload_failure_due_to_answer_timeout)
        val cancel = getString(R.string.upload_failure_i_know)
        val dialogFragment = CommonDialogFragment.newInstance("", title, right = cancel)
        dialogFragment.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            // Only dismisses the loading view; the dialog itself is not dismissed here.
            override fun leftClick() {
                dismissLoading()
            }

            // Closes the dialog and leaves the report screen without retrying.
            override fun rightClick() {
                dialogFragment.dismissDialog()
                finish()
            }
        })
        dialogFragment.show(supportFragmentManager)
    }

}
