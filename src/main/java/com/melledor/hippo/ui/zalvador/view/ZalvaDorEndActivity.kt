/*
 * Shows the end screen after a picture book finishes: it plays a closing sound, shows the book's
 * cached cover sized to 3:4, and lets the reader share their report. Intent extras fill the fields
 * in initData. The share button is visible only for the reader's own report and opens a dialog;
 * both dialog choices ask the view model for share info and record the chosen target in
 * isSharePyq. The observer set up in startObserver reads that flag when the share info arrives, to
 * pick the share target and the title text.
 */
package com.melledor.hippo.ui.zalvador.view

import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver

import androidx.lifecycle.Observer

import app.config.AudioEffectPlayer
import app.config.UserSession
import app.download.FileUtils
import app.utils2.ImageLoader
import wechat.api.WechatShare

import com.melledor.common.base.ACZBaseVMActivity
import com.melledor.common.dialog.ShareDialogFragment
import com.melledor.common.entity.ReportShareInfo
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import kotlinx.android.synthetic.main.activity_replay_end.*

class ZalvaDorEndActivity : ACZBaseVMActivity<ZalvadorViewModel>() {

    // Set to true by onPyqClick and false by onChatClick; the share-info observer reads it when it
    // builds the share.
    private var isSharePyq = false
    private var reportId = 0
    private var isSelf = false
    private var coverUrl: String? = null
    private var zalvaDorId = 0

    override fun initData() {
        AudioEffectPlayer.playTheEnd()
        isSelf = intent.getBooleanExtra("is_self_report", false)
        // Defaults to 0 when the extra is absent and is passed unchanged to reportShare.
        reportId = intent.getIntExtra("report_id", 0)
        // Together with the cover URL this locates the cached cover file.
        zalvaDorId = intent.getIntExtra("pic_book_id", 0)
        coverUrl = intent.getStringExtra("course_cover")
        // Only the reader's own report can be shared, so other reports never reach the share flow.
        tvShare.visibility = if (isSelf) View.VISIBLE else View.GONE
        // A missing cover extra becomes an empty string, and nothing is loaded when no cached file
        // comes back.
        val file = FileUtils.getHippoCacheFile(zalvaDorId, coverUrl ?: "")
        if (file != null) {
            ImageLoader.loadFileWithRadius(this, ivCover, 20f, file)
        }
        // Fit the cover to a 3:4 aspect ratio within its laid-out bounds
        ivCover.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val layoutParams = ivCover.layoutParams
                    // Integer math: for a 300x500 view, 400 is not above 500, so the height
                    // shrinks to 400; for 600x600, 800 > 600, so the width shrinks to 450.
                    if (ivCover.width * 4 / 3 > ivCover.height) {
                        layoutParams.width = ivCover.height * 3 / 4
                    } else {
                        layoutParams.height = ivCover.width * 4 / 3
                    }
                    ivCover.layoutParams = layoutParams
                    // Removed after the first pass, because assigning layoutParams triggers
                    // another layout and would otherwise shrink the view again.
                    ivCover.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
    }

    override fun initView() {
        tvShare.setOnClickListener {
            val fragment = ShareDialogFragment.newInstance()
            fragment.show(supportFragmentManager)
            fragment.setOnViewClick(object : ShareDialogFragment.OnViewClick {
                override fun onPyqClick() {
                    // Both choices make the same request and differ only in the flag set next.
                    mViewModel!!.reportShare(reportId)
                    isSharePyq = true
                }

                override fun onChatClick() {
                    mViewModel!!.reportShare(reportId)
                    isSharePyq = false
                }
            })
        }
    }

    override fun provideViewModel(): Class<ZalvadorViewModel> {
        return ZalvadorViewModel::class.java!!
    }

    override fun startObserver() {
        super.startObserver()
        // Each emitted ReportShareInfo triggers one share. A fixed channel id and the session's
        // referrer id are appended to the link, an empty thumbnail falls back to the cover URL,
        // and only the pyq target gets the description joined to the title.
        mViewModel!!.reportShareInfo().observe(this, Observer<ReportShareInfo> { reportShareInfo ->
            WechatShare.shareUrl(
                mContext,
                isSharePyq,
                reportShareInfo.jumpUrl + "&channelId=23533&referrerId=" + UserSession.getReferrerId(),
                if (TextUtils.isEmpty(reportShareInfo.thumbUrl)) coverUrl.toString() else reportShareInfo.thumbUrl,
                if (isSharePyq) reportShareInfo.title + "," + reportShareInfo.description else reportShareInfo.title,
                reportShareInfo.description
            )
        })
    }

    override fun bindLayout(): Int {
        return R.layout.activity_replay_end
    }
}
