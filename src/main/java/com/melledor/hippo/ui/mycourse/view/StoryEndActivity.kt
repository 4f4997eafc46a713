/*
 * Shows the end screen of a story link and uploads its study report. On start it plays the report
 * sound, loads the local cover file, shows loading and asks StoryViewModel to upload. Any emission
 * of mHasUploadSuccessLiveData hides the loading. Errors reach onError, which picks one of two
 * dialogs, and the retry dialog calls the same upload again. The restart and next buttons hand
 * control to DalvaLorManager and close this screen.
 */
package com.melledor.hippo.ui.mycourse.view

import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import app.config.AudioEffectPlayer
import app.net.ApiException
import app.download.FileUtils
import app.oss.analytics.UmengAnalytics
import app.dalvalor.DalvaLorManager
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.viewmodel.StoryViewModel

class StoryEndActivity : ACZBaseVMActivity<StoryViewModel>() {

    /**
     * Read once when the activity is built, then used with the cover URL to find the cover file on
     * disk.
     */
    private var courseDetailId = DalvaLorManager.courseDetailId
    private var coverImgUrl = ""

    override fun bindLayout(): Int {
        return R.layout.activity_story_end
    }


    /**
     * Only an ApiException with error code 80020015 gets the answer-timeout dialog. Every other
     * exception, including ApiException with any other code, gets the retry dialog.
     */
    private fun handleSubmitFailed(e: Exception) {
        if (e is ApiException) {
            if (e.errorCode != 80020015) {
                showSubmitTimeOutDialog()
            } else {
                showAnswerTimeOutDialog() //答题超时
            }
        } else {
            showSubmitTimeOutDialog()
        }
    }


    /**
     * The base class handles the error first, then it is turned into one of the two dialogs.
     */
    override fun onError(e: Exception) {
        super.onError(e)
        handleSubmitFailed(e)
    }

    override fun initData() {
        AudioEffectPlayer.playReport()
        coverImgUrl = intent.getStringExtra("course_cover") ?: ""
        ImageLoader.loadFileWithRadius(
            this@StoryEndActivity,
            findViewById<ImageView>(R.id.ivCover),
            10f,
            FileUtils.getHippoFileOrLog(courseDetailId, coverImgUrl)
        )
        // Loading stays up until the observer set in startObserver sees the upload result.
        showLoading(needFinish = false)
        mViewModel.uploadLinkStudyReport()
    }


    override fun initView() {
        findViewById<TitleBar>(R.id.titleBar).setOnLeftViewClick(object :
            TitleBar.OnLeftViewClick {
            override fun leftClick() {
                onBackPressed()
            }
        })

        findViewById<LinearLayout>(R.id.llRestart).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            // DalvaLorManager is told to restart before finish, so the change is made while this
            // screen closes.
            DalvaLorManager.restart()
            finish()
        }
        findViewById<LinearLayout>(R.id.llNext).setDebouncedClickListener {
            AudioEffectPlayer.playReportButton()
            DalvaLorManager.nextLink()
            finish()
        }

        // 封面按 3:4 比例适配可用空间
        findViewById<ImageView>(R.id.ivCover).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Runs once the cover has real sizes, then unregisters itself, so setting layoutParams
            // does not trigger it again. For example, width 300 and height 500 give 300*4/3 = 400,
            // which is not above 500, so the height becomes 400. Width 600 and height 400 give 800
            // > 400, so the width becomes 400*3/4 = 300. Integer division drops any remainder.
            override fun onGlobalLayout() {
                val params = findViewById<ImageView>(R.id.ivCover).layoutParams
                if (findViewById<ImageView>(R.id.ivCover).width * 4 / 3 > findViewById<ImageView>(
                        R.id.ivCover
                    ).height
                ) {
                    params.width = findViewById<ImageView>(R.id.ivCover).height * 3 / 4
                } else {
                    params.height = findViewById<ImageView>(R.id.ivCover).width * 4 / 3
                }

                findViewById<ImageView>(R.id.ivCover).layoutParams = params
                findViewById<ImageView>(R.id.ivCover).viewTreeObserver.removeOnGlobalLayoutListener(
                    this
                )
            }
        })

    }


    override fun provideViewModel(): Class<StoryViewModel> {
        return StoryViewModel::class.java
    }

    /**
     * Logs the close event with the current link's type as module_id.
     */
    private fun backActionRecord() {
        UmengAnalytics.trackEventWithParams(
            this@StoryEndActivity, "btn_close_module",
            mapOf("module_id" to DalvaLorManager.currentLinkData.type.toString())
        )
    }

    override fun onBackPressed() {
        // The default back handling runs first, then the sound plays and the close event is
        // logged.
        super.onBackPressed()
        AudioEffectPlayer.playReportButton()
        backActionRecord()
    }

    override fun startObserver() {
        super.startObserver()
        // The emitted value is ignored, and any emission just hides the loading.
        mViewModel.mHasUploadSuccessLiveData.observe(this, Observer { it1 ->
            dismissLoading()
        })
    }

    private fun showSubmitTimeOutDialog() {
        val tipDialog =
            CommonDialogFragment.newInstance(
                getString(R.string.upload_failure_title),
                getString(R.string.upload_failure_content),
                right = getString(R.string.upload_failure_restart)
            )
        // Left closes the dialog and the screen. Right closes the dialog and calls the upload
        // again without showing loading first.
        tipDialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            override fun leftClick() {
                tipDialog.dismissDialog()
                finish()
            }

            override fun rightClick() {
                tipDialog.dismissDialog()
                mViewModel.uploadLinkStudyReport()
            }
        })
        tipDialog.show(

            supportFragmentManager
        )
    }

    private fun showAnswerTimeOutDialog() {
        val tipDialog =
            CommonDialogFragment.newInstance(
                "",
                getString(R.string.upload_failure_due_to_answer_timeout),
                right = getString(R.string.upload_failure_i_know)
            )
        tipDialog.setOnViewClick(object : CommonDialogFragment.OnViewClick {
            override fun leftClick() {
                dismissLoading()
            }

            // Closes the dialog and leaves the screen, with no retry offered.
            override fun rightClick() {
                tipDialog.dismissDialog()
                finish()
            }
        })
        tipDialog.show(

            supportFragmentManager
        )
    }


}
