/*
 * Closes a learning link: on setup it plays a report sound, sends the link's study report and
 * fills one or more picture cards from files listed in the current link's resource data. The card
 * layout is chosen by the number of resources, and each card takes the file at its own index. The
 * upload result arrives either through the view model's LiveData, which clears the loading state,
 * or through onError, which opens a dialog chosen by the error type. The restart and next buttons
 * hand control back to DalvaLorManager.
 */
package com.melledor.hippo.ui.mycourse.view

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.config.AudioEffectPlayer
import app.download.FileUtils
import app.oss.analytics.UmengAnalytics.trackEventWithParams
import app.net.ApiException
import app.dalvalor.DalvaLorManager
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.gyf.immersionbar.ImmersionBar
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.DalvaLorEndViewModel
import java.io.File

class LetterEndActivity : ACZBaseVMActivity<DalvaLorEndViewModel>() {

    override fun provideViewModel() = DalvaLorEndViewModel::class.java

    override fun bindLayout(): Int = R.layout.activity_letter_end

    override fun initData() {
        // Light status-bar text is set here, and the report upload starts when the screen opens,
        // before any button is pressed.
        AudioEffectPlayer.playReport()
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        //提交学习形成报告
        mViewModel.uploadLinkStudyReport()
    }

    override fun initView() {
        findViewById<TitleBar>(R.id.tbTitleBar).setOnLeftViewClick(object : TitleBar.OnLeftViewClick {
            override fun leftClick() {
                onBackPressed()
            }

        })

        // Holds one entry per resource, in resource order; an entry is null when the file lookup
        // finds nothing, so indexes still match the resource list.
        val mPics = arrayListOf<File?>()
        mLessonResourceData.forEach {
            mPics.add(FileUtils.getHippoFileOrLog(mCurrentLinkData.courseDetailId, it.completePicUrl))
        }
        val views = ArrayList<ImageView>()
        // Cards are chosen by count. With 1 resource only the second slot of the two-card layout
        // is used. With 2 both slots are used, and with 3 the three-card layout is used. Any other
        // count, including 0 or more than 3, also uses the three-card layout. For example, 5
        // resources fill three cards from indexes 0 to 2, and indexes 3 and 4 are never shown.
        when (mLessonResourceData.size) {
            1 -> {
                findViewById<ConstraintLayout>(R.id.clTwoCard).isVisible = true
                views.add(findViewById(R.id.ivTwoCardTwo))
            }
            2 -> {
                findViewById<ConstraintLayout>(R.id.clTwoCard).isVisible = true
                views.add(findViewById(R.id.ivTwoCardOne))
                views.add(findViewById(R.id.ivTwoCardTwo))
            }
            3 -> {
                findViewById<ConstraintLayout>(R.id.clThreeCard).isVisible = true
                views.add(findViewById(R.id.ivThreeCardOne))
                views.add(findViewById(R.id.ivThreeCardTwo))
                views.add(findViewById(R.id.ivThreeCardThree))
            }
            else -> {
                findViewById<ConstraintLayout>(R.id.clThreeCard).isVisible = true
                //如果大于3，截取前三个
                views.add(findViewById(R.id.ivThreeCardOne))
                views.add(findViewById(R.id.ivThreeCardTwo))
                views.add(findViewById(R.id.ivThreeCardThree))
            }
        }
        // Each view takes the picture at its own index; a picture not found leaves its card empty.
        if (mPics.size > 0) {
            views.forEachIndexed { index, imageView ->
                mPics.getOrNull(index)?.let { ImageLoader.loadFile(mContext, imageView, it) }
            }
        }


        findViewById<LinearLayout>(R.id.llRestart).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            //重置当前学习环节
            DalvaLorManager.restart()
        }
        findViewById<LinearLayout>(R.id.llNext).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            //去下一个学习环节
            DalvaLorManager.nextLink()
        }

    }

    override fun startObserver() {
        super.startObserver()
        // The loading state is cleared whatever Boolean arrives, so a false result does not open a
        // dialog here; failures only reach the dialogs through onError.
        mViewModel.mUploadLinkStudyReportLiveData.observe(this, Observer<Boolean> {
            dismissLoading()
        })
    }

    override fun onError(e: Exception) {
        super.onError(e)
        // The base handling runs first, then one of the two dialogs is shown for the same
        // exception.
        handleSubmitFailed(e)
    }

    private fun handleSubmitFailed(ex: Exception) {
        if (ex is ApiException) {
            // Only an ApiException with this exact code opens the answer-timeout dialog. Every
            // other exception, API or not, opens the retry dialog.
            if (ex.errorCode != 80020015) {
                //正常上传异常
                showSubmitTimeOutDialog()
            } else {
                //答题超时
                showAnswerTimeOutDialog()
            }
        } else {
            //正常上传异常
            showSubmitTimeOutDialog()
        }
    }

    //点击返回上报
    override fun onBackPressed() {
        super.onBackPressed()
        // Tracking runs after the base back handling, and it reads the cached link data that
        // initView already loaded.
        backActionRecord()
    }


    /**
     * This is read from DalvaLorManager on first use and kept, so later changes to the current
     * link are not seen here.
     */
    private val mCurrentLinkData by lazy {
        DalvaLorManager.currentLinkData
    }

    /**
     * This is the list whose size picks the card layout and whose items give the picture paths. It
     * is read once, like the link data above.
     */
    private val mLessonResourceData by lazy {
        DalvaLorManager.currentLinkResourceData
    }

    private fun backActionRecord() {
        trackEventWithParams(
            this, "btn_close_module", mapOf("module_id" to mCurrentLinkData.type.toString())
        )
    }

    private fun showAnswerTimeOutDialog() {
        val content = resources.getString(R.string.upload_failure_due_to_answer_timeout)
        val rightContent = resources.getString(R.string.upload_failure_i_know)
        // The dialog has no title and only the right button text is set. Pressing the right button
        // closes the dialog and finishes the screen.
        val dialog = CommonDialogFragment.newInstance("", content, right = rightContent)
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

    /**
     * 显示异常弹框
     */
    private fun showSubmitTimeOutDialog() {
        val title = resources.getString(R.string.upload_failure_title)
        val content = resources.getString(R.string.upload_failure_content)
        val rightContent = resources.getString(R.string.upload_failure_restart)
        // The right button retries the upload, so another failure comes back through onError and
        // shows this dialog again. The left button closes the dialog and leaves the screen.
        val dialog = CommonDialogFragment.newInstance(title, content, right = rightContent)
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
}
