/*
 * Shows the closing screen of a word link, uploads its study report and lets the learner restart
 * or move to the next link. On start, initData plays a sound, shows a loading indicator and asks
 * the view model to upload the report. The observer set in startObserver drops the loading
 * indicator when the report LiveData emits, and errors reaching onError lead to one of two failure
 * dialogs. initView reads the current link and its resources lazily from DalvaLorManager, picks a
 * two- or three-card layout and loads local image files into the card slots by index.
 */
package com.melledor.hippo.ui.mycourse.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import app.net.ApiException
import app.config.AudioEffectPlayer
import app.download.FileUtils
import app.oss.analytics.UmengAnalytics
import app.dalvalor.DalvaLorManager
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.LessonResourceDetailBean
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.DalvaLorEndViewModel
import java.io.File

/**
 * 词库结束页面 for android
 */
class WordEndActivity : ACZBaseVMActivity<DalvaLorEndViewModel>() {

    /**
     * Both values are read lazily, on first use in initView or backActionRecord, so they reflect
     * whatever link DalvaLorManager holds at that moment.
     */
    private val mCurrentLinkData by lazy { DalvaLorManager.currentLinkData }
    private val mLessonResourceData by lazy { DalvaLorManager.currentLinkResourceData }

    /**
     * After the base handling, every error reaching this method goes to handleSubmitFailed, which
     * chooses the dialog.
     */
    override fun onError(e: Exception) {
        super.onError(e)
        handleSubmitFailed(e)
    }

    /**
     * needFinish = false keeps the page open; the loading indicator stays until the report
     * LiveData emits or the answer-timeout dialog's left button dismisses it.
     */
    override fun initData() {
        AudioEffectPlayer.playReport()
        showLoading(needFinish = false)
        mViewModel.uploadLinkStudyReport()
    }

    override fun initView() {

        findViewById<TitleBar>(R.id.tbTitleBar).setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                onBackPressed()
            }
        })
        // Gathers local files for every picUrl of every resource, in order; urls for which
        // getHippoFileOrLog returns null are skipped, so indices shift: with urls a, b, c where b
        // has no file, fileList holds the files for a and c.
        val fileList = ArrayList<File>()
        mLessonResourceData.forEach { resource ->
            resource.picUrls.forEach {
                FileUtils.getHippoFileOrLog(mCurrentLinkData.courseDetailId, it)?.let(fileList::add)
            }
        }


        val ivArrays = ArrayList<ImageView>()
        // The layout depends on the resource count, not the file count: one or two resources use
        // the two-card layout (one resource fills only its first slot), while three, more, or zero
        // use the three-card layout.
        when (mLessonResourceData.size) {
            1 -> {
                val clTwoCard = findViewById<ConstraintLayout>(R.id.clTwoCard)
                clTwoCard.visibility = View.VISIBLE
                val ivTwoCardOne = findViewById<ImageView>(R.id.ivTwoCardOne)
                ivArrays.add(ivTwoCardOne)
            }

            2 -> {
                val clTwoCard = findViewById<ConstraintLayout>(R.id.clTwoCard)
                clTwoCard.visibility = View.VISIBLE
                val ivTwoCardOne = findViewById<ImageView>(R.id.ivTwoCardOne)
                ivArrays.add(ivTwoCardOne)
                val ivTwoCardTwo = findViewById<ImageView>(R.id.ivTwoCardTwo)
                ivArrays.add(ivTwoCardTwo)
            }

            3 -> {
                val clThreeCard = findViewById<ConstraintLayout>(R.id.clThreeCard)
                clThreeCard.visibility = View.VISIBLE
                val ivThreeCardOne = findViewById<ImageView>(R.id.ivThreeCardOne)
                ivArrays.add(ivThreeCardOne)

                val ivThreeCardTwo = findViewById<ImageView>(R.id.ivThreeCardTwo)
                ivArrays.add(ivThreeCardTwo)

                val ivThreeCardThree = findViewById<ImageView>(R.id.ivThreeCardThree)
                ivArrays.add(ivThreeCardThree)
            }

            else -> {
                val clThreeCard = findViewById<ConstraintLayout>(R.id.clThreeCard)
                clThreeCard.visibility = View.VISIBLE
                val ivThreeCardOne = findViewById<ImageView>(R.id.ivThreeCardOne)
                ivArrays.add(ivThreeCardOne)

                val ivThreeCardTwo = findViewById<ImageView>(R.id.ivThreeCardTwo)
                ivArrays.add(ivThreeCardTwo)

                val ivThreeCardThree = findViewById<ImageView>(R.id.ivThreeCardThree)
                ivArrays.add(ivThreeCardThree)
            }
        }

        //加载图片
        if (fileList.size >= 1) {
            // Slot i gets fileList[i]: with five files and three slots only the first three are
            // shown, and a slot with no matching file keeps its layout content.
            ivArrays.forEachIndexed { index, imageView ->
                fileList.getOrNull(index)?.let { ImageLoader.loadFile(this, imageView, it) }
            }
        }

        // Both buttons are debounced and only play a sound and hand control to DalvaLorManager;
        // this activity does not finish itself here.
        findViewById<LinearLayout>(R.id.llRestart).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.restart()
        }
        findViewById<LinearLayout>(R.id.llNext).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.nextLink()
        }
    }

    /**
     * Only an ApiException with code 80020015 selects the answer-timeout dialog; any other code,
     * and any non-ApiException, selects the resubmit dialog.
     */
    private fun handleSubmitFailed(e: Exception) {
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

    override fun provideViewModel(): Class<DalvaLorEndViewModel> {
        return DalvaLorEndViewModel::class.java
    }

    /**
     * The title bar's left button also lands here; super runs first, so the sound and analytics
     * event fire after the page begins closing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AudioEffectPlayer.playReportButton()
        backActionRecord()

    }

    /**
     * Reports the current link's type as a string under module_id.
     */
    private fun backActionRecord() {
        UmengAnalytics.trackEventWithParams(
            this,
            "btn_close_module",
            mapOf(
                "module_id" to mCurrentLinkData.type.toString()
            )
        )
    }

    override fun startObserver() {
        super.startObserver()
        // Any emission dismisses the loading indicator; the emitted value is ignored.
        mViewModel.mUploadLinkStudyReportLiveData.observe(this, Observer {
            dismissLoading()
        })

    }

    /**
     * Empty title; only the right button's text is set.
     */
    private fun showAnswerTimeOutDialog() {
        val message = resources.getString(R.string.upload_failure_due_to_answer_timeout)
        val rightText = resources.getString(R.string.upload_failure_i_know)
        val dialog = CommonDialogFragment.newInstance(
            content = message,
            title = "",
            right = rightText
        )
        // In this dialog the left button only drops the loading and the right button closes the
        // page without resending.
        dialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            override fun leftClick() {
                dismissLoading()
            }

            override fun rightClick() {
                dialog.dismissDialog()
                finish()
            }
        })
        dialog.show(supportFragmentManager)
    }

    //学习汇报提交失败弹窗
    private fun showSubmitTimeOutDialog() {
        val title = resources.getString(R.string.upload_failure_title)
        val content = resources.getString(R.string.upload_failure_content)
        val rightText = resources.getString(R.string.upload_failure_restart)
        val dialog = CommonDialogFragment.newInstance(
            content = content,
            title = title,
            right = rightText
        )
        // The right button resends the report without calling showLoading, so no indicator shows
        // during the retry, and a new failure opens a new dialog.
        dialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            override fun leftClick() {
                dialog.dismissDialog()
                finish()
            }

            override fun rightClick() {
                dialog.dismissDialog()
                mViewModel.uploadLinkStudyReport()
            }
        })
        dialog.show(supportFragmentManager)
    }

    /**
     * Supplies the layout that holds the title bar, both card layouts and the two buttons looked
     * up in initView.
     */
    override fun bindLayout(): Int {
        return R.layout.activity_word_end
    }
}
