/*
 * Shows a picture book's cover and then opens ZalvaDorPlayActivity. initView reads the launch
 * extras and registers the player listener, and initData asks the view model for the book resource
 * and a report detail. When the resource arrives, the first type-1 page supplies the cover image
 * and, if downloaded, the cover audio. That audio starts after 500 ms, and on COMPLETE or ERROR
 * the play screen opens 1 second later. Without the audio file, the play screen opens after 3
 * seconds.
 */
package com.melledor.hippo.ui.zalvador.view

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.ImageView
import androidx.core.os.bundleOf
import com.melledor.common.base.ACZBaseVMActivity
import app.download.FileUtils
import com.melledor.common.entity.ZalvaDorResourceBean
import com.melledor.common.entity.ReportDetailBean
import com.melledor.hippo.R
import com.melledor.hippo.ui.zalvador.viewmodel.ZalvadorViewModel
import app.utils2.ImageLoader
import app.utils2.MediaPlayerManager

class ZalvaDorStartActivity : ACZBaseVMActivity<ZalvadorViewModel>() {

    /**
     * Selects the report loader in initData: 0 calls loadReportDetail, and any other value calls
     * loadOtherReportDetail.
     */
    private var mType = 0
    private var isSelf = false
    private var mZalvaDorId = 1
    private var mReportId = 1
    private var mCoverAudioUrl = ""
    private var mCoverImgUrl = ""
    /**
     * Assigned only in the resource observer, so reading it before that observer runs throws.
     */
    private lateinit var mZalvaDorResource: ZalvaDorResourceBean
    private lateinit var mReportDetailResource:ReportDetailBean
    private val mMediaPlayerManager = MediaPlayerManager()
    /**
     * All delayed runnables go through this handler so onDestroy can cancel whatever is still
     * pending.
     */
    private val mHandler = MyHandler();

    /**
     * handleMessage only defers to the base class; the handler is used only for postDelayed
     * runnables.
     */
    class MyHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

  override fun onDestroy() {
      super.onDestroy()
      mMediaPlayerManager.release()
      // The null token removes every pending runnable, so a queued audio start or navigation
      // cannot fire after destruction.
      mHandler.removeCallbacksAndMessages(null)
  }

    override fun provideViewModel(): Class<ZalvadorViewModel> {
        return ZalvadorViewModel::class.java
    }

    override fun startObserver() {
        super.startObserver()
        // Null results are ignored; nothing else in this class reads the stored detail.
        mViewModel.reportDetailLiveData().observe(this) {
            if (it != null) {
                mReportDetailResource = it;
            }
        }
        mViewModel.zalvaDorResourceLiveData().observe(this) {
            mZalvaDorResource = it
            // Only the first page whose type is 1 is handled, because the loop breaks after it.
            for (page in mZalvaDorResource.pages) {
                if (page.type == 1) {
                    if (!TextUtils.isEmpty(page.picUrl)) {
                        mCoverImgUrl = page.picUrl;
                        // The image is shown with a 20f corner radius only when a local downloaded
                        // file exists; otherwise the cover view is left unchanged.
                        val file = FileUtils.getDownloadedFile(mZalvaDorResource.id, mCoverImgUrl)
                        if (file != null) {
                            ImageLoader.loadFileWithRadius(
                                this, findViewById<ImageView>(R.id.ivCover),
                                20f,
                                file
                            )
                        }
                    }
                    // Only a URL whose file is already downloaded counts as cover audio; a missing
                    // file takes the 3-second path.
                    if (!TextUtils.isEmpty(page.audioUrl)
                        && FileUtils.getDownloadedFile(mZalvaDorResource.id, page.audioUrl) != null
                    ) {
                        mCoverAudioUrl = page.audioUrl;
                        val file = FileUtils.getDownloadedFile(mZalvaDorResource.id, page.audioUrl)
                        if (file != null) {
                            //存在封面语音  播放封面语音
                            file.let {
                                mMediaPlayerManager.setFiles(it)
                                // Playback starts 500 ms later; navigation then waits for the
                                // state listener registered in initView.
                                mHandler.postDelayed({
                                    mMediaPlayerManager.start()
                                }, 500)
                            }
                        }
                    } else {
                        //没有封面语音 延迟3秒跳转到  阅读

                        mHandler.postDelayed({
                            // The keys match those read in initView, so the play screen receives
                            // the same four values.
                            val bundle = bundleOf(
                                "pic_book_type" to mType,
                                "pic_book_id" to mZalvaDorId,
                                "report_id" to mReportId,
                                "is_self_report" to isSelf
                            )
                            Intent(this, ZalvaDorPlayActivity::class.java).apply {
                                bundle?.also {
                                    putExtras(it)
                                }
                                // A negative request code means no result comes back, and finish
                                // removes the cover from the back stack.
                                startActivityForResult(this, -1)
                                finish()
                            }
                        }, 3000)
                    }
                    break
                }
            }
        }
    }


    override fun initData() {
        // Navigation depends only on the resource load; the report detail is loaded alongside it.
        mViewModel.loadZalvaDorResource(mZalvaDorId)
        if (mType == 0) {
            mViewModel.loadReportDetail(mReportId)
        } else {
            mViewModel.loadOtherReportDetail(mReportId)
        }
    }

    override fun initView() {
        // Missing extras default to 0, which replaces the fields' initial value of 1.
        mType = intent.getIntExtra("pic_book_type", 0)
        isSelf = intent.getBooleanExtra("is_self_report", false)
        mReportId = intent.getIntExtra("report_id", 0)
        mZalvaDorId = intent.getIntExtra("pic_book_id", 0)
        mMediaPlayerManager.setOnStateChangedListener { state, _ ->
            if (state == MediaPlayerManager.State.COMPLETE || state == MediaPlayerManager.State.ERROR)
                mHandler.postDelayed({
                    val bundle = bundleOf(
                        "pic_book_type" to mType,
                        "pic_book_id" to mZalvaDorId,
                        "report_id" to mReportId,
                        "is_self_report" to isSelf
                    )
                    Intent(this, ZalvaDorPlayActivity::class.java).apply {
                        bundle?.also {
                            putExtras(it)
                        }
                        startActivityForResult(this, -1)
                        finish()
                    }
                }, 1000)
        }
    }

    override fun bindLayout(): Int {
        return R.layout.activity_cover_page
    }

    /**
     * The empty body ignores the back key, so this screen is left only through the delayed
     * navigation.
     */
    override fun onBackPressed() {

    }

}
