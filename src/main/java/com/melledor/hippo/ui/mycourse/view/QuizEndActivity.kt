/*
 * Shows the end-of-quiz report screen: on start it plays a sound, draws stars from the current
 * study report held by DalvaLorManager, and uploads that report through DalvaLorEndViewModel with
 * a loading indicator. The upload result arrives through a LiveData observed in startObserver,
 * which closes the loading indicator, while any error arriving through onError opens one of two
 * failure dialogs. The Done and Restart buttons hand control back to DalvaLorManager. Leaving
 * through back also sends an analytics event.
 */
package com.melledor.hippo.ui.mycourse.view

import android.widget.LinearLayout
import androidx.lifecycle.Observer
import kotlin.math.roundToInt
import app.config.AudioEffectPlayer
import app.dalvalor.DalvaLorManager
import app.net.ApiException
import app.oss.analytics.UmengAnalytics
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.widget.StarBar
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.DalvaLorEndViewModel

class QuizEndActivity : ACZBaseVMActivity<DalvaLorEndViewModel>() {

    /**
     * Every error reaching this activity goes through the base handling and then into
     * handleSubmitFailed, so each one ends with one of the two upload dialogs being shown.
     */
    override fun onError(e: Exception) {
        super.onError(e)
        handleSubmitFailed(e)
    }
    override fun bindLayout(): Int = R.layout.activity_quiz_end

    override fun initData() {
        AudioEffectPlayer.playReport()

        // With no current report, the star bar keeps its layout default, but the upload below
        // still starts.
        DalvaLorManager.instance.currentLinkStudyReport?.let { report ->

            val sbStarBar = findViewById<StarBar>(R.id.sbStar)
            val questionCount = report.questions?.size ?: 0
            // Float division, so partial scores stay fractional, e.g. 7 stars over 4 questions
            // gives 1.75. With no questions it yields NaN, which shows no stars.
            val starCount = report.starCnt.toFloat() / questionCount
            // Rounds to the nearest whole star, so an average of 1.75 marks 2 stars.
            val level = if (starCount.isNaN()) 0 else starCount.roundToInt()
            sbStarBar.setStarMark(level)
        }

        // The loading indicator stays up until the upload LiveData emits and startObserver
        // dismisses it.
        showLoading(needFinish = false)
        mViewModel.uploadLinkStudyReport()
    }

    override fun initView() {
        findViewById<TitleBar>(R.id.tbTitleBar).setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                // Handle back button click
                onBackPressed() // Close the activity on back press
            }
        })

        // Debounced so a quick double tap does not advance to the next link twice.
        this.findViewById<LinearLayout>(R.id.llDone).setDebouncedClickListener {
            AudioEffectPlayer.playGameDone()
            DalvaLorManager.instance.nextLink()
        }


        this.findViewById<LinearLayout>(R.id.llRestart).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.instance.restart()
        }
    }

    override fun provideViewModel(): Class<DalvaLorEndViewModel> = DalvaLorEndViewModel::class.java

    override fun startObserver() {
        super.startObserver()
        //上传学习记录
        mViewModel.mUploadLinkStudyReportLiveData.observe(this, Observer {
            dismissLoading()
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AudioEffectPlayer.playReportButton()

        // The title bar's left click also calls onBackPressed, so both the system back and the
        // title-bar arrow play this sound and send this event.
        backActionRecord()
    }

    private fun backActionRecord() {
        val linkType = DalvaLorManager.instance.currentLinkData.type
        // The link type is sent as text under module_id, and the value is read when the user
        // leaves.
        UmengAnalytics.trackEventWithParams(
            this, "btn_close_module", mapOf(
                "module_id" to linkType.toString()
            )
        )
    }

    private fun handleSubmitFailed(e: Exception) {
        if(e is ApiException){
            // Only this one API error code leads to the single-button dialog that closes the
            // screen. Every other ApiException, and every non-API exception, gets the retry
            // dialog.
            if(e.errorCode == 80020015){
                showAnswerTimeOutDialog()
            }else{
                showSubmitTimeOutDialog()
            }
        }else{
            showSubmitTimeOutDialog()
        }
    }

    private fun showAnswerTimeOutDialog(){
        val content = resources.getString(R.string.upload_failure_due_to_answer_timeout)
        val button = resources.getString(R.string.upload_failure_i_know)
        val dialog = CommonDialogFragment.newInstance("", content, right = button)
        dialog.apply {
            setOnViewClick(object : CommonDialogFragment.OnViewClick {
                override fun leftClick() {
                    dismissLoading()
                }

                // Closes the dialog and then the whole activity, without trying the upload again.
                override fun rightClick() {
                    dialog.dismissDialog()
                    finish()

                }
            })
            show(supportFragmentManager)
        }
    }

    private fun showSubmitTimeOutDialog(){
        val title = resources.getString(R.string.upload_failure_title)
        val content = resources.getString(R.string.upload_failure_content)
        val button = resources.getString(R.string.upload_failure_restart)
        val dialog = CommonDialogFragment.newInstance(title, content, right = button)
        dialog.apply {
            setOnViewClick(object : CommonDialogFragment.OnViewClick {
                override fun leftClick() {
                    dialog.dismissDialog()
                    finish()
                }

                // Sends the same report again, and a success is handled once more by the observer
                // in startObserver.
                override fun rightClick() {
                    dialog.dismissDialog()
                    mViewModel.uploadLinkStudyReport()

                }
            })
            show(supportFragmentManager)
        }
    }
}
