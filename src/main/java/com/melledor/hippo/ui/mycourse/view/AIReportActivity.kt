/*
 * Shows one lesson's AI report, loaded by the current course detail id from DalvaLorManager. Its
 * single observer fills the views, stores the report for the publish and share taps, sets the
 * publish button and may open the coin dialog. When that dialog closes, addCoin runs, and the
 * returned total replaces the shown coins. A "share_success" event sends feedback with the class
 * schedule and course detail ids.
 */
package com.melledor.hippo.ui.mycourse.view

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.dalvalor.DalvaLorManager
import app.download.LiveEventBus2
import app.download.ToastUtil
import app.net.ApiException
import app.oss.analytics.UmengAnalytics
import app.utils2.ImageLoader
import app.utils2.QrCodeBitmaps
import app.utils2.ScreenUtils
import app.utils2.setDebouncedClickListener
import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.ShareDialogFragment
import com.melledor.common.entity.AIReportData
import com.melledor.common.widget.StarBar
import com.melledor.common.widget.TitleBar
import com.melledor.hippo.R
import com.melledor.hippo.ui.mycourse.dialog.GameCoinDialog
import com.melledor.hippo.ui.mycourse.viewmodel.ReportViewModel
import com.melledor.mvx.BaseDialogFragment
import wechat.api.WechatShare

/**
 * 单课AI报告 (section 210): the lesson's stars and coins, the reading work to publish to the works
 * wall, and sharing. The lesson's stars (at most 3) come as coins through GameCoinDialog.
 */
class AIReportActivity : ACZBaseVMActivity<ReportViewModel>() {

    /**
     * Stays null until the first report arrives. The publish and share taps do nothing while it is
     * null.
     */
    private var mReportData: AIReportData? = null

    override fun provideViewModel() = ReportViewModel::class.java

    override fun bindLayout() = R.layout.activity_ai_report

    override fun initView() {
        findViewById<TitleBar>(R.id.titleBar).setTitle(DalvaLorManager.getLessonEnName())
        findViewById<TextView>(R.id.tvPublish).setDebouncedClickListener {
            mReportData?.let { mViewModel.publishAIReport(it.reportId) }
        }
        findViewById<LinearLayout>(R.id.llShare).setDebouncedClickListener {
            val data = mReportData ?: return@setDebouncedClickListener
            val fragment = ShareDialogFragment.newInstance()
            fragment.setOnViewClick(object : ShareDialogFragment.OnViewClick {
                override fun onPyqClick() {
                    UmengAnalytics.trackEvent(this@AIReportActivity, "btn_share_moment_ai_report")
                    // Both share targets send the same QR URL, cover and English name. Only the
                    // Moments flag and the tracked event differ.
                    WechatShare.shareUrl(mContext, true, data.qrCodeUrl, data.coverImage, data.enName)
                }

                override fun onChatClick() {
                    UmengAnalytics.trackEvent(this@AIReportActivity, "btn_share_friends_ai_report")
                    WechatShare.shareUrl(mContext, false, data.qrCodeUrl, data.coverImage, data.enName)
                }
            })
            fragment.show(supportFragmentManager)
        }
    }

    override fun initData() {
        // The loading view stays until the first value arrives. It is dismissed even when that
        // value is null.
        showLoading()
        mViewModel.getAIReportData(DalvaLorManager.getCourseDetailId())
    }

    override fun startObserver() {
        super.startObserver()
        mViewModel.mAIReportDataLiveData.observe(this, Observer {
            dismissLoading()
            // A null report leaves the views empty and mReportData unchanged.
            mReportData = it ?: return@Observer
            ImageLoader.loadUrlWithRadius(mContext, findViewById(R.id.ivCover), 10f, it.coverImage)
            ImageLoader.loadUrl(mContext, findViewById(R.id.ivHeadPic), it.userInfo.portrait)
            findViewById<TextView>(R.id.tvEnName).text = it.userInfo.enName
            findViewById<StarBar>(R.id.sbStar).setStarMark(it.starCnt)
            findViewById<TextView>(R.id.tvCoin).text = it.coinCnt.toString()
            // The QR code is drawn as a bitmap 72 dp square.
            ImageLoader.loadBitmap(mContext, findViewById<ImageView>(R.id.ivQRCode),
                QrCodeBitmaps.createQrBitmap(it.qrCodeUrl, ScreenUtils.dp2px(72f), ScreenUtils.dp2px(72f)))
            // Only an unpublished reading work can go to the works wall.
            findViewById<TextView>(R.id.tvPublish).visibility =
                if (it.reportId > 0 && it.published == 0) View.VISIBLE else View.GONE
            // The dialog opens after tvCoin holds the report's count, since it adds to that number
            // and flies toward that view.
            showCoinDialog(it)
        })
        mViewModel.mAddCoinLiveData.observe(this, Observer {
            // The server's total after adding replaces the animated sum.
            findViewById<TextView>(R.id.tvCoin).text = it.coinCnt.toString()
        })
        mViewModel.mPublishAIReportLiveData.observe(this, Observer {
            if (it) {
                ToastUtil.showIconToast(getString(R.string.ai_report_published))
                findViewById<TextView>(R.id.tvPublish).visibility = View.GONE
            }
        })
        LiveEventBus2.get().with("share_success").observe(this, Observer<Any> {
            //分享成功反馈
            mViewModel.shareFeedBack(DalvaLorManager.getClassSchId(), DalvaLorManager.getCourseDetailId())
        })
    }

    /**
     * The coins fly to the coin count; they are added on the server when the dialog closes. A
     * report that has paid its coins once (coinAdded) pays nothing more.
     */
    private fun showCoinDialog(data: AIReportData) {
        // For example, starCnt 5 gives 3 coins, and starCnt 0 gives no dialog. A report with
        // coinAdded 1 gets no dialog at any star count.
        val starNum = data.starCnt.coerceAtMost(3)
        if (starNum <= 0 || data.coinAdded == 1) return
        GameCoinDialog.newInstance(starNum, 3)
            .setEndView(findViewById<TextView>(R.id.tvCoin))
            .addOnCoinAddListener { addNum ->
                findViewById<TextView>(R.id.tvCoin).text = "${data.coinCnt + addNum}"
            }
            .setOnDismissListener(object : BaseDialogFragment.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    // Always adds starNum on the server, however many coins were animated before
                    // the dialog closed.
                    mViewModel.addCoin(starNum, data.courseDetailId, DalvaLorManager.getCurrentLinkData().id)
                }
            })
            .show(supportFragmentManager)
    }

    override fun onError(e: Exception) {
        super.onError(e)
        if (e is ApiException) {
            ToastUtil.showIconToast(e.errorMessage)
        }
    }
}
