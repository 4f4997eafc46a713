/*
 * Shows a picture book's cover, title and star rating, and drives one button that first offers a
 * download and later a play action. initView reads the ids and display data from intent extras,
 * and initData asks the view model to load the resource. The observers in startObserver then
 * react: two streams fill the lateinit beans, needDownload picks the download or play state, and
 * the start, progress, success and failure streams swap the button and the progress ring.
 */
package com.melledor.hippo.ui.zalvador.view

import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.download.ToastUtil
import app.log.ErrorLogUtil
import app.net.ApiException
import app.oss.analytics.UmengAnalytics as AnalyticsUtil
import app.utils2.ImageLoader
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.CommonDialogFragment
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.common.widget.CircleProgress
import com.melledor.common.widget.StarBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import kotlinx.android.synthetic.main.activity_read_replay.*

class ZalvaDorDownloadActivity : ACZBaseVMActivity<ZalvadorViewModel>() {
    private var mType = 0
    private var isSelf = false
    private var mZalvadorId = 1
    private var mReportId = 1
    private var mCoverUrl = ""
    private var mCourseName = ""
    private var mStarCount = 0
    private val mHandler = Handler()
    // Set only by the LiveData observers. The download click checks isInitialized first, but the
    // play click and the retry dialog read both beans directly.
    private lateinit var zalvaDorResource: ZalvaDorResourceBean
    private lateinit var reportDetailBean: ReportDetailBean
    var state: Int = 1
    // Holds the latest percentage pushed by the view model, which is then forwarded to the ring.
    var downloadProgress: Int = 0

    override fun initView() {
        mType = intent.getIntExtra("pic_book_type", 0) //绘本类型
        isSelf = intent.getBooleanExtra("is_self_report", false)
        mZalvadorId = intent.getIntExtra("pic_book_id", 0)
        mCourseName = intent.getStringExtra("course_name")
        mCoverUrl = intent.getStringExtra("course_cover")
        mStarCount = intent.getIntExtra("course_star_count", 0)
        mReportId = intent.getIntExtra("report_id", 0)
        ImageLoader.loadUrlWithRadius(this, ivCover, 20f, mCoverUrl)
        sbStar.setStarMark(mStarCount)
        tvCourseTitle.text = mCourseName
        // Fits the cover to a 3:4 width-to-height box using integer math. For example, 300x500
        // gives 300*4/3=400, which is below 500, so the height becomes 400. A 300x300 cover has
        // 400 above 300, so the width becomes 300*3/4=225.
        ivCover.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val layoutParams: ViewGroup.LayoutParams = ivCover.layoutParams
                if(( ivCover.width * 4/3 > ivCover.height)) {
                    layoutParams.width = ivCover.height * 3 / 4
                }else {
                    layoutParams.height = ivCover.width * 4 / 3
                }
                ivCover.layoutParams = layoutParams
                // The listener is removed after the first pass, so the layoutParams change it
                // makes does not resize the cover again on the next layout.
                ivCover.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun initData() {
        mViewModel.loadZalvaDorInfo(mType, mReportId, mZalvadorId)
    }

    override fun bindLayout(): Int {
        return R.layout.activity_read_replay
    }
    override fun provideViewModel(): Class<ZalvadorViewModel> {
        return ZalvadorViewModel::class.java
    }

    override fun startObserver() {
        super.startObserver()
         mViewModel.run {
             zalvaDorResourceLiveData().observe(this@ZalvaDorDownloadActivity, Observer {
                 zalvaDorResource = it
             })
             reportDetailLiveData().observe(this@ZalvaDorDownloadActivity, Observer {
                 reportDetailBean = it
             })
            // True means the resource still has to be fetched, so the button offers a download.
            // False goes straight to the play state.
            needDownloadLiveData().observe(this@ZalvaDorDownloadActivity, Observer {
                if(it) {
                    onClickDownload()
                } else {
                    onClickPlay()
                }
            })
             downloadStartLiveData().observe(this@ZalvaDorDownloadActivity, Observer {
                 ivDownloadPlay.visibility = View.GONE
                 rlDownLoading.visibility = View.VISIBLE
             })
             // Each progress tick rewrites the label, because the failure and download states
             // change it.
             downloadProgressLiveData().observe(this@ZalvaDorDownloadActivity, Observer {
                 tvDownloadState.text = "下载中.."
                 downloadProgress = it
                 circleProgress.setProgress(downloadProgress)
             })
             downloadSuccessLiveData().observe(this@ZalvaDorDownloadActivity, Observer {
                 tvDownloadState.text = "下载成功"
                 ivDownloadPlay.setBackgroundResource(R.drawable.zalvador_download_finish)
                 ivDownloadPlay.visibility = View.VISIBLE
                 rlDownLoading.visibility = View.GONE
                 // After a three-second pause on the finished icon, the button switches to play.
                 // The runnable goes through the Handler created on the activity's thread.
                 mHandler.postDelayed({onClickPlay()}, 3000)
             })
             // On failure the ring is reset to 0 and the download state comes back, so a manual
             // click also works. The dialog's right button retries at once with the stored beans,
             // and the left button does nothing.
             downloadFailedLiveData().observe(this@ZalvaDorDownloadActivity, Observer {
                 ToastUtil.showIconToast(getString(R.string.download_failed))
                 circleProgress.setProgress(0)
                 onClickDownload()
                 val title = resources.getString(R.string.upload_failure_title)
                 val content =
                     resources.getString(R.string.download_failure_content)
                 CommonDialogFragment.newInstance(title, content, right = "重试")
                     .setOnViewClick(object : CommonDialogFragment.OnViewClick{
                         override fun rightClick() {
                             mViewModel.downloadZalvaDor(mType, zalvaDorResource, reportDetailBean)
                         }

                         override fun leftClick() {
                         }

                     }).show(supportFragmentManager)

             })
         }
    }

    // Puts the button in download mode. A click does nothing until both beans have arrived. Once
    // they have, it logs an analytics event with the course id and starts the download through the
    // view model.
    private fun onClickDownload() {
        rlDownLoading.visibility = View.GONE
        tvDownloadState.text = "下载资源"
        ivDownloadPlay.visibility = View.VISIBLE
        ivDownloadPlay.setBackgroundResource(R.drawable.zalvador_download)
        // Each call rebinds the same view's click handler, so the handler set most recently by
        // this method or onClickPlay decides what a tap does.
        ivDownloadPlay.setDebouncedClickListener {
            if(::zalvaDorResource.isInitialized && ::reportDetailBean.isInitialized) {
                AnalyticsUtil.trackEventWithParams(
                    this@ZalvaDorDownloadActivity,
                    "btn_card_download",
                    mapOf("course_id" to reportDetailBean.courseDetail.courseId.toString())
                )
                mViewModel.downloadZalvaDor(mType, zalvaDorResource, reportDetailBean)
            }
        }
    }

    // Puts the button in play mode with an empty label. A tap logs the play event and opens
    // ZalvaDorStartActivity with the same type, ids and self-report flag this screen received.
    private fun onClickPlay() {
        tvDownloadState.text = ""
        ivDownloadPlay.visibility = View.VISIBLE
        rlDownLoading.visibility = View.GONE
        ivDownloadPlay.setBackgroundResource(R.drawable.zalvador_play)
        ivDownloadPlay.setDebouncedClickListener {
            AnalyticsUtil.trackEventWithParams(
                this@ZalvaDorDownloadActivity,
                "btn_card_play",
                mapOf("course_id" to reportDetailBean.courseDetail.courseId.toString())
            )
            val bundle =
                bundleOf(
                    "pic_book_type" to mType,
                    "pic_book_id" to mZalvadorId,
                    "report_id" to mReportId,
                    "is_self_report" to isSelf
                )
            val intent = Intent(this, ZalvaDorStartActivity::class.java)
            intent.putExtras(bundle)
            // A negative request code means no result is ever delivered back, so this behaves like
            // a plain startActivity.
            startActivityForResult(intent, -1)
        }
    }

    // After the base class handles the error, one specific API error code is also written to the
    // error log with fixed category values.
    override fun onError(e: Exception) {
        super.onError(e)
        if (e is ApiException) {
            if (e.errorCode == 80020010) {
                ErrorLogUtil.saveErrorLog(
                    4,
                    40001,
                    "80020010跟读作品不存在"
                )
            }
        }
    }
}
